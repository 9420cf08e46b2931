/*
 * Stores and reads a device identifier as user data on a dedicated AccountManager account,
 * creating that account on the first save.
 */
package com.zoho.accounts.zohoaccounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class DeviceIDHelper extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns null when no account of that type exists, or when the read is denied with a
     * SecurityException, which is logged.
     */
    static String getDeviceId(Context context) {
        AccountManager am = AccountManager.get(context);
        Account account = NetworkChecker.getAccount("com.zoho.accounts.device_id", context);
        if (account == null) return null;
        try {
            return am.getUserData(account, "X-Device-Id");
        } catch (SecurityException exception) {
            ErrorLogger.logError(exception, context);
            return null;
        }
    }

    static void saveDeviceId(Context context, String id) {
        try {
            AccountManager accountManager = AccountManager.get(context);
            Account account = NetworkChecker.getAccount("com.zoho.accounts.device_id", context);
            // The account is added without a password or extras. setUserData then stores the id on
            // it, replacing any earlier value. A SecurityException is logged, not thrown.
            if (account == null) {
                account = new Account("zohoaccountsdeviceid", "com.zoho.accounts.device_id"); //No I18N
                accountManager.addAccountExplicitly(account, null, null);
            }
            accountManager.setUserData(account, "X-Device-Id", id);
        } catch (SecurityException exception) {
            ErrorLogger.logError(exception, context);
        }
    }
}
