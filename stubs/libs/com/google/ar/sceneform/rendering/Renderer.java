// Stand-in for Sceneform's Renderer (com.google.ar.sceneform.rendering), which no registry serves.
// It draws nothing: it keeps the Filament entities (lights) added to it, and its Filament view
// answers picks from the scene's collision shapes instead of a depth buffer.
package com.google.ar.sceneform.rendering;

import android.os.Handler;

import com.google.android.filament.View;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Scene;

import java.util.HashSet;
import java.util.Set;

public class Renderer {
    private final Set<Integer> entities = new HashSet<>();
    private final View filamentView;

    public Renderer(final Scene scene) {
        filamentView = new View() {
            @Override
            public void pick(int x, int y, Handler handler, OnPickCallback callback) {
                Camera camera = scene.getCamera();
                // Filament counts y up from the bottom edge.
                HitTestResult hit = scene.hitTest(camera.screenPointToRay(x, camera.getViewportHeight() - y), true);
                PickingQueryResult result = new PickingQueryResult();
                result.fragCoords[0] = x;
                result.fragCoords[1] = y;
                if (hit.getNode() != null && hit.getNode().getRenderable() != null) {
                    result.renderable = hit.getNode().getRenderable().getEntity();
                    result.depth = camera.windowDepth(hit.getPoint());
                }
                result.fragCoords[2] = result.depth;
                handler.post(() -> callback.onPickCompleted(result));
            }
        };
    }

    public View getFilamentView() {
        return filamentView;
    }

    /**
     * The entity is only kept in a set that nothing reads, while Sceneform's Renderer adds it to
     * its Filament scene so that it is drawn.
     */
    public void addEntity(int entity) {
        entities.add(entity);
    }

    public void removeEntity(int entity) {
        entities.remove(entity);
    }
}
