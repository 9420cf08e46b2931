/*
 * Holds open-urls aimed at the page's iframes, matched by window name. The list is created on the
 * first match and stays null until then, so readers must handle null.
 */
package com.zoho.creator.ui.page

import com.zoho.creator.framework.model.components.ZCOpenUrl

/**
 * Kept while a popup opened from a page is on screen: the popup's open-urls aimed at one of the
 * page's named iframes wait here and are loaded into them when the page resumes.
 */
internal class IframeHelperForPopup(val iframeNames: ArrayList<String>) {

    var pendingIframeOpenUrls: MutableList<ZCOpenUrl>? = null
        private set

    /**
     * Returns false, keeping nothing, when the page has no iframe of the url's window name.
     */
    fun addPendingIframeOpenUrl(openUrl: ZCOpenUrl): Boolean {
        // The name must match exactly, with case, through ArrayList.contains.
        if (!iframeNames.contains(openUrl.openUrlWindowName)) {
            return false
        }
        // The list is created on the first accepted url, so its later size shows how many urls are
        // waiting.
        val pendingOpenUrls = pendingIframeOpenUrls ?: ArrayList<ZCOpenUrl>().also { pendingIframeOpenUrls = it }
        pendingOpenUrls.add(openUrl)
        return true
    }
}
