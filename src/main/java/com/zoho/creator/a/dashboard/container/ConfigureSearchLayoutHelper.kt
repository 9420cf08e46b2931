/*
 * Wraps another SearchUIClientHelper and passes every call through to it. It adds one step: the
 * container hears that search opened or closed only when the wrapped helper reports success.
 * changeCurrentHoldingObject swaps the fragment's callback for a SearchUiCallbackDelegate, and
 * that delegate is how a back-icon press also reaches the container.
 */
package com.zoho.creator.a.dashboard.container

import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.interfaces.SearchUICallback
import com.zoho.creator.ui.base.interfaces.SearchUIClientHelper

/**
 * The toolbar search of the dashboard for one fragment: showing the search hides the bottom bar,
 * hiding it shows the bar again.
 */
internal class ConfigureSearchLayoutHelper(private val searchUIClientHelper: SearchUIClientHelper,
                                           private val container: DashboardFragmentContainerImpl) : SearchUIClientHelper {

    override fun changeCurrentHoldingObject(activity: AppCompatActivity, fragment: ZCFragment?, searchUICallback: SearchUICallback) {
        searchUIClientHelper.changeCurrentHoldingObject(activity, fragment, SearchUiCallbackDelegate(searchUICallback, container))
    }

    override fun showSearchUI(clientObj: Any, searchText: String?, isKeyboardNeedToBeShown: Boolean): Boolean {
        val isShown = searchUIClientHelper.showSearchUI(clientObj, searchText, isKeyboardNeedToBeShown)
        // A false result leaves the container uninformed, so its state follows only search that
        // really appeared.
        if (isShown) container.onSearchOpened()
        return isShown
    }

    override fun hideKeyboardIfShowing(clientObj: Any): Boolean = searchUIClientHelper.hideKeyboardIfShowing(clientObj)

    override fun isSearchUIShowing(): Boolean = searchUIClientHelper.isSearchUIShowing()

    override fun hideSearchUI(clientObj: Any): Boolean {
        val isHidden = searchUIClientHelper.hideSearchUI(clientObj)
        // Mirrors showSearchUI: the container is told only when the wrapped helper actually hid
        // the search.
        if (isHidden) container.onSearchClosed()
        return isHidden
    }

    override fun removeSearchUI(clientObj: Any) = searchUIClientHelper.removeSearchUI(clientObj)
}
