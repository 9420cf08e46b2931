/*
 * Supplies the annotation view model with its blur mask.
 */
package repository

import android.content.Context
import android.graphics.Bitmap
import model.AnnotationAction

/**
 * Makes the blur mask by shrinking the image to a sixteenth and scaling it back up, so details
 * under a blur stroke can't be read.
 */
class AnnotationRepository : AnnotationAction {
    override fun createMaskBitmap(context: Context, image: Bitmap?): Bitmap? {
        image ?: return null
        // Dividing by 16 with a floor of 1 keeps small images valid: a 1080x30 image shrinks to
        // 67x1.
        val small = Bitmap.createScaledBitmap(image, (image.width / 16).coerceAtLeast(1), (image.height / 16).coerceAtLeast(1), true)
        // Scaling back up without filtering keeps the pixels blocky at the original size, so the
        // mask lines up pixel for pixel with the image.
        return Bitmap.createScaledBitmap(small, image.width, image.height, false)
    }
}
