/*
 * Adapts a list of ValueAndIconPair items into rows whose icon text view shows iconValue and whose
 * item text view shows value. Recycled row views are reused rather than inflated again.
 */
package com.zoho.creator.ui.form

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.zoho.creator.ui.base.ZCCustomTextView

class AlertDialogListviewAdapter(context: Context,
                                 private val values: List<ValueAndIconPair>):
        ArrayAdapter<ValueAndIconPair>(context, 0, values) {
    private val vi : LayoutInflater
    init {
        vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView is reused when the list supplies one; otherwise a new row is
        // inflated with no parent.
        val v  = convertView?: vi.inflate(R.layout.textview_for_adapter,null) //inflate the layout

        val icon  = v.findViewById<View>(R.id.image_selection_icon) as ZCCustomTextView
        icon.text = values[position].iconValue

        // Set value
        val tv = v.findViewById<View>(R.id.itemTextView) as ZCCustomTextView
        tv.text = values[position].value

        return v
    }



}
