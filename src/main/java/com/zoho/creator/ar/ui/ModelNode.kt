/*
 * A transformable Sceneform node for a model that wires its own gesture controllers to the shared
 * TransformationSystem. Each node adds a new TwoFingerMoveGestureRecognizer to that system and
 * uses the system's drag recognizer for rotation. Its NodeGestureDetector is attached only while
 * the node is active, so taps and touches reach it only then. setNodeTransformEnabled switches
 * rotation and move together, while the translation and scale controllers are exposed for callers.
 */
package com.zoho.creator.ar.ui

import android.content.Context
import com.google.ar.sceneform.ux.BaseTransformableNode
import com.google.ar.sceneform.ux.ScaleController
import com.google.ar.sceneform.ux.TransformationSystem
import com.google.ar.sceneform.ux.TranslationController
import com.zoho.creator.ar.ui.gesture.PanRotationController
import com.zoho.creator.ar.ui.gesture.TwoFingerMoveController
import com.zoho.creator.ar.ui.gesture.TwoFingerMoveGestureRecognizer

/**
 * The node of a loaded model. Taps and long presses reach its listeners through a
 * NodeGestureDetector; while node transforms are enabled, a one-finger drag on the selected model
 * turns it about the vertical axis and a two-finger drag moves it.
 */
class ModelNode(context: Context, transformationSystem: TransformationSystem) :
    BaseTransformableNode(transformationSystem) {

    val translationController = TranslationController()
    val scaleController = ScaleController(this)
    private val rotationController = PanRotationController(this, transformationSystem.dragRecognizer)
    private val moveController = TwoFingerMoveController(this,
        TwoFingerMoveGestureRecognizer(transformationSystem.gesturePointersUtility).also { transformationSystem.addGestureRecognizer(it) })
    private val gestureDetector = NodeGestureDetector(context)

    init {
        // Every touch on the model also feeds the recognizers behind the rotation and move controllers.
        gestureDetector.setOnTouchListener { hitTestResult, motionEvent ->
            transformationSystem.onTouch(hitTestResult, motionEvent)
            // Returning false leaves the decision to the detector, which still keeps a touch-down.
            false
        }
    }

    fun setNodeTransformEnabled(enabled: Boolean) {
        rotationController.isEnabled = enabled
        moveController.isEnabled = enabled
    }

    override fun onActivate() {
        super.onActivate()
        gestureDetector.attachTo(this)
    }

    override fun onDeactivate() {
        super.onDeactivate()
        gestureDetector.attachTo(null)
    }
}
