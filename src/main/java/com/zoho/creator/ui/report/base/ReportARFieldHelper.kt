/*
 * Packs a record's AR field and model into viewer input and starts the markerless AR viewer,
 * naming ReportARViewModelHelper as the class that serves its downloads.
 */
package com.zoho.creator.ui.report.base

import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ar.ARUtil
import com.zoho.creator.ui.base.ar.model.ARViewerInputData
import com.zoho.creator.ui.base.ar.model.ARViewerType

/**
 * Opens a record's AR field model in the AR viewer, which downloads the model from the record
 * through ReportARViewModelHelper.
 */
class ReportARFieldHelper(
    private val activity: ZCBaseActivity,
    private val fragment: Fragment,
    private val baseReport: ZCReport,
    private val recordId: String,
    private val field: ZCField,
    private val arModel: ARModel,
) {

    fun getAnnotationDetailsAndNavigateToARViewer() {
        // The viewer's helper later reads the report, record id and field from this input to build
        // the model's download URL.
        val inputData = ARViewerInputData(baseReport)
        inputData.recordId = recordId
        inputData.arField = field
        inputData.inputARModel = arModel
        ARUtil.startActivityForModelViewer(activity, fragment, AR_VIEWER_REQUEST_CODE, inputData,
            ZCReportUIUtil.getARViewerDefaultConfig(ARViewerType.MARKERLESS), ReportARViewModelHelper::class)
    }

    companion object {
        /**
         * The request code the viewer activity is started with.
         */
        private const val AR_VIEWER_REQUEST_CODE = 58
    }
}
