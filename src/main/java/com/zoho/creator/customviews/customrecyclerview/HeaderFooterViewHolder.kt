package com.zoho.creator.customviews.customrecyclerview

import android.view.View

/**
 * Holds a header or footer view that the adapter's header-footer helper supplies ready-made.
 */
internal class HeaderFooterViewHolder(itemView: View?) : CustomBaseViewHolder(itemView!!)
