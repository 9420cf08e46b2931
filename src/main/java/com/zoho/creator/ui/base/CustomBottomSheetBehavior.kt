/*
 * Adds an optional focusable mode to the material bottom sheet behavior. In this mode, a tap
 * outside the expanded sheet hides it, and a separate transparent view fades with the slide
 * offset. Turning the mode on registers an internal callback that forwards slide events to
 * onSlideInternal, and turning it off removes that callback. The fade shows only after
 * setTransparentView has supplied a view.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior

open class CustomBottomSheetBehavior<V : View> : BottomSheetBehavior<V>{

    /**
     * Created on first use and reused for every hit test.
     */
    private val tempRect: Rect by lazy {Rect()}

    private var transparentView : View? = null

    private var _focusableModeEnabled : Boolean = false

    var isFocusableModeEnabled : Boolean
        get() = _focusableModeEnabled
        set(value) {
            _focusableModeEnabled = value
            if(value)
                this.addBottomSheetCallback(mCallback)
            else
                this.removeBottomSheetCallback(mCallback)
        }

    constructor() : super()
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Lazy and held in a field, so removeBottomSheetCallback gets the same instance that was
     * added.
     */
    private val mCallback: BottomSheetBehavior.BottomSheetCallback by lazy { object : BottomSheetCallback() {
        override fun onStateChanged(view: View, i: Int) {
            onStateChangedInternal(view, i)
        }

        override fun onSlide(view: View, f: Float) {
            onSlideInternal(view, f)
        }
    }
    }

    fun setTransparentView(transparentView: View?) {
        this.transparentView = transparentView
    }

    override fun onInterceptTouchEvent(coordinatorLayout_: CoordinatorLayout, v: V, motionEvent: MotionEvent): Boolean {
        // A touch outside the expanded sheet hides it while focusable mode is on
        if (isFocusableModeEnabled && motionEvent.action == MotionEvent.ACTION_DOWN && state == BottomSheetBehavior.STATE_EXPANDED) {
            // The global visible rect and rawX/rawY are both in screen coordinates, so the check
            // works wherever the sheet sits.
            v.getGlobalVisibleRect(tempRect)
            if (!tempRect.contains(motionEvent.rawX.toInt(), motionEvent.rawY.toInt())) {
                state = BottomSheetBehavior.STATE_HIDDEN
            }
            tempRect.setEmpty()
        }
        // The event still goes to super, so normal dragging keeps working after the hide check.
        return super.onInterceptTouchEvent(coordinatorLayout_, v, motionEvent)
    }

    internal fun onSlideInternal(view: View, f: Float) {
        if(transparentView != null) {
            if (isFocusableModeEnabled) {
                // The slide offset is at least 0 above the collapsed state and falls toward -1
                // when hiding, so alpha stays 1 until collapsed; for example f = -0.4 gives 0.6,
                // and f = -1 gives 0, which makes the view GONE.
                transparentView!!.alpha = if (f >= 0) 1F else 1 + f
                transparentView!!.visibility =
                    if (transparentView!!.alpha != 0F) View.VISIBLE else View.GONE
            } else {
                transparentView!!.visibility = View.GONE
            }
        }
    }

    internal fun onStateChangedInternal(view: View, i: Int) {
    }
}
