/*
 * Returns null without calling internalGetToken when accountsHandler is null; both flags are
 * false.
 */
package com.zoho.accounts.zohoaccounts

fun getIamTokenForUser(accountsHandler: AccountsHandler?, user: UserData?) = accountsHandler?.internalGetToken(user, false, false)
