/*
 * Holds shared pieces for link parsing: the web schemes, a scheme-kind enum and a marker interface
 * for parsed results. No parsing logic lives here.
 */
package com.zoho.creator.a.deeplinking

/** How links that open the app are told apart. */
interface DeepLinkingUrlParser {
    companion object {
        /** Links of web pages (the other links use the app's own scheme). */
        val BROWSER_SCHEME = listOf("http", "https")
    }
}

/** Whether a link came from a web page or from the app's own scheme. */
enum class URLScheme {
    BROWSER_SCHEME,
    APP_SCHEME
}

/** What a parsed link holds. */
interface DeepLinkingUrlDataModel
