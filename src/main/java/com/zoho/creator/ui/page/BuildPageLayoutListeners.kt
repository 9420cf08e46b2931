/*
 * Two listeners a ZMLPageFragment attaches to its built page view. Both end by asking the fragment
 * to check for an AR marker scan: one on every scroll, the other once, after the first layout.
 */
package com.zoho.creator.ui.page

import android.view.View

import com.zoho.creator.zml.android.util.CustomNestedScrollView

/**
 * Scrolling a built page: the back-to-top button shows once the page is scrolled past one height
 * of its view, pull to refresh works only at the top, and an AR viewer scrolled into sight may
 * start its marker scan.
 */
internal class BuildPageLayoutScrollListener(private val pageView: View?, private val fragment: ZMLPageFragment) : CustomNestedScrollView.OnScrollListener {
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // t is the new vertical offset. With a view height of 1200, the button shows at 1201 but
        // not at 1200; a null view counts as 0, so any scroll shows it.
        fragment.setVisibilityForBackToTopLayout(t > (pageView?.height ?: 0))
        fragment.setPullToRefreshEnabled(t == 0)
        fragment.checkAndStartARMarkerScanIfRequired()
    }
}

/**
 * The first layout of a page with AR viewers: once it is placed, a visible viewer may start its
 * marker scan. The listener removes itself after that.
 */
internal class BuildPageLayoutLayoutChangeListener(private val pageView: View, private val fragment: ZMLPageFragment) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Removed before the check, so later layout passes never run it again.
        pageView.removeOnLayoutChangeListener(this)
        fragment.checkAndStartARMarkerScanIfRequired()
    }
}
