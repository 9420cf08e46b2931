/*
 * Delivers the token through sendTokenToApp to the class-level tokenCallback.
 */
package com.zoho.accounts.zohoaccounts

fun IAMOAuth2SDKImpl.sendTokenToAppFromRedirection(iamToken: IAMToken?) = sendTokenToApp(iamToken, IAMOAuth2SDKImpl.tokenCallback)
