// Stand-in for Sceneform UX's DragGestureRecognizer (com.google.ar.sceneform.ux), which no
// registry serves: a candidate drag for each pointer that goes down unclaimed.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

public class DragGestureRecognizer extends BaseGestureRecognizer<DragGesture> {
    public DragGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        super(gesturePointersUtility);
    }

    @Override
    protected void tryCreateGestures(HitTestResult hitTestResult, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        int pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                && !gesturePointersUtility.isPointerIdRetained(pointerId)) {
            gestures.add(new DragGesture(gesturePointersUtility, hitTestResult, motionEvent));
        }
    }
}
