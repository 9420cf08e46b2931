/*
 * Backs a single-choice list where each row shows a string with a radio button, and a
 * position-keyed map records which rows are checked. The init block seeds the map from
 * currentString. toggleChecked moves the check to one row and redraws, and getView copies the map
 * into each row's button. getSelectedPosition and getSelectedString read the choice back from the
 * map.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView

class AdapterForChooserList(context: Context, private var chooserList: List<String>, private var currentString: String) : ArrayAdapter<String>(context, 0, chooserList) {

    /**
     * Keys are positions 0 until chooserList.size, each filled by setInitialValue; isChecked and
     * getView throw on a missing key.
     */
    private val checked = HashMap<Int, Boolean>()
    private var selPos = -1
    private var vi: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    fun getSelectedPosition(): Int {
        // The last checked index wins; if none is checked, the previous selPos is returned, which
        // is -1 when nothing ever matched.
        for (i in 0 until checked.size) {
            if (checked[i]!!) {
                selPos = i
            }
        }
        return selPos
    }

    fun getSelectedString(): String {
        return chooserList.get(getSelectedPosition())
    }

    /**
     * Runs after the property initializers above, so checked exists before it is filled.
     */
    init {
        setInitialValue()
    }

    fun setInitialValue() {
        for (i in chooserList.indices) {
            checked[i] = false
        }

        for (i in chooserList.indices) {
            if (currentString.equals(chooserList[i])) {
                checked[i] = true
                selPos = i
            }
        }
    }

    fun toggleChecked(pos: Int) {
        for (i in chooserList.indices) {
            if (i != pos) {
                checked[i] = false
            } else {
                checked[i] = true
            }
        }
        notifyDataSetChanged()
    }

    fun isChecked(pos: Int): Boolean {
        return checked[pos]!!
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v = convertView
        if (v == null) {
            v = vi.inflate(R.layout.chooser_list_view, parent, false)
        }
        (v!!.findViewById<View>(R.id.chooserNameFormProp) as TextView).setText(chooserList[position])
        val selectFormCheckBox = v.findViewById<View>(R.id.chooserRadioButton) as RadioButton
        selectFormCheckBox.setBackground(null)
        selectFormCheckBox.setChecked(false)
        if (checked[position]!!) {
            selectFormCheckBox.setChecked(true)
        }
        return v
    }

}
