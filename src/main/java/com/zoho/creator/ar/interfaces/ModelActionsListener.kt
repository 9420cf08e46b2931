/*
 * Receives each added, deleted, moved or updated annotation together with the
 * ModelClientActionData of that change.
 */
package com.zoho.creator.ar.interfaces

import com.zoho.creator.ar.entity.AnnotationEntity
import com.zoho.creator.ar.model.AnnotationData
import com.zoho.creator.ar.model.ModelClientActionData
import com.zoho.creator.ar.model.Point3

/**
 * Annotation changes on a model, each with where it came from.
 */
interface ModelActionsListener {
    fun onAnnotationAdded(annotationEntity: AnnotationEntity, modelClientActionData: ModelClientActionData)

    fun onAnnotationDeleted(annotationEntity: AnnotationEntity, modelClientActionData: ModelClientActionData)

    /**
     * Both the old and the new positions and camera positions are given, so a move can be reverted
     * or repeated.
     */
    fun onAnnotationMoved(
        annotationEntity: AnnotationEntity,
        oldPosition: Point3,
        oldCameraPosition: Point3,
        toPosition: Point3,
        toCameraPosition: Point3,
        modelClientActionData: ModelClientActionData
    )

    /**
     * Either data value may be null, for example when an annotation had no data before.
     */
    fun onAnnotationDataUpdated(
        annotationEntity: AnnotationEntity,
        oldAnnotationData: AnnotationData?,
        newAnnotationData: AnnotationData?,
        modelClientActionData: ModelClientActionData
    )
}
