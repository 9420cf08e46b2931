package com.zoho.creator.framework.model.workflow

/** Something a workflow asks the app to do after an action, such as showing a message. */
interface Task
