/*
 * Creates a full-size RecyclerView with a vertical LinearLayoutManager. Once a file arrives, it
 * opens the file read-only, wraps it in the platform PdfRenderer and hands that renderer to
 * PdfPreviewAdapter, which fills the list. The view given to startPreview must be the one from
 * getView, since it is cast to RecyclerView.
 */
package com.zoho.creator.customviews.filepreview.impl

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.customviews.filepreview.PdfPreviewAdapter
import com.zoho.creator.customviews.filepreview.PdfPreviewHelper
import java.io.File

/**
 * Lists the PDF's pages, one under another, rendered by the platform's PdfRenderer.
 */
class PdfPreviewHelperImpl(private val context: Context) : PdfPreviewHelper {

    override fun getView(): View {
        return RecyclerView(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutManager = LinearLayoutManager(context)
        }
    }

    override fun startPreview(view: View, file: File) {
        // Opening the file or the renderer can throw an IOException, for a missing file or an
        // unreadable PDF; the renderer is passed on to the adapter and not closed here.
        val renderer = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        (view as RecyclerView).adapter = PdfPreviewAdapter(context, renderer)
    }
}
