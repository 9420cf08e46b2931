/*
 * Tells a caller whether a task succeeded or failed, with no result or error attached.
 */
package com.zoho.creator.framework.interfaces

interface TaskStatusCallback {
    fun onSuccess()
    fun onFailure()
}
