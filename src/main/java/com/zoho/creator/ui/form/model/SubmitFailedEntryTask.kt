/*
 * Deletes the failed entry stored under the user object key "FAILEDENTRYRECORD" from the current
 * form's offline submissions table and from "offline_action". Both deletes use its record id and
 * one state.
 */
package com.zoho.creator.ui.form.model

import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil

import kotlinx.coroutines.CoroutineScope

internal class SubmitFailedEntryTask  : suspend (CoroutineScope) -> Boolean?{

    override suspend   fun invoke(scope: CoroutineScope): Boolean? {

        val recordDBHelper = ZOHOCreator.recordDBHelper
        // The stored object must be a ZCRecord; the cast throws otherwise.
        val record = ZCBaseUtil.getUserObject("FAILEDENTRYRECORD") as ZCRecord
        // A synced record uses state "3", any other uses "2".
        val state = if (record.syncStatus){"3"}else{"2"}
        recordDBHelper!!.deleteValueFromOfflineSubmissionsTable("zc_"+ZOHOCreator.currentForm!!.getAppLinkName()+"_"+ZOHOCreator.currentForm!!.getAppOwner()+"_"+ZOHOCreator.currentForm!!.getComponentLinkName(),record.recordId.toString(),state)
        recordDBHelper.deleteValueFromOfflineSubmissionsTable("offline_action",record.recordId.toString(),state)
        return true
    }
}
