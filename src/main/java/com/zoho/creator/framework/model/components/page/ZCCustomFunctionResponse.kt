/*
 * Collects a custom function's result: info and success messages, plus a URL to open with its
 * window type, new window by default, and iframe name, settable only within this module.
 */
package com.zoho.creator.framework.model.components.page

import com.zoho.creator.framework.model.components.ZCOpenUrl

class ZCCustomFunctionResponse {
    var infoMsg: String = ""
    var openUrlIframeName: String = ""
        internal set
    var openUrlValue: String = ""
    var openUrlWindowType: ZCOpenUrl.WindowType = ZCOpenUrl.WindowType.NEW_WINDOW
    var successMessage: String = ""

    // The return value is accepted but not kept.
    fun setFuntionReturnValue(string: String) {
    }
}
