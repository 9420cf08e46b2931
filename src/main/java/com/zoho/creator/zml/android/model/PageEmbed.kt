/*
 * Embedded element of type 11 that is located by owner, app and link names plus query parameters.
 * The owner name and record id can only be set through the secondary constructor.
 */
package com.zoho.creator.zml.android.model

class PageEmbed() : PageElement(11) {
    var tag:Any? = null
    var linkName: String = ""
    var appLinkName: String = ""
    var appOwnerName: String = ""
        private set
    var type: String? = null
    var recLinkId: String = ""
        private set
    var queryParams: String = ""
    var environment: String = ""
    var embedType: Int = -1
    var heightType: String = "auto"
    var customHeight : Int = -1
        get() = if (heightType == "auto") -1 else field

    constructor(
        appOwnerName: String, appLinkName: String,
        linkName: String, type: String?, queryParams: String, recLinkId: String
    ) : this() {
        this.appOwnerName = appOwnerName
        this.appLinkName = appLinkName
        this.linkName = linkName
        this.type = type
        this.queryParams = queryParams
        this.recLinkId = recLinkId
    }
}
