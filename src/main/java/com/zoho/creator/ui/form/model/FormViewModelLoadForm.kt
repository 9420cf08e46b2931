/*
 * Picks the form a FormViewModel will show, chooses it by formEntryType and stores it in
 * loadedForm. A subform row screen returns early through loadSubFormEntry. Otherwise a type 1
 * entry has its component's query string scanned, and one that names both viewLinkName and
 * recLinkID becomes a type 3 record edit, with a report built for it set as
 * ZOHOCreator.currentView. The when block then gets the form from ZOHOCreatorFormUtil or from
 * objects saved through ZCBaseUtil.getUserObject, so those objects and currentView must already be
 * set for the chosen type.
 */
package com.zoho.creator.ui.form.model

import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.components.form.ZCButtonType
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.form.R

internal suspend fun FormViewModel.loadFormForFormViewModel(): Boolean {
    checkIsAccessedComponent()
    if (isSubFormEntry) {
        loadSubFormEntry()
        return true
    }
    // Only a type 1 entry reads the query string, and what is found here can change formEntryType
    // before the when block below reads it.
    if (formEntryType == 1) {
        val component = this.zcComponent
        if (component != null) {
            this.queryString = component.queryString
            if (this.queryString != null && this.queryString!!.isNotEmpty()) {
                var openUrlDetected = false
                var view_Link_name: String? = null
                var record_Link_ID_detected = false
                // Only the first '?' is turned into '&', so the path and its parameters split
                // together: "a?viewLinkName=R&recLinkID=7" becomes "a&viewLinkName=R&recLinkID=7".
                if (this.queryString!!.contains("?")) {
                    val indexOfQuestionMark = this.queryString!!.indexOf("?")
                    val queryString = this.queryString!!.substring(0, indexOfQuestionMark)
                    val params = this.queryString!!.substring(indexOfQuestionMark + 1, this.queryString!!.length)
                    this.queryString = "$queryString&$params"
                }
                val queryParamsForOpenUrl = this.queryString!!.split("&").toTypedArray()
                try {
                    for (queryParam in queryParamsForOpenUrl) {
                        val queryParamDetected = queryParam.split("=").toTypedArray()
                        // Pairs without exactly one '=' are skipped, and so are empty values and
                        // other keys. Keys match ignoring case, and a later pair with the same key
                        // overwrites an earlier one.
                        if (queryParamDetected.size == 2) {
                            if (queryParamDetected[0].equals("viewLinkName", ignoreCase = true)) {
                                if (queryParamDetected[1].isNotEmpty()) {
                                    view_Link_name = queryParamDetected[1]
                                    openUrlDetected = true
                                }
                            } else if (queryParamDetected[0].equals("recLinkID", ignoreCase = true)) {
                                if (queryParamDetected[1].isNotEmpty()) {
                                    this.openurl_edit_record_id = queryParamDetected[1]
                                    record_Link_ID_detected = true
                                }
                            }
                        }
                    }
                } catch (nfe: NumberFormatException) {

                }
                // A link naming both a report and a record opens that record for editing
                if (openUrlDetected && record_Link_ID_detected) {
                    this.openurleditRecord = true
                    this.formEntryType = 3
                    // view_Link_name is passed twice, together with the rewritten query string
                    // that has '&' in place of '?'.
                    val zcReport = ZCReport(component.zcApp, component.type!!, view_Link_name!!, view_Link_name, this.queryString!!)
                    zcReport.baseFormLinkName = component.componentLinkName
                    ZOHOCreator.currentView = zcReport
                }
            }
        }
    }
    // Types not listed leave loadedForm as it was.
    when (this.formEntryType) {
        2 -> {
            System.currentTimeMillis()
            // Type 2 adds a record from the current view, passing the calendar's selected dates,
            // its grouped field params and the network state.
            val selectedView: ZCReport = ZOHOCreator.currentView!!
            val startDate = this.calSelectedStartDate
            val endDate = this.calSelectedEndDate
            val groupedFieldParams = this.calGroupedFieldParams
            val isNetworkAvailable: Boolean = ZCBaseUtil.isNetworkAvailable(this.applicationInstance)
            this.loadedForm = ZOHOCreatorFormUtil.getFormForAddRecord(selectedView, startDate, endDate, groupedFieldParams, isNetworkAvailable)
        }
        // Types 3 and 6 edit a record in the current view. The record id comes from recLinkID when
        // the link was detected above, and from the intent otherwise.
        3, 6 -> if (this.openurleditRecord)
            this.loadedForm = ZOHOCreatorFormUtil.getFormForEditRecord(ZOHOCreator.currentView!!, this.openurl_edit_record_id,
                ZCBaseUtil.isNetworkAvailable(this.applicationInstance)) else
                this.loadedForm = ZOHOCreatorFormUtil.getFormForEditRecord(ZOHOCreator.currentView!!, this.recordID_fromIntent,
                    ZCBaseUtil.isNetworkAvailable(this.applicationInstance))
        5 -> {
            // The form is read back from the saved field's lookupForm after getFormForAddToLookup
            // runs, not from that call's result.
            val field: ZCField = ZCBaseUtil.getUserObject("LOOKUP_FIELD") as ZCField
            ZOHOCreatorFormUtil.getFormForAddToLookup(field)
            this.loadedForm = field.lookupForm!!
        }
        1 -> this.loadedForm = ZOHOCreatorFormUtil.getSelectedForm(this.zcComponent!!, ZCBaseUtil.isNetworkAvailable(this.applicationInstance))
        // the bulk edit form the report fetched for its selected records, with the fields picked for it
        4 -> this.loadedForm = ZOHOCreator.currentForm
    }
    return true
}

