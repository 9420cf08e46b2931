/*
 * Draws a thin horizontal line below each visible RecyclerView child, and reserves that height
 * below every item through item offsets. The constructor builds two stroke paints and a pixel
 * height. One paint is for ordinary rows and one is for rows that the AdapterListener reports as
 * section headers. onDraw walks the visible children in order and decides per child whether to
 * skip it or which paint to use. Rows not skipped are handed to drawDivider, which places the line
 * just under the child's bottom margin. The two setters only change flags read by onDraw, so they
 * take effect on the next draw pass.
 */
package com.zoho.creator.customviews.customrecyclerview.itemdecorator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SectionBasedAdapterItemDividerDecoration(context: Context, color: Int, headerColor: Int, adapterListener: AdapterListener?) : RecyclerView.ItemDecoration() {
    private val adapterListener: AdapterListener?
    private val dividerView: Paint
    private val headerDividerView: Paint
    private var dividerHeight = 1
    /**
     * When false, in section mode, a row directly followed by a section header gets no divider.
     */
    private var isLastSectionItemDividerEnabled = true
    /**
     * When false, the last adapter item loses its divider even in a list too short to scroll.
     */
    private var isLastItemDividerEnabled = true
    /**
     * isSectionBasedAdapter switches on header-aware drawing; isSectionHeader is queried with
     * adapter positions, including the position after a row.
     */
    interface AdapterListener {
        val isSectionBasedAdapter: Boolean
        fun isSectionHeader(adapterPosition: Int): Boolean
    }

    fun setLastSectionItemDividerEnabled(enable: Boolean) {
        isLastSectionItemDividerEnabled = enable
    }

    fun setLastItemDividerEnabled(enable: Boolean) {
        isLastItemDividerEnabled = enable
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Reserves dividerHeight pixels below every item, even where onDraw later skips the line,
        // so the gap stays the same size.
        outRect[0, 0, 0] = dividerHeight
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.measuredWidth - parent.paddingRight
        val childCount: Int = parent.childCount
        // True when the content is taller than the view, that is, when the list can scroll.
        val isScrollDataAvailable = parent.computeVerticalScrollRange() > parent.height
        for (i in 0 until childCount) {
            val nextChildPositio = i + 1
            val child: View = parent.getChildAt(i)
            // The last visible child gets no divider when it is the last adapter item
            if (i == childCount - 1 && (isScrollDataAvailable || !isLastItemDividerEnabled)) {
                // Reached only when the list scrolls or the last-item flag is off; in a short list
                // with the flag on, the final item keeps its divider.
                val adapterPosition = parent.getChildAdapterPosition(child)
                // -1 is RecyclerView.NO_POSITION, so a child with no adapter position is skipped
                // as well.
                if (adapterPosition == state.itemCount - 1 || adapterPosition == -1) {
                    continue
                }
            }
            if (adapterListener != null && adapterListener.isSectionBasedAdapter) {
                if (nextChildPositio < childCount) {
                    val adapterPosition = parent.getChildAdapterPosition(child)
                    // Header rows use the header paint.
                    if (adapterListener.isSectionHeader(adapterPosition)) {
                        drawDivider(left, right, child, canvas, headerDividerView)
                    } else {
                        if (!isLastSectionItemDividerEnabled) {
                            val nextAdapterPositon = adapterPosition + 1
                            // With no adapter, the bound is Int.MIN_VALUE, so the test fails and
                            // the line is drawn. Example: 10 items, header at 5, flag off; the row
                            // at 4 is skipped.
                            if (nextAdapterPositon < (parent.adapter
                                    ?.getItemCount()
                                    ?: Int.MIN_VALUE) && adapterListener.isSectionHeader(nextAdapterPositon)) {
                                continue
                            }
                        }
                        drawDivider(left, right, child, canvas, dividerView)
                    }
                } else {
                    // The last visible child gets the ordinary paint here, even if it is a section
                    // header, because no header check is made for it.
                    drawDivider(left, right, child, canvas, dividerView)
                }
            } else {
                drawDivider(left, right, child, canvas, dividerView)
            }
        }
    }

    private fun drawDivider(left: Int, right: Int, child: View, canvas: Canvas, paintObj: Paint) {
        val params: RecyclerView.LayoutParams = child.getLayoutParams() as RecyclerView.LayoutParams
        val top: Int = child.getBottom() + params.bottomMargin
        val bottom: Int = top + dividerHeight
        canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paintObj)
    }

    init {
        dividerView = Paint()
        dividerView.setColor(color)
        dividerView.setStyle(Paint.Style.STROKE)
        headerDividerView = Paint()
        headerDividerView.setColor(headerColor)
        headerDividerView.setStyle(Paint.Style.STROKE)
        val scale: Float = context.getResources().getDisplayMetrics().density
        /**
         * the internal density is equal to 160 dpi.the density scale is the factor to convert the value in dp.
         * 160 dpi is equal to 1X or normal density.
         */
        dividerHeight = (0.8 * scale).toInt()
        // Example: density 1.0 gives (0.8).toInt() = 0, which is raised to 1; density 3.0 gives
        // 2.4, which becomes 2 pixels.
        if (dividerHeight < 1) {
            dividerHeight = 1
        }
        this.adapterListener = adapterListener
    }
}
