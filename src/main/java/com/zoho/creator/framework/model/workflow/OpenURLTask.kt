package com.zoho.creator.framework.model.workflow

/** A URL the workflow asks the app to open. */
class OpenURLTask(val zcOpenUrl: String) : Task
