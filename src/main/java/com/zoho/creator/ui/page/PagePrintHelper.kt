/*
 * Prints a page component or exports it as PDF in two calls. loadComponentForPrintPDFAction must
 * run first: it caches a PAGE's HTML or creates and loads a PrintSupportedZMLHelper for a
 * ZML_PAGE. doPrintPDFAction then reads that cached state and marks the fragment for refresh. A
 * ZML page is drawn into an invisible container on the activity's content and printed by the
 * helper after a delay. Any other type renders the cached HTML in an off-screen WebView and sends
 * it to the system PrintManager once the page finishes loading.
 */
package com.zoho.creator.ui.page

import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.utils.ZOHOCreatorPageUtil
import com.zoho.creator.ui.base.ComponentPrintHelper
import com.zoho.creator.ui.base.PrintPDFActionParams
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCCustomWebViewClient
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper
import com.zoho.creator.zml.android.util.PrintCallback

class PagePrintHelper(activity: ZCBaseActivity, fragment: Fragment) :
    ComponentPrintHelper(activity, fragment) {
    /**
     * Set only when a ZML_PAGE is loaded; the ZML print path dereferences it with !!, so the load
     * step must come first for those pages.
     */
    private var zmlHelper: PrintSupportedZMLHelper? = null
    /**
     * Holds the PAGE HTML from the load step; the non-ZML print path renders whatever is stored
     * here.
     */
    private var htmlContent = ""

    override suspend fun loadComponentForPrintPDFAction(component: ZCComponent) {
        // Other component types load nothing and leave both fields as they were.
        when (component.type) {
            ZCComponentType.PAGE -> {
                val htmlView = ZOHOCreatorPageUtil.getHtmlView(component)
                htmlContent = htmlView.htmlContent
            }

            ZCComponentType.ZML_PAGE -> {
                zmlHelper = PrintSupportedZMLHelper(activity, component)
                zmlHelper!!.loadZMLPage()
            }

            else -> {
            }
        }
    }

    override fun doPrintPDFAction(
        zcComponent: ZCComponent, printPDFActionParams: PrintPDFActionParams?,
        dialog: ProgressDialog?,
    ) {
        // Without action parameters nothing is printed and the fragment is not marked.
        val actionParams = printPDFActionParams ?: return
        val componentType = zcComponent.type
        val isComponentReloaded = actionParams.isReloadFormAfterPrint
        // Mark the fragment to be refreshed after printing
        val formModuleUiHelper = ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java)
        // A form fragment is refreshed after printing only if isReloadFormAfterPrint is set; any
        // other ZCFragment is always marked, and a fragment that is not a ZCFragment is left
        // alone.
        if (formModuleUiHelper != null && formModuleUiHelper.isFormFragment(fragment)) {
            (fragment as ZCFragment).refreshAfterPrint = isComponentReloaded
        } else if (fragment is ZCFragment) {
            (fragment as ZCFragment).refreshAfterPrint = true
        }
        if (componentType == ZCComponentType.ZML_PAGE) {
            // The container gets MATCH_PARENT width (-1), a height of 1 and alpha 0, and sits at
            // index 0, so it is laid out with the screen's width but is not seen.
            val printContainer = FrameLayout(activity)
            val frameContainer =
                activity.findViewById<View>(android.R.id.content) as? ViewGroup
            if (frameContainer != null) {
                frameContainer.addView(printContainer, 0, ViewGroup.LayoutParams(-1, 1))
            } else {
                // If the content view cannot be cast to a ViewGroup, the container is attached
                // with addContentView instead.
                activity.addContentView(printContainer, ViewGroup.LayoutParams(-1, 1))
            }
            printContainer.visibility = View.VISIBLE
            printContainer.alpha = 0f
            val printZmlView =
                zmlHelper!!.getZMLPageView(activity, zmlHelper!!.zmlPage)
            // The helper is told it is printing from a page before the view is printed.
            zmlHelper!!.setFromPagePrint(true)
            printContainer.addView(printZmlView)
            val printCallback: PrintCallback = object : PrintCallback {
                override fun onPrintFinish() {
                    // On finish the temporary container is removed from its parent, and for a
                    // SAME_WINDOW action the activity is also closed.
                    val parent = printContainer.parent
                    if (parent is ViewGroup) {
                        parent.removeView(printContainer)
                    }
                    if (ZCOpenUrl.WindowType.SAME_WINDOW
                        == actionParams.windowType
                    ) {
                        activity.finish()
                    }
                }

                override fun onPrintStart() {}
            }

            // Printing is posted on the view with a 1000 ms delay after the view is added; the
            // last argument is true only when the action is exactly "print".
            printZmlView?.postDelayed({
                zmlHelper!!.printZMLPage(
                    printZmlView,
                    printCallback,
                    dialog,
                    "print" == actionParams.action,
                )
            }, 1000)
        } else {

            val webView = WebView(activity)
            // MATCH_PARENT width and WRAP_CONTENT height; this WebView is never added to the view
            // hierarchy.
            webView.layoutParams = ViewGroup.LayoutParams(-1, -2)
            webView.webViewClient =
                object :
                    ZCCustomWebViewClient(zcComponent.zcApp) {
                    // The print job is created only after loading finishes, so the adapter works
                    // from the rendered HTML.
                    override fun onPageFinished(view: WebView, url: String) {
                        val printManager =
                            activity.getPrimaryBaseContext()
                                .getSystemService(Context.PRINT_SERVICE) as PrintManager
                        var printDocumentAdapter: PrintDocumentAdapter
                        // From API 21 the document is named by the given filename, or by the app
                        // name when the filename is empty.
                        if (Build.VERSION.SDK_INT >= 21) {
                            printDocumentAdapter = webView.createPrintDocumentAdapter(
                                if (!TextUtils.isEmpty(actionParams.filename)) actionParams.filename
                                else activity.getString(com.zoho.creator.ui.base.R.string.ui_label_appname)
                            )
                        } else {
                            printDocumentAdapter =
                                webView.createPrintDocumentAdapter()
                        }
                        val printAttributeBuilder =
                            PrintAttributes.Builder()
                        // The page size comes from getMediaSize applied to the requested PDF size
                        // and orientation.
                        printAttributeBuilder.setMediaSize(
                            getMediaSize(
                                actionParams.pdfSize,
                                actionParams.orientation
                            )
                        )
                        val jobName = activity.getString(com.zoho.creator.ui.base.R.string.ui_label_appname)
                        // If the activity is already finishing, no print job is started.
                        if (!activity.isFinishing) {
                            printManager.print(
                                jobName, printDocumentAdapter, printAttributeBuilder
                                    .build()
                            )
                        }
                    }
                }
            // The creator live URL is the base URL, so relative links in the HTML resolve against
            // it; no history URL is given.
            webView.loadDataWithBaseURL(
                ZCPageUtil.getCreatorLiveUrl(), htmlContent,
                "text/HTML", "UTF-8", null
            )
        }
    }
}
