/*
 * Shows a list of value and icon pairs as dialog rows, one row per pair. Each row is recycled or
 * inflated, and then the pair's icon text and value text are written into two text views of that
 * row.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class OptionsDialogListAdapter(context: Context, items:List<ValueAndIconPair>) : ArrayAdapter<ValueAndIconPair>(context, 0,items) {
    private val inflater = LayoutInflater.from(context)
    override fun getView(position:Int, convertView:View?, parent:ViewGroup):View{
        // Reuses the recycled row when one is passed. Otherwise it inflates a new row with no
        // parent, so the parent's layout params are not applied to it.
        val layoutView = convertView ?:
        inflater.inflate(
                R.layout.options_dialog_list_item_layout, null, false)
        val imageIcon = layoutView.findViewById<ZCCustomTextView>(R.id.image_selection_icon)
        val textView = layoutView.findViewById<ZCCustomTextView>(R.id.itemTextView)
        val valueIconPair = getItem(position)
        // The !! throws if the list holds a null pair at this position.
        imageIcon.setText ( valueIconPair!!.iconValue)
        textView.setText(valueIconPair.value)
        return layoutView
    }
}
