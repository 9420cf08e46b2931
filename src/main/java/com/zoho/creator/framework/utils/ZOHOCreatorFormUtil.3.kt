package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.network.NetworkUtil
import java.io.File
import org.json.JSONException
import org.json.JSONObject

// Form-loading functions: fetching a form's metadata (online or from the offline
// cache), validating its fields, running its rules and formulas, and firing its onLoad.
object ZOHOCreatorFormUtil {

    /**
     * Synchronized because it replaces the current form and the shared formula lock state;
     * concurrent loads would clobber each other's wait.
     */
    @JvmStatic
    @Synchronized
    @Throws(ZCException::class)
    suspend fun getSelectedForm(
        zcComponent: ZCComponent,
        isUpdate: Boolean,
        enableOnline: Boolean
    ): ZCForm? {
        if (ZOHOCreator.isV2API) {
            return ZOHOCreatorNew.getSelectedFormV2(zcComponent, isUpdate)
        }
        val queryringparams = ZOHOCreator.getQueryStringParams(zcComponent.queryString)
        val zcApi: URLPair? = if (ZOHOCreator.isBookingsServiceApi()) {
            FormAPI.V2.formMetaBookingsURL(zcComponent.appLinkName, zcComponent.componentLinkName, zcComponent.appOwner, 1, queryringparams)
        } else {
            FormAPI.V1.formMetaURL(zcComponent.appLinkName, zcComponent.componentLinkName, zcComponent.appOwner, 1, queryringparams)
        }
        val response: String?
        var value = ZOHOCreator.getFilesDir() + "/" + zcComponent.appLinkName + "_" + zcComponent.appOwner + "_" + zcComponent.componentLinkName + "_meta.json"
        val metaInfoFile = File(value)
        var fromLocal = false
        // With a cached file, offline storage on and no forced update, the network is skipped; the
        // null response makes the read below use the file.
        response = if (!isUpdate && metaInfoFile.exists() && zcComponent.shouldStoredInOffline) {
            // File exists, work with File instance
            null
        } else {
            try {
                if (!ZOHOCreator.isBookingsServiceApi()) {
                    NetworkUtil.postURL(zcApi!!.url, zcApi.nvPair)
                } else {
                    val resp = NetworkUtil.postURLUsingGETMethod(zcApi, "FormMetaApi")
                    if (resp != null) {
                        "{\"response\":$resp}"
                    } else {
                        null
                    }
                }
            } catch (e: ZCException) {
                // Fall back to the cached metadata when the network is unavailable
                if (e.isNetworkUnAvailableException && metaInfoFile.exists() && zcComponent.shouldStoredInOffline) {
                    // A null here falls through to reading the cached file, even when called with
                    // isUpdate.
                    null
                } else {
                    throw e
                }
            }
        }

        // Any null response, whether from the cache path, the fallback or an empty bookings reply,
        // is read from the metadata file.
        val responseStr = response ?: run {
            fromLocal = true
            ZOHOCreator.readResponseFromFile(metaInfoFile)
        }
        val zcForm = parseForForm(responseStr, zcComponent.appLinkName, zcComponent.appOwner, zcComponent.queryString, false, isUpdate)
        if (zcForm != null) {
            // Only freshly downloaded metadata is written back, and only over an existing cache
            // file; a form never cached is not cached here.
            if (!fromLocal && metaInfoFile.exists()) {
                try {
                    val responsejson = JSONObject(responseStr)
                    val jsonString = ZOHOCreator.readResponseFromFile(metaInfoFile)
                    val jsonObject = JSONObject(jsonString)
                    if (jsonObject.has("response")) {
                        val temp = jsonObject.getString("response")
                        val jsonObjectResponse = JSONObject(temp)
                        // The "haseditonload" flag is copied onto a parsed object that is not
                        // written back, so the file keeps the server response unchanged.
                        if (jsonObjectResponse.has("haseditonload")) {
                            val tempNew = responsejson.getString("response")
                            val jsonObjectResponseNew = JSONObject(tempNew)
                            jsonObjectResponseNew.put("haseditonload", true)
                        }
                    }
                    ZOHOCreator.writeResponseToFile(responsejson.toString(), metaInfoFile)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // Check for linkname duplication
            val zcFields: ArrayList<ZCField>? = zcForm.getFields()
            // Compares every pair of fields, O(n²); any repeated fieldName aborts the load instead
            // of returning a form with ambiguous fields.
            zcFields?.let { nonNullZCFields ->
                for (i in nonNullZCFields.indices) {
                    for (j in nonNullZCFields.indices) {
                        if (i != j && nonNullZCFields[i].fieldName == nonNullZCFields[j].fieldName) {
                            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "Field linkName duplication in " + ZOHOCreator.getURLStringForException(zcApi!!.url, zcApi.nvPair)).apply {
                                setApiDetails("Fetch form", zcApi.zcApi)
                            }
                        }
                    }
                }
            }
        } else {
            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, ZOHOCreator.resourceString.getString("unable_to_get") + ZOHOCreator.getURLStringForException(zcApi!!.url, zcApi.nvPair)).apply {
                setApiDetails("Fetch form", zcApi.zcApi)
            }
        }
        // Form type 1 is the plain form load; the report path below uses type 2, and the same
        // value goes to the onLoad call.
        zcForm.setFormType(1)
        ZOHOCreator.setCurrentForm(zcForm)

        //checking and executing the rules of initial values
        ZOHOCreatorFormUtil.checkAndExecuteRules(zcForm)
        // Cleared before the initial-value formulas run, so its size reflects only this form's
        // pending calculations.
        calculateFormulaThreadPoolMap.clear()
        ZOHOCreatorFormUtil.checkAndExecuteFormulaForInitialValues(zcForm)
        // A fresh Condition is made after the formula work has been started, so a signal sent
        // before this line targets the old condition and is not seen here.
        condition = lockForFormulaThread.newCondition()
        // A non-empty map means formula calculations for initial values are still running; the
        // load blocks until they signal, so onLoad sees computed values.
        if (calculateFormulaThreadPoolMap.size > 0) {
            lockForFormulaThread.lock()
            try {
                // Waits with no timeout, so loading stays blocked until a signal arrives or the
                // thread is interrupted.
                condition.await()
            } catch (e: InterruptedException) {
                // Continue loading the form if the wait is interrupted
            } finally {
                lockForFormulaThread.unlock()
            }
        }

        if (zcForm.hasOnLoad()) {
            callFormOnAddOnLoad(zcForm, 1)
        }
        return zcForm
    }


    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getFormForAddRecord(zcReport: ZCReport, starttime: String?, endtime: String?, tempnvpair: List<BasicNameValuePair>?, isUpdate: Boolean): ZCForm? {
        if (ZOHOCreator.isV2API) {
            return ZOHOCreatorNew.getFormForAddRecordV2(zcReport, starttime, endtime, tempnvpair, isUpdate)
        }
        val baseFormLinkName = zcReport.baseFormLinkName
        val nvPairs = ArrayList<BasicNameValuePair>()
        // Start and end dates are sent only when a start time is given; endtime and the extra
        // pairs are added only in that case.
        if (starttime != null) {
            nvPairs.add(BasicNameValuePair(zcReport.startDateField!!.fieldName, starttime))
            nvPairs.add(BasicNameValuePair(zcReport.endDateField!!.fieldName, endtime))
            if (tempnvpair != null) {
                for (pair in tempnvpair) {
                    nvPairs.add(pair)
                }
            }
        }
        // The report's link name travels with the request so the form is loaded in the context of
        // that report.
        nvPairs.add(BasicNameValuePair("viewLinkName", zcReport.componentLinkName))
        val queryringparams = ZOHOCreator.getQueryStringParams(zcReport.queryString)
        nvPairs.addAll(queryringparams)

        val zcForm = getForm(zcReport.appLinkName, baseFormLinkName, zcReport.appOwner, 2, nvPairs, isUpdate, zcReport.queryString)
        ZOHOCreator.setCurrentForm(zcForm)
        zcForm.setViewForAdd(ZOHOCreator.getCurrentView())

        //checking and executing the rules of initial values
        ZOHOCreatorFormUtil.checkAndExecuteRules(zcForm)
        calculateFormulaThreadPoolMap.clear()
        ZOHOCreatorFormUtil.checkAndExecuteFormulaForInitialValues(zcForm)
        condition = lockForFormulaThread.newCondition()
        if (calculateFormulaThreadPoolMap.size > 0) {
            lockForFormulaThread.lock()
            try {
                condition.await()
            } catch (e: InterruptedException) {
                // Continue loading the form if the wait is interrupted
            } finally {
                lockForFormulaThread.unlock()
            }
        }

        if (zcForm.hasOnLoad()) {
            callFormOnAddOnLoad(zcForm, 2)
        }
        return zcForm
    }

}
