/*
 * Closes the feedback loader dialog, then goes back through the host activity.
 */
package com.zoho.creator.a

fun dismissAndGoBack(fragmentInstance: FeedbackFragment) {
    fragmentInstance.feedbackDialog?.dismiss()
    fragmentInstance.activity!!.onBackPressed()
}
