/*
 * A fixed pair of link and display names. The explicit getters serve Java callers because the
 * property getters are renamed to linkNameProp and displayNameProp.
 */
package com.zoho.creator.framework.model.notification.detail.model

/** A report the user may open a notification's record in. */
class PreferredReport(
    @get:JvmName("linkNameProp") val linkName: String,
    @get:JvmName("displayNameProp") val displayName: String
) {

    fun getDisplayName(): String {
        return displayName
    }

    fun getLinkName(): String {
        return linkName
    }
}
