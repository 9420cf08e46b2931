/*
 * Routes the token to sendTokenToApp with the class-level enhanceTokenCallback as its receiver.
 */
package com.zoho.accounts.zohoaccounts

fun IAMOAuth2SDKImpl.sendEnhancedTokenToApp(iamToken: IAMToken?) = sendTokenToApp(iamToken, IAMOAuth2SDKImpl.enhanceTokenCallback)
