/*
 * Builds one newline-terminated log line stamped with its construction time.
 */
package com.zoho.creator.ui.form.logs

import java.util.Date

class LogMessage(private val occurredPlace: String, private val logMessage:String){
    val message: String = "Time: " + Date().toString() +
            "  Place: " + occurredPlace +
            "    Message: " + logMessage + "\n"
}
