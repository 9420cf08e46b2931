/*
 * Answers an AR view model's requests for model and marker download URLs and AR set details by
 * forwarding each one to ZOHOCreatorPageUtil, together with the component held in the view model's
 * input data. attachTo must run first: viewModel is lateinit, so any other call before it throws
 * UninitializedPropertyAccessException.
 */
package com.zoho.creator.ui.page

import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZOHOCreatorPageUtil
import com.zoho.creator.ui.base.ar.ARViewModel
import com.zoho.creator.ui.base.ar.interfaces.ARViewModelHelper

class PageARViewModelHelper: ARViewModelHelper {

    private lateinit var viewModel:ARViewModel

    override fun attachTo(viewModel: ARViewModel) {
        this.viewModel = viewModel
    }

    override fun getModelDownloadUrl(arModel: ARModel): URLPair {
        return ZOHOCreatorPageUtil.getARModelDownloadUrl(viewModel.inputData.zcComponent,arModel.modelFileKey)
    }

    override fun getStratusDownloadUrlForModel(arModel: ARModel): URLPair? {
        return ZOHOCreatorPageUtil.getStratusDownloadUrlForARModel(viewModel.inputData.zcComponent,arModel.modelFileUrl)
    }

    /**
     * This is a suspend function, so it must be called from a coroutine; the list is returned
     * exactly as ZOHOCreatorPageUtil produces it.
     */
    override suspend fun getARSetDetails(arModelIds: List<String>): List<ARSet> {
        return ZOHOCreatorPageUtil.getARSetDetails(viewModel.inputData.zcComponent, arModelIds)
    }

    override fun getMarkerDownloadUrl(arSetIds:List<String>): URLPair {
        return ZOHOCreatorPageUtil.getARMarkerDownloadUrl(viewModel.inputData.zcComponent,arSetIds)
    }
}
