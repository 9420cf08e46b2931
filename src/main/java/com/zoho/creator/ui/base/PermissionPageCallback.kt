/*
 * Bridges the no-argument callbacks of AppPermissionRequestCallback to the array-taking ones. Both
 * defaults pass an empty IntArray, so implementations must check its size before indexing.
 */
package com.zoho.creator.ui.base

import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback

/**
 * A permission callback told of a grant and of a denial with the grant results it has (empty when
 * the caller gives none).
 */
interface PermissionPageCallback : AppPermissionRequestCallback {

    fun onGotPermission(arePermissionsGranted: IntArray)

    fun onDenied(arePermissionsGranted: IntArray)

    override fun onPermissionGranted() {
        onGotPermission(IntArray(0))
    }

    override fun onPermissionRequestDenied() {
        onDenied(IntArray(0))
    }
}
