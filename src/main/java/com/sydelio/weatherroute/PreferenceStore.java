/*
 * Reads and writes booleans and strings in one private SharedPreferences file, and every call
 * holds the same static lock. Missing keys read as false or null. Writes use apply(), which
 * updates the in-memory values at once and saves to disk asynchronously, so a read right after a
 * put already sees the new value.
 */
package com.sydelio.weatherroute;

import android.content.Context;
import android.content.SharedPreferences;

abstract class PreferenceStore {

    private static final Object lock = new Object();

    /**
     * The context only locates the preferences file; any context of the app reaches the same file.
     */
    static boolean getBoolean(Context context, String key) {
        synchronized (lock) {
            SharedPreferences prefs = context.getSharedPreferences(
                "com.sydelio.weatherroute.preferences",
                Context.MODE_PRIVATE);
            return prefs.getBoolean(key, false);
        }
    }

    static String getString(Context context, String key) {
        synchronized (lock) {
            SharedPreferences prefs = context.getSharedPreferences(
                "com.sydelio.weatherroute.preferences",
                Context.MODE_PRIVATE);
            return prefs.getString(key, null);
        }
    }

    static void putBoolean(Context context, String key, boolean val) {
        synchronized (lock) {
            SharedPreferences prefs = context.getSharedPreferences(
                "com.sydelio.weatherroute.preferences",
                Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, val)
                .apply();
        }
    }

    static void putString(Context context, String key, String val) {
        synchronized (lock) {
            SharedPreferences prefs = context.getSharedPreferences(
                "com.sydelio.weatherroute.preferences",
                Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, val)
                .apply();
        }
    }

}
