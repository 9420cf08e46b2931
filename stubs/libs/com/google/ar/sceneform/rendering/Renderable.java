// Stand-in for Sceneform's Renderable (com.google.ar.sceneform.rendering), which no registry
// serves. Nothing is drawn: a renderable keeps its collision shape and render settings and is
// registered with the Filament stand-in's RenderableManager under its own entity.
package com.google.ar.sceneform.rendering;

import com.google.android.filament.EntityManager;
import com.google.android.filament.MaterialInstance;
import com.google.android.filament.RenderableManager;
import com.google.ar.sceneform.collision.CollisionShape;
import com.gorisse.thomas.sceneform.Filament;

public abstract class Renderable {
    private final CollisionShape collisionShape;
    private final int entity;
    private boolean shadowCaster = true;
    private boolean shadowReceiver = true;
    private int renderPriority = 4;

    Renderable(CollisionShape collisionShape, String materialName) {
        this.collisionShape = collisionShape;
        entity = EntityManager.get().create();
        new RenderableManager.Builder(1)
                .material(0, new MaterialInstance(materialName))
                .build(Filament.getEngine(), entity);
    }

    final int getEntity() {
        return entity;
    }

    public CollisionShape getCollisionShape() {
        return collisionShape;
    }

    public boolean isShadowCaster() {
        return shadowCaster;
    }

    public void setShadowCaster(boolean shadowCaster) {
        this.shadowCaster = shadowCaster;
    }

    public boolean isShadowReceiver() {
        return shadowReceiver;
    }

    public void setShadowReceiver(boolean shadowReceiver) {
        this.shadowReceiver = shadowReceiver;
    }

    public int getRenderPriority() {
        return renderPriority;
    }

    /**
     * The priority is stored as given, while Sceneform clamps it to its range of 0 to 7.
     */
    public void setRenderPriority(int renderPriority) {
        this.renderPriority = renderPriority;
    }
}
