/*
 * Feeds ViewPager2 one DetailViewFragment per loaded record, plus a trailing EmptyFragment while
 * more records remain. Page count and fragment choice both read viewModel.isAllRecordsLoaded.
 */
package com.zoho.creator.ui.report.base.detailview

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.viewmodels.RecordSummaryViewModel

internal class SummaryPagerAdapter(activity:FragmentActivity, private val viewModel: RecordSummaryViewModel, private val actionHandler: ReportActionHandler, private val layoutBuilderHelper: LayoutBuilderHelper, report:ZCReport, private val records:List<ZCRecord>):FragmentStateAdapter(activity) {
	
	
	// One extra page at the end while not all records are loaded yet
	override fun getItemCount():Int {
		return if(viewModel.isAllRecordsLoaded) records.size else records.size+1
	}


	override fun createFragment(position:Int):Fragment {
		// This position exists only while loading continues; with 20 records, pages 0–19 are
		// records and page 20 is empty.
		if(position == records.size){
			return EmptyFragment(viewModel)
		}else{
			// Passes a 1-based page number and the total record count, or -1 while the total is
			// unknown.
			val fragment = DetailViewFragment(viewModel, viewModel.getReportFromLiveData() as ZCReport, viewModel.subFormReportProperties, records[position], actionHandler, layoutBuilderHelper, position + 1, if (viewModel.isAllRecordsLoaded) viewModel.totalRecordsCount else -1)
			fragment.isOfflineFlow = viewModel.isOfflineFlow
			// The comment id is read through viewModel.andResetCommentId each time a fragment is
			// created.
			fragment.setCommentId(viewModel.andResetCommentId)
			return fragment
		}
	}
}
