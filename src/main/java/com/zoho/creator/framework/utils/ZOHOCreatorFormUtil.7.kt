package com.zoho.creator.framework.utils

import android.location.Location
import com.zoho.creator.framework.api.FormAPI.V2
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.FileUploader
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.components.form.ZCButtonType
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.locks.Condition

object ZOHOCreatorFormUtil {
    private const val MODULE_NAME = "Framework Common - Creator Data"

    private var isBulkSubmissionRunning:Boolean = false

    private const val dataAPIErrorEvent = 12006

    private lateinit var fileuploadCondition:Condition


    /**
     * Submits a bookings form: waits for pending file uploads, then either stores the entry in the offline
     * tables or posts it, and for an edited offline entry removes its offline rows and temporary media files.
     */
    @Throws(ZCException::class)
    suspend fun submitBookingsForm(button: ZCButton, isBulkSubmit: Boolean): ZCActionResult? {
        val buttontype: ZCButtonType = button.buttonType
        val zcForm: ZCForm = button.form!!
        // The sync status is set before the RESET check, so it is updated even when nothing is
        // submitted.
        ZCOfflineUtil.setDBSyncStatus(zcForm)
        if (buttontype === ZCButtonType.RESET) {
            return null
        }
        var linkName: String? = null
        var actionType = "add"
        var keyValue = "-1"
        if (zcForm.viewForAdd != null) {
            linkName = zcForm.viewForAdd!!.componentLinkName
        } else if (zcForm.viewForBulkEdit != null || zcForm.viewForEdit != null) {
            if (zcForm.viewForBulkEdit != null) {
                linkName = zcForm.viewForBulkEdit!!.componentLinkName
                actionType = "update"
            } else if (zcForm.viewForEdit != null) {
                linkName = zcForm.viewForEdit!!.componentLinkName
                keyValue = zcForm.viewForEditRecordID
				actionType = "update"
            }
        }

        var isFeedbackForm = false

        var errorlogField: ZCField? = null
        var isAnonymous = false
        var includeErrorLog = 0

        // Special handling for one specific feedback form, identified by owner, app and form link
        // names.
        if (zcForm.getAppOwner() == "zoho1" && zcForm.getAppLinkName() == "support" && zcForm.getComponentLinkName() == "Feedback") {
            isFeedbackForm = true

            var msgField:ZCField? = null
            var emailField:ZCField? = null
            for(field in zcForm.getFields()){
                if (field.getFieldName() == "Include_Error_Log" && "true" == field.getRecordValue()!!.getValue()) {
                    includeErrorLog = 1
                } else if (field.getFieldName() == "Error_Logs") {
                    errorlogField = field
                } else if (field.getFieldName() == "Message") {
                    msgField = field
                } else if (field.getFieldName() == "Send_Anonymous") {
                    isAnonymous = "true" == field.getRecordValue()!!.getValue()
                } else if (field.getFieldName() == "Email") {
                    emailField = field
                }
            }

            // Anonymous feedback clears the email choice; this assumes an "Email" field is
            // present, or the !! throws.
            if (isAnonymous) {
                emailField!!.getRecordValue()!!.setChoiceValue(null)
            } else {
                // This appends to the message only when logs are excluded, so the appended flag
                // always reads false here.
                if (msgField != null && includeErrorLog == 0) {
                    try {
                        msgField.recordValue!!.value =
                            msgField.recordValue!!.value + "\n\nIs Include Error Logs: " + (includeErrorLog != 0)
                    } catch (e: Exception) {
                        val newErrorMap = java.util.HashMap<String, String>(2)
                        newErrorMap["Error Occurred Place"] = "Error in Appending \"is Include Error Logs\" key"
                        newErrorMap["Error Message"] = e.message ?: ""
                        newErrorMap["Module"] = MODULE_NAME
                        ZOHOCreator.addJAnalyticsEvent(dataAPIErrorEvent, newErrorMap)
                    }

                }

                // Attaches the log file as "Error_Logs.txt" and starts its upload in the
                // background. A failure or a missing path is only reported as an analytics event
                // and does not stop submission.
                if (includeErrorLog != 0 && errorlogField != null) {
                    val logFilePath = ZCAPI.getFilePathOfUserAccessedInformations()
                    if (logFilePath != null) {
                        try {
                            val fis = FileInputStream(File(logFilePath))
                            errorlogField.recordValue!!.setFileName("Error_Logs.txt")
                            errorlogField.recordValue!!.setFileValue(fis)
                            errorlogField.recordValue!!.setFileSelected(true)
                            ZCForm.initiateBackgroundFileUpload(errorlogField.recordValue!!, zcForm, isBulkSubmit)
                        } catch (e: Exception) {
                            val newErrorMap = java.util.HashMap<String, String>(2)
                            newErrorMap["Error Occurred Place"] = "Processing \"Error_Logs\" File"
                            newErrorMap["Error Message"] = e.message ?: ""
                            newErrorMap["Module"] = MODULE_NAME
                            ZOHOCreator.addJAnalyticsEvent(dataAPIErrorEvent, newErrorMap)
                        }

                    } else {
                        val newErrorMap = java.util.HashMap<String, String>(2)
                        newErrorMap["Error Message"] = "\"Error_Logs\" File Not Found"
                        newErrorMap["Module"] = MODULE_NAME
                        ZOHOCreator.addJAnalyticsEvent(dataAPIErrorEvent, newErrorMap)
                    }

                }

            }

        }

        zcForm.getFields()
        val fileupThreadCount = zcForm.getFileUploaderThreadPool().size

        if (fileupThreadCount > 0) {
            val fileupWaitLock = getLockForFileUploadThread()
            fileupWaitLock.lock()
            try {
                try {
                    setSubmitWaiting(true)
                    // Blocks until another thread signals fileuploadCondition, so the JSON built
                    // below includes the file ids of uploads still running; an
                    // InterruptedException is swallowed and submission goes on without that
                    // signal.
                    fileuploadCondition.await()
                } catch (ie: InterruptedException) {
                }

            } finally {
                fileupWaitLock.unlock()
            }
        }

        // Only for bulk submit, uploads that failed earlier are retried synchronously, but only if
        // they were selected and have no file id yet or belong to an annotate field. The list is
        // then cleared so later submits do not retry them.
        if (zcForm.getFailedFileuploadList().size > 0 && isBulkSubmit) {
            val failedFileupList = zcForm.getFailedFileuploadList()
            for (failedfileUploader in failedFileupList) {
                if (failedfileUploader.isFileSelected && (failedfileUploader.fileValueId!!.isEmpty() || failedfileUploader.getField().isAnnotate)) {
                    FileUploader.doFileUpload(failedfileUploader, zcForm)
                }
            }
            zcForm.getFailedFileuploadList().clear()
        }

        val jsonString = zcForm.getJsonStringForSubmit(false)

        // Stateless forms bypass both offline storage and the normal post, returning the parsed
        // bookings button response directly.
        if (zcForm.isStateLess()) {
            val furl = V2.buttonOnClickBookingsUrl(
                zcForm.getAppLinkName(), zcForm.getComponentLinkName(), button.linkName!!,
                zcForm.getAppOwner(), zcForm.getFormType(), zcForm.getFieldParamValues()
            )
            return parseResponseDocumentForJSONStringBookings(furl, zcForm)
        }

        val params = java.util.ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("formAccessType", zcForm.getFormType().toString()))

