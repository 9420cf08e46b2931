/*
 * Records analytics event 6044 for each report the error sheet sends.
 */
package com.zoho.creator.a

import androidx.fragment.app.Fragment
import com.zoho.creator.framework.utils.ZOHOCreator

/** Counts error reports the user sent from the error sheet. */
object ExceptionHandler {
    fun notifySuccess(fragment: Fragment) {
        ZOHOCreator.addJAnalyticsEvent(6044)
    }
}
