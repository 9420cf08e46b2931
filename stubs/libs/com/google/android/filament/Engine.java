// Stand-in for Filament's Engine (com.google.android.filament), which no registry serves. A
// renderer is not rebuilt: the engine only holds the renderable and light managers.
package com.google.android.filament;

/**
 * Made with new here, whereas Filament's Engine comes only from Engine.create().
 */
public class Engine {
    private final RenderableManager renderableManager = new RenderableManager();
    private final LightManager lightManager = new LightManager();

    public RenderableManager getRenderableManager() {
        return renderableManager;
    }

    public LightManager getLightManager() {
        return lightManager;
    }
}
