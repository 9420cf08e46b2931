// Stand-in for Sceneform UX's BaseGesture (com.google.ar.sceneform.ux), which no registry serves:
// a gesture waits until canStart, then gets updates until it completes or is cancelled.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.Node;

public abstract class BaseGesture<T extends BaseGesture<T>> {
    public interface OnGestureEventListener<T extends BaseGesture<T>> {
        void onUpdated(T gesture);

        void onFinished(T gesture);
    }

    protected final GesturePointersUtility gesturePointersUtility;
    private Node targetNode;
    private boolean started;
    private boolean finished;
    private OnGestureEventListener<T> eventListener;

    public BaseGesture(GesturePointersUtility gesturePointersUtility) {
        this.gesturePointersUtility = gesturePointersUtility;
    }

    public Node getTargetNode() {
        return targetNode;
    }

    public void setTargetNode(Node targetNode) {
        this.targetNode = targetNode;
    }

    public boolean hasStarted() {
        return started;
    }

    public boolean hasFinished() {
        return finished;
    }

    public void setGestureEventListener(OnGestureEventListener<T> eventListener) {
        this.eventListener = eventListener;
    }

    void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        if (finished) {
            return;
        }
        if (!started) {
            if (canStart(hitTestResult, motionEvent)) {
                started = true;
                onStart(hitTestResult, motionEvent);
            }
        } else if (updateGesture(hitTestResult, motionEvent) && eventListener != null) {
            eventListener.onUpdated(getSelf());
        }
    }

    public void cancel() {
        finished = true;
        onCancel();
        if (eventListener != null) {
            eventListener.onFinished(getSelf());
        }
    }

    public void complete() {
        finished = true;
        onFinish();
        if (eventListener != null) {
            eventListener.onFinished(getSelf());
        }
    }

    protected abstract boolean canStart(HitTestResult hitTestResult, MotionEvent motionEvent);

    protected abstract void onStart(HitTestResult hitTestResult, MotionEvent motionEvent);

    protected abstract boolean updateGesture(HitTestResult hitTestResult, MotionEvent motionEvent);

    protected abstract void onCancel();

    protected abstract void onFinish();

    protected abstract T getSelf();
}
