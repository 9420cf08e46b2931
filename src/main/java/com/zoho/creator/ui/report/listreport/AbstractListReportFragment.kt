/*
 * Shows report records in a vertical recycler view. After the view is created, subclasses call
 * updateReportAsync. It builds the record item layout off the main thread, then sets the action
 * handler and attaches a RecordListAdapter before running the caller's callback. Subclasses supply
 * the records and the action handler. updateRecordsInAdapter later pushes new groups and records
 * into the adapter that is already attached.
 */
package com.zoho.creator.ui.report.listreport

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.creator.customviews.customrecyclerview.CustomLinearLayoutManager
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.RecordItemLayoutBuilder
import com.zoho.creator.ui.report.base.RecordListAdapter
import com.zoho.creator.ui.report.base.ReportBaseFragment
import com.zoho.creator.ui.report.base.ReportCustomProperties
import com.zoho.creator.ui.report.base.actions.ReportActionClientUIHelper
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel.ReportObjectHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class AbstractListReportFragment<customProperties: ReportCustomProperties> : ReportBaseFragment<customProperties>(), ReportActionClientUIHelper {
    /**
     * Assigned in onViewCreated. Because it is lateinit, reading it earlier throws.
     */
    lateinit var recyclerView: CustomRecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_abstract_listreport_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.list_report_recyclerview)
        val layoutManager = CustomLinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
    }

    var actionHandler: ReportActionHandler? = null
        private set

    /**
     * Builds the layout model on the IO dispatcher and returns a builder that is ready for the
     * adapter.
     */
    private suspend fun buildLayoutBuilder(report: ZCReport): RecordItemLayoutBuilder {
        return withContext(Dispatchers.IO) {
            val recordItemLayoutBuilder = RecordItemLayoutBuilder(mActivity, report, 1)
            recordItemLayoutBuilder.buildLayoutModel()
            recordItemLayoutBuilder
        }
    }

    protected fun updateReportAsync(
        reportObjectHolder: ReportObjectHolder<ZCReport>,
        func: () -> Unit,
    ) {
        // Runs in the view lifecycle scope, so the work is cancelled if the view is destroyed
        // before the layout finishes building.
        viewLifecycleOwner.lifecycleScope.launch {
            val recordItemLayoutBuilder = buildLayoutBuilder(reportObjectHolder.report)
            initializeComponents(reportObjectHolder, recordItemLayoutBuilder)
            func()
        }
    }

    private fun initializeComponents(
        reportObjectHolder: ReportObjectHolder<ZCReport>,
        recordItemLayoutBuilder: RecordItemLayoutBuilder,
    ) {
        // Must be set before the adapter is built, because getRecordListAdapter passes it with a
        // non-null assertion.
        actionHandler = provideActionHandler(reportObjectHolder.report)
        recyclerView.adapter = getRecordListAdapter(reportObjectHolder, recordItemLayoutBuilder)
    }

    /**
     * The adapter from updateReportAsync must already be attached, otherwise the cast fails.
     */
    fun updateRecordsInAdapter(report: ZCReport) {
        (recyclerView.adapter as RecordListAdapter).run {
            setRecords(report.groups, getRecords(report))
        }
    }

    /**
     * Overridable. The default adapter uses this fragment as its host and takes its records from
     * getRecords.
     */
    protected open fun getRecordListAdapter(
        reportObjectHolder: ReportObjectHolder<ZCReport>,
        recordItemLayoutBuilder: RecordItemLayoutBuilder,
    ): RecordListAdapter {
        val report = reportObjectHolder.report
        return RecordListAdapter(
            mActivity,
            this,
            report,
            this.getRecords(report),
            recordItemLayoutBuilder,
            null,
            actionHandler!!
        )
    }

    /**
     * May return null, and the result goes straight to the adapter.
     */
    protected abstract fun getRecords(report: ZCReport): List<ZCRecord>?

    protected abstract fun provideActionHandler(report: ZCReport): ReportActionHandler
}
