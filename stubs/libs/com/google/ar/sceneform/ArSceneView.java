// Stand-in for Sceneform's ArSceneView (com.google.ar.sceneform), which no registry serves. It
// runs no ARCore session and shows no camera feed, so there is never a current AR frame; its
// camera reports itself as the AR camera.
package com.google.ar.sceneform;

import android.content.Context;

import com.google.ar.core.Frame;

public class ArSceneView extends SceneView {
    public ArSceneView(Context context) {
        super(context);
    }

    /** Null: no ARCore session runs in this stand-in. */
    public Frame getArFrame() {
        return null;
    }
}
