/*
 * Draws a pinned section header over a vertical list and consumes touches that land on it. The
 * owning CustomRecyclerView passes itself and its adapter in through the callback interface, then
 * forwards scroll and post-child draw events. On each event, the adapter's sticky header builder
 * is asked for current header data, whose view is measured and kept in stickyHeaderData. The
 * header is drawn shifted by its vertical offset and clipped to its measured size, and that same
 * area is hit-tested by a touch interceptor installed on the list.
 */
package com.zoho.creator.customviews.customrecyclerview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zoho.creator.customviews.customrecyclerview.stickyheader.StickyHeaderAdapterHelper
import com.zoho.creator.customviews.customrecyclerview.stickyheader.StickyHeaderData

class CustomLinearLayoutManager : LinearLayoutManager, CustomRecyclerView.CustomLayoutManagerCallback {
    private var myAdapter: AbstractBaseAdapter<*>? = null
    private var recyclerView: CustomRecyclerView? = null
    private var stickyHeaderData: StickyHeaderData? = null
    /**
     * Set only after the builder last returned data; stickyHeaderData can stay non-null while this
     * is false.
     */
    private var showPinnedHeader = false
    private var isPinnedHeaderTouched = false

    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout) {
        setOrientation(orientation)
        setReverseLayout(reverseLayout)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Called from CustomRecyclerView.dispatchDraw after the children are drawn, so the header
     * paints on top of the rows.
     */
    override fun dispatchOnDraw(canvas: Canvas) {
        drawHeader(canvas)
    }

    /**
     * Runs on every scroll so the header data follows the section now at the top.
     */
    override fun onScrolled(deltaX: Int, deltaY: Int) {
        initializeIfRequired()
    }

    private fun drawHeader(canvas: Canvas) {
        if (myAdapter == null) {
            return
        }
        if (myAdapter !is StickyHeaderAdapterHelper) {
            return
        }
        // Horizontal lists, or adapters that turn pinning off, drop the header data entirely.
        if (!(myAdapter as StickyHeaderAdapterHelper).getShouldPinView() || orientation == RecyclerView.HORIZONTAL) {
            clearHeaderProperties()
            return
        }
        // Refreshes the header before each draw, so it matches the scroll position even without a
        // scroll event.
        initializeIfRequired()
        if (!showPinnedHeader) {
            return
        } else if (stickyHeaderData == null) {
            return
        }
        val stickyHeaderView = stickyHeaderData!!.headerView ?: return
        // save and restoreToCount undo the translate and clip, so drawing done after this is not
        // shifted.
        val saveCount = canvas.save()
        // For example, an offset of -20 with a 60 px tall header draws it from y = -20 to 40, so
        // its lower 40 px show at the top of the list.
        canvas.translate(0f, stickyHeaderData!!.mHeaderViewOffSetDy)
        canvas.clipRect(0, 0, stickyHeaderView.measuredWidth, stickyHeaderView.measuredHeight)
        stickyHeaderView.draw(canvas)
        canvas.restoreToCount(saveCount)
    }

    private fun clearHeaderProperties() {
        stickyHeaderData = null
    }

    private fun initializeIfRequired() {
        if (myAdapter == null) {
            return
        }
        // Unlike drawHeader, a non-sticky adapter here also clears any kept header data.
        if (myAdapter !is StickyHeaderAdapterHelper) {
            clearHeaderProperties()
            return
        }
        if (!(myAdapter as StickyHeaderAdapterHelper).getShouldPinView() || orientation == RecyclerView.HORIZONTAL) {
            clearHeaderProperties()
            return
        }
        var stickyHeaderLayoutBuilder = (myAdapter as StickyHeaderAdapterHelper).stickyHeaderLayoutBuilder
        // The previous header data is passed back so the builder can reuse it; a null result hides
        // the header but keeps the last data for reuse.
        val stickerHeaderData = stickyHeaderLayoutBuilder.getStickerHeaderData(recyclerView!!, this, stickyHeaderData)
        if (stickerHeaderData != null) {
            // Non-null data must carry a header view; the !! throws otherwise.
            val view: View = stickerHeaderData.headerView!!
            // Measured before it is stored, so the width and height used by drawing and
            // hit-testing are set.
            ensurePinnedHeaderLayout(view)
            stickyHeaderData = stickerHeaderData
            showPinnedHeader = true
        } else {
            showPinnedHeader = false
        }
    }

    /**
     * Measures and lays out the header at the origin only when it requests layout. The width is
     * exactly the list's width; a positive layoutParams height such as 48 gives EXACTLY 48, while
     * MATCH_PARENT, WRAP_CONTENT or no params give UNSPECIFIED, so the view picks its own height.
     */
    private fun ensurePinnedHeaderLayout(viewToMeasure: View) {
        if (recyclerView == null) {
            return
        }
        if (viewToMeasure.isLayoutRequested) {
            var heightSpec =  View.MeasureSpec. EXACTLY;
            val targetWidth = recyclerView!!.measuredWidth
            var targetHeight = 0;
            if( viewToMeasure.layoutParams != null && viewToMeasure.layoutParams.height > 0 )
                targetHeight = viewToMeasure.layoutParams.height;
            else
                heightSpec = View.MeasureSpec.UNSPECIFIED;
            viewToMeasure.measure(View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(targetHeight, heightSpec))
            viewToMeasure.layout(0, 0, viewToMeasure.measuredWidth, viewToMeasure.measuredHeight)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setRecyclerView(recyclerView: CustomRecyclerView?) {
        this.recyclerView = recyclerView
        // Consumes touch-downs that land on the pinned header.
        recyclerView?.onDispatchTouchEventInterceptor = View.OnTouchListener { v: View?, event: MotionEvent? ->
            if (stickyHeaderData == null || !showPinnedHeader) {
                isPinnedHeaderTouched = false
                return@OnTouchListener false
            }
            // Only down events are hit-tested; any other event falls through and returns false.
            if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
                isPinnedHeaderTouched = false
                val loc = IntArray(2)
                v!!.getLocationOnScreen(loc)
                // The hit band height includes the offset: offset -20 with a 60 px header tests
                // the top 40 px of the list.
                val mheaderHeight = (stickyHeaderData!!.mHeaderViewOffSetDy + stickyHeaderData!!.headerView!!.measuredHeight).toInt()
                val headerWidth = stickyHeaderData!!.headerView!!.measuredWidth
                // Screen coordinates are compared, using the list's on-screen position as the
                // header's top-left corner.
                if (event.rawX >= loc[0] && event.rawX < loc[0] + headerWidth && event.rawY >= loc[1] && event.rawY < loc[1] + mheaderHeight) {
                    isPinnedHeaderTouched = true
                    // True makes CustomRecyclerView.dispatchTouchEvent return false without
                    // delivering the down, so the rows beneath get no click.
                    return@OnTouchListener true
                }
            }
            return@OnTouchListener false
        }
    }

    /**
     * Stored only; header data is rebuilt on the next scroll or draw.
     */
    override fun setAdapter(adapter: AbstractBaseAdapter<*>?) {
        myAdapter = adapter
    }
}
