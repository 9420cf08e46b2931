/*
 * Declares the hooks a host supplies to shape a page's UI: custom properties, the options menu and
 * the title view. onFragmentViewCreated does nothing by default, so implementers override it only
 * when needed.
 */
package com.zoho.creator.ui.page.container

import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.page.PageCustomProperties
import com.zoho.creator.zml.android.model.ZMLPage

interface PageFragmentContainerUIHelper {
    fun getCustomProperties(): PageCustomProperties

    fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater, component: ZCComponent, zmlPage: ZMLPage, zmlFragmentView: View)

    fun configureTitleView(view: View, sectionComponentDetails: ZCComponent)

    fun onFragmentViewCreated(fragmentView: View, fragmentContainer: ViewGroup?) {
    }
}
