// Stand-in for Sceneform UX's TransformationSystem (com.google.ar.sceneform.ux), which no registry
// serves: the selected node and the drag recognizer that transformation controllers listen to.
package com.google.ar.sceneform.ux;

import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.ar.sceneform.HitTestResult;

public class TransformationSystem {
    private final SelectionVisualizer selectionVisualizer;
    private final GesturePointersUtility gesturePointersUtility;
    private final DragGestureRecognizer dragRecognizer;
    private BaseTransformableNode selectedNode;

    public TransformationSystem(DisplayMetrics displayMetrics, SelectionVisualizer selectionVisualizer) {
        this.selectionVisualizer = selectionVisualizer;
        gesturePointersUtility = new GesturePointersUtility(displayMetrics);
        dragRecognizer = new DragGestureRecognizer(gesturePointersUtility);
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
        return true;
    }

    public void onTouch(HitTestResult hitTestResult, MotionEvent motionEvent) {
        dragRecognizer.onTouch(hitTestResult, motionEvent);
    }
}
