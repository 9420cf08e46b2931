/*
 * Receives the chosen menu action with its annotation, after AnnotationActionMenuClickListener has
 * hidden the menu.
 */
package com.zoho.creator.ui.base.ar.interfaces

import com.zoho.creator.framework.model.ar.ARModelAnnotation
import com.zoho.creator.ui.base.ar.model.AnnotationActionType

interface AnnotationActionSelectListener {

    fun onAnnotationActionSelected(annotation: ARModelAnnotation, actionType: AnnotationActionType)
}
