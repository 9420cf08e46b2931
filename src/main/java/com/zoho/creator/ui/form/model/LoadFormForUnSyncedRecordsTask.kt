/*
 * Fills the current form's fields from the first unsynced record (record id "-1") in the current
 * view's record list. It sets loadedForm to ZOHOCreator.currentForm, loads offline submissions and
 * reads records through ReportModuleUIHelper. Each form field takes the record value with the same
 * field name. Sub-form fields also get one entry per listed id, rebuilt from the sub-form's
 * offline table.
 */
package com.zoho.creator.ui.form.model

import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper

import kotlinx.coroutines.CoroutineScope

internal class LoadFormForUnSyncedRecordsTask(private val model: FormViewModel) : suspend (CoroutineScope) -> Boolean?{

     override suspend fun invoke(scope: CoroutineScope): Boolean? {
        // currentForm must be set when this runs; the !! throws otherwise.
        model.loadedForm = ZOHOCreator.currentForm!!
        if (model.loadedForm == null) {

            return false
        }
        // Runs before getRecords, so the record list is read after the offline submissions are
        // loaded.
        ZOHOCreator.loadRecordsFromOfflineSubmissions(ZOHOCreator.currentForm!!, true)
        // Without a registered helper no record is read and the fields keep their values, yet the
        // task returns true.
        val uiHelper: ReportModuleUIHelper? = ZCBaseDelegate.getHelper(ReportModuleUIHelper::class.java)
        if (uiHelper != null) {
            val records = uiHelper.getRecords(ZOHOCreator.currentView)
            for (record in records) {
                // The break after this block stops the scan, so only the first record with id "-1"
                // is applied.
                if ("-1" == record.recordId) {
                    val recordValue = record.getValues()
                    val loadedForms = model.loadedForm!!
                    for (field in loadedForms.getFields()) {
                        for (value in recordValue) {
                            if (!(field.getFieldName() == value.getField().getFieldName())) continue
                            // For example "12,15" yields two sub-form entries, read by ids "12"
                            // and "15"; a null or empty value adds none.
                            if (ZCFieldType.SUB_FORM === field.getType() && value.getValue() != null && (value.getValue()!!
                                    .isNotEmpty())
                            ) {
                                // The sub-form value holds comma-separated ids of its offline rows
                                val list = value.getValue()!!.split(",")
                                    .toTypedArray()

                                if (list.isNotEmpty()) {

                                    val sf = field.getSubForm()
                                    val dbHelper = ZOHOCreator.recordDBHelper
                                    for (s in list) {
                                        // The table name joins "zc_" with the app link name,
                                        // owner, form link name and sub-form link name, separated
                                        // by underscores.
                                        val map = dbHelper!!.readValueFromTableWithRecId(
                                            "zc_" + ZOHOCreator.currentForm!!.getAppLinkName() + "_" + ZOHOCreator.currentForm!!
                                                .getAppOwner() + "_" + ZOHOCreator.currentForm!!
                                                .getComponentLinkName() + "_" + sf!!.getComponentLinkName(), s
                                        )
                                        val vaules = arrayListOf<ZCRecordValue>()
                                        for (f in sf.getFields()) {
                                            val fieldVale =
                                                map.get(f.getFieldName()) ?: ""
                                            val recordValue = ZCOfflineUtil.getRecordValueForOfflineValue(
                                                fieldVale,
                                                sf,
                                                f
                                            )
                                            // getRecordValue()!! requires the sub-form field to
                                            // already hold a record value.
                                            if (ZCFieldType.isChoiceField(f.getType())) {
                                                val choices = f.getRecordValue()!!.getChoices()
                                                recordValue.addChoices(choices)
                                            }
                                            vaules.add(recordValue)
                                            // Lookup fields and their values take the sub-form as
                                            // base form, and the sub-form takes this field as its
                                            // base sub-form field.
                                            if (f.isLookup()) {
                                                sf.setBaseSubFormField(field)
                                                recordValue.getField().setBaseForm(sf)
                                                f.setBaseForm(sf)
                                            }
                                        }
                                        field.addSubFormEntry(ZCRecord("-1", vaules))
                                    }

                                }

                            }
                            // Choices are read from the field's old record value before
                            // setRecordValue below replaces it.
                            if (ZCFieldType.isChoiceField(field.getType())) {
                                value.addChoices(field.getRecordValue()!!.getChoices())
                            }
                            if (field.isLookup()) {
                                value.getField().setBaseForm(model.loadedForm)
                                field.setBaseForm(model.loadedForm)
                            }
                            field.setRecordValue(value)

                            // Only the first value with a matching name is applied; later
                            // duplicates are ignored.
                            break
                        }
                    }
                    break
                }

            }
        }

        return true
    }





}
