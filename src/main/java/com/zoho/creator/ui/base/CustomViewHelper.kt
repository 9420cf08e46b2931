/*
 * Stores a background tint color and mode for one view and reapplies them to that view's
 * background whenever either changes. loadFromAttributes reads the tint from XML and hands it to
 * ViewCompat. The setters keep their own copy and run applyTintAndGetDrawable, which wraps and
 * tints the drawable only below Lollipop and returns it unchanged on newer versions.
 */
package com.zoho.creator.ui.base

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.View

import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat

class CustomViewHelper internal constructor(private val view: View) {
    private var _tintMode: PorterDuff.Mode? = null
    private var _tintColor: ColorStateList? = null

    fun getTintColor(): ColorStateList? {
        return _tintColor
    }

    /**
     * Replaces the background with the result of applyTintAndGetDrawable, so the view draws with
     * the new tint.
     */
    fun setTintColor(tintColor: ColorStateList?) {
        _tintColor = tintColor
        view.background = applyTintAndGetDrawable(view.background)
    }

    fun getTintMode(): PorterDuff.Mode? {
        return _tintMode
    }

    fun setTintMode(tintMode: PorterDuff.Mode?) {
        _tintMode = tintMode
        view.background = applyTintAndGetDrawable(view.background)
    }

    fun loadFromAttributes(attrs: AttributeSet) {
        val a = view.context.obtainStyledAttributes(attrs, R.styleable.ViewBackgroundHelper)
        val tintColor = a.getColorStateList(R.styleable.ViewBackgroundHelper_backgroundTint)
        // The default of 5 maps to SRC_IN in parseTintMode.
        val tintMode = parseTintMode(a.getInt(R.styleable.ViewBackgroundHelper_backgroundTintMode, 5))
        // The tint list and mode are applied only when a color is given; a mode alone is ignored.
        if (tintColor != null) {
            ViewCompat.setBackgroundTintList(view, tintColor)
            ViewCompat.setBackgroundTintMode(view, tintMode)
        }
        // The TypedArray is recycled once both attributes are read.
        a.recycle()
    }

    fun applyTintAndGetDrawable(drawable: Drawable?): Drawable? {
        var tintedDrawable = drawable
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && tintedDrawable != null) {
            if (_tintColor != null) {
                tintedDrawable = DrawableCompat.wrap(tintedDrawable!!)
                DrawableCompat.setTintList(tintedDrawable, _tintColor)
                val mode = _tintMode
                DrawableCompat.setTintMode(
                    tintedDrawable,
                    mode ?: PorterDuff.Mode.SRC_IN
                )
            } else {
                // With no color set, the drawable is unwrapped so the untinted original goes back
                // on the view.
                tintedDrawable = DrawableCompat.unwrap(tintedDrawable!!)
            }
        }
        return tintedDrawable
    }

    private fun parseTintMode(value: Int): PorterDuff.Mode {
        // Any unlisted value falls back to SRC_IN, the same mode as the default.
        return when (value) {
            3 -> PorterDuff.Mode.SRC_OVER
            5 -> PorterDuff.Mode.SRC_IN
            9 -> PorterDuff.Mode.SRC_ATOP
            14 -> PorterDuff.Mode.MULTIPLY
            15 -> PorterDuff.Mode.SCREEN
            16 -> PorterDuff.Mode.ADD
            else -> PorterDuff.Mode.SRC_IN
        }
    }

}
