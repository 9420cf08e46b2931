/*
 * Holds the two page options a container may turn on; the activity container turns both on, and
 * the embed container keeps both off.
 */
package com.zoho.creator.ui.page

import android.content.Context

import com.zoho.creator.ui.base.ComponentCustomProperties

/**
 * What the page's container allows: both options are off unless the container turns them on.
 */
class PageCustomProperties(context: Context) : ComponentCustomProperties() {
    var isPullToRefreshEnabled = false
    var isScrollToTopOptionEnabled = false
}
