/*
 * Holds report display settings; auto-scrolling stays off unless set to true.
 */
package com.zoho.creator.framework.model.components.report

class ReportProperties {
	var autoScrollingEnabled: Boolean = false
}
