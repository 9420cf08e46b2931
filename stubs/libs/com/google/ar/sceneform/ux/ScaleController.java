// Stand-in for Sceneform UX's ScaleController (com.google.ar.sceneform.ux), which no registry
// serves. Pinch scaling is not rebuilt: it keeps the scale limits and settings, and the scale it
// is given, clamped to the limits, is applied to its node.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.math.MathHelper;
import com.google.ar.sceneform.math.Vector3;

public class ScaleController {
    private final BaseTransformableNode node;
    private boolean enabled = true;
    private float minScale = 0.75f;
    private float maxScale = 1.75f;
    /**
     * Sensitivity and elasticity are only stored here; in Sceneform they set how strongly a pinch
     * scales the node and how far it may overshoot the limits before easing back.
     */
    private float sensitivity = 0.75f;
    private float elasticity = 0.15f;

    public ScaleController(BaseTransformableNode node) {
        this.node = node;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getMinScale() {
        return minScale;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public float getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    public float getElasticity() {
        return elasticity;
    }

    public void setElasticity(float elasticity) {
        this.elasticity = elasticity;
    }

    public Vector3 getLocalScale() {
        return node.getLocalScale();
    }

    public void setLocalScale(Vector3 scale) {
        node.setLocalScale(new Vector3(MathHelper.clamp(scale.x, minScale, maxScale),
                MathHelper.clamp(scale.y, minScale, maxScale), MathHelper.clamp(scale.z, minScale, maxScale)));
    }
}
