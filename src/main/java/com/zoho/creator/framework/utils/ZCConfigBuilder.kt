/*
 * Switches the global ZOHOCreator state between a portal and the default Creator domain. A caller
 * takes the single shared builder from getZCConfigBuilder, sets the portal details and then calls
 * build. Because the instance is shared, values set earlier stay in place until they are set
 * again. Calling build with a nonzero portalID points the default domain at the portal and makes
 * the portal app current. Calling it with portalID 0 restores the saved domain and clears the
 * portal fields.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.model.ZCApplication

class ZCConfigBuilder private constructor() {

    private var portalID = 0L
    private var portalURL :String? = null
    private var appOwnerName :String? = null
    private var appLinkName :String? = null

    fun setPortalDetails(portalID:Long, portalURL:String, appOwnerName:String, appLinkName:String):ZCConfigBuilder{
        this.portalID = portalID
        this.portalURL = portalURL
        this.appOwnerName = appOwnerName
        this.appLinkName = appLinkName
        return this
    }

    fun build(){
        // A portalID of 0 means no portal. portalURL is dereferenced with !!, so setPortalDetails
        // must run before a portal build.
        if (portalID != 0L){
            val portalDomainFromPortalURL = ZOHOCreator.getPortalDomainFromPortalURL(portalURL!!)
            // When no portal is active, the current default domain is saved as the portal domain
            // before being replaced, so the else branch can restore it later.
            if (ZOHOCreator.portalID == 0L) {
                ZOHOCreator.portalDomain = ZOHOCreator.getDefaultCreatorDomain()
            }
            ZOHOCreator.setDefaultCreatorDomain(portalDomainFromPortalURL)
            ZOHOCreator.portalID = portalID
            ZOHOCreator.portalUrl = portalDomainFromPortalURL
            ZOHOCreator.portalSharedBy = appOwnerName
            ZOHOCreator.portalAppLinkName = appLinkName
            ZOHOCreator.currentApplication =
                ZCApplication(
                    appOwnerName, appLinkName, appLinkName,
                    false, null
                )
        }else{
            // This puts back the domain that was saved in portalDomain when a portal was entered
            // from the non-portal state.
            ZOHOCreator.setDefaultCreatorDomain(ZOHOCreator.portalDomain)
            ZOHOCreator.portalID = 0
            ZOHOCreator.portalUrl = ""
            ZOHOCreator.portalSharedBy = ""
            ZOHOCreator.portalAppLinkName = ""
            ZOHOCreator.currentApplication = null
        }
    }

    companion object {
        private val zcConfigBuilder = ZCConfigBuilder()

        fun getZCConfigBuilder(): ZCConfigBuilder {
            return zcConfigBuilder
        }
    }
}
