/*
 * Shows each page of a PdfRenderer as an image row in a RecyclerView, with one item per page.
 * Binding opens the page at the row's position and renders it into a bitmap. The bitmap is taken
 * from the row's ImageView, or else newly created at a size derived from the screen. The page is
 * then closed. PdfRenderer allows only one open page at a time, so each bind must close its page
 * before the next one opens. The init block reads the density and the bitmap size once.
 */
package com.zoho.creator.customviews.filepreview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.pdf.PdfRenderer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.zoho.creator.library.R

class PdfPreviewAdapter(private val context: Context, private val pdfRenderer: PdfRenderer) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val deviceScale: Float
    private val newPageWidth: Int
    private val newPageHeight: Int
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.zc_library_pdf_preview_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return pdfRenderer.pageCount
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val page: PdfRenderer.Page = pdfRenderer.openPage(position)
        val imageView: ImageView = viewHolder.imageView
        val bitmap: Bitmap = createBitmapIfRequired(imageView, page)
        // With no clip or transform, the page is scaled to fill the whole bitmap, so the row shape
        // follows the bitmap size rather than the page's own proportions.
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        viewHolder.imageView.setImageBitmap(bitmap)
        // Only the first page gets top padding, so every page is separated by a single 8 dp gap;
        // at density 2.0 that is 16 px.
        if (position == 0) {
            viewHolder.itemView.setPadding(0, (8 * deviceScale).toInt(), 0, (8 * deviceScale).toInt())
        } else {
            viewHolder.itemView.setPadding(0, 0, 0, (8 * deviceScale).toInt())
        }
        page.close()
    }

    /**
     * Reuses the recycled row's bitmap to avoid allocating one per bind. It erases the bitmap to
     * white so that neither the previous page's pixels nor transparent page areas show through.
     */
    private fun createBitmapIfRequired(imageView: ImageView, page: PdfRenderer.Page): Bitmap {
        var bitmap: Bitmap? = null
        if (imageView.drawable is BitmapDrawable) {
            bitmap = (imageView.drawable as BitmapDrawable).bitmap
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(newPageWidth, newPageHeight, Bitmap.Config.ARGB_8888)
        }
        if (bitmap != null) {
            bitmap.eraseColor(Color.WHITE)
        }
        return bitmap!!
    }

    private class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView

        init {
            imageView = view.findViewById(R.id.list_item_imageview)
        }
    }

    init {
        deviceScale = context.resources.displayMetrics.density
        // Example: a 1080 x 2400 screen gives 1080 * 0.955 = 1031 and 2400 * 0.84 = 2016 pixels.
        newPageWidth = (context.resources.displayMetrics.widthPixels * 0.955).toInt()
        newPageHeight = (context.resources.displayMetrics.heightPixels * 0.840f).toInt()
    }
}
