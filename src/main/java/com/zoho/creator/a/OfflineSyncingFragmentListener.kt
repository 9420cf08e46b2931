/*
 * Lets the offline setup fragments set the hosting screen's toolbar title and ask it to stop a
 * component's download.
 */
package com.zoho.creator.a

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent

/** The screen that hosts the offline setup fragments. */
interface OfflineSyncingFragmentListener {
    fun setTitleInToolbar(titleText: String)
    fun stopDownload(zcApplication: ZCApplication, zcComponent: ZCComponent)
}
