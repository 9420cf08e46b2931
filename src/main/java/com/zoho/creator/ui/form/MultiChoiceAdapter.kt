/*
 * Backs a list of checkbox rows for multi-select, user multi-select and checkbox fields, keeping
 * each choice's checked state in a map keyed by choice key. Choices with a blank display value are
 * dropped unless they are already selected. Checked state comes from the given selection plus the
 * owning bottom sheet's searched-selected list. Every toggle or bulk change is mirrored into that
 * list, so getSelectedItems can return checked rows together with choices picked in earlier
 * searches that are not shown now. Instances come from getInstance, which filters out blank
 * choices before the list reaches ArrayAdapter.
 */
package com.zoho.creator.ui.form

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.ui.base.ZCBaseUtil

class MultiChoiceAdapter private constructor(
    private var multiSelectFragment: MultiSelectBottomSheetFragment?,
    context: Context,
    zcChoices: MutableList<ZCChoice>,
    selectedChoices: List<ZCChoice>?,
    private val fieldType: ZCFieldType?,
    private var isInline: Boolean,
    private var formLayoutType: Int
) :
    ArrayAdapter<ZCChoice>(context, 0, zcChoices) {

    var zcChoices = mutableListOf<ZCChoice>()
        private set
    /**
     * Keyed by choice key, so choices sharing a key share one checked state.
     * setZCChoicesAndSelChoice gives every displayed key an entry, and the !! lookups below rely
     * on that.
     */
    private val checkedChoice = HashMap<String?, Boolean?>()

    private val vi: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    companion object {
        public fun getInstance(fragment: MultiSelectBottomSheetFragment?,
        context: Context?,
        zcChoices: List<ZCChoice>,
        selectedChoices: List<ZCChoice>?,
        fieldType: ZCFieldType?,
        isInline: Boolean,
        formLayoutType: Int):MultiChoiceAdapter {
            val removedEmptyChoice = removeEmptyChoices(zcChoices,selectedChoices)
            return MultiChoiceAdapter(fragment,context!!,removedEmptyChoice,selectedChoices,fieldType,isInline,formLayoutType)
        }

        /**
         * Keeps a choice if its display value is non-empty, or if it is blank but its key appears
         * in selectedChoices. Example: choices Red, an empty-display choice with key k2 and a
         * null-display choice with key k3, with selected keys [k2], give [Red, the k2 choice].
         */
        fun removeEmptyChoices(zcChoices:List<ZCChoice>,selectedChoices: List<ZCChoice>?):MutableList<ZCChoice>{
            val tmpChoices = mutableListOf<ZCChoice>()
            for (zcChoice in zcChoices){
                if(zcChoice.displayValue!=null&&zcChoice.displayValue!!.isNotEmpty()){
                    tmpChoices.add(zcChoice)
                }else{
                    if(selectedChoices!=null&&selectedChoices.isNotEmpty()){
                        for(selChoice in selectedChoices){
                            if (selChoice.key == zcChoice.key) {
                                tmpChoices.add(zcChoice)
                            }
                        }
                    }
                }
            }
            return tmpChoices
        }
    }

    init {
        this.zcChoices = zcChoices
        setZCChoicesAndSelChoice(zcChoices, selectedChoices)
        if(multiSelectFragment?.getSearchedSelectedChoices()!=null){
            val searchedSelectedChoices = multiSelectFragment!!.getSearchedSelectedChoices()!!
            for(i in zcChoices.indices){
                    for(j in searchedSelectedChoices.indices){
                        if(zcChoices[i].key==searchedSelectedChoices[j].key){
                            checkedChoice[zcChoices[i].key] = true
                            break
                        }
                    }
            }
        }
    }

    fun setZCChoicesAndSelChoice(choicesToSet: List<ZCChoice>,selectedChoiceList: List<ZCChoice>?) {
        val choicesToSetWithoutBlank: MutableList<ZCChoice> =
            removeEmptyChoices(choicesToSet,selectedChoiceList)
        // Updating the property's list in place keeps it the same object the ArrayAdapter was
        // built on, so the adapter's count and items follow the new choices.
        if (zcChoices !== choicesToSetWithoutBlank) {
            zcChoices.clear()
            zcChoices.addAll(choicesToSetWithoutBlank)
        } else {
            zcChoices = choicesToSetWithoutBlank
        }
        checkedChoice.clear()
        // A false entry for the null key makes lookups for choices without a key return false
        // rather than null.
        checkedChoice[null] = false
        for (i in choicesToSetWithoutBlank.indices) {
            if (selectedChoiceList != null) {
                for (j in selectedChoiceList.indices) {
                    // Keys from the given selection match ignoring case, whereas searched-selected
                    // keys below must match exactly.
                    if (choicesToSetWithoutBlank[i].key.equals(selectedChoiceList[j].key, ignoreCase = true)) {
                        checkedChoice[choicesToSetWithoutBlank[i].key] = true
                        break
                    }
                }
            }
            if (!checkedChoice.containsKey(choicesToSetWithoutBlank[i].key)) {
                checkedChoice[choicesToSetWithoutBlank[i].key] = false
            }
        }
        // Choices picked during earlier searches stay checked even if the given selection omits
        // them.
        if(multiSelectFragment?.getSearchedSelectedChoices()!=null){
            val searchedSelectedChoices = multiSelectFragment!!.getSearchedSelectedChoices()!!
            for(i in choicesToSetWithoutBlank.indices){
                for(j in searchedSelectedChoices.indices){
                    if(choicesToSetWithoutBlank[i].key==searchedSelectedChoices[j].key){
                        checkedChoice[choicesToSetWithoutBlank[i].key] = true
                        break
                    }
                }
            }
        }
    }

    /**
     * Flips the row's state and adds or removes the choice in the fragment's searched selection,
     * so the choice is kept when the list changes. notifyDataSetChanged then redraws the
     * checkboxes.
     */
    fun toggleChecked(position: Int) {
        if (checkedChoice[zcChoices[position].key]!!) {
            checkedChoice[zcChoices[position].key] = false
            multiSelectFragment?.removeSelectedSearchedChoice(zcChoices[position])
        } else {
            checkedChoice[zcChoices[position].key] = true
            multiSelectFragment?.setSearchedSelectedChoices(zcChoices[position])
        }
        notifyDataSetChanged()
    }

    /**
     * Returns true for an empty list, since the loop only clears the flag on an unchecked choice.
     */
    fun isAllDisplayedChoicesSelected():Boolean{
        var allSelected = true
        for (i in zcChoices.indices) {
            if(!checkedChoice[zcChoices[i].key]!!){
                allSelected = false
                break
            }
        }
        return allSelected
    }

    /**
     * choices must be non-null. Keys not among the displayed choices still get a true entry and
     * are added to the fragment's searched selection.
     */
    fun selectAllChoices(choices:List<ZCChoice>?){
        for (i in choices!!.indices) {
            checkedChoice[choices[i].key] = true
            multiSelectFragment?.setSearchedSelectedChoices(choices[i])
        }
        notifyDataSetChanged()
    }

    fun deSelectAllChoices(choices:List<ZCChoice>?){
        for (i in choices!!.indices) {
            checkedChoice[choices[i].key] = false
            multiSelectFragment?.removeSelectedSearchedChoice(choices[i])
        }
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // Only the three supported field types inflate a row, so any other fieldType leaves
        // convertView null and the !! below throws.
        if (convertView == null) {
            if (fieldType == ZCFieldType.MULTISELECT || fieldType == ZCFieldType.USERS_MULTISELECT) {
                convertView = vi.inflate(R.layout.choice_list_multiselect, null)
            } else if (fieldType == ZCFieldType.CHECKBOXES) {
                convertView = vi.inflate(R.layout.choice_list_checkbox, null)
            }
        }
        val choice = zcChoices[position]
        val displayValText = convertView!!.findViewById(R.id.recText) as TextView
        displayValText.text = choice.displayValue
        val choiceCheckBox = convertView.findViewById(R.id.choiceCheckBox) as CheckBox
        // A key missing from the map shows as unchecked.
        choiceCheckBox.isChecked = checkedChoice[choice.key] != null && checkedChoice[choice.key]!!
        if (isInline) {
            displayValText.setPaddingRelative(ZCBaseUtil.dp2px(8, context), ZCBaseUtil.dp2px(9, context), 0, ZCBaseUtil.dp2px(10, context))
            val choiceListLinearLayout = convertView.findViewById(R.id.choice_list_item) as LinearLayout
            // Recycled rows can move between positions, so the extra 6dp top padding for the first
            // row is removed again on every other row.
            if(position==0){
                choiceListLinearLayout.setPadding(0,ZCBaseUtil.dp2px(6, context),0,0)
            }else{
                choiceListLinearLayout.setPadding(0,0,0,0)
            }
            // formLayoutType 1 uses 16sp text, 2 or 3 use 14sp, and any other value keeps the
            // layout's size.
            if (formLayoutType == 1) {
                displayValText.textSize = 16F
            } else if (formLayoutType == 2 || formLayoutType == 3) {
                displayValText.textSize = 14f
            }
            choiceCheckBox.scaleX = 0.9f
            choiceCheckBox.scaleY = 0.9f
        }
        return convertView
    }

    /**
     * Collects the checked displayed choices in display order, then appends searched-selected
     * choices whose key is not already present. Example: displayed A (checked) and B, with
     * searched [A, C], give [A, C].
     */
    fun getSelectedItems():ArrayList<ZCChoice>{
        val selectedChoices = ArrayList<ZCChoice>()
        for (index in zcChoices.indices) {
            if (checkedChoice[zcChoices[index].key]!!) {
                if(!selectedChoices.contains(zcChoices[index])) {
                    selectedChoices.add(zcChoices[index])
                }
            }
        }
        if(multiSelectFragment!=null){
            // With a fragment present, its searched-selected list must be non-null, or !! throws.
            val searchedSelectedChoices = multiSelectFragment!!.getSearchedSelectedChoices()!!
            for(i in searchedSelectedChoices.indices){
                var isExists = false
                for(j in selectedChoices.indices){
                    if(searchedSelectedChoices[i].key==selectedChoices[j].key){
                        isExists = true
                        break
                    }
                }
                if(!isExists){
                    selectedChoices.add(searchedSelectedChoices[i])
                }
            }
        }
        return selectedChoices
    }
}
