/*
 * Supplies an AR view model with download URLs for models and markers, each built from the AR
 * field in the attached view model's input data. attachTo must be called before the other methods,
 * because viewModel is lateinit.
 */
package com.zoho.creator.ui.form

import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.ar.ARViewModel
import com.zoho.creator.ui.base.ar.interfaces.ARViewModelHelper

class FormARViewModelHelper : ARViewModelHelper{
    private lateinit var viewModel: ARViewModel

    override fun attachTo(viewModel: ARViewModel) {
        this.viewModel = viewModel
    }

    override fun getModelDownloadUrl(arModel: ARModel): URLPair {
        return ZOHOCreatorFormUtil.arAssetFileDownloadURL(viewModel.inputData.arField!!,arModel.modelFileKey)
    }

    override fun getStratusDownloadUrlForModel(arModel: ARModel): URLPair {
        return ZOHOCreatorFormUtil.getStratusDownloadUrlForARModel(viewModel.inputData.arField!!,arModel.modelFileUrl)!!
    }

    /**
     * Always throws, so AR sets must already be fetched and handed to the viewer.
     */
    override suspend fun getARSetDetails(arSetIds: List<String>): List<ARSet> {
        throw RuntimeException("Ensure fetched arsets passed to ar viewer")
    }

    override fun getMarkerDownloadUrl(arSetIds: List<String>): URLPair {
      return  ZOHOCreatorFormUtil.getARMarkersDownloadUrl(viewModel.inputData.arField!!,arSetIds)
    }


}
