/*
 * The annotation view model gets its blur mask through this interface, which AnnotationRepository
 * implements.
 */
package model

import android.content.Context
import android.graphics.Bitmap

/**
 * Work the annotation screen hands off: the masked copy of the image that blur strokes reveal.
 */
interface AnnotationAction {
    fun createMaskBitmap(context: Context, image: Bitmap?): Bitmap?
}
