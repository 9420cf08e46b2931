/*
 * Produces sticky-header data of type T from a RecyclerView, its layout manager and an existing
 * nullable T.
 */
package com.zoho.creator.customviews.customrecyclerview.stickyheader

import androidx.recyclerview.widget.RecyclerView

interface StickyHeaderLayoutBuilder<T : StickyHeaderData?> {
    fun getStickerHeaderData(recyclerView: RecyclerView?, layoutManager: RecyclerView.LayoutManager?, data: T?): T?
}
