/*
 * Hides the feedback dialog's progress view, shows its tick image and starts that image's drawable
 * as an Animatable. FeedbackFragment calls this on the main thread after a successful submit.
 */
package com.zoho.creator.a

import android.graphics.drawable.Animatable
import android.view.View
import android.widget.ImageView

import com.zoho.bookings.a.R

fun animateTickIcon(fragmentInstance: FeedbackFragment) {
        fragmentInstance.feedbackDialog?.findViewById<View>(R.id.customdialog_progressbarview)?.visibility = View.INVISIBLE
        val tickImageView = fragmentInstance.feedbackDialog?.findViewById<ImageView>(R.id.tickIconImageView)
        tickImageView?.visibility = View.VISIBLE
        (tickImageView!!.drawable!! as Animatable).start()
}
