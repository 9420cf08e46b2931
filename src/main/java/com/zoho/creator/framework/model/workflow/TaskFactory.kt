/*
 * Builds info and alert tasks from message lists and returns null instead of a task whenever the
 * given list is empty.
 */
package com.zoho.creator.framework.model.workflow

object TaskFactory {

    fun createInfoTask(infoValuesList: MutableList<String>, headerMessage: String?): Task? {

        var infoTask: InfoTask? = null

        if (!infoValuesList.isEmpty()) {
            infoTask = InfoTask(infoValuesList)
            // The header message is passed after construction because the InfoTask constructor
            // takes only the values.
            infoTask.setHeaderMessage(headerMessage)
        }

        return infoTask
    }

    fun createAlertTask(messageList: MutableList<String>): Task? {
        var alertTask: AlertTask? = null

        if (!messageList.isEmpty()) {
            alertTask = AlertTask(messageList)
        }

        return alertTask
    }
}
