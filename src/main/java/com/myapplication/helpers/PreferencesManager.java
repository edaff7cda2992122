/*
 * Wraps the single SharedPreferences file "preferences" behind one lazily created instance, so
 * every caller reads and writes the same store.
 */
package com.myapplication.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept on the device, such as the last categories XML from the content server.
 */
public class PreferencesManager {
    /**
     * Built by the first getInstance call; later calls ignore the context they pass.
     */
    private static PreferencesManager instance;
    private final SharedPreferences preferences;

    private PreferencesManager(Context context) {
        // Keeps the application context, not the caller's activity.
        preferences = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static PreferencesManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesManager(context);
        }
        return instance;
    }

    public void setStringValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getStringValue(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
