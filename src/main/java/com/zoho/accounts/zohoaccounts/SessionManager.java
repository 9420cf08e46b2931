/*
 * One process-wide holder for browser sign-in state: the in-progress flag and the hosting
 * ChromeTabActivity are plain fields that callers set and read, while generateState saves each new
 * state in PreferenceStore so the redirect can be checked later.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.UUID;

/**
 * State of the running browser sign-in: whether one is in progress, the OAuth state it was started
 * with, and the tab activity hosting it.
 */
class SessionManager {

    private static SessionManager instance;

    private final Context context;
    private boolean loginInProgress;
    private ChromeTabActivity activity;

    private SessionManager(Context context) {
        // The application context is kept so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    static synchronized SessionManager getInstance(Context context) {
        // Only the first caller's context is used; later ones are ignored.
        if (instance == null) {
            instance = new SessionManager(context);
        }
        return instance;
    }

    void setLoginInProgress(boolean loginInProgress) {
        this.loginInProgress = loginInProgress;
    }

    boolean isLoginInProgress() {
        return loginInProgress;
    }

    /**
     * A fresh random state for the sign-in page, kept so the redirect can be checked against it.
     */
    String generateState(Context context, int urlFor) {
        String state = UUID.randomUUID().toString();
        // Stored per urlFor, e.g. urlFor 2 under state_2, so a new call replaces the earlier state
        // of that flow.
        PreferenceStore.putPlainString(context, "state_" + urlFor, state);
        return state;
    }

    void setActivity(ChromeTabActivity activity) {
        this.activity = activity;
    }

    ChromeTabActivity getActivity() {
        return activity;
    }

    /**
     * A custom tab can be used when a browser that supports custom tabs is installed.
     */
    boolean isSessionValid() {
        return CustomTabsClient.getPackageName(context, null) != null;
    }
}
