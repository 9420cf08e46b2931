/*
 * changeCurrentHoldingObject makes an activity or fragment the owner and sets its callback; every
 * later call passes clientObj, which is compared with that owner.
 */
package com.zoho.creator.ui.base.interfaces

import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.ui.base.ZCFragment

/**
 * The search layout of a shared toolbar, used by one owner (fragment or activity) at a time; calls
 * from any other object are refused.
 */
interface SearchUIClientHelper {

    fun changeCurrentHoldingObject(activity: AppCompatActivity, fragment: ZCFragment?, searchUICallback: SearchUICallback)

    /**
     * isKeyboardNeedToBeShown defaults to true, so the keyboard opens with the layout unless the
     * caller asks otherwise.
     */
    fun showSearchUI(clientObj: Any, searchText: String?, isKeyboardNeedToBeShown: Boolean = true): Boolean

    fun hideKeyboardIfShowing(clientObj: Any): Boolean

    fun isSearchUIShowing(): Boolean

    fun hideSearchUI(clientObj: Any): Boolean

    fun removeSearchUI(clientObj: Any)
}
