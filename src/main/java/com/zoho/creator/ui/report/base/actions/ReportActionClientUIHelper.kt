package com.zoho.creator.ui.report.base.actions

import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.report.base.ListViewModelHelperImplForListReport
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.UIActionInfo

/**
 * Интерфейс для выполнения действий отчета на стороне пользовательского интерфейса.
 */
interface ReportActionClientUIHelper {

    /**
     * Асинхронно выполняет действие отчета.
     */
    fun executeReportActionAsync(action: ZCAction)

    /**
     * Асинхронно выполняет действие отчета для переданных записей.
     */
    fun executeReportActionAsync(action: ZCAction, records: List<ZCRecord>)

    /**
     * Показывает опцию массового выбора для действия.
     */
    fun showOptionForBulkSelection(action: ZCAction)

    /**
     * Асинхронно выполняет UI-действие отчета. По умолчанию ничего не делает.
     */
    fun executeReportUIActionAsync(reportUIAction: ReportUIAction, uiActionInfo: UIActionInfo) {
    }

    /**
     * Возвращает полное имя класса-помощника ViewModel списка.
     */
    fun getListViewModelHelperClass(): String? {
        // Default helper for list reports; implementations return another qualified name or null
        // to change it.
        return ListViewModelHelperImplForListReport::class.qualifiedName
    }

    /**
     * Relies on ZCRecord equality; returns -1 when the record is not in zcReport.records, so
     * callers must handle that.
     */
    fun getCurrentRecordPositionInDetailView(zcReport: ZCReport, zcRecord: ZCRecord): Int {
        return zcReport.records.indexOf(zcRecord)
    }
}
