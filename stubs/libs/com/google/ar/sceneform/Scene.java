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
        /** Gets the touches that no node keeps, and the rest of a gesture once it is intercepted. */
        boolean onSceneTouch(HitTestResult hitTestResult, MotionEvent motionEvent);

        /**
         * Asked for the touch-down and, while a node holds the gesture, for each later touch; true
         * takes the gesture from the nodes.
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
    private boolean intercepted;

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
     * Touches follow a view group's rules: a touch-down goes to the node under it and then up its
     * parents until one keeps it, and the rest of that gesture goes to the same node. While a node
     * holds the gesture (and interception is allowed), the touch listener may intercept it: the
     * node then gets a cancel and the rest of the gesture goes to the listener. Touches that no
     * node keeps go to the listener. Returns whether a node lay under the touch.
     */
    boolean dispatchTouchEvent(MotionEvent motionEvent) {
        HitTestResult hit = hitTest(camera.screenPointToRay(motionEvent.getX(), motionEvent.getY()), true);
        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchTarget = null;
            intercepted = false;
        }
        if (!intercepted && (action == MotionEvent.ACTION_DOWN || touchTarget != null) && touchListener != null
                && allowInterceptTouch && touchListener.onInterceptSceneTouchEvent(hit, motionEvent)) {
            intercepted = true;
            if (touchTarget != null) {
                MotionEvent cancel = MotionEvent.obtain(motionEvent);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                touchTarget.dispatchTouchEvent(hit, cancel);
                cancel.recycle();
                touchTarget = null;
            }
            return hit.getNode() != null;
        }
        if (!intercepted && action == MotionEvent.ACTION_DOWN) {
            for (Node node = hit.getNode(); node != null; node = node.getParentNode()) {
                if (node.dispatchTouchEvent(hit, motionEvent)) {
                    touchTarget = node;
                    break;
                }
            }
        } else if (touchTarget != null) {
            touchTarget.dispatchTouchEvent(hit, motionEvent);
        }
        if (touchTarget == null && touchListener != null) {
            touchListener.onSceneTouch(hit, motionEvent);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchTarget = null;
        }
        return hit.getNode() != null;
    }
}
