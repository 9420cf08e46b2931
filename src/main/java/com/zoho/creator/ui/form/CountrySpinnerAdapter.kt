/*
 * Lists country strings in single-select rows, tracking the choice in a map keyed by the string
 * itself. toggleChecked clears every other entry, flips the tapped one and refreshes the list,
 * getCheckedItem reads the choice back, and getView highlights the chosen row with a faint theme
 * color instead of showing the radio button.
 */
package com.zoho.creator.ui.form

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.zoho.creator.ui.base.ZCBaseUtil

class CountrySpinnerAdapter(context: Context, countryList: List<String>, choice: String?) : ArrayAdapter<String>(context, 0, countryList) {
    private var vi: LayoutInflater
    private var countryList: List<String> = countryList
    /**
     * Because rows are keyed by their text, duplicate strings in the list share one checked flag.
     */
    private val checkedChoice: HashMap<String, Boolean> = HashMap<String, Boolean>()

    init {
        vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        for (i in 0 until this.countryList.size) {
            // The initial choice matches case-insensitively, so "india" marks "India".
            checkedChoice.put(this.countryList.get(i), (choice != null && this.countryList.get(i).equals(choice, true)))
        }
    }

    fun toggleChecked(position: Int) {
        for (n in countryList.indices) {
            if ((countryList.get(n) != countryList.get(position))) {
                if ((checkedChoice.get(countryList.get(n))!!)) {
                    checkedChoice.set(countryList.get(n), false)
                }
            }
        }
        // Flipping rather than setting true lets a second tap on the chosen row clear the
        // selection.
        checkedChoice.set(countryList.get(position), !(checkedChoice.get(countryList.get(position))!!))
        notifyDataSetChanged()
    }

    fun getCheckedItem(): String {
        for (i in countryList.indices) {
            if ((checkedChoice.get(countryList.get(i))!!)) {
                return countryList.get(i)
            }
        }
        // An empty string means no row is checked.
        return ""
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        if (view == null) view = vi.inflate(R.layout.choice_list_singleselect, null)
        val layout: LinearLayout = view!!.findViewById(R.id.choice_item)
        val text: TextView = view.findViewById(R.id.recText)
        val radioButton: RadioButton = view.findViewById(R.id.radioButton)
        text.setText(countryList.get(position))
        val checked: Boolean? = checkedChoice.get(countryList.get(position))
        radioButton.setVisibility(View.GONE)
        if ((checked != null) && checked) {
            // An alpha of 0.15 tints the row with the theme color instead of filling it solid.
            layout.setBackgroundColor(ZCBaseUtil.getColorWithAlpha(ZCBaseUtil.getThemeColor(getContext()), 0.15f))
        } else {
            layout.setBackgroundColor(getContext().getResources().getColor(R.color.transparent))
        }
        return view

    }
}
