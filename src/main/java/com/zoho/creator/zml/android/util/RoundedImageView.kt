/*
 * An image view that can be drawn as a ZML part, whose outline is a rounded rectangle over its
 * whole size. It clips its content to that outline only when the radius is positive.
 */
package com.zoho.creator.zml.android.util

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView whose content is clipped to rounded corners of cornerRadius pixels.
 */
class RoundedImageView(context: Context) : AppCompatImageView(context), IView {

    var cornerRadius: Float = 0f
        set(value) {
            field = value
            // Clipping is on only for a positive radius, so 0 or less leaves drawing unclipped.
            clipToOutline = value > 0f
            // Asks the provider again so the new radius shows at once.
            invalidateOutline()
        }

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Built from the view's width and height each time it is asked, so the corners
                // follow the current size.
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
            }
        }
    }
}
