/*
 * Values are fixed at construction, and getDisplayName serves Java beside the property getter
 * renamed to displayNameProp.
 */
package com.zoho.creator.framework.model.notification

/** Shows the notifications of one application; filterValue identifies it to the server. */
class NotificationAppFilter(@get:JvmName("displayNameProp") val displayName: String, val filterValue: String) : NotificationFilter() {

    fun getDisplayName(): String {
        return displayName
    }
}
