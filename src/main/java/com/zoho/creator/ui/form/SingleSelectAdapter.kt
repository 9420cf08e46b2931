/*
 * Adapts a list of ZCChoice items to single-select rows and tracks the one checked choice in a map
 * from choice to Boolean. The factory drops choices with no display value, keeping the selected
 * one; init and setZCChoicesAndSelChoice rebuild both the list and the map, toggleChecked and
 * deselectOtherChoice change the map and refresh, and getCheckedItem reads it. getView styles a
 * row differently when inline or not, and for dropdown, users and integration fields it hides the
 * radio button and shows selection as a background tint.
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
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.base.ZCBaseUtil

class SingleSelectAdapter private constructor(context:Context, zcChoices:MutableList<ZCChoice>,
                                              selChoice:ZCChoice?, isCurrentDateSelected:Boolean,private val fieldType: ZCFieldType?
,private var isInline:Boolean,private var formLayoutType:Int):ArrayAdapter<ZCChoice>(context,0,zcChoices){
    /**
     * Every listed choice is put here by setZCChoicesAndSelChoice, which the !! lookups below rely
     * on; the null key always maps to false.
     */
    private val checkedChoice:HashMap<ZCChoice?,Boolean> = HashMap()
    private val vi:LayoutInflater
    /**
     * Starts as the same list object handed to ArrayAdapter, and is later changed in place through
     * clear and addAll.
     */
    private var zcChoices : MutableList<ZCChoice> = zcChoices
    private var selChoice: ZCChoice? = selChoice

    companion object {
        /**
         * A null context fails at the !! below; a null choices list yields an empty adapter.
         */
        fun getInstance(context:Context?, choices:List<ZCChoice>?,
                        selChoice:ZCChoice?, isCurrentDateSelected:Boolean,fieldType: ZCFieldType?,isInline:Boolean,formLayoutType:Int) :SingleSelectAdapter {
            val zcChoices = removeEmptyChoices(choices, selChoice)

            return SingleSelectAdapter(context!!, zcChoices, selChoice,isCurrentDateSelected,fieldType,isInline,formLayoutType)
        }

        // Drops choices without a display value, except the currently selected one
        private fun removeEmptyChoices(choices:List<ZCChoice>?, selChoice:ZCChoice?):MutableList<ZCChoice>{
            val zcChoices= mutableListOf<ZCChoice>()
            choices?.let {
                for (zcChoice in it) {
                    val value = zcChoice.getDisplayValue()
                    if(value != null && value.isNotEmpty()) {
                        zcChoices.add(zcChoice)
                    }else{
                        // A choice with a null or empty display value survives only when its key
                        // equals the selected choice's key.
                        if(selChoice != null && selChoice.getKey() == zcChoice.getKey()) {
                            zcChoices.add(zcChoice)
                        }
                    }
                }
            }
            return zcChoices
        }
    }

    init {
        vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        setZCChoicesAndSelChoice(zcChoices, selChoice)
    }

    override fun getCount(): Int {
        return this.zcChoices.size
    }

    override fun getItem(position:Int): ZCChoice? {
            return this.zcChoices.get(position)
    }

    fun setZCChoicesAndSelChoice(zcChoices:List<ZCChoice>?, selChoice:ZCChoice?) {
        // The filtered copy is built before this.zcChoices is cleared, so passing the adapter's
        // own list (as init does) is fine.
        var cloneChoices= removeEmptyChoices(zcChoices,selChoice)
        if(this.zcChoices === cloneChoices) {
            this.zcChoices=cloneChoices
        }else{
            this.zcChoices.clear()
            this.zcChoices.addAll(cloneChoices)
        }
        this.selChoice = selChoice
        checkedChoice.clear()
        checkedChoice[null] = false
        val length = cloneChoices.size
        for (i in 0 until length) {
            // For choices A, B, C and a selected key matching B, the map becomes null to false, A
            // to false, B to true, C to false.
            checkedChoice[cloneChoices[i]] = (selChoice != null && cloneChoices[i].getKey() == selChoice.getKey())
        }

    }

    /**
     * Unchecks every other checked choice, then flips the tapped one, so tapping an already
     * checked row leaves nothing checked.
     */
    fun toggleChecked(position:Int) {
        val length = this.zcChoices.size
        for (index in 0 until length) {
            // Entries equal to the tapped choice are skipped here and handled by the flip below.
            if (this.zcChoices[index] == this.zcChoices[position]) {
                continue
            }
            if (checkedChoice[this.zcChoices[index]]!!) {
                checkedChoice[this.zcChoices[index]] = false
            }
        }
        checkedChoice[this.zcChoices[position]] = !checkedChoice[this.zcChoices[position]]!!
        notifyDataSetChanged()
    }

    /**
     * Unchecks any row whose key is the allow-other key and redraws the list.
     */
    fun deselectOtherChoice(){
         val length = this.zcChoices.size
         for (index in 0 until length) {
             if(this.zcChoices[index].getKey().equals(ZCRecordValue.getAllowOtherChoiceKey())){
                 if (checkedChoice[this.zcChoices[index]]!!) {
                     checkedChoice[this.zcChoices[index]] = false
                 }
             }

         }

        notifyDataSetChanged()

    }

    /**
     * Returns the first checked choice in list order, or null when none is checked.
     */
    fun getCheckedItem() : ZCChoice? {
        val length = this.zcChoices.size
        for (index in 0 until length) {
            if (checkedChoice[this.zcChoices[index]]!!) {
                return this.zcChoices[index]
            }
        }
        return null
    }

    override fun getView(position:Int, convertView:View?, parent:ViewGroup) :View{
        // A recycled row is reused, so every branch below resets the attributes it sets.
        var choiceView:View = convertView ?: vi.inflate(R.layout.choice_list_singleselect, null)
        val dividerView:View = choiceView.findViewById(R.id.divider_for_other_choice)
        var layout=choiceView.findViewById(R.id.choice_item) as LinearLayout
        val choiceText = choiceView.findViewById(R.id.recText) as TextView
        choiceText.text = this.zcChoices[position].getDisplayValue()
        val radioButton = choiceView.findViewById(R.id.radioButton) as RadioButton
        val isItemChecked = checkedChoice[this.zcChoices[position]]

        if(!isInline){
            // In non-inline mode the allow-other row gets a divider and 8dp vertical margins;
            // other rows lose both.
            if(this.zcChoices[position].getKey().equals(ZCRecordValue.getAllowOtherChoiceKey())){
                dividerView.visibility=View.VISIBLE
                val lp = layout.getLayoutParams() as LinearLayout.LayoutParams
                lp.setMargins(0,ZCBaseUtil.dp2px(8,context),0,ZCBaseUtil.dp2px(8,context))
            }else{
                dividerView.visibility=View.GONE
                val lp = layout.getLayoutParams() as LinearLayout.LayoutParams
                lp.setMargins(0,0,0,0)
            }

            // A checked allow-other row is hidden entirely; every other row stays visible.
            if(isItemChecked!= null && isItemChecked){
                if(this.zcChoices[position].getKey().equals(ZCRecordValue.getAllowOtherChoiceKey())){
                    layout.visibility= View.GONE
                }else{
                    layout.visibility= View.VISIBLE
                }
            }else{
                layout.visibility= View.VISIBLE
            }
        }
       

        if(isInline){
            // Only the first inline row gets a 6dp top padding.
            if (position == 0)
                layout.setPadding(0, ZCBaseUtil.dp2px(6, context), 0, 0)
            else
                layout.setPadding(0, 0, 0, 0)
            choiceText.setPaddingRelative(ZCBaseUtil.dp2px(3, context), ZCBaseUtil.dp2px(9, context), 0, ZCBaseUtil.dp2px(10, context))
            // Layout type 1 uses 15sp for a checked allow-other row and 16sp elsewhere; types 2
            // and 3 use 14sp; other types leave the size unchanged.
            if(formLayoutType == 1){
                if(isItemChecked != null && isItemChecked){
                    if(this.zcChoices[position].getKey().equals(ZCRecordValue.getAllowOtherChoiceKey())){
                        choiceText.setTextSize(15f)
                    }else{
                        choiceText.setTextSize(16f)
                    }
                }else{
                    choiceText.setTextSize(16f)

                }
            }else if(formLayoutType == 2 || formLayoutType == 3){
                choiceText.setTextSize(14f)

            }

            radioButton.scaleX = 0.9f
            radioButton.scaleY = 0.9f
            // A checked allow-other row takes its own text color; all other rows use the normal
            // field value color.
            if(isItemChecked != null && isItemChecked){
                if(this.zcChoices[position].getKey().equals(ZCRecordValue.getAllowOtherChoiceKey())){
                    choiceText.setTextColor(context.getResources().getColor(R.color.form_radio_field_other_choice_text_color))
                }else{
                    choiceText.setTextColor(context.getResources().getColor(R.color.form_field_value_text_color))
                }

            }else{

                choiceText.setTextColor(context.getResources().getColor(R.color.form_field_value_text_color))
            }
        }

        // These field types show selection as a background instead of a radio button: a fixed
        // color in dark theme, otherwise the theme color at 15% alpha.
        if(fieldType == ZCFieldType.DROPDOWN || fieldType == ZCFieldType.USERS || fieldType == ZCFieldType.INTEGRATION) {
            radioButton.visibility = View.GONE
            if (isItemChecked != null && isItemChecked) {
                if(ZCTheme.isDarkThemeApplied) {
                    layout.setBackgroundColor(context.getResources().getColor(R.color.choice_field_dropdown_selected_bg_color))
                }else{
                    layout.setBackgroundColor(ZCBaseUtil.getColorWithAlpha(ZCBaseUtil.getThemeColor(context), 0.15f))
                }
            }else{
                layout.setBackgroundColor(context.getResources().getColor(R.color.transparent))

            }
        }else{
            // A missing map entry counts as unchecked.
            radioButton.isChecked = isItemChecked != null && isItemChecked

        }

        return choiceView
    }
}
