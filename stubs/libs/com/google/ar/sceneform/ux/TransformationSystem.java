// Stand-in for Sceneform UX's TransformationSystem (com.google.ar.sceneform.ux), which no registry
// serves: the selected node and the gesture recognizers (the drag recognizer and those added) that
// transformation controllers listen to.
package com.google.ar.sceneform.ux;

import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

import java.util.ArrayList;

public class TransformationSystem {
    private final SelectionVisualizer selectionVisualizer;
    private final GesturePointersUtility gesturePointersUtility;
    private final DragGestureRecognizer dragRecognizer;
    private final ArrayList<BaseGestureRecognizer<?>> recognizers = new ArrayList<>();
    private BaseTransformableNode selectedNode;

    public TransformationSystem(DisplayMetrics displayMetrics, SelectionVisualizer selectionVisualizer) {
        this.selectionVisualizer = selectionVisualizer;
        gesturePointersUtility = new GesturePointersUtility(displayMetrics);
        dragRecognizer = new DragGestureRecognizer(gesturePointersUtility);
        // Only a drag recognizer is built here; Sceneform's system also builds pinch and twist
        // recognizers of its own.
        recognizers.add(dragRecognizer);
    }

    public void addGestureRecognizer(BaseGestureRecognizer<?> gestureRecognizer) {
        recognizers.add(gestureRecognizer);
    }

    public GesturePointersUtility getGesturePointersUtility() {
        return gesturePointersUtility;
    }

    public DragGestureRecognizer getDragRecognizer() {
        return dragRecognizer;
    }

    public BaseTransformableNode getSelectedNode() {
        return selectedNode;
    }

    /** Moves the selection visual to the node; null clears the selection. */
    public boolean selectNode(BaseTransformableNode node) {
        if (selectedNode != null) {
            selectionVisualizer.removeSelectionVisual(selectedNode);
        }
        selectedNode = node;
        if (node != null) {
            selectionVisualizer.applySelectionVisual(node);
        }
        // Always true here; Sceneform returns false and keeps the old selection while the selected
        // node is being transformed.
        return true;
    }

    public void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        for (BaseGestureRecognizer<?> recognizer : recognizers) {
            recognizer.onTouch(hitTestResult, motionEvent);
        }
    }
}
