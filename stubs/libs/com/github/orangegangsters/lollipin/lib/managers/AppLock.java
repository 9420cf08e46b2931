// Stand-in for the Lollipin app-lock library's lock (served by no registry here): keeps a salted
// SHA-256 hash of the passcode in the default preferences under "PASSCODE" and checks entries
// against it; without a set passcode nothing unlocks.
package com.github.orangegangsters.lollipin.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A concrete class in this stub, built directly by LockManager; in Lollipin, AppLock is abstract
 * and its preference-backed passcode handling lives in the subclass AppLockImpl.
 */
public class AppLock {

    public static final int ENABLE_PINLOCK = 0;
    public static final int DISABLE_PINLOCK = 1;
    public static final int CHANGE_PIN = 2;
    public static final int CONFIRM_PIN = 3;
    public static final int UNLOCK_PIN = 4;

    private static final String PASSCODE = "PASSCODE";
    private static final String SALT = "PASSCODE_SALT";
    private static final String FINGERPRINT = "FINGERPRINT_AUTH_ENABLED";
    private static final String LOGO_ID = "LOGO_ID";

    private final SharedPreferences preferences;
    private final Class<?> activityClass;

    AppLock(Context context, Class<?> activityClass) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.activityClass = activityClass;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public void setLogoId(int logoId) {
        preferences.edit().putInt(LOGO_ID, logoId).apply();
    }

    public int getLogoId() {
        return preferences.getInt(LOGO_ID, 0);
    }

    /** The stored form (salted hash) of the passcode, or null without a lock. */
    public String getPasscode() {
        return preferences.getString(PASSCODE, null);
    }

    /** A null passcode removes the lock. */
    public void setPasscode(String passcode) {
        SharedPreferences.Editor editor = preferences.edit();
        if (passcode == null) {
            editor.remove(PASSCODE).remove(SALT).remove(FINGERPRINT);
        } else {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);
            editor.putString(SALT, saltText).putString(PASSCODE, hash(saltText, passcode));
        }
        editor.commit();
    }

    public boolean isPasscodeSet() {
        return preferences.contains(PASSCODE);
    }

    public boolean checkPasscode(String passcode) {
        String stored = preferences.getString(PASSCODE, null);
        String salt = preferences.getString(SALT, null);
        return stored != null && salt != null && passcode != null && stored.equals(hash(salt, passcode));
    }

    public boolean isFingerprintAuthEnabled() {
        return preferences.getBoolean(FINGERPRINT, false);
    }

    public void setFingerprintAuthEnabled(boolean enabled) {
        preferences.edit().putBoolean(FINGERPRINT, enabled).apply();
    }

    private static String hash(String salt, String passcode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((salt + passcode).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
