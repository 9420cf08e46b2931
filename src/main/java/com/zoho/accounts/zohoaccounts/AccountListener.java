/*
 * Subclasses override only the outcomes they need; onCancel and onCancelled are separate hooks,
 * and both are empty here.
 */
package com.zoho.accounts.zohoaccounts;

/**
 * Hears how an account flow ends. Each outcome does nothing unless overridden.
 */
public abstract class AccountListener {

    public void onSuccess(AuthResult result) {
    }

    public void onError(AuthError error) {
    }

    public void onCancel() {
    }

    public void onCancelled() {
    }
}
