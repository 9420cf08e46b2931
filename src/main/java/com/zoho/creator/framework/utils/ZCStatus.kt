/*
 * Maps an exception to a ZCStatusCode. A null exception yields the caller's default, a ZCException
 * maps by its numeric type, and any other exception yields ERROR_OCCURRED.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.exception.ZCException

class ZCStatus {
    companion object {
        fun getStatusCode(
            exception: java.lang.Exception?,
            defaultValue: ZCStatusCode,
        ): ZCStatusCode {
            // Passing SUCCESS as defaultValue makes a null exception read as success.
            return if (exception == null) {
                defaultValue
            } else if (exception is ZCException) {
                // For example, type 10 gives INVALID_TOKEN, while type 3, which is not listed,
                // falls through to UNKNOWN.
                if (exception.type == 2 ||
                    exception.type == 5
                ) {
                    ZCStatusCode.API_ERROR
                } else if (exception.type == 10) {
                    ZCStatusCode.INVALID_TOKEN
                } else if (exception.type == 1) {
                    ZCStatusCode.NETWORK_ERROR
                } else if (exception.type == 8 ||
                    exception.type == 7
                ) {
                    ZCStatusCode.PARAM_ERROR
                } else if (exception.type == 16 ||
                    exception.type == 14
                ) {
                    ZCStatusCode.INTERNAL_ERROR
                } else {
                    ZCStatusCode.UNKNOWN
                }
            } else {
                ZCStatusCode.ERROR_OCCURRED
            }
        }
    }
}
