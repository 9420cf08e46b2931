/*
 * Holds the ids, file keys and URL of one 3D model, plus an optional camera starting point.
 */
package com.zoho.creator.zml.android.model

/**
 * The 3D model an AR viewer opens directly, with the camera position it starts from when given.
 */
class ARDirectInput(
    val modelId: String,
    val modelName: String,
    val thumbnailFileKey: String,
    val modelFileKey: String,
    val modelFileUrl: String
) {
    /**
     * The constructor never takes this, so it stays null unless set afterwards.
     */
    var cameraPosition: Float3? = null
}
