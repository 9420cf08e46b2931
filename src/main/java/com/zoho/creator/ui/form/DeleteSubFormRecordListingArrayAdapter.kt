/*
 * Backs a list of subform records in which the user marks rows for deletion. Marks are kept as
 * zero-based row indexes in a sorted set. toggleSelection flips one and redraws the list. getView
 * paints marked rows with the selected colour and the others with the entry background, and
 * getSelectedPositionList hands the marks out for removal.
 */
package com.zoho.creator.ui.form

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.ui.base.ZCCustomTextView

/**
 * Lists subform records in delete mode: a tap toggles a row's selection, shown by its background.
 */
class DeleteSubFormRecordListingArrayAdapter(
    adapterContext: Context,
    private val zcRecords: List<ZCRecord>,
    zcField: ZCField
) : ArrayAdapter<ZCRecord>(adapterContext, 0, zcRecords) {

    private val inflater = LayoutInflater.from(adapterContext)
    /**
     * A sorted set, so each position is held once and can be read back in descending order.
     */
    private val selectedPositions = sortedSetOf<Int>()

    fun toggleSelection(position: Int) {
        // remove returns false when the position was not marked, and the position is then added;
        // tapping row 2 twice leaves it unmarked.
        if (!selectedPositions.remove(position)) {
            selectedPositions.add(position)
        }
        notifyDataSetChanged()
    }

    /**
     * The selected positions, counted from 1 as ZCField.removeSubFormEntry takes them, highest
     * first, so that removing the entries one by one in this order leaves the positions still to
     * remove unchanged.
     */
    fun getSelectedPositionList(): List<Int> {
        // Marks on rows 0, 2 and 5 give 6, 3, 1.
        return selectedPositions.descendingSet().map { it + 1 }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Each row shows its subform values joined by commas, through FormFragment.
        val inflatedLayout = inflater.inflate(R.layout.subform_record_list_item, parent, false) as LinearLayout
        val formattedRecordValue = FormFragment.getFormattedRecordValueSubform(zcRecords[position], inflatedLayout)
        inflatedLayout.findViewById<ZCCustomTextView>(R.id.recordValuesTextView).text = formattedRecordValue
        val bgView = inflatedLayout.findViewById<LinearLayout>(R.id.subformEntryContainer)
        if (selectedPositions.contains(position)) {
            bgView.setBackgroundColor(ContextCompat.getColor(context, R.color.choice_field_dropdown_selected_bg_color))
        } else {
            bgView.setBackgroundResource(R.drawable.subform_entry_bg)
        }
        return inflatedLayout
    }
}
