// Stand-in for Sceneform UX's DragGesture (com.google.ar.sceneform.ux), which no registry serves:
// one pointer that moved past the touch slop while no other unclaimed pointer is down; delta is the
// movement since the last update.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;
import com.google.ar.sceneform.math.Vector3;

public class DragGesture extends BaseGesture<DragGesture> {
    private static final float SLOP_DP = 8f;

    private final int pointerId;
    private final Vector3 startPosition;
    private Vector3 position;
    private Vector3 delta = Vector3.zero();

    public DragGesture(GesturePointersUtility gesturePointersUtility, HitTestResult hitTestResult, MotionEvent motionEvent) {
        super(gesturePointersUtility);
        pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        startPosition = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId);
        position = startPosition;
        setTargetNode(hitTestResult.getNode());
    }

    public Vector3 getDelta() {
        return new Vector3(delta);
    }

    private boolean isOwnPointerUp(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        return action == MotionEvent.ACTION_UP
                || (action == MotionEvent.ACTION_POINTER_UP && motionEvent.getPointerId(motionEvent.getActionIndex()) == pointerId);
    }

    @Override
    protected boolean canStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
        if (gesturePointersUtility.isPointerIdRetained(pointerId) || isOwnPointerUp(motionEvent)
                || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            cancel();
            return false;
        }
        if (motionEvent.getActionMasked() != MotionEvent.ACTION_MOVE || motionEvent.findPointerIndex(pointerId) < 0) {
            return false;
        }
        // another finger down that no gesture holds: a gesture of more fingers may take them
        for (int i = 0; i < motionEvent.getPointerCount(); i++) {
            int id = motionEvent.getPointerId(i);
            if (id != pointerId && !gesturePointersUtility.isPointerIdRetained(id)) {
                return false;
            }
        }
        Vector3 newPosition = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId);
        // The slop here is 8dp, while Sceneform's drag gesture sets its slop as 0.1 inch through
        // the display's dpi.
        float slop = SLOP_DP * gesturePointersUtility.getDisplayMetrics().density;
        return Vector3.subtract(newPosition, startPosition).length() >= slop;
    }

    @Override
    protected void onStart(HitTestResult hitTestResult, MotionEvent motionEvent) {
        gesturePointersUtility.retainPointerId(pointerId);
        position = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId);
    }

    @Override
    protected boolean updateGesture(HitTestResult hitTestResult, MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            cancel();
            return false;
        }
        if (isOwnPointerUp(motionEvent)) {
            complete();
            return false;
        }
        if (motionEvent.getActionMasked() != MotionEvent.ACTION_MOVE || motionEvent.findPointerIndex(pointerId) < 0) {
            return false;
        }
        Vector3 newPosition = GesturePointersUtility.motionEventToPosition(motionEvent, pointerId);
        delta = Vector3.subtract(newPosition, position);
        position = newPosition;
        return delta.length() > 0f;
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onFinish() {
        gesturePointersUtility.releasePointerId(pointerId);
    }

    @Override
    protected DragGesture getSelf() {
        return this;
    }
}
