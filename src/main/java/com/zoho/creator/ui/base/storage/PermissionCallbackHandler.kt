/*
 * As a fun interface it can be written as a lambda over onPermissionResult alone.
 */
package com.zoho.creator.ui.base.storage

import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback

/**
 * A permission callback in one function: the status is 1 when granted and 0 when denied; the
 * permission code is the one AppPermissionsUtil was asked for (-1 when unknown).
 */
fun interface PermissionCallbackHandler : AppPermissionRequestCallback {

    fun onPermissionResult(permissionGrantStatus: Int, permissionCode: Int)

    override fun onPermissionGranted() {
        // The inherited callbacks carry no permission code, so -1 is passed.
        onPermissionResult(1, -1)
    }

    override fun onPermissionRequestDenied() {
        onPermissionResult(0, -1)
    }
}
