// Stand-in for Filament's View (com.google.android.filament), which no registry serves. A
// renderer is not rebuilt, so a plain view has no depth buffer to pick from: its pick reports
// nothing under the point. (Sceneform's Renderer stand-in answers picks from its scene.)
package com.google.android.filament;

import android.os.Handler;

public class View {
    public interface OnPickCallback {
        void onPickCompleted(PickingQueryResult result);
    }

    public static class PickingQueryResult {
        /** Entity under the point, 0 for none. */
        public int renderable;
        /** Window depth, 0 near to 1 far. */
        public float depth = 1f;
        /** x, y (from the bottom-left corner) and depth of the fragment. */
        public final float[] fragCoords = new float[3];
    }

    /** y counts up from the bottom edge; the callback runs on the handler's thread. */
    public void pick(int x, int y, Handler handler, OnPickCallback callback) {
        PickingQueryResult result = new PickingQueryResult();
        result.fragCoords[0] = x;
        result.fragCoords[1] = y;
        result.fragCoords[2] = result.depth;
        handler.post(() -> callback.onPickCompleted(result));
    }
}
