/*
 * Callback a file preview uses to say that loading has finished.
 */
package com.zoho.creator.customviews.filepreview

interface FilePreviewListener {
    /** The file is ready to be shown or played. */
    fun onLoadCompleted()
}
