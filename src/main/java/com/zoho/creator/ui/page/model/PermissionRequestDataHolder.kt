/*
 * Gathers permission-request callbacks through addIfNotExists and hands the whole list to whoever
 * handles the result.
 */
package com.zoho.creator.ui.page.model

import com.zoho.creator.ui.base.common.addIfNotExists
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback

// The request code is accepted but not kept.
class PermissionRequestDataHolder(requestCode: Int) {

    /**
     * Sized for one callback.
     */
    private var callbacks: ArrayList<AppPermissionRequestCallback> = ArrayList(1)

    fun addRequestCallback(callback : AppPermissionRequestCallback) {
        callbacks.addIfNotExists(callback)
    }

    /**
     * Returns the backing list itself, so changes made through it change this holder.
     */
    val permissionRequestCallbacks: ArrayList<AppPermissionRequestCallback>
        get() = callbacks
}
