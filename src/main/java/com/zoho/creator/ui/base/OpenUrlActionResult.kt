/*
 * A plain holder: the status is fixed at construction, and nothing else about the request is kept.
 */
package com.zoho.creator.ui.base

/**
 * What came of an open-URL request: nothing to open, URLs all handled by iframes of the page, or a
 * screen scheduled to open.
 */
class OpenUrlActionResult(val status: Status) {

    enum class Status {
        NOT_FOUND,
        URLS_EXECUTED_IN_IFRAME,
        SCHEDULED
    }
}
