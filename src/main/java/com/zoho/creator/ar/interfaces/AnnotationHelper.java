/*
 * Operations on an annotation entity that is already attached: remove it, move it together with
 * its camera position, replace its data, or bring the camera to it. Each change except the camera
 * move carries ModelClientActionData, so listeners can tell user edits apart from other changes.
 */
package com.zoho.creator.ar.interfaces;

import com.zoho.creator.ar.entity.AnnotationEntity;
import com.zoho.creator.ar.model.AnnotationData;
import com.zoho.creator.ar.model.ModelClientActionData;
import com.zoho.creator.ar.model.Point3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Changes to an annotation already on a model; each is reported to the model's actions listeners
 * with the given source.
 */
public interface AnnotationHelper {
    void deleteAnnotationFromModel(AnnotationEntity annotationEntity, ModelClientActionData modelClientActionData);

    void moveAnnotation(AnnotationEntity annotationEntity, Point3 toPosition, Point3 toCameraPosition, ModelClientActionData modelClientActionData);

    void updateAnnotationData(AnnotationEntity annotationEntity, AnnotationData data, ModelClientActionData modelClientActionData);

    /** Moves the camera to the annotation's camera position and then runs onComplete. */
    void focusToAnnotation(AnnotationEntity annotationEntity, boolean recenter, Function0<Unit> onComplete);
}
