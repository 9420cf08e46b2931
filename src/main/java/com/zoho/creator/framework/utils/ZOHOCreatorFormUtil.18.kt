package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.utils.constants.APIHeaderConstants
import org.json.JSONObject

object ZOHOCreatorFormUtil {

    /**
     * Calls the payment callback endpoint for an invoice. It returns the parsed action result or
     * throws; it never returns null.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getPaymentCallbackResponse(
        appOwner: String?,
        appLinkName: String?,
        invoiceNumber: String?,
        paymentURL: String?
    ): ZCActionResult {
        val urlPair = FormAPI.V2.getPaymentCallbackURL(appOwner, appLinkName, invoiceNumber, paymentURL)

        val responseObj = NetworkUtil.postURLUsingGETMethod(urlPair, "Payment Callback URL")
        // The cast expects a String or null. Any other response type throws ClassCastException
        // before the checks below.
        val responseStr = responseObj as String?

        if (responseStr != null && responseStr.isNotEmpty()) {
            val actionResultObj = JSONParserKt.parsePaymentCallbackResponse(responseStr)
            if (actionResultObj != null) {
                return actionResultObj
            } else {
                // The parser can return null for a non-empty body. That case is reported
                // separately, so logs can tell it apart from an empty response.
                val res = ZOHOCreator.resourceString.getString("an_error_has_occured")
                val zcException = ZCException(res, 2, "Payment Callback ZCActionResult object is null")
                zcException.setApiDetails("C5 Payments", urlPair.zcApi)
                throw zcException
            }
        } else {
            val res = ZOHOCreator.resourceString.getString("an_error_has_occured")
            val zcException = ZCException(res, 2, "Payment Callback response is empty")
            zcException.setApiDetails("C5 Payments", urlPair.zcApi)
            throw zcException
        }
    }

    /**
     * Builds the download URL for one AR asset file of a field, scoped to the form that owns the
     * field.
     */
    fun arAssetFileDownloadURL(field: ZCField, filepath: String): URLPair {
        val baseForm: ZCForm
        val formLinkName: String?
        val fieldName: String
        if (field.isSubformField()) {
            // A subform field's own baseForm is the subform. The request targets the outer form
            // that holds the subform field. Each !! throws if any link in that chain is null.
            baseForm = field.baseForm!!.baseSubFormField!!.baseForm!!
            formLinkName = field.baseForm!!.baseSubFormField!!.baseForm!!.componentLinkName
            // A subform field is addressed as "subformField.childField", for example
            // "Items.Model", so the server can resolve the child field inside the parent form.
            fieldName = field.baseForm!!.baseSubFormField!!.fieldName + "." + field.fieldName
        } else {
            baseForm = field.baseForm!!
            formLinkName = field.baseForm!!.componentLinkName
            fieldName = field.fieldName
        }
        val extraParams = ZOHOCreatorNew.getRelatedParamsForFormV2(baseForm, baseForm.baseLookupField)
        return FormAPI.V2.arAssetFileDownloadApi(baseForm.appLinkName, baseForm.appOwner, formLinkName, fieldName, baseForm.formType, filepath,extraParams, baseForm.zcApp)
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun loadARSet(field: ZCField): ArrayList<ARSet>? {
        // A null or empty ID list returns null without making any network call. Callers must
        // handle null as well as a parsed list.
        val arSet = field.arSetIDs?: return null
        if (arSet.size == 0){
            return null
        }
        val baseForm: ZCForm
        val fieldName: String
        val formLinkName: String?
        if (field.isSubformField()) {
            baseForm = field.baseForm!!.baseSubFormField!!.baseForm!!
            formLinkName = field.baseForm!!.baseSubFormField!!.baseForm!!.componentLinkName
            fieldName = field.baseForm!!.baseSubFormField!!.fieldName + "." + field.fieldName
        } else {
            baseForm = field.baseForm!!
            formLinkName = field.baseForm!!.componentLinkName
            fieldName = field.fieldName
        }
        val extraParams = ZOHOCreatorNew.getRelatedParamsForFormV2(baseForm, baseForm.baseLookupField)
        val urlPair = FormAPI.V2.arSetApi(baseForm.appLinkName, baseForm.appOwner, formLinkName, fieldName, baseForm.formType, arSet, extraParams,baseForm.zcApp)
        val responseObj = NetworkUtil.postURLUsingGETMethod(urlPair, "ARset api")
        val response = responseObj as String?
        return JSONParserNew.parseARSets(response)
    }

    /**
     * Builds one download URL for the markers of the given AR set IDs, using the same form and
     * field scoping as the other builders.
     */
    fun getARMarkersDownloadUrl(field: ZCField, arSetIds: List<String>): URLPair {
        val baseForm: ZCForm
        val fieldName: String
        val formLinkName: String?
        if (field.isSubformField()) {
            baseForm = field.baseForm!!.baseSubFormField!!.baseForm!!
            formLinkName = field.baseForm!!.baseSubFormField!!.baseForm!!.componentLinkName
            fieldName = field.baseForm!!.baseSubFormField!!.fieldName + "." + field.fieldName
        } else {
            baseForm = field.baseForm!!
            formLinkName = field.baseForm!!.componentLinkName
            fieldName = field.fieldName
        }
        val extraParams = ZOHOCreatorNew.getRelatedParamsForFormV2(baseForm, baseForm.baseLookupField)
        return FormAPI.V2.getARMarkersDownloadUrl(baseForm.zcApp, baseForm.appOwner, baseForm.appLinkName, formLinkName, fieldName, baseForm.formType, arSetIds, extraParams)
    }


    fun getStratusDownloadUrlForARModel(arField: ZCField, filepath: String?): URLPair? {
        // A null or blank path yields null instead of a URL.
        return if (filepath.isNullOrBlank()) null
        else {
            val reportable: ZCComponent
            val addtionalDataString: String
            val formLinkName: String?
            val fieldName: String
            if (arField.isSubformField()) {
                reportable = arField.baseForm!!.baseSubFormField!!.baseForm!!
                formLinkName = arField.baseForm!!.baseSubFormField!!.baseForm!!.componentLinkName
                // Here the key is the parent subform field's name alone, not the dotted name used
                // by the other URL builders in this object.
                fieldName = arField.baseForm!!.baseSubFormField!!.fieldName
            } else {
                reportable = arField.baseForm!!
                formLinkName = arField.baseForm!!.componentLinkName
                fieldName = arField.fieldName
            }
            // This JSON is serialized and passed as the additional-data string. Its keys identify
            // the owner, app, form, field and current environment of the file.
            val jsonObj = JSONObject()
            jsonObj.put("module", "forms")
            jsonObj.put("sharedBy", reportable.appOwner)
            jsonObj.put("applinkname", reportable.appLinkName)
            jsonObj.put("formlinkname", formLinkName)
            jsonObj.put("fieldlinkname", fieldName)
            jsonObj.put("environment", APIHeaderConstants.ZCEnvironmentValues.getValue(reportable.zcApp.currentEnvironment))
            addtionalDataString = jsonObj.toString()
            ZCURLNew.getStratusDownloadUrlForARModel(filepath, addtionalDataString)
        }

    }
}
