/*
 * Lists build-time switches for the framework. SSL-error bypass and form logging default to off
 * and the new export flow defaults to on, so implementers must supply only the other values.
 */
package com.zoho.creator.framework.interfaces

interface BuildConfiguration {
    val isCodeSignedApp: Boolean
    val isV2API: Boolean
    val userAgentPrefix: String
    val userAgentSuffix: String
    val agentType: String
    val removePushNotificationOptionInReport: Boolean
    val disableWritingLogs: Boolean
    val restrictOffline: Boolean
    val bypassSSLErrorWithConsent: Boolean
        get() = false
    val isNewExportFlowEnabled: Boolean
        get() = true

    val isFormLogEnabled: Boolean
        get() = false

    companion object
}
