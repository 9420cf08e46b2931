/*
 * Describes a page action by integer type, defaulting to 200. It also holds optional confirmation
 * texts, a target element id, string parameters and function arguments, all set after
 * construction.
 */
package com.zoho.creator.zml.android.model

class PageAction(val actionType : Int = 200) {
    var confirmationMessage: String? = null
    var cancelButtonText: String? = null
    var confirmButtonText: String? = null
    var isExecuteAfterConfirmation: Boolean = false
    var contentString: String? = null
    var elementID: String = ""
    var paramsMap: HashMap<String, String> = HashMap()
    var functionArgs: String? = null
}
