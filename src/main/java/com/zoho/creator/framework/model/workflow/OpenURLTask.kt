package com.zoho.creator.framework.model.workflow

import com.zoho.creator.framework.model.components.ZCOpenUrl

/** A URL the workflow asks the app to open. */
class OpenURLTask(val zcOpenUrl: ZCOpenUrl) : Task
