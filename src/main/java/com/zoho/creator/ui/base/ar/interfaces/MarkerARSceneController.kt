/*
 * ModelLoadListener calls onMarkerModelLoaded with the scan fragment as the handler, so the
 * controller can switch tracking through it.
 */
package com.zoho.creator.ui.base.ar.interfaces

import com.zoho.creator.ar.entity.ModelEntity
import com.zoho.creator.framework.model.ar.ARModel

/**
 * Controls a marker scan: hears which model a detected marker stands for, and when that model is
 * placed on the marker.
 */
interface MarkerARSceneController {

    fun onMarkerDetected(arMarkerScanHandler: ARMarkerScanHandler, arModel: ARModel)

    fun onMarkerModelLoaded(arMarkerScanHandler: ARMarkerScanHandler, modelEntity: ModelEntity, arModel: ARModel)
}
