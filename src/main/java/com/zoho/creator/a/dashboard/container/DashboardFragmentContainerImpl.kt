/*
 * Connects fragments hosted in the dashboard activity to that activity's toolbar and bottom bar.
 * initViews must run before setTitleText or configureSearchLayout, because both read lateinit
 * views that otherwise throw when accessed. configureSearchLayout builds the toolbar search
 * through CustomToolbarUtil, wrapping the fragment's callback in a delegate and the returned
 * helper in a wrapper. Both are given this container, whose onSearchOpened and onSearchClosed hide
 * and show the bottom bar.
 */
package com.zoho.creator.a.dashboard.container

import android.widget.RelativeLayout
import com.zoho.bookings.a.R
import com.zoho.creator.a.CustomToolbarUtil
import com.zoho.creator.a.ZohoCreatorDashBoardActivity
import com.zoho.creator.a.interfaces.SearchSupportedContainer
import com.zoho.creator.ui.base.CustomSupportToolbar
import com.zoho.creator.ui.base.MCLocation
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.interfaces.SearchUICallback
import com.zoho.creator.ui.base.interfaces.SearchUIClientHelper
import com.zoho.creator.ui.base.interfaces.ZCFragmentContainer

class DashboardFragmentContainerImpl(private val activity:ZohoCreatorDashBoardActivity) : ZCFragmentContainer,
    SearchSupportedContainer {

    private lateinit var mToolbar:CustomSupportToolbar
    private lateinit var customToolbarTitleLayout:RelativeLayout
    private lateinit var actionBarTitleTextView:ZCCustomTextView

    fun initViews(){
        mToolbar = activity.findViewById(R.id.activityToolBar)
        actionBarTitleTextView = mToolbar.findViewById(R.id.actionBarTitle)
        customToolbarTitleLayout = mToolbar.findViewById(R.id.customToolbarTitleLayout)
    }

    override fun setTitleText(titleStr: String) {
        actionBarTitleTextView.text = titleStr
        // Clears any drawable and click handler that an earlier title setup left on the title,
        // leaving plain text.
        actionBarTitleTextView.setCompoundDrawables(null,null,null,null)
        customToolbarTitleLayout.setOnClickListener(null)
    }

    override fun configureSearchLayout(fragment: ZCFragment, searchUICallback: SearchUICallback, hintText: String):SearchUIClientHelper?
    {
        val searchUICallbackDelegate = SearchUiCallbackDelegate(searchUICallback,this)
        val searchUIClientHelper = CustomToolbarUtil.configureAndGetSearchLayoutInToolbar(activity,fragment, mToolbar,searchUICallbackDelegate, hintText)
        return ConfigureSearchLayoutHelper(searchUIClientHelper,this)
    }

    override fun configureContainerIfHeaderLayoutAvailable(isHeaderLayoutAvailable: Boolean) {

    }

    /**
     * Returns null, so no location updates are started through this container.
     */
    override fun requestLocationUpdates(locationListener: MCLocation.MCLocationListener, isLocationSettingsPopupNeedToBeShown: Boolean): MCLocation? {
        return null
    }

    fun onSearchOpened() {
        activity.toggleBottomBarVisibility(false)
    }

    fun onSearchClosed() {
        activity.toggleBottomBarVisibility(true)
    }
}
