/*
 * Sends the content of a WebView to the Android print framework, which can print it or save it as
 * a PDF. doPrint picks a job name, builds A4 print attributes once, and gets a print adapter from
 * the WebView. It wraps that adapter in a PrintAdapterWrapper with the callback from
 * setPrintCallback and hands it to the system PrintManager. Set the callback before calling
 * doPrint, or the wrapper gets null.
 */
package com.zoho.creator.ui.page

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.webkit.WebView

import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.zml.android.util.PrintCallback

@TargetApi(Build.VERSION_CODES.KITKAT)
class PrintOrPDFHelper(activity: ZCBaseActivity, private val webView: WebView?) {

    /**
     * The print job name. Default job name is app name. Used while doing print.
     */
    private var jobName: String? = null

    /**
     * The file name to be generated.
     */
    private var fileNameWithoutExtension: String? = null

    private var context: Context? = activity.primaryBaseContext
    private var printAttributes: PrintAttributes? = null
    private var printCallback: PrintCallback? = null

    fun setPrintCallback(printCallback: PrintCallback?) {
        this.printCallback = printCallback
    }

    fun doPrint(forceRenameFileOrJobName: Boolean) {
        // The name is replaced with a timestamp only when one was already set, so a null name
        // stays null even when renaming is forced.
        if (forceRenameFileOrJobName && fileNameWithoutExtension != null) {
            fileNameWithoutExtension = System.currentTimeMillis().toString()
        }

        // With no job name set, the app name string is used for both the job name and the WebView
        // document name.
        val jobNameFroPrintOrPDF = jobName ?: context!!.getString(R.string.ui_label_appname)

        // Built once with ISO A4 and reused by later doPrint calls.
        if (printAttributes == null) {
            val builder = PrintAttributes.Builder()
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            printAttributes = builder.build()
        }

        val printAdapter: PrintDocumentAdapter
        // On Lollipop and later the adapter takes the job name as the document name; older
        // versions use the no-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webView!!.createPrintDocumentAdapter(jobNameFroPrintOrPDF)
        } else {
            printAdapter = webView!!.createPrintDocumentAdapter()
        }
        val printDocAdapterWrapper = PrintAdapterWrapper(printAdapter, printCallback)

        // Needs a non-null context taken from the activity's primaryBaseContext, or this throws.
        val printManager = context!!.getSystemService(Context.PRINT_SERVICE) as PrintManager
        printManager.print(jobNameFroPrintOrPDF, printDocAdapterWrapper, printAttributes)
    }

}
