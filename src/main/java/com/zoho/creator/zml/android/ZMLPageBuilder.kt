/*
 * Parses page markup into a ZMLPage through ZMLParser and turns pages and panels into Android
 * views through one LayoutBuilder built from the given properties. That LayoutBuilder is the
 * shared state. setZMLHelper stores the host helper on it, and printPage reads its zmlpage
 * property to choose card styling. A related-element refresh is split into a pre step and a post
 * step. Both call the same LayoutBuilder method, passing true and then false as the fourth
 * argument.
 */
package com.zoho.creator.zml.android

import android.content.Context
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.zoho.creator.zml.android.interfaces.ZMLHelper
import com.zoho.creator.zml.android.model.PageElement
import com.zoho.creator.zml.android.model.PagePanel
import com.zoho.creator.zml.android.model.RelatedElement
import com.zoho.creator.zml.android.model.ZMLPage
import com.zoho.creator.zml.android.parser.ZMLParser
import com.zoho.creator.zml.android.ui.LayoutBuilder
import com.zoho.creator.zml.android.ui.PagePrintAdapter
import com.zoho.creator.zml.android.ui.ZMLElementLayout
import com.zoho.creator.zml.android.util.CustomNestedScrollView
import com.zoho.creator.zml.android.util.PrintCallback
import com.zoho.creator.zml.android.util.ZMLException

import org.w3c.dom.Node

class ZMLPageBuilder(private val context: Context, properties: ZMLBuilderProperties) {
    
    private val layoutBuilder = LayoutBuilder(context, properties)

    @Throws(ZMLException::class)
    fun getZMLPage(zmlString: String): ZMLPage {
        return ZMLParser.getZMLPage(zmlString)
    }

    fun getPageView(zmlPage: ZMLPage): View {
        val pageView = layoutBuilder.getPageView(zmlPage)

        val scrollView = CustomNestedScrollView(context)
        scrollView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // A colour of 0 is fully transparent, so the scroll view's page background shows through.
        pageView.setBackgroundColor(0)
        scrollView.setBackgroundColor(zmlPage.bgColor)
        // Wrap-content height lets the page grow taller than the screen so the scroll view can
        // scroll it.
        scrollView.addView(pageView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        return scrollView
    }

    fun getPanelElement(panelNode: Node): PagePanel {
        // Parses with no parent element. The as cast throws ClassCastException if the parser
        // returns anything other than a PagePanel.
        return ZMLParser.getPanelElement(null, panelNode) as PagePanel
    }

    fun getPanelView(pagePanel: PagePanel): View {
        return layoutBuilder.getPanelLayout(null, pagePanel)
    }

    fun setZMLHelper(helper: ZMLHelper?) {
        layoutBuilder.zmlHelper = helper
    }

    fun getElementTitleView(zmlPage: ZMLPage, element: PageElement): View? {
        // Prefers the explicit title and falls back to titleInternal. When both are null, the
        // method returns null.
        val title = if (element.title != null) {
            element.title
        } else {
            element.titleInternal
        }
        if (title == null) {
            return null
        }
        // Kotlin == compares with equals. For example, a null title with titleInternal "Orders"
        // gives "Orders" and marks it as a section title.
        val isSectionTitle = element.titleInternal == title
        val view = layoutBuilder.getElementTitleView(zmlPage, title, isSectionTitle)
        // Any non-View result from the layout builder is reported as null.
        if (view is View) {
            return view
        }
        return null
    }

    fun parseAndSetExternalData(externalDataElements: List<PageElement>, externalData: String?) {
        ZMLParser.parseAndSetExternalData(externalDataElements, externalData)
    }

    fun doPreActionsForRelatedElementRefresh(pageView: View, relatedElements: List<RelatedElement>, refreshElementName: Any?) {
        // The pre step has no page yet, so it passes null together with the element name to
        // refresh.
        layoutBuilder.doActionsForRelatedElementsRefresh(null, pageView, relatedElements, true, refreshElementName)
    }

    fun doPostActionsForRelatedElementRefresh(zmlPage: ZMLPage, pageView: View, relatedElements: List<RelatedElement>, doInRefreshView: Boolean) {
        // Here the last slot carries the doInRefreshView flag instead of an element name.
        layoutBuilder.doActionsForRelatedElementsRefresh(zmlPage, pageView, relatedElements, false, doInRefreshView)
    }

    @Throws(ZMLException::class)
    fun printPage(context: Context, pageView: View, callback: PrintCallback?, errorMsg: String, printJobName: String) {
        // If there is no page root, the method returns silently and the callback is never invoked.
        val pageRootView = pageView.findViewById<ZMLElementLayout?>(R.id.pageRootView)
        if (pageRootView == null) {
            return
        }
        // PrintManager exists only from KITKAT on. Older devices get a long toast with errorMsg
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Uses the context argument, not the one given at construction.
            val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val attributesBuilder = PrintAttributes.Builder()
            attributesBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            val printAdapter = PagePrintAdapter(context, pageRootView, layoutBuilder.isCardView(layoutBuilder.zmlpage))
            printAdapter.printJobName = printJobName
            printAdapter.printCallback = callback
            // The same job name labels both the system print job and the adapter.
            printManager.print(printJobName, printAdapter, attributesBuilder.build())
        } else {
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
        }
    }
}
