/*
 * Builds accounts-server URLs by joining a base URL with fixed OAuth paths; the unconfirmed,
 * inactive and Google native flows add query parameters through appendParamMap, taking the
 * redirect URI and, for the native flows, the base from IAMConfig.
 */
package com.zoho.accounts.zohoaccounts

import android.content.Context
import android.net.Uri

/**
 * URLs of the accounts server, built on a user's or the configured accounts base URL.
 */
object URLUtils {

    @JvmStatic
    fun getIAMOAuthTokenURL(baseUrl: String?): String = "$baseUrl/oauth/v2/token"

    /**
     * Same endpoint as getIAMOAuthTokenURL.
     */
    @JvmStatic
    fun getScopeTokenUrl(baseUrl: String?): String = "$baseUrl/oauth/v2/token"

    @JvmStatic
    fun getRevokeTokenURL(baseUrl: String?): String = "$baseUrl/oauth/v2/token/revoke"

    /**
     * With base B this gives B/oauth/v2/unconfirmed?unc_token=…&redirect_uri=…, in that order
     * since mapOf keeps insertion order; a null token or redirect becomes an empty value.
     */
    @JvmStatic
    fun getUnconfirmedUserUrl(context: Context, baseUrl: String?, uncToken: String?): String =
        appendParamMap(Uri.parse("$baseUrl/oauth/v2/unconfirmed"),
            mapOf("unc_token" to uncToken.orEmpty(), "redirect_uri" to IAMConfig.getInstance().redirectUrl.orEmpty())).toString()

    @JvmStatic
    fun getInactiveRefreshTokenUrl(baseUrl: String?, incToken: String?): String =
        appendParamMap(Uri.parse("$baseUrl/oauth/v2/inactive"),
            mapOf("inc_token" to incToken.orEmpty(), "redirect_uri" to IAMConfig.getInstance().redirectUrl.orEmpty())).toString()

    @JvmStatic
    fun getIAMAuthTokenUrlForGoogleNative(): String = "${IAMConfig.getInstance().baseUrl}/oauth/v2/native/google"

    @JvmStatic
    fun getIAMOAuthTokenUrlForGoogleNative(params: Map<String, String>): String =
        appendParamMap(Uri.parse("${IAMConfig.getInstance().baseUrl}/oauth/v2/auth"), params).toString()

    /**
     * Identifies the calling app to the server by its package name.
     */
    @JvmStatic
    fun getAppVerifyParams(context: Context): String = context.packageName

    @JvmStatic
    fun appendParamMap(uri: Uri, params: Map<String, String>): Uri {
        val builder = uri.buildUpon()
        for ((key, value) in params) {
            // appendQueryParameter encodes each key and value and keeps any query already on uri.
            builder.appendQueryParameter(key, value)
        }
        return builder.build()
    }
}
