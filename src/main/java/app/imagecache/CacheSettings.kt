/*
 * Holds one shared settings object, reached through getInstance, whose three cache policies are
 * fixed to ENABLED and are read by PhotoLoader for every request; setBitmap and setHeaders only
 * replace the stored values.
 */
package app.imagecache

import coil.request.CachePolicy

import android.graphics.Bitmap

import java.util.HashMap

class CacheSettings {

    companion object {

        private val instance =
            CacheSettings()

        @JvmStatic
        fun getInstance(): CacheSettings {
            return instance
        }
    }

    val memoryPolicy: CachePolicy = CachePolicy.ENABLED
    val diskPolicy: CachePolicy = CachePolicy.ENABLED
    val resultPolicy: CachePolicy = CachePolicy.ENABLED
    private var bitmap: Bitmap? = null
    private var headers = HashMap<String, String>()

    fun createOptions() = W0.a_2()

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
    }

    fun setHeaders(map: HashMap<String, String>) {
        // Keeps the caller's map reference rather than a copy, so later changes to that map show
        // through here.
        headers = map
    }

}
