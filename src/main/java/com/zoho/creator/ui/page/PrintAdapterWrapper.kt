/*
 * Wraps the web view's print adapter so the printing code never sees it directly. Layout and write
 * pass the framework's own callbacks straight through, so their results reach the print framework
 * unchanged. Only start and finish are also reported to the optional callback.
 */
package com.zoho.creator.ui.page

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter

import com.zoho.creator.zml.android.util.PrintCallback

/**
 * Passes every call on to the web view's adapter and tells the callback when the job starts and
 * finishes.
 */
internal class PrintAdapterWrapper(private val printAdapter: PrintDocumentAdapter, private val printCallback: PrintCallback?) : PrintDocumentAdapter() {

    override fun onStart() {
        printAdapter.onStart()
        // The callback hears of the start only after the wrapped adapter has started; with a null
        // callback the wrapper just passes calls on.
        printCallback?.onPrintStart()
    }

    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {
        printAdapter.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)
    }

    override fun onWrite(pages: Array<out PageRange>?, destination: ParcelFileDescriptor?, cancellationSignal: CancellationSignal?, callback: WriteResultCallback?) {
        printAdapter.onWrite(pages, destination, cancellationSignal, callback)
    }

    override fun onFinish() {
        printAdapter.onFinish()
        // The finish is reported only after the wrapped adapter has finished.
        printCallback?.onPrintFinish()
    }
}
