/*
 * Connects a ZCBaseActivity to the fragment-container contract when a report fragment is shown
 * directly in an activity. Toolbar elevation follows whether a header layout is present. Location
 * requests go to the activity's MCLocation, and activity results go to a shared popup-window
 * handler. When the host is a DetailViewListActivity, the intent's "IS_FROM_RECORDLISTING" flag
 * feeds result handling, and a fragment reporting "IS_RECORDS_EMPTY" closes the activity.
 */
package com.zoho.creator.ui.report.base.container

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.zoho.creator.ui.base.MCLocation
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.interfaces.ZCFragmentContainer
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity

class ReportFragmentContainerDefaultImplForActivity(private val mActivity: ZCBaseActivity) :
    ZCFragmentContainer {

    /**
     * The toolbar is looked up by id on every call; elevation is 0 with a header layout and 4
     * without.
     */
    override fun configureContainerIfHeaderLayoutAvailable(isHeaderLayoutAvailable: Boolean) {
        val toolBarStartScreen = mActivity.findViewById<View>(R.id.toolBarStartScreen)
        if (isHeaderLayoutAvailable) {
            ZCViewUtil.setElevation(0, toolBarStartScreen, mActivity)
        } else {
            ZCViewUtil.setElevation(4, toolBarStartScreen, mActivity)
        }
    }

    override fun requestLocationUpdates(
        locationListener: MCLocation.MCLocationListener,
        isUpdatesEnabled: Boolean
    ): MCLocation? {
        // initializeMCLocation may return null; updates start only on a non-null instance, and
        // that same instance or null is returned to the caller.
        val location = mActivity.initializeMCLocation()
        location?.startLocationUpdates(locationListener, isUpdatesEnabled)
        return location
    }

    override fun interceptOnActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // The record-listing flag is computed fresh for each result, and the helper's Boolean is
        // returned unchanged.
        return ZCBaseUtilKt.handlePopupWindowForDefaultActivityContainerImpl(
            mActivity,
            requestCode,
            resultCode,
            data,
            isDetailViewFromRecordListing()
        )
    }

    override fun setTitleText(titleStr: String) {

    }

    /**
     * The fragment argument is not read. A missing key counts as false, so the activity finishes
     * only when a DetailViewListActivity host gets a bundle that explicitly says true.
     */
    override fun notifyInfo(fragment: Fragment, bundle: Bundle?) {
        bundle?.let {
            if (mActivity is DetailViewListActivity) {
                val isRecordEmpty = it.getBoolean("IS_RECORDS_EMPTY", false)
                if (isRecordEmpty) {
                    mActivity.finish()
                }
            }
        }
    }

    /**
     * Returns false for any other host type, and also when the extra is absent from the launching
     * intent.
     */
    private fun isDetailViewFromRecordListing(): Boolean {
        if (mActivity is DetailViewListActivity) {
            val isFromRecordList =
                mActivity.getIntent().getBooleanExtra("IS_FROM_RECORDLISTING", false)
            return isFromRecordList
        }
        return false
    }

}
