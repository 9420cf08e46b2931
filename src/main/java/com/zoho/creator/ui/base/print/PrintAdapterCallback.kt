/*
 * getPrintView answers through PrintViewReadyCallback, so the view can be built later before
 * printing goes on.
 */
package com.zoho.creator.ui.base.print

/**
 * What AndroidViewPrintAdapter asks of the screen that prints: the view to print, and the start and
 * end of the print job.
 */
interface PrintAdapterCallback {

    fun onPrintStart()

    fun getPrintView(callback: PrintViewReadyCallback)

    fun onPrintFinish()
}
