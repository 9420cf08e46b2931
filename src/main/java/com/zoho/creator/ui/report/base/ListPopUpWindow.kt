/*
 * Shows a list of values as a popup, with a ListView and an ArrayAdapter that uses the
 * list_popup_textview layout. The constructor does all the setup through preparePopupWindow, so
 * listView exists as soon as the object is built. The Builder either fixes the width or leaves it
 * at -1; -1 makes the popup measure every row to size itself. Callers attach item clicks with
 * setOnItemClickListener.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.PopupWindow

import androidx.core.content.ContextCompat

import com.zoho.creator.ui.base.ZCBaseUtil

import kotlin.math.max

class ListPopUpWindow<T> (context: Context, values: List<T>, builder: Builder) : PopupWindow() {

    /**
     * Stays -1 unless the width was measured, in which case it holds the summed height of all
     * rows.
     */
    var popupHeight: Int = -1
        private set

    init { preparePopupWindow(context, values, builder) }

    private lateinit var listView: ListView

    private fun preparePopupWindow(context: Context, list: List<T>, builder: Builder) {
        listView = ListView(context)

        listView.divider = null
        listView.selector = ZCViewUtil.getRoundedSelector(
            ContextCompat.getColor(
                context,
                R.color.list_popup_selector
            ), Color.WHITE,null
        )
        listView.minimumWidth = context.resources.getDimension(R.dimen.popup_min_width).toInt()
        listView.layoutParams = ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

        val adapter: ArrayAdapter<T> = ArrayAdapter<T>(context, R.layout.list_popup_textview, list)
        listView.adapter = adapter

        height = WRAP_CONTENT
        // Reuses one inflated row to measure each item. For example, rows 120 and 180 px wide and
        // 48 px high give width 180 and popupHeight 96. An empty list gives 0 for both.
        if (builder.popupWidth == -1) {
            var height = 0
            var width = 0
            var tempView: View? = null
            for (i in 0 until list.size) {
                if(tempView == null) {
                    tempView = LayoutInflater.from(context).inflate(R.layout.list_popup_textview, listView, false)
                }
                adapter.getView(i, tempView, listView)
                tempView!!.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                width = max(width, tempView.measuredWidth)
                height += tempView.measuredHeight
            }
            popupHeight = height

            this.width = width
        } else {
            // The width is capped at half the device's smallest size. For example, a smallest size
            // of 1080 with a requested 600 yields 540.
            this.width = kotlin.math.min(ZCBaseUtil.getDeviceSmallestSize(context) / 2, builder.popupWidth)
        }

        if (ZCViewUtil.IS_ABOVE_LOLLIPOP) {
            val radius = ZCBaseUtil.dp2px(2, context)
            setBackgroundDrawable(ZCViewUtil.getGradientDrawable(builder.backgroundColor, 0, radius))
            elevation = ZCBaseUtil.dp2px(6, context).toFloat()
        } else {
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.profile_view_bg))
        }
        // Being focusable and outside-touchable lets the popup take focus and receive touches
        // outside its bounds, which PopupWindow uses to dismiss it.
        isOutsideTouchable = true
        isFocusable = true

        animationStyle = R.style.ListPopupAnimation

        contentView = listView
    }

    /**
     * The defaults are a white background and width -1, which selects measured sizing.
     */
    class Builder {
        var backgroundColor = Color.WHITE
        var popupWidth = -1
    }

    fun setOnItemClickListener(listener: AdapterView.OnItemClickListener?) {
        listView.onItemClickListener = listener
    }

}
