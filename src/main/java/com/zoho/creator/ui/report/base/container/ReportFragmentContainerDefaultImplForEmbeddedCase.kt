/*
 * Container for a report fragment embedded in another screen. Location requests are the only calls
 * that reach the activity: they go through initializeMCLocation, and updates start only when it
 * returns non-null.
 */
package com.zoho.creator.ui.report.base.container

import com.zoho.creator.ui.base.MCLocation
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.interfaces.ZCFragmentContainer

class ReportFragmentContainerDefaultImplForEmbeddedCase(private val mActivity: ZCBaseActivity) :
    ZCFragmentContainer {

    override fun setTitleText(titleStr: String) {

    }

    override fun requestLocationUpdates(
        locationListener: MCLocation.MCLocationListener,
        isUpdatesEnabled: Boolean
    ): MCLocation? {
        val location = mActivity.initializeMCLocation()
        location?.startLocationUpdates(locationListener, isUpdatesEnabled)
        return location
    }

    override fun configureContainerIfHeaderLayoutAvailable(isHeaderLayoutAvailable: Boolean) {

    }


}
