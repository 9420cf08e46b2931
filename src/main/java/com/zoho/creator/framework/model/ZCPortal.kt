/*
 * Describes a portal for an application, built in one of two ways. A status and message leave
 * every portal field null, zero or false and statusInt at 2. Full portal details set statusInt to
 * 1. All fields except status and creatorServerDomain have private setters, so after construction
 * only those two can change from outside.
 */
package com.zoho.creator.framework.model

@Suppress("UNUSED_PARAMETER", "EmptyFunctionBlock")
class ZCPortal {
    var status: String? = null
    var statusInt: Int = 0
        private set
    var mobilePortalURL: String? = null
        private set
    var portalID: Long = 0
        private set
    var portalDomainWithoutPrefix: String? = null
        private set
    var sharedBy: String? = null
        private set
    var appLinkName: String? = null
        private set
    var subDomain: String? = null
        private set
    var applicationID: String? = null
        private set
    var isSelfSignUp = false
        private set
    var appDisplayName: String? = null
        private set

    /**
     * Has no private setter and is set by neither constructor, so callers assign it after
     * construction.
     */
    var creatorServerDomain: String? = null
    /**
     * Only status is kept from the arguments; the last assignment leaves statusInt at 2, which
     * tells this form apart from the detailed one.
     */
    constructor(status: String, message: String) {
        statusInt = 1
        this.status = status
        statusInt = 2
    }

    /**
     * portalSharedBy and portalAppLinkName must be non-null here though they are stored into
     * nullable fields; the other strings may be null.
     */
    constructor(mobilePortalURL: String?, portalID: Long, portalDomainWithoutPrefix: String?, portalSharedBy: String, portalAppLinkName: String,
                subDomain: String?, applicationID: String?, isSelfSignUp: Boolean, appDisplayName: String?) {
        statusInt = 1
        this.mobilePortalURL = mobilePortalURL
        this.portalID = portalID
        this.portalDomainWithoutPrefix = portalDomainWithoutPrefix
        sharedBy = portalSharedBy
        appLinkName = portalAppLinkName
        this.subDomain = subDomain
        this.applicationID = applicationID
        this.isSelfSignUp = isSelfSignUp
        this.appDisplayName = appDisplayName
    }

    fun setHasSAMLAuth(hasSamlAuth: Boolean) {}
    fun setTextToShownInHeader(textToShownInHeader: String?) {}
    fun setScreenBgColor(screenBgColor: String) {}
    fun setAppIconBgColorSameAsPortalBgColor(sameAsPortalBgColor: Boolean) {}
    fun setClientIDAndClientSecret(clientId: String?, clientSecret: String?) {}
    fun setWorkspaceId(workspaceId: String?) {}
    fun setHeaderTextSize(headerTextSize: Int) {}
    fun setAppDisplayNameHaveToShowBelowIcon(showBelowIcon: Boolean) {}
}
