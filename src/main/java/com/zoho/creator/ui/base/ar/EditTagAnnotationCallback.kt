package com.zoho.creator.ui.base.ar

import com.zoho.creator.ar.entity.AnnotationEntity

/**
 * Applies an edit of a tag's title and description as a client action, so it can be undone.
 */
class EditTagAnnotationCallback(annotationEntity: AnnotationEntity, fragment: ARViewerFragment) :
    TagAnnotationInputListener(annotationEntity, fragment, true)
