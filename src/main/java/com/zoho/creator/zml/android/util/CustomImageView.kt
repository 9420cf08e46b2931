package com.zoho.creator.zml.android.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * The CustomImageView class
 * @param context Context The context
 * @param attrs AttributeSet A collection of AttributeSets
 * @param defStyle Int The Style Attributes
 */
open class CustomImageView(context: Context, attrs: AttributeSet? = null, defStyle: Int = -1)
    : AppCompatImageView(context, attrs, defStyle), IView {
    /**
     * The OnImageChangeListener interface
     */
    var onImageChangeListener: OnImageChangeListener? = null

    /**
     * Set the image drawable
     * @param newDrawable Drawable The drawable
     */
    override fun setImageDrawable(newDrawable: Drawable?) {
        // Captured before super replaces it, so the listener gets the previous drawable, which may
        // be null.
        val oldDrawable = drawable
        super.setImageDrawable(newDrawable)
        if (onImageChangeListener != null) {
            onImageChangeListener!!.onImageChange(oldDrawable)
        }
    }

}
