/*
 * Renders a ZMLElementLayout into a PDF for Android printing by drawing its internal children, in
 * order, onto fixed-size pages. onLayout must run before onWrite: it creates the
 * PrintedPdfDocument and sets the page size, the scale ratio, the margin and the page count that
 * onWrite relies on. onWrite moves down the children, and a child taller than a page continues
 * onto the next page through the restY offset. drawView positions each real View on the canvas and
 * recurses into VirtualLayout children. onStart and onFinish only forward to printCallback.
 */
package com.zoho.creator.zml.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import android.view.View
import android.view.ViewGroup
import com.zoho.creator.zml.android.R
import com.zoho.creator.zml.android.util.IView
import com.zoho.creator.zml.android.util.PrintCallback
import com.zoho.creator.zml.android.util.SizeSpec
import com.zoho.creator.zml.android.util.ZMLUtil
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.ceil

class PagePrintAdapter(private val mContext: Context, private val rootView: ZMLElementLayout, private val isCardView: Boolean) : PrintDocumentAdapter() {

    // Fraction of the page width kept free as margin
    private val pageMargin: Float = 0.06f
    /**
     * Uses leftMargin for both the top and bottom margin, so the value is only meaningful after
     * onLayout has set leftMargin.
     */
    private val pageHeightWithoutMargin: Int get() = pageHeight - (leftMargin * 2)
    private var leftMargin: Int = 0

    /**
     * Scale from root-view pixels to page pixels. It is capped at 1 so content is shrunk to fit
     * but never enlarged.
     */
    private var printWidthRatio: Float = 1f
    private var totalPages: Int = 1
    private var pageWidth: Int = 0
    private var pageHeight: Int = 0

    private var mPdfDocument: PrintedPdfDocument? = null
    var printCallback: PrintCallback? = null
    companion object
    {
        private const val PRINT_JOBNAME = "Print"
    }

    var printJobName: String = PRINT_JOBNAME
    /**
     * One stroke paint is shared by the card borders and the divider lines.
     */
    private val dividerPaint: Paint by lazy {
        Paint().apply {
            style = Paint.Style.STROKE
        }
    }

