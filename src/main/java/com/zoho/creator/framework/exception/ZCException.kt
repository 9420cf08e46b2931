/*
 * Carries framework errors with a numeric type, an API status code, an optional log message and,
 * after setApiDetails, the failing action and API. The message-based constructors may remap types
 * 2, 5, 7 and 8 to 6 when ZOHOCreator.accessedComponents is true. They also mark a type 1 error as
 * network-unavailable when its message equals the no_network_connection resource string. The
 * cause-wrapping constructor sets type 14, copies the cause's stack trace, and makes message
 * prefix the custom text and the cause's class name.
 */
package com.zoho.creator.framework.exception

import com.zoho.creator.framework.utils.ZCAPI
import com.zoho.creator.framework.utils.ZOHOCreator
import java.io.PrintWriter
import java.io.StringWriter

class ZCException : Exception {
    var type: Int = 2
        private set
    var apiStatusCode = -1
        private set
    var logMessage: String? = null
        private set
    private var customMessageToApped = ""
    private var exceptionOccurredClassName = ""
    var zcApi: ZCAPI? = null
        private set
    private var apiAction: String? = null
    var responseCode = 0
        internal set
    var isIOException = false
    var isNetworkUnAvailableException = false
        private set

    constructor(
        message: String,
        type: Int,
        apiStatusCode: Int,
        logMessage: String? = null,
        ignoreAccessedComponents: Boolean = false
    ) : super(message) {
        if (!ignoreAccessedComponents) {
            // Component-level error types are remapped when components have been accessed
            this.type = if (ZOHOCreator.accessedComponents!! && (type == 2 || type == 5 || type == 7 || type == 8)) 6 else type
        } else {
            this.type = type
        }
        this.apiStatusCode = apiStatusCode
        this.logMessage = logMessage
        if (type == 1) {
            if (ZOHOCreator.resourceString.getString("no_network_connection") == message) {
                isNetworkUnAvailableException = true
            }
        }
    }

    @JvmOverloads
    constructor(
        message: String,
        type: Int,
        logMessage: String? = null,
        ignoreAccessedComponents: Boolean = false
    ) : this(message, type, -1, logMessage, ignoreAccessedComponents) {
    }

    constructor(customMessageToAppend: String, cause: Throwable) : super(cause.message) {
        customMessageToApped = customMessageToAppend
        exceptionOccurredClassName = cause.javaClass.name
        stackTrace = cause.stackTrace
        type = 14
    }

    override val message: String?
        get() = if (type == 14) {
            // Example: the custom text Upload failed wrapped around an IOException gives Upload
            // failed, a newline, Original Exception:, a newline, then java.io.IOException:
            // followed by the cause's message.
            customMessageToApped + "\n" + "Original Exception:" + "\n" + exceptionOccurredClassName + ": " + super.message
        } else {
            super.message
        }

    fun setApiDetails(apiAction: String, zcApi: ZCAPI?): ZCException {
        this.apiAction = apiAction
        this.zcApi = zcApi
        return this
    }

    fun getApiDetailsForCodesignedApp(): String? {
        var apiDetails: String? = null
        // Null unless setApiDetails supplied both an action and a non-null API.
        if (zcApi != null && apiAction != null) {
            apiDetails = "--------------- User Action Info ---------------\nAction: " + apiAction + "\n" +
                    zcApi!!.getZCAPIDetails(true)
        }
        return apiDetails
    }

    companion object {
        fun getTrace(ex: Exception): String {
            val sw = StringWriter()
            ex.printStackTrace(PrintWriter(sw))
            return sw.toString()
        }
    }
}
