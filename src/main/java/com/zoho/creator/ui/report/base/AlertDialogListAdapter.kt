/*
 * Backs a list of strings shown as radio-button rows where at most one value is checked. State
 * lives in a map keyed by the string itself, so equal strings share one checked flag.
 * toggleChecked updates the map and redraws, getView reflects it per row, and getCheckedItem reads
 * it back.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView

class AlertDialogListAdapter(context: Context, private val values: List<String>) : ArrayAdapter<String>(context, 0, values) {
    private val vi: LayoutInflater
    private val checkedChoice = HashMap<String, Boolean>()

    init {
        this.vi = LayoutInflater.from(context)
        for (name in values) {
            checkedChoice[name] = false
        }
    }

    fun toggleChecked(position: Int) {
        for (i in values.indices) {
            // Clears every other value; tapping the already checked value then unchecks it,
            // leaving none selected.
            if (values[i] != values[position] && checkedChoice[values[i]]!!) {
                checkedChoice[values[i]] = false
            }
        }
        if (checkedChoice[values[position]]!!) {
            checkedChoice[values[position]] = false
        } else {
            checkedChoice[values[position]] = true
        }
        notifyDataSetChanged()
    }

    fun getCheckedItem(): String? {
        // Returns the first checked value in list order, or null when none is.
        for (i in values.indices) {
            if (checkedChoice[values[i]]!!) {
                return values[i]
            }
        }
        return null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v = convertView
        if (v == null) {
            v = vi.inflate(R.layout.chooser_list_view, null)
        }
        (v!!.findViewById<View>(R.id.chooserNameFormProp) as TextView).setText(values[position])
        val selectFormCheckBox = v.findViewById<View>(R.id.chooserRadioButton) as RadioButton
        selectFormCheckBox.setChecked(checkedChoice[values[position]] != null && checkedChoice[values[position]]!!)
        return v
    }
}
