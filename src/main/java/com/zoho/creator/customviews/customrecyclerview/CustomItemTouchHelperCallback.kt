/*
 * Turns ItemTouchHelper swipe gestures into swipe-menu state changes. getMovementFlags allows
 * swipe directions based on the layout's current mSwipeMenuState and on which menus exist, and
 * onChildDraw forwards the swipe offset to the layout. onSwiped computes the next state, records
 * the open position and direction in the adapter, flags the holder, and calls notifyItemChanged,
 * so the rebind applies the state and CustomItemAnimator skips the animation. The list's adapter
 * must be an AbstractSwipeMenuBaseAdapter, and every holder must be a CustomBaseViewHolder.
 */
package com.zoho.creator.customviews.customrecyclerview

import android.graphics.Canvas

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class CustomItemTouchHelperCallback(private val recyclerView: CustomRecyclerView) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags: Int
        val swipeFlags: Int

        // Cast as a statement, which smart-casts viewHolder for the rest of the method and throws
        // for any other holder type.
        viewHolder as CustomBaseViewHolder

        // Grid layouts get all four drag directions even when isDragEnabled is false; other
        // layouts get vertical drag only when it is enabled.
        dragFlags = if (recyclerView.layoutManager is GridLayoutManager)
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        else
            if (viewHolder.isDragEnabled) {
                ItemTouchHelper.UP or ItemTouchHelper.DOWN
            } else {
                0
            }

        // Allowed swipe directions depend on the current swipe menu state
        swipeFlags = viewHolder.mSwipeMenuLayout?.let {
            when (it.mSwipeMenuState) {
                // Closed state, where swipe directions follow the existing menus. A left menu
                // alone allows only LEFT, and no menus gives 0, so the item cannot be swiped. A
                // holder without a swipe layout also gets 0.
                1 -> {
                    var tempSwipeFlag = 0
                    if (viewHolder.isLeftSwipeMenuExists) {
                        tempSwipeFlag = tempSwipeFlag or ItemTouchHelper.LEFT
                    }
                    if (viewHolder.isRightSwipeMenuExists) {
                        tempSwipeFlag = tempSwipeFlag or ItemTouchHelper.RIGHT
                    }
                    tempSwipeFlag
                }

                2, 5 -> ItemTouchHelper.LEFT

                3, 4 -> ItemTouchHelper.RIGHT

                6, 7 -> ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT

                else -> 0
            }

        } ?: 0

        return makeMovementFlags(dragFlags, swipeFlags)
    }

    /**
     * Returning false means a drag never reports a move, so this callback reorders nothing.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        viewHolder as CustomBaseViewHolder
        val adapter = recyclerView.adapter as AbstractSwipeMenuBaseAdapter<*>
        viewHolder.mSwipeMenuLayout?.let {
            val threshold = viewHolder.getSwipeThreshold()
            // States 3 and 5 return to 1 in any direction. States 6 and 7 close on one direction
            // and ask getSwipeMenuState on the other. Every remaining state asks getSwipeMenuState
            // with 3 for LEFT or 5 for RIGHT.
            when (it.mSwipeMenuState) {
                3, 5 -> {
                    it.mSwipeMenuState = 1
                }

                6 -> {
                    if (direction == ItemTouchHelper.LEFT) {
                        it.mSwipeMenuState = 1
                    } else if (direction == ItemTouchHelper.RIGHT) {
                        // This result is assigned to mSwipeMenuState, like the other branches.
                        it.mSwipeMenuState = it.getSwipeMenuState(threshold, 5)
                    }
                }

                7 -> {
                    if (direction == ItemTouchHelper.LEFT) {
                        it.mSwipeMenuState = it.getSwipeMenuState(threshold, 3)
                    } else if (direction == ItemTouchHelper.RIGHT) {
                        it.mSwipeMenuState = 1
                    }
                }

                else -> {
                    when (direction) {
                        ItemTouchHelper.LEFT -> {
                            it.mSwipeMenuState = it.getSwipeMenuState(threshold, 3)
                        }
                        ItemTouchHelper.RIGHT -> {
                            it.mSwipeMenuState = it.getSwipeMenuState(threshold, 5)
                        }
                    }
                }
            }
            // Example: a LEFT swipe on a closed item for which getSwipeMenuState returns 3 stores
            // direction 3 and this adapterPosition, so the rebind calls setItemSwiped(3,
            // threshold). A result of 1 clears both values instead.
            if (it.mSwipeMenuState == 1) {
                adapter.setSwipedItemViewDirection(1)
                adapter.swipedItemViewHolderPosition = RecyclerView.NO_POSITION
            } else {
                adapter.setSwipedItemViewDirection(it.mSwipeMenuState)
                adapter.swipedItemViewHolderPosition = viewHolder.adapterPosition
            }
            // Set before notifyItemChanged so that CustomItemAnimator skips the change animation;
            // onBindContentViewHolder clears the flag again.
            viewHolder.isSwipeLayoutChange = true
            adapter.swipeTouchClientListener?.onSwipeChanged(false)
            it.notifySwipeMenuStateChange()
            it.notifyOnSwipedCallback()
            // The rebind through onBindContentViewHolder redraws the item from the position and
            // direction stored above.
            adapter.notifyItemChanged(viewHolder.adapterPosition)
        }
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        val adapter = recyclerView.adapter as AbstractSwipeMenuBaseAdapter<*>
        viewHolder as CustomBaseViewHolder
        viewHolder.mSwipeMenuLayout?.let {
            // Read before onSwipe runs, so it reflects the state at the start of this frame.
            val swipeState = it.mSwipeMenuState == 1
            // super is not called, so ItemTouchHelper's default translation of the item view is
            // not applied; the layout's onSwipe moves it instead.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                it.onSwipe(dX, viewHolder.getSwipeThreshold(), isCurrentlyActive)
            }
            if (swipeState && isCurrentlyActive) {
                adapter.swipeTouchClientListener?.onSwipeChanged(actionState == ItemTouchHelper.ACTION_STATE_SWIPE)

            }
        }
    }

    /**
     * Runs when the gesture ends. States 1, 2 and 4 are reset and closed, and any other state is
     * left as it is.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val adapter = recyclerView.adapter as AbstractSwipeMenuBaseAdapter<*>
        if ((viewHolder as CustomBaseViewHolder).mSwipeMenuLayout != null) {
            viewHolder.mSwipeMenuLayout?.let {
                if (it.mSwipeMenuState == 1
                    || it.mSwipeMenuState == 2
                    || it.mSwipeMenuState == 4) {
                    it.resetState()
                    it.closeMenu()
                }
                adapter.swipeTouchClientListener?.onSwipeChanged(false)
            }
        }
    }

    /**
     * For swipeType 2 in states 2 or 3, the threshold is half the right menu's width as a fraction
     * of the list width, and states 4 or 5 use the left menu's width. Example: a 300 px menu in a
     * 1080 px list gives 150/1080 ≈ 0.14.
     */
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        if (viewHolder is CustomBaseViewHolder) {
            val swipeLayout = viewHolder.mSwipeMenuLayout
            if (swipeLayout != null && swipeLayout.swipeType == 2) {
                if (swipeLayout.mSwipeMenuState == 2
                    || swipeLayout.mSwipeMenuState == 3) {
                    return swipeLayout.mRightMenuLayout!!.width / 2f / recyclerView.width
                } else if (swipeLayout.mSwipeMenuState == 4
                    || swipeLayout.mSwipeMenuState == 5) {
                    return swipeLayout.mLeftMenuLayout!!.width / 2f / recyclerView.width
                }
            }
            // Setting threshold value
            return viewHolder.getSwipeThreshold() ?: super.getSwipeThreshold(viewHolder)
        }
        return super.getSwipeThreshold(viewHolder)
    }
}
