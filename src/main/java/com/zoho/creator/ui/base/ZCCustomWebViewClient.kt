/*
 * WebView client that sends Creator live URLs and URLs under the export-server domain prefix
 * through a shared request transform, using the client's application. Every other URL, and any
 * case where the transform returns null, falls back to WebViewClient's default handling.
 */
package com.zoho.creator.ui.base

import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.utils.ZOHOCreator

open class ZCCustomWebViewClient(
    private val zcApplication: ZCApplication?
) : WebViewClient() {

    /**
     * Passed through unchanged to each transformed request. It is false unless a caller enables
     * it.
     */
    var useImageCaching = false

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        var webResourceResponse: WebResourceResponse? = null
        if (ZOHOCreator.isCreatorLiveUrl(url)) {
            webResourceResponse =
                ZCBaseUtilKt.interceptWebviewUrlandTransformRequest(
                    view,
                    url,
                    zcApplication,
                    useImageCaching
                )
        } else if (url.startsWith(ZCBaseUtil.getCreatorExportServerDomainWithPrefix())) {
            webResourceResponse = ZCBaseUtilKt.interceptWebviewUrlandTransformRequest(
                view,
                url,
                zcApplication,
                useImageCaching
            )
        }
        // A null response from the transform also reaches this fallback, so the WebView still
        // loads the URL itself.
        return webResourceResponse ?: super.shouldInterceptRequest(view, url)
    }
}
