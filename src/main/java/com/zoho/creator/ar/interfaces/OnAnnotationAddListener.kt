/*
 * Receives the entity created by ModelHelper.addAnnotationToModel.
 */
package com.zoho.creator.ar.interfaces

import com.zoho.creator.ar.entity.AnnotationEntity

interface OnAnnotationAddListener {
    fun onAnnotationEntityAdded(annotationEntity: AnnotationEntity)
}
