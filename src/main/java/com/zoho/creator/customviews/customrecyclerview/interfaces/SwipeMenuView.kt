/*
 * A swipe menu type whose nested callback reports both the clicked item and the menu it belongs
 * to.
 */
package com.zoho.creator.customviews.customrecyclerview.interfaces

interface SwipeMenuView {
    interface OnSwipeMenuViewClick {
        fun onSwipeMenuItemClick(parentView: SwipeMenuView, item: SwipeMenuItem<*>)
    }
}
