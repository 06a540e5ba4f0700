// Stand-in for AndroidX Core's NotificationCompat.Builder: hands on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {

    private NotificationCompat() { }

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        // addAction
        public Builder a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        // setContentTitle
        public Builder j(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        // setContentText
        public Builder i(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        // setTicker
        public Builder s(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        // setOngoing
        public Builder o(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        // setPriority
        public Builder p(int priority) {
            builder.setPriority(priority);
            return this;
        }

        // setWhen
        public Builder t(long when) {
            builder.setWhen(when);
            return this;
        }

        // setSmallIcon
        public Builder q(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        // setColor
        public Builder g(int color) {
            builder.setColor(color);
            return this;
        }

        // setChannelId
        public Builder f(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        // build
        public Notification b() {
            return builder.build();
        }
    }
}