    override fun onLayout(oldAttributes: PrintAttributes,
                          newAttributes: PrintAttributes,
                          cancellationSignal: CancellationSignal,
                          callback: LayoutResultCallback,
                          extras: Bundle) {
        mPdfDocument = PrintedPdfDocument(mContext, newAttributes)
        // Integer division truncates mils to whole inches, and each inch becomes the device scale
        // times 32, truncated; for example, 8267 mils with a factor of 64 gives 8 * 64 = 512.
        pageHeight = (newAttributes.mediaSize!!.heightMils / 1000) * (ZMLUtil.getDeviceScale() * 32f).toInt()
        pageWidth = (newAttributes.mediaSize!!.widthMils / 1000) * (ZMLUtil.getDeviceScale() * 32f).toInt()
        // Fits the root width into the page width minus 6%; for example, with a 512 page and a
        // 1080 root, (512 - 30.72) / 1080 ≈ 0.4456.
        printWidthRatio = (pageWidth - pageMargin * pageWidth) / rootView.measuredWidth
        if (printWidthRatio > 1f) {
            printWidthRatio = 1f
        }
        // Centers the scaled content horizontally; in the example, (512 - 481.28) truncates to 30,
        // and 30 / 2 gives a 15 margin.
        leftMargin = ((pageWidth - rootView.measuredWidth * printWidthRatio).toInt() / 2)
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        totalPages = getTotalPages()
        if (totalPages > 0) {
            val info = PrintDocumentInfo.Builder(printJobName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(totalPages)
                    .build()

            callback.onLayoutFinished(info, true)
        } else {
            callback.onLayoutFailed("Page count is zero.")
        }
    }

    override fun onWrite(pages: Array<PageRange>,
                         destination: ParcelFileDescriptor,
                         cancellationSignal: CancellationSignal,
                         callback: WriteResultCallback) {

        // The document is missing when onLayout has not run or an earlier write was cancelled.
        if (mPdfDocument == null) {
            callback.onWriteCancelled()
            return
        }

        // Cancelling discards the document, so another write needs a new onLayout first.
        if (cancellationSignal.isCanceled) {
            mPdfDocument?.close()
            mPdfDocument = null
            callback.onWriteCancelled()
            return
        }

        // The local pageHeight is the content height in page units, and the local pageWidth is in
        // root units for clipping and dividers. The PDF page itself uses the fields through this.
        val pageHeight = pageHeightWithoutMargin
        val pageWidth = rootView.measuredWidth.toFloat()
        val childCount = rootView.internalChildCount

        val sizeSpec = SizeSpec(0, 0)
        // lastChildHeight holds the page-unit height used on earlier pages, and restY holds the
        // root-unit height already drawn of a child that is split across pages.
        var lastChildHeight = 0
        var restY = 0
        var nextChildIndexToDraw = 0
        for (i in 0 until totalPages) {
            val page = mPdfDocument?.startPage(PdfDocument.PageInfo.Builder(this.pageWidth, this.pageHeight, i).create())
            val canvas = page!!.canvas
            canvas.save()
            canvas.translate(leftMargin.toFloat(), leftMargin.toFloat())
            // The translate, then scale, then clip order means later drawing uses root-view
            // coordinates, clipped to the content height converted back into root units.
            canvas.scale(printWidthRatio, printWidthRatio, 0f, 0f)
            canvas.clipRect(0f, 0f, pageWidth, pageHeight / printWidthRatio)
            // The top divider is drawn only when the page begins with a fresh child rather than
            // the rest of a split one.
            if (!isCardView && restY == 0) {
                canvas.drawLine(0f, 0f, pageWidth, 0f, dividerPaint)
            }
            var currentY = 0
            for (j in nextChildIndexToDraw until childCount) {
                val child = rootView.getInternalChildAt(j)
                VirtualLayout.getMeasuredSize(child, sizeSpec)
                val layoutParams = VirtualLayout.getChildLayoutParams(child, true) as ViewGroup.MarginLayoutParams
                val childHeight = sizeSpec.height + layoutParams.topMargin + layoutParams.bottomMargin

                // The height still to draw in page units: the child plus its margins, minus the
                // part already printed.
                val viewHeight = if (restY > 0) {
                    ((childHeight - restY) * printWidthRatio).toInt()
                } else {
                    (childHeight * printWidthRatio).toInt()
                }
                // A child that fits a page but not the space left on this one moves to the next
                // page. Children taller than a page are split instead.
                if ((currentY + viewHeight >= pageHeight) && viewHeight <= pageHeight) {
                    break
                }
                if (viewHeight > pageHeight) { //***** View child is larger than page-height
                    drawView(canvas, child, lastChildHeight / printWidthRatio, restY)
                    if (!isCardView) {
                        drawLeftRightDividers(canvas, currentY / printWidthRatio, pageWidth, sizeSpec.height.toFloat())
                    }
                    // This fills the rest of the page; for example, with pageHeight 700, currentY
                    // 200 and ratio 0.5, restY grows by 1000 root pixels.
                    val viewRestHeight = pageHeight - currentY
                    restY += (viewRestHeight / printWidthRatio).toInt()
                    currentY += viewRestHeight
                    break
                } else {
                    drawView(canvas, child, lastChildHeight / printWidthRatio, restY)
                    if (!isCardView) {
                        drawLeftRightDividers(canvas, currentY / printWidthRatio, pageWidth, sizeSpec.height - restY.toFloat())
                    }
                    // The child is finished, so the split offset resets and the next page resumes
                    // after it.
                    restY = 0
                    currentY += viewHeight
                    nextChildIndexToDraw = j + 1
                }
            }
            // Accumulates the page-unit offset that drawView converts to root units, so children
            // on later pages move up by everything already printed.
            lastChildHeight += currentY
            canvas.restore()
            mPdfDocument?.finishPage(page)
        }
        try {
            mPdfDocument?.writeTo(FileOutputStream(destination.fileDescriptor))
        } catch (e: IOException) {
            callback.onWriteFailed(e.toString())
            return
        }

        // Reports one range from page 0 to the end of the first requested range, or to 1 when
        // pages is empty.
        callback.onWriteFinished(computeWrittenPages(pages))


    }

    /**
     * Draws vertical lines at the left and right content edges, spanning the given height from
     * currentY.
     */
    private fun drawLeftRightDividers(canvas: Canvas, currentY: Float, pageWidth: Float, sizeSpec: Float) {
        canvas.drawLine(0f, currentY, 0f, currentY + sizeSpec, dividerPaint)
        canvas.drawLine(pageWidth, currentY, pageWidth, currentY + sizeSpec, dividerPaint)
    }

    /**
     * For a split child, it shifts up by the height already drawn and ignores view.top. Otherwise
     * it places the view at its top minus the earlier pages' offset. A VirtualLayout passes the
     * same offsets on to each of its children.
     */
    private fun drawView(canvas: Canvas, view: IView, currentY: Float, heightDrawnFromLastChild: Int) {
        if (view is View) {
            canvas.save()
            if (heightDrawnFromLastChild > 0) {
                canvas.translate(view.left.toFloat(), -heightDrawnFromLastChild.toFloat())
            } else {
                canvas.translate(view.left.toFloat(), view.top - currentY)
            }
            view.draw(canvas)
            if (isCardView && view.id != R.id.elementTitle) {
                // The card border sits one stroke width outside the view bounds, and the title
                // element gets none.
                canvas.drawRect(0 - dividerPaint.strokeWidth, 0 - dividerPaint.strokeWidth, view.width.toFloat() + dividerPaint.strokeWidth, view.height.toFloat() + dividerPaint.strokeWidth, dividerPaint)
            }
            canvas.restore()
        } else if (view is VirtualLayout) {
            val childCount = view.internalChildCount
            for (i in 0 until childCount) {
                drawView(canvas, view.getInternalChildAt(i), currentY, heightDrawnFromLastChild)
            }
        }
    }

    private fun computeWrittenPages(pages: Array<PageRange>): Array<PageRange?> {
        var endPage = 1
        for (page in pages) {
            endPage = pages[0].end
        }
        return arrayOf(PageRange(0, endPage))
    }

    /**
     * Simulates the onWrite pagination in page units. For example, with pageHeight 700 and
     * children of 300 and 500: 300 fits, 800 overflows, the 500 child starts page 2, and 500
     * remains.
     */
    private fun getTotalPages(): Int {
        val pageHeight = pageHeightWithoutMargin
        var pageCount = 1
        var remainingHeight = 0
        val sizeSpec = SizeSpec(0, 0)
        val childCount = rootView.internalChildCount
        for (i in 0 until childCount) {
            val child = rootView.getInternalChildAt(i)
            VirtualLayout.getMeasuredSize(child, sizeSpec)
            val layoutParams = VirtualLayout.getChildLayoutParams(child, true) as ViewGroup.MarginLayoutParams
            val childHeight = ((sizeSpec.height + layoutParams.topMargin + layoutParams.bottomMargin) * printWidthRatio).toInt()
            remainingHeight += childHeight
            if (remainingHeight < pageHeight) {
                continue
            }
            if (childHeight < pageHeight) {
                pageCount++
                remainingHeight = childHeight
            } else {
                // A tall child that starts below content on the current page fills that page
                // first; for example, with 200 used and a 1500 child, 1000 is left, so 1000 / 700
                // + 1 = 2 pages are added and 300 remains.
                if (remainingHeight - childHeight > 0) {
                    val viewRestHeight = childHeight - (pageHeight - (remainingHeight - childHeight))
                    pageCount += (viewRestHeight / pageHeight) + 1
                    remainingHeight = viewRestHeight % pageHeight
                } else {
                    // A tall child at the top of a page; for example, 1500 / 700 gives a ceiling
                    // of 3, so 2 pages are added.
                    pageCount += (ceil(childHeight.toFloat() / pageHeight) - 1).toInt()
                    remainingHeight = childHeight % pageHeight
                }
            }
        }
        return pageCount
    }

    override fun onFinish() {
        super.onFinish()
        printCallback?.onPrintFinish()
    }

    override fun onStart() {
        super.onStart()
        printCallback?.onPrintStart()
    }

}
