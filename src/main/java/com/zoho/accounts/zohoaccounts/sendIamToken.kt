/*
 * The token and the caller's callback go unchanged to sendTokenToApp.
 */
package com.zoho.accounts.zohoaccounts

fun IAMOAuth2SDKImpl.sendIamToken(iamToken: IAMToken?, iamTokenCallback: IAMTokenCallback?) = sendTokenToApp(iamToken, iamTokenCallback)
