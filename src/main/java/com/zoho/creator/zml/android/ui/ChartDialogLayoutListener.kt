package com.zoho.creator.zml.android.ui

import android.view.View
import android.view.ViewTreeObserver

/**
 * Listener used for calculating actual height for the parent view and force set
 * it as the minimum height of the chart view.
 */
class ChartDialogLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {

    private val chart: View?
    private val parentView: View

    constructor(parentView: View, chart: View?) {
        this.parentView = parentView
        this.chart = chart
    }

    override fun onGlobalLayout() {
        // The listener removes itself first so the height is set once, on the first layout pass.
        parentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Padding is subtracted so the chart fills only the parent's content area.
        val actualHeight = parentView.height - parentView.paddingTop - parentView.paddingBottom
        chart?.minimumHeight = actualHeight
    }
}
