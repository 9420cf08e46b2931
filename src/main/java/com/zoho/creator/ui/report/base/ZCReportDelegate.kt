/*
 * Holds a process-wide, lazily created list of report event listeners.
 */
package com.zoho.creator.ui.report.base

object ZCReportDelegate {

	val reportEventListeners: ArrayList<ZCReportEventListener> by lazy {
		ArrayList<ZCReportEventListener>()
	}

}
