/*
 * Connects the app's WebView page to MainActivity in both directions. The page calls the
 * @JavascriptInterface js* methods, which mostly forward to the activity, and native code calls
 * the notify* methods. Those build a call to a page function with its string arguments escaped and
 * run it through runScript, which drops the script until the page has reported ready. jsWebReady
 * sets that ready flag and then pushes the version, locale, permission and location state in one
 * batch on the UI thread. Location output always depends on LocationMonitor.isEnabled().
 */
package com.sydelio.weatherroute;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.ProductDetails;

import java.util.List;
import java.util.Locale;

public class NativeMobileInterface {

    private final MainActivity activity;
    private final WebView webView;
    /**
     * Built from the activity and the initial grant; its isEnabled() decides whether any location
     * leaves this class.
     */
    private final LocationMonitor locationHelper;
    private final int buildNumber;
    /**
     * Only the constructor assigns this, and notifyLocationPermissions reports it as a literal
     * true/false.
     */
    private boolean locationGranted;
    /**
     * Written by the page through jsNavigationChanged and read by the activity through
     * isNavigating().
     */
    private boolean navigating = false;
    /**
     * volatile because the JavaScript bridge thread writes it and the UI thread reads it in
     * runScript.
     */
    private volatile boolean webReady = false;

    NativeMobileInterface(final MainActivity activity, WebView webView, boolean locationGranted, int buildNumber) {
        this.activity = activity;
        this.webView = webView;
        this.buildNumber = buildNumber;
        this.locationHelper = new LocationMonitor(activity, activity, locationGranted);
        this.locationGranted = locationGranted;
    }

