/*
 * Blocks the calling thread with runBlocking until the suspend update of offline-performed actions
 * finishes, so non-coroutine code can call it.
 */
package com.zoho.creator.a

import android.content.Context
import kotlinx.coroutines.runBlocking

fun updateOfflinePerformedActionsSync(isOfflineFlow: Boolean, isNetworkAvailable: Boolean, offlineDetailMap: HashMap<Int, HashMap<String, String>>, context: Context) {
    runBlocking {
        MobileUtilNew.updateOfflinePerformedActions(isOfflineFlow, isNetworkAvailable, offlineDetailMap, context)
    }
}
