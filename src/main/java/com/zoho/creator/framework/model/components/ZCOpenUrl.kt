/*
 * Describes a URL to open and the window it targets. The window name stays empty unless the
 * three-argument constructor sets it.
 */
package com.zoho.creator.framework.model.components

class ZCOpenUrl(var openUrlValue: String, val openUrlWindowType: WindowType) {

    enum class WindowType {
        SAME_WINDOW, NEW_WINDOW, POPUP_WINDOW, PARENT_WINDOW, IFRAME
    }

    var openUrlWindowName:String = ""
        private set
    constructor(openUrlValue: String, openUrlWindowType: WindowType, openUrlWindowName: String) : this(openUrlValue, openUrlWindowType) {
        this.openUrlWindowName = openUrlWindowName
    }
}