        // Any edit or bulk edit view forces "update", whichever view was used for linkName above.
        if (zcForm.viewForBulkEdit != null || zcForm.viewForEdit != null) {
            actionType = "update"
        }

        // Kotlin's && binds tighter than ||, so this reads as "not a bulk submit, or (no bulk run
        // in progress and bulk submit allowed and form type 1 or 2)". A plain submit therefore
        // always takes the offline branch below.
        if (!isBulkSubmit || !isBulkSubmissionRunning() && zcForm.isAllowBulkSubmit() && (1 == zcForm.getFormType() || 2 == zcForm.getFormType())) {

            // The offline path needs a row in "table_names" keyed
            // "<app>_split_<owner>_split_<form>". Without the helper or that row, a "no network"
            // error result is returned and the button is re-enabled.
            if (ZOHOCreator.getRecordDBHelper() == null || !ZOHOCreator.getRecordDBHelper()!!.isRowAvailable(
                    "table_names",
                    zcForm.getAppLinkName() + "_split_"
                            + zcForm.getAppOwner() + "_split_" + zcForm.getComponentLinkName()
                )
            ) {
                val zcActionResult = ZCActionResult()
                zcActionResult.setError(true)
                zcActionResult.setMainErrorMessage(ZOHOCreator.getResourceString().getString("no_network_connection"))
                button.setButtonClickDisabled(false)
                return zcActionResult
            }

            val recordDBHelper = ZOHOCreator.getRecordDBHelper()
            val viewForAdd = zcForm.viewForAdd
            val viewForEdit = zcForm.viewForEdit
            // By default the offline id is the current time in milliseconds. An edit with records
            // uses the first edit record id, and editing an existing offline entry keeps that
            // entry's own id.
            var offlineRecordId: String? = System.currentTimeMillis().toString()
            val offlineViewLinkName: String?
            if (viewForAdd != null) {
                offlineViewLinkName = viewForAdd.componentLinkName
            } else if (viewForEdit != null) {
                offlineViewLinkName = viewForEdit.componentLinkName
                if (zcForm.getEditRecords().size > 0) {
                    offlineRecordId = zcForm.getEditRecords()[0]
                }
            } else if (zcForm.viewForBulkEdit != null) {
                offlineViewLinkName = zcForm.viewForBulkEdit!!.componentLinkName
            } else {
                offlineViewLinkName = ""
            }
            if (zcForm.isOfflineEntryEdit()) {
                offlineRecordId = zcForm.getOfflineEntryToEditRecordId()
            }
            zcForm.setSubmittingOnline(false)

            // The generic offline action row is written first, then the per-form
            // "zc_<app>_<owner>_<form>" table. The empty result signals that the entry was stored
            // offline and not posted.
            recordDBHelper!!.insertValueIntoOfflineTable(
                zcForm.getComponentLinkName(), offlineRecordId, actionType, jsonString, zcForm.getComponentName(), zcForm.getFormType(),
                offlineViewLinkName, zcForm.getAppOwner(), zcForm.getAppLinkName(), zcForm.getComponentID(), zcForm.getAppLinkName(), ZCOfflineUtil.getDBSyncStatus()
            )

            insertIntoOfflineTable(
                zcForm, actionType, offlineRecordId, "zc_" + zcForm.getAppLinkName()
                        + "_" + zcForm.getAppOwner() + "_" + zcForm.getComponentLinkName(), ZCOfflineUtil.getDBSyncStatus()
            )
            return ZCActionResult()
        } else {
            val lookupField = zcForm.getBaseLookupField()
            val parentparams = getRelatedParamsForBookingsForm(zcForm, lookupField, true)
            params.addAll(parentparams)
        }

