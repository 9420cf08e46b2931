/*
 * Picks the form for an offline edit by form type and flags it as an offline entry edit of the
 * given record id. It then rebuilds the form from the user object stored under "BULKSUBMITENTRY".
 * It returns false only when no form is loaded.
 */
package com.zoho.creator.ui.form.model

import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.ZCBaseUtil

/**
 * Prepares offline edit data
 */
internal suspend fun FormViewModel.prepareOfflineEdit(): Boolean {
    when (intent_zc_form_type) {
        1 -> {
            loadedForm = ZOHOCreatorFormUtil.getSelectedForm(zcComponent!!, false)
        }
        2 -> {
            loadedForm = ZOHOCreatorFormUtil.getFormForAddRecord(ZOHOCreator.currentView!!, calSelectedStartDate, calSelectedEndDate, calGroupedFieldParams, false)
        }
    }
    // A form type other than 1 or 2 leaves loadedForm as it was, so a form from an earlier load
    // also passes this check.
    if (loadedForm == null) {
        return false
    }
    loadedForm!!.setOfflineEntryEdit(true)
    loadedForm!!.setOfflineEntryToEditRecordId(offlineRecordID_fromIntent)
    // The `as` cast throws if the stored object is null or is not a ZCRecord.
    val userObject = ZCBaseUtil.getUserObject("BULKSUBMITENTRY") as ZCRecord
    constructFormForOfflineEdit(intent_isFailedEntry, userObject)
    return true
}
