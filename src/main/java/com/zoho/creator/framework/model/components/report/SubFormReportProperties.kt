/*
 * Identifies a subform's report by app and view link names, component id, record id and an inline
 * flag, with data-class equality.
 */
package com.zoho.creator.framework.model.components.report

data class SubFormReportProperties(
	val subFormAppLinkName: String,
	val subFormViewLinkName: String,
	val subFormViewCompId: Long,
	val subFormRecId: String,
	val isInlineSubForm: Boolean)
{
}
