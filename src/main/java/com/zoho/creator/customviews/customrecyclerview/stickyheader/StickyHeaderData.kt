package com.zoho.creator.customviews.customrecyclerview.stickyheader

import android.view.View

abstract class StickyHeaderData {
    /**
     * Each sticky header items will have Y translation in case of push effect.
     */
    var mHeaderViewOffSetDy = 0f
    /**
     * Null when there is nothing to draw as a header.
     */
    abstract val headerView: View?
}
