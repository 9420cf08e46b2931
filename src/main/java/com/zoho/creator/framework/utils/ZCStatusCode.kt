/*
 * Result codes; ZCStatus.getStatusCode yields SUCCESS only when SUCCESS is passed in as its
 * default.
 */
package com.zoho.creator.framework.utils

enum class ZCStatusCode {
    SUCCESS,
    ERROR_OCCURRED,
    API_ERROR,
    INVALID_TOKEN,
    NETWORK_ERROR,
    PARAM_ERROR,
    INTERNAL_ERROR,
    UNKNOWN
}
