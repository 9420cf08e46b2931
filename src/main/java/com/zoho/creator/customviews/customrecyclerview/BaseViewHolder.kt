package com.zoho.creator.customviews.customrecyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Plain view holder for rows that need no fields of their own, such as loaders and spacers.
 */
open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
