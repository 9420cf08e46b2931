/*
 * Holds per-viewer settings: which actions and options are on, plus fixed top-bar margins and
 * field-of-view values for expanded and collapsed states.
 */
package com.zoho.creator.ui.base.ar.model

class ARViewerConfig(val viewerType: ARViewerType) {

    var isDoneActionEnabled = false
    var isCancelActionEnabled = true

    var isMarkerScanOptionEnabled = false

    var isModelAnnotationAllowed = false

    /**
     * Four values per array; the arrays are val, but their elements stay writable.
     */
    val topBarMargins = floatArrayOf(16f, 30f, 16f, 16f)
    val collapsedStateTopBarMargins = floatArrayOf(16f, 16f, 16f, 16f)
    val fov= 75f
    val collapsedStateFov = 50f

    @EmbedState
    var embedState = NONE

    @Retention(AnnotationRetention.SOURCE)
    annotation class EmbedState

    companion object{
        private const val NONE = -1
    }

}
