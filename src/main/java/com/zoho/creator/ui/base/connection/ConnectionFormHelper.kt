/*
 * The hosting screen places the fragment it returns, and hands the OAuth answer back through it;
 * loadedForm is null until a form is loaded.
 */
package com.zoho.creator.ui.base.connection

import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.components.form.ZCForm

/**
 * The form that takes a connection's authorization parameters, as the form module builds it.
 */
interface ConnectionFormHelper {

    fun getConnectionFormFragment(): Fragment

    val loadedForm: ZCForm?

    /** Submits the form again with what the OAuth service answered. */
    fun onOAuthConnectionAuthorizationTaskCompleted(oAuthAuthorizationResult: OAuthAuthorizationResult)
}
