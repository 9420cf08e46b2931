// Stand-in for Sceneform's SceneView (com.google.ar.sceneform), which no registry serves. A
// renderer is not rebuilt: the surface shows nothing. It owns the Scene, drives its per-frame
// updates from the Choreographer while resumed, and passes touches to it.
package com.google.ar.sceneform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.google.ar.sceneform.rendering.Renderer;

public class SceneView extends SurfaceView {
    private final Scene scene = new Scene(this);
    private final Renderer renderer = new Renderer(scene);
    private final FrameTime frameTime = new FrameTime();
    private boolean resumed;
    private boolean interceptTouchOnlyOnNodeTouched;
    private boolean touchOnNode;

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (!resumed) {
                return;
            }
            frameTime.update(frameTimeNanos);
            scene.dispatchUpdate(frameTime);
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    public SceneView(Context context) {
        super(context);
    }

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Scene getScene() {
        return scene;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void resume() {
        if (!resumed) {
            resumed = true;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    public void pause() {
        resumed = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    public void destroy() {
        // Only stops the frame updates in this stub, whereas Sceneform's SceneView also disposes
        // its renderer here.
        pause();
    }

    /** When set, a gesture is kept only if it starts on a node, so other touches reach the views below. */
    public void setInterceptTouchOnlyOnNodeTouched(boolean interceptTouchOnlyOnNodeTouched) {
        this.interceptTouchOnlyOnNodeTouched = interceptTouchOnlyOnNodeTouched;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean onNode = scene.dispatchTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchOnNode = onNode;
        }
        return !interceptTouchOnlyOnNodeTouched || touchOnNode;
    }
}
