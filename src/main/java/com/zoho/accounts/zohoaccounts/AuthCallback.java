/*
 * Receives the outcome of a login flow through a success hook and a cancel hook.
 */
package com.zoho.accounts.zohoaccounts;

public abstract class AuthCallback {

    protected abstract void onSuccess(AuthResult result);
    protected abstract void onCancel(AuthResult result);
}
