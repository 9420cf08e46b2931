/*
 * Holds ARActivity's ARViewerDataProvider across configuration changes.
 */
package com.zoho.creator.ui.base.ar

import android.app.Application
import com.zoho.creator.ui.base.ar.model.ARViewerDataProvider
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

class ARDataViewModel(applicationInstance: Application): BaseViewModel(applicationInstance) {

    lateinit var arViewerDataProvider: ARViewerDataProvider
        private set
    /**
     * Reading the lateinit property before it is set would throw, so callers check isDataAvailable
     * first.
     */
    private var isDataInitialized = false

    fun setDataProvider(arViewerDataProvider: ARViewerDataProvider) {
        this.arViewerDataProvider = arViewerDataProvider
        isDataInitialized = true
    }

    fun isDataAvailable(): Boolean {
        return isDataInitialized
    }

}
