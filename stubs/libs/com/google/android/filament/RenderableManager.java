// Stand-in for Filament's RenderableManager (com.google.android.filament), which no registry
// serves: records each renderable entity's primitives and their materials (nothing is drawn).
package com.google.android.filament;

import android.util.SparseArray;

public class RenderableManager {
    private final SparseArray<MaterialInstance[]> renderables = new SparseArray<>();

    /** The instance of an entity is the entity itself here; 0 when it has no renderable. */
    public int getInstance(int entity) {
        return renderables.get(entity) == null ? 0 : entity;
    }

    public int getPrimitiveCount(int instance) {
        MaterialInstance[] materials = renderables.get(instance);
        return materials == null ? 0 : materials.length;
    }

    public MaterialInstance getMaterialInstanceAt(int instance, int primitiveIndex) {
        return renderables.get(instance)[primitiveIndex];
    }

    public static class Builder {
        private final MaterialInstance[] materials;

        public Builder(int count) {
            materials = new MaterialInstance[count];
        }

        public Builder material(int index, MaterialInstance material) {
            materials[index] = material;
            return this;
        }

        public void build(Engine engine, int entity) {
            engine.getRenderableManager().renderables.put(entity, materials.clone());
        }
    }
}
