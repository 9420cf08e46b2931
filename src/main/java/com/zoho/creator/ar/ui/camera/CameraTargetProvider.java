/*
 * Supplies the target node's position and size to a scene camera.
 */
package com.zoho.creator.ar.ui.camera;

import com.google.ar.sceneform.math.Vector3;

/**
 * What a scene camera looks at: the target node's current world position and its size.
 */
public interface CameraTargetProvider {
    Vector3 getTargetNodePosition();

    Vector3 getTargetSize();
}
