/*
 * Builds detail-view layouts for a report datablock and binds records into them. getLayoutBuilder
 * picks a table builder or a ZML record-item builder from the parent datablock's layout type.
 * getViewUsingLayoutBuilder creates the matching empty view, and setRecordUsingLayoutBuilder fills
 * it with a record. The view passed to the last call must come from the same builder, because the
 * table path casts it to TableLayout. For table builders, a cell list is built from the
 * datablock's field names, and some field types are dropped for offline entries.
 */
package com.zoho.creator.ui.report.base.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCCell
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.report.base.RecordItemLayoutBuilder
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.detailview.LayoutBuilderHelper
import com.zoho.creator.ui.report.base.layoutbuilder.AbstractLayoutBuilder
import com.zoho.creator.ui.report.base.layoutbuilder.AbstractZmlLayoutBuilder
import com.zoho.creator.ui.report.base.layoutbuilder.DetailViewTableLayoutBuilder
import com.zoho.creator.ui.report.base.layoutbuilder.DetailViewZmlLayoutBuilder

object DetailViewUtil {

    fun getLayoutBuilder(
        context: Context,
        report: ZCReport,
        properties: SubFormReportProperties?,
        actionHandler: ReportActionHandler,
        layoutBuilderHelper: LayoutBuilderHelper,
        parentDataBlock: ZCDatablock,
        reportToConstruct: ZCReport,
        currentDetailViewDatablock: ZCDatablock
    ): AbstractLayoutBuilder {
        // The offline flag is read from the activity's intent extra. A context that is not an
        // Activity has no intent, so it counts as online.
        val isOfflineEntries = if (context is Activity) {
            context.intent.getBooleanExtra("OFFLINE_ENTRIES", false)
        } else {
            false
        }
        // The cell list is computed on both paths but only handed to the table builder.
        val cellsToBeRemoved = getCellsObjectForDatablockFields(
            currentDetailViewDatablock,
            reportToConstruct,
            isOfflineEntries
        )
        // Layout type -2 is the basic table layout
        return if (parentDataBlock.layoutType == -2) {
            DetailViewTableLayoutBuilder(
                context,
                report,
                properties,
                actionHandler,
                layoutBuilderHelper,
                currentDetailViewDatablock,
                reportToConstruct,
                cellsToBeRemoved
            )
        } else {
            // The ZML builder never receives currentDetailViewDatablock or the cell list. It works
            // through the record-item builder, which is built from the parent datablock.
            val recordItemLayoutBuilder =
                RecordItemLayoutBuilder(context, reportToConstruct, 2, parentDataBlock)
            DetailViewZmlLayoutBuilder(
                context,
                report,
                properties,
                actionHandler,
                layoutBuilderHelper,
                recordItemLayoutBuilder
            )
        }
    }

    /**
     * Maps each datablock field name, in order, to a cell through the report's columns. Names
     * without a matching column, or whose column has no type, are skipped. For offline entries,
     * auto-number and section fields are also left out. Example: for fields [A, B, C], where B is
     * an auto-number and C has no column, the result is [cell(A)] offline and [cell(A), cell(B)]
     * online. Every kept column must have a display name, since it is asserted non-null.
     */
    private fun getCellsObjectForDatablockFields(
        datablock: ZCDatablock,
        report: ZCReport,
        isFromOfflineEntry: Boolean
    ): List<ZCCell> {
        val cells = mutableListOf<ZCCell>()
        for (i in 0 until datablock.datablockFieldsStringList.size) {
            val field = report.getColumn(datablock.datablockFieldsStringList[i])
            if (field != null && field.type != null) {
                val fieldType = field.type
                if (!(isFromOfflineEntry &&
                            (fieldType == ZCFieldType.AUTO_NUMBER || fieldType == ZCFieldType.SECTION))) {
                    cells.add(
                        ZCCell(
                            field.type.typeCode,
                            field.displayName!!,
                            field.fieldName
                        )
                    )
                }
            }
        }
        return cells
    }

    /**
     * Returns a view matching the builder's type. A table builder gets a new white TableLayout
     * with 12dp top and 14dp bottom padding, and a ZML builder returns its record-item layout. Any
     * other builder type yields null.
     */
    fun getViewUsingLayoutBuilder(
        mActivity: ZCBaseActivity,
        reportToConstruct: ZCReport,
        datablock: ZCDatablock,
        layoutBuilder: AbstractLayoutBuilder
    ): View? {
        return if (layoutBuilder is DetailViewTableLayoutBuilder) {
            val tableLayout = TableLayout(mActivity)
            tableLayout.setBackgroundColor(Color.WHITE)
            tableLayout.setPadding(0, ZCBaseUtil.dp2px(12, mActivity), 0, ZCBaseUtil.dp2px(14, mActivity))
            tableLayout.setLayoutParams(
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            // The table is constructed here without any record; record values are bound later
            // through setRecordUsingLayoutBuilder.
            layoutBuilder.constructTableLayout(null, tableLayout)
            tableLayout
        } else if (layoutBuilder is AbstractZmlLayoutBuilder) {
            layoutBuilder.getRecordItemLayout()
        } else {
            null
        }
    }

    /**
     * The ZML check runs first. For the table builder, the view must be a TableLayout or the cast
     * throws ClassCastException. Any other builder type leaves the view unchanged.
     */
    fun setRecordUsingLayoutBuilder(
        view: View,
        layoutBuilder: AbstractLayoutBuilder,
        reportToConstruct: ZCReport,
        datablock: ZCDatablock,
        record: ZCRecord,
    ) {
        if (layoutBuilder is AbstractZmlLayoutBuilder) {
            val recordItemLayout = view
            layoutBuilder.setRecordValuesForViews(
                recordItemLayout,
                record,
                datablock,
                reportToConstruct
            )
        } else if (layoutBuilder is DetailViewTableLayoutBuilder) {
            val tableLayout = view as TableLayout
            layoutBuilder.setRecord(tableLayout, record)
        }
    }

}
