/*
 * Reserves a divider's height under every row, then draws dividers under all visible rows except
 * the last. Each divider spans the list's width minus its padding and the set margins, sits at the
 * row's bottom edge and takes the row's translation and alpha. Subclasses hook in through
 * canDrawDivider and, once custom dividers are turned on, changeBounds. The position they receive
 * is the child's index among the visible children.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a divider under each row of a vertical list (orientation 1), inset by the left and right
 * margins. Subclasses with custom dividers change each divider's bounds and skip rows.
 */
open class RecyclerViewItemDecoration(context: Context, private val orientation: Int, private val divider: Drawable) : RecyclerView.ItemDecoration() {

    private var leftMargin = 0
    private var rightMargin = 0
    private var hasCustomDividers = false
    private val bounds = Rect()

    fun setDrawableLeftRightMargin(left: Int, right: Int) {
        leftMargin = left
        rightMargin = right
    }

    fun setHasCustomDividers(hasCustomDividers: Boolean) {
        this.hasCustomDividers = hasCustomDividers
    }

    private fun getDividerHeight(): Int {
        // Drawables with no intrinsic height, such as a plain color, give -1, so a 1 pixel line is
        // used instead.
        return if (divider.intrinsicHeight > 0) divider.intrinsicHeight else 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Space is reserved under the last row too, even though no divider is drawn there.
        outRect.set(0, 0, 0, getDividerHeight())
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // the last row has no divider under it
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            if (canDrawDivider(parent, child, i)) {
                drawDivider(canvas, parent, child, i)
            }
        }
    }

    protected fun drawDivider(canvas: Canvas, parent: RecyclerView, view: View, position: Int) {
        // Only left and right matter here; top and bottom are set after changeBounds. For example,
        // a 1080 wide list with 16 margins spans 16 to 1064.
        bounds.set(parent.paddingLeft + leftMargin, 0, parent.width - parent.paddingRight - rightMargin, 0)
        if (hasCustomDividers) {
            changeBounds(view, position, parent, bounds)
        }
        // Adding translationY keeps the divider attached to a row while it animates.
        val top = view.bottom + Math.round(view.translationY)
        divider.setBounds(bounds.left, top, bounds.right, top + getDividerHeight())
        // Follows the row's fade; a row at 0.5 alpha gives a divider alpha of 127.
        divider.alpha = (view.alpha * 255).toInt()
        divider.draw(canvas)
    }

    /** Changes the left and right of the divider under the row at position. */
    protected open fun changeBounds(view: View, position: Int, parent: RecyclerView, bounds: Rect) {
    }

    protected open fun canDrawDivider(parent: RecyclerView, view: View, position: Int): Boolean {
        return true
    }

    /**
     * True when the list can scroll in either direction, meaning its content is taller than the
     * list.
     */
    protected fun canScrollVertically(parent: RecyclerView): Boolean {
        return parent.canScrollVertically(1) || parent.canScrollVertically(-1)
    }
}
