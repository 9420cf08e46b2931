/*
 * Binds CombinedFieldForIntegration entries to rows that show the field name and, when a search
 * value is set, the operator, the value and a delete icon. setCombinedFields reorders the caller's
 * own list object in place and counts how many entries carry a condition. Row taps and delete taps
 * go to listeners the host sets; the delete listener also gets the row's adapter position, which
 * the host maps back with getItem. setCombinedFields never calls a notify method, so after using
 * it the host must refresh the RecyclerView itself.
 */
package com.zoho.creator.ui.form

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.framework.model.components.form.CombinedFieldForIntegration
import com.zoho.creator.ui.base.ZCCustomTextView

/**
 * Rows of IntegrationFieldSearchFragment: one per field the integration field can be searched by,
 * those with a search value first. The list handed in is put in that order in place, so callers
 * can find an entry's new position in their own list.
 */
class IntegrationFieldSearchAdapter(
    context: Context?,
    combinedFields: MutableList<CombinedFieldForIntegration>?,
    private val themeColor: Int
) : RecyclerView.Adapter<IntegrationFieldSearchAdapter.ConditionViewHolder>() {

    /**
     * Gets only the tapped row view and no position, so the host has to find the entry from the
     * view.
     */
    interface OnMultiSearchItemClickListener {
        fun onItemClick(view: View?)
    }

    interface OnDeleteClickListener {
        /**
         * clickedPosition is bindingAdapterPosition, which can be RecyclerView.NO_POSITION (-1)
         * while a row is being removed; getItem returns null for it.
         */
        fun onDeleteClick(view: View?, clickedPosition: Int)
    }

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Starts empty and is replaced in init; when a list is passed, this holds that same object, so
     * later changes the caller makes to it show here.
     */
    private var combinedFields: MutableList<CombinedFieldForIntegration> = mutableListOf()
    private var onItemClickListener: OnMultiSearchItemClickListener? = null
    private var onDeleteClickListener: OnDeleteClickListener? = null

    /**
     * Number of entries with a search value; they stand at positions 0 until this count.
     */
    var searchConditionCount = 0
        private set

    init {
        setCombinedFields(combinedFields)
    }

    /**
     * Example: values [A: "", B: "x", C: null, D: "y"] become [B, D, A, C] with
     * searchConditionCount 2; filter keeps the order inside each group. A null argument gives a
     * new empty list and a count of 0.
     */
    fun setCombinedFields(fields: MutableList<CombinedFieldForIntegration>?) {
        val list = fields ?: mutableListOf()
        val withCondition = list.filter { hasCondition(it) }
        val withoutCondition = list.filter { !hasCondition(it) }
        // Both filter results are separate lists, so clearing the original afterwards loses no
        // entries.
        list.clear()
        list.addAll(withCondition)
        list.addAll(withoutCondition)
        combinedFields = list
        searchConditionCount = withCondition.size
    }

    fun getItem(position: Int): CombinedFieldForIntegration? {
        // Any index outside the list, including -1, gives null instead of throwing.
        return if (position in combinedFields.indices) combinedFields[position] else null
    }

    fun setOnItemClickListener(listener: OnMultiSearchItemClickListener?) {
        onItemClickListener = listener
    }

    fun setOnDeleteClickListener(listener: OnDeleteClickListener?) {
        onDeleteClickListener = listener
    }

    override fun getItemCount(): Int = combinedFields.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConditionViewHolder {
        val itemView = layoutInflater.inflate(R.layout.integration_field_search_item_layout, parent, false)
        val holder = ConditionViewHolder(itemView)
        // The listener field is read at tap time, so a listener set after rows were created still
        // receives taps.
        itemView.setOnClickListener { onItemClickListener?.onItemClick(it) }
        holder.deleteIcon.setTextColor(themeColor)
        // The position is read when the icon is tapped, not when the holder is built, so it
        // follows the row after items move.
        holder.deleteIcon.setOnClickListener { onDeleteClickListener?.onDeleteClick(it, holder.bindingAdapterPosition) }
        return holder
    }

    override fun onBindViewHolder(holder: ConditionViewHolder, position: Int) {
        val combinedField = combinedFields[position]
        holder.fieldNameTextView.text = combinedField.getDisplayName()
        // Both branches set visibility because holders are reused; a row that once showed a
        // condition would otherwise keep showing it.
        if (hasCondition(combinedField)) {
            holder.conditionTextView.visibility = View.VISIBLE
            // For example, operator "equals" and value "5" are shown as "equals 5".
            holder.conditionTextView.text = combinedField.getCriteriaOperator() + " " + combinedField.getSearchValue()
            holder.deleteIcon.visibility = View.VISIBLE
        } else {
            holder.conditionTextView.visibility = View.GONE
            holder.deleteIcon.visibility = View.GONE
        }
    }

    private fun hasCondition(combinedField: CombinedFieldForIntegration): Boolean {
        // Null or empty means no condition; a value made only of spaces still counts as a
        // condition.
        return !combinedField.getSearchValue().isNullOrEmpty()
    }

    class ConditionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val fieldNameTextView: ZCCustomTextView = itemView.findViewById(R.id.integration_search_field_name)
        val conditionTextView: ZCCustomTextView = itemView.findViewById(R.id.integration_search_condition)
        val deleteIcon: ZCCustomTextView = itemView.findViewById(R.id.integration_search_delete_icon)
    }
}
