/*
 * Declares what every sign-in provider supplies: setup, sign-in state, the account chooser, token
 * fetch and scope enhancement, redirects, URL transforming, logout and the switch to the CN setup.
 * Asynchronous results come back through OAuthTokenCallback and OAuthLogoutListener, while
 * getToken returns either a token or an error code.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.Context
import android.os.Bundle

/**
 * The sign-in provider the app talks to (CreatorOAuthUtil.getOAuthProvider): the SSO provider,
 * the automation provider or a client portal provider.
 */
interface CreatorOAuthProvider {

    fun init(context: Context)

    fun initWithBaseURL(context: Context, oAuthInfo: CreatorOAuthInfo?)

    fun isUserSignedIn(context: Context): Boolean

    fun presentAccountChooser(activity: Activity, callback: OAuthTokenCallback?, accountID: String?)

    /** The access token as a String, or an [OAuthErrorCode] when none could be had. */
    suspend fun getToken(context: Context): Any?

    suspend fun handleUnConfirmedUser(context: Context): String?

    fun enhanceToken(context: Context, callback: OAuthTokenCallback?)

    fun handleRedirection(activity: Activity)

    fun logOutFromApp(context: Context, listener: OAuthLogoutListener?)

    fun transformURL(context: Context, url: String?): String?

    fun checkAndLogout(context: Context): Boolean

    fun setZohoUserFromUserData(context: Context)

    fun changeToCNSetup(context: Context, isChinaUserLoggedIn: Boolean)

    /**
     * The three calls report that a token fetch started, that it succeeded with the user data
     * Bundle, or that it failed with an OAuthErrorCode.
     */
    interface OAuthTokenCallback {
        fun onTokenFetchInitiated()
        fun onTokenFetchComplete(userdata: Bundle?)
        fun onTokenFetchFailed(errorCode: OAuthErrorCode)
    }

    interface OAuthLogoutListener {
        fun onLogoutSuccess()
        fun onLogoutFailed()
    }

    /**
     * Each constant is a single shared instance, so the IAM code and trace set on it are seen by
     * every holder of that constant and replaced by the next failure that sets them.
     */
    enum class OAuthErrorCode {
        USER_CANCELLED,
        INVALID_TOKEN,
        NETWORK_ERROR,
        UNCONFIRMED_USER,
        AUTHTOKEN_INVALIDATED,
        SCOPE_ALREADY_ENHANCED,
        ONE_AUTH_TOKEN_FETCH_FAILURE,
        NETWORK_ON_MAIN_THREAD,
        REFRESH_TOKEN_LIMIT_REACHED,
        NOT_HANDLED;

        /** The sign-in library's own name of the error. */
        var iamErrorCode: String? = null
            /**
             * Changed only through setIAMErrorCode and setIAMErrorTrace.
             */
            private set
        var iamErrorTrace: Throwable? = null
            private set

        fun setIAMErrorCode(code: String?) {
            iamErrorCode = code
        }

        fun setIAMErrorTrace(trace: Throwable?) {
            iamErrorTrace = trace
        }
    }
}

/** Accounts server and client of a portal or on-premise sign-in. */
class CreatorOAuthInfo(val accountsServerURL: String?, val clientID: String?, val clientSecret: String?)

/** A provider that signs in to portals and keeps which portal is current. */
interface ClientOAuthProviderHelper {
    fun setCurrentPortalId(portalUrl: String, portalId: Long)
}
