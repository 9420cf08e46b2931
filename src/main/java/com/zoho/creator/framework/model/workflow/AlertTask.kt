/*
 * Holds the alert messages of a workflow task, built from either one message or a caller-supplied
 * list.
 */
package com.zoho.creator.framework.model.workflow

class AlertTask : Task {
    var messageList: MutableList<String> = ArrayList()
        private set

    internal constructor(message: String) {
        messageList.add(message)
    }

    internal constructor(messageList: MutableList<String>) {
        this.messageList = messageList
    }
}
