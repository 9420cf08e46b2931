/*
 * JsEvaluatorInterface calls it on the main thread; the result may be null.
 */
package com.zoho.creator.ui.base

/**
 * Given what HtmlSanitizer's script returned: the sanitized HTML.
 */
interface JsEvaluationListener {

    fun onJsEvaluationCompleted(result: String?)
}
