/*
 * Lets a GridView in a scrolling parent take the full height of all its rows. layoutChildren,
 * which GridView keeps protected, is exposed so outside code can lay out the cells again.
 */
package com.zoho.creator.ui.report.calendarreport

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * The month grid. It takes the height of all its rows, as it sits in a scrolling parent, and can
 * be asked to lay its cells out again.
 */
class CustomGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GridView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The largest AT_MOST height lets the grid measure every row instead of scrolling.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }

    fun reLayoutChildren() {
        layoutChildren()
    }
}
