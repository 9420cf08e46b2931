// Stand-in for Sceneform's MathHelper (com.google.ar.sceneform.math), which no registry serves.
package com.google.ar.sceneform.math;

public class MathHelper {
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
