package com.zoho.creator.ar.model

import android.net.Uri
import com.google.ar.core.Anchor
import com.google.ar.core.AugmentedImage

/**
 * A model to load: its file, the stored camera position (null to place the camera from the model's
 * size), the AR anchor to attach it to (null outside AR) and the marker image it belongs to.
 */
class ModelData(
    val uri: Uri,
    val cameraInitialPosition: Point3?,
    val anchor: Anchor?,
    val target: AugmentedImage?
)
