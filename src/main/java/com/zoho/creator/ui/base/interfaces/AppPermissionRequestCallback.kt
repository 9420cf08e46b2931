/*
 * PermissionCallbackHandler builds on it, folding both outcomes into one status code.
 */
package com.zoho.creator.ui.base.interfaces

/**
 * Told the outcome of a runtime permission request made through AppPermissionsUtil; a denial is
 * ignored unless the caller overrides it.
 */
interface AppPermissionRequestCallback {

    fun onPermissionGranted()

    fun onPermissionRequestDenied() {}
}
