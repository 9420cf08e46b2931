/*
 * Fills loadedForm with the record of an offline-stored or failed entry so that it can be edited.
 * When either flag is set, the form is fetched offline from ZOHOCreator.currentComponent.
 * Otherwise the existing loadedForm is used, and false is returned if there is none. A failed
 * entry's record comes from FAILEDENTRYRECORD. Otherwise the record is looked up by id in the
 * form's offline table, and only when a ReportModuleUIHelper is registered.
 */
package com.zoho.creator.ui.form.model

import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper

internal suspend fun FormViewModel.loadFormForOfflineRecordEditSuspend(): Boolean {
    val failedEntry: Boolean = this.intent_isFailedEntry
    if (this.isOfflineEntryEdit || failedEntry) {
        this.loadedForm = ZOHOCreatorFormUtil.getSelectedForm(ZOHOCreator.currentComponent!!, false)
    }
    if (this.loadedForm == null) {
        return false
    }
    this.loadedForm!!.isOfflineEntryEdit = true
    if (failedEntry) {
        val failedEntryRecord: ZCRecord = ZCBaseUtil.getUserObject("FAILEDENTRYRECORD") as ZCRecord
        constructFormForOfflineEdit(failedEntry, failedEntryRecord)
    } else {
        val helper = ZCBaseDelegate.getHelper(ReportModuleUIHelper::class.java) as ReportModuleUIHelper?
        if (helper != null) {
            val offlineRecordId = this.offlineRecordID_fromIntent
            val offlineReqTableNames = ArrayList<String>()
            offlineReqTableNames.add(offlineRecordId)
            val offlinedRecords: List<ZCRecord> = ZCOfflineUtil.getAllOfflinedRecords(offlineReqTableNames, ZOHOCreator.getOfflineTableName(this.loadedForm!!), this.loadedForm!!.fields, this.loadedForm!!)
            this.loadedForm!!.offlineEntryToEditRecordId = offlineRecordId
            // Only the first matching record is used. If none matches, the form stays unfilled and
            // true is still returned.
            for (record in offlinedRecords) {
                if (record.recordId == offlineRecordId) {
                    constructFormForOfflineEdit(failedEntry, record)
                    break
                }
            }
        }
    }
    return true
}
