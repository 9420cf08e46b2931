/*
 * Hands a file on disk to Android's print framework unchanged. The framework calls onStart, then
 * onLayout (possibly more than once), then onWrite, then onFinish; start and finish are passed on
 * to the optional PrintCallback. Layout describes one document named mFileName, and write streams
 * the bytes of mFilePath into the destination in 16 KB chunks.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log

import com.zoho.creator.zml.android.util.PrintCallback

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class ZCPrintDocumentAdapterNew(context: Context, private var mFileName: String, private var mFilePath: String, private var mPrintCallback: PrintCallback?) : PrintDocumentAdapter() {

    override fun onStart() {
        super.onStart()
        mPrintCallback?.onPrintStart()
    }

    override fun onLayout(oldAttributes: PrintAttributes, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal, callback: PrintDocumentAdapter.LayoutResultCallback, extras: Bundle) {

        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
        } else
        {
            // Page count stays unknown because the file is copied as-is and never parsed.
            val info = PrintDocumentInfo.Builder(mFileName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build()
            callback.onLayoutFinished(info, newAttributes == oldAttributes)
        }

    }

    // Copies the file at mFilePath into the print destination
    override fun onWrite(ranges: Array<PageRange>, descriptor: ParcelFileDescriptor, signal: CancellationSignal, callback: PrintDocumentAdapter.WriteResultCallback) {

        var input: FileInputStream? = null
        var output: FileOutputStream? = null

        try {

            input = FileInputStream(mFilePath)
            output = FileOutputStream(descriptor.fileDescriptor)

            val buf = ByteArray(1024 * 16)
            var bytesRead = input.read(buf)

            // The loop ends at end of stream, where read returns -1, or once cancellation is seen;
            // a partial copy is then reported as cancelled.
            while (bytesRead >= 0 && !signal.isCanceled) {

                output.write(buf, 0, bytesRead)
                bytesRead = input.read(buf)

            }

            if (signal.isCanceled) {
                callback.onWriteCancelled()
            } else {
                // The requested ranges are ignored because the whole file was copied.
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }

        } catch (e: Throwable) {
            // Any failure, such as no file existing at mFilePath, lands here, and the message
            // passed on may be null.
            callback.onWriteFailed(e.message)
            Log.e("Print Adapter", e.message ?: "")
        } finally {
            closeStreams(input, output)
        }
    }

    /**
     * Either stream may be null if opening failed before it was created.
     */
    private fun closeStreams(input: FileInputStream?, output: FileOutputStream?) {

        try {
            input?.close()
            output?.close()
        } catch (e: IOException) {
            Log.e("Print Adapter", e.message ?: "")
        }
    }

    override fun onFinish() {
        super.onFinish()
        mPrintCallback?.onPrintFinish()
    }

}
