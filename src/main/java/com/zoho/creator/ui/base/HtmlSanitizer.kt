/*
 * Cleans HTML by running a JavaScript sanitizer inside a WebView that is never shown. The init
 * block enables JavaScript and exposes a JsEvaluatorInterface under the name JsEvaluator.
 * sanitizeHtmlData builds a page that loads zcSecurity.js from the app assets and passes the
 * escaped HTML to pageSanitizer.sanitize. The page then hands the output to
 * JsEvaluator.returnResultToCallback. The result reaches the listener asynchronously, not as a
 * return value.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.webkit.WebView

import java.text.CharacterIterator
import java.text.StringCharacterIterator

public class HtmlSanitizer(context: Context, jsEvaluationListener: JsEvaluationListener) {
    private val webview: WebView
    private val sanitizeJsFileName = "zcSecurity.js"
    init {
        webview = WebView(context)
        // This setting is static and turns off remote debugging for every WebView in the process,
        // not just this one.
        WebView.setWebContentsDebuggingEnabled(false)
        val jei = JsEvaluatorInterface(jsEvaluationListener)
        webview.settings.javaScriptEnabled = true
        webview.addJavascriptInterface(jei, "JsEvaluator")
    }
    public fun sanitizeHtmlData(htmlData: String) {
        val scripts = "<html><head><script type=\"text/javascript\" charset=\"utf-8\" data-requirecontext=\"_\" data-requiremodule=\"security\" src=\"$sanitizeJsFileName\"></script><script>JsEvaluator.returnResultToCallback(pageSanitizer.sanitize(\"" + escapeJsArgumentData(htmlData) + "\"));</script>\n" + "</head></html>"
        webview.loadDataWithBaseURL("file:///android_asset/", scripts, "text/html", "UTF-8", "")
    }
    // Escapes the data so it can be embedded in a double-quoted JavaScript string literal
    private fun escapeJsArgumentData(argumentData: String?): String {
        // Null or blank input, such as "   ", becomes "", so the sanitizer is called with an empty
        // string.
        if (argumentData.isNullOrBlank()) {
            return ""
        }
        val stringBuilder = StringBuilder()
        val iterator = StringCharacterIterator(argumentData)
        var currentChar = iterator.current()
        while (currentChar != CharacterIterator.DONE) {
            if (currentChar == '\''){
                stringBuilder.append("\\'");
            } else if (currentChar == '\"') {
                stringBuilder.append("\\\"");
            } else if (currentChar == '\\') {
                stringBuilder.append("\\\\");
            } else if (currentChar == '\u002F') {
                stringBuilder.append("\\/");
            } else if (currentChar == '\u0008') {
                stringBuilder.append("\\b");
            } else if (currentChar == '\n') {
                stringBuilder.append("\\n");
            } else if (currentChar == '\r') {
                stringBuilder.append("\\r");
            } else if (currentChar == '\t') {
                stringBuilder.append("\\t");
            } else {
                // Other characters pass through unchanged. For example, He said "hi" followed by a
                // newline becomes He said \"hi\"\n.
                stringBuilder.append(currentChar);
            }
            currentChar = iterator.next();
        }
        return stringBuilder.toString()
    }
}
