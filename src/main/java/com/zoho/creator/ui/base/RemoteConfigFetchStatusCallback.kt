/*
 * Reports the result of a remote configuration fetch. Success hands over ordered string
 * properties, and failure carries no details.
 */
package com.zoho.creator.ui.base

import java.util.LinkedHashMap

interface RemoteConfigFetchStatusCallback {
    fun onSuccess(propertyMap:LinkedHashMap<String,String>)
    fun onFailure()
}
