/*
 * Clickable span for subform or linked-lookup text in a summary. A tap opens the subform summary
 * through the action handler, unless the report shows its offline view or the field is neither
 * kind; in those cases the span's URL loads in a new window.
 */
package com.zoho.creator.ui.report.base.detailview

import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.uiactions.LoadUrlUIActionInfo
import com.zoho.creator.ui.report.base.model.uiactions.OpenSubformSummaryInfo

import java.util.LinkedHashMap

class SubFormClickableSpan(private val recordValue:ZCRecordValue, private val summary:ReportColumnLayoutBuilderForSummary, private val pos:Int, private val record:ZCRecord, private val subFormValues:LinkedHashMap<String, String>, private val span:URLSpan):ClickableSpan() {
	
	
	override fun onClick(view:View) {
		try{
			// Comparing with true makes a null flag count as false.
			if(true == (recordValue.getField().isSubformField) || true == (recordValue.getField().isLinkedLookup())){
				if(!summary.baseReport.isShowingOfflineView){
					// The row index is shifted by one, so pos 0 is passed as 1.
					summary.actionHandler.executeAction(ReportUIAction.OPEN_SUBFORM_SUMMARY, OpenSubformSummaryInfo(pos+1, recordValue.getField(), summary.baseReport, record, subFormValues))
					return
				}
			}
			// Reached for other field types and for any field while the offline view is shown.
			summary.actionHandler.executeAction(ReportUIAction.LOAD_URL, LoadUrlUIActionInfo( (span).getURL(), ZCOpenUrl.WindowType.NEW_WINDOW ))
		}catch(e:ZCException) {
		}
	}
}
