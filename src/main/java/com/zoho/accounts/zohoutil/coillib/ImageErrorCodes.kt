/*
 * Lists image-fetch failures with readable descriptions. setTrace stores the throwable on the
 * constant itself, so every holder of that constant sees the latest trace.
 */
package com.zoho.accounts.zohoutil.coillib

enum class ImageErrorCodes(val description:String) {

    PHOTO_FETCH_FAILED("photo fetch failed"),

    PERMISSION_FAILED_FOR_CAMERA("require permission failed for camera!please allow camera permission for your app"),

    PERMISSION_FAILED_FOR_STORAGE("require permission failed for storage!please allow storage permission for your app"),
    PHOTO_UNSELECTED("photo unselected");





    private var exception:Throwable = Exception("No Exception")


    fun setTrace(trace:Throwable){
        exception = trace
    }

    fun getName():String{
        return this.name
    }
}
