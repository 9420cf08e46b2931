/*
 * The web view calls returnResultToCallback off the main thread. Each result is therefore posted
 * through a new main-looper Handler, so the listener may touch views.
 */
package com.zoho.creator.ui.base

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * The "JsEvaluator" object of HtmlSanitizer's web view; the script hands its result to it, and the
 * listener gets it on the main thread.
 */
class JsEvaluatorInterface(private val listener: JsEvaluationListener) {

    @JavascriptInterface
    fun returnResultToCallback(result: String?) {
        Handler(Looper.getMainLooper()).post { listener.onJsEvaluationCompleted(result) }
    }
}
