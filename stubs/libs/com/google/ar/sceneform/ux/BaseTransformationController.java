// Stand-in for Sceneform UX's BaseTransformationController (com.google.ar.sceneform.ux), which no
// registry serves: takes a started gesture that it may handle and follows it to its end.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.FrameTime;
import com.google.ar.sceneform.Node;

public abstract class BaseTransformationController<T extends BaseGesture<T>>
        implements Node.LifecycleListener, BaseGestureRecognizer.OnGestureStartedListener<T>,
        BaseGesture.OnGestureEventListener<T> {
    private final BaseTransformableNode transformableNode;
    private T activeGesture;
    private boolean enabled = true;

    public BaseTransformationController(BaseTransformableNode transformableNode, BaseGestureRecognizer<T> gestureRecognizer) {
        this.transformableNode = transformableNode;
        transformableNode.addLifecycleListener(this);
        transformableNode.addTransformationController(this);
        gestureRecognizer.addOnGestureStartedListener(this);
    }

    public BaseTransformableNode getTransformableNode() {
        return transformableNode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isTransforming() {
        return activeGesture != null;
    }

    @Override
    public void onGestureStarted(T gesture) {
        if (enabled && activeGesture == null && transformableNode.isActive() && canStartTransformation(gesture)) {
            activeGesture = gesture;
            gesture.setGestureEventListener(this);
        }
    }

    @Override
    public void onUpdated(T gesture) {
        onContinueTransformation(gesture);
    }

    @Override
    public void onFinished(T gesture) {
        onEndTransformation(gesture);
        activeGesture = null;
    }

    /**
     * This is empty in this stub, and the controller stays subscribed to the recognizer from
     * construction on, while Sceneform's controller connects to the recognizer on activation and
     * disconnects on deactivation.
     */
    @Override
    public void onActivated(Node node) {
    }

    @Override
    public void onUpdated(Node node, FrameTime frameTime) {
    }

    @Override
    public void onDeactivated(Node node) {
    }

    protected abstract boolean canStartTransformation(T gesture);

    protected abstract void onContinueTransformation(T gesture);

    protected abstract void onEndTransformation(T gesture);
}
