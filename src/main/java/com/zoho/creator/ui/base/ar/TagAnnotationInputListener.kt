/*
 * The input sheet reports through this object. A confirmed title and description are written to
 * the annotation entity through its model helper, and height changes make the fragment recenter
 * this annotation.
 */
package com.zoho.creator.ui.base.ar

import com.zoho.creator.ar.entity.AnnotationEntity
import com.zoho.creator.ar.model.AnnotationData
import com.zoho.creator.ar.model.ModelClientActionData
import com.zoho.creator.framework.model.ar.ARModelAnnotation
import com.zoho.creator.ui.base.ar.interfaces.TagAnnotationInputFragmentContainerHelper
import com.zoho.creator.ui.base.ar.model.AnnotationActionType

/**
 * Takes the title and description given for a tag just added by a long press. The add is already
 * the undoable action, so the data is set as a non-client change unless isUndoable; a cancel keeps
 * the tag as it was (for a new tag, its suggested title).
 */
open class TagAnnotationInputListener(
    private val annotationEntity: AnnotationEntity,
    private val fragment: ARViewerFragment,
    private val isUndoable: Boolean = false
) : TagAnnotationInputFragmentContainerHelper {

    override fun onDataInputSuccess(actionType: AnnotationActionType, annotation: ARModelAnnotation) {
        // Example: EditTagAnnotationCallback passes isUndoable true, giving
        // ModelClientActionData(true, 1), while the default false gives
        // ModelClientActionData(false); so only edits become undoable steps.
        annotationEntity.modelEntity.modelHelper.updateAnnotationData(
            annotationEntity,
            AnnotationData(annotation.title, annotation.description),
            if (isUndoable) ModelClientActionData(true, 1) else ModelClientActionData(false)
        )
    }

    override fun onDataInputCancelled(actionType: AnnotationActionType, annotation: ARModelAnnotation) {
    }

    override fun onHeightUpdated(height: Int) {
        // Called as the sheet's height changes, including 0 once it is gone, so the fragment
        // recenters this annotation for each new height.
        fragment.recenterAnnotationOnBottomSheetHeightUpdated(height, annotationEntity)
    }
}
