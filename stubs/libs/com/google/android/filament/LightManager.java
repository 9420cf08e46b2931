// Stand-in for Filament's LightManager (com.google.android.filament), which no registry serves:
// records the lights built for entities (nothing is lit).
package com.google.android.filament;

import android.util.SparseArray;

public class LightManager {
    public enum Type {
        SUN, DIRECTIONAL, POINT, FOCUSED_SPOT, SPOT
    }

    private final SparseArray<Builder> lights = new SparseArray<>();

    public static class Builder {
        private final Type type;
        private final float[] position = new float[3];
        private float intensity;
        private boolean castShadows;

        public Builder(Type type) {
            this.type = type;
        }

        public Builder position(float x, float y, float z) {
            position[0] = x;
            position[1] = y;
            position[2] = z;
            return this;
        }

        public Builder intensity(float intensity) {
            this.intensity = intensity;
            return this;
        }

        public Builder castShadows(boolean castShadows) {
            this.castShadows = castShadows;
            return this;
        }

        public void build(Engine engine, int entity) {
            // Keeps the builder itself, so changing that builder later alters this light; Filament
            // fixes a light's settings when it is built.
            engine.getLightManager().lights.put(entity, this);
        }
    }
}
