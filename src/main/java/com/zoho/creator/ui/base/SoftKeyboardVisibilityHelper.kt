/*
 * Reserves blank space under a form while the soft keyboard is open. When the keyboard shows and
 * the container has a focused child, spaceView is sized to the height the keyboard covers and made
 * visible. When it hides, spaceView is removed 100 ms later.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

class SoftKeyboardVisibilityHelper(private val context: Context,
                                   private val containerView: ViewGroup,
                                   private val spaceView: View) {

    private val visibleFrameRect: Rect by lazy {
        Rect()
    }

    fun onSoftKeyboardShow() {
        val focusedView = containerView.focusedChild
        if (focusedView != null) {
            findHeightAndShowKeyboardSpace(containerView, spaceView)
        }
    }

    fun onSoftKeyboardHide() {
        containerView.postDelayed({
            spaceView.visibility = View.GONE
        }, 100)
    }

    private fun findHeightAndShowKeyboardSpace(container: View, space: View) {
        container.getWindowVisibleDisplayFrame(visibleFrameRect)
        // Example: a root height of 2000, a visible bottom of 1200 and a 100 px navigation bar
        // leave 800 hidden, so the space gets 700.
        val containerInvisibleHeight = container.rootView.height - visibleFrameRect.bottom
        val navigationHeight = ZCBaseUtilKt.getNavigationBarHeight2(context)
        val emptySpaceheight = containerInvisibleHeight - navigationHeight
        space.layoutParams.height = emptySpaceheight
        // A view that is already visible needs requestLayout for the new height to apply.
        if (space.visibility != View.VISIBLE)
            space.visibility = View.VISIBLE
        else space.requestLayout()
    }
}
