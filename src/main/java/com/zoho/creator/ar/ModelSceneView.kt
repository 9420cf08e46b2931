/*
 * A Sceneform SceneView that serves as an ARSceneHelper, handing out a SceneHandler built over
 * itself as its model loader. The field of view is set directly on the scene camera.
 */
package com.zoho.creator.ar

import android.content.Context
import android.util.AttributeSet
import com.google.ar.sceneform.SceneView
import com.zoho.creator.ar.interfaces.ARSceneHelper
import com.zoho.creator.ar.interfaces.ModelLoader
import com.zoho.creator.ar.ui.SceneHandler

/**
 * Scene view for looking at a model without AR: the camera orbits the model by touch, and models
 * are loaded through its model loader.
 */
class ModelSceneView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SceneView(context, attrs), ARSceneHelper {

    /**
     * Created on the first getModelLoader call rather than during construction, so SceneHandler
     * receives a view whose construction has finished.
     */
    private val sceneHandler by lazy {
        SceneHandler(context, this)
    }

    override fun getModelLoader(): ModelLoader {
        return sceneHandler
    }

    fun setVerticalFov(fov: Float) {
        scene.camera.verticalFovDegrees = fov
    }
}
