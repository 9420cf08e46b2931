/*
 * Receives one sendSupportTicket outcome per call, on the main thread.
 */
package com.zoho.zanalytics

/**
 * Told whether a support ticket was sent.
 */
abstract class SupportStatus {
    abstract fun onSuccess()

    abstract fun onFailure()
}
