/*
 * Records annotation changes made by the client on a model as ModelActionData, so that they can be
 * undone and redone. After attachTo registers the tracker with a ModelEntity, each listener
 * callback goes through createActionDataAndUpdateStack. That method keeps only client actions and
 * pushes them onto the undo stack, or onto the redo stack when the change is tagged as client
 * action type 2. undoLastAction and redoLastUndo pop a record and hand it to revertAction, which
 * asks the entity's modelHelper for the opposite change. That change is tagged with type 2 or 3,
 * so if it is reported back through this listener it lands on the other stack.
 */
package com.zoho.creator.ar.util

import com.zoho.creator.ar.entity.AnnotationEntity
import com.zoho.creator.ar.entity.ModelEntity
import com.zoho.creator.ar.interfaces.ModelActionsListener
import com.zoho.creator.ar.model.AnnotationData
import com.zoho.creator.ar.model.ModelActionData
import com.zoho.creator.ar.model.ModelClientActionData
import com.zoho.creator.ar.model.Point3

class SceneActionsDefaultTracker : ModelActionsListener {

    /**
     * Holds records of changes that undoLastAction can revert; created on first use.
     */
    private val actionsStack by lazy {
        MutableStack<ModelActionData>()
    }

    /**
     * Holds records pushed by changes tagged as type 2; redoLastUndo pops from here.
     */
    private val undoActionsStack by lazy {
        MutableStack<ModelActionData>()
    }

    /**
     * Without this registration no callback reaches the tracker, and both stacks stay empty.
     */
    fun attachTo(modelEntity: ModelEntity) {
        modelEntity.registerModelActionsListener(this)
    }

    override fun onAnnotationAdded(
        annotationEntity: AnnotationEntity,
        modelClientActionData: ModelClientActionData
    ) {
        createActionDataAndUpdateStack(
            modelClientActionData,
            11,
            annotationEntity
        )
    }

    override fun onAnnotationDeleted(
        annotationEntity: AnnotationEntity,
        modelClientActionData: ModelClientActionData
    ) {
        createActionDataAndUpdateStack(
            modelClientActionData,
            12,
            annotationEntity
        )
    }

    override fun onAnnotationMoved(
        annotationEntity: AnnotationEntity,
        oldPosition: Point3,
        oldCameraPosition: Point3,
        toPosition: Point3,
        toCameraPosition: Point3,
        modelClientActionData: ModelClientActionData
    ) {
        val actionData = createActionDataAndUpdateStack(
            modelClientActionData,
            13,
            annotationEntity
        )
        // The record is already on a stack, so setting its fields here updates the stored entry; a
        // null record means the move was not a client action and nothing is kept.
        actionData?.fromPosition = oldPosition
        actionData?.fromCameraPosition = oldCameraPosition
    }

    override fun onAnnotationDataUpdated(
        annotationEntity: AnnotationEntity,
        oldAnnotationData: AnnotationData?,
        newAnnotationData: AnnotationData?,
        modelClientActionData: ModelClientActionData
    ) {
        val actionData = createActionDataAndUpdateStack(
            modelClientActionData,
            14,
            annotationEntity
        )
        // Only the previous data is kept, because reverting restores it and never needs the new
        // data.
        actionData?.oldAnnotationData = oldAnnotationData
    }

    private fun createActionDataAndUpdateStack(
        modelClientActionData: ModelClientActionData,
        actionType: Int,
        annotationEntity: AnnotationEntity
    ): ModelActionData? {
        // Changes not made by the client are never recorded and yield null, so the callers skip
        // filling in extra fields.
        if (modelClientActionData.isClientAction()) {
            val actionData = ModelActionData(
                actionType,
                annotationEntity.modelEntity,
                annotationEntity
            )
            // Client action type 2 is an undo, so its inverse goes to the redo stack
            if (modelClientActionData.getClientActionType() == 2) {
                undoActionsStack.push(actionData)
            } else {
                actionsStack.push(actionData)
            }
            return actionData
        }
        return null
    }

    fun isActionsAvailableToUndo(): Boolean = (actionsStack.size() > 0)

    fun isActionsAvailableToRedo(): Boolean = (undoActionsStack.size() > 0)

    /**
     * Pops the newest change and reverts it, tagged as type 2; with isClientAction false the
     * reverting change carries the client flag off, so if it is reported back here it is not
     * recorded on either stack.
     */
    fun undoLastAction(isClientAction: Boolean = true) {
        if (actionsStack.isEmpty()) return
        revertAction(actionsStack.pop(), ModelClientActionData(isClientAction, 2))
    }

    fun redoLastUndo() {
        if (undoActionsStack.isEmpty()) return
        revertAction(undoActionsStack.pop(), ModelClientActionData(true, 3))
    }

    private fun revertAction(
        actionData: ModelActionData,
        clientActionData: ModelClientActionData
    ) {
        val modelHelper = actionData.modelEntity.modelHelper
        when (actionData.actionType) {
            // Annotation added: remove it
            11 -> {
                modelHelper.deleteAnnotationFromModel(
                    actionData.annotationEntity,
                    clientActionData
                )
            }
            // Annotation deleted: add it back
            12 -> {
                modelHelper.addAnnotationToModel(
                    actionData.modelEntity,
                    actionData.annotationEntity,
                    clientActionData
                )
            }
            // Annotation moved: move it back
            13 -> {
                val fromCameraPosition = actionData.fromCameraPosition
                val fromPosition = actionData.fromPosition
                // A move record without both old positions is still popped, but nothing is moved.
                if (fromPosition != null && fromCameraPosition != null) {
                    modelHelper.moveAnnotation(
                        actionData.annotationEntity,
                        fromPosition,
                        fromCameraPosition,
                        clientActionData
                    )
                }
            }
            // Annotation data updated: restore the old data
            14 -> {
                modelHelper.updateAnnotationData(
                    actionData.annotationEntity,
                    actionData.oldAnnotationData,
                    clientActionData
                )
            }
        }
    }
}
