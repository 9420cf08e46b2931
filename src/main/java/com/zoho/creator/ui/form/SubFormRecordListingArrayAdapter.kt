/*
 * Renders each subform record as one row: the text comes from
 * FormFragment.Companion.getFormattedRecordValueSubform, and the background switches to an error
 * drawable for records flagged isRecordError. A new row is inflated on every call, since
 * convertView is never reused.
 */
package com.zoho.creator.ui.form

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.ui.base.ZCCustomTextView

class SubFormRecordListingArrayAdapter(
    private val adapterContext: Context,
    private val zcRecords: List<ZCRecord>,
    zcField: ZCField
) : ArrayAdapter<ZCRecord>(adapterContext, 0, zcRecords) {
    private val inflater: LayoutInflater

    init {
        this.inflater =
            adapterContext.getSystemService("layout_inflater") as LayoutInflater
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflatedLayout: View = this.inflater.inflate(R.layout.subform_record_list_item, null)
        val subformEntry: ZCRecord = this.zcRecords.get(position)
        val companion: FormFragment.Companion = FormFragment.Companion
        // The inflated root is cast to LinearLayout before this call, so subform_record_list_item
        // must have a LinearLayout as its root or the cast throws.
        val formattedRecordValue: String =
            companion.getFormattedRecordValueSubform(subformEntry, inflatedLayout as LinearLayout)
        val textView: ZCCustomTextView =
            inflatedLayout.findViewById<View>(R.id.recordValuesTextView) as ZCCustomTextView
        textView.setText(formattedRecordValue)
        val bgView: LinearLayout =
            inflatedLayout.findViewById<View>(R.id.subformEntryContainer) as LinearLayout
        // Only the background changes here; the formatted text is shown the same way whether or
        // not the record is in error.
        if (this.zcRecords.get(position).isRecordError) {
            bgView.setBackgroundResource(R.drawable.subform_entry_error_bg)
        } else {
            bgView.setBackgroundResource(R.drawable.subform_entry_bg)
        }

        return inflatedLayout
    }
}
