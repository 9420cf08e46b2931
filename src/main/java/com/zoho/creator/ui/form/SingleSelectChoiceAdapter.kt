/*
 * Backs a single-select choice list by keeping the choices alongside a map from each choice to a
 * checked flag. setZCChoicesAndSelChoice runs from init and can run again to replace the data; it
 * rebuilds that map. getView draws a radio button or a tick image from the map. toggleChecked
 * updates the map, then writes the checked choice, or null, to searchedSelectedChoices on the
 * adapter's context, which must be a SingleSelectChoiceActivity or the cast throws.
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
import com.zoho.creator.framework.model.components.form.ZCChoice

class SingleSelectChoiceAdapter(
    context: Context,
    zcChoices: MutableList<ZCChoice>?,
    selChoice: ZCChoice?,
    private val formLayoutType: Int,
    private val isCRM: Boolean
) : ArrayAdapter<ZCChoice>(context, 0, zcChoices!!) {
    private var zcChoices: MutableList<ZCChoice>? = zcChoices
    private var selChoice: ZCChoice? = selChoice
    private val vi: LayoutInflater
    /**
     * Every choice in the list gets an entry, and a null key always maps to false, so the `!!`
     * lookups in toggleChecked and getView only fail for a choice that was never passed through
     * setZCChoicesAndSelChoice.
     */
    private val checkedChoice: HashMap<ZCChoice?, Boolean> = HashMap<ZCChoice?, Boolean>()

    init {
        this.setZCChoicesAndSelChoice(this.zcChoices, this.selChoice)
        this.vi = context.getSystemService("layout_inflater") as LayoutInflater
    }

    override fun getCount(): Int {
        return this.zcChoices!!.size
    }

    fun setZCChoicesAndSelChoice(zcChoices: MutableList<ZCChoice>?, selChoice: ZCChoice?) {
        // When a different list is passed, its items are copied into the existing list, which is
        // the one handed to ArrayAdapter, so the superclass and this adapter keep sharing one list
        // object; the first call from init passes the same reference and takes the else branch.
        if (this.zcChoices != null && this.zcChoices !== zcChoices) {
            this.zcChoices!!.clear()
            this.zcChoices!!.addAll(zcChoices!!)
        } else {
            this.zcChoices = zcChoices
        }

        this.selChoice = selChoice
        this.checkedChoice.clear()
        this.checkedChoice.put(null as ZCChoice?, false)

        for (i in 0 until zcChoices!!.size) {
            val choice: ZCChoice = zcChoices.get(i)
            var isSelected = false
            // Keys are compared ignoring case, so with a selected key "A" both "a" and "A" choices
            // would be marked checked.
            if (selChoice != null && zcChoices.get(i).getKey().equals(selChoice.getKey(), true)) {
                isSelected = true
            }

            this.checkedChoice.put(choice, isSelected)
        }

    }

    // Unchecks every other choice, flips the one at position and reports the first checked choice to the activity
    fun toggleChecked(position: Int) {
        val choices = this.zcChoices!!
        for (i in 0 until choices.size) {
            // Choices are compared with equals, so any entry equal to the tapped choice keeps its
            // flag while all others are cleared.
            if (choices[i] != choices[position]) {
                val isChecked: Boolean = checkedChoice[choices[i]]!!
                if (isChecked) {
                    checkedChoice[choices[i]] = false
                }
            }
        }

        // Flipping rather than setting means tapping the already checked choice unchecks it,
        // leaving nothing selected.
        checkedChoice[choices[position]] = !checkedChoice[choices[position]]!!

        // The first checked choice is written and the loop stops; each unchecked choice before it
        // writes null, so with none checked the activity ends up with null.
        for (i in 0 until choices.size) {
            val isChecked: Boolean = checkedChoice[choices[i]]!!
            if (isChecked) {
                val ctx: SingleSelectChoiceActivity = getContext() as SingleSelectChoiceActivity
                ctx.searchedSelectedChoices = choices[i]
                break
            }

            (this.getContext() as SingleSelectChoiceActivity).searchedSelectedChoices = null
        }

        this.notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var rowView: View? = convertView
        // The layout is picked only when no recycled view is given, so a recycled row is assumed
        // to come from the same formLayoutType.
        if (rowView == null) {
            if (this.formLayoutType == 3) {
                rowView = this.vi.inflate(R.layout.single_select_item_new_form_layout, null)
            } else if (this.formLayoutType == 1) {
                rowView = this.vi.inflate(R.layout.android_choice_list_item, null)
            } else {
                rowView = this.vi.inflate(R.layout.choice_single_select, null)
            }
        }

        val view: LinearLayout = rowView!!.findViewById<View>(R.id.choice_item) as LinearLayout
        view.setBackgroundColor(getContext().getResources().getColor(R.color.crm_choice_list_bg_color))
        val recText: TextView = rowView.findViewById<View>(R.id.recText) as TextView
        recText.setText(zcChoices!![position].getDisplayValue())
        // Type 1 rows use a radio button, hidden entirely for CRM; other types show a tick image,
        // set INVISIBLE rather than GONE so the row keeps its width.
        if (this.formLayoutType == 1) {
            val radioButton: RadioButton = rowView.findViewById<View>(R.id.radioButton) as RadioButton
            if (this.isCRM) {
                radioButton.visibility = View.GONE
            } else {
                radioButton.isChecked = checkedChoice[zcChoices!![position]] == true
            }
        } else if (checkedChoice[zcChoices!![position]]!!) {
            rowView.findViewById<View>(R.id.tickImg).visibility = View.VISIBLE
        } else {
            rowView.findViewById<View>(R.id.tickImg).visibility = View.INVISIBLE
        }

        return rowView
    }

    override fun getItem(position: Int): ZCChoice? {
        return this.zcChoices!![position]
    }
}
