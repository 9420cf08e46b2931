/*
 * Holds the base report, the report, the record and the related data block id for the image
 * preview screen. init must run before baseReport, report or zcRecord are read; otherwise the
 * lateinit access throws.
 */
package com.zoho.creator.ui.report.base

import android.app.Application

import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

class SummaryImagePreviewViewModel(application: Application) : BaseViewModel(application) {

    private var viewIdOfRelatedDataBlock: String? = null/** Stores the Report **/
    lateinit var baseReport: ZCReport

    lateinit var report: ZCReport

    lateinit var zcRecord: ZCRecord

    fun init(baseReport: ZCReport,report: ZCReport, zcRecord: ZCRecord, viewIdOfRelatedDataBlock: String?){
        this.baseReport = baseReport
        this.report = report
        this.zcRecord = zcRecord
        this.viewIdOfRelatedDataBlock = viewIdOfRelatedDataBlock
    }

    /**
     * Null when init was given no related data block id.
     */
    fun getViewIdOfRelatedDataBlock() = viewIdOfRelatedDataBlock
}
