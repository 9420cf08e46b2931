/*
 * The page fragment asks this helper for its options, menu and title handling when the page is
 * embedded in another component. It keeps the default options, adds no menu items, and hands title
 * and height setup to ZCPageUtil.
 */
package com.zoho.creator.ui.page.container

import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.page.PageCustomProperties
import com.zoho.creator.ui.page.ZCPageUtil
import com.zoho.creator.zml.android.model.ZMLPage

/**
 * A page embedded in another: no pull to refresh, back to top or menu; the page shows its own
 * title bar when its tag asks for one, and takes a height when its container wraps its content.
 */
class PageFragmentEmbedContainerUIHelper(private val activity: ZCBaseActivity) : PageFragmentContainerUIHelper {

    override fun getCustomProperties(): PageCustomProperties {
        // The defaults keep both pull to refresh and scroll to top off.
        return PageCustomProperties(activity)
    }

    /**
     * Left empty: an embedded page adds nothing to the host's menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater, component: ZCComponent, zmlPage: ZMLPage, zmlFragmentView: View) {
    }

    override fun configureTitleView(view: View, sectionComponentDetails: ZCComponent) {
        ZCPageUtil.configureEmbedPageTitleView(view, sectionComponentDetails)
    }

    override fun onFragmentViewCreated(fragmentView: View, fragmentContainer: ViewGroup?) {
        // The container may be null; ZCPageUtil gets the activity, the page view and the container
        // to decide the height.
        ZCPageUtil.configureEmbedPageFragmentContainerHeightIfUnavailable(activity, fragmentView, fragmentContainer)
    }
}
