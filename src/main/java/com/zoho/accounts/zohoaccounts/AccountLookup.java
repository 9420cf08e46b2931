package com.zoho.accounts.zohoaccounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public abstract class AccountLookup {

    /**
     * Finds the system account for the given user. Searches the first account type by account name,
     * then the second account type by email.
     *
     * @param context The context in which the account is accessed.
     * @param dataMap The user whose account is looked up.
     * @return The account associated with the given user, or null if not found.
     */
    static Account getAccountForUser(Context context, Account2 dataMap) {
        // The first lookup matches by account name and the second by email; both comparisons
        // ignore case.
        Account account = findAccountByType(context, AccountsConfig.getInstance().resolvePackageName(true), dataMap.getAccountName());
        if (account == null) {
            account = findAccountByType(context, AccountsConfig.getInstance().resolvePackageName(false), dataMap.getEmail());
        }
        return account;
    }

    /**
     * Finds the account with the given name among the accounts of the given account type.
     *
     * @param context     The context in which the account is accessed.
     * @param accountType The account type of the account.
     * @param email       The name to match, ignoring case.
     * @return The matching account, or null if not found.
     */
    private static Account findAccountByType(Context context, String accountType, String email) {
        // Any exception from AccountManager is logged and treated as "not found".
        try {
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType(accountType);
            for (Account account : accounts) {
                if (account.name.equalsIgnoreCase(email)) {
                    return account;
                }
            }
        } catch (Exception e) {
            ErrorLogger.logWithContext(e, context);
        }
        return null;
    }

    /**
     * Subtracts a seven-minute window from the expiry time when requested.
     *
     * @param expiry The expiry time of the access token
     * @return The adjusted expiry time
     */
    static Long adjustExpiry(Long expiry, Boolean expiryWindow) {
        // 420000 ms is seven minutes, so an expiry of 1000000 becomes 580000. Unboxing throws if
        // expiry or expiryWindow is null.
        return expiryWindow ? Long.valueOf(expiry - 420000L) : expiry;
    }

}
