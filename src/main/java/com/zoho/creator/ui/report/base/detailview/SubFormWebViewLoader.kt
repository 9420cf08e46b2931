/*
 * Builds the HTML for a subform field with summary.constructHtmlForSubFormWebView and loads it
 * into the given WebView as UTF-8 text/html.
 */
package com.zoho.creator.ui.report.base.detailview

import android.webkit.WebView

import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue

internal suspend fun loadSubFormWebView(view:WebView, summary:ReportColumnLayoutBuilderForSummary, record:ZCRecord, recordValue:ZCRecordValue, viewIdOfRelatedDataBlock:String?) {
	val htmlBody = summary.constructHtmlForSubFormWebView(summary.baseReport, record, recordValue, viewIdOfRelatedDataBlock)
	// The HTML is loaded only after the suspending construction returns.
	view.loadDataWithBaseURL(null, htmlBody, "text/html", "utf-8", null)
}
