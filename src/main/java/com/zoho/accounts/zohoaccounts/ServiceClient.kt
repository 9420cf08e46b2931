/*
 * Wraps the shared NetworkingUtil post in one process-wide client that getInstance creates on the
 * first call with a non-null context; request filters the form, posts it and repackages the
 * outcome as a ServiceResponse.
 */
package com.zoho.accounts.zohoaccounts

import android.content.Context
import com.zoho.accounts.zohoaccounts.networking.NetworkingUtil
import org.json.JSONObject

/**
 * The answer of the accounts server to a ServiceClient request.
 */
class ServiceResponse(val isSuccess: Boolean, val body: JSONObject?, val error: IAMErrorCodes)

/**
 * Blocking form posts to the accounts server, for the AccountsManager flows.
 */
class ServiceClient private constructor(private val context: Context) {

    companion object {
        private var instance: ServiceClient? = null

        @Synchronized
        fun getInstance(context: Context?): ServiceClient? {
            // Until a non-null context arrives this returns null; contexts passed after creation
            // are ignored.
            if (instance == null && context != null) {
                instance = ServiceClient(context.applicationContext ?: context)
            }
            return instance
        }
    }

    fun request(url: String, params: HashMap<String?, String?>, headers: MutableMap<String, String>): ServiceResponse {
        val form = HashMap<String, String>()
        for ((key, value) in params) {
            // Only complete pairs are sent, e.g. {a=1, b=null} posts just a=1.
            if (key != null && value != null) form[key] = value
        }
        val response = NetworkingUtil.getInstance(context)!!.post(url, form, headers)
        return ServiceResponse(response.isSuccess, response.response as JSONObject?, response.iamErrorCodes)
    }
}
