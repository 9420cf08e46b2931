/*
 * Lets a client hear when a component's offline job finishes or is cancelled, or after loading
 * from the database. Each method has an empty default, so implementers override only what they
 * need.
 */
package com.zoho.creator.ui.base

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent

interface OfflineServiceClientCallback {

    fun onJobFinished(zcApp: ZCApplication, zcComp: ZCComponent, e: Exception?) {

    }

    fun onJobCancelled(zcApp: ZCApplication, zcComp: ZCComponent) {

    }

    fun onInitializedFromDB() {

    }

}
