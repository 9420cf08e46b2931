/*
 * Holds a process-wide, lazily created list of form event listeners; registering a listener that
 * is already present, by equals, does nothing.
 */
package com.zoho.creator.ui.form

object ZCFormDelegate {
    internal val formEventListeners: ArrayList<ZCFormEventListener> by lazy { ArrayList<ZCFormEventListener>() }

    fun registerFormEventListener(formEventListener: ZCFormEventListener) {
        if (!this.formEventListeners.contains(formEventListener)) {
            this.formEventListeners.add(formEventListener)
        }
    }
}
