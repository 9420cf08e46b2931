/*
 * Sends WebView resource requests whose URL starts with the creator server or export server domain
 * prefix through ZCBaseUtil's shared intercept method. Any other URL gets the default
 * WebViewClient handling.
 */
package com.zoho.creator.ui.form

import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zoho.creator.ui.base.ZCBaseUtil

class FormFragmentReplaceFieldWebViewClient : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        if (url.startsWith(ZCBaseUtil.getCreatorServerDomainWithPrefix())) {
            return ZCBaseUtil.shouldInterceptRequestMethod(view, url)
        } else if (url.startsWith(ZCBaseUtil.getCreatorExportServerDomainWithPrefix())) {
            return ZCBaseUtil.shouldInterceptRequestMethod(view, url)
        }
        return super.shouldInterceptRequest(view, url)
    }
}
