/*
 * Lets ordinary code call the suspending ZOHOCreator.registerPushNotification and block until its
 * Boolean result arrives.
 */
package com.zoho.creator.framework.utils

import android.content.Context
import kotlinx.coroutines.runBlocking

fun registerPushNotificationSync(
    context: Context,
    deviceToken: String?,
    releasePackageName: String?,
    sharedBy: String
): Boolean {
    // The nullable deviceToken and releasePackageName pass through unchanged, so any null check is
    // left to the suspend call.
    return runBlocking { ZOHOCreator.registerPushNotification(context, deviceToken, releasePackageName, sharedBy) }
}
