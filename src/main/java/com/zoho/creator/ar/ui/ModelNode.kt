package com.zoho.creator.ar.ui

import android.content.Context
import com.google.ar.sceneform.ux.BaseTransformableNode
import com.google.ar.sceneform.ux.ScaleController
import com.google.ar.sceneform.ux.TransformationSystem
import com.google.ar.sceneform.ux.TranslationController
import com.zoho.creator.ar.ui.gesture.PanRotationController

/**
 * The node of a loaded model. Taps and long presses reach its listeners through a
 * NodeGestureDetector; while node transforms are enabled, a one-finger drag on the selected model
 * turns it about the vertical axis.
 */
class ModelNode(context: Context, transformationSystem: TransformationSystem) :
    BaseTransformableNode(transformationSystem) {

    val translationController = TranslationController()
    val scaleController = ScaleController(this)
    private val rotationController = PanRotationController(this, transformationSystem.dragRecognizer)
    private val gestureDetector = NodeGestureDetector(context)

    init {
        // Every touch on the model also feeds the drag recognizer behind the rotation controller.
        gestureDetector.setOnTouchListener { hitTestResult, motionEvent ->
            transformationSystem.onTouch(hitTestResult, motionEvent)
            false
        }
    }

    fun setNodeTransformEnabled(enabled: Boolean) {
        rotationController.isEnabled = enabled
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
