/*
 * Wraps one private preferences file, read and written with string keys.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Private store for secrets such as the RSA key pair, kept apart from the plain library
 * preferences.
 */
class SecureStore {

    private final SharedPreferences preferences;

    SecureStore(Context context) {
        preferences = context.getSharedPreferences("iamlib.secure", Context.MODE_PRIVATE);
    }

    String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read straight
        // afterwards sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
