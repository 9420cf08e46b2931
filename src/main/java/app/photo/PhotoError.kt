/*
 * Lists photo failure kinds with their messages; setTrace stores a throwable on the enum constant
 * itself, so every holder of that constant sees the latest trace.
 */
package app.photo

enum class PhotoError(private var message: String) {

    PHOTO_FETCH_FAILED("Photo fetch failed"),
    PERMISSION_FAILED_FOR_CAMERA("Permission needed to access camera"),
    PERMISSION_FAILED_FOR_STORAGE("Permission needed to access gallery"),
    PHOTO_URL_FAILED("Required image url is null"),
    PHOTO_UNSELECTED("Photo not selected");

    private var trace: Throwable = Exception("No Exception")
    fun setTrace(trace: Throwable) {
        this.trace = trace
    }

}
