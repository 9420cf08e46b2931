// Stand-in for Sceneform's ViewRenderable (com.google.ar.sceneform.rendering), which no registry
// serves. The view is not drawn into the scene; its measured size, at 250dp to the metre and
// anchored at its bottom centre, gives the collision box.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.ar.sceneform.collision.Box;
import com.google.ar.sceneform.math.Vector3;

import java.util.concurrent.CompletableFuture;

public class ViewRenderable extends Renderable {
    private final View view;

    private ViewRenderable(View view, Box bounds) {
        super(bounds, "sf_viewrenderable_material");
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Context context;
        private View view;

        public Builder setView(Context context, View view) {
            this.context = context;
            this.view = view;
            return this;
        }

        /** Blending is a renderer's work; the values are accepted and not used here. */
        public Builder setAlpha(float alpha) {
            return this;
        }

        public Builder setOccludedAlpha(float occludedAlpha) {
            return this;
        }

        public Builder setType(int type) {
            return this;
        }

        /** Completes on the main thread. */
        public CompletableFuture<ViewRenderable> build() {
            CompletableFuture<ViewRenderable> future = new CompletableFuture<>();
            new Handler(Looper.getMainLooper()).post(() -> {
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                float pixelsPerMetre = 250f * context.getResources().getDisplayMetrics().density;
                float width = view.getMeasuredWidth() / pixelsPerMetre;
                float height = view.getMeasuredHeight() / pixelsPerMetre;
                future.complete(new ViewRenderable(view,
                        new Box(new Vector3(width, height, 0f), new Vector3(0f, height / 2, 0f))));
            });
            return future;
        }
    }
}
