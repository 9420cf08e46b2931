/*
 * ConnectionAuthParamsBottomSheetFragment implements it and passes itself as this client when it
 * asks ZCBaseUtilKt for the form helper.
 */
package com.zoho.creator.ui.base.connection

import com.zoho.creator.framework.model.connection.OAuthConnectionAuthorizationTask

/**
 * The screen hosting a connection form: it runs the OAuth step the submitted form asks for and
 * hears when the connection is authorized.
 */
interface ConnectionFormClientHelper {

    fun handleOAuthAuthorizationTask(oAuthConnectionAuthorizationTask: OAuthConnectionAuthorizationTask)

    fun onAuthorizationSuccess()
}
