/*
 * Extension functions on ZCreatorApplication that supply the OAuth provider singleton, a build
 * configuration, OAuth scope lists and a null client portal provider. The JvmName annotation lets
 * Java callers reach them as static methods of ZCreatorApplicationExtension.
 */
@file:JvmName("ZCreatorApplicationExtension")

package com.zoho.creator.a

import com.zoho.creator.framework.interfaces.BuildConfiguration

fun ZCreatorApplication.provideOAuthProvider(): CreatorOAuthProvider {
    return OAuthWithSSOImpl.INSTANCE
}

fun ZCreatorApplication.provideBuildConfigurationInstance(): BuildConfiguration {
    return BookingsBuildConfigurationImpl()
}

fun ZCreatorApplication.getOAuthScopes(): String {
    return "ZohoBookings.meta.READ,ZohoBookings.data.READ,ZohoBookings.data.CREATE,ZohoCRM.modules.READ,ZohoCRM.users.READ,zohocontacts.userphoto.READ,ZohoContacts.contactapi.READ,sheetapp.ConvertAPI.READ,aaaserver.profile.READ"
}

fun ZCreatorApplication.getOAuthScopes(offeringId: Int): String {
    // Offering id 2 gets only the Bookings and profile scopes; any other id gets the same full
    // list as the no-argument overload.
    return if (offeringId == 2) "ZohoBookings.meta.READ,ZohoBookings.data.READ,ZohoBookings.data.CREATE,aaaserver.profile.READ"
    else "ZohoBookings.meta.READ,ZohoBookings.data.READ,ZohoBookings.data.CREATE,ZohoCRM.modules.READ,ZohoCRM.users.READ,zohocontacts.userphoto.READ,ZohoContacts.contactapi.READ,sheetapp.ConvertAPI.READ,aaaserver.profile.READ"
}

fun ZCreatorApplication.provideClientPortalOAuthProvider(): CreatorOAuthProvider? {
    return null
}
