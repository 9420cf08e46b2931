/*
 * An instance is attached to an ARViewModel, then used to build download URLs for a model and for
 * a group of marker sets, and to fetch set details by id in a suspend call.
 */
package com.zoho.creator.ui.base.ar.interfaces

import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.ui.base.ar.ARViewModel

/**
 * Server lookups of the AR viewer for one kind of component (form field, page). Created by
 * reflection from its class name, so implementations need a public no-arg constructor.
 */
interface ARViewModelHelper {

    fun attachTo(viewModel: ARViewModel)

    fun getModelDownloadUrl(arModel: ARModel): URLPair

    /**
     * Null when the model has no file URL for the Stratus API.
     */
    fun getStratusDownloadUrlForModel(arModel: ARModel): URLPair?

    suspend fun getARSetDetails(arSetIds: List<String>): List<ARSet>

    fun getMarkerDownloadUrl(arSetIds: List<String>): URLPair
}
