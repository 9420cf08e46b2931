/*
 * Shows connection component names as single text rows in an AdapterView, inflating each row from
 * the shared text-view item layout through ArrayAdapter, which also binds the text.
 */
package com.zoho.creator.ui.base.connection

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.zoho.creator.ui.base.R

import java.util.ArrayList

class ConnectionComponentsArrayAdapter(context: Context, components: ArrayList<String>) : ArrayAdapter<String>(context, R.layout.list_item_textview, components) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        // Start alignment and relative padding are applied only to freshly inflated rows, because
        // a recycled convertView already had them set when it was first created;
        // setPaddingRelative swaps the left and right insets in right-to-left layouts.
        if(convertView == null) {
            view = super.getView(position, convertView, parent)
            view.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            val lrPadding = context.resources.getDimension(R.dimen.connections_item_components_lrmargin).toInt()
            val topPadding = context.resources.getDimension(R.dimen.connections_item_components_topmargin).toInt()
            val bottomPadding = context.resources.getDimension(R.dimen.connections_item_components_bottommargin).toInt()
            view.setPaddingRelative(lrPadding,topPadding,lrPadding,bottomPadding)
        }
        else {
            view = super.getView(position, convertView, parent)
        }
        return view
    }
}
