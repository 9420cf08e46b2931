/*
 * Long press and swipe are off, so a drag starts only when code calls startDrag on the
 * ItemTouchHelper. Only rows whose holder is an ItemTouchHelperViewHolder can move, and only over
 * other such rows that accept a drop. Each step of a move goes to the adapter, and the adapter is
 * told once the touch ends. onChildDraw clamps the drawn vertical offset when bounds are
 * restricted.
 */
package com.zoho.creator.ui.report.base

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drags the rows of a sort or group list up and down to reorder them; with restricted bounds a
 * row cannot be dragged past the bottom offset the listener gives, nor above the list's top.
 */
class ItemTouchHelperCallback(private val adapter: ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    private var isBoundsRestricted = false
    private var restrictBoundsListener: RestrictBoundsListener? = null

    interface ItemTouchHelperAdapter {
        fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
        fun onItemTouchFinished()
    }

    interface ItemTouchHelperViewHolder {
        fun onItemSelected()
        fun canDropOver(): Boolean
    }

    interface RestrictBoundsListener {
        fun getBottomOffsetToRestrict(viewHolder: RecyclerView.ViewHolder): Int
        fun getFirstItemTopMargin(): Int
    }

    fun setRestrictBounds(isRestricted: Boolean, listener: RestrictBoundsListener?) {
        isBoundsRestricted = isRestricted
        restrictBoundsListener = listener
    }

    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Holders that are not ItemTouchHelperViewHolder get no flags and cannot be dragged.
        val dragFlags = if (viewHolder is ItemTouchHelperViewHolder) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
        return makeMovementFlags(dragFlags, 0)
    }

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // The target must be an ItemTouchHelperViewHolder and accept the drop; no other row is
        // ever a drop target.
        return target is ItemTouchHelperViewHolder && target.canDropOver()
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // The adapter's answer is returned; true tells ItemTouchHelper the rows were swapped.
        return adapter.onItemMove(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
    }

    /**
     * Swipe is disabled, so nothing needs to happen here.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder is ItemTouchHelperViewHolder) {
            // Only the start of a drag is reported; going back to idle is not.
            viewHolder.onItemSelected()
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Runs once the dragged row is released and settled, so the adapter hears of the end once
        // per drag.
        adapter.onItemTouchFinished()
    }

    override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        var restrictedDY = dY
        val listener = restrictBoundsListener
        // Applied only while dragging with restriction on and a listener set; otherwise dY passes
        // through unchanged.
        if (isBoundsRestricted && listener != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            val itemView = viewHolder.itemView
            val top = itemView.top + dY
            val minTop = listener.getFirstItemTopMargin().toFloat()
            val maxBottom = listener.getBottomOffsetToRestrict(viewHolder).toFloat()
            if (top < minTop) {
                // With itemView.top 100, dY -120 and minTop 10, the row would reach -20, so dY
                // becomes 10 - 100 = -90 and the row stops at 10.
                restrictedDY = minTop - itemView.top
            } else if (top + itemView.height > maxBottom) {
                // With top 300, height 50, maxBottom 400 and dY 80, the bottom would be 430, so dY
                // becomes 400 - 50 - 300 = 50.
                restrictedDY = maxBottom - itemView.height - itemView.top
            }
        }
        // Only the vertical draw offset is clamped; dX is passed as given.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, restrictedDY, actionState, isCurrentlyActive)
    }
}
