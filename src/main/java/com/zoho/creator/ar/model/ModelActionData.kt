/*
 * Records one annotation change; which optional fields are filled depends on the action type.
 */
package com.zoho.creator.ar.model

import com.zoho.creator.ar.entity.AnnotationEntity
import com.zoho.creator.ar.entity.ModelEntity

/**
 * One recorded annotation change (11 added, 12 deleted, 13 moved, 14 data updated) with what is
 * needed to revert it.
 */
class ModelActionData(
    val actionType: Int,
    val modelEntity: ModelEntity,
    val annotationEntity: AnnotationEntity
) {
    /**
     * Filled for a move: the position and camera position before it.
     */
    var fromPosition: Point3? = null
    var fromCameraPosition: Point3? = null
    var oldAnnotationData: AnnotationData? = null
}
