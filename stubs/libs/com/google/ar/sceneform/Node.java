// Stand-in for Sceneform's Node (com.google.ar.sceneform), which no registry serves: a scene-graph
// node with local and world transforms, a renderable and collision shape (nothing is drawn),
// activation while it is in a scene, per-frame updates and touch listeners.
package com.google.ar.sceneform;

import android.view.MotionEvent;

import com.google.ar.sceneform.collision.CollisionShape;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Renderable;

import java.util.ArrayList;

public class Node extends NodeParent {
    public interface OnTapListener {
        void onTap(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    public interface OnTouchListener {
        boolean onTouch(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    public interface OnLongPressListener {
        void onLongPress(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    public interface LifecycleListener {
        void onActivated(Node node);

        void onUpdated(Node node, FrameTime frameTime);

        void onDeactivated(Node node);
    }

    private NodeParent parent;
    private Scene scene;
    private boolean active;
    private Vector3 localPosition = Vector3.zero();
    private Quaternion localRotation = Quaternion.identity();
    private Vector3 localScale = Vector3.one();
    private Renderable renderable;
    private CollisionShape collisionShape;
    private OnTapListener onTapListener;
    private OnTouchListener onTouchListener;
    private OnLongPressListener onLongPressListener;
    private final ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<>();

    public final NodeParent getParent() {
        return parent;
    }

    /** The parent when it is a node, or null when the parent is the scene or there is none. */
    public final Node getParentNode() {
        return parent instanceof Node ? (Node) parent : null;
    }

    public void setParent(NodeParent newParent) {
        if (newParent == parent) {
            return;
        }
        if (newParent == null) {
            parent.removeChild(this);
        } else {
            newParent.addChild(this);
        }
    }

    final void attachTo(NodeParent newParent) {
        parent = newParent;
        setScene(newParent == null ? null : newParent.sceneForChildren());
    }

    @Override
    final Scene sceneForChildren() {
        return scene;
    }

    private void setScene(Scene newScene) {
        if (newScene == scene) {
            return;
        }
        if (active) {
            active = false;
            onDeactivate();
            for (LifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
                listener.onDeactivated(this);
            }
        }
        scene = newScene;
        for (Node child : new ArrayList<>(getChildren())) {
            child.setScene(newScene);
        }
        if (newScene != null) {
            active = true;
            onActivate();
            for (LifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
                listener.onActivated(this);
            }
        }
    }

    public final Scene getScene() {
        return scene;
    }

    public final boolean isActive() {
        return active;
    }

    public void onActivate() {
    }

    public void onDeactivate() {
    }

    public void onUpdate(FrameTime frameTime) {
    }

    final void dispatchUpdate(FrameTime frameTime) {
        if (!active) {
            return;
        }
        onUpdate(frameTime);
        for (LifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onUpdated(this, frameTime);
        }
        for (Node child : new ArrayList<>(getChildren())) {
            child.dispatchUpdate(frameTime);
        }
    }

    public final void addLifecycleListener(LifecycleListener listener) {
        if (!lifecycleListeners.contains(listener)) {
            lifecycleListeners.add(listener);
        }
    }

    public final void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    // ---- transforms ----

    public Vector3 getLocalPosition() {
        return new Vector3(localPosition);
    }

    public void setLocalPosition(Vector3 position) {
        localPosition = new Vector3(position);
    }

    public Quaternion getLocalRotation() {
        return new Quaternion(localRotation.x, localRotation.y, localRotation.z, localRotation.w);
    }

    public void setLocalRotation(Quaternion rotation) {
        localRotation = rotation.normalized();
    }

    public Vector3 getLocalScale() {
        return new Vector3(localScale);
    }

    public void setLocalScale(Vector3 scale) {
        localScale = new Vector3(scale);
    }

    public Vector3 getWorldPosition() {
        Node parentNode = getParentNode();
        return parentNode == null ? getLocalPosition() : parentNode.localToWorldPoint(localPosition);
    }

    public void setWorldPosition(Vector3 position) {
        Node parentNode = getParentNode();
        setLocalPosition(parentNode == null ? position : parentNode.worldToLocalPoint(position));
    }

    public Quaternion getWorldRotation() {
        Node parentNode = getParentNode();
        return parentNode == null ? getLocalRotation()
                : Quaternion.multiply(parentNode.getWorldRotation(), localRotation);
    }

    public void setWorldRotation(Quaternion rotation) {
        Node parentNode = getParentNode();
        setLocalRotation(parentNode == null ? rotation
                : Quaternion.multiply(parentNode.getWorldRotation().inverted(), rotation));
    }

    /** Scales multiply per axis down the tree (rotated, non-uniform scale is not sheared). */
    public Vector3 getWorldScale() {
        Node parentNode = getParentNode();
        if (parentNode == null) {
            return getLocalScale();
        }
        Vector3 parentScale = parentNode.getWorldScale();
        return new Vector3(parentScale.x * localScale.x, parentScale.y * localScale.y, parentScale.z * localScale.z);
    }

    public void setWorldScale(Vector3 scale) {
        Node parentNode = getParentNode();
        if (parentNode == null) {
            setLocalScale(scale);
            return;
        }
        Vector3 parentScale = parentNode.getWorldScale();
        setLocalScale(new Vector3(scale.x / parentScale.x, scale.y / parentScale.y, scale.z / parentScale.z));
    }

    public Vector3 localToWorldPoint(Vector3 point) {
        Vector3 scale = getWorldScale();
        Vector3 scaled = new Vector3(point.x * scale.x, point.y * scale.y, point.z * scale.z);
        return Vector3.add(getWorldPosition(), Quaternion.rotateVector(getWorldRotation(), scaled));
    }

    public Vector3 worldToLocalPoint(Vector3 point) {
        Vector3 scale = getWorldScale();
        Vector3 rotated = Quaternion.rotateVector(getWorldRotation().inverted(),
                Vector3.subtract(point, getWorldPosition()));
        return new Vector3(rotated.x / scale.x, rotated.y / scale.y, rotated.z / scale.z);
    }

    // ---- renderable and collision ----

    public Renderable getRenderable() {
        return renderable;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    /** The shape set on the node, else the renderable's. */
    public CollisionShape getCollisionShape() {
        if (collisionShape != null) {
            return collisionShape;
        }
        return renderable == null ? null : renderable.getCollisionShape();
    }

    public void setCollisionShape(CollisionShape collisionShape) {
        this.collisionShape = collisionShape;
    }

    // ---- touch ----

    public void setOnTapListener(OnTapListener listener) {
        onTapListener = listener;
    }

    public OnTapListener getOnTapListener() {
        return onTapListener;
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        onLongPressListener = listener;
    }

    public OnLongPressListener getOnLongPressListener() {
        return onLongPressListener;
    }

    public void setOnTouchListener(OnTouchListener listener) {
        onTouchListener = listener;
    }

    /** The touch listener sees the event first; true keeps the rest of the gesture on this node. */
    public boolean dispatchTouchEvent(HitTestResult hitTestResult, MotionEvent motionEvent) {
        if (onTouchListener != null && onTouchListener.onTouch(hitTestResult, motionEvent)) {
            return true;
        }
        return onTouchEvent(hitTestResult, motionEvent);
    }

    public boolean onTouchEvent(HitTestResult hitTestResult, MotionEvent motionEvent) {
        // Always false in this stub, so a tap listener set on the node is never called from here.
        // Sceneform's Node instead tracks a touch-down and the matching touch-up in this method,
        // calls the tap listener, and reports the gesture as handled.
        return false;
    }
}
