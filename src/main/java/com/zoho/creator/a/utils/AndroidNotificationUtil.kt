/*
 * Maps a push notification's category to a notification channel and removes older channels by id.
 * Both steps do something only on API 26 and above. getNotificationChannel only builds the channel
 * object with a localized name; registering it with the system is left to the caller.
 * removeOldNotifications deletes channels 1000 to 1004. None of the categories here map to those
 * ids, because they use 1005 to 1009.
 */
package com.zoho.creator.a.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.zoho.bookings.a.R
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.ZCPushNotification

public object AndroidNotificationUtil {
    /**
     * Returns null below API 26 and for any category not listed here, so callers must handle null.
     * For example, an APPROVAL push on API 30 yields channel "1007" with the pending actions name.
     */
    public fun getNotificationChannel(context: Context, pushNotification: ZCPushNotification): NotificationChannel? {
        var notificationChannel: NotificationChannel? = null
        if (Build.VERSION.SDK_INT >= 26) {
            when (pushNotification.category) {
                ZCNotificationCategory.ANNOUNCEMENT ->
                    notificationChannel = NotificationChannel("1009", context.resources.getString(R.string.generalinfo_notification_channel_announcements_notifications), 3)
                // Approvals and blueprint transitions share one channel id, so the user's settings
                // for that channel cover both.
                ZCNotificationCategory.APPROVAL,
                ZCNotificationCategory.BLUE_PRINT_TRANSITION ->
                    notificationChannel = NotificationChannel("1007", context.resources.getString(R.string.generalinfo_notification_channel_pending_actions_notifications), 3)
                ZCNotificationCategory.RECORD,
                ZCNotificationCategory.RECORD_MOBILE_ONLY ->
                    notificationChannel = NotificationChannel("1006", context.resources.getString(R.string.generalinfo_notification_channel_report_notifications), 3)
                ZCNotificationCategory.RECORD_MENTIONS ->
                    notificationChannel = NotificationChannel("1005", context.resources.getString(R.string.generalinfo_notification_channel_record_comment_notifications), 3)
                ZCNotificationCategory.UNKNOWN ->
                    notificationChannel = NotificationChannel("1008", context.resources.getString(R.string.generalinfo_notification_channel_miscellaneous_notifications), 3)
                else -> {
                }
            }
        }
        return notificationChannel
    }

    public fun removeOldNotifications(context: Context) {
        if (Build.VERSION.SDK_INT >= 26) {
            // "notification" is the value of Context.NOTIFICATION_SERVICE.
            val notificationManager = context.getSystemService("notification") as NotificationManager
            notificationManager.deleteNotificationChannel("1000")
            notificationManager.deleteNotificationChannel("1001")
            notificationManager.deleteNotificationChannel("1002")
            notificationManager.deleteNotificationChannel("1003")
            notificationManager.deleteNotificationChannel("1004")
        }
    }
}
