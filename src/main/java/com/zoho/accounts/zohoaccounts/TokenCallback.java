/*
 * A login flow calls these hooks as a token fetch starts, succeeds or fails.
 */
package com.zoho.accounts.zohoaccounts;

/**
 * Hears the token of a login flow.
 */
public abstract class TokenCallback {

    public abstract void onTokenFetchComplete(AuthResult token);

    public abstract void onTokenFetchFailed(AuthError error);

    public abstract void onTokenFetchInitiated();
}
