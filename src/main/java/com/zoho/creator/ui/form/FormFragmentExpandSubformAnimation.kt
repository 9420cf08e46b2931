/*
 * Grows a view toward targetHeight in proportion to elapsed time. Frames that would be at or below
 * the starting height are skipped. The animation ends by setting the height to wrap content.
 */
package com.zoho.creator.ui.form

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

class FormFragmentExpandSubformAnimation(private val targetView: View, private val targetHeight: Int, private val initialHeight: Int) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        if (interpolatedTime == 1f) {
            targetView.layoutParams.height = targetHeight
            targetView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            // Example: with targetHeight 300 at 0.5, the height is 150, which is applied only if
            // it exceeds initialHeight.
            val targetDeltaHeight = (targetHeight * interpolatedTime).toInt()
            if (targetDeltaHeight > initialHeight) {
                targetView.layoutParams.height = targetDeltaHeight
            }
        }
        targetView.requestLayout()
    }

    override fun willChangeBounds(): Boolean {
        return true
    }
}
