/*
 * Looks up the views of one filter row by id once, when the holder is created, so binding reuses
 * the references; each is typed non-null, so a layout missing any of these ids fails right there.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.base.R

/**
 * A filter of the filter screen: its title row (name, selected count, dropdown arrow) and the list
 * of its choices, shown when the filter is expanded.
 */
class FilterOuterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val fieldTitleLayout: View = itemView.findViewById(R.id.filter_field_title_layout)
    val fieldNameTextView: ZCCustomTextView = itemView.findViewById(R.id.filter_field_name_textview)
    val selectedValuesTextView: ZCCustomTextView = itemView.findViewById(R.id.filter_selected_values_textview)
    val dropdownTextView: ZCCustomTextView = itemView.findViewById(R.id.filter_dropdown_textview)
    /**
     * Only the nested view is found here; no adapter or layout manager is set on it.
     */
    val choicesRecyclerView: RecyclerView = itemView.findViewById(R.id.filter_choices_recyclerview)
}
