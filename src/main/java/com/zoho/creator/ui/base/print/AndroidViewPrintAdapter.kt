/*
 * Prints an Android view as a PDF by laying it out off screen, cutting its height into page-sized
 * slices and drawing each slice, scaled, onto a PrintedPdfDocument page. onLayout waits one second
 * and asks printCallback for the view. performViewAfterReady then measures the view, fills
 * pageDataList through constructPageDataList and reports the page count. The slicing walks the
 * view tree with two shared Points, in unscaled view pixels: startPoint.y is the top of the open
 * page and endPoint.y is the lowest content bottom accepted so far; bisectView turns them into a
 * scaled PageData. onWrite reads pageInfo, rootView and pageDataList, so it needs a finished
 * layout pass, and it redraws the whole view once per page under a clip and an offset, with an
 * optional "n of total" label in a band at the page top.
 */
package com.zoho.creator.ui.base.print

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableRow

import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCCustomTextView

import java.io.FileOutputStream
import java.io.IOException

/**
 * printCallback supplies the view to print and is told when printing starts and finishes; fileName
 * names the print job.
 */
class AndroidViewPrintAdapter(private val mActivity: ZCBaseActivity,
        private val printCallback: PrintAdapterCallback,
        private val fileName : String?) : PrintDocumentAdapter() {

    companion object {
        // Pixels per inch (before device density) used to size the pdf page
        private const val defaultDpi = 32f
    }
    /**
     * Replaced on every layout and every write, and set to null when a write is cancelled; onWrite
     * cancels while it is null.
     */
    private var mPdfDocument: PrintedPdfDocument? = null
    private var mPrintAttributes: PrintAttributes? = null
    /**
     * Multiplied by defaultDpi to give page pixels per inch, e.g. density 2 gives 64 pixels per
     * inch.
     */
    private val deviceScale = mActivity.resources.displayMetrics.density
    /**
     * Assigned only when printCallback reports the view ready, and read by the slicing methods and
     * onWrite afterwards.
     */
    lateinit var rootView: View

    /**
     * One entry per printed page, in page order; cleared at the start of each layout pass.
     */
    private var pageDataList : MutableList<PageData> = ArrayList()
    private val display= mActivity.windowManager.defaultDisplay
    /**
     * Built by constructPageDataList; the slicing methods and onWrite read it with !!, so they
     * rely on that call having run.
     */
    private var pageInfo : PageInfo? = null
    /**
     * Created during layout only when isPageNumberShown is set; its measured height is the band
     * reserved at each page top.
     */
    private var pageNumberTextView : ZCCustomTextView? = null
    private var isPageNumberShown = false

    /**
     * Takes effect at the next layout, because the label view is created there.
     */
    fun setPageNumberShown(isPageNumberShown : Boolean) {
        this.isPageNumberShown = isPageNumberShown
    }
    class SizeSpec(var width : Int, var height : Int)
    /**
     * pageSize is the PDF page in page pixels, widthRatio is the scale from view pixels to page
     * pixels, and pageSizeM is the content area of one page in view pixels.
     */
    class PageInfo(val pageSize: SizeSpec, val widthRatio: Float, textHeight  :Float, val pageSizeM :SizeSpec)
    /**
     * drawRect holds one page's slice in scaled page pixels; its top and height drive the clip and
     * offset in onWrite.
     */
    class PageData(val drawRect: Rect)

    override fun onLayout(oldAttributes: PrintAttributes, newAttributes: PrintAttributes,
                            cancellationSignal: CancellationSignal, callback: PrintDocumentAdapter.LayoutResultCallback,
                            extras: Bundle) {
        mPdfDocument = PrintedPdfDocument(mActivity, newAttributes)
        mPrintAttributes = newAttributes
        /**
         * The Handler is bound to the calling thread's looper, so the view is requested one second
         * later on that thread, and the layout result reaches the framework only through callback.
         */
        Handler().postDelayed({
            printCallback.getPrintView(object :PrintViewReadyCallback{
                override fun onViewReady(view: View) {
                    rootView = view
                    performViewAfterReady(oldAttributes, newAttributes, cancellationSignal, callback)
                }
            })
        }, 1000)
    }

    fun performViewAfterReady(oldAttributes: PrintAttributes, newAttributes: PrintAttributes,
                            cancellationSignal: CancellationSignal, callback: PrintDocumentAdapter.LayoutResultCallback) {
        // heightMils / 1000 is integer division, so only whole inches count: A4 (8267 x 11692
        // mils) at density 2 gives 8 * 64 = 512 by 11 * 64 = 704 pixels.
        val availableHeight = (newAttributes.mediaSize!!.heightMils / 1000 * (deviceScale * defaultDpi)).toInt()
        val availableWidth = (newAttributes.mediaSize!!.widthMils / 1000 * (deviceScale * defaultDpi)).toInt()
        if(isPageNumberShown){
            pageNumberTextView = PrintAdapterUtil.getPageNumberView(mActivity)
        }
        // Cancellation is checked both before and after the slicing, which can walk a large view
        // tree.
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        pageDataList.clear()
        constructPageDataList(availableWidth, availableHeight)
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        // An empty page list fails the layout instead of reporting a document with zero pages.
        if (pageDataList.isNotEmpty()) {
            val printDocumentInfoBuilder = PrintDocumentInfo.Builder(getFileName())
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageDataList.size)
            val printDocumentInfo = printDocumentInfoBuilder.build()
            // true marks the layout as changed, so the framework follows with onWrite.
            callback.onLayoutFinished(printDocumentInfo, true)
        } else {
            callback.onLayoutFailed("Page count is zero.")
        }
    }

    override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal,
                            callback: PrintDocumentAdapter.WriteResultCallback) {
        val oldPdfDocument = mPdfDocument
        val printAttributes = mPrintAttributes
        if (oldPdfDocument == null || printAttributes == null) {
            callback.onWriteCancelled()
            return
        }
        // Each write starts on an empty document so pages from an earlier write are not repeated.
        oldPdfDocument.close()
        val pdfDocument = PrintedPdfDocument(mActivity, printAttributes)
        mPdfDocument = pdfDocument
        if (cancellationSignal.isCanceled) {
            pdfDocument.close()
            mPdfDocument = null
            callback.onWriteCancelled()
            return
        }

        // Relies on the layout pass having built pageInfo; the page size passed to startPage is
        // the full available size.
        val pageInfo = pageInfo!!
        val zoomFactor = pageInfo.widthRatio
        // 0 when no label view exists, so no band is reserved.
        val pageHeight =pageNumberTextView?.measuredHeight?:0
        // Space reserved at the top of each page for the page number
        val currentViewSpecHeight = pageHeight * zoomFactor
        for ((pageIndex, pageData) in pageDataList.withIndex()) {
            val page = pdfDocument.startPage(
                    PdfDocument.PageInfo.Builder(pageInfo.pageSize.width, pageInfo.pageSize.height,
                            pageIndex).create())
            val canvas = page.canvas
            canvas.save()
            val drawRect = pageData.drawRect
            val top = currentViewSpecHeight.toInt()
            // The clip keeps only this slice's height below the band, hiding the rest of the view
            // that is drawn in full.
            canvas.clipRect(0, top, drawRect.width(), top + drawRect.height())
            // Translating before scaling keeps the offset in page pixels; e.g. with zoom 0.474, a
            // slice starting at view y 1000 has top 474, and with a band of 19 that view row lands
            // at y 19.
            canvas.translate(0f, - pageData.drawRect.top.toFloat() + currentViewSpecHeight)
            canvas.scale(zoomFactor, zoomFactor, 0f, 0f)
            rootView.draw(canvas)
            canvas.restore()
            // Drawn after restore, so the label is neither clipped nor shifted and sits at the
            // page top.
            drawPageNumberIfRequired(pageIndex+1, pageDataList.size, canvas, zoomFactor)
            pdfDocument.finishPage(page)
        }
        // A cancel during drawing ends the write before anything goes to destination.
        if (cancellationSignal.isCanceled) {
            callback.onWriteCancelled()
            return
        }
        try {
            val fd = destination.fileDescriptor
            pdfDocument.writeTo(FileOutputStream(fd))
        } catch (ioe: IOException) {
            callback.onWriteFailed(ioe.toString())
            return
        }

        // Reports every laid out page, whatever range was requested.
        callback.onWriteFinished(computeWrittenPages(pages))
    }

    private fun computeWrittenPages(ranges: Array<PageRange>): Array<PageRange> {
        // All laid out pages are written, so every page is reported.
        val maxPageIndex = pageDataList.size - 1
        return Array(1){PageRange(0, maxPageIndex)}
    }

    @SuppressLint("SetTextI18n")
    private fun drawPageNumberIfRequired(pageNumber: Int, totalPages : Int, canvas: Canvas, zoomFactor: Float) {
        val pageNumberTextView = pageNumberTextView
        if(isPageNumberShown && pageNumberTextView != null){
            canvas.save()
            // Scaling the label by the same zoom makes its printed height match the band reserved
            // in onWrite.
            canvas.scale(zoomFactor, zoomFactor, 0f, 0f)
            pageNumberTextView.text = "$pageNumber ${mActivity.resources.getString(R.string.ui_label_of)} $totalPages"
            val displayWidth = display.width
            // Same width spec as in constructPageDataList; height mode 0 is UNSPECIFIED, so the
            // label takes its natural height.
            pageNumberTextView.measure(View.MeasureSpec.makeMeasureSpec(displayWidth,
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, 0))
            pageNumberTextView.layout(0, 0, pageNumberTextView.measuredWidth, pageNumberTextView.measuredHeight)
            pageNumberTextView.draw(canvas)
            canvas.restore()
        }
    }

    private fun constructPageDataList(availableWidth: Int, availableHeight: Int) {
        val displayWidth = display.width
        // At most the display width, with an unspecified height, so the view measures its full
        // content height.
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.AT_MOST)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0)
        rootView.measure(widthMeasureSpec, heightMeasureSpec)
        val viewWidth  = rootView.measuredWidth
        rootView.layout(0, 0, viewWidth, rootView.measuredHeight)
        val pageNumberTextView = pageNumberTextView
        if(isPageNumberShown && pageNumberTextView != null){
            pageNumberTextView.measure(View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, 0))
            pageNumberTextView.layout(0, 0, pageNumberTextView.measuredWidth, pageNumberTextView.measuredHeight)
        }
        // Capped at 1, so narrow views are never enlarged; e.g. 512 / 1080 gives 0.474.
        var zoomFactorWidth = availableWidth.toFloat() / rootView.measuredWidth.toFloat()
        if(zoomFactorWidth > 1){
            zoomFactorWidth = 1f
        }

        var zoomFactorHeight = availableHeight.toFloat() / rootView.measuredWidth.toFloat()
        if(zoomFactorHeight > 1){
            zoomFactorHeight = 1f
        }
        // The printed page keeps its full height; each content slice loses the page number band,
        // scaled the same way as the content.
        val contentHeight = availableHeight - (pageNumberTextView?.measuredHeight?: 0) *zoomFactorWidth
        // E.g. 512 x 704 pixels, a 40 pixel label and zoom 0.474 give a content height of about
        // 685 and a pageSizeM of about 1080 x 1445.
        val finalPdfPageSize = SizeSpec(availableWidth, availableHeight)
        // Page size expressed in the unscaled coordinates of the root view
        val originalPdfPageSize = SizeSpec((availableWidth/zoomFactorWidth).toInt(), (contentHeight/zoomFactorWidth).toInt())
        pageInfo = PageInfo(finalPdfPageSize, zoomFactorWidth, zoomFactorHeight, originalPdfPageSize)
        // Both points are changed in place by the slicing methods; x stays 0 throughout.
        val startPoint = Point(0, 0)
        val endPoint = Point(0, 0)
        val distanceFromTop = 0
        constructPageData(startPoint, endPoint, rootView, distanceFromTop)
        if(endPoint.y != 0){
            // Flush the remaining content into a last page
            bisectView(startPoint, endPoint, 0)
        }
    }

    override fun onStart() {
        super.onStart()
        printCallback.onPrintStart()
    }

    override fun onFinish() {
        super.onFinish()
        printCallback.onPrintFinish()
    }

    /**
     * distanceFromTop is the absolute top of the view's parent and view.bottom is relative to that
     * parent, so their sum is the view's absolute bottom. A view that fits on the open page only
     * extends the page, without looking at its children.
     */
    private fun constructPageData(startPoint: Point, endPoint: Point, view: View, distanceFromTop: Int) {
        val pageInfo = pageInfo!!
        if(isHeightOutOfCurrentPage(pageInfo.pageSizeM, startPoint, view.bottom+ distanceFromTop)) {
            val isTableRow = view is TableRow
            val isHorizontalLayout = (view is LinearLayout && view.orientation == LinearLayout.HORIZONTAL)
            // Rows are kept whole; only vertically stacked groups are split by their children
            val shouldComputeChild = !(isTableRow || isHorizontalLayout)
            if(view is ViewGroup && shouldComputeChild){
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    // Children are offset by this view's absolute top.
                    constructPageData(startPoint, endPoint, child, view.top+distanceFromTop)
                }
                return
            }
            // A leaf, table row or horizontal row that does not fit is cut by height instead of by
            // children.
            bisectHeightPartByPart(pageInfo.pageSizeM, startPoint, endPoint, distanceFromTop+view.bottom)
        } else {
            checkAndBisect(startPoint, endPoint, distanceFromTop+ view.bottom)
        }
    }

    /**
     * When the view reaches more than a page below endPoint.y, it is fed to checkAndBisect in
     * steps; e.g. with page height 1000, startPoint.y 0 and endPoint.y 300, the first step is 700
     * and fills the open page to 1000.
     */
    private fun bisectHeightPartByPart(pageSize: SizeSpec,
                                       startPoint: Point,
                                       endPoint: Point,
                                       distanceFromTop: Int) {
        if(distanceFromTop - endPoint.y > pageSize.height){
            var heightPart = 0
            var remainingViewHeight  = distanceFromTop - endPoint.y
            while (remainingViewHeight>0){
                val distanceFromStartPoint = (endPoint.y - startPoint.y)
                heightPart = pageSize.height - distanceFromStartPoint
                if(heightPart > remainingViewHeight){
                    heightPart = remainingViewHeight
                }else if(heightPart == 0){
                    // Zero means the open page is exactly full, so the next step takes a full page
                    // height.
                    heightPart = pageSize.height
                }
                // Equals endPoint.y + heightPart.
                val bisectingLimit = startPoint.y + distanceFromStartPoint + heightPart
                checkAndBisect(startPoint, endPoint, bisectingLimit)
                remainingViewHeight -= heightPart
            }
        }else {
            checkAndBisect(startPoint, endPoint, distanceFromTop)
        }
    }


    private fun isHeightOutOfCurrentPage(pageSize: SizeSpec, startPoint: Point, bottom: Int) : Boolean{
        // Strictly greater, so content exactly one page high still fits.
        return bottom - startPoint.y > pageSize.height
    }

    private fun checkAndBisect(startPoint: Point, endPoint: Point, distanceFromTop: Int){
        val pageInfo = pageInfo!!
        // Either moves endPoint.y down to the new bottom (never up) or closes the open page.
        if(!isHeightOutOfCurrentPage(pageInfo.pageSizeM, startPoint, distanceFromTop)){
            if(distanceFromTop > endPoint.y){
                endPoint.y = distanceFromTop
            }
        } else {
            bisectView(startPoint, endPoint, distanceFromTop)
        }
    }

    // Closes the current page at endPoint and starts the next one after it
    private fun bisectView(startPoint: Point, endPoint: Point, distanceFromTop: Int) {
        val pageInfo = pageInfo!!
        val pageSize = pageInfo.pageSizeM
        // E.g. startPoint.y 0, endPoint.y 1000 and ratio 0.474 give Rect(0, 0, about 512, 474);
        // the right edge is pageSizeM width scaled back to about the available width.
        val pdfPageDestStart = Point((startPoint.x * pageInfo.widthRatio).toInt(), (startPoint.y * pageInfo.widthRatio).toInt())
        val pdfPageDestEnd = Point((pageSize.width * pageInfo.widthRatio).toInt(), (endPoint.y * pageInfo.widthRatio).toInt())
        pageDataList.add(PageData(Rect(pdfPageDestStart.x, pdfPageDestStart.y, pdfPageDestEnd.x, pdfPageDestEnd.y)))
        // The next page starts just below the last accepted row, and the bottom passed in becomes
        // the pending end of that page.
        startPoint.set(startPoint.x, endPoint.y + 1)
        endPoint.set(endPoint.x, distanceFromTop)
    }


    fun getFileName() : String {
        // A null or empty fileName falls back to "print_output".
        if(fileName.isNullOrEmpty()){
            return "print_output"
        }
        return fileName!!
    }
}
