/*
 * Static helpers with no shared state; each method stands alone.
 */
package com.zoho.accounts.zohoaccounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;
import android.util.TypedValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers for the tab and account code: unit conversion, error names, system accounts.
 */
abstract class NetworkChecker {

    static float dpToPx(Context context, float dp) {
        // Scales by the display density: 16 dp on a screen of density 2 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * An unknown or missing name reads as a user cancel, the default close reason.
     */
    static AuthError parseError(String name) {
        for (AuthError error : AuthError.values()) {
            // Matches the constant names exactly and case-sensitively; a null name matches
            // nothing.
            if (error.name().equals(name)) {
                return error;
            }
        }
        return AuthError.user_cancelled;
    }

    /**
     * The first system account of the type, or null when there is none or it cannot be read.
     */
    static Account getAccount(String accountType, Context context) {
        try {
            // A SecurityException from reading the account type is logged and treated as no
            // account.
            Account[] accounts = AccountManager.get(context).getAccountsByType(accountType);
            return accounts.length > 0 ? accounts[0] : null;
        } catch (SecurityException e) {
            ErrorLogger.logError(e, context);
            return null;
        }
    }

    /**
     * Query parameters added to a domain's sign-up URL; none by default.
     */
    static Map<String, String> getDefaultParams() {
        // Returns a fresh mutable map on each call, so one caller's additions never reach another.
        return new HashMap<>();
    }

    /**
     * Work started on the main thread is moved to a background thread.
     */
    static boolean shouldRunInBackground() {
        // True only on the main thread; a thread without a Looper has a null myLooper and gets
        // false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
