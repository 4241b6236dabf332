package com.ixbedex.ed2eapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store: one instance over the "com.ixbedex.ed2eapp" preferences file, the
 * same file that ApiInterface reads the "api_token" from through Preferences.
 */
public class AppPreference {

    private static AppPreference instance;
    private final Context appContext;
    private final SharedPreferences sharedPreferences;

    private AppPreference(Context appContext) {
        this.appContext = appContext;
        sharedPreferences = appContext.getSharedPreferences("com.ixbedex.ed2eapp", Context.MODE_PRIVATE);
    }

    /**
     * One instance per application; a new application (as in each test) gets a new one.
     */
    public static synchronized AppPreference getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AppPreference(appContext);
        }
        return instance;
    }

    /**
     * Null when the key was never stored.
     */
    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void save(String key, boolean value) {
        putBoolean(key, value);
    }
}
