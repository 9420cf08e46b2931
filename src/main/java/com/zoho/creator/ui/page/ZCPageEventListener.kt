/*
 * Callback kept by ZCPageDelegate, told about the hosting activity and the page component once a
 * page screen has loaded.
 */
package com.zoho.creator.ui.page

import androidx.appcompat.app.AppCompatActivity

import com.zoho.creator.framework.model.components.ZCComponent

interface ZCPageEventListener {
    /**
     * Called once per page screen, when its first content has been built.
     */
    fun onPageLoaded(activity: AppCompatActivity, zcComponent: ZCComponent)
}
