/*
 * Declares one hook that takes an optional list of URLs to open and returns a Boolean.
 */
package com.zoho.creator.ui.report.base

import com.zoho.creator.framework.model.components.ZCOpenUrl

interface ReportInterface {
    fun handleScriptRefresh(openUrls: List<ZCOpenUrl>?): Boolean
}