    private static String escapeJs(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                out.append("\\\\");
            } else if (c == '"') {
                out.append("\\\"");
            } else if (c < 0x20 || c == '\'' || c == '<' || c == '>' || c == '&' || c == '%' || c == '\u2028' || c == '\u2029') {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The typeof guard makes the script a no-op if the page has not defined the function, e.g.
     * typeof(notifyLocale). scriptName is inserted as is, so it must be a plain identifier. Like
     * any WebView call, loadUrl must run on the UI thread.
     */
    private void runScript(String scriptName, String script) {
        if (this.webReady) {
            this.webView.loadUrl("javascript:(function(){" +
                    "if (typeof(" + scriptName + ") !== 'undefined') {" +
                    script + ";" +
                    "}})();");
        } else {
            Log.i("NativeMobile", "Web not ready yet");
        }
    }

    void disableLocation() {
        this.locationHelper.stopUpdates();
    }

    boolean isNavigating() {
        return this.navigating;
    }

    void enableLocation() {
        this.locationHelper.startUpdates();
    }

    boolean isWebReady() {
        return this.webReady;
    }

    /**
     * These three calls bypass runScript, so they are sent even before webReady and without the
     * typeof guard.
     */
    void notifyAppClosing() {
        this.webView.loadUrl("javascript:notifyAppClosing()");
    }

    void notifyAppToBackground() {
        this.webView.loadUrl("javascript:notifyAppToBackground()");
    }

    void notifyAppToForeground() {
        this.webView.loadUrl("javascript:notifyAppToForeground()");
    }

    /**
     * E.g. id 188, version "6.127" and build 42 give notifyAppVersion(188, '6.127', 42,
     * 'Android').
     */
    void notifyAppVersion(int id, String version) {
        String nativeName = "Android";
        String script = "notifyAppVersion(" + id + ", '" + escapeJs(version) + "', " + this.buildNumber + ", '" + nativeName + "')";
        runScript("notifyAppVersion", script);
    }

    @JavascriptInterface
    public void jsDriveNowPaused() {
        Log.d("NativeMobile", "jsDriveNowPaused() called");
        this.activity.handsFreeStopped();
    }

    @JavascriptInterface
    public void jsDriveNowStarted(String routeDataJson) {
        Log.d("NativeMobile", "jsDriveNowStarted() called");
        this.activity.onHandsFreeActivated(routeDataJson);
    }

    @JavascriptInterface
    public void jsFirstRunCompleted() {
        Log.d("NativeMobile", "jsFirstRunCompleted() called");
        this.activity.markFirstRunCompleted();
    }

    /**
     * Returns an empty string, not null, when location is disabled, so the page always receives a
     * string.
     */
    @JavascriptInterface
    public String jsGetCurrentLocation() {
        String location;
        Log.d("NativeMobile", "jsGetCurrentLocation() called");
        if (!this.locationHelper.isEnabled()) {
            Log.d("NativeMobile", "Location access not granted");
            location = "";
        } else {
            location = this.locationHelper.getLocationString();
        }
        return location;
    }

    @JavascriptInterface
    public void jsIapStartPurchase(String productId) {
        Log.d("NativeMobile", "jsIapStartPurchase() called with " + productId);
        this.activity.onStartPurchase(productId);
    }

    /**
     * Only logs; no restore is started here.
     */
    @JavascriptInterface
    public void jsIapStartRestore() {
        Log.d("NativeMobile", "jsIapStartRestore() called");
    }

    /**
     * The page supplies the URI, and any installed activity that handles its scheme with
     * ACTION_VIEW may open it.
     */
    @JavascriptInterface
    public void jsLaunchDirections(String uri) {
        Log.d("NativeMobile", "jsLaunchDirections() called");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        this.activity.startActivity(intent);
    }

    @JavascriptInterface
    public void jsNavigationChanged(boolean navigatingToRoute) {
        Log.d("NativeMobile", "jsNavigationChanged() called");
        this.navigating = navigatingToRoute;
    }

    /**
     * Writes the six fields one per line, with null arguments printed as "null", and then shows
     * the same text in a dialog on the UI thread.
     */
    @JavascriptInterface
    public void jsOnError(String message, String url, int lineNumber, int columnNumber, String error, String stack) {
        StringBuilder report = new StringBuilder();
        report.append(message + "\n");
        report.append(url + "\n");
        report.append(lineNumber + "\n");
        report.append(columnNumber + "\n");
        report.append(error + "\n");
        report.append(stack + "\n");
        Log.e("NativeMobile", report.toString());

        this.activity.runOnUiThread(() -> this.activity.showCrashDialog(report.toString()));
    }

    @JavascriptInterface
    public void jsRequestPermissions() {
        Log.d("NativeMobile", "jsRequestPermissions() called");
        this.activity.requestLocationPermission();
    }

    @JavascriptInterface
    public void jsSearchEnded(boolean success) {
        Log.d("NativeMobile", "jsSearchEnded() called with " + success);
        this.activity.notifySearchEnded(success);
    }

    @JavascriptInterface
    public void jsSendCustomFeedback(String feedback) {
        Log.d("NativeMobile", "jsSendFeedback() called");
        this.activity.sendFeedback(feedback);
    }

    @JavascriptInterface
    public void jsSendEvent(String category, String action) {
        Log.d("NativeMobile", "jsSendEvent() called");
        this.activity.logEvent(category, action);
    }

    @JavascriptInterface
    public void jsSendFeedback() {
        Log.d("NativeMobile", "jsSendFeedback() called");
        this.activity.sendFeedback(this.activity.getString(R.string.mail_body));
    }

    @JavascriptInterface
    public void jsShareContext(String str) {
        Log.d("NativeMobile", "jsShareContext() called");
        this.activity.postShareText(str);
    }

    @JavascriptInterface
    public void jsWebReady() {
        Log.d("NativeMobile", "jsWebReady() called");
        // onWebReady runs while webReady is still false, so any runScript call made directly
        // inside it is dropped.
        activity.onWebReady();
        // Set on the bridge thread before the post, so the notify calls in the posted runnable,
        // which go through only when they see this as true, are not dropped.
        this.webReady = true;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The push order is app version, staging version, locale, permission flag,
                    // location (only if enabled) and then the activity's own state. E.g. Locale
                    // en_US sends notifyLocale('en_US','USA'). An exception from any step, such as
                    // getISO3Country, ends the rest and is logged.
                    int versionCode = 188;
                    notifyAppVersion(versionCode, "6.127");
                    notifyStagingVersion(NativeMobileInterface.this.activity.getStagingVersion());
                    notifyLocale(Locale.getDefault().toString(), Locale.getDefault().getISO3Country());
                    notifyLocationPermissions();
                    if (NativeMobileInterface.this.locationHelper.isEnabled()) {
                        notifyLocation(NativeMobileInterface.this.locationHelper.getLocationString());
                    }
                    NativeMobileInterface.this.activity.updateNativeState();
                } catch (Exception e) {
                    Log.e("NativeMobileInterface", "jsWebReady() error: " + e.toString(), e);
                }
            }
        });
    }

    @JavascriptInterface
    public void jsWindowResized() {
        Log.d("NativeMobile", "jsWindowResized() called");
        // sendLayoutMetrics is posted to the UI thread because this bridge method runs off it.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    NativeMobileInterface.this.activity.sendLayoutMetrics();
                } catch (Exception e) {
                    Log.e("NativeMobileInterface", "jsWindowResized() error: " + e.toString(), e);
                }
            }
        });
    }

    void notifyClickAd(String adType) {
        String script = "notifyClickAd('" + escapeJs(adType) + "')";
        runScript("notifyClickAd", script);
    }

    void notifyIapProducts(List<ProductDetails> list) {
        StringBuilder json = new StringBuilder();
        json.append("[");
        if(!list.isEmpty()) {
            for (ProductDetails product : list) {
                StringBuilder ent = new StringBuilder();
                String price;
                if (IapHelper.SUBSCRIPTION_IDS.contains(product.c())) {
                    List<ProductDetails.SubscriptionOfferDetails> offers = product.e();
                    if (offers != null && !offers.isEmpty()) {
                        ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
                        ProductDetails.PricingPhase phase = offer.b().a().get(0);
                        price = phase.a();
                    } else {
                        price = "";
                    }
                } else {
                    // A one-time product is assumed to have purchase details.
                    ProductDetails.OneTimePurchaseOfferDetails offer = product.a();
                    price = offer.a();
                }
                ent.append("{");
                ent.append(" \"identifier\": \"" + escapeJs(product.c()) + "\",");
                ent.append(" \"price\": \"" + escapeJs(price) + "\"");
                ent.append(" },");
                json.append(ent.toString());
            }
            json.deleteCharAt(json.length() - 1); // remove trailing comma
        }
        json.append("]");
        String script = "notifyIAPProducts('" + escapeJs(json.toString()) + "')";
        runScript("notifyIAPProducts", script);
    }

    void notifyIapPurchaseCanceled() {
        String script = "notifyIAPPurchaseCanceled()";
        runScript("notifyIAPPurchaseCanceled", script);
    }

    void notifyIapPurchaseFailure() {
        String script = "notifyIAPPurchaseFailure()";
        runScript("notifyIAPPurchaseFailure", script);
    }

    void notifyIapPurchaseSuccess(String className, String identifier, String transactionId) {
        String script = "notifyIAPPurchaseSuccess('" + escapeJs(className) + "', '" + escapeJs(identifier) + "', '" + escapeJs(transactionId) + "')";
        runScript("notifyIAPPurchaseSuccess", script);
    }

    void notifyLocale(String lang, String locale) {
        String script = "notifyLocale('" + escapeJs(lang) + "','" + escapeJs(locale) + "')";
        runScript("notifyLocale", script);
    }

    void notifyLocation(String locationString) {
        // Checked again here so that location strings passed in directly are also withheld while
        // location is disabled.
        if (!this.locationHelper.isEnabled()) {
            Log.d("NativeMobile", "Location access not granted");
            return;
        }
        String script = "notifyLocation('" + escapeJs(locationString) + "')";
        runScript("notifyLocation", script);
    }

    void notifyLocationPermissions() {
        String script = "notifyLocationPermissions(" + this.locationGranted + ")";
        runScript("notifyLocationPermissions", script);
    }

    void notifyOrientation(boolean landscape) {
        String script = "notifyOrientation(" + landscape + ")";
        runScript("notifyOrientation", script);
    }

    void notifyPopNavigationStack() {
        String script = "notifyPopNavigationStack()";
        runScript("notifyPopNavigationStack", script);
    }

    void notifyResumeDriveNow(String routeDataJson) {
        String script = "notifyResumeDriveNow('" + escapeJs(routeDataJson) + "')";
        runScript("notifyResumeDriveNow", script);
    }

    void notifyDarkMode(boolean isDarkMode) {
        String script = "notifySetDarkMode(" + isDarkMode + ")";
        runScript("notifySetDarkMode", script);
    }

    void notifyDeviceInfo(String name, String version, int screenHeight, int screenWidth) {
        // Sends one object literal: strings are escaped and quoted, while the two screen sizes are
        // inserted as bare numbers.
        String script = "notifySetDeviceInfo({ " +
                "'deviceName': '" + escapeJs(name) + "', " +
                "'osVersion': '" + escapeJs(version) + "', " +
                "'screenHeight': " + screenHeight + ", " +
                "'screenWidth': " + screenWidth + "})";
        runScript("notifySetDeviceInfo", script);
    }

    void notifyStagingVersion(int stagingVersion) {
        String script = "notifyStagingVersion(" + stagingVersion + ")";
        runScript("notifyStagingVersion", script);
    }

    /**
     * Takes a fresh string from the helper and goes through notifyLocation, which checks
     * isEnabled() again.
     */
    void notifyCurrentLocation() {
        if (this.locationHelper.isEnabled()) {
            notifyLocation(this.locationHelper.getLocationString());
        }
    }
}
