/*
 * Serves the AR viewer's download requests for a report record. attachTo must come first, because
 * every later call reads the viewer's input data through the stored view model. Only model files
 * are served; the marker set and marker requests always throw.
 */
package com.zoho.creator.ui.report.base

import com.zoho.creator.framework.api.ReportAPI
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.ui.base.ar.ARViewModel
import com.zoho.creator.ui.base.ar.interfaces.ARViewModelHelper

/**
 * Downloads of the AR viewer opened from a record's AR field: the model file comes from the
 * record's field in the report. The input data must hold the report, record id and field.
 */
class ReportARViewModelHelper : ARViewModelHelper {

    /**
     * Set only in attachTo; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ARViewModel

    override fun attachTo(viewModel: ARViewModel) {
        this.viewModel = viewModel
    }

    /**
     * Builds the URL from the report's owner and link names, the record id, the field's name and
     * the model's file key. The input's record id and field must be set, or the !! throws.
     */
    override fun getModelDownloadUrl(arModel: ARModel): URLPair {
        val inputData = viewModel.inputData
        val report = inputData.zcComponent
        return ReportAPI.V2.getARModelDownloadUrlPair(report.appOwner, report.appLinkName, report.componentLinkName,
            inputData.recordId!!, inputData.arField!!.fieldName, arModel.modelFileKey, null, report.getZCApp())
    }

    /** Report models are downloaded from the record, not through Stratus. */
    override fun getStratusDownloadUrlForModel(arModel: ARModel): URLPair? = null

    // A record's model is shown without markers, so the viewer asks for no sets or markers.
    override suspend fun getARSetDetails(arSetIds: List<String>): List<ARSet> {
        throw UnsupportedOperationException("A record's AR model is shown without marker sets")
    }

    /**
     * Like getARSetDetails, this always throws, because no markers are used.
     */
    override fun getMarkerDownloadUrl(arSetIds: List<String>): URLPair {
        throw UnsupportedOperationException("A record's AR model is shown without marker sets")
    }
}
