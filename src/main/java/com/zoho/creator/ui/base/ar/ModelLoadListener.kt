/*
 * Built per detected marker with its ARModel; a loaded entity is forwarded to the controller with
 * the scan fragment as its handler.
 */
package com.zoho.creator.ui.base.ar

import com.zoho.creator.ar.entity.ModelEntity
import com.zoho.creator.ar.interfaces.ModelEntityLoadListener
import com.zoho.creator.framework.model.ar.ARModel

/**
 * Tells the scan fragment's controller that the model of a detected marker stands on the marker.
 */
class ModelLoadListener(
    private val markerScanFragment: ARMarkerScanFragment,
    private val arModel: ARModel
) : ModelEntityLoadListener {

    override fun onModelEntityLoaded(modelEntity: ModelEntity) {
        // controller is nullable; when none is set, the loaded entity goes nowhere.
        markerScanFragment.controller?.onMarkerModelLoaded(markerScanFragment, modelEntity, arModel)
    }

    override fun onModelEntityLoadFailed() {
    }
}
