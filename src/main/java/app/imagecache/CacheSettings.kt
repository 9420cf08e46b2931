package app.imagecache

import T0.b_2

import android.graphics.Bitmap

import java.util.HashMap

/**
 * A single shared instance, created eagerly; all loaders read the same policies from it.
 */
class CacheSettings {

    companion object {

        private val instance =
            CacheSettings()

        @JvmStatic
        fun getInstance(): CacheSettings {
            return instance
        }
    }

    val memoryPolicy: b_2 = b_2.ENABLED
    val diskPolicy: b_2 = b_2.ENABLED
    val resultPolicy: b_2 = b_2.ENABLED
    private var bitmap: Bitmap? = null
    private var headers = HashMap<String, String>()

    fun createOptions() = W0.a_2()

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
    }

    fun setHeaders(map: HashMap<String, String>) {
        // Stores the caller's map itself, so later changes the caller makes to that map are seen
        // here.
        headers = map
    }

}
