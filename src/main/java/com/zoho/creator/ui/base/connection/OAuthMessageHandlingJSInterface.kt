/*
 * WebView calls JavascriptInterface methods on a background thread, so postMessage hands each
 * message to a main-looper Handler first, and the callback may then touch views.
 */
package com.zoho.creator.ui.base.connection

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * The "ZCreatorMobile" object of the OAuth receiver page: the page posts the service's answer to it,
 * and the callback gets it on the main thread.
 */
class OAuthMessageHandlingJSInterface(private val callback: OAuthPostMessageCallback) {

    interface OAuthPostMessageCallback {
        fun onMessageReceived(message: String)
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        Handler(Looper.getMainLooper()).post { callback.onMessageReceived(message) }
    }
}
