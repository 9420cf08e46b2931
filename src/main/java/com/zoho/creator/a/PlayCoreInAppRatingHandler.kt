/*
 * Splits the rating into two steps. requestReviewFlow reports at once with no review info, and
 * launchPlayCoreInAppRatingFlow then opens the app's store page only when openStoreOnRate is set,
 * ignoring the info passed.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.zoho.creator.ui.base.TaskListener

/**
 * The rating of the app in the store: the store's own rating flow is not available here, so
 * rating opens the app's page of the store.
 */
class PlayCoreInAppRatingHandler(private val activity: Activity, private val openStoreOnRate: Boolean) {

    /** Nothing needs preparing before the rating; the listener goes on at once. */
    fun requestReviewFlow(listener: TaskListener) {
        listener.onTaskFinished<Any?>(null)
    }

    fun <T> launchPlayCoreInAppRatingFlow(reviewInfo: T) {
        if (!openStoreOnRate) return
        val uri = Uri.parse("market://details?id=" + activity.packageName)
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // When no app handles the market: link, the store's web page opens in a browser
            // instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)))
        }
    }
}
