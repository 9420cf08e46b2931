/*
 * Adds nothing to ScrollView but the listener type; CustomHorizontalScrollView reads
 * isAddEventMode on each intercept and stops taking touches while it is true.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * The vertical scroll view of report layouts; DayviewAddEventListener tells scroll views when the
 * day view is picking the time range of a new event, so they leave the drag to it.
 */
class CustomScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {

    interface DayviewAddEventListener {
        fun isAddEventMode(): Boolean
    }
}
