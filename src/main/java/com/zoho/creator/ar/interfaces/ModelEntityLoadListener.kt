/*
 * Result of ModelLoader.loadModel: the loaded entity, or a failure that carries no detail.
 */
package com.zoho.creator.ar.interfaces

import com.zoho.creator.ar.entity.ModelEntity

interface ModelEntityLoadListener {
    fun onModelEntityLoaded(modelEntity: ModelEntity)

    fun onModelEntityLoadFailed()
}
