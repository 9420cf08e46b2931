/*
 * Loads a page component's ZML, builds its view, and prints it or exports it as a PDF once any
 * embedded component fragments have been created. Call loadZMLPage first, because getZMLPageView
 * and printing dereference the builder and page it stores. The public printZMLPage saves the view,
 * callback, dialog and print-or-PDF choice, then tries to print. If an embedded fragment is still
 * not in the CREATED state, the attempt stops. Fragment state changes and component-loaded events
 * later retry after a delay. isPrintStarted lets printing begin at most once per helper.
 */
package com.zoho.creator.ui.page

import android.app.ProgressDialog
import android.content.Context
import android.view.View

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorPageUtil
import com.zoho.creator.ui.base.FragmentState
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCComponentBaseFragment
import com.zoho.creator.ui.base.ZCComponentUIState
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.interfaces.EmbeddableComponentStateListener
import com.zoho.creator.zml.android.ZMLBuilderProperties
import com.zoho.creator.zml.android.ZMLPageBuilder
import com.zoho.creator.zml.android.model.ZMLPage
import com.zoho.creator.zml.android.util.PrintCallback
import com.zoho.creator.zml.android.util.ZMLException
import com.zoho.creator.zml.android.util.ZMLUtil

import java.util.ArrayList

class PrintSupportedZMLHelper(private val mActivity : ZCBaseActivity, private val zmlPageComponent : ZCComponent) : ZMLHelperImpl(mActivity,zmlPageComponent,null), EmbeddableComponentStateListener {
    private var progressDialog: ProgressDialog? = null
    /**
     * Fragments reported as created through onFragmentStateChanged. It stays null until the first
     * one arrives.
     */
    private var embedFragments: MutableList<ZCComponentBaseFragment<*>>? = null
    private var pageComponentsBuilder: ZMLPageBuilder? = null
    var zmlPage : ZMLPage? = null
        private set
    private var root: View? = null
    private var printCallback: PrintCallback? = null
    /**
     * Set just before printing and never reset, so every later attempt returns at once.
     */
    private var isPrintStarted: Boolean = false
    /**
     * Only when this is true do component-loaded and fragment-destroyed events schedule a retry.
     */
    private var isFromPagePrint: Boolean = false
    private var isPrintAction = true;

    override fun onComponentLoadFailed(context: Context, exception: ZCException, isOnlyViewMode: Boolean) {
        super.onComponentLoadFailed(context, exception, isOnlyViewMode)
    }

    fun setFromPagePrint(isFromPagePrint: Boolean) {
        this.isFromPagePrint = isFromPagePrint
    }

    /**
     * A ZMLException during parsing is rethrown as a ZCException with code 2 and the parse
     * message.
     */
    suspend fun loadZMLPage() {
        val zmlCode = ZOHOCreatorPageUtil.getZMLStringForPage(zmlPageComponent, false)
        val builderProperties = ZMLBuilderProperties()
        builderProperties.linkTextColor = ZCBaseUtil.getThemeColor(mActivity)
        val builder = ZMLPageBuilder(mActivity, builderProperties)
        builder.setZMLHelper(this);
        pageComponentsBuilder = builder
        try {
            zmlPage = pageComponentsBuilder!!.getZMLPage(zmlCode)
        } catch (e: ZMLException) {
            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "\nUnable to parse ZML response\n " + e.message, false)
        }

        val externalDataElementIds = zmlPage!!.externalDataElementIds
        // With no external data elements there is nothing more to fetch, so no display-data
        // request is made.
        if (externalDataElementIds.isEmpty()) {
            return
        }

