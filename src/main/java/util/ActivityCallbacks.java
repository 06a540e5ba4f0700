package util;

/**
 * What the activity offers its helpers: pushing a location to the page, showing the error dialog
 * and turning an exception into text for it.
 */
public interface ActivityCallbacks {

    /**
     * Only text crosses to the page; callers format the location themselves.
     */
    void updateLocation(String location);

    /**
     * Takes text, not an exception; stackTraceToString makes that text.
     */
    void showErrorDialog(String stackTrace);

    String stackTraceToString(Exception throwable);
}
