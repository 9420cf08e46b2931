/*
 * Maps each ARHelpTip in the given list to a row whose text is that tip's string resource. The
 * list order is the display order, and an empty list shows nothing.
 */
package com.zoho.creator.ui.base.ar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ar.model.ARHelpTip

/**
 * Lists the gesture tips of the AR viewer, one text row each.
 */
class HelpTipsAdapter(private val context: Context, private val helpTips: List<ARHelpTip>) :
    RecyclerView.Adapter<HelpTipsAdapter.HelpTipViewHolder>() {

    class HelpTipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tipTextView: TextView = itemView.findViewById(R.id.helptip_textview)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpTipViewHolder {
        return HelpTipViewHolder(LayoutInflater.from(context).inflate(R.layout.ar_viewer_helptip_item_layout, parent, false))
    }

    override fun onBindViewHolder(holder: HelpTipViewHolder, position: Int) {
        // The text is looked up from the tip's resource id on every bind.
        holder.tipTextView.text = context.getString(helpTips[position].messageResId)
    }

    override fun getItemCount(): Int {
        return helpTips.size
    }
}
