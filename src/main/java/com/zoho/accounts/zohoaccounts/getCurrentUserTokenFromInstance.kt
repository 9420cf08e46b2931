/*
 * Gets currentUserData's token with flags true, false, and returns null without an
 * AccountsHandler; the !! throws when currentUserData is null.
 */
package com.zoho.accounts.zohoaccounts

fun IAMOAuth2SDKImpl.getCurrentUserTokenFromInstance(): IAMToken? = AccountsHandler.getInstance(mContext)?.internalGetToken(IAMOAuth2SDKImpl.currentUserData!!, true, false)
