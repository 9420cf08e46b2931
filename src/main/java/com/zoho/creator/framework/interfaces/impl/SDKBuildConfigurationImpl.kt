/*
 * Supplies constant BuildConfiguration values for the SDK: log writing stays enabled, form logging
 * is off, the app is not code signed, the V2 API is used, offline is restricted and the report
 * push option is removed.
 */
package com.zoho.creator.framework.interfaces.impl

import com.zoho.creator.framework.interfaces.BuildConfiguration

class SDKBuildConfigurationImpl : BuildConfiguration {
    override val disableWritingLogs: Boolean = false
    override val isCodeSignedApp: Boolean = false
    override val isFormLogEnabled: Boolean = false
    override val userAgentPrefix: String = "AndroidAPISDK"
    override val userAgentSuffix: String = ""
    override val agentType: String = "Android SDK"
    override val isV2API: Boolean = true
    override val restrictOffline: Boolean = true
    override val removePushNotificationOptionInReport: Boolean = true
}
