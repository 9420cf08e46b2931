/*
 * Places an optional band of header views before a subclass's content items and footer views after
 * them, routing each position and view type either to CustomRecyclerViewHeaderFooterHelper or to
 * the subclass's content hooks. The RecyclerView-facing methods are final, so subclasses supply
 * counts, view types, holders and binding in content coordinates. This class shifts positions by
 * the header count, and with no helper set every call passes straight through to the content
 * hooks.
 */
package com.zoho.creator.customviews.customrecyclerview

import android.view.ViewGroup

import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerViewHeaderFooterHelper.ItemType

abstract class AbstractHeaderFooterRecyclerViewAdapter<T : CustomBaseViewHolder> : AbstractBaseAdapter<CustomBaseViewHolder>() {

    var headerFooterHelper: CustomRecyclerViewHeaderFooterHelper? = null
        private set

    fun setHeaderFooterHelper(headerFooterHelper: CustomRecyclerViewHeaderFooterHelper?) {
        this.headerFooterHelper = headerFooterHelper
    }

    /**
     * Positions run headers, then content, then footers. With 2 headers and 5 content items,
     * position 6 maps to content position 4 and position 8 to footer position 1.
     */
    final override fun getItemViewType(position: Int): Int {
        val helper = headerFooterHelper ?: return getItemViewTypeForContent(position)

        val headerCount = helper.getHeaderCount()
        if (position < helper.getHeaderCount()) {
            return helper.getViewType(ItemType.HEADER, position)
        } else {
            val adapterCount = getChildAdapterItemCount()
            val adapterPosition = position - helper.getHeaderCount()
            if (adapterPosition < adapterCount) {
                return getItemViewTypeForContent(adapterPosition)
            } else {
                val footerPosition = position - headerCount - adapterCount
                return helper.getViewType(ItemType.FOOTER, footerPosition)
            }
        }
    }

    protected abstract fun getItemViewTypeForContent(position: Int): Int

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomBaseViewHolder {
        val helper = headerFooterHelper

        // While a helper is set, any content view type inside 5000..6999 would be taken for a
        // header or footer, so content types must stay outside that span.
        if (helper != null) {
            // Header view types use 5000..5999, footer view types 6000..6999
            if (viewType >= 5000
                && viewType < 6000) {
                return HeaderFooterViewHolder(helper.getView(ItemType.HEADER, viewType))
            }
            if (viewType >= 6000
                && viewType < 7000
            ) {
                return HeaderFooterViewHolder(helper.getView(ItemType.FOOTER, viewType))
            }
        }
        return onCreateContentViewHolder(parent, viewType)
    }

    protected abstract fun onCreateContentViewHolder(parent: ViewGroup, viewType: Int): T


    final override fun onBindViewHolder(holder: CustomBaseViewHolder, position: Int) {
        if (holder is HeaderFooterViewHolder) {
            return
        }
        // Header and footer holders get no binding here, and the cast to T assumes every other
        // holder came from onCreateContentViewHolder.
        onBindContentViewHolder(holder as T, getModifiedAdapterPosition(position))
    }

    fun getModifiedAdapterPosition(position: Int): Int {
        val helper = headerFooterHelper
        return position - (helper?.getHeaderCount() ?: 0)
    }

    protected abstract fun onBindContentViewHolder(holder: T, position: Int)

    final override fun getItemCount(): Int {
        val adapterCount = getChildAdapterItemCount()
        val fHelper = headerFooterHelper
        if (fHelper == null) {
            return adapterCount
        } else {
            return fHelper.getHeaderCount() + adapterCount + fHelper.getFooterCount()
        }
    }

    protected abstract fun getChildAdapterItemCount(): Int

}
