/*
 * After every scroll it checks whether the adapter's last item is visible. Only
 * LinearLayoutManager and its subclasses are handled; with any other layout manager the listener
 * is never called.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of a report's records that asks its listener for the next page once its last row shows,
 * unless a page is being loaded (isLoadMoreHandled, which the listener sets and clears).
 */
open class CustomRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    interface OnLoadMoreListener {
        fun onLoadMore(recyclerView: CustomRecyclerView)
    }

    /**
     * The listener should set this to true when a load starts and to false when it ends. While it
     * stays false, every scroll event with the last row visible calls onLoadMore again.
     */
    var isLoadMoreHandled = false
    private var loadMoreListener: OnLoadMoreListener? = null

    fun setLoadMoreListener(loadMoreListener: OnLoadMoreListener?) {
        this.loadMoreListener = loadMoreListener
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        val manager = layoutManager as? LinearLayoutManager ?: return
        val count = adapter?.itemCount ?: 0
        // With 20 items, a last visible position of 19 asks for more; an empty list never asks.
        if (!isLoadMoreHandled && count > 0 && manager.findLastVisibleItemPosition() == count - 1) {
            loadMoreListener?.onLoadMore(this)
        }
    }
}
