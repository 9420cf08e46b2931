/*
 * Gives out the loader that puts models into this scene, as ModelSceneView does.
 */
package com.zoho.creator.ar.interfaces;

/**
 * A scene that models can be loaded into.
 */
public interface ARSceneHelper {
    ModelLoader getModelLoader();
}
