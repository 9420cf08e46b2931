/*
 * Single logging point whose alias functions all lead to two paths: d for debug lines, printed
 * only while isDebugEnabled is set, and Log.e for errors, which always print. The flag is a plain
 * mutable field, so changing it takes effect on the next call.
 */
package logging

import android.util.Log

/**
 * The library's log. Every line goes to logcat under the "Zennonix" tag; debug lines only while
 * debug logging is switched on.
 */
object AppticsLogger {

    private const val TAG = "Zennonix"

    @JvmStatic
    var isDebugEnabled = false

    @JvmStatic
    fun d(message: String) {
        if (isDebugEnabled) Log.d(TAG, message)
    }

    @JvmStatic
    fun e(tag: String?, throwable: Throwable) {
        // A null tag becomes an empty message, and the throwable is still logged with its stack
        // trace.
        Log.e(TAG, tag ?: "", throwable)
    }

    @JvmStatic
    fun logDebug(message: String) = d(message)

    @JvmStatic
    fun logError(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun logException(tag: String?, throwable: Throwable) = e(tag, throwable)

    @JvmStatic
    fun log(message: String) = d(message)

    @JvmStatic
    fun debug(message: String) = d(message)

    @JvmStatic
    fun error(message: String) = logError(message)
}
