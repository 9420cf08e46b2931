package com.zoho.creator.ui.report.calendarreport

import android.view.View

import com.zoho.creator.customviews.customrecyclerview.CustomBaseViewHolderWithoutSwipe

/**
 * Holds the single "no records" cell of NoRecordsAvailableAdapterKt.
 */
class NoRecordsViewHolder(itemView: View) : CustomBaseViewHolderWithoutSwipe(itemView)
