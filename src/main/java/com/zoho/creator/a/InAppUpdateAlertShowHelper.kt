/*
 * Lets the in-app update check ask a screen for permission first.
 */
package com.zoho.creator.a

/** Tells the in-app update check whether the screen may show its update alert now. */
interface InAppUpdateAlertShowHelper {
    fun canShowAppUpdateAlert(): Boolean
}
