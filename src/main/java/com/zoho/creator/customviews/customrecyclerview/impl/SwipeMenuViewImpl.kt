/*
 * Hooks every SwipeMenuItem child, as it is added, to one shared forwarder that reports the click
 * to the registered menu listener together with this menu view. The forwarder reads the listener
 * only at click time, so the listener may be registered before or after the items are added.
 */
package com.zoho.creator.customviews.customrecyclerview.impl

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuItem
import com.zoho.creator.customviews.customrecyclerview.interfaces.SwipeMenuView

/**
 * A row of swipe menu items; a click on any item goes to the one registered click listener, which
 * a later registration replaces.
 */
class SwipeMenuViewImpl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), SwipeMenuView {

    /**
     * How the menu opens with the row (SwipeMenuLayout's swipe types, 1 by default).
     */
    var swipeMenuType = 1
        /**
         * Writable only through setSwipeType.
         */
        private set

    private var itemClickListener: SwipeMenuView.OnSwipeMenuViewClick? = null

    private val itemClickForwarder = object : SwipeMenuItem.ItemClickListener {
        override fun onItemClick(item: SwipeMenuItem<*>) {
            // With no listener registered, the click is dropped.
            itemClickListener?.onSwipeMenuItemClick(this@SwipeMenuViewImpl, item)
        }
    }

    fun setSwipeType(swipeType: Int) {
        swipeMenuType = swipeType
    }

    fun registerSwipeMenuItemClickListener(listener: SwipeMenuView.OnSwipeMenuViewClick?) {
        itemClickListener = listener
    }

    /**
     * ViewGroup calls this for every child added, inflated ones included; children that aren't
     * SwipeMenuItems get no click hook.
     */
    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is SwipeMenuItem<*>) {
            child.registerOnClickListener(itemClickForwarder)
        }
    }
}
