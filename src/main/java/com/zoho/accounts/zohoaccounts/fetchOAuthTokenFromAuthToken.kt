/*
 * Passes the base URL, app name and auth token unchanged to callToFetchOAuthTokenFromAuthToken and
 * returns its network response.
 */
package com.zoho.accounts.zohoaccounts

import com.zoho.accounts.zohoaccounts.networking.IAMNetworkResponse

fun IAMOAuth2SDKImpl.fetchOAuthTokenFromAuthToken(accountsBaseURL: String, appName: String, authToken: String): IAMNetworkResponse = callToFetchOAuthTokenFromAuthToken(accountsBaseURL, appName, authToken)
