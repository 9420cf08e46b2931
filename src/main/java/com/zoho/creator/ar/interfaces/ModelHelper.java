/*
 * Adds annotations to a loaded model on top of the AnnotationHelper operations, and gives access
 * to the scene helper. A new annotation is built from a ModelAnnotaion and a model-space point. An
 * AnnotationEntity that was taken off the model can be attached again as it is, without building a
 * new one.
 */
package com.zoho.creator.ar.interfaces;

import com.zoho.creator.ar.entity.AnnotationEntity;
import com.zoho.creator.ar.entity.ModelEntity;
import com.zoho.creator.ar.model.ModelAnnotaion;
import com.zoho.creator.ar.model.ModelClientActionData;
import com.zoho.creator.ar.model.Point3;

/**
 * Annotation actions on a loaded model, and the scene it is in.
 */
public interface ModelHelper extends AnnotationHelper {
    /**
     * Builds the annotation's node at geometryPosition (model space) and adds it; the listener gets
     * the new entity.
     */
    void addAnnotationToModel(ModelEntity modelEntity, ModelAnnotaion modelAnnotaion, Point3 geometryPosition,
                              Point3 cameraPosition, ModelClientActionData modelClientActionData,
                              OnAnnotationAddListener listener);

    /**
     * Same as the six-argument form with a null listener, for callers that do not need the new
     * entity.
     */
    default void addAnnotationToModel(ModelEntity modelEntity, ModelAnnotaion modelAnnotaion, Point3 geometryPosition,
                                      Point3 cameraPosition, ModelClientActionData modelClientActionData) {
        addAnnotationToModel(modelEntity, modelAnnotaion, geometryPosition, cameraPosition, modelClientActionData, null);
    }

    /** Adds back an annotation entity that was taken off the model. */
    void addAnnotationToModel(ModelEntity modelEntity, AnnotationEntity annotationEntity, ModelClientActionData modelClientActionData);

    /**
     * Recentering or removing the model, and reaching its camera, go through this helper.
     */
    SceneHelper getSceneHelper();
}
