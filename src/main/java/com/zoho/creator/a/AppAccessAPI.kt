/*
 * FormData collects name-value pairs that AppAccessAPI places into a URLPair as the POST body, and
 * performRustRequest sends any URLPair through NetworkUtil.postURL.
 */
package com.zoho.creator.a

import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZOHOCreator

/**
 * The form-encoded values of a request's body.
 */
class FormData {
    internal val values = ArrayList<BasicNameValuePair>()

    fun addFormValue(name: String, value: String?) {
        // A null value is stored as given, and repeated names are kept as separate pairs.
        values.add(BasicNameValuePair(name, value))
    }
}

/**
 * Requests about who may open an application.
 */
class AppAccessAPI {
    /**
     * Gives access to the application that the body's access_app names, in the workspace of [owner].
     */
    fun getAddAppAccessRequest(isPortalUser: Boolean, owner: String?, body: FormData, headers: Map<String, String>?): URLPair {
        val path = if (isPortalUser) "/portal/" else "/api/v2/"
        return URLPair(ZOHOCreator.prefix + "://" + ZOHOCreator.defaultCreatorDomain + path + owner + "/app_access", body.values, null, headers)
    }
}

/**
 * Sends a request built by the app's API classes and gives the answer's text; an error answer
 * throws a ZCException.
 */
fun ZOHOCreator.performRustRequest(urlPair: URLPair): String {
    return NetworkUtil.postURL(urlPair.url, urlPair.nvPair, urlPair.headers)
}
