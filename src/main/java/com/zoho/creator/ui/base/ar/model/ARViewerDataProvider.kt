/*
 * A read-only holder: all three values are fixed at construction and returned unchanged.
 * getHelperClass returns a name rather than a class because the helper is created by reflection.
 */
package com.zoho.creator.ui.base.ar.model

/**
 * What an ARViewerFragment is opened with: the input, the screen config and the class name of the
 * ARViewModelHelper that does its server lookups.
 */
class ARViewerDataProvider(
    private val viewerInputData: ARViewerInputData,
    private val viewerConfig: ARViewerConfig,
    private val helperClassName: String
) {

    fun getViewerInputData(): ARViewerInputData {
        return viewerInputData
    }

    fun getViewerConfig(): ARViewerConfig {
        return viewerConfig
    }

    fun getHelperClass(): String {
        return helperClassName
    }
}
