/*
 * Calls onLongHoverOnTab when hovering stays on one tab for TAP_VIEW_HOVER_DELAY milliseconds.
 * startRunnable records the tab and posts itself on a Handler, stopRunnable clears it and cancels
 * the post, and run fires only if the listener's current tab still matches.
 */
package com.zoho.creator.ui.report.kanban

import android.os.Handler

class KanbanTabViewHoverRunnable(private val tabViewHoverListener: KanbanTabViewHoverRunnable.TabViewHoverListener) : Runnable {

    companion object {
        const val TAP_VIEW_HOVER_DELAY = 1150L
    }

    interface TabViewHoverListener {
        val currentHoveredTabPosition: Int
        fun onLongHoverOnTab()
    }

    private val mHandler = Handler()
    /**
     * -1 means no tab is pending, so run does nothing after stopRunnable.
     */
    private var initialyHoveredTabPosition = -1

    override fun run() {
        if (initialyHoveredTabPosition != -1 && initialyHoveredTabPosition == tabViewHoverListener.currentHoveredTabPosition) {
            tabViewHoverListener.onLongHoverOnTab()
        }
    }

    fun startRunnable(position: Int) {
        initialyHoveredTabPosition = position
        mHandler.postDelayed(this, TAP_VIEW_HOVER_DELAY)
    }

    fun stopRunnable() {
        initialyHoveredTabPosition = -1
        mHandler.removeCallbacks(this)
    }
}
