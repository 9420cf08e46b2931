/*
 * Base adapter that keeps at most one item's swipe menu open, by storing that item's position and
 * a direction value. On every bind it resets the holder's swipe layout, then either reapplies the
 * stored open state or closes the menu. While attached, it installs a touch listener that closes
 * the open menu when a new touch lands anywhere else. CustomItemTouchHelperCallback writes the
 * stored position and direction after a swipe and then calls notifyItemChanged, so the next bind
 * draws the result.
 */
package com.zoho.creator.customviews.customrecyclerview

import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class AbstractSwipeMenuBaseAdapter<T : CustomBaseViewHolder> : AbstractHeaderFooterRecyclerViewAdapter<T>() {


    /**
     * Set only by the attach and detach callbacks; while it is null, closeSwipeMenu clears the
     * stored state but touches no view.
     */
    var recyclerView: RecyclerView? = null
        private set
    /**
     * One listener instance is kept so that the same object added on attach can be removed on
     * detach.
     */
    private val itemTouchListenerImpl = SwipeMenuOnTouchListenerImpl()
    /**
     * Adapter position of the item whose menu is open, or NO_POSITION (-1) when every menu is
     * closed. Bind reads it to reopen that item, and the touch listener reads it to decide whether
     * to close.
     */
    var swipedItemViewHolderPosition = -1

    var swipeTouchClientListener: OnSwipeMenuTouchClientListener? = null
        private set

    fun setSwipeTouchClientListener(swipeTouchClientListener: OnSwipeMenuTouchClientListener?) {
        this.swipeTouchClientListener = swipeTouchClientListener
    }

    /**
     * Passed to setItemSwiped when the open item is rebound. onSwiped stores the layout's
     * mSwipeMenuState here, and closing resets it to 1.
     */
    private var swipedItemViewDirection = 1

    protected abstract fun onBindViewHolderForSwipeItem(holder: T, position: Int)

    fun setSwipedItemViewDirection(direction: Int) {
        this.swipedItemViewDirection = direction
    }

    /**
     * Final, so subclasses bind through onBindViewHolderForSwipeItem. Holders are recycled, so the
     * layout state is reinitialized on every bind; otherwise a menu left open on a reused holder
     * would appear on an unrelated item.
     */
    final override fun onBindContentViewHolder(holder: T, position: Int) {
        onBindViewHolderForSwipeItem(holder, position)
        if (holder.mSwipeMenuLayout != null) {
            val swipeMenuLayout = holder.mSwipeMenuLayout
            swipeMenuLayout.reInitializeState()
            if (swipedItemViewHolderPosition == position) {
                swipedItemViewHolderPosition = position
                swipeMenuLayout.setItemSwiped(swipedItemViewDirection, holder.getSwipeThreshold())
            } else {
                // State 1 is the closed menu state
                if (swipeMenuLayout.mSwipeMenuState != 1) {
                    swipeMenuLayout.closeMenu()
                }
            }
            // Cleared after the bind so that CustomItemAnimator animates this holder's later
            // changes normally; onSwiped sets the flag just before notifyItemChanged.
            holder.isSwipeLayoutChange = false
        }
    }

    fun smoothCloseSwipeMenu() {
        closeSwipeMenu(true)
    }

    fun closeSwipeMenu() {
        closeSwipeMenu(false)
    }

    /**
     * The stored position is cleared before any view is looked up. Example: the menu at position 4
     * is open and scrolled off screen. findViewHolderForAdapterPosition returns null and the
     * method returns early, but when 4 is bound again it no longer matches, so the else branch
     * closes it.
     */
    private fun closeSwipeMenu(needSmoothClose: Boolean) {
        val position = swipedItemViewHolderPosition
        if (position != RecyclerView.NO_POSITION) {
            this.swipedItemViewHolderPosition = RecyclerView.NO_POSITION
            swipedItemViewDirection = 1
            val recyclerView = recyclerView
            if (recyclerView != null) {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(position) as? CustomBaseViewHolder ?: return
                if (needSmoothClose)
                    (viewHolder.mSwipeMenuLayout as SwipeMenuLayout).closeMenuWithAnimation()
                else
                    (viewHolder.mSwipeMenuLayout as SwipeMenuLayout).closeMenu()
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        recyclerView.addOnItemTouchListener(itemTouchListenerImpl)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        recyclerView.removeOnItemTouchListener(itemTouchListenerImpl)
    }

    /**
     * Closes the swiped item's menu when a touch starts outside of that item
     */
    private class SwipeMenuOnTouchListenerImpl : RecyclerView.OnItemTouchListener {

        /**
         * Reacts only to ACTION_DOWN and always returns false, so the gesture is never intercepted
         * and still reaches the children and the list.
         */
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                checkAndCloseSwipeMenu(rv, e.x, e.y)
            }
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        }

        /**
         * The list's adapter must be an AbstractSwipeMenuBaseAdapter, or the cast throws. Example:
         * the menu at 3 is open. A touch below the last item finds no child and closes it, a touch
         * on item 5 closes it, and a touch on item 3 keeps it open.
         */
        private fun checkAndCloseSwipeMenu(view: RecyclerView, x: Float, y: Float) {
            val adapter = view.adapter as AbstractSwipeMenuBaseAdapter<*>
            val swipedItemViewHolderPosition = adapter.swipedItemViewHolderPosition
            if (swipedItemViewHolderPosition != RecyclerView.NO_POSITION) {
                val childView = view.findChildViewUnder(x, y)
                if (childView == null) {
                    adapter.smoothCloseSwipeMenu()
                } else {
                    val holder = view.findContainingViewHolder(childView) as CustomBaseViewHolder
                    // The holder's adapterPosition is passed through getModifiedAdapterPosition
                    // before it is compared with the stored position.
                    val modifiedPosition = adapter.getModifiedAdapterPosition(holder.adapterPosition)

                    if (modifiedPosition != swipedItemViewHolderPosition) {
                        adapter.smoothCloseSwipeMenu()
                    }
                }
            }
        }
    }

    /**
     * onSwipeChanged gets true only from onChildDraw, during an active swipe on a closed item. It
     * gets false after a swipe completes, when a view is cleared, and for active drags.
     */
    interface OnSwipeMenuTouchClientListener {
        fun onSwipeChanged(isSwipeUnsafe: Boolean)
    }
}
