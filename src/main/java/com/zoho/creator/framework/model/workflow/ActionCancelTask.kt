package com.zoho.creator.framework.model.workflow

/** The workflow cancelled the action; the message tells the user why. */
class ActionCancelTask(val message: String) : Task
