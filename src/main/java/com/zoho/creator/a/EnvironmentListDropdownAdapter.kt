/*
 * Adapts a list of ZCEnvironment values for one application into single-line text views with
 * localized labels. Environments the application lacks are dimmed. getItem reads the constructor
 * list directly, and getView reuses a recycled ZCCustomTextView where it can.
 */
package com.zoho.creator.a

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import com.zoho.bookings.a.R
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.ui.base.ZCCustomTextView

class EnvironmentListDropdownAdapter(context: Context, private val zcApp: ZCApplication, private val items: List<ZCEnvironment>) : ArrayAdapter<ZCEnvironment>(context, 0, items) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItem(position: Int): ZCEnvironment {
        return items[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        // A recycled view of another type fails the safe cast and is replaced. The text color is
        // set only on fresh inflation, since recycled views already carry it.
        var view = convertView as? ZCCustomTextView
        if (view == null) {
            view = inflater.inflate(R.layout.layout_for_single_text_view, parent, false) as ZCCustomTextView
            view.setTextColor(ContextCompat.getColor(context, R.color.dashboard_environment_list_item_text_color))
        }
        // Both branches set alpha every time because a recycled view may still hold the other
        // value: 0.8 for available environments, 0.5 for unavailable ones.
        if (zcApp.isEnvironmentAvailable(item)) {
            view.alpha = 0.8f
        } else {
            view.alpha = 0.5f
        }

        view.text = getStringForEnvironment(item)
        return view
    }

    private fun getStringForEnvironment(environment: ZCEnvironment) : String {
        // This is an exhaustive when over the enum, so adding a ZCEnvironment value fails
        // compilation until a label is added here.
        return when(environment) {
            ZCEnvironment.DEVELOPMENT -> context.getString(R.string.ui_label_environment_development)
            ZCEnvironment.STAGE -> context.getString(R.string.ui_label_environment_stage)
            ZCEnvironment.PRODUCTION -> context.getString(R.string.ui_label_environment_production)
        }
    }
}
