/*
 * Carries the image URL and a zuid; the secondary constructor runs the primary one first, then
 * stores the optional placeholder and error drawables.
 */
package app.photo

import android.graphics.drawable.Drawable

class PhotoRequest(val imageUrl: String, private val zuid: String) {

    private var placeholder: Drawable? = null
    private var errorDrawable: Drawable? = null

    constructor(
        imageUrl: String,
        zuid: String,
        placeholder: Drawable?,
        errorDrawable: Drawable?
    ) : this(imageUrl, zuid) {
        this.placeholder = placeholder
        this.errorDrawable = errorDrawable
    }

}
