/*
 * Backs a country picker: each row shows a country's name and dial code, and the selected row gets
 * a tinted theme background. A map from country to checked flag is the shared state. The
 * constructor seeds it from the preselected country, toggleChecked rewrites it and refreshes the
 * rows, getCheckedItem reads it, and getView paints rows from it.
 */
package com.zoho.creator.ui.form

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RadioButton

import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView

import java.util.HashMap

class PhoneNumberSpinnerAdapter(context: Context, private val countriesList: List<Country>, private val selCountry: Country?) : ArrayAdapter<Country>(context, 0, countriesList) {

    private val vi: LayoutInflater
    /**
     * Every listed country gets an entry in init, which the non-null reads below depend on.
     */
    private val checkedChoice = HashMap<Country, Boolean>()

    init {
        vi = context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var i = 0
        while (i < countriesList.size) {
            // Matches by name, so a null selCountry leaves every flag false.
            checkedChoice[countriesList[i]] = selCountry != null && countriesList[i].name == selCountry.name
            i++
        }
    }

    // Single selection: clears every other checked country, then flips the given one
    fun toggleChecked(position: Int) {
        var i = 0
        while (i < countriesList.size) {
            if (countriesList[i] != countriesList[position]) {
                if (checkedChoice[countriesList[i]]!!) {
                    checkedChoice[countriesList[i]] = false
                }
            }
            i++
        }
        // Toggling the country that is already checked unchecks it, which leaves nothing selected.
        checkedChoice[countriesList[position]] = !checkedChoice[countriesList[position]]!!
        notifyDataSetChanged()
    }

    fun getCheckedItem(): Country? {
        var i = 0
        while (i < countriesList.size) {
            // Returns the first checked country in list order, or null when none is checked.
            if (checkedChoice[countriesList[i]]!!) {
                return countriesList[i]
            }
            i++
        }
        return null
    }

    override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup): View {
        var convertView = convertView
        // A recycled row is reused as is, so every field below must be reset for the current
        // position.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.phonenumber_list_item, null)
        }

        val itemLayout = convertView!!.findViewById(R.id.choice_item) as LinearLayout
        val countryNameView = convertView.findViewById(R.id.textviewCountryName) as ZCCustomTextView
        val countryCodeView = convertView.findViewById(R.id.textviewCountryCode) as ZCCustomTextView

        countryNameView.text = countriesList[position].name

        countryCodeView.text = countriesList[position].dialCode

        val radioBtn = convertView.findViewById(R.id.radioButton) as RadioButton
        // The radio button is always hidden; the background colour alone marks the selection.
        radioBtn.visibility = View.GONE
        val isChecked = checkedChoice[countriesList[position]]
        if (isChecked == true)
        {
            // The theme colour at 0.15 alpha.
            itemLayout.setBackgroundColor(ZCBaseUtil.getColorWithAlpha(ZCBaseUtil.getThemeColor(context), .15f))
        }else{
            itemLayout.setBackgroundColor(context.resources.getColor(R.color.transparent))
        }
        return convertView
    }

}
