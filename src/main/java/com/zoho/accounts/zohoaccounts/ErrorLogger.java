/*
 * Funnels every error-reporting entry point into one warning-level log call with a fixed tag.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;

/**
 * Records the library's handled errors in the system log.
 */
abstract class ErrorLogger {

    private static final String TAG = "ZSSOkit";

    static void logError(Throwable throwable) {
        // Written in full because the simple name Log refers to this package's own Log object.
        android.util.Log.w(TAG, throwable);
    }

    static void logError(Throwable throwable, Context context) {
        logError(throwable);
    }

    static void logWithContext(Throwable throwable, Context context) {
        logError(throwable);
    }

    static void logException(Throwable throwable) {
        logError(throwable);
    }

    static void log(Throwable throwable) {
        logError(throwable);
    }

    static void report(Throwable throwable, Context context) {
        logError(throwable);
    }
}
