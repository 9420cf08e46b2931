// Stand-in for Sceneform UX's GesturePointersUtility (com.google.ar.sceneform.ux), which no
// registry serves: which pointers a running gesture has claimed.
package com.google.ar.sceneform.ux;

import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.ar.sceneform.math.Vector3;

import java.util.HashSet;
import java.util.Set;

public class GesturePointersUtility {
    private final DisplayMetrics displayMetrics;
    private final Set<Integer> retainedPointerIds = new HashSet<>();

    public GesturePointersUtility(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public void retainPointerId(int pointerId) {
        retainedPointerIds.add(pointerId);
    }

    public void releasePointerId(int pointerId) {
        retainedPointerIds.remove(pointerId);
    }

    public boolean isPointerIdRetained(int pointerId) {
        return retainedPointerIds.contains(pointerId);
    }

    /** Screen position of the pointer, z = 0. */
    public static Vector3 motionEventToPosition(MotionEvent motionEvent, int pointerId) {
        int index = motionEvent.findPointerIndex(pointerId);
        return new Vector3(motionEvent.getX(index), motionEvent.getY(index), 0f);
    }
}
