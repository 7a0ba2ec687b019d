/*
 * Wraps one private preferences file, torvito_offerwall, with typed get and put calls for strings
 * and booleans.
 */
package com.torvito.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The offerwall SDK's own preferences file.
 */
public class SharedPreferencesUtil {
    private static final String PREFS_NAME = "torvito_offerwall";
    private SharedPreferences mPrefs;

    public SharedPreferencesUtil(Context context) {
        // Uses the application context, so holding this object does not keep an activity alive.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getStringValue(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putStringValue(String key, String value) {
        // apply updates memory at once and writes to disk in the background.
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void putBooleanValue(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
