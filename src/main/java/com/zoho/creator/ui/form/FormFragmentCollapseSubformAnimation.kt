/*
 * Animates a subform record's field area closing. Each frame shrinks the target view's height in
 * proportion to elapsed time, and the height is held at animationPadding once it would drop below
 * it. The final frame shows a one-line summary of field values in place of the fields. It then
 * hides and empties the fields layout and resets the height to wrap content.
 */
package com.zoho.creator.ui.form

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zoho.creator.ui.base.ZCCustomTextView

class FormFragmentCollapseSubformAnimation(private val recordLayoutContainer: RelativeLayout, private val fieldValues: String, private val subformRecordLayout: LinearLayout, private val subFormfieldsLayout: LinearLayout, private val formFragment: FormFragment, private val targetView: LinearLayout, private val initialHeight: Int, private val animationPadding: Int) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        if (interpolatedTime == 1f) {
            // Below API 16 this uses setBackgroundDrawable, because the background property setter
            // requires API 16.
            if(android.os.Build.VERSION.SDK_INT < 16) {
                recordLayoutContainer.setBackgroundDrawable(null)
            } else {
                recordLayoutContainer.background = null
            }
            val textView = recordLayoutContainer.findViewById<View>(R.id.recordValuesTextView) as ZCCustomTextView
            textView.hint = ""
            textView.textSize = 16f
            textView.text = fieldValues

            subformRecordLayout.visibility = View.VISIBLE

            subFormfieldsLayout.visibility = View.GONE
            subFormfieldsLayout.removeAllViews()

            // Layout types 2 and 3 also hide the bottom view and add 15 scale-adjusted, rounded
            // pixels of bottom padding to the fields layout.
            if (formFragment.formVM.loadedForm!!.formLayoutType == 2 || formFragment.formVM.loadedForm!!.formLayoutType == 3) {
                val view = targetView.findViewById<View>(R.id.rightLeftLayoutBottomView) as LinearLayout
                view.visibility = View.GONE

                subFormfieldsLayout.setPadding(0, 0, 0, (15 * formFragment.scale + 0.5f).toInt())
            }

            targetView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            // Example: with initialHeight 400 at interpolatedTime 0.25, the height is 400 - 100 =
            // 300.
            val targetDeltaHeight = initialHeight - (initialHeight * interpolatedTime).toInt()
            if (targetDeltaHeight >= animationPadding) {
                targetView.layoutParams.height = targetDeltaHeight
                targetView.requestLayout()
            } else {
                // From this point the fields stay invisible and the height stays at the padding
                // until the final frame.
                subFormfieldsLayout.visibility = View.INVISIBLE
                targetView.layoutParams.height =  animationPadding
                targetView.requestLayout()
            }
        }
    }

    override fun willChangeBounds(): Boolean {
        return true
    }
}
