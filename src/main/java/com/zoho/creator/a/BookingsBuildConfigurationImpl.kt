/*
 * Supplies fixed BuildConfiguration values for the client: agent type and user-agent prefix and
 * suffix, with the V2 API on. The four flags with private setters are never assigned here, so they
 * stay false.
 */
package com.zoho.creator.a

import com.zoho.creator.framework.interfaces.BuildConfiguration

class BookingsBuildConfigurationImpl : BuildConfiguration {
    override val agentType: String = "ZohoBookings - Android"

    override val userAgentPrefix: String = "ZohoCreator"


    /**
     * UserSuffix can be used to identify the client operating with the platform
     *
     */
    override val userAgentSuffix: String = "BookingsApp"

    override var disableWritingLogs: Boolean = false
        private set

    override var removePushNotificationOptionInReport: Boolean = false
        private set

    override val isV2API: Boolean = true

    override var isCodeSignedApp: Boolean = false
        private set

    override var restrictOffline: Boolean = false
        private set
}
