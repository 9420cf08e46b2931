/*
 * Callback interfaces and small value types shared by the account flows, plus UrlBuilder, which
 * joins an accounts server and a path.
 */
package com.zoho.accounts.zohoaccounts

import org.json.JSONObject

/**
 * Hears the access token string of a login flow.
 */
interface TokenListener {
    fun onTokenFetched(token: String?)
    fun onTokenFailed(error: AuthError)
}

/**
 * A success-or-failure callback that carries no result value.
 */
interface AuthErrorCallback {
    fun onSuccess()
    fun onError(error: AuthError)
}

/**
 * Hears the account details the accounts server sends.
 */
interface AccountInfo {
    fun onAccountInfo(info: JSONObject?)
    fun onError(error: AuthError)
}

/**
 * Says whether the user being added is already signed in.
 */
interface UserStateCallback {
    fun onUserExists(token: AuthResult?)
    fun onUserNotExists()
}

/**
 * onComplete carries a message string on success, and onError carries the AuthError.
 */
interface SyncFailureCallback {
    fun onComplete(message: String)
    fun onError(errorCodes: AuthError)
}

interface ResultCallback {
    fun onComplete(result: AuthResult)
}

/**
 * Failure is declared before success here, and it carries a whole AuthResult rather than an
 * AuthError.
 */
interface CloseAccountCallback {
    fun onCloseAccountFailed(error: AuthResult)
    fun onAccountClosed()
}

/**
 * Actions on a signed-in account whose time the library records.
 */
enum class SessionAction {
    close_account
}

/**
 * A login in progress: the accounts server it signs in to and the access token it got.
 */
class LoginRequest(val accountsUrl: String?, val accessToken: String?, val loginType: String)

class TokenResponse(val accessToken: String, val expiresIn: Long)

/**
 * The token a device verification hands back.
 */
class DeviceVerificationResponse(val token: String)

object UrlBuilder {
    fun buildUrl(baseUrl: String?, path: String): String = (baseUrl ?: "") + path
}
