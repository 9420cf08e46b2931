/*
 * Serializable so it can travel as an activity result extra, read back in
 * ConnectionAuthParamsBottomSheetFragment.onActivityResult.
 */
package com.zoho.creator.ui.base.connection

import java.io.Serializable

/**
 * What the OAuth service answered when a connection was authorized: its parameters as a JSON
 * object string, sent with the connection's form.
 */
class OAuthAuthorizationResult(private val resultJsonString: String) : Serializable {

    fun getResultJsonString(): String = resultJsonString
}
