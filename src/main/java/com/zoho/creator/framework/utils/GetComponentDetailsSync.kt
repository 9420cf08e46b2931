/*
 * Lets code outside coroutines fetch components by link name through the suspending
 * ZOHOCreator.getComponentDetails call.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import kotlinx.coroutines.runBlocking

fun getComponentDetailsSync(
    zcApp: ZCApplication,
    componentLinkNameList: List<String>
): List<ZCComponent>{
    // runBlocking holds the calling thread until the list returns and rethrows any exception from
    // the call here.
    return runBlocking { ZOHOCreator.getComponentDetails(zcApp, componentLinkNameList) }
}
