package com.zoho.accounts.zohoaccounts;

import android.util.Log;

/**
 * Logging is compiled out: log never writes anything.
 */
public abstract class ZssoLog {

    /**
     * Returns whether logging is enabled.
     *
     * @return always false.
     */
    private static boolean isLoggingEnabled() {
        return false;
    }

    public static void log(String msg){
        if(isLoggingEnabled()) Log.i("Network/ZSSOkit/", msg);
    }
}
