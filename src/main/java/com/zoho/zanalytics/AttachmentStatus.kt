/*
 * A pair of callbacks reporting each attachment's outcome, with an optional message.
 */
package com.zoho.zanalytics

/**
 * Told, for each attachment of a support ticket, whether it went with the ticket.
 */
interface AttachmentStatus {
    fun onSuccess(message: String?)

    fun onFailure(message: String?)
}
