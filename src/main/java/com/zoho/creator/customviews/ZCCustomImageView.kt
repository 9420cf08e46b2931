/*
 * An image view whose height can follow its measured width by a settable ratio.
 */
package com.zoho.creator.customviews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView that can keep its height at a fixed ratio of its measured width.
 */
class ZCCustomImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    var isMaintainSizeAspectRatio = false

    /** Height divided by width, used while isMaintainSizeAspectRatio is on. */
    var sizeAspectRatio = 1f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (isMaintainSizeAspectRatio) {
            // The width from normal measuring is kept and the height is replaced, ignoring the
            // height spec. For example, a width of 300 and a ratio of 0.5 give a height of 150.
            // Changing either property does not request a new layout.
            setMeasuredDimension(measuredWidth, (measuredWidth * sizeAspectRatio).toInt())
        }
    }
}
