/*
 * Both outcome callbacks receive the action type and the annotation as entered;
 * TagAnnotationInputListener writes the data on success and recenters the annotation on each
 * height change.
 */
package com.zoho.creator.ui.base.ar.interfaces

import com.zoho.creator.framework.model.ar.ARModelAnnotation
import com.zoho.creator.ui.base.ar.model.AnnotationActionType

/**
 * Hears the outcome of the tag annotation input sheet, and its height while it is shown (0 once it
 * is gone).
 */
interface TagAnnotationInputFragmentContainerHelper {

    fun onDataInputSuccess(actionType: AnnotationActionType, annotation: ARModelAnnotation)

    fun onDataInputCancelled(actionType: AnnotationActionType, annotation: ARModelAnnotation)

    fun onHeightUpdated(height: Int)
}
