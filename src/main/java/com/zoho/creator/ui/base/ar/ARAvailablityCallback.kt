/*
 * A single callback carrying an ARSupportStatus value plus a flag for a failed network check.
 */
package com.zoho.creator.ui.base.ar

/**
 * Gets the device's AR status: 1 supported, 2 unsupported, 0 not known (isNetworkError tells
 * whether the check timed out).
 */
interface ARAvailablityCallback {

    fun onARStatusReceived(@ARSupportStatus status: Int, isNetworkError: Boolean)
}
