/*
 * Like the current-user lookup, but passes currentUserData without !!, so a null user reaches
 * internalGetToken.
 */
package com.zoho.accounts.zohoaccounts

fun IAMOAuth2SDKImpl.getEnhancedTokenFromInstance(): IAMToken? = AccountsHandler.getInstance(mContext)?.internalGetToken(IAMOAuth2SDKImpl.currentUserData, true, false)
