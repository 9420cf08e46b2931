/*
 * Implements ZCFragmentContainer around a ZCBaseActivity with the same behaviour as the activity
 * container. The only working path is interceptOnActivityResult, which hands the result, the
 * activity and a false flag to ZCBaseUtilKt's popup-window handler. Location requests return null,
 * header and title updates are ignored, and permission and info events use the interface defaults.
 */
package com.zoho.creator.ui.form

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.zoho.creator.ui.base.MCLocation
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.interfaces.ZCFragmentContainer

class FormFragmentEmbedContainerDefaultImpl(private val activity: ZCBaseActivity) :
    ZCFragmentContainer {

    override fun requestLocationUpdates(
        locationListener: MCLocation.MCLocationListener,
        isSingleLocationUpdate: Boolean
    ): MCLocation? {
        // No location tracker is created, so callers get null and the listener receives nothing.
        return null
    }

    override fun configureContainerIfHeaderLayoutAvailable(isHeaderLayoutAvailable: Boolean) {

    }

    override fun interceptAppPermissionRequest(
        requestCode: Int,
        permissions: Int,
        appPermissionRequestCallback: AppPermissionRequestCallback
    ): Boolean {
        return super.interceptAppPermissionRequest(requestCode,permissions,appPermissionRequestCallback)
    }

    override fun interceptOnActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // Returns the helper's verdict on whether popup-window handling took this result; the flag
        // passed here is false, as in the activity container.
        return ZCBaseUtilKt.handlePopupWindowForDefaultActivityContainerImpl(activity, requestCode, resultCode, data, false)
    }

    override fun setTitleText(titleStr: String) {

    }

    override fun notifyInfo(fragment: Fragment, info: Bundle?) {
        super.notifyInfo(fragment, info)
    }
}
