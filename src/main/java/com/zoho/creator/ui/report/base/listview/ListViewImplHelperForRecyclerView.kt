/*
 * Attaches report records to a RecyclerView. updateReportAsync builds the item layout model off
 * the main thread. Then, on the lifecycle scope, it asks ClientHelper for an action handler and an
 * adapter, falls back to a default RecordListAdapter, and runs the caller's callback. Records
 * always come from ListViewModelHelper as a fresh mutable copy. updateRecordsInAdapter later
 * pushes the current groups and records into the adapter that is already installed.
 */
package com.zoho.creator.ui.report.base.listview

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.report.base.RecordItemLayoutBuilder
import com.zoho.creator.ui.report.base.RecordListAdapter
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.detailview.ListViewModelHelper
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ListViewImplHelperForRecyclerView(private val mActivity: ZCBaseActivity, private val fragment: ZCFragment?, private val lifecycleOwner: LifecycleOwner,
                                        private val recyclerView: CustomRecyclerView,
                                        private val listViewModelHelper: ListViewModelHelper, private val clientHelper: ClientHelper) {

    private var actionHandler: ReportActionHandler? = null
    
    init {
        // An existing LinearLayoutManager, or a subclass of it, is kept; anything else, including
        // no manager at all, is replaced with a vertical, non-reversed one.
        if(recyclerView.layoutManager !is LinearLayoutManager){
            recyclerView.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        }
    }

    private suspend fun buildLayoutBuilder(report: ZCReport): RecordItemLayoutBuilder {
        return withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher and suspends the caller until buildLayoutModel has
            // finished, then hands back the prepared builder.
            val layoutBuilder = RecordItemLayoutBuilder(mActivity, report, 1)
            layoutBuilder.buildLayoutModel()
            layoutBuilder
        }
    }

    fun updateReportAsync(reportObjectHolder: ReportBaseViewModel.ReportObjectHolder<ZCReport>, func: () -> Unit) {
        // The layout model is built on the IO dispatcher before the adapter is set up
        lifecycleOwner.lifecycleScope.launch {
            val layoutBuilder = buildLayoutBuilder(reportObjectHolder.report)
            // Resumes on the lifecycle scope's main dispatcher, so the adapter is assigned on the
            // main thread; if the owner is destroyed first, the coroutine is cancelled and func
            // never runs.
            initializeComponents(reportObjectHolder, layoutBuilder)
            func.invoke()
        }
    }

    private fun initializeComponents(reportObjectHolder: ReportBaseViewModel.ReportObjectHolder<ZCReport>, layoutBuilder: RecordItemLayoutBuilder) {
        // Must come before adapter creation, because the fallback adapter reads actionHandler and
        // requires it to be non-null.
        actionHandler = clientHelper.provideActionHandler(reportObjectHolder.report)
        recyclerView.adapter = getRecordListAdapter(reportObjectHolder, layoutBuilder)
    }

    fun updateRecordsInAdapter(){
        // Assumes updateReportAsync has already installed a RecordListAdapter; before that, the
        // cast fails.
        val report = listViewModelHelper.getReportViewModel().requireReportFromLiveData() as ZCReport
        (recyclerView.adapter as RecordListAdapter).setRecords(report.getGroups(), getRecords())
    }

    private fun getRecordListAdapter(reportObjectHolder: ReportBaseViewModel.ReportObjectHolder<ZCReport>, layoutBuilder: RecordItemLayoutBuilder): RecordListAdapter {
        // A null from the client selects the default adapter, built from the current copy of the
        // records.
        return clientHelper.getRecordListAdapter(reportObjectHolder, layoutBuilder) ?:
            RecordListAdapter(mActivity, fragment, reportObjectHolder.report, getRecords(), layoutBuilder, null, actionHandler!!)
    }

    private fun getRecords(): MutableList<ZCRecord> {
        // Builds a new list on each call, so the adapter does not hold the collection returned by
        // listViewModelHelper.
        return listViewModelHelper.getRecords().toMutableList()
    }

    fun getAdapter(): RecordListAdapter? {
        return recyclerView.adapter as RecordListAdapter?
    }

    interface ClientHelper {
        fun provideActionHandler(report: ZCReport): ReportActionHandler
        fun getRecordListAdapter(reportObjectHolder: ReportBaseViewModel.ReportObjectHolder<ZCReport>, layoutBuilder: RecordItemLayoutBuilder):
                RecordListAdapter? {
            // This null default makes the helper build its own RecordListAdapter.
            return null
        }
    }
}