        val externalDataBuilder = pageComponentsBuilder!!
        val externalElements = zmlPage!!.externalDataElements;
        val jsonString =
            ZOHOCreatorPageUtil.getDisplayDataForPage(zmlPageComponent, externalDataElementIds);
        externalDataBuilder.parseAndSetExternalData(externalElements, jsonString);
    }


    fun getZMLPageView(activity : ZCBaseActivity, page: ZMLPage?) : View {
        lateinit var  root : View
        // A null page yields an empty placeholder View, so callers always get a view.
        if(page == null) {
            root = View(activity)
            return root;
        }

        root = pageComponentsBuilder!!.getPageView(page)
        return root;
    }

    /**
     * The arguments are stored in fields so a delayed retry can print with the same state.
     */
    fun printZMLPage(root: View, printCallback: PrintCallback?, progressDialog : ProgressDialog?, isPrintAction : Boolean) {
        this.root = root
        this.printCallback = printCallback
        this.progressDialog = progressDialog
        this.isPrintAction = isPrintAction
        printZMLPage(root,printCallback,progressDialog,false,isPrintAction)
    }

    private fun printZMLPage(root: View, printCallback: PrintCallback?, progressDialog : ProgressDialog?, printStatus : Boolean, isPrintAction : Boolean) {
        if(isPrintStarted) return
        // Wait until all embedded components have been created
        if(embedFragments != null && !embedFragments.isNullOrEmpty() && !isEmbedFragmentsLoaded()) {
            return;
        }

        // Set before the try, so even a failed print blocks any later retry.
        isPrintStarted = true;
        try
        {
            ZOHOCreator.addJAnalyticsEvent(10007);

            // If the page is a single HTML snippet and its HTML fragment is present, the fragment
            // prints its own content in "print" or "pdf" mode. Otherwise the builder prints the
            // view tagged "ZML-Layout", using the print-not-supported or PDF-not-supported message
            // that matches isPrintAction.
            if(ZMLUtil.getSingleSnippet(zmlPage!!) != null && mActivity.supportFragmentManager.findFragmentByTag("SINGLE_HTML_SNIPPET_FRAGMENT") is HTMLPageFragment) {
                val fragment: HTMLPageFragment? = mActivity.supportFragmentManager.findFragmentByTag("SINGLE_HTML_SNIPPET_FRAGMENT") as HTMLPageFragment?
                fragment!!.doHtmlContentPrint(if (isPrintAction) "print" else "pdf",printCallback)
            } else {
                pageComponentsBuilder!!.printPage(mActivity.primaryBaseContext,root.findViewWithTag("ZML-Layout"),printCallback, mActivity.getString(if(isPrintAction) R.string.permissions_errormessage_printnotsupported else R.string.permissions_errormessage_pdfnotsupported), zmlPageComponent.componentName)
            }

            // Not reached when printing throws ZMLException; the catch below dismisses the
            // dialog and finishes the print in that case.
            progressDialog?.dismiss()
        }
        catch (se : ZMLException)
        {
            // When printing fails, the dialog is still dismissed and the callback is told the
            // print has finished.
            progressDialog?.dismiss()
            printCallback?.onPrintFinish()
        }
    }

    /**
     * Returns true when no list exists, when the list is empty, or when every fragment is CREATED.
     */
    private fun isEmbedFragmentsLoaded() : Boolean {
        if(embedFragments != null) {
            val size = embedFragments!!.size;
            for (index in 0 until size){
                val embedFragment = embedFragments!![index]
                if(embedFragment.componentUIState != ZCComponentUIState.CREATED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Any loaded embedded component may complete the set, so readiness is checked again.
     */
    override fun onComponentLoaded(context: Context, zcComponent: ZCComponent, isOnlyViewMode: Boolean) {
        checkEmbedComponentsAndStartPrint();
    }

    private fun checkEmbedComponentsAndStartPrint() {
       // Example delays: 3 fragments wait 3000 ms, and 7 fragments are capped at 5000 ms. If the
       // list is empty after removals, the delay is 0 ms.
       if(!isPrintStarted && isFromPagePrint && embedFragments != null && isEmbedFragmentsLoaded() && root != null) {
           // Delay one second per embedded component, at most five seconds
           root!!.postDelayed(Runnable {
               // If printing already began through another path, this run returns at the
               // isPrintStarted check.
               printZMLPage(root!!,printCallback,progressDialog,false,isPrintAction);
           },if (5000 < (embedFragments?.size ?: 0) * 1000) 5000.toLong() else ((embedFragments?.size ?: 0) * 1000).toLong())
       }
    }

    /**
     * Created fragments are added once each, and duplicates are ignored. Destroyed ones are
     * removed only if they were tracked.
     */
    override fun onFragmentStateChanged(zcFragment: ZCFragment, state: FragmentState) {
        if(zcFragment is ZCComponentBaseFragment<*>) {
            if(state == FragmentState.FRAGMENT_CREATED) {
                if(embedFragments == null) {
                    embedFragments = ArrayList();
                }
                if(embedFragments!= null && !embedFragments!!.contains(zcFragment)) {
                    embedFragments?.add(zcFragment);
                }
            } else if(state == FragmentState.FRAGMENT_DESTROYED) {
                if(embedFragments!= null && embedFragments!!.contains(zcFragment)) {
                    embedFragments?.remove(zcFragment);
                    // The fragment that was removed may have been the only one not yet CREATED, so
                    // the remaining ones may now allow printing.
                    checkEmbedComponentsAndStartPrint();
                }
            }
        }
    }

    /**
     * Returns this helper, so embedded component state changes and load events arrive at the
     * callbacks above.
     */
    override val embeddableComponentStateHelper: EmbeddableComponentStateListener?
        get() = this
}
