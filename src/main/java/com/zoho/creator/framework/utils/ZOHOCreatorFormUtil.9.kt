package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.model.components.form.FileUploader
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.components.form.ZCButtonType
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.network.NetworkUtil
import java.io.File
import java.util.concurrent.locks.Condition

object ZOHOCreatorFormUtil {

    private var isBulkSubmissionRunning = false

    private var fileuploadCondition : Condition? = null

    @JvmStatic
    suspend fun submitFormV2(button : ZCButton, isReportToBeRefreshed : Boolean) : ZCActionResult?{
        val buttonType = button.getButtonType();
        var result: ZCActionResult? = null
        val form = button.getForm()!!
        // Sync status is recorded before the RESET check, so it is set even when nothing gets
        // submitted.
        ZCOfflineUtil.setDBSyncStatus(form)
        if(buttonType == ZCButtonType.RESET){
            return null
        }
        var componentLinkName: String? = null
        // "-1" stands as the record id for add and bulk edit; only a single-record edit replaces
        // it with the edit view's record id.
        var recordId: String? = "-1"
        var action: String? = "add"
        if (form.getViewForAdd() != null) {
            componentLinkName = form.getViewForAdd()!!.getComponentLinkName();
        }
        else if (form.getViewForBulkEdit() != null || form.getViewForEdit() != null) {
            action = "update"
            if (form.getViewForBulkEdit() != null) {
                componentLinkName = form.getViewForBulkEdit()!!.getComponentLinkName()
            } else if (form.getViewForEdit() != null) {
                componentLinkName = form.getViewForEdit()!!.getComponentLinkName()
                recordId = form.getViewForEditRecordID()
            }

        }

        val formFields = form.getFields();
        // Waiting only happens while upload threads are still registered on the form, so a form
        // with no uploads never takes the lock.
        if(form.getFileUploaderThreadPool().size > 0){
            val lock = getLockForFileUploadThread();
            lock.lock()
            try{
                setSubmitWaiting(true)
                // Blocks until the pending file uploads signal the shared condition, so the
                // submitted JSON carries their results; an interrupt is swallowed and submission
                // goes on anyway.
                fileuploadCondition!!.await()
            }catch(e : InterruptedException){

            }finally {
                lock.unlock()
            }
        }
        // Failed uploads are retried only on an online-capable submit; a file that already has a
        // value id is skipped unless its field is annotated, since that needs a fresh upload.
        if(form.getFailedFileuploadList().size > 0 && isReportToBeRefreshed){
            val failedFileuploadList = form.getFailedFileuploadList()
            for (i in 0 until failedFileuploadList.size){
                val recordValue = failedFileuploadList[i]
                if(recordValue.isFileSelected()){
                    if(recordValue.getFileValueId() == null || recordValue.getFileValueId()!!.length == 0 || recordValue.getField().isAnnotate()){
                        FileUploader.doFileUpload(recordValue, form)
                    }
                }
            }
            // Cleared after the retry pass whatever each retry returned, so a file that fails
            // again is not retried on the next submit.
            form.getFailedFileuploadList().clear()
        }

        val jsondata = form.getJsonDataForSubmitV2(false)
        if(form.isStateLess()){
            val jsonData = form.getJsonDataForWorkflowActionV2(false).toString()
            val formButtonUrl = FormAPI.V2.buttonOnClickURL(form.getAppLinkName(), form.getComponentLinkName(), button.getLinkName()!!,
                form.getAppOwner(), form.getFormType(), form.getZCApp())
            val response = NetworkUtil.postURLUsingPostMethod(formButtonUrl, "StatelessFormButtonClickV2Api", jsonData)
            result = JSONParserNew.parseAndCallFormEventsV2(response, form, false, false, false )
        } else {
            val formAccessType = BasicNameValuePair("formAccessType", form.getFormType().toString())
            val nvPairs = ArrayList<BasicNameValuePair>()
            nvPairs.add(formAccessType)
            // Recomputed here because the stateful API tells bulk edit apart from single edit,
            // while the earlier value lumps both together as "update".
            action = if (form.getViewForBulkEdit() != null) {
                "bulkedit"
            } else if (form.getViewForEdit() != null) {
                "update"
            } else {
                "add"
            }

            // Goes online when the caller asks for it and this is not a bulk batch the form
            // allows; a running bulk submission or a form type other than 1 or 2 also forces this
            // path.
            if (isReportToBeRefreshed && (isBulkSubmissionRunning() || !form.isAllowBulkSubmit()
                        || (1 != form.getFormType() && 2 != form.getFormType()))
            ) {
                val baseLookupField = form.getBaseLookupField()
                val nvPairs1 = ZOHOCreatorNew.getRelatedParamsForFormV2(form, baseLookupField, true)
                nvPairs.addAll(nvPairs1)
                form.setSubmittingOnline(true)
                val response = ZOHOCreatorNew.postJsonStringV2(
                    form.getAppOwner(),
                    form.getAppLinkName(),
                    jsondata,
                    action,
                    nvPairs,
                    form,
                    recordId,
                    componentLinkName
                )

                result = JSONParserNew.parseForZCActionResultV2(response)

                // Once the server accepts an edited offline entry, its local copies are removed so
                // the same entry is never queued a second time.
                if (form.isOfflineEntryEdit && result != null && result.getStatus().startsWith("Success")) {
                    /*
                     * after sent to server, delete the records from
                     * zc_appname_appowner_formname table and
                     * offline_action table
                     */
                    var dbTableSyncStatus = ZCOfflineUtil.getDBSyncStatus()
                    // During a bulk submission the rows to delete sit under the failed-sync
                    // status, not the normal one.
                    if (isBulkSubmissionRunning()) {
                        dbTableSyncStatus = ZCOfflineUtil.getFailedDBSyncStatus()
                    }

                    // The first delete clears the form's own offline table, named
                    // zc_<app>_<owner>_<form>; the second clears the matching row in
                    // offline_action.
                    ZOHOCreator.getRecordDBHelper()!!.deleteValueFromOfflineSubmissionsTable(
                        "zc_" + form.getAppLinkName() + "_" + form.getAppOwner() + "_" + form.getComponentLinkName(),
                        form.getOfflineEntryToEditRecordId() + "", dbTableSyncStatus
                    )
                    ZOHOCreator.getRecordDBHelper()!!.deleteValueFromOfflineSubmissionsTable(
                        "offline_action",
                        form.getOfflineEntryToEditRecordId() + "", dbTableSyncStatus
                    )
                    /*
                     * Now we have to delete all the saved files
                     */
                    for (field in formFields) {
                        var pathFile: String? = null
                        if (ZCFieldType.isPhotoField(field.getType()) || ZCFieldType.SIGNATURE == field.getType()) {
                            // Photo and signature values are deleted only when they hold a local
                            // path under /data/; any other value is left alone.
                            if (field.getRecordValue()!!.value.length > 0 && field.getRecordValue()!!.value.startsWith(
                                    "/data/"
                                )
                            ) {
                                pathFile = field.getRecordValue()!!.value
                            }
                        } else if (ZCFieldType.AUDIO == field.getType() || ZCFieldType.VIDEO == field.getType()) {
                            // Audio and video keep their local file in filePath, not in the value.
                            if (field.getRecordValue()!!.filePath!!.length > 0) {
                                pathFile = field.getRecordValue()!!.filePath
                            }
                        }
                        if (pathFile != null && pathFile.length > 0) {
                            val file = File(pathFile)
                            if (file.exists()) {
                                file.delete()
                            }
                        }

                        /*
                         * Delete the saved files of the subform entries
                         */
                        if (field.getType() == ZCFieldType.SUB_FORM) {
                            val subFormEntries = field.getUpdatedSubFormEntries()
                            // This adds to the list the field returned, so added entries may pile
                            // into the field's updated list if that list is not a copy.
                            subFormEntries.addAll(field.getAddedSubFormEntries())

                            val subformFields = field.getSubForm()!!.getFields()
                            for (sfindex in 0 until subformFields.size) {
                                val subFormField = subformFields[sfindex]
                                if (!ZCFieldType.isPhotoField(subFormField.getType()) && ZCFieldType.SIGNATURE != subFormField.getType()
                                    && ZCFieldType.AUDIO != subFormField.getType() && ZCFieldType.VIDEO != subFormField.getType()) {
                                    continue
                                }
                                for (entryIndex in 0 until subFormEntries.size) {
                                    val values = subFormEntries[entryIndex].values
                                    for (valueIndex in 0 until values.size) {
                                        val record = values[valueIndex]
                                        val recordField = record.field
                                        if (ZCFieldType.isPhotoField(recordField.getType()) || ZCFieldType.SIGNATURE == recordField.getType()
                                            || ZCFieldType.AUDIO == recordField.getType() || ZCFieldType.VIDEO == recordField.getType()) {
                                            var subFormPathFile: String? = null
                                            if (ZCFieldType.isPhotoField(recordField.getType()) || ZCFieldType.SIGNATURE == recordField.getType()) {
                                                if (record.value.length > 0 && record.value.startsWith("/data/")) {
                                                    subFormPathFile = record.value
                                                }
                                            } else if (ZCFieldType.AUDIO == recordField.getType() || ZCFieldType.VIDEO == recordField.getType()) {
                                                if (record.getFilePath()!!.length > 0) {
                                                    subFormPathFile = record.getFilePath()
                                                }
                                            }
                                            if (subFormPathFile != null && subFormPathFile.length > 0) {
                                                val file = File(subFormPathFile)
                                                if (file.exists()) {
                                                    file.delete()
                                                }
                                            }
                                        }
                                    }
                                }
                                // One pass over the entries covers every media value, so the first media field is enough
                                break
                            }
                        }

                        // Delete the subform rows referenced by this field from the subform's offline table
                        if (field.getType() == ZCFieldType.SUB_FORM) {
                            // A subform field's value is a comma-separated list of child row ids;
                            // each id is deleted from zc_<app>_<owner>_<form>_<subform>.
                            val subFormRels = field.getRecordValue()!!.value
                            if (subFormRels.length != 0) {

                                // Trailing empty pieces are dropped, so "12,34," yields two ids.
                                val rels = subFormRels.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                                for (rel in rels) {
                                    ZOHOCreator.getRecordDBHelper()!!.deleteValueFromOfflineSubmissionsTable(
                                        "zc_" + form.getAppLinkName() + "_" + form.getAppOwner() + "_" + form.getComponentLinkName()
                                                + "_" + field.getSubForm()!!.getComponentLinkName(),
                                        rel, dbTableSyncStatus
                                    )
                                }
                            }
                        }
                    }
                }
            } else if (ZOHOCreator.getRecordDBHelper() != null && ZOHOCreator.getRecordDBHelper()!!.isRowAvailable(
                    "table_names", form.getAppLinkName() + "_split_" + form.getAppOwner() + "_split_"
                            + form.getComponentLinkName()
                )
            ) {
                val activityId: String
                var _comName = ""
                if (form.getViewForAdd() != null) {
                    activityId = System.currentTimeMillis().toString()
                    _comName = form.getViewForAdd()!!.getComponentLinkName()
                } else if (form.getViewForEdit() != null) {
                    _comName = form.getViewForEdit()!!.getComponentLinkName()
                    // A single-record edit reuses the first edit record id as the activity id;
                    // every other case uses the current time in milliseconds, e.g.
                    // "1700000000000".
                    activityId = if (form.getEditRecords().size > 0) {
                        form.getEditRecords().get(0)
                    } else {
                        System.currentTimeMillis().toString()
                    }
                } else if (form.getViewForBulkEdit() != null) {
                    activityId = System.currentTimeMillis().toString()
                    _comName = form.getViewForBulkEdit()!!.getComponentLinkName()
                } else {
                    activityId = System.currentTimeMillis().toString()
                }

                var uniqueRecordId: String?
                uniqueRecordId = activityId
                // Editing an offline entry keeps its original id, so the queued row replaces the
                // old one and no duplicate is added.
                if (form.isOfflineEntryEdit) {
                    uniqueRecordId = form.getOfflineEntryToEditRecordId()
                }
                // The form is marked as not submitted online, so later handling treats this as an
                // offline save.
                form.setSubmittingOnline(false)
                ZOHOCreator.getRecordDBHelper()!!.insertValueIntoOfflineTable(
                    form.getComponentLinkName(), uniqueRecordId, action,
                    jsondata, form.getComponentName(), form.getFormType(), _comName, form.getAppOwner(),
                    form.getAppLinkName(), form.getComponentID(), form.getAppLinkName(),
                    ZCOfflineUtil.getDBSyncStatus()
                )
                ZOHOCreatorNew.insertIntoOfflineTable(
                    form, action, uniqueRecordId,
                    "zc_" + form.getAppLinkName() + "_" + form.getAppOwner() + "_" + form.getComponentLinkName(),
                    ZCOfflineUtil.getDBSyncStatus()
                )
                // An empty, non-error result tells the caller the offline save went through.
                result = ZCActionResult()
            } else {
                result = ZCActionResult()
                result.setError(true)
                result.setMainErrorMessage(ZOHOCreator.getResourceString().getString("no_network_connection"))
                // The button is enabled again so the user can retry once connectivity comes back.
                button.setButtonClickDisabled(false)
            }
        }
        // Returns the same result whether or not it is an error; the check only forces a null
        // result to throw.
        if (result!!.isError()) {
            return result
        }
        return result
    }

}
