// Stand-in for Sceneform UX's BaseGestureRecognizer (com.google.ar.sceneform.ux), which no
// registry serves: creates candidate gestures from touches and reports the ones that start.
package com.google.ar.sceneform.ux;

import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

import java.util.ArrayList;

public abstract class BaseGestureRecognizer<T extends BaseGesture<?>> {
    public interface OnGestureStartedListener<T extends BaseGesture<?>> {
        void onGestureStarted(T gesture);
    }

    protected final GesturePointersUtility gesturePointersUtility;
    protected final ArrayList<T> gestures = new ArrayList<>();
    private final ArrayList<OnGestureStartedListener<T>> startedListeners = new ArrayList<>();

    public BaseGestureRecognizer(GesturePointersUtility gesturePointersUtility) {
        this.gesturePointersUtility = gesturePointersUtility;
    }

    /** Pixels per dp of the display. */
    public float getDeviceScale() {
        return gesturePointersUtility.getDisplayMetrics().density;
    }

    public void addOnGestureStartedListener(OnGestureStartedListener<T> listener) {
        if (!startedListeners.contains(listener)) {
            startedListeners.add(listener);
        }
    }

    public void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        tryCreateGestures(hitTestResult, motionEvent);
        for (T gesture : new ArrayList<>(gestures)) {
            boolean wasStarted = gesture.hasStarted();
            gesture.onTouch(hitTestResult, motionEvent);
            if (!wasStarted && gesture.hasStarted()) {
                for (OnGestureStartedListener<T> listener : new ArrayList<>(startedListeners)) {
                    listener.onGestureStarted(gesture);
                }
            }
            if (gesture.hasFinished()) {
                gestures.remove(gesture);
            }
        }
    }

    protected abstract void tryCreateGestures(HitTestResult hitTestResult, MotionEvent motionEvent);
}
