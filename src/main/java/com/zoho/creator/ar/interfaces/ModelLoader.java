/*
 * Entry point for putting models into a scene. loadModel reports its result through the listener,
 * and reAttachModelEntity moves an entity that is already loaded without loading it again.
 */
package com.zoho.creator.ar.interfaces;

import com.google.ar.core.Anchor;
import com.zoho.creator.ar.entity.ModelEntity;
import com.zoho.creator.ar.model.ModelData;

/**
 * Loads models into a scene and moves loaded ones into it.
 */
public interface ModelLoader {
    void loadModel(ModelData modelData, ModelEntityLoadListener listener);

    /**
     * Puts a model loaded in any scene into this one, on the anchor, or on the scene itself when
     * the anchor is null.
     */
    void reAttachModelEntity(ModelEntity modelEntity, Anchor anchor);

    /**
     * Attaches the model to the scene itself.
     */
    default void reAttachModelEntity(ModelEntity modelEntity) {
        reAttachModelEntity(modelEntity, null);
    }
}
