/*
 * Forwards the auth-token network response, base URL and callback unchanged to
 * setOAuthTokenFromAuthToken; the response may be null here.
 */
package com.zoho.accounts.zohoaccounts

import com.zoho.accounts.zohoaccounts.networking.IAMNetworkResponse

fun IAMOAuth2SDKImpl.setOAuthTokenFromAuthTokenResponse(iamNetworkResponse: IAMNetworkResponse?, accountsBaseURL: String, iamTokenCallback: IAMTokenCallback?) = setOAuthTokenFromAuthToken(iamNetworkResponse, accountsBaseURL, iamTokenCallback)
