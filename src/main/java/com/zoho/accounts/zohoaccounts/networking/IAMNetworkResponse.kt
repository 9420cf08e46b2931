/*
 * Mutable result the networking code fills field by field; callers test isSuccess, then read
 * response or fall back to iamErrorCodes and exception.
 */
package com.zoho.accounts.zohoaccounts.networking

import com.zoho.accounts.zohoaccounts.IAMErrorCodes
import okhttp3.Headers

/**
 * Outcome of a blocking accounts request: the parsed JSON body when the server answered, else the
 * error code and the exception that stopped it.
 */
class IAMNetworkResponse {
    var success: Boolean = false
    var response: Any? = null
    var headers: Headers? = null
    var iamErrorCodes: IAMErrorCodes = IAMErrorCodes.NETWORK_ERROR
    var exception: Exception? = null

    val isSuccess: Boolean
        get() = success
}
