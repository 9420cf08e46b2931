/*
 * Contract for a PDF preview: call getView first, place it in the layout, then pass that same view
 * and the file to startPreview.
 */
package com.zoho.creator.customviews.filepreview

import android.view.View
import java.io.File
import java.io.IOException

/**
 * Shows the pages of a PDF file in a view of its own.
 */
interface PdfPreviewHelper {
    fun getView(): View

    /** view is the one from getView. */
    @Throws(IOException::class)
    fun startPreview(view: View, file: File)
}
