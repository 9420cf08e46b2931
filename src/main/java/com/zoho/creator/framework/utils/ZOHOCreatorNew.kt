/*
 * Loads form metadata for several ways of opening a form (a chosen form component, adding or
 * editing a record from a report, adding to a lookup, bulk edit), parses it with JSONParserNew,
 * and also sends record submits, updates, deletes, duplicates, custom actions and blueprint calls.
 * Most form loaders use a "<app>_<owner>_<form>_meta.json" file under ZOHOCreator.filesDir as a
 * cache and fall back to it only when the network is unavailable. Each loader follows the same
 * order: parse, set formType and ZOHOCreator.currentForm, run rules and initial formulas, call the
 * on-load API if the form has one, then prepare AR fields. Shared state lives on ZOHOCreator
 * (currentForm, currentView, recordDBHelper, filesDir). For offline submission, form values are
 * encoded into flat strings and written to SQLite tables through recordDBHelper, with subform rows
 * going to their own tables.
 */
package com.zoho.creator.framework.utils

import android.graphics.Bitmap
import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.api.ReportAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCBlueprintInfo
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.network.NetworkUtil
import java.io.File
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException
import org.json.JSONObject

/**
 * Has no instance state; every entry point is a companion function that reads and writes shared
 * state on ZOHOCreator.
 */
