/*
 * Picks a column count for a grid of AR model tiles so that each tile falls between 80 and 140 dp.
 * On each layout pass, onLayoutChildren compares the size with the one stored last time. When the
 * size changed, or on the first pass, it recomputes currentSpanCount and copies it into spanCount
 * before the normal grid layout runs.
 */
package com.zoho.creator.ui.form

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.ui.base.ZCBaseUtil

class ARModelGridLayoutManager(context:Context, spanCount:Int, orientation:Int, reverseLayout:Boolean):GridLayoutManager(context, spanCount, orientation, reverseLayout) {
    private val space = context.resources.getDimension(R.dimen.ar_model_item_left_right_margin).toInt()
    private val minSize = ZCBaseUtil.dp2px(80, context)
    private val maxSize = ZCBaseUtil.dp2px(140, context)
    private var lastWidth = 0
    private var lastHeight = 0
    /**
     * Starts true and is cleared after the first measured pass, so that one calculation happens
     * even if the size equals the zero defaults.
     */
    private var isWidthUpdated = true

    var currentSpanCount = 1
        private set

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        val height = height
        val width = width
        // A zero-size pass is skipped so the column count is never computed from an unmeasured
        // view.
        if (width > 0 && height > 0) {
            // Recalculate only if the dimension has changed or it's the first pass
            if (isWidthUpdated || lastWidth != width || lastHeight != height) {
                val parentSize = if (orientation == VERTICAL) width else height
                calculateSpanCountAndItemHeight(parentSize)
                spanCount = currentSpanCount
                isWidthUpdated = false
            }
        }
        lastWidth = width
        lastHeight = height
        super.onLayoutChildren(recycler, state)
    }

    /**
     * Starts at three columns and adds one while each tile is wider than maxSize, after taking out
     * a gap before every column and after the last. The loop stops once eight is reached. If a
     * tile drops below minSize, it steps back one column and stops, so a narrow parent gives two.
     * Example with space 16 and bounds 80..140 px: a 1080 parent gives tiles of 338, 250, 196 and
     * 161, then 136 at seven columns; a 300 parent gives 78 at three, so two.
     */
    private fun calculateSpanCountAndItemHeight(parentSize: Int) {
        var optimalSpanCount = 3
        do {
            val totalSpacing = space * (optimalSpanCount + 1)
            val itemSize = (parentSize - totalSpacing) / optimalSpanCount

            // If size is within range, we found our optimal span count
            if (itemSize in minSize..maxSize) {
                break
            }

            // If the item is still too large, we need more columns
            if (itemSize > maxSize) {
                optimalSpanCount++
            } else if (itemSize < minSize) {
                optimalSpanCount--
                break
            }
        } while (optimalSpanCount in 3..<8)

        // Final assignments
        currentSpanCount = optimalSpanCount
    }
}
