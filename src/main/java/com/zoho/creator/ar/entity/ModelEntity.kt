/*
 * Represents one placed model. It holds the model's scene node and a replaceable helper, keeps the
 * annotations attached to it, and passes model gestures and annotation changes on to registered
 * listeners. On add and delete, the annotation list is updated before listeners are told, so
 * isValidAnnotation already reflects the change inside a callback. Each listener list is created
 * on first use and ignores repeat registrations of a listener it already holds. The camera start
 * position is wrapped in a new Point3 when it is set and again each time it is read.
 */
package com.zoho.creator.ar.entity

import com.zoho.creator.ar.interfaces.ModelActionsListener
import com.zoho.creator.ar.interfaces.ModelGestureListener
import com.zoho.creator.ar.interfaces.ModelHelper
import com.zoho.creator.ar.interfaces.ModelTranformationListener
import com.zoho.creator.ar.model.AnnotationData
import com.zoho.creator.ar.model.ModelClientActionData
import com.zoho.creator.ar.model.Point3
import com.zoho.creator.ar.ui.ModelNode

class ModelEntity(internal val node: ModelNode,modelHelper: ModelHelper) {

    var modelHelper: ModelHelper = modelHelper
        private set

    private val annotations by lazy {
        ArrayList<AnnotationEntity>();
    }
    private val gestureListeners by lazy {
        ArrayList<ModelGestureListener>();
    }
    private val actionsListeners by lazy {
        ArrayList<ModelActionsListener>();
    }
    private val transformationListeners by lazy {
        ArrayList<ModelTranformationListener>();
    }
    /**
     * Stays null until setCameraInitialPosition runs, so cameraInitialPosition returns null before
     * then.
     */
    private var storedCameraInitialPosition: Point3? = null;

    val cameraInitialPosition: Point3?
        get() = this.storedCameraInitialPosition?.let {
            Point3(it)
        };

    internal fun setCameraInitialPosition(position: Point3){
        this.storedCameraInitialPosition = Point3(position);
    }
    fun registerGestureListener(gestureListener: ModelGestureListener){
        if(!gestureListeners.contains(gestureListener)) {
            gestureListeners.add(gestureListener);
        }
    }
    fun registerModelActionsListener(modelActionsListener: ModelActionsListener){
        if(!actionsListeners.contains(modelActionsListener)){
            actionsListeners.add(modelActionsListener);
        }
    }

    internal fun onModelClicked(position: Point3){
        gestureListeners.forEach {
            it.onModelClicked(this,position);
        }
    }

    internal fun onModelLongPressed(geometryPosition:Point3,cameraPosition:Point3){
        gestureListeners.forEach {
            it.onModelLongPressed(this,geometryPosition,cameraPosition);
        }
    }

    internal fun onAnnotationAdded(entity: AnnotationEntity,source:ModelClientActionData){
        // No duplicate check is made here, so adding the same entity twice lists it twice.
        annotations.add(entity);
        actionsListeners.forEach {
            it.onAnnotationAdded(entity,source);
        }
    }

    internal fun onAnnotationDeleted(entity: AnnotationEntity, source: ModelClientActionData){
        // remove drops only the first matching entry and does nothing if the entity is absent.
        // Listeners are notified either way.
        annotations.remove(entity);
        actionsListeners.forEach {
            it.onAnnotationDeleted(entity, source);
        }
    }

    fun isValidAnnotation(annotationEntity: AnnotationEntity):Boolean{
        return annotations.contains(annotationEntity);
    }

    internal fun onAnnotationMoved(entity: AnnotationEntity,geometryPosition: Point3,cameraPosition: Point3,source:ModelClientActionData){
        // The old positions are built into new Point3 objects before set() overwrites the entity's
        // own positions. This lets listeners receive both values: a move from (0,0,0) to (1,0,0)
        // reports (0,0,0) as before and (1,0,0) as after.
        val preGeometryPosition = Point3(entity.geometryPosition);
        val preCameraPosition = Point3(entity.cameraPosition);
        entity.geometryPosition.set(geometryPosition);
        entity.cameraPosition.set(cameraPosition);
        actionsListeners.forEach {
            it.onAnnotationMoved(entity,preGeometryPosition,preCameraPosition,geometryPosition,cameraPosition,source);
        }
    }

    internal fun onAnnotationDataUpdated(entity: AnnotationEntity,oldData:AnnotationData?,newData:AnnotationData?,source: ModelClientActionData){
        // The entity is not changed here; the update is only forwarded, and either data value may
        // be null.
        actionsListeners.forEach {
            it.onAnnotationDataUpdated(entity,oldData,newData,source);
        }
    }

    fun registerModelTransformationListener(modelTranformationListener: ModelTranformationListener){
        if(!transformationListeners.contains(modelTranformationListener)){
            transformationListeners.add(modelTranformationListener);
        }
    }

    /**
     * Swapping the helper leaves listeners and annotations as they are.
     */
    fun updateModelHelper(modelHelper: ModelHelper){
        this.modelHelper = modelHelper;
    }
}
