/*
 * Parses a possibly null HTML result on the Default dispatcher, keeping the parse off the caller's
 * thread.
 */
package com.zoho.creator.ui.page.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun HTMLPageViewModel.parseResultText(result: String?) {
    // Null is turned into empty text rather than skipped, so parseHtmlData always runs.
    parseHtmlData(result ?: "")
}

internal suspend fun HTMLPageViewModel.parseResultOnDefault(result: String?) {
    withContext(Dispatchers.Default) {
        parseResultText(result)
    }
}
