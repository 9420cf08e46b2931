/*
 * Adds a suppressed exception directly on SDK 19 or newer, and otherwise through the base class's
 * reflective lookup.
 */
package app.compat

import app.errors.ThrowableSuppressor

abstract class SdkSuppressor : ThrowableSuppressor() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        when {
            isSdkAtLeast(19) -> cause.addSuppressed(exception)
            else -> super.addSuppressed(cause, exception)
        }
   }

    /**
     * A missing class, a failed read or a non-positive SDK_INT leaves sdkInt null, which counts as
     * new enough, while SDK_INT 18 gives false.
     */
    private fun isSdkAtLeast(version: Int): Boolean = SdkVersion.sdkInt?.let { it >= version } ?: true

    private object SdkVersion {
        val sdkInt = runCatching {
            val versionClass = Class.forName("android.os.Build\$VERSION")
            val sdkIntField = versionClass.getField("SDK_INT")

            return@runCatching sdkIntField.get(null) as? Int
        }.getOrElse { null }.let {
            return@let if (it == null || it <= 0) null else it
        }
    }
}
