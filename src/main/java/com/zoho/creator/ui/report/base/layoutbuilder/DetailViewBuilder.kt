/*
 * For each record to show, it asks DetailViewUtil for a fresh layout builder and fills one view
 * with it. A table builder gets a new TableLayout to build and fill; a ZML builder builds its item
 * layout and fills it. Views are appended to parentLayout in record order, and the flags set
 * beforehand are copied into every builder, so they must be set before constructViewFromReport.
 */
package com.zoho.creator.ui.report.base.layoutbuilder

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.detailview.LayoutBuilderHelper
import com.zoho.creator.ui.report.base.utils.DetailViewUtil

/**
 * Builds the views of one datablock of a record summary: the record's own fields for an embedded
 * block, or the related records of a related block (the first few, or all of them when
 * constructAllViewForDatablock is set, as for printing).
 */
class DetailViewBuilder(
    private val context: Context,
    private val report: ZCReport,
    private val actionHandler: ReportActionHandler,
    private val layoutBuilderHelper: LayoutBuilderHelper,
    private val properties: SubFormReportProperties?
) {
    /** Column widths follow the parent's weights instead of the screen width. */
    var dynamicParentLayout = false
    /**
     * Copied into each layout builder's runAsyncTaskSerially.
     */
    private var runAsyncTaskSerially = false
    /**
     * When false, a blockType 2 block shows at most RELATED_RECORDS_SHOWN records.
     */
    private var constructAllViewForDatablock = false

    fun setRunAsyncTaskSerially(runAsyncTaskSerially: Boolean) {
        this.runAsyncTaskSerially = runAsyncTaskSerially
    }

    fun setConstructAllViewForDatablock(constructAllViewForDatablock: Boolean) {
        this.constructAllViewForDatablock = constructAllViewForDatablock
    }

    fun constructViewFromReport(datablock: ZCDatablock, record: ZCRecord, reportToConstruct: ZCReport, parentLayout: LinearLayout) {
        // A blockType 2 block reads the records of reportToConstruct; for example, 12 records show
        // as 5 unless all are requested. Any other block shows the given record alone.
        val records = if (datablock.blockType == 2) {
            val related = reportToConstruct.records
            if (constructAllViewForDatablock) related else related.take(RELATED_RECORDS_SHOWN)
        } else {
            listOf(record)
        }
        for (recordToShow in records) {
            // A new builder is made for every record, so each view gets its own builder state.
            val layoutBuilder = DetailViewUtil.getLayoutBuilder(
                context, report, properties, actionHandler, layoutBuilderHelper, datablock, reportToConstruct, datablock
            )
            layoutBuilder.runAsyncTaskSerially = runAsyncTaskSerially
            // A builder of any other kind adds no view.
            if (layoutBuilder is DetailViewTableLayoutBuilder) {
                layoutBuilder.dynamicParentLayout = dynamicParentLayout
                val table = TableLayout(context)
                table.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutBuilder.constructTableLayout(parentLayout, table)
                layoutBuilder.setRecord(table, recordToShow)
                parentLayout.addView(table)
            } else if (layoutBuilder is AbstractZmlLayoutBuilder) {
                val view = layoutBuilder.getRecordItemLayout()
                layoutBuilder.setRecordValuesForViews(view, recordToShow, datablock, reportToConstruct)
                parentLayout.addView(view)
            }
        }
    }

    companion object {
        private const val RELATED_RECORDS_SHOWN = 5
    }
}
