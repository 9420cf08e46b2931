/*
 * An abstract base for loading a component and printing it as a PDF, bound to an activity and an
 * optional fragment. Subclasses supply the suspend loader and the print step. A blocking wrapper
 * lets callers outside coroutines run the loader. getMediaSize maps a paper-size name and an
 * orientation string to an Android print media size.
 */
package com.zoho.creator.ui.base

import android.app.ProgressDialog
import android.print.PrintAttributes

import androidx.fragment.app.Fragment

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent

import java.util.Locale

import kotlinx.coroutines.runBlocking

abstract class ComponentPrintHelper(
    @JvmField val activity: ZCBaseActivity,
    @JvmField val fragment: Fragment?
) {

    @Throws(ZCException::class, CloneNotSupportedException::class)
    abstract suspend fun loadComponentForPrintPDFAction(zcComponent: ZCComponent)

    abstract fun doPrintPDFAction(
        zcComponent: ZCComponent,
        tempPrintPDFActionParams: PrintPDFActionParams?,
        progressDialog: ProgressDialog?
    )

    @Throws(ZCException::class, CloneNotSupportedException::class)
    fun loadComponentForPrintPDFActionSync(zcComponent: ZCComponent) {
        // runBlocking holds the calling thread until the suspend load finishes, and any exception
        // thrown inside reaches the caller.
        runBlocking {
            loadComponentForPrintPDFAction(zcComponent)
        }
    }

    protected fun getMediaSize(paperSize: String?, orientation: String?): PrintAttributes.MediaSize {
        return when {
            paperSize != null && paperSize.isNotEmpty() -> {
                // Matching is case-sensitive, so "a4", an unknown name, null or empty all give
                // Letter.
                when (paperSize) {
                    "A4" -> getMediaSizeWithOrientation(
                        PrintAttributes.MediaSize.ISO_A4,
                        orientation
                    )
                    "Legal" -> getMediaSizeWithOrientation(
                        PrintAttributes.MediaSize.NA_LEGAL,
                        orientation
                    )
                    "Executive" -> getMediaSizeWithOrientation(
                        PrintAttributes.MediaSize.JIS_EXEC,
                        orientation
                    )
                    else -> getMediaSizeWithOrientation(
                        PrintAttributes.MediaSize.NA_LETTER,
                        orientation
                    )
                }
            }
            else -> {
                getMediaSizeWithOrientation(
                    PrintAttributes.MediaSize.NA_LETTER,
                    orientation
                )
            }
        }
    }

    private fun getMediaSizeWithOrientation(
        mediaSize: PrintAttributes.MediaSize,
        orientation: String?
    ): PrintAttributes.MediaSize {
        return when {
            orientation != null && orientation.isNotEmpty() -> {
                // Orientation is lowercased before matching, so "Landscape" rotates the size. Any
                // other value, such as "auto", keeps the size unchanged.
                when (orientation.lowercase(Locale.getDefault())) {
                    "landscape" -> mediaSize.asLandscape()
                    "portrait" -> mediaSize.asPortrait()
                    else -> mediaSize
                }
            }
            else -> mediaSize
        }
    }
}
