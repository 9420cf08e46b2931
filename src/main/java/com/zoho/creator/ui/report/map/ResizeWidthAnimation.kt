/*
 * Each frame sets the layout width to the start width plus the interpolated share of the change.
 * From 200 to 400, at time 0.5 the width is 300. The start width is read at construction, so the
 * view must already be laid out.
 */
package com.zoho.creator.ui.report.map

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Widens or narrows a view from the width it has to the given width.
 */
class ResizeWidthAnimation(private val view: View, private val width: Int) : Animation() {

    private val startWidth = view.width

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        view.layoutParams.width = startWidth + ((width - startWidth) * interpolatedTime).toInt()
        view.requestLayout()
    }

    override fun willChangeBounds(): Boolean {
        return true
    }
}
