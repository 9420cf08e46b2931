/*
 * Builds a PopupMenu whose first entry is the report itself, followed by its custom filters. The
 * menu order of each item maps the user's choice back to a filter, and the result is passed to
 * OnCustomFilterListener. The menu is returned without being shown, so the caller must call show.
 */
package com.zoho.creator.ui.report.base

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.report.base.interfaces.OnCustomFilterListener

class DefaultCustomFilterViewBuilder(private val mActivity:ZCBaseActivity) {

    fun showAsPopupMenu(zcReport:ZCReport,anchorView:View,listener: OnCustomFilterListener): PopupMenu {
        val list:ArrayList<String?> = ArrayList()
        list.add(zcReport.componentName)
        val customFilters = zcReport.getCustomFilters()
        customFilters.forEach {
            list.add(it.getName())
        }

        // One span instance is shared by every menu item, so all entries use the NORMAL typeface.
        val typeFace = CustomTypefaceSpan(ZCCustomTextStyle.NORMAL.name,TypefaceManager.getInstance().getTypeface(mActivity, ZCCustomTextStyle.NORMAL))

        val popupMenu = PopupMenu(mActivity,anchorView,Gravity.CENTER)
        val menuName = SpannableStringBuilder(zcReport.componentName)
        menuName.setSpan(typeFace,0, menuName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The report entry has order 0, which the click handler treats as "no custom filter".
        popupMenu.menu.add(0,0,0,menuName)

        customFilters.forEachIndexed { index, filterObject ->

            val spanText = SpannableStringBuilder(filterObject.getName())
            spanText.setSpan(typeFace,0, spanText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Every item uses id 0, so only the order tells them apart: the filter at index i gets
            // order i+1.
            popupMenu.menu.add(0,0,index+1,spanText)
        }

        popupMenu.setOnMenuItemClickListener {

            // Order 0 sends null; any other order n sends customFilters[n-1], so order 2 selects
            // the second filter.
            val item = it.getOrder()
            if(item==0){
                listener.onCustomFilterSelected(null)
            }else{
                listener.onCustomFilterSelected(customFilters.get(item-1))
            }

            true
        }
        return popupMenu
    }
}
