/*
 * Three calls are made per touch. interceptTouchEvent says whether to check the touch at all,
 * getTargetView gives the view that counts as inside (possibly null), and onOutsideTouchDetected
 * reacts to a touch outside it.
 */
package com.zoho.creator.ui.base

import android.view.MotionEvent
import android.view.View

/**
 * A view (a popup, a panel) that closes when the user touches the screen outside it; registered
 * with ZCBaseActivity.addOutsideTouchTarget.
 */
interface OutsideTouchTarget {

    fun getTargetView(): View?

    /** Whether this touch is to be checked now (the view is showing). */
    fun interceptTouchEvent(event: MotionEvent): Boolean

    /** Returns true when the outside touch is consumed, so the screen does not get it. */
    fun onOutsideTouchDetected(): Boolean
}