        zcForm.setSubmittingOnline(true)

        val loc: Location?
        loc = zcForm.getGeoLocation()
        // Geolocation is sent only when enabled and a location is available; the format is
        // "lat,lng", e.g. "12.5,77.1".
        if (zcForm.isGeoLocationEnabled()) {
            if (loc != null) {
                val locationString = loc.latitude.toString() + "," + loc.longitude

                val param = BasicNameValuePair("geolocation", locationString)
                params.add(param)
            }
        }

        val resultDocument = postJsonString(
            zcForm.getAppOwner(), zcForm.getAppLinkName(),
            jsonString, actionType, params, zcForm, keyValue, linkName
        )

        // This cleanup runs only when an offline entry was edited and the server status begins
        // with "Success". While a bulk run is active, rows are deleted under the failed-sync
        // status rather than the normal one.
        if (zcForm.isOfflineEntryEdit() && resultDocument != null && resultDocument.status.startsWith("Success")) {
            var syncStatus = ZCOfflineUtil.getDBSyncStatus()
            if (isBulkSubmissionRunning()) {
				 syncStatus = ZCOfflineUtil.getFailedDBSyncStatus()
			}
            ZOHOCreator.getRecordDBHelper()!!.deleteValueFromOfflineSubmissionsTable("zc_" + zcForm.getAppLinkName() + "_" + zcForm.getAppOwner() + "_" + zcForm.getComponentLinkName(), zcForm.getOfflineEntryToEditRecordId() + "", syncStatus)
            ZOHOCreator.getRecordDBHelper()!!.deleteValueFromOfflineSubmissionsTable("offline_action", zcForm.getOfflineEntryToEditRecordId() + "", syncStatus)

            for (field in zcForm.getFields()) {
                if (ZCFieldType.isPhotoField(field.getType()) || ZCFieldType.SIGNATURE === field.getType() || ZCFieldType.AUDIO === field.getType() || ZCFieldType.VIDEO === field.getType()) {
                    val fileFieldRecordValue = field.getRecordValue()
                    var fileFieldValuePath: String? = null
                    if (ZCFieldType.isPhotoField(field.getType()) || ZCFieldType.SIGNATURE === field.getType()) {
                        val fileFieldValue = fileFieldRecordValue!!.getValue()
                        // Only paths under "/data/" count as local temporary files; other photo or
                        // signature values are not treated as deletable paths.
                        if (fileFieldValue.length > 0 && fileFieldValue.startsWith("/data/")) {
                            fileFieldValuePath = fileFieldValue
                        }
                    } else if (ZCFieldType.AUDIO === field.getType() || ZCFieldType.VIDEO === field.getType()) {
                        if (fileFieldRecordValue!!.getFilePath()!!.length > 0) {
                            fileFieldValuePath = fileFieldRecordValue!!.getFilePath()
                        }
                    }
                    if (fileFieldValuePath != null && fileFieldValuePath.length > 0) {
                        val fileFieldValuePathFile = File(fileFieldValuePath)
                        if (fileFieldValuePathFile.exists()) {
                            fileFieldValuePathFile.delete()
                        }
                    }
                }
                if (field.getType() === ZCFieldType.SUB_FORM) {
                    // The added entries are appended to the field's own list of updated entries.
                    val subformEntries = field.getUpdatedSubFormEntries()
                    // This mutates the field's own updated list, so added entries stay in it after
                    // this method returns.
                    subformEntries.addAll(field.getAddedSubFormEntries())
                    for (subformField in field.getSubForm()!!.getFields()) {
                        if (ZCFieldType.isPhotoField(subformField.getType()) || ZCFieldType.SIGNATURE === subformField.getType() || ZCFieldType.AUDIO === subformField.getType() || ZCFieldType.VIDEO === subformField.getType()) {
                            for (subform in subformEntries) {
                                for (fi in subform.values) {
                                    val subGridField = fi.getField()
                                    var fileFieldValuePath: String? = null
                                    if (!ZCFieldType.isPhotoField(subGridField.getType()) && ZCFieldType.SIGNATURE !== subGridField.getType()) {
                                        if (ZCFieldType.AUDIO === subGridField.getType() || ZCFieldType.VIDEO === subGridField.getType()) {
                                            if (fi.getFilePath()!!.length > 0) {
                                                fileFieldValuePath = fi.getFilePath()
                                            }
                                        }
                                    } else {
                                        if (fi.getValue().length > 0 && fi.getValue().startsWith("/data/")) {
                                            fileFieldValuePath = fi.getValue()
                                        }
                                    }

                                    if (fileFieldValuePath != null && fileFieldValuePath.length > 0) {
                                        val fileFieldValuePathFile = File(fileFieldValuePath)
                                        if (fileFieldValuePathFile.exists()) {
                                            fileFieldValuePathFile.delete()
                                        }
                                    }
                                }
                            }
                            // All sub-form entries were already scanned for every file-type
                            // column, so after the first matching sub-form field the loop stops to
                            // avoid deleting files twice.
                            break
                        }
                    }
                }

                if (field.getType() === ZCFieldType.SUB_FORM) {
                    val subformRecordIdValue = field.getRecordValue()!!.getValue()
                    var subformRecIdList: Array<String> = arrayOf()
                    // An empty value gives no ids. For "11,12," the trailing empty piece is
                    // dropped, giving ["11","12"], and each id's sub-form offline row is removed.
                    if (subformRecordIdValue.length != 0) {
                        subformRecIdList =
                            subformRecordIdValue.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    }
                    if (subformRecIdList.isNotEmpty()) {
                        var index = 0
                        val recIdCount = subformRecIdList.size
                        while (index < recIdCount) {
                            ZOHOCreator.getRecordDBHelper()!!.deleteValueFromOfflineSubmissionsTable("zc_" + zcForm.getAppLinkName() + "_" + zcForm.getAppOwner() + "_" + zcForm.getComponentLinkName() + "_" + field.getSubForm()!!.getComponentLinkName(), subformRecIdList.get(index), syncStatus)
                            ++index
                        }
                    }
                }
            }
        }


        if (isFeedbackForm) {
            if (resultDocument!!.status.startsWith("Success")) {
                // Local log files are removed only after a successful submit whose log upload
                // produced a file id.
                if (errorlogField != null && errorlogField.recordValue!!.fileValueId!!.length > 0) {
                    ZCAPI.deleteAllUserAccessedInfoFiles()
                    ZCAPI.deleteLogMessageFile()
                }
            }
        }

        // resultDocument is assumed non-null here; a null post result throws.
        if (resultDocument!!.isError) {
            return resultDocument
        }
        return resultDocument
    }
}
