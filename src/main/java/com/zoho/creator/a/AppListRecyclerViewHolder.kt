/*
 * Holds one row's app name text and radio button, looked up once per inflated view so binding
 * needn't search the layout again.
 */
package com.zoho.creator.a

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zoho.bookings.a.R

class AppListRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val appNameTextView: TextView

    val choiceButton: RadioButton

    init {
        // Finding the views in the layout
        this.appNameTextView = itemView.findViewById<View>(R.id.recText) as TextView
        this.choiceButton = itemView.findViewById<View>(R.id.radioButton) as RadioButton
    }
}
