/*
 * All values are fixed at construction, and getDisplayName stands beside the property getter
 * renamed to displayNameProp, so Java sees both names.
 */
package com.zoho.creator.framework.model.conversation

/** A user who writes or is mentioned in comments. */
class ZCUser(val userId: Long, val zuid: String, @get:JvmName("displayNameProp") val displayName: String) {

    fun getDisplayName(): String {
        return displayName
    }
}
