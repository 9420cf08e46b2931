/*
 * Resolves the AccountsHandler from mContext and returns null if there is none, else the user's
 * token with both flags false.
 */
package com.zoho.accounts.zohoaccounts

fun IAMOAuth2SDKImpl.getTokenFromInstance(user: UserData?): IAMToken? = AccountsHandler.getInstance(mContext)?.internalGetToken(user, false, false)
