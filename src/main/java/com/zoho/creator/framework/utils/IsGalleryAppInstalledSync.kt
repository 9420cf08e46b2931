/*
 * Blocking wrapper that returns the Boolean from ZOHOCreator.isGalleryAppInstalled for a login
 * user name and task ID.
 */
package com.zoho.creator.framework.utils

import kotlinx.coroutines.runBlocking

fun isGalleryAppInstalledSync(
    loginUserName: String,
    taskID: String
): Boolean{
    return runBlocking { ZOHOCreator.isGalleryAppInstalled(loginUserName, taskID) }
}