/**
 * A row of the subform field that the form screen below handed on (its LOADEDFORM and that
 * form's BASESUBFORMFIELD): the row at subformRecordIndex, or a new row added at the end. The
 * row's values are the subform fields' values while this screen shows them; its Done keeps them,
 * and a copy of them as they opened is kept to put back when the screen is left without Done.
 */
internal fun FormViewModel.loadSubFormEntry() {
    val baseForm = ZCBaseUtil.getUserObject("LOADEDFORM") as ZCForm
    val field = ZCBaseUtil.getUserObject("BASESUBFORMFIELD" + baseForm.componentLinkName) as ZCField
    val subForm = field.subForm!!
    baseSubFormField = field
    // A negative index means a new row. Each subform field gets an empty value that carries the
    // field's current choices, or none when the field has no recordValue.
    if (subformRecordIndex < 0) {
        field.addSubFormEntry(ZCRecord(subForm.fields.map { subField ->
            ZCRecordValue(subField, "").also { it.addChoices(subField.recordValue?.choices ?: emptyList()) }
        }))
        // The new row is last, so with 3 rows already its index is 3.
        subformRecordIndex = field.subFormEntriesSize - 1
        isNewSubFormEntry = true
    }
    // subFormEntryPosition counts from 1, so index 0 is position 1.
    field.subFormEntryPosition = subformRecordIndex + 1
    val row = field.getSubFormEntry(subformRecordIndex)
    // The snapshot holds the row's record id and a clone() of each of its values, in the row's
    // order.
    subFormEntryAtOpen = ZCRecord(row.recordId, row.getValues().map { it.clone() })
    // Each field's recordValue becomes the row's own value object, not the snapshot taken above.
    for (value in row.getValues()) {
        value.field.recordValue = value
    }
    // The Done button is added only when the subform has no buttons, so opening more rows doesn't
    // add another.
    if (subForm.buttons.isEmpty()) {
        subForm.buttons.add(ZCButton(applicationInstance.getString(R.string.ui_label_done), "done", ZCButtonType.SUBMIT).also { it.form = subForm })
    }
    loadedForm = subForm
}
