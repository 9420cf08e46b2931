/*
 * Collects the page event listeners that pages notify; the contains check, which uses equals,
 * makes a second registration of the same listener do nothing.
 */
package com.zoho.creator.ui.page

object ZCPageDelegate {
    /**
     * Shared by every page in the process; a listener stays registered until the process ends.
     */
    internal val pageEventListeners: ArrayList<ZCPageEventListener> by lazy { ArrayList<ZCPageEventListener>() }

    fun registerPageEventListener(pageEventListener: ZCPageEventListener) {
        if (!pageEventListeners.contains(pageEventListener)) {
            pageEventListeners.add(pageEventListener)
        }
    }
}
