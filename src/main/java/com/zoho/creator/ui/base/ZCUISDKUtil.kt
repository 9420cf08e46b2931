/*
 * A process-wide holder that exposes two helpers through static getters usable from Java. Both
 * start null, so every caller must handle a null result.
 */
package com.zoho.creator.ui.base

import com.zoho.creator.ui.base.interfaces.ZCClientHelper

object ZCUISDKUtil {
    private var zcCallbackHelper: ZCCallbackHelper? = null

    private var zcClientHelper: ZCClientHelper? = null

    @JvmStatic
    fun getZCCallbackHelper(): ZCCallbackHelper? {
        return zcCallbackHelper
    }


    @JvmStatic
    fun getClientHelper(): ZCClientHelper? {
        return zcClientHelper
    }

}
