/*
 * Scrolls horizontally over and over by posting itself as a Runnable until stopped.
 * startAutoScroll stores the direction and mode, and if not already running it posts the first
 * tick after 300 ms for mode 501 or 5 ms otherwise. Each tick hands the listener either a fixed
 * pixel step, re-posted on the target's animation frames (502), or one column move, re-posted
 * every 1200 ms (501). The isAutoScrolling flag ends the loop, and stopAutoScroll clears it and
 * drops pending ticks.
 */
package com.zoho.creator.ui.report.kanban

import android.content.Context
import android.os.Handler
import android.view.View

import androidx.core.view.ViewCompat

import com.zoho.creator.ui.base.ZCBaseUtil

class AutoScroller(
    mContext: Context,
    private val autoScrollListner: AutoScrollListner
) : Runnable {

    interface AutoScrollListner {
        fun autoScroll(scrollAmount: Int)
        fun autoScrollByColumn(columnCount: Int)
    }

    private var scrollType: Int = 0
    private var autoScrollDirection: AutoScrollDirection = AutoScrollDirection.NONE
    private val mHandler = Handler()
    private var mLastScrollTime: Long = 0
    enum class AutoScrollDirection {
        RIGHT,
        LEFT,
        NONE;
    }
    private var mHorizontalScrollTarget: View? = null
    private var valueToScroll: Int = 10
    private var isAutoScrolling = false

    init {
        // Overwrites the raw default of 10 with 10 dp in pixels, the step used by mode 502.
        valueToScroll = ZCBaseUtil.dpToPx(10, mContext)
    }

    override fun run() {
        handleAutoScrollDirection(scrollType)
    }

    fun isAutoScrolling(): Boolean {
        return isAutoScrolling
    }

    fun startAutoScroll(autoScrollDirection: AutoScrollDirection, scrollType: Int) {
        this.autoScrollDirection = autoScrollDirection
        this.scrollType = scrollType
        // Only the first start posts a tick; later calls while running only change the direction
        // and mode, which the next tick reads.
        if (!isAutoScrolling) {
            isAutoScrolling = true
            val scrollDelay = if (scrollType == 501) {
                300
            } else {
                5
            }
            mHandler.postDelayed(this, scrollDelay.toLong())
        }
    }



    // Scroll type 501 moves column by column while dragging, 502 scrolls smoothly by pixels
    private fun handleAutoScrollDirection(scrollType: Int) {
        when (autoScrollDirection) {
            AutoScrollDirection.LEFT -> when (scrollType) {
                501 -> autoScrollByColumnInDragMode(-1)
                502 -> autoScroll(-valueToScroll)
            }
            AutoScrollDirection.RIGHT -> when (scrollType) {
                501 -> autoScrollByColumnInDragMode(1)
                502 -> autoScroll(valueToScroll)
            }
            // NONE posts nothing, so a tick with no direction ends the loop.
            AutoScrollDirection.NONE -> {}
        }
    }

    private fun autoScroll(valueToScroll: Int) {
        val target = mHorizontalScrollTarget
        // With no target set, or after a stop, nothing is re-posted and the pixel loop ends.
        if (target != null && isAutoScrolling()) {
            autoScrollListner.autoScroll(valueToScroll)
            ViewCompat.postOnAnimation(target, this)
        }
    }

    private fun autoScrollByColumnInDragMode(columnCount: Int) {
        if (isAutoScrolling) {
            val currentTime = System.currentTimeMillis()
            // A tick that comes within 1200 ms of the last column move only re-posts, so columns
            // move at most once every 1200 ms.
            if (currentTime - mLastScrollTime < 1200L) {
                mHandler.postDelayed(this, 1200L)
            } else {
                mLastScrollTime = currentTime
                autoScrollListner.autoScrollByColumn(columnCount)
                mHandler.postDelayed(this, 1200L)
            }
        }
    }

    /**
     * Clears the flag and drops any tick already posted, so a later start runs a single loop.
     */
    fun stopAutoScroll() {
        isAutoScrolling = false
        mHandler.removeCallbacks(this)
        mHorizontalScrollTarget?.removeCallbacks(this)
    }

    fun setHorizontalScrollTarget(horizontalScrollTarget: View?) {
        this.mHorizontalScrollTarget = horizontalScrollTarget
    }

}
