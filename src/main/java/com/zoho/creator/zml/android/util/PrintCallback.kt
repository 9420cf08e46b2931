/*
 * Two callbacks, with no arguments or result, bracketing a print job.
 */
package com.zoho.creator.zml.android.util

/**
 * Told when a print job of a page starts and when it finishes.
 */
interface PrintCallback {
    fun onPrintStart()

    fun onPrintFinish()
}
