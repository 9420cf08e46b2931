package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.network.NetworkUtil
import java.io.File
import kotlin.concurrent.withLock

object ZOHOCreatorFormUtil {

    @JvmStatic
    suspend fun getFormForAddToLookup(field: ZCField): ZCForm {
        if(ZOHOCreator.isV2API){
            return ZOHOCreatorNew.getFormForAddToLookupV2(field)
        }
        else {
            val form: ZCForm
            if (!ZOHOCreator.isBookingsServiceApi) {
                val refFormComponent = field.refFormComponent
                val relatedParamsForForm = getRelatedParamsForForm(field.baseForm, field)
                // Form type 5 is the type used when a lookup record is added from another form; it
                // is later passed to the on-load call as well.
                form = getForm(
                    refFormComponent!!.appLinkName,
                    refFormComponent.componentLinkName,
                    refFormComponent.appOwner,
                    5,
                    relatedParamsForForm,
                    true,
                    null
                )
            } else {
                val refFormComponent = field.refFormComponent
                val relatedParamsForForm = getRelatedParamsForBookingsForm(field.baseForm, field)
                form = getForm(
                    refFormComponent!!.appLinkName,
                    refFormComponent.componentLinkName,
                    refFormComponent.appOwner, 5,
                    relatedParamsForForm,
                    true,
                    null
                )
            }
            // The lookup form is attached to the field before rules and formulas run on it.
            field.lookupForm = form
            checkAndExecuteRules(form)
            // The map is cleared before the initial-value formulas run so its size reflects only
            // the tasks started for this form.
            calculateFormulaThreadPoolMap.clear()
            checkAndExecuteFormulaForInitialValues(form)
            // A fresh condition is created on every call, so a signal meant for an earlier call's
            // condition cannot wake this wait.
            condition = lockForFormulaThread.newCondition()
            // Wait until the formula threads for the initial values have finished
            if (calculateFormulaThreadPoolMap.size > 0) {
                lockForFormulaThread.withLock {
                    try {
                        condition.await()
                    } catch (e: InterruptedException) {
                    }
                }
            }
            // The on-load script runs last, after rules and initial-value formulas have set the
            // field values.
            if (form.hasOnLoad()) {
                callFormOnAddOnLoad(form, 5)
            }
            return form
        }
    }

    private suspend fun getForm(
        ownerName: String,
        formLinkName: String,
        adminOwner: String,
        formType: Int,
        relatedParams: List<BasicNameValuePair>,
        forceFetch: Boolean,
        viewLinkName: String?
    ): ZCForm {
        var response: Any?
        val filePath =
            ZOHOCreator.getFilesDir() + "/" + ownerName + "_" + adminOwner + "_" + formLinkName + "_meta.json"
        val formCacheFile = File(filePath)
        var urlPair: URLPair?
        if (ZOHOCreator.isBookingsServiceApi) {
            urlPair = FormAPI.V2.formMetaBookingsURL(
                ownerName,
                formLinkName,
                adminOwner,
                formType,
                relatedParams
            )
        } else {
            urlPair = FormAPI.V1.formMetaURL(
                ownerName,
                formLinkName,
                adminOwner,
                formType,
                relatedParams
            )
        }
        // Without network the cached form meta is used, if there is one
        if (!ZOHOCreator.isBookingsServiceApi) {
            try {
                // Only a network-unavailable error with an existing cache file is recovered from;
                // every other error, and a missing cache, is rethrown.
                response = NetworkUtil.postURL(urlPair!!.url, urlPair!!.nvPair)
            } catch (zcException: ZCException) {
                if (zcException.isNetworkUnAvailableException) {
                    if (formCacheFile.exists()) {
                        response = null
                    } else {
                        throw zcException
                    }
                } else {
                    throw zcException
                }
            }
        } else {
            try {
                response = NetworkUtil.postURLUsingGETMethod(urlPair,"FormMetaApi")
                if (response != null) {
                    // The Bookings GET response is wrapped as {"response": ...} before parsing,
                    // while the V1 POST result is passed to the parser unchanged.
                    response = "{\"${"response"}\":$response}"
                }
            } catch (zcException: ZCException) {
                if (zcException.isNetworkUnAvailableException) {
                    if (formCacheFile.exists()) {
                        response = null
                    } else {
                        throw zcException
                    }
                } else {
                    throw zcException
                }
            }
        }
        // A null response here means the network was unavailable and a cache file existed, so the
        // form is parsed from the cached meta instead.
        if (response == null) {
            response = ZOHOCreator.readResponseFromFile(formCacheFile)
        }
        val parsedForm: ZCForm? = parseForForm(
            response as String?,
            ownerName,
            adminOwner,
            viewLinkName,
            false,
            forceFetch
        )
        if (parsedForm != null) {
            parsedForm!!.formType = formType
            if (formType == 2) {
                val fileName =
                    ZOHOCreator.getFilesDir() + "/" + ownerName + "_" + adminOwner + "_" + formLinkName + "_meta.json"
                val file = File(fileName)
                if (!file.exists()) {
                    // The meta is cached only for form type 2, only when no cache file exists yet,
                    // and only if the form has no on-load script and no Deluge, so a cached copy
                    // never skips script execution offline.
                    if (!parsedForm.hasOnLoad() && !ZCOfflineUtil.checkFormHasDeluge(parsedForm)) {
                        ZOHOCreator.writeResponseToFile(response as String?,file)
                    }
                }
            }
        } else {
            // A response that parses to no form is reported as an API error carrying the request
            // URL and parameters.
            val errorMessage = ZOHOCreator.resourceString.getString("an_error_has_occured")
            val responseErrorMessage =
                ZOHOCreator.resourceString.getString("unable_to_get")
            val exceptionErrorMessage =
                responseErrorMessage + ZOHOCreator.getURLStringForException(
                    urlPair!!.url,
                    urlPair!!.nvPair
                )
            val zcException: ZCException =
                ZCException(errorMessage, 2, exceptionErrorMessage)
            zcException.setApiDetails("Fetch form", urlPair!!.zcApi)
            throw zcException;
        }
        return parsedForm
    }

}
