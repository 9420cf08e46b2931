/*
 * Notification kinds, parcelled by name, so renaming one breaks unparcelling.
 */
package com.zoho.creator.framework.model.notification

enum class ZCNotificationCategory {
    ANNOUNCEMENT,
    APPROVAL,
    RECORD,
    RECORD_MOBILE_ONLY,
    BLUE_PRINT_TRANSITION,
    RECORD_MENTIONS,
    UNKNOWN
}
