/*
 * Bridge called from JavaScript in a subform WebView. Each method posts the matching report action
 * to summary.mainHandler, because JavaScript interface methods are not called on the UI thread.
 */
package com.zoho.creator.ui.report.base.detailview

import android.content.Context
import android.webkit.JavascriptInterface

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.uiactions.LoadUrlUIActionInfo
import com.zoho.creator.ui.report.base.model.uiactions.OpenSubformSummaryInfo

import java.util.LinkedHashMap

class SubFormJavaScriptInterface(private val recordValue:ZCRecordValue, private val summary:ReportColumnLayoutBuilderForSummary, private val record:ZCRecord, private val subFormValues:LinkedHashMap<String, String>, mContext:Context) {
	
	
	@JavascriptInterface
	@Throws(ZCException::class)
	fun openSubformSummary(subformPosition:Int) {
		// The position from JavaScript is passed on unchanged, unlike the span path, which adds
		// one.
		summary.mainHandler.post({ ->summary.actionHandler.executeAction(ReportUIAction.OPEN_SUBFORM_SUMMARY, OpenSubformSummaryInfo(subformPosition, recordValue.getField(), summary.baseReport, record, subFormValues))} )
	}
	
	
	@JavascriptInterface
	fun loadUrl(urlString:String?) {
		// A null URL from the page is ignored and no action is posted.
		if(urlString != null) {
			summary.mainHandler.post({ ->summary.actionHandler.executeAction(ReportUIAction.LOAD_URL, LoadUrlUIActionInfo( urlString, ZCOpenUrl.WindowType.NEW_WINDOW ))} )
		}
	}
}
