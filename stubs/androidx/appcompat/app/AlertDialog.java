// Stand-in for AndroidX AppCompat's AlertDialog and its Builder: hands on to android.app.AlertDialog.
package androidx.appcompat.app;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Extends the framework AlertDialog, where the AppCompat class extends AppCompatDialog, so dialogs
 * here take the framework look.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private boolean cancelable = true;
        private CharSequence title;
        private CharSequence message;
        private Drawable icon;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            dialog.setCancelable(cancelable);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setIcon(icon);
            return dialog;
        }
    }
}
