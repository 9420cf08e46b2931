/*
 * A callback pair: onSuccess carries no data, and onError carries the status code and the
 * exception behind the failure.
 */
package com.zoho.creator.ui.base

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.utils.ZCStatusCode

/**
 * Told whether an embedded component loaded.
 */
interface ZCResultCallback {

    fun onSuccess()

    fun onError(statusCode: ZCStatusCode, exception: ZCException)
}
