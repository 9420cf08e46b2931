/*
 * Acts as the fragment container for calendar child fragments. It passes activity-result
 * interception up to the container of the owning `CalendarReportFragment`, and uses the interface
 * default when that fragment has no container. It offers no location updates, and title and header
 * changes are ignored.
 */
package com.zoho.creator.ui.report.calendarreport

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.zoho.creator.ui.base.MCLocation
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.interfaces.ZCFragmentContainer

class CalendarChildFragmentContainer(private val calendarReportFragment: CalendarReportFragment) : ZCFragmentContainer {
    override fun requestLocationUpdates(locationListener: MCLocation.MCLocationListener, keepUpdating: Boolean): MCLocation? {
        return null
    }

    override fun interceptAppPermissionRequest(requestCode: Int, permissionType: Int, callback: AppPermissionRequestCallback): Boolean {
        return super.interceptAppPermissionRequest(requestCode, permissionType, callback)
    }

    override fun interceptOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // If the parent's container is null, the `?:` falls back to the interface default result.
        return calendarReportFragment.fragmentContainer?.interceptOnActivityResult(requestCode, resultCode, data)
            ?: super.interceptOnActivityResult(requestCode, resultCode, data)
    }

    override fun configureContainerIfHeaderLayoutAvailable(isHeaderAvailable: Boolean) {

    }

    override fun setTitleText(titleStr: String) {

    }

    override fun notifyInfo(fragment: Fragment, bundle: Bundle?) {
        super.notifyInfo(fragment, bundle)
    }


}
