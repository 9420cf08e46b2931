/*
 * Contract for header and footer rows: their counts, a view type and a view per position.
 */
package com.zoho.creator.customviews.customrecyclerview

import android.view.View

interface CustomRecyclerViewHeaderFooterHelper {
    enum class ItemType {
        HEADER, FOOTER
    }

    fun getHeaderCount(): Int
    fun getFooterCount(): Int
    fun getViewType(view: ItemType, position: Int): Int
    fun getView(view: ItemType, position: Int): View?
}
