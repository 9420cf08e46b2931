package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.network.NetworkUtil
import java.io.File

object ZOHOCreatorFormUtil {
    @JvmStatic
    suspend fun getFormForEditRecord(
        report: ZCReport,
        recordId: String,
        forceRefresh: Boolean
    ): ZCForm {
        val urlPair: URLPair?
        var responseBaseString: String? = null
        if (ZOHOCreator.isV2API) {
            return ZOHOCreatorNew.getFormForEditRecordV2(report, recordId, forceRefresh)
        }
        val appLinkName = report.appLinkName
        val appOwner = report.appOwner
        val formLinkName = report.componentLinkName
        var qsList = ZOHOCreator.getQueryStringParams(report.queryString)
        // The record and report are passed separately, so drop them from the report's query string
        if (qsList != null) {
            var i = 0
            while(i < qsList.size){
                if (qsList[i].name == "recLinkID" || qsList[i].name == "viewLinkName") {
                    qsList.removeAt(i)
                    // Stepping back after removeAt keeps the index on the element that slid into
                    // the removed slot, so two matching entries in a row are both dropped.
                    i--
                }
                i++
            }
        }
        // The cache file is keyed by app, owner and base form, so every report built on the same
        // form reads the same cached meta.
        var file = File(
            (ZOHOCreator.getFilesDir() + "/" + appLinkName
                    + "_" + appOwner + "_" + report.baseFormLinkName
                    + "_meta.json")
        )
        if (ZOHOCreator.isBookingsServiceApi) {
            urlPair = FormAPI.V2.editFormMetaBookingsURL(
                appLinkName,
                appOwner,
                report.baseFormLinkName,
                formLinkName,
                recordId,
                qsList
            )
            // Without forceRefresh, an existing cache file skips the network call entirely.
            if (forceRefresh || !file.exists()) {
                try {
                    responseBaseString = NetworkUtil
                        .postURLUsingGETMethod(urlPair, "EditFormMetaApi")
                    if (responseBaseString != null) {
                        // The bookings response is wrapped under a "response" key so parseForForm
                        // can read it in the same shape as the other branch.
                        responseBaseString = "{\"response\":$responseBaseString}"
                    }
                } catch (e: ZCException) {
                    // A network failure is tolerated only when a cached meta file exists, and the
                    // code then falls through to read that file. Any other failure is rethrown.
                    if (e.isNetworkUnAvailableException && file
                            .exists()
                    ) {
                        responseBaseString = null
                    } else {
                        throw e
                    }
                }
            }
        } else {
            urlPair = FormAPI.V1.editFormMetaURL(
                appLinkName,
                appOwner,
                formLinkName,
                recordId,
                qsList
            )
            if (forceRefresh || !file.exists()) {
                try {
                    responseBaseString = NetworkUtil
                        .postURL(urlPair!!.url, urlPair.nvPair)
                } catch (e: ZCException) {
                    if (e.isNetworkUnAvailableException && file
                            .exists()
                    ) {
                        responseBaseString = null
                    } else {
                        throw e
                    }
                }
            }
        }
        // Fall back to the cached form meta when nothing was fetched
        if (responseBaseString == null) {
            responseBaseString = ZOHOCreator.readResponseFromFile(file)
        }
        var formCalendarString: ZCForm? = responseBaseString
            .parseForForm(
                appLinkName,
                appOwner,
                null,
                true,
                forceRefresh
            )
        // Values stored locally for this record replace the fetched ones only when not forcing a
        // refresh. A field present in the stored map with a null value becomes an empty string
        // rather than staying unset.
        if (!forceRefresh) {
            var recordDBHelper = ZOHOCreator.getRecordDBHelper()
            if (recordDBHelper != null) {
                var cumilativeDataMap = recordDBHelper
                    .readValueFromTableWithRecId(
                        "zc_" + report.appLinkName + "_" + report.appOwner
                                + "_" + report.componentLinkName, recordId + ""
                    )
                // formCalendarString is dereferenced here before the null check below, so a failed
                // parse on this path raises a null-pointer error instead of the ZCException.
                var results = formCalendarString!!.fields
                for (field in results) {
                    var fieldName=field.fieldName
                    if (cumilativeDataMap.containsKey(fieldName)) {
                        var valueString = cumilativeDataMap[fieldName]
                        if (valueString == null) {
                            valueString = ""
                        }
                        field.recordValue = (ZCRecordValue(field, valueString))
                    }
                }
            }
        }
        // The error message includes the request URL and parameters so the failed fetch can be
        // identified.
        if (formCalendarString == null) {
            var title = ZOHOCreator.getResourceString().getString("an_error_has_occured")
            var desc = ZOHOCreator.getResourceString().getString("unable_to_get")+ZOHOCreator.getURLStringForException(
                urlPair!!.url,
                urlPair.nvPair
            )
            var exception =ZCException(title, 2, desc)
            exception.setApiDetails("Fetch form for edit record", urlPair.zcApi)
            throw exception
        }
        // Type 3 marks single-record edit. Bulk edit below uses 4, and the same value is passed to
        // the on-load call.
        formCalendarString.formType =(3)
        ZOHOCreator.setCurrentForm(formCalendarString)
        formCalendarString.viewForEdit=report
        formCalendarString.viewForEditRecordID=recordId
        // The form must be fully set up as the current edit form before rules and on-load run,
        // because those steps act on it.
        formCalendarString.addEditRecord(recordId)
        checkAndExecuteRules(formCalendarString)
        if (formCalendarString.hasOnLoad()) {
            callFormEditOnAddOnLoad(
                formCalendarString,
                recordId,
                3
            )
        }
        return formCalendarString
    }

    @JvmStatic
    suspend fun getFormForBulkEditRecords(records: List<ZCRecord>): ZCForm {
        // The V2 path returns before getCurrentView is read, so only the V1 path requires a
        // current view.
        if (ZOHOCreator.isV2API) {
            return ZOHOCreatorNew.getFormForBulkEditRecordsV2(records)
        }
        var currentView = ZOHOCreator.getCurrentView()
        val appLinkName = currentView!!.appLinkName
        val appOwner = currentView.appOwner
        val formLinkName = currentView.componentLinkName
        val urlPair = FormAPI.V1.bulkEditFormMetaURL(appLinkName, appOwner, formLinkName)
        var responseBaseString = NetworkUtil
            .postURL(urlPair.url, urlPair.nvPair)
        var form: ZCForm? = responseBaseString
            .parseForForm(
                appLinkName,
                appOwner,
                null,
                false,
                true
            )
        if (form != null) {
            form.formType =(4)
            ZOHOCreator.setCurrentForm(form)
            // The form is registered against the current view, and each selected record id is
            // attached in list order. An empty list yields a form with no edit records.
            form.viewForBulkEdit = ZOHOCreator.getCurrentView()
            for (i in records.indices) {
                form.addEditRecord(records[i].recordId)
            }
            return form
        }
        // Reached only when parsing produced no form.
        var title = ZOHOCreator.getResourceString().getString("an_error_has_occured")
        var desc = ZOHOCreator.getResourceString().getString("unable_to_get")+ZOHOCreator.getURLStringForException(
            urlPair.url,
            urlPair.nvPair
        )
        var exception =ZCException(title, 2, desc)
        exception.setApiDetails("Fetch bulk edit form", urlPair.zcApi)
        throw exception
    }

}
