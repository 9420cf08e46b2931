/*
 * Builds the small centred label used as the footer of a printed page.
 */
package com.zoho.creator.ui.base.print

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView

object PrintAdapterUtil {

    /**
     * The "page x of y" line drawn at the foot of each printed page.
     */
    fun getPageNumberView(context: Context): ZCCustomTextView {
        // No text is set here; the caller writes the page numbers.
        val textView = ZCCustomTextView(context)
        textView.setIsFixedFontSize(true)
        // Sized in dip rather than sp, with the custom view's fixed-size flag set.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        textView.setTextColor(Color.DKGRAY)
        textView.gravity = Gravity.CENTER
        // 8 dp converted to pixels for this context, on all four sides.
        val padding = ZCBaseUtil.dp2px(8, context)
        textView.setPadding(padding, padding, padding, padding)
        return textView
    }
}
