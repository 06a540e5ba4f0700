package util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

/**
 * The device facts sent to the page and put into error reports.
 */
public final class DeviceInfo {

    /**
     * Static helpers only; the private constructor blocks instances.
     */
    private DeviceInfo() { }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    // The whole display, system bars included, in pixels.
    public static Point getScreenSize(Context context) {
        // getRealSize fills this point in place instead of returning a new one.
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }
}
