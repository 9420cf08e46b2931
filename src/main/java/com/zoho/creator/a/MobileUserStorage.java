/*
 * Reads and clears the values of the auth-token sign-in through the private "ZCUserStorage"
 * preferences, opened afresh on each call from the held context. Every getter returns null for a
 * key that was never written, and stored values outlive this object.
 */
package com.zoho.creator.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.zoho.creator.framework.interfaces.UserStorage;

/**
 * Keeps the auth-token sign-in of older versions (token, data centre details and ZUID) in the
 * app's preferences; OAuth users keep their tokens in the sign-in library instead.
 */
public class MobileUserStorage implements UserStorage {

    private static final String PREFERENCES = "ZCUserStorage";

    private final Context context;

    public MobileUserStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public String loadAuthToken() {
        return getPreferences().getString("AUTHTOKEN", null);
    }

    @Override
    public void removeAuthToken() {
        // The ZUID is left in place when the token and data centre values are removed, so getZuid
        // still answers after this call.
        getPreferences().edit().remove("AUTHTOKEN").remove("DCL_PFX").remove("DCL_BD").remove("IS_PFX").apply();
    }

    @Override
    public String loadDclPfx() {
        return getPreferences().getString("DCL_PFX", null);
    }

    @Override
    public String loadDclBd() {
        return getPreferences().getString("DCL_BD", null);
    }

    @Override
    public String isPfx() {
        // Returns the stored string as it is, not a boolean, and null when the key is absent.
        return getPreferences().getString("IS_PFX", null);
    }

    @Override
    public String getZuid() {
        return getPreferences().getString("ZUID", null);
    }

    @Override
    public void storeZUID(String zuid) {
        // apply writes in the background; a later read through the same preferences object already
        // sees the new ZUID.
        getPreferences().edit().putString("ZUID", zuid).apply();
    }
}
