/*
 * Supplies container behaviour that matches PageFragmentActivityContainerDefaultImpl method for
 * method. Permission requests fall back to the default that ZCFragmentContainer declares. Location
 * updates start on the activity's location helper when one is returned. Activity results are
 * passed to the shared popup-window utility with its last flag set to false. Title and header
 * configuration do nothing.
 */
package com.zoho.creator.ui.page.container

import android.content.Intent

import com.zoho.creator.ui.base.MCLocation
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.interfaces.ZCFragmentContainer

class PageFragmentEmbedContainerDefaultImpl(private val activity: ZCBaseActivity) : ZCFragmentContainer {

    override fun interceptAppPermissionRequest(permissionCode: Int, callerPageID: Int, permissionCallback: AppPermissionRequestCallback): Boolean {
        return super.interceptAppPermissionRequest(permissionCode, callerPageID, permissionCallback)
    }

    override fun requestLocationUpdates(locationListener: MCLocation.MCLocationListener, enableLocationRequest: Boolean): MCLocation {
        val mLocation = activity.initializeMCLocation()
        mLocation?.startLocationUpdates(locationListener, enableLocationRequest)
        return mLocation
    }

    override fun interceptOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return ZCBaseUtilKt.handlePopupWindowForDefaultActivityContainerImpl(activity, requestCode, resultCode, data, false)
    }

    override fun setTitleText(titleStr: String) {
    }

    override fun configureContainerIfHeaderLayoutAvailable(shouldAddToBackStack: Boolean) {
    }
}
