/*
 * Supplies container behaviour for a page fragment hosted in an activity, with no enclosing
 * container to forward to. Permission requests use the default that ZCFragmentContainer declares.
 * Location updates start on the activity's location helper. Activity results go to a shared
 * utility with its last flag set to false. Title and header configuration do nothing.
 */
package com.zoho.creator.ui.page.container

import android.content.Intent

import com.zoho.creator.ui.base.MCLocation
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.interfaces.ZCFragmentContainer

class PageFragmentActivityContainerDefaultImpl(private val activity: ZCBaseActivity) : ZCFragmentContainer {

    override fun interceptAppPermissionRequest(permissionCode: Int, callerPageID: Int, permissionCallback: AppPermissionRequestCallback): Boolean {
        return super.interceptAppPermissionRequest(permissionCode, callerPageID, permissionCallback)
    }

    override fun requestLocationUpdates(locationListener: MCLocation.MCLocationListener, enableLocationRequest: Boolean): MCLocation? {
        // The helper may be null, in which case no updates start and null is returned.
        val locationHelper = activity.initializeMCLocation()
        locationHelper?.startLocationUpdates(locationListener, enableLocationRequest)
        return locationHelper
    }

    override fun interceptOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return ZCBaseUtilKt.handlePopupWindowForDefaultActivityContainerImpl(activity, requestCode, resultCode, data, false)
    }

    override fun setTitleText(titleStr: String) {
    }

    override fun configureContainerIfHeaderLayoutAvailable(shouldAddToBackStack: Boolean) {
    }
}
