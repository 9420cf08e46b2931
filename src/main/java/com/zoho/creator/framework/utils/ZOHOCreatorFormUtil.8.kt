package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.FileUploader
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.components.form.ZCButtonType
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.network.NetworkUtil
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.locks.Condition

object ZOHOCreatorFormUtil {

    // Awaited by a submit that has to wait for the running background file uploads.
    private lateinit var fileuploadCondition: Condition

    /**
     * Submits the form of the given button. Feedback forms are handled first, pending file uploads
     * are awaited or retried, and the submission is then either stored offline or posted online.
     * After a successful online submission of an offline entry, its offline rows and local files are removed.
     */
    @Throws(ZCException::class)
    @JvmStatic
    suspend fun submitForm(button: ZCButton, isBulkSubmission: Boolean): ZCActionResult? {
        val form = button.form!!
        val buttonType = button.buttonType
        ZCOfflineUtil.setDBSyncStatus(form)

        if (buttonType == ZCButtonType.RESET) {
            return null
        }

        var isViewBasedOnCriterias = false
        var userAction = "add"
        // Forms with only an edit or bulk edit view submit as "update"; this is checked again
        // later, so any edit view wins even when an add view exists.
        if (form.viewForAdd == null && (form.viewForBulkEdit != null || form.viewForEdit != null)) {
            userAction = "update"
        }

        var isIncludeErrorLogs = false
        var errorLogField: ZCField? = null

        // The built-in feedback form is recognised by owner, app and form link names, and only its
        // submit takes this branch.
        if (form.appOwner.equals("zoho1") && form.appLinkName.equals("support") && form.componentLinkName.equals("Feedback")) {
            isViewBasedOnCriterias = true
            var isSendAnonymousMail = false
            var sendFeedbackEmailField: ZCField? = null
            var titleField: ZCField? = null
            var messageField: ZCField? = null

            // Collect the feedback form's fields and the "Include Error Log" and "Send Anonymous" choices.
            for (field in form.fields) {
                // recordValue is asserted non-null for these fields; a feedback field without a
                // value throws here.
                if (field.fieldName == "Include_Error_Log" && field.recordValue!!.value == "true") {
                    isIncludeErrorLogs = true
                } else if (field.fieldName == "Error_Logs") {
                    errorLogField = field
                } else if (field.fieldName == "Message") {
                    messageField = field
                } else if (field.fieldName == "Send_Anonymous") {
                    isSendAnonymousMail = "true" == field.recordValue!!.value
                } else if (field.fieldName == "Email") {
                    sendFeedbackEmailField = field
                } else if (field.fieldName == "Title") {
                    titleField = field
                }
            }
            // Code-signed apps outside Bookings send feedback as mail and return at once, so the
            // pending-upload and form submission steps below never run for them. An empty title
            // and message still returns an empty result without sending.
            if (ZOHOCreator.isCodeSignedApp && !ZOHOCreator.isBookingsService) {
                if (titleField != null && messageField != null) {
                    val feedbackTitle = titleField.recordValue!!.value
                    val feedbackMessage = messageField.recordValue!!.value
                    if (feedbackTitle!!.isNotEmpty() || feedbackMessage!!.isNotEmpty()) {
                        val feedbackModule = StringBuilder()
                        feedbackModule.append("[")
                        // A non-zero portal ID makes the prefix use the portal app name, e.g.
                        // "[MyPortal - Android] Crash on save".
                        if (ZOHOCreator.getPortalID() != 0L) {
                            feedbackModule.append(ZOHOCreator.getPortalAppDisplayName())
                        } else {
                            feedbackModule.append(ZOHOCreator.getAppDisplayName())
                        }
                        feedbackModule.append(" - Android] ")
                        feedbackModule.append(feedbackTitle)
                        val feedbackMailAPIURL =
                            FormAPI.V2.getSendFeedbackMailURL(feedbackModule.toString(), feedbackMessage!!)
                        val feedbackMailAPIResult = NetworkUtil.postURL(feedbackMailAPIURL.url, feedbackMailAPIURL.nvPair) as String
                        JSONParserKt.parseFeedbackMailAPIResponse(feedbackMailAPIResult)
                        return ZCActionResult()
                    }
                }
                return ZCActionResult()
            } else {
                // Anonymous feedback is sent without the email address.
                if (isSendAnonymousMail) {
                    // Requires an "Email" field whenever "Send_Anonymous" is true, otherwise this
                    // throws.
                    sendFeedbackEmailField!!.recordValue!!.choiceValue = null
                } else {
                    // When error logs are not included, note that in the "Message" field value.
                    if (messageField != null && !isIncludeErrorLogs) {
                        try {
                            messageField.recordValue!!.value =
                                messageField.recordValue!!.value + "\n\nIs Include Error Logs: " + isIncludeErrorLogs
                        } catch (e: Exception) {
                            e.printStackTrace()
                            val analyticsMap = HashMap<String, String>(2)
                            analyticsMap["Error Occurred Place"] =
                                "Error in Appending \"is Include Error Logs\" key"
                            analyticsMap["Error Message"] = e.message ?: ""
                            analyticsMap["Module"] = "Framework Common - Creator Data"
                            ZOHOCreator.addJAnalyticsEvent(12006, analyticsMap)
                        }
                    }
                    // When error logs are included, upload the user accessed informations file as the "Error Logs" field value.
                    if (isIncludeErrorLogs && errorLogField != null) {
                        val userAccessedInformationsFile =
                            ZCAPI.filePathOfUserAccessedInformations
                        if (userAccessedInformationsFile != null) {
                            try {
                                val errorLogFile = File(userAccessedInformationsFile)
                                val userAccessedInfomationStream =
                                    FileInputStream(errorLogFile)
                                errorLogField.recordValue!!.fileName = "Error_Logs.txt"
                                errorLogField.recordValue!!.fileValue = userAccessedInfomationStream
                                errorLogField.recordValue!!.isFileSelected = true
                                // Starts the upload right away; the wait on pending uploads below
                                // makes the submit hold until it finishes.
                                ZCForm.initiateBackgroundFileUpload(
                                    errorLogField.recordValue!!,
                                    form,
                                    isBulkSubmission
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                                val analyticsMap = HashMap<String, String>(2)
                                analyticsMap["Error Occurred Place"] = "Processing \"Error_Logs\" File"
                                analyticsMap["Error Message"] = e.message ?: ""
                                analyticsMap["Module"] = "Framework Common - Creator Data"
                                ZOHOCreator.addJAnalyticsEvent(12006, analyticsMap)
                            }
                        } else {
                            val analyticsMap = HashMap<String, String>(2)
                            analyticsMap["Error Message"] = "\"Error_Logs\" File Not Found"
                            analyticsMap["Module"] = "Framework Common - Creator Data"
                            ZOHOCreator.addJAnalyticsEvent(12006, analyticsMap)
                        }
                    }
                }
            }

        }

        // Only runs when uploads are still queued; await() releases lockForFileUploadThread while
        // waiting and needs it held, so it must sit between lock() and unlock(). isSubmitWaiting
        // is set first so the upload side knows a submit is parked on fileuploadCondition.
        if(form.fileUploaderThreadPool.size>0){
            val lock = lockForFileUploadThread
            lock.lock()
            try {
                try {
                    isSubmitWaiting = true
                    // An InterruptedException is swallowed, so an interrupted wait falls through
                    // and the submit continues with whatever uploads have finished.
                    fileuploadCondition.await()
                } catch (e: InterruptedException) {
                }
            } finally {
                lock.unlock()
            }
        }

        // Failed uploads are retried only for bulk submissions; a normal submit leaves
        // failedFileuploadList untouched. A file is re-sent when it never got an id, or when its
        // field is annotated even if an id exists.
        if(form.failedFileuploadList.size>0 && isBulkSubmission){
            val fileUploaderList = form.failedFileuploadList
            for(fileUploader in fileUploaderList){
                if(fileUploader.isFileSelected){
                    if(fileUploader.fileValueId!!.isEmpty()){
                        FileUploader.doFileUpload(fileUploader,form)
                    } else if(fileUploader.field.isAnnotate){
                        FileUploader.doFileUpload(fileUploader, form)
                    }

                }
            }
            // Cleared after the retries, so a later submit does not send the same files again
            // whether or not these retries succeeded.
            fileUploaderList.clear()
        }

        val keyValueParams = ArrayList<BasicNameValuePair>()

        // The XML is built before the stateless check but is only used by the offline and online
        // paths below; a stateless form returns from buttonOnClick without it.
        val formXMLString = form.getXMLStringForSubmit(false)
        if(form.isStateLess){
            // Stateless forms send only the field param values on button click and skip both the
            // offline store and the XML post.
            val kbUrlPair = FormAPI.V1.buttonOnClick(form.appLinkName,form.componentLinkName,button.linkName!!,form.appOwner,form.fieldParamValues)
            return parseResponseDocumentForJSONString(kbUrlPair,form)
        }

        keyValueParams.add(BasicNameValuePair("appLinkName", form.appLinkName))
        keyValueParams.add(BasicNameValuePair("zcRefValue", "true"))
        val formAcessType = form.formType.toString()
        keyValueParams.add(BasicNameValuePair("formAccessType", formAcessType))
        keyValueParams.add(BasicNameValuePair("errorLog", "true"))
        keyValueParams.add(BasicNameValuePair("isMobileApi", "true"))

        // Checked again here so that a form with both an add and an edit view still submits as
        // "update".
        if(form.viewForBulkEdit != null || form.viewForEdit != null){
            userAction = "update"
        }

        // Goes to the offline store when a bulk run is already in progress, the form does not
        // allow bulk submit, or formType is neither 1 nor 2. Storing is only possible if a table
        // for this app, owner and form already exists; otherwise a no-network error is returned.
        if (isBulkSubmission && (isBulkSubmissionRunning || !form.isAllowBulkSubmit || (1 != form.formType && 2 != form.formType))) {
            if (ZOHOCreator.getRecordDBHelper() != null && ZOHOCreator.getRecordDBHelper()!!.isRowAvailable("table_names", form.appLinkName +
                            "_split_" + form.appOwner + "_split_" +
                            form.componentLinkName)) {
                var viewLinkName = ""
                // The current time in milliseconds is the row key for a new entry; an edit view
                // with records uses the first edit record instead, and an offline entry being
                // edited keeps its own record id.
                val dateTime = System.currentTimeMillis().toString()
                var uniqueId: String? = dateTime
                val viewForAdd = form.viewForAdd
                val viewForEdit = form.viewForEdit
                if (viewForAdd != null) {
                    viewLinkName = viewForAdd.componentLinkName
                } else if (viewForEdit != null) {
                    viewLinkName = viewForEdit.componentLinkName
                    if (form.editRecords.size > 0) {
                        uniqueId = form.editRecords.get(0)
                    }
                } else if (form.viewForBulkEdit != null) {
                    viewLinkName = form.viewForBulkEdit!!.componentLinkName
                }
                if (form.isOfflineEntryEdit) {
                    uniqueId = form.offlineEntryToEditRecordId
                }
                // Marks the submit as offline before the rows are written.
                form.isSubmittingOnline = false
                // Two writes are made: one row in the shared offline table and one in the form's
                // own "zc_<app>_<owner>_<form>" table. Both use the same uniqueId and sync status
                // so they can be matched and removed together.
                ZOHOCreator.getRecordDBHelper()!!.insertValueIntoOfflineTable(form.componentLinkName, uniqueId,
                        userAction, formXMLString, form.componentName,
                        form.formType, viewLinkName, form.appOwner,
                        form.appLinkName, form.componentID,
                        form.appLinkName, ZCOfflineUtil.getDBSyncStatus())
                insertIntoOfflineTable(
                        form,
                        userAction,
                        uniqueId,
                        "zc_" + form.appLinkName + "_" + form.appOwner + "_" + form.componentLinkName, ZCOfflineUtil.getDBSyncStatus()
                )
                return ZCActionResult()
            } else {
                val networkExceptionResult = ZCActionResult()
                networkExceptionResult.isError = true
                networkExceptionResult.mainErrorMessage = ZOHOCreator.getResourceString().getString("no_network_connection")
                // Re-enables the button so the user can try again after the error.
                button.buttonClickDisabled = false
                return networkExceptionResult
            }
        } else {
            val baseLookupField = form.baseLookupField
            if (baseLookupField != null) {
                val baseForm = baseLookupField.baseForm
                val childAppLinkName = baseForm!!.appLinkName
                keyValueParams.add(BasicNameValuePair("childAppLinkName", childAppLinkName))
            }

            // Added after childAppLinkName, so any related params come after the base lookup app
            // name.
            val formRelatedParams = getRelatedParamsForForm(form, baseLookupField)
            keyValueParams.addAll(formRelatedParams)
            form.isSubmittingOnline = true

            val location = form.geoLocation

            if (form.isGeoLocationEnabled && location != null) {
                val geolocationString = StringBuilder()
                // Sent as "latitude,longitude", e.g. "12.97,77.59".
                geolocationString.append(location.latitude).append(",").append(location.longitude)
                keyValueParams.add(BasicNameValuePair("geolocation", geolocationString.toString()))
            }

            val actionResultJSONObject =
                    postXMLString(
                            form.appOwner,
                            form.appLinkName,
                            formXMLString,
                            userAction,
                            keyValueParams,
                            form
                    )

            // Once an edited offline entry is sent, its rows are removed. When a bulk run is
            // active the failed-sync status is used to find them, and the same status applies to
            // the subform rows removed below.
            if (form.isOfflineEntryEdit && actionResultJSONObject != null && actionResultJSONObject.status.startsWith("Success")) {
                var dbSyncStatus = ZCOfflineUtil.getDBSyncStatus()
                if (isBulkSubmissionRunning) {
                    dbSyncStatus = ZCOfflineUtil.getFailedDBSyncStatus()
                }
                ZOHOCreator.getRecordDBHelper()!!.deleteValueFromOfflineSubmissionsTable(
                        "zc_" + form.appLinkName + "_" + form.appOwner + "_" + form.componentLinkName, form.offlineEntryToEditRecordId + "", dbSyncStatus)

                ZOHOCreator.getRecordDBHelper()!!.deleteValueFromOfflineSubmissionsTable("offline_action",
                        form.offlineEntryToEditRecordId + "", dbSyncStatus)

                for (field in form.fields) {
                    if (ZCFieldType.isPhotoField(field.type) || ZCFieldType.SIGNATURE == field.type || ZCFieldType.AUDIO == field.type || ZCFieldType.VIDEO == field.type) {
                        val fileValue = field.recordValue
                        var filePath: String? = null
                        // Only images and signatures stored under the data directory are removed.
                        if (ZCFieldType.isPhotoField(field.type) || ZCFieldType.SIGNATURE == field.type) {
                            // Only image and signature paths under "/data/" are treated as local
                            // copies and deleted; audio and video use filePath without that check.
                            if (fileValue!!.value.isNotEmpty() && fileValue.value.startsWith("/data/")) {
                                filePath = fileValue.value
                            }
                        } else if (ZCFieldType.AUDIO == field.type || ZCFieldType.VIDEO == field.type) {
                            if (fileValue!!.filePath!!.isNotEmpty()) {
                                filePath = fileValue.filePath
                            }
                        }

                        if (filePath != null && filePath.isNotEmpty()) {
                            val uploadedFile = File(filePath)
                            if (uploadedFile.exists()) {
                                uploadedFile.delete()
                            }
                        }
                    }
                    if (field.type == ZCFieldType.SUB_FORM) {
                        val allEntries = field.updatedSubFormEntries
                        // Adds the new entries to the list of updated ones, so that list itself
                        // grows.
                        allEntries.addAll(field.addedSubFormEntries)
                        for (subFormField in field.subForm!!.fields) {
                            if (ZCFieldType.isPhotoField(subFormField.type) || ZCFieldType.SIGNATURE == subFormField.type || ZCFieldType.AUDIO == subFormField.type || ZCFieldType.VIDEO == subFormField.type) {
                                for (record in allEntries) {
                                    for (recordValue in record.values) {
                                        val subFormFieldValue = recordValue.field
                                        if (ZCFieldType.isPhotoField(subFormFieldValue.type) || ZCFieldType.SIGNATURE == subFormFieldValue.type || ZCFieldType.AUDIO == subFormFieldValue.type || ZCFieldType.VIDEO == subFormFieldValue.type) {
                                            var filePath: String? = null
                                            if (ZCFieldType.isPhotoField(subFormFieldValue.type) || ZCFieldType.SIGNATURE == subFormFieldValue.type) {
                                                if (recordValue.value.isNotEmpty() && recordValue.value.startsWith("/data/")) {
                                                    filePath = recordValue.value
                                                }
                                            } else if (ZCFieldType.AUDIO == subFormFieldValue.type || ZCFieldType.VIDEO == subFormFieldValue.type) {
                                                if (recordValue.filePath!!.isNotEmpty()) {
                                                    filePath = recordValue.filePath
                                                }
                                            }

                                            if (filePath != null && filePath.isNotEmpty()) {
                                                val uploadedFile = File(filePath)
                                                if (uploadedFile.exists()) {
                                                    uploadedFile.delete()
                                                }
                                            }
                                        }
                                    }
                                }
                                // One matching media field is enough, since every value of every
                                // entry was already checked; the break stops the same files being
                                // processed again.
                                break
                            }
                        }
                    }


                    if (field.type == ZCFieldType.SUB_FORM) {
                        val fieldValue = field.recordValue
                        val value = fieldValue!!.value
                        if (value.isNotEmpty()) {
                            // The subform value is a comma-separated list of record ids; trailing
                            // empty items are dropped and each id is removed from the "<form
                            // table>_<subform>" table.
                            val updatedEditRecords = value.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (updatedEditRecords.isNotEmpty()) {
                                for (recordIndex in updatedEditRecords.indices) {
                                    ZOHOCreator.getRecordDBHelper()!!.deleteValueFromOfflineSubmissionsTable(
                                            "zc_" + form.appLinkName + "_" + form.appOwner + "_" + form.componentLinkName + "_" + field.subForm!!.componentLinkName, updatedEditRecords[recordIndex], dbSyncStatus)
                                }
                            }
                        }
                    }

                }
            }

            // Log files are deleted only after a successful feedback submit that has an uploaded
            // error log id. If the upload failed, they are kept.
            if (isViewBasedOnCriterias && actionResultJSONObject!!.status.startsWith("Success") && errorLogField != null &&
                    errorLogField.recordValue!!.fileValueId!!.isNotEmpty()) {
                ZCAPI.deleteAllUserAccessedInfoFiles()
                ZCAPI.deleteLogMessageFile()
            }

            // Both branches return the same object; errors are passed back to the caller in the
            // result instead of being thrown.
            if (actionResultJSONObject!!.isError) {
                return actionResultJSONObject
            }
            return actionResultJSONObject
        }
    }
}
