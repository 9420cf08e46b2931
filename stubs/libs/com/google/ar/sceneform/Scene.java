// Stand-in for Sceneform's Scene (com.google.ar.sceneform), which no registry serves: the root of
// the node tree, with its camera, ray hit tests against the nodes' collision shapes, per-frame
// update listeners and touch dispatch to nodes.
package com.google.ar.sceneform;

import android.view.MotionEvent;

import com.google.ar.sceneform.collision.CollisionShape;
import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderer;

import java.util.ArrayList;

public class Scene extends NodeParent {
    public interface OnTouchListener {
        /** Called for touches that no node kept, when the scene was not asked to intercept. */
        boolean onSceneTouch(HitTestResult hitTestResult, MotionEvent motionEvent);

        /**
         * Asked first for every touch while interception is allowed; true takes the touch from the
         * nodes (the node holding the gesture gets a cancel).
         */
        default boolean onInterceptSceneTouchEvent(HitTestResult hitTestResult, MotionEvent motionEvent) {
            return false;
        }
    }

    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    private final SceneView view;
    private final Camera camera;
    private final ArrayList<OnUpdateListener> updateListeners = new ArrayList<>();
    private OnTouchListener touchListener;
    private boolean allowInterceptTouch = true;
    private Node touchTarget;

    Scene(SceneView view) {
        this.view = view;
        camera = new Camera(view);
        addChild(camera);
    }

    @Override
    final Scene sceneForChildren() {
        return this;
    }

    public SceneView getView() {
        return view;
    }

    public Camera getCamera() {
        return camera;
    }

    public Renderer getRenderer() {
        return view.getRenderer();
    }

    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    public void setAllowInterceptTouch(boolean allow) {
        allowInterceptTouch = allow;
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        if (!updateListeners.contains(listener)) {
            updateListeners.add(listener);
        }
    }

    public void removeOnUpdateListener(OnUpdateListener listener) {
        updateListeners.remove(listener);
    }

    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener listener : new ArrayList<>(updateListeners)) {
            listener.onUpdate(frameTime);
        }
        for (Node child : new ArrayList<>(getChildren())) {
            child.dispatchUpdate(frameTime);
        }
    }

    /**
     * The nearest node whose collision shape the ray crosses. Every node with a shape is tested
     * (onlySelectableNodes has no effect here).
     */
    public HitTestResult hitTest(Ray ray, boolean onlySelectableNodes) {
        HitTestResult result = new HitTestResult();
        hitTest(this, ray, result);
        return result;
    }

    private void hitTest(NodeParent parent, Ray ray, HitTestResult result) {
        for (Node node : parent.getChildren()) {
            CollisionShape shape = node.getCollisionShape();
            if (shape != null) {
                Vector3 origin = node.worldToLocalPoint(ray.getOrigin());
                Vector3 direction = Vector3.subtract(
                        node.worldToLocalPoint(Vector3.add(ray.getOrigin(), ray.getDirection())), origin);
                // An affine map keeps the ray parameter, so t is the same in world space.
                float t = shape.rayIntersection(new Ray(origin, direction));
                float distance = t * ray.getDirection().length();
                if (t >= 0f && distance < result.getDistance()) {
                    result.set(node, ray.getPoint(t), distance);
                }
            }
            hitTest(node, ray, result);
        }
    }

    /**
     * A touch-down goes to the node under it and then up its parents until one keeps it; the rest
     * of that gesture goes to the same node. Returns whether a node lay under the touch.
     */
    boolean dispatchTouchEvent(MotionEvent motionEvent) {
        HitTestResult hit = hitTest(camera.screenPointToRay(motionEvent.getX(), motionEvent.getY()), true);
        int action = motionEvent.getActionMasked();
        boolean asked = touchListener != null && allowInterceptTouch;
        if (asked && touchListener.onInterceptSceneTouchEvent(hit, motionEvent)) {
            if (touchTarget != null) {
                MotionEvent cancel = MotionEvent.obtain(motionEvent);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                touchTarget.dispatchTouchEvent(hit, cancel);
                cancel.recycle();
                touchTarget = null;
            }
            return hit.getNode() != null;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            touchTarget = null;
            for (Node node = hit.getNode(); node != null; node = node.getParentNode()) {
                if (node.dispatchTouchEvent(hit, motionEvent)) {
                    touchTarget = node;
                    break;
                }
            }
        } else if (touchTarget != null) {
            touchTarget.dispatchTouchEvent(hit, motionEvent);
        }
        boolean kept = touchTarget != null;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchTarget = null;
        }
        if (!kept && !asked && touchListener != null) {
            touchListener.onSceneTouch(hit, motionEvent);
        }
        return hit.getNode() != null;
    }
}
