/*
 * Targets are added and never removed. On each touch down every target is checked, and the event
 * reaches the children only when no target consumes it.
 */
package com.zoho.creator.ui.base.ar

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zoho.creator.ui.base.OutsideTouchTarget

/**
 * CoordinatorLayout that tells its outside-touch targets of a touch down outside their view, as
 * ZCBaseActivity does; a target that consumes it keeps the touch from the children.
 */
class CustomCoordinatorLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    CoordinatorLayout(context, attrs) {

    private val outsideTouchTargets = ArrayList<OutsideTouchTarget>(1)
    private val rect = Rect()

    fun addOutsideTouchTarget(outsideTouchTarget: OutsideTouchTarget) {
        outsideTouchTargets.add(outsideTouchTarget)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            var isOutsideTouched = false
            for (outsideTouchTarget in outsideTouchTargets) {
                val targetView = outsideTouchTarget.getTargetView() ?: continue
                // Only targets that currently ask for interception are checked; the view's global
                // visible rectangle is compared with the raw touch point.
                if (outsideTouchTarget.interceptTouchEvent(event)) {
                    targetView.getGlobalVisibleRect(rect)
                    // Example: a target view visible at (0,1000)-(1080,1600) and a touch at
                    // (500,400) is outside, so onOutsideTouchDetected runs. The loop has no break,
                    // so later targets are still told.
                    if (!rect.contains(event.rawX.toInt(), event.rawY.toInt()) && outsideTouchTarget.onOutsideTouchDetected()) {
                        isOutsideTouched = true
                    }
                }
            }
            if (isOutsideTouched) {
                return true
            }
        }
        return super.dispatchTouchEvent(event)
    }
}