class ZOHOCreatorNew {
    companion object {
        /**
         * Opens a form component directly. The cache file is read first unless a re-add is asked
         * for, and a network fetch refreshes the cache only if a cache file already exists.
         */
        suspend fun getSelectedFormV2(component: ZCComponent, isForReAddForm: Boolean): ZCForm {
            // The component's query string is split into name/value pairs and sent with the meta
            // request.
            val list = ZOHOCreator.getQueryStringParams(component.queryString)
            val startTime = System.currentTimeMillis()
            val nvData = FormAPI.V2.formMetaURL(component.appLinkName, component.componentLinkName, component.appOwner, 1, list, false, component.getZCApp())
            // For example, app "app1", owner "owner1" and form "form1" give
            // "<filesDir>/app1_owner1_form1_meta.json"; getFormV2 and getFormForEditRecordV2 build
            // the same name, so they share this file.
            val formFileName = ZOHOCreator.filesDir + "/" + component.appLinkName + "_" + component.appOwner + "_" + component.componentLinkName + "_meta.json"
            val formFile = File(formFileName)
            var isFromCache = false
            // The cache is used only when all three hold: this is not a re-add, the file exists,
            // and the component is marked for offline storage. If any one fails, the network is
            // tried.
            var response = if(!isForReAddForm && formFile.exists() && component.shouldStoredInOffline){
                isFromCache = true
                ZOHOCreator.readResponseFromFile(formFile)
            }else{
                try {
                    NetworkUtil.postURLUsingGETMethod(nvData, "FormMetaV2Api")
                }catch(e : ZCException){
                    // Only a network-unavailable error falls back to the cache, and only under the
                    // same offline-storage condition; any other ZCException reaches the caller.
                    if(e.isNetworkUnAvailableException) {
                        if (formFile.exists() && component.shouldStoredInOffline) {
                            isFromCache = true
                            ZOHOCreator.readResponseFromFile(formFile)
                        } else {
                            throw e
                        }
                    }else{
                        throw e
                    }
                }
            }
            // Cached meta may still be in the old (non-V2) format
            val form = if(isFromCache && !ZOHOCreatorFormUtil.isV2FormMeta(response)){
                parseForForm(response, component.appLinkName, component.appOwner, component.queryString, false, isForReAddForm)
            } else{
                JSONParserNew.parseForFormV2(component.getZCApp(), response, component.appLinkName, component.appOwner, component.queryString, false, isForReAddForm)
            }
            // A parse that gives no form is turned into a ZCException whose message includes the
            // request URL and parameters.
            if (form == null) {
                val errorHead = ZOHOCreator.resourceString.getString("an_error_has_occured")
                val errorMessage = ZOHOCreator.resourceString.getString("unable_to_get") + ZOHOCreator.getURLStringForException(nvData!!.url, nvData.nvPair)
                val zcException = ZCException(errorHead, 2, errorMessage)
                zcException.setApiDetails("Fetch form", nvData.zcApi)
                throw zcException
            } else {
                // The cache is rewritten only after a successful network fetch and only if a file
                // is already there. A form fetched for the first time is not written here.
                if(!isFromCache && formFile.exists()) {
                    try {
                        val newFormMeta = JSONObject(response)
                        val formMetaFromFile = ZOHOCreator.readResponseFromFile(formFile)
                        // The stored file is expected to be JSON with a "response" member that is
                        // itself a JSON string of the meta.
                        val tmpJson = JSONObject(formMetaFromFile)
                        // A haseditonload flag set in the stored meta is carried into the new
                        // response before it is written back.
                        if (tmpJson.has("response")) {
                            val persistResponse = tmpJson.getString("response")
                            val persistResponseMetaJson = JSONObject(persistResponse)
                            if (persistResponseMetaJson.optBoolean("haseditonload")) {
                                val newResponse = newFormMeta.getString("response")
                                val newResponseMetaJson = JSONObject(newResponse)
                                newResponseMetaJson.put("haseditonload", true)
                                newFormMeta.put("response", newResponseMetaJson)
                            }
                        }
                        // The whole new response, with the flag merged in if it applied, replaces
                        // the old file content.
                        ZOHOCreator.writeResponseToFile(newFormMeta.toString(), formFile)
                    }catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                // Every ordered pair of distinct indices is compared. For example, field names [a,
                // b, a] match at i=0, j=2, and the whole load fails with an error that names the
                // request URL.
                val fields = form.fields
                if (fields != null) {
                    for (i in fields.indices) {
                        for (j in fields.indices) {
                            if (i != j && fields[i].fieldName == fields[j].fieldName) {
                                val errorHead = ZOHOCreator.resourceString.getString("an_error_has_occured")
                                val errorMessage = "Field linkName duplication in " + ZOHOCreator.getURLStringForException(nvData!!.url, nvData.nvPair)
                                val zcException = ZCException(errorHead, 2, errorMessage)
                                zcException.setApiDetails("Fetch form", nvData.zcApi)
                                throw zcException
                            }
                        }
                    }
                }
                // formType is set and the form is published as currentForm before rules, formulas
                // and on-load run on it.
                form.formType = 1
                ZOHOCreator.currentForm = form
                ZOHOCreatorFormUtil.checkAndExecuteRules(form)
                ZOHOCreatorFormUtil.checkForInitialValuesToExecuteFormula(form)
                // The on-load call is made only when the form reports on-load handlers; it is sent
                // with access type 1, the same value stored in formType.
                if (form.hasOnLoad()) {
                    callFormOnAddOnLoadV2(form, 1)
                }
                // Runs last, after on-load, so AR fields are prepared on the form's final state.
                checkAndPrepareARFieldInScanOnLoad(form)
                return form
            }
        }

        /**
         * Opens the report's base form for adding a record. The request carries the report's query
         * string, the report's link name as viewLinkName, and, when fromTime is given, start and
         * end date values.
         */
        suspend fun getFormForAddRecordV2(report: ZCReport, fromTime: String?, endTime: String?, preDefEditFields: List<BasicNameValuePair>?, isForReAddForm: Boolean): ZCForm {
            val formLinkName = report.baseFormLinkName
            val valuesList = ArrayList<BasicNameValuePair>()
            // Date values and preDefEditFields are added only when fromTime is non-null; with a
            // null fromTime, preDefEditFields are ignored.
            if (fromTime != null) {
                val nameValuePair = BasicNameValuePair(report.startDateField!!.fieldName, fromTime)
                valuesList.add(nameValuePair)
                // If the report uses one field for both start and end, only the start value is
                // sent. For example, a "Due" field used for both gives a single Due=fromTime pair.
                if (report.startDateField!!.fieldName != report.endDateField!!.fieldName) {
                    valuesList.add(BasicNameValuePair(report.endDateField!!.fieldName, endTime))
                }
                if (preDefEditFields != null) {
                    for (nameValuePair in preDefEditFields) {
                        valuesList.add(nameValuePair)
                    }
                }
            }
            valuesList.addAll(ZOHOCreator.getQueryStringParams(report.queryString))
            valuesList.add(BasicNameValuePair("viewLinkName", report.componentLinkName))
            // Access type 2 makes getFormV2 write the meta file on first load, under the
            // conditions given there.
            val form = getFormV2(report.appLinkName, formLinkName, report.appOwner, 2, valuesList, isForReAddForm, report.queryString, report.getZCApp())
            ZOHOCreator.currentForm = form
            // The report currently shown is stored on the form as viewForAdd;
            // getRelatedParamsForFormV2 later reads it to send recType and viewLinkName.
            form.viewForAdd = ZOHOCreator.currentView
            ZOHOCreatorFormUtil.checkAndExecuteRules(form)
            ZOHOCreatorFormUtil.checkForInitialValuesToExecuteFormula(form)
            if (form.hasOnLoad()) {
                callFormOnAddOnLoadV2(form, 2)
            }
            checkAndPrepareARFieldInScanOnLoad(form)
            return form
        }

        /**
         * Opens the report's base form to edit one record. The form is marked with the report and
         * record ID, and values saved offline for that record are laid over the fetched field
         * values.
         */
        suspend fun getFormForEditRecordV2(report: ZCReport, recordId: String, isForReEditForm: Boolean): ZCForm {
            val appLinkName = report.appLinkName
            val appOwner = report.appOwner
            val viewLinkName = report.componentLinkName
            val formLinkName = report.baseFormLinkName
            val queryStringValues = ZOHOCreator.getQueryStringParams(report.queryString)
            // recLinkID and viewLinkName are removed from the report's query parameters before the
            // edit meta request.
            if(queryStringValues !=null) {
                var index = 0
                while (index < queryStringValues.size) {
                    val param = queryStringValues[index]
                    // After a removal, index is decremented so the ++ below stays on the element
                    // that moved into that slot. For [a, recLinkID, viewLinkName, b], the loop
                    // removes at 1, checks 1 again (now viewLinkName), removes it, checks 1 again
                    // (now b), and ends with [a, b].
                    if (param.name == "recLinkID" || param.name == "viewLinkName") {
                        queryStringValues.removeAt(index)
                        index--
                    }
                    index++
                }
            }
            // This is the same cache file name that getFormV2 uses for the base form, so an
            // add-form meta cached there is what an edit reads offline.
            val formFileName = ZOHOCreator.filesDir + "/" + appLinkName + "_" + appOwner + "_" + report.baseFormLinkName + "_meta.json"
            val formFile = File(formFileName)
            val serverData = FormAPI.V2.editFormMetaURL(appOwner, appLinkName, viewLinkName, formLinkName, recordId, queryStringValues, report.getZCApp())
            var response : String? = null
            // The network is skipped when the file exists and this is not a re-edit. In that case
            // response stays null and the file is read below.
            if(isForReEditForm || !formFile.exists()){
                try {
                    response = NetworkUtil.postURLUsingGETMethod(serverData, "EditFormMetaV2Api")
                } catch (e: ZCException) {
                    // If the network is unavailable and a file exists, response stays null, which
                    // makes the block below read the file.
                    if(e.isNetworkUnAvailableException){
                        if(!formFile.exists()){
                            throw e
                        }
                    }else{
                        throw e
                    }
                }
            }
            // This one null check covers both the cache-first path and the offline fallback.
            if (response == null) {
                response = ZOHOCreator.readResponseFromFile(formFile)
            }
            // The query string is passed as null and the boolean after it is true, unlike the
            // add-form loaders.
            val form = JSONParserNew.parseForFormV2(report.getZCApp(), response, appLinkName, appOwner, null, true, isForReEditForm)
            // On a re-edit the offline overlay is skipped, so the fetched values stand.
            if (!isForReEditForm){
                val recordsDbHelper = ZOHOCreator.recordDBHelper
                if(recordsDbHelper != null && form != null){
                    // The table is keyed by report, not by form: "zc_<app>_<owner>_<report>".
                    val offlineSQLiteTableName = "zc_" + report.appLinkName + "_" + report.appOwner + "_" + report.componentLinkName
                    val storedRecordValues = recordsDbHelper.readValueFromTableWithRecId(offlineSQLiteTableName, recordId+"")
                    for(field in form.fields){
                        val fieldLinkName = field.fieldName
                        // Only fields that have a stored column are overwritten. A stored null
                        // becomes an empty-string value instead of clearing the field.
                        if(storedRecordValues.containsKey(fieldLinkName)){
                            val storedValue = storedRecordValues[fieldLinkName]
                            val fieldRecordValue = ZCRecordValue(field, storedValue ?: "")
                            field.recordValue = fieldRecordValue
                        }
                    }
                }
            }
            // This check comes after the overlay block, which already skips a null form, so the
            // overlay never touches a missing form.
            if (form == null) {
                val errorHead = ZOHOCreator.resourceString.getString("an_error_has_occured")
                val errorMessage = ZOHOCreator.resourceString.getString("unable_to_get") + ZOHOCreator.getURLStringForException(serverData!!.url, serverData.nvPair)
                val zcException = ZCException(errorHead, 2, errorMessage)
                zcException.setApiDetails("Fetch form for edit record", serverData.zcApi)
                throw zcException
            }
            // formType 3 is set and the report, record ID and edit record list are attached before
            // rules run.
            form.formType = 3
            ZOHOCreator.currentForm = form
            form.viewForEdit = report
            form.viewForEditRecordID = recordId
            form.addEditRecord(recordId)
            ZOHOCreatorFormUtil.checkAndExecuteRules(form)
            if (form.hasOnLoad()) {
                // Edit on-load goes through ZOHOCreatorFormUtil with the record ID and type 3, not
                // through callFormOnAddOnLoadV2.
                ZOHOCreatorFormUtil.callFormEditOnAddOnLoad(form, recordId, 3)
            }
            checkAndPrepareARFieldInScanOnLoad(form)
            return form
        }

        /**
         * Opens the form referenced by a lookup field so a new lookup entry can be added from the
         * parent form. The loaded form is attached to the field as lookupForm.
         */
        suspend fun getFormForAddToLookupV2(lookupField: ZCField): ZCForm {
            val refForm = lookupField.refFormComponent
            val parentForm = lookupField.baseForm!!
            // The parameters describe the whole chain of lookup forms that led here (see
            // getRelatedParamsForFormV2).
            val param = getRelatedParamsForFormV2(parentForm, lookupField)
            // isForReAddForm is passed as true and no query string is given; access type 5 becomes
            // the form's formType.
            val form = getFormV2(refForm!!.appLinkName, refForm.componentLinkName, refForm.appOwner, 5, param, true, null, refForm.getZCApp())
            lookupField.lookupForm = form
            ZOHOCreatorFormUtil.checkAndExecuteRules(form)
            ZOHOCreatorFormUtil.checkForInitialValuesToExecuteFormula(form)
            if (form.hasOnLoad()) {
                callFormOnAddOnLoadV2(form, 5)
            }
            return form
        }

        /**
         * Shared loader for forms opened from a report or a lookup. The network is always tried
         * first, and the cache file is read only when the network is unavailable.
         */
        @Throws(ZCException::class)
        private suspend fun getFormV2(appLinkName: String, formLinkName: String, appOwner: String, formAccessType:Int, postData: List<BasicNameValuePair>, isForReAddForm: Boolean, queryString: String?, application: ZCApplication): ZCForm {
            val formFileName = ZOHOCreator.filesDir + "/" + appLinkName + "_" + appOwner + "_" + formLinkName + "_meta.json"
            val formFile = File(formFileName)
            val nvData = FormAPI.V2.formMetaURL(appLinkName, formLinkName, appOwner, formAccessType, postData, false, application)
            var response : String? = null
            try {
                response = NetworkUtil.postURLUsingGETMethod(nvData, "FormMetaApi")
            }catch (e: ZCException) {
                // An unavailable network with no cache file reaches the caller as the original
                // exception.
                if(e.isNetworkUnAvailableException){
                    if(!formFile.exists()){
                        throw e
                    }
                }else{
                    throw e
                }
            }
            if (response == null) {
                response = ZOHOCreator.readResponseFromFile(formFile)
            }
            val form = JSONParserNew.parseForFormV2(application, response, appLinkName, appOwner, queryString, false, isForReAddForm)
            if (form != null) {
                form.formType = formAccessType
                // The meta is cached only for access type 2, only when no file exists yet, only
                // when the form has no on-load, and only when checkFormHasDeluge returns false.
                // Forms needing server-side logic are therefore never served from this cache.
                if(formAccessType == 2){
                    val fname = ZOHOCreator.filesDir + "/" + appLinkName + "_" + appOwner + "_" + formLinkName + "_meta.json"
                    val metaFile = File(fname)
                    if(!metaFile.exists() && !form.hasOnLoad()){
                        if(!ZCOfflineUtil.checkFormHasDeluge(form)) {
                            ZOHOCreator.writeResponseToFile(response, metaFile)
                        }
                    }
                }
            } else {
                val errorHead = ZOHOCreator.resourceString.getString("an_error_has_occured")
                val errorMessage = ZOHOCreator.resourceString.getString("unable_to_get") + ZOHOCreator.getURLStringForException(nvData!!.url, nvData.nvPair)
                val zcException = ZCException(errorHead, 2, errorMessage)
                zcException.setApiDetails("Fetch form", nvData.zcApi)
                throw zcException
            }
            return form
        }

        /**
         * Writes one offline submission row for a form and its subform rows. It returns a list
         * holding only the parent record ID; subform row IDs are stored inside the parent's
         * subform column, not in this list.
         */
        internal fun insertIntoOfflineTable(zcForm: ZCForm, action: String, recordId: String?, tableName: String, syncStatus: String): List<String> {
            val zcFields = zcForm.fields
            val columnValues = HashMap<String, String?>()
            // recordId must be non-null here; it becomes REC_ID and is the key passed to the DB
            // helper below.
            columnValues["REC_ID"] = recordId!! + ""
            columnValues["APP_OWNER"] = zcForm.appOwner
            columnValues["APP_LINK_NAME"] = zcForm.appLinkName
            columnValues["ERROR_MES"] = ""
            columnValues["SYNC_STATUS"] = syncStatus
            columnValues["FORM_TYPE"] = "" + zcForm.formType
            val recordIds = ArrayList<String>()
            recordIds.add(recordId)
            var hiddenFields: String? = ""
            var disabledFields: String? = ""
            for (i in zcFields.indices) {
                val zcField = zcFields[i]
                // Field values become bracketed column names. For example, a field "Email" with
                // value "x@y" gives the column "[Email]" = "x@y". A field whose encoder returns no
                // entry gets no column.
                for ((key, value) in getValuesToInsertIntoOfflineTable(zcField, zcField.recordValue, zcForm, recordId)) {
                    columnValues["[" + (key as String) + "]"] = value as String
                }
                // A hidden section is listed only when isSectionHiddenCheckForOffline approves it;
                // all other hidden fields are always listed.
                if (zcField.isHidden && (zcField.type != ZCFieldType.SECTION || ZCField.isSectionHiddenCheckForOffline(zcField))) {
                    // The names build up as a comma list. Hidden fields A then B give "A" and then
                    // "A,B"; with none hidden, the column holds "".
                    if (hiddenFields!!.isEmpty()) {
                        hiddenFields = zcField.fieldName
                    } else {
                        hiddenFields = hiddenFields + "," + zcField.fieldName!!
                    }
                }
                if (zcField.isDisabled) {
                    if (disabledFields!!.isEmpty()) {
                        disabledFields = zcField.fieldName
                    } else {
                        disabledFields = disabledFields + "," + zcField.fieldName!!
                    }
                }
            }
            columnValues["ZC_FORM_HIDDEN_FIELDS"] = hiddenFields
            columnValues["ZC_FORM_DISABLED_FIELDS"] = disabledFields
            val geoLocation = zcForm.geoLocation
            // The location is stored only when the form has geolocation enabled and a location is
            // present, as "lat,long", for example "12.5,77.1".
            if (zcForm.isGeoLocationEnabled && geoLocation != null) {
                columnValues["ZC_GEO_LOCATION"] = geoLocation.latitude.toString() + "," + geoLocation.longitude
            }
            // recordDBHelper must already be set before offline insertion; a null helper fails
            // here.
            val recordsDbHelper = ZOHOCreator.recordDBHelper!!
            recordsDbHelper.insertValueIntoTableForOfflineSubmissions(tableName, columnValues, recordId + "")
            return recordIds
        }

        /**
         * Encodes one field's value into the string format used by the offline tables, keyed by
         * field name. A null recordValue gives an empty map, so the field gets no column.
         */
        private fun getValuesToInsertIntoOfflineTable(zcField: ZCField, recordValue: ZCRecordValue?, zcForm: ZCForm, recordId: String?): HashMap<String?, String?> {
            val fieldValues = HashMap<String?, String?>()
            if (recordValue != null) {
                // Multi-choice keys are joined with "#@zc_comma@#". For example, keys k1 and k2
                // give "k1#@zc_comma@#k2", and no selection gives "".
                if (ZCFieldType.isMultiChoiceField(zcField.type)) {
                    val choiceValues = recordValue.choiceValues
                    fieldValues[zcField.fieldName] = ""
                    if (choiceValues.size != 0) {
                        // Choice keys are joined with a placeholder separator
                        val choiceKeys = StringBuffer()
                        for (i in choiceValues.indices) {
                            choiceKeys.append(choiceValues[i].key)
                            if (i != choiceValues.size - 1) {
                                choiceKeys.append("#@zc_comma@#")
                            }
                        }
                        fieldValues[zcField.fieldName] = choiceKeys.toString()
                    }
                } else if (ZCFieldType.isSingleChoiceField(zcField.type)) {
                    // The entry starts as "" so a null choice still writes an empty column.
                    fieldValues[zcField.fieldName] = ""
                    val choiceValue = recordValue.choiceValue
                    if (choiceValue != null) {
                        if (zcField.type != ZCFieldType.EXTERNAL_FIELD) {
                            // When the chosen key equals allowOtherChoiceKey, the typed "other"
                            // text is appended right after the key.
                            if (choiceValue.key == ZCRecordValue.allowOtherChoiceKey) {
                                fieldValues[zcField.fieldName] = choiceValue.key!! + recordValue.otherChoiceValue
                            } else {
                                fieldValues[zcField.fieldName] = choiceValue.key
                            }
                        } else {
                            // External fields keep both parts as "key#split#value".
                            fieldValues[zcField.fieldName] = choiceValue.key + "#split#" + choiceValue.value
                        }
                    }
                } else if (!ZCFieldType.isPhotoField(zcField.type) && ZCFieldType.SIGNATURE != zcField.type) {
                    // Each added subform row is written to its own table row with a fresh ID from
                    // nextSubFormRecId, and the parent column receives the list of those IDs.
                    if (zcField.type == ZCFieldType.SUB_FORM) {
                        // Each subform row is stored in its own offline table, the parent keeps the row ids
                        val subForm = zcField.subForm
                        val addedSubFormEntries = zcField.addedSubFormEntries
                        val subFormRecordIds = ArrayList<String>()
                        for (i in addedSubFormEntries.indices) {
                            val subFormRecord = addedSubFormEntries[i]
                            val subFormColumnValues = HashMap<String, String?>()
                            val subFormRecordValues = subFormRecord.getValues()
                            val subFormRecordId = ZOHOCreatorFormUtil.nextSubFormRecId()
                            subFormRecordIds.add(subFormRecordId)
                            subFormColumnValues["REC_ID"] = subFormRecordId + ""
                            var disabledFields: String? = ""
                            var hiddenFields: String? = ""
                            for (j in subFormRecordValues.indices) {
                                val subFormRecordValue = subFormRecordValues[j]
                                val subFormField = subFormRecordValue.field
                                // Row values are encoded by calling this same function, so nested
                                // field types get the same formats, and images are saved using the
                                // subform row ID.
                                for ((key, value) in getValuesToInsertIntoOfflineTable(subFormField, subFormRecordValue, zcForm, subFormRecordId)) {
                                    subFormColumnValues["[" + (key as String) + "]"] = value as String
                                }
                                if (subFormField.isHidden && (subFormField.type != ZCFieldType.SECTION || ZCField.isSectionHiddenCheckForOffline(subFormField))) {
                                    if (hiddenFields!!.isEmpty()) {
                                        hiddenFields = subFormField.fieldName
                                    } else {
                                        hiddenFields = hiddenFields + "," + subFormField.fieldName!!
                                    }
                                }
                                if (subFormField.isDisabled) {
                                    if (disabledFields!!.isEmpty()) {
                                        disabledFields = subFormField.fieldName
                                    } else {
                                        disabledFields = disabledFields + "," + subFormField.fieldName!!
                                    }
                                }
                            }
                            subFormColumnValues["ZC_FORM_HIDDEN_FIELDS"] = hiddenFields
                            subFormColumnValues["ZC_FORM_DISABLED_FIELDS"] = disabledFields
                            val recordsDbHelper = ZOHOCreator.recordDBHelper!!
                            // The subform table name extends the parent's:
                            // "zc_<app>_<owner>_<form>_<subform>".
                            recordsDbHelper.insertValueIntoTableForOfflineSubmissions("zc_" + zcForm.appLinkName + "_" + zcForm.appOwner + "_" + zcForm.componentLinkName + "_" + subForm!!.componentLinkName, subFormColumnValues, subFormRecordId + "")
                        }
                        // The row IDs are joined with commas. Rows r1 and r2 give "r1,r2"; no rows
                        // gives "".
                        val subFormRecordIdsBuffer = StringBuffer()
                        for (i in subFormRecordIds.indices) {
                            subFormRecordIdsBuffer.append(subFormRecordIds[i])
                            if (i != subFormRecordIds.size - 1) {
                                subFormRecordIdsBuffer.append(",")
                            }
                        }
                        fieldValues[zcField.fieldName] = subFormRecordIdsBuffer.toString()
                    } else if (zcField.type == ZCFieldType.URL) {
                        fieldValues[zcField.fieldName] = recordValue.urlValueForSubmit
                    } else if (ZCFieldType.AUDIO == zcField.type) {
                        // An empty path clears the field. A path with no selected file puts no
                        // entry, so the column is left out.
                        if (recordValue.filePath.length > 0) {
                            if (recordValue.isFileSelected) {
                                val fileName = recordValue.fileName
                                // With no file name, a name is made from the current time; the
                                // stored form is "<path>@zcfp@<name>".
                                val audioFileName = if (fileName == null || fileName == "") "audio" + System.currentTimeMillis() + ".mp3" else fileName
                                fieldValues[zcField.fieldName] = recordValue.filePath + "@zcfp@" + audioFileName
                            }
                        } else {
                            fieldValues[zcField.fieldName] = ""
                        }
                    } else if (ZCFieldType.VIDEO == zcField.type) {
                        if (recordValue.filePath.length > 0) {
                            if (recordValue.isFileSelected) {
                                val fileName = recordValue.fileName
                                val videoFileName = if (fileName == null || fileName == "") "## video" + System.currentTimeMillis() + ".mp3" else fileName
                                fieldValues[zcField.fieldName] = recordValue.filePath + "@zcfp@" + videoFileName
                            }
                        } else {
                            fieldValues[zcField.fieldName] = ""
                        }
                    } else if (zcField.type == ZCFieldType.NAME) {
                        // The name parts are stored as one JSON string. put errors are ignored, so
                        // any keys added before the failure are kept.
                        val nameJson = JSONObject()
                        try {
                            nameJson.put("Prefix", recordValue.prefixValue)
                            nameJson.put("First_Name", recordValue.firstNameValue)
                            nameJson.put("Last_Name", recordValue.lastNameValue)
                            nameJson.put("Suffix", recordValue.suffixValue)
                        } catch (e: JSONException) {
                        }
                        fieldValues[zcField.fieldName] = nameJson.toString()
                    } else if (zcField.type == ZCFieldType.ADDRESS) {
                        val addressJson = JSONObject()
                        try {
                            addressJson.put("Address_Line_1", recordValue.addressLine1Value)
                            addressJson.put("Address_Line_2", recordValue.addressLine2Value)
                            addressJson.put("City", recordValue.districtCityValue)
                            addressJson.put("State", recordValue.stateProvinceValue)
                            addressJson.put("PostalCode", recordValue.postalCodeValue)
                            addressJson.put("Country", recordValue.countryValue)
                            // LatLong is added only when at least one coordinate is non-empty,
                            // written as "lat, long" with a space after the comma.
                            if (recordValue.latitude.isNotEmpty() || recordValue.longitude.isNotEmpty()) {
                                addressJson.put("LatLong", recordValue.latitude + ", " + recordValue.longitude)
                            }
                        } catch (e: JSONException) {
                        }
                        fieldValues[zcField.fieldName] = addressJson.toString()
                    } else if (zcField.type != ZCFieldType.FORMULA && zcField.type != ZCFieldType.NOTES && zcField.type != ZCFieldType.SECTION) {
                        if (ZCFieldType.isPhotoField(zcField.type) && zcField.imageType == 1 || !ZCFieldType.isPhotoField(zcField.type) && zcField.type != ZCFieldType.SIGNATURE) {
                            fieldValues[zcField.fieldName] = recordValue.value
                        }
                        if (ZCFieldType.isPhotoField(zcField.type) || ZCFieldType.SIGNATURE == zcField.type) {
                            fieldValues[zcField.fieldName] = recordValue.fileName
                        }
                    } else {
                        // Formula, notes and section fields also store their raw value.
                        fieldValues[zcField.fieldName] = recordValue.value
                    }
                } else {
                    // Photo and signature fields: an image selected in this session is saved to a
                    // local file, and a "<imageType>@zcfp@<path>@zcfp@<name>" reference is stored
                    // in its place.
                    val filePath = recordValue.filePath
                    // Any of the four decode or cipher exceptions is logged and treated as no
                    // image, which leads to the in-memory bitmap fallback below.
                    var finalImage = if (filePath.isNotEmpty()) {
                        try {
                            ZOHOCreatorFormUtil.getFinalImageFromPath(filePath)
                        } catch (e: IOException) {
                            e.printStackTrace()
                            null
                        } catch (e: NoSuchAlgorithmException) {
                            e.printStackTrace()
                            null
                        } catch (e: NoSuchPaddingException) {
                            e.printStackTrace()
                            null
                        } catch (e: InvalidKeyException) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        null
                    }
                    if (finalImage == null) {
                        finalImage = recordValue.fileValue as? Bitmap
                    }
                    val imageType = zcField.imageType
                    // For imageType 1, or when the value already holds something not under
                    // "/data/", the existing value is kept unchanged (else branch below).
                    if (imageType != 1 && (recordValue.value.isEmpty() || recordValue.value.contains("/data/"))) {
                        if (recordValue.isFileSelected && imageType != 1 && finalImage != null) {
                            // The image is saved locally and referenced by its path until it is synced
                            if (ZCFieldType.SIGNATURE == zcField.type) {
                                val recordsDbHelper = ZOHOCreator.recordDBHelper!!
                                // The saved file path is "<filesDir>/<form>_<field>_<recordId>",
                                // so the record ID passed in must be unique per row to avoid
                                // overwriting another image.
                                recordsDbHelper.saveImage(finalImage, ZOHOCreator.filesDir + "/" + zcForm.componentLinkName + "_" + zcField.fieldName + "_" + recordId, true)
                            } else {
                                val recordsDbHelper = ZOHOCreator.recordDBHelper!!
                                recordsDbHelper.saveImage(finalImage, ZOHOCreator.filesDir + "/" + zcForm.componentLinkName + "_" + zcField.fieldName + "_" + recordId, false)
                            }
                            var fileName = recordValue.fileName
                            if (fileName == null || fileName == "") {
                                fileName = "image" + System.currentTimeMillis() + ".jpg"
                            }
                            // When annotation JSON is present and non-empty, it is appended as a
                            // fourth "@zcfp@" part and the map is returned at once.
                            if (zcField.isAnnotate && recordValue.annotateJson != null) {
                                val annotateJson = recordValue.annotateJson!!
                                if (annotateJson.length > 0) {
                                    fieldValues[zcField.fieldName] = imageType.toString() + "@zcfp@" + ZOHOCreator.filesDir + "/" + zcForm.componentLinkName + "_" + zcField.fieldName + "_" + recordId + "@zcfp@" + fileName + "@zcfp@" + recordValue.annotateJson
                                    return fieldValues
                                }
                            }
                            fieldValues[zcField.fieldName] = imageType.toString() + "@zcfp@" + ZOHOCreator.filesDir + "/" + zcForm.componentLinkName + "_" + zcField.fieldName + "_" + recordId + "@zcfp@" + fileName
                        } else if (recordValue.value.isEmpty()) {
                            fieldValues[zcField.fieldName] = ""
                        }
                    } else {
                        fieldValues[zcField.fieldName] = recordValue.value
                    }
                }
            }
            return fieldValues
        }

        /**
         * Gives the request parameters for the fields the lookup field depends on; the form
         * computes them.
         */
        fun getDependentFieldsOfLookupField(zcForm: ZCForm, field: ZCField): List<BasicNameValuePair> {
            return zcForm.getDependentFieldsValuesAsParams(field)
        }

        /**
         * Lets Java callers omit isParamsOnlyForQuery, which then defaults to false.
         */
        @JvmOverloads
        fun getRelatedParamsForFormV2(zcForm: ZCForm, field: ZCField?, isParamsOnlyForQuery: Boolean = false): List<BasicNameValuePair> {
            val array = ArrayList<BasicNameValuePair>()
            var appName: String? = ""
            var subFormFieldName: String? = ""
            val templateForm: ZCForm?
            if (field == null) {
                templateForm = zcForm
            } else {
                // A lookup inside a subform describes the subform field and its parent form
                // instead of the field's own form.
                if (field.baseForm!!.baseSubFormField != null) {
                    array.add(BasicNameValuePair("childSubformField", field.fieldName))
                    array.add(BasicNameValuePair("childFieldLabelName", field.baseForm!!.baseSubFormField!!.fieldName))
                    array.add(BasicNameValuePair("childFormLinkName", field.baseForm!!.baseSubFormField!!.baseForm!!.componentLinkName))
                    array.add(BasicNameValuePair("childAppLinkName", field.baseForm!!.baseSubFormField!!.baseForm!!.appLinkName))
                    array.add(BasicNameValuePair("childFormAccessType", field.baseForm!!.baseSubFormField!!.baseForm!!.formType.toString()))
                } else {
                    array.add(BasicNameValuePair("childFieldLabelName", field.fieldName))
                    array.add(BasicNameValuePair("childFormLinkName", field.baseForm!!.componentLinkName))
                    // The environment-qualified app name is used when present, otherwise the plain
                    // link name.
                    if (field.baseForm!!.getZCApp().appLinkNameWithEnvironment != null) {
                        appName = field.baseForm!!.getZCApp().appLinkNameWithEnvironment
                    } else {
                        appName = field.baseForm!!.getZCApp().appLinkName
                    }
                    array.add(BasicNameValuePair("childAppLinkName", appName))
                    array.add(BasicNameValuePair("childFormAccessType", field.baseForm!!.formType.toString()))
                }
                // Each entry is [app name, label field, form name, lookup field]. For a
                // subform-based form, the label and form come from the subform field and its
                // parent form.
                var lookupFields = ArrayList<ArrayList<String?>>()
                var currentLookupField: ZCField? = field
                var currentLookupForm: ZCForm? = null
                // Walk up the chain of lookup forms that opened each other
                while(currentLookupField != null){
                    val lookupFieldDetails = ArrayList<String?>()
                    val lookupForm = currentLookupField.baseForm!!
                    val lookupAppName: String?
                    if(lookupForm.getZCApp().appLinkNameWithEnvironment != null){
                        lookupAppName = lookupForm.getZCApp().appLinkNameWithEnvironment
                    }else{
                        lookupAppName = lookupForm.getZCApp().appLinkName
                    }
                    lookupFieldDetails.add(lookupAppName!!)
                    if (lookupForm.baseSubFormField != null) {
                        lookupFieldDetails.add(lookupForm.baseSubFormField!!.fieldName)
                        lookupFieldDetails.add(lookupForm.baseSubFormField!!.baseForm!!.componentLinkName)
                    }else{
                        lookupFieldDetails.add(currentLookupField.fieldName)
                        lookupFieldDetails.add(currentLookupField.baseForm!!.componentLinkName)
                    }
                    lookupFieldDetails.add(currentLookupField.fieldName)
                    lookupFields.add(lookupFieldDetails)
                    currentLookupForm = lookupForm
                    // The loop climbs through baseLookupField until a form not opened from a
                    // lookup is reached. That last form becomes currentLookupForm.
                    currentLookupField = lookupForm.baseLookupField
                }
                if (currentLookupForm != null && currentLookupForm.baseSubFormField != null) {
                    subFormFieldName = currentLookupForm.baseSubFormField!!.fieldName
                }
                // Entries are numbered in reverse. With a chain of 2, the field passed in gets
                // suffix _2 and the outermost one gets _1, and zc_lookupCount is "2". For each
                // entry, childlabelname takes slot 1 and childformname takes slot 2.
                if (lookupFields.size > 0) {
                    array.add(BasicNameValuePair("zc_lookupCount", lookupFields.size.toString() + ""))
                    for (i in 0 until lookupFields.size) {
                        val lookupFieldDetails = lookupFields[i]
                        array.add(BasicNameValuePair("zc_childappname_" + (lookupFields.size - i), lookupFieldDetails[0] + ""))
                        array.add(BasicNameValuePair("zc_childformname_" + (lookupFields.size - i), lookupFieldDetails[2] + ""))
                        array.add(BasicNameValuePair("zc_childlabelname_" + (lookupFields.size - i), lookupFieldDetails[1] + ""))
                        array.add(BasicNameValuePair("zc_childsubformfield_" + (lookupFields.size - i), lookupFieldDetails[3] + ""))
                    }
                }
                // With a non-null field the loop runs at least once, so templateForm is the
                // outermost form of the chain and is non-null.
                templateForm = currentLookupForm
            }
            var parentFormForType: ZCForm? = templateForm
            // A form inside a subform takes its access type and report from the subform field's
            // owning form.
            if(parentFormForType!!.baseSubFormField != null){
                parentFormForType = parentFormForType.baseSubFormField!!.baseForm
            }
            if (parentFormForType != null) {
                array.add(BasicNameValuePair("baseAccessType", parentFormForType.formType.toString() + ""))
            }
            val viewForAddRecord = parentFormForType!!.viewForAdd
            val viewForEditRecord = parentFormForType.viewForEdit
            val viewForBulkEditRecord = parentFormForType.viewForBulkEdit
            // Only one report link is sent, checked in the order add, then edit, then bulk edit.
            if (viewForAddRecord != null) {
                array.add(BasicNameValuePair("recType", parentFormForType.formType.toString() + ""))
                array.add(BasicNameValuePair("viewLinkName", viewForAddRecord.componentLinkName))
            } else if (viewForEditRecord != null) {
                // When zcForm itself was opened from a lookup and the top form is in edit, recType
                // is sent as "1" and the record ID is not sent.
                if (zcForm.baseLookupField != null) {
                    array.add(BasicNameValuePair("viewLinkName", viewForEditRecord.componentLinkName))
                    array.add(BasicNameValuePair("recType", "1"))
                } else {
                    array.add(BasicNameValuePair("recType", parentFormForType.formType.toString() + ""))
                    // Callers that only need query parameters leave out viewLinkName and
                    // recordLinkID, but recType is still sent.
                    if(!isParamsOnlyForQuery) {
                        array.add(BasicNameValuePair("viewLinkName", viewForEditRecord.componentLinkName))
                        array.add(BasicNameValuePair("recordLinkID", parentFormForType.viewForEditRecordID!! + ""))
                    }
                }
            }else if(viewForBulkEditRecord != null){
                array.add(BasicNameValuePair("viewLinkName", viewForBulkEditRecord.componentLinkName))
            }
            return array
        }

        /**
         * Sends a form's JSON payload to the add, update or bulk-edit API chosen by type and
         * returns the raw response body. form must be non-null for every known type.
         */
        suspend fun postJsonStringV2(d8AppName: String, d8AccountOwner: String, jsonString: String, type: String, rawQueryString: List<BasicNameValuePair>, form: ZCForm?, formLinkName: String, reportLinkName: String?): String {
            var response: String = ""
            var isFormFeedback = false
            if(form != null){
                isFormFeedback = form.isFeedbackForm
            }
            // Any other type makes no request and returns "".
            when(type){
                "add" -> {
                    // The feedback-form flag changes both the submit URL and how the POST is sent.
                    val nvDataObj = FormAPI.V2.submitRecordURL(d8AppName, d8AccountOwner, form!!.componentLinkName, isFormFeedback, rawQueryString, form.getZCApp())
                    response = NetworkUtil.postURLUsingPostMethod(nvDataObj, "Submit Form", jsonString, isFormFeedback)
                }
                "update" -> {
                    val nvDataObj = FormAPI.V2.editRecordURL(d8AppName, d8AccountOwner, reportLinkName, formLinkName, rawQueryString, form!!.getZCApp())
                    response = NetworkUtil.postURLUsingPatchMethod(nvDataObj, "Update Form", jsonString)
                }
                "bulkedit" -> {
                    val nvDataObj = FormAPI.V2.bulkEditRecordURL(d8AppName, d8AccountOwner, reportLinkName, rawQueryString, form!!.getZCApp())
                    response = NetworkUtil.postURLUsingPatchMethod(nvDataObj, "Update Form", jsonString)
                }
            }
            return response
        }

        /**
         * Opens the bulk-edit form for the report in ZOHOCreator.currentView, which must be set.
         * It is always fetched from the network, with no cache fallback.
         */
        suspend fun getFormForBulkEditRecordsV2(records: List<ZCRecord>): ZCForm {
            val viewForBulkEdit = ZOHOCreator.currentView!!
            val appLinkName = viewForBulkEdit.appLinkName
            val appOwner = viewForBulkEdit.appOwner
            val viewLinkName = viewForBulkEdit.componentLinkName
            val formLinkName = viewForBulkEdit.baseFormLinkName
            val nvData = FormAPI.V2.bulkEditFormMetaURL(viewForBulkEdit.getZCApp(), viewLinkName, formLinkName)
            val response = NetworkUtil.postURLUsingGETMethod(nvData, "BulkEditFormMetaV2Api")
            // An empty query string is passed, and the boolean after it is true, as in the edit
            // loader.
            val form = JSONParserNew.parseForFormV2(viewForBulkEdit.getZCApp(), response, appLinkName, appOwner, "", true, false)
            if (form != null) {
                form.formType = 4
                ZOHOCreator.currentForm = form
                form.viewForBulkEdit = ZOHOCreator.currentView
                // Each selected record's ID is added to the form's edit records, in list order.
                for (index in 0 until records.size) {
                    form.addEditRecord(records[index].recordId)
                }
            } else {
                val errorHead = ZOHOCreator.resourceString.getString("an_error_has_occured")
                val errorMessage = ZOHOCreator.resourceString.getString("unable_to_get") + ZOHOCreator.getURLStringForException(nvData.url, nvData.nvPair)
                val zcException = ZCException(errorHead, 2, errorMessage)
                zcException.setApiDetails("Fetch bulk edit form", nvData.zcApi)
                throw zcException
            }
            return form
        }

        /**
         * Loads the AR set of each AR field in the form's on-load input scanning list; a null or
         * empty list does nothing.
         */
        suspend fun checkAndPrepareARFieldInScanOnLoad(form: ZCForm) {
            if(form.onLoadInputScanningList == null){
                return
            }
            if (form.onLoadInputScanningList!!.size > 0) {
                for (index in 0 until form.onLoadInputScanningList!!.size) {
                    val currentField = form.onLoadInputScanningList!![index]
                    if (currentField.type == ZCFieldType.AR_FIELD) {
                        currentField.recordValue!!.loadARSet()
                    }
                }
            }
        }

        /**
         * Sends the form's current values to the on-load API and applies the events from the
         * response to the same form. type is passed through as the form access type in the
         * request.
         */
        suspend fun callFormOnAddOnLoadV2(form: ZCForm, type: Int) {
            val postString = form.getJsonDataForWorkflowActionV2(false).toString()
            val param = ArrayList<BasicNameValuePair>()
            // For a form opened from a lookup, the lookup chain parameters go with the request.
            param.addAll(getRelatedParamsForFormV2(form, form.baseLookupField))
            val nvDataObj = FormAPI.V2.formOnload(form.appLinkName, form.componentLinkName, form.appOwner, param, type, form.getZCApp())
            val response = NetworkUtil.postURLUsingPostMethod(nvDataObj, "FormOnload", postString)
            JSONParserNew.parseAndCallFormEventsV2(response, form, false, false, false, true, false)
        }

        /**
         * Deletes one or more records from a report, asking for tasks and message in the result. A
         * list of several IDs uses a criteria body; a single ID uses a record-specific URL.
         */
        suspend fun performDeleteRecords(currentView: ZCReport, recordIds: MutableList<String>): ZCActionResult? {
            val jsonObject = JSONObject()
            val resultParam = JSONObject()
            resultParam.put("tasks", "true")
            resultParam.put("message", "true")
            jsonObject.put("result", resultParam)
            // For IDs 1 and 2 the criteria is "(ID == 1 || ID == 2)".
            if (recordIds.size > 1) {
                val nvDataObj = ReportAPI.V2.getDeleteRecordURLV2(currentView.getZCApp(), currentView.componentLinkName, null)
                val criteriaBuffer = StringBuffer()
                criteriaBuffer.append("(")
                for (i in recordIds.indices) {
                    if (i != 0) {
                        criteriaBuffer.append(" || ")
                    }
                    criteriaBuffer.append("ID == " + recordIds[i])
                }
                criteriaBuffer.append(")")
                jsonObject.put("criteria", criteriaBuffer.toString())
                val postString = jsonObject.toString()
                val response = NetworkUtil.postURLUsingDeleteMethod(nvDataObj, "Records Delete API", postString)
                return JSONParserNew.parseDeleteRecordsResponseForMultipleRecords(response)
            } else {
                // This branch also handles an empty list, where recordIds[0] throws before any
                // request is made.
                val nvDataObj = ReportAPI.V2.getDeleteRecordURLV2(currentView.getZCApp(), currentView.componentLinkName, recordIds[0].toString())
                val postString = jsonObject.toString()
                val response = NetworkUtil.postURLUsingDeleteMethod(nvDataObj, "Records Delete API", postString)
                return JSONParserNew.parseDeleteRecordsResponseForSingleRecord(response)
            }
        }

        /**
         * Duplicates the given records through one POST. IDs ["1","2"] give {"data": {"ID":["1",
         * "2"]}}, and an empty list gives ID:[""].
         */
        suspend fun performDuplicateRecords(currentView: ZCReport, recordIds: MutableList<String>): ZCActionResult? {
            val nvData = ReportAPI.V2.getDuplicateRecordURLV2(currentView.getZCApp(), currentView.componentLinkName)
            val recordIdsJson = recordIds.joinToString("\", \"", "\"", "\"")
            var postJson = "{ \"data\": {\"ID\":[$recordIdsJson]}}"
            val response = NetworkUtil.postURLUsingPostMethod(nvData, "Duplicate Records API", postJson)
            return JSONParserNew.parseDuplicateRecordsResponse(response)
        }

        /**
         * Runs a report's custom action button on the given records, using the same ID body format
         * as performDuplicateRecords.
         */
        suspend fun executeCustomAction(currentView: ZCReport, buttonLinkName: String, recordIds: MutableList<String>): ZCActionResult? {
            val nvData = ReportAPI.V2.getCustomActionExecuteURLV2(currentView.getZCApp(), currentView.componentLinkName, buttonLinkName)
            val recordIdsJson = recordIds.joinToString("\", \"", "\"", "\"")
            var postJson = "{ \"data\": {\"ID\":[$recordIdsJson]}}"
            val response = NetworkUtil.postURLUsingPostMethod(nvData, "CustomAction Execution API", postJson)
            return JSONParserNew.parseCustomActionResponse(response)
        }

        /**
         * Moves one record through a blueprint transition; the blueprint ID goes in the JSON body
         * and the response is parsed like a custom action result.
         */
        suspend fun executeBlueprintTransition(currentView: ZCReport, blueprintId: String, transitionId: String, recordId: String): ZCActionResult? {
            val nvData = ZCURLNew.getBlueprintTransitionURL(currentView.appOwner, currentView.appLinkName, currentView.componentLinkName, recordId, transitionId)
            val response = NetworkUtil.postURLUsingPostMethod(nvData, "Blueprint Transition API", "{\"blueprint_id\": \"$blueprintId\"}")
            return JSONParserNew.parseCustomActionResponse(response)
        }

        /**
         * Fetches blueprint details for one record and turns a null parse into a ZCException.
         */
        suspend fun getBlueprintInfo(currentView: ZCReport, recordId: String): ZCBlueprintInfo {
            val nvData = ZCURLNew.getBlueprintInfoURL(currentView.appOwner, currentView.appLinkName, currentView.componentLinkName, recordId)
            val response = NetworkUtil.postURLUsingGETMethod(nvData, "Blueprint Info API")
            val blueprintInfo = JSONParserNew.parseBlueprintInfoResponse(response)
                ?: throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "Blueprint Info is null")
            return blueprintInfo
        }
    }
}
