/*
 * Actions on the scene that holds a model: recenter it, remove it, and reach the camera when the
 * camera is controlled by touch.
 */
package com.zoho.creator.ar.interfaces;

import com.zoho.creator.ar.entity.ModelEntity;

/**
 * Scene-level actions on a loaded model.
 */
public interface SceneHelper {
    void recenterModelInScene(ModelEntity modelEntity);

    void removeModelFromScene(ModelEntity modelEntity);

    /** Null in an AR scene, where the device's own camera is used. */
    CameraHelper getCameraHelper();
}
