/*
 * The page fragment asks this helper for its option defaults, menu entries and title handling when
 * the page is hosted in its own activity. Both page options are switched on here. Menu items are
 * added only for the features the page enables.
 */
package com.zoho.creator.ui.page.container

import android.view.Menu
import android.view.MenuInflater
import android.view.View

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.page.PageCustomProperties
import com.zoho.creator.ui.page.R
import com.zoho.creator.zml.android.model.ZMLPage

/**
 * A page shown in its own screen: pull to refresh and back to top are on, the page's print and
 * PDF options go in the screen's menu, and the title is the toolbar's, so the page's own title bar
 * stays hidden.
 */
class PageFragmentActivityContainerUIHelper(private val activity: ZCBaseActivity) : PageFragmentContainerUIHelper {

    override fun getCustomProperties(): PageCustomProperties {
        return PageCustomProperties(activity).apply {
            // Both options are on only here; the embed helper leaves the defaults of false.
            isPullToRefreshEnabled = true
            isScrollToTopOptionEnabled = true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater, component: ZCComponent, zmlPage: ZMLPage, zmlFragmentView: View) {
        // The findItem check keeps an item from being added twice when the menu is built again.
        if (zmlPage.isPrintEnabled && menu.findItem(R.id.zml_page_print) == null) {
            menu.add(Menu.NONE, R.id.zml_page_print, Menu.NONE, R.string.page_menu_print)
        }
        if (zmlPage.isPdfEnabled && menu.findItem(R.id.zml_page_pdf) == null) {
            menu.add(Menu.NONE, R.id.zml_page_pdf, Menu.NONE, R.string.page_menu_pdf)
        }
    }

    override fun configureTitleView(view: View, sectionComponentDetails: ZCComponent) {
        // findViewById may find no title bar in this layout; the safe call then does nothing.
        view.findViewById<View>(R.id.individual_view_title_layout)?.visibility = View.GONE
    }
}
