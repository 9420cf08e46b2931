package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.network.NetworkUtil

object ZOHOCreatorFormUtil {
    @Throws(ZCException::class)
    internal suspend fun parseResponseDocumentForJSONStringBookings(urlPair: URLPair, zcForm: ZCForm): ZCActionResult {
        // The cast to String throws ClassCastException if the network call returns any other type;
        // the three false flags are passed unchanged to the form-event parser.
        val response = NetworkUtil.postURLUsingPostMethod(urlPair, "StatelessFormButtonClickApi") as String
        return parseAndCallFormEvents(response, zcForm, false, false, false)
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeFieldOnUserInput(zcForm: ZCForm, str: String?, sync: Boolean, inputTargetForm: ZCForm?, isCallbackPrompt: Boolean, isCheckPermission: Boolean) {
        val corresopndingForm = zcForm
        val fieldParamValues = corresopndingForm.fieldParamValues

        if (ZOHOCreator.isBookingsServiceApi()) {
            val relatedParamsForBookingsForm = getRelatedParamsForBookingsForm(corresopndingForm, corresopndingForm.getBaseLookupField())
            // This appends to the list held by the form, so each call adds the related params
            // again to whatever that list already holds.
            fieldParamValues.addAll(relatedParamsForBookingsForm)
            val appLinkName = corresopndingForm.getAppLinkName()
            val componentLinkName = corresopndingForm.getComponentLinkName()
            val appOwner = corresopndingForm.getAppOwner()
            val formType = corresopndingForm.getFormType()
            // str is force-unwrapped here and on the V1 path, so a null str throws
            // NullPointerException only after the related params have already been appended to
            // fieldParamValues.
            val fieldOnUserUrlPair = FormAPI.V2.fieldOnUserBookings(appLinkName,componentLinkName,str!!, appOwner, fieldParamValues, sync, formType)
            // When inputTargetForm is given, the request is still built from zcForm's app,
            // component and params, but the server's deluge response is applied to
            // inputTargetForm.
            if (inputTargetForm != null) {
                callDelugeEventsBookings(inputTargetForm, fieldOnUserUrlPair, isCallbackPrompt, isCheckPermission)
            } else {
                callDelugeEventsBookings(corresopndingForm, fieldOnUserUrlPair, isCallbackPrompt, isCheckPermission)
            }
        } else {
            val relatedParamsForForm = getRelatedParamsForForm(corresopndingForm, corresopndingForm.getBaseLookupField())
            fieldParamValues.addAll(relatedParamsForForm)

            val appLinkName = corresopndingForm.getAppLinkName()
            val componentLinkName = corresopndingForm.getComponentLinkName()
            val appOwner = corresopndingForm.getAppOwner()
            val formType = corresopndingForm.getFormType()
            val fieldOnUserUrlPair = FormAPI.V1.fieldOnUser(appLinkName, componentLinkName, str!!, appOwner, fieldParamValues, sync, formType)
            if (inputTargetForm != null) {
                callDelugeEvents(inputTargetForm, fieldOnUserUrlPair, isCallbackPrompt, false, isCheckPermission)
            } else {
                callDelugeEvents(corresopndingForm, fieldOnUserUrlPair, isCallbackPrompt, false, isCheckPermission)
            }
        }

    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeFieldOnUserInputV2(zcForm: ZCForm, str: String, sync: Boolean, inputTargetForm: ZCForm?, isCallbackPrompt: Boolean, isCheckPermission: Boolean, fieldsJsonString: String) {
        val corresopndingForm = zcForm
        var jsonDataForWorkflowActionV2 = fieldsJsonString
        // An empty fieldsJsonString means "not supplied": the form's own workflow JSON is built
        // instead, with false passed to getJsonDataForWorkflowActionV2.
        if(jsonDataForWorkflowActionV2.isEmpty()){
            jsonDataForWorkflowActionV2 = corresopndingForm.getJsonDataForWorkflowActionV2(false).toString()
        }

        // V2 starts from a fresh list holding only related params, so the form's field values
        // travel in the JSON body rather than as request params.
        val fieldParamValuesV2 = ArrayList<BasicNameValuePair>()
        val relatedParamsForFormV2 = ZOHOCreatorNew.getRelatedParamsForFormV2(corresopndingForm, corresopndingForm.getBaseLookupField())
        fieldParamValuesV2.addAll(relatedParamsForFormV2)

        val appLinkName = corresopndingForm.getAppLinkName()
        val componentLinkName = corresopndingForm.getComponentLinkName()
        val appOwner = corresopndingForm.getAppOwner()
        val formType = corresopndingForm.getFormType()
        val fieldOnUserUrlPair = FormAPI.V2.fieldOnUserInput(appLinkName, componentLinkName, str, appOwner, fieldParamValuesV2, sync, formType, corresopndingForm.zcApp)
        if (inputTargetForm != null) {
            callDelugeEventsV2(inputTargetForm, fieldOnUserUrlPair, jsonDataForWorkflowActionV2, isCallbackPrompt, false, isCheckPermission, false)
        } else {
            callDelugeEventsV2(corresopndingForm, fieldOnUserUrlPair, jsonDataForWorkflowActionV2, isCallbackPrompt, false, isCheckPermission, false)
        }


    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeZiaFieldCalculate(fieldsWithZiaFieldUpdate: ArrayList<ZCField>) {
        // Fields are calculated one after another, each with its own network round trip, so a
        // ZCException on one field stops the rest of the loop.
        for (zcField in fieldsWithZiaFieldUpdate) {
            val ziaFieldValueJsonData = zcField.getZiaFieldValueJson()
            val params = ArrayList<BasicNameValuePair>()
            // A field without Zia JSON is not sent to the server; its value is cleared locally,
            // its dependants are marked empty and it is flagged for rebuild.
            if (ziaFieldValueJsonData != null) {
                // The record value must exist for every field in the list; a missing one throws
                // before any request for this field.
                val zcRecordValue = zcField.getRecordValue()!!
                zcRecordValue.dependantFieldsEmpty = false
                // Handle Zia Field Calculate For SubForm Fields
                if (zcField.isSubformField) {
                    val subform = zcField.baseForm
                    // A subform field whose baseForm is null is skipped silently, although
                    // dependantFieldsEmpty was already set to false above.
                    if (subform != null) {
                        val baseForm = subform.baseSubFormField!!.baseForm!!
                        val fieldName = subform.baseSubFormField!!.fieldName + "." + zcField.fieldName
                        params.add(BasicNameValuePair("rowNumber", subform.baseSubFormField!!.subFormEntryPosition.toString()))
                        val ziaFieldCalculateUrlPair = FormAPI.V2.ziaFieldCalculate(baseForm.appLinkName, baseForm.appOwner, baseForm.componentLinkName, fieldName, params, baseForm.zcApp)
                        val response = NetworkUtil.postURLUsingPostMethod(ziaFieldCalculateUrlPair, "ZiaCalculateApi", ziaFieldValueJsonData) as String
                        // The response is applied to the subform, not to the parent form that
                        // served the request.
                        JSONParserNew.parseAndCallFormEventsV2(response, subform, false, false, false)
                    }
                } else {
                    val form = zcField.baseForm!!
                    val ziaFieldCalculateUrlPair = FormAPI.V2.ziaFieldCalculate(form.appLinkName, form.appOwner, form.componentLinkName, zcField.fieldName, params, form.zcApp)
                    val response = NetworkUtil.postURLUsingPostMethod(ziaFieldCalculateUrlPair, "ZiaCalculateApi", ziaFieldValueJsonData) as String
                    JSONParserNew.parseAndCallFormEventsV2(response, form, false, false, false)
                }
            } else {
                zcField.getRecordValue()!!.value = ""
                zcField.getRecordValue()!!.dependantFieldsEmpty = true
                zcField.isRebuildRequired = true
            }

        }
    }


    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeSubformFieldOnUserInput(str: String?, zcForm: ZCForm, sync: Boolean, i: Int, str2: String, isRebuildRequired: Boolean, isCallbackPrompt: Boolean, isCheckPermission: Boolean) {
        // zcForm must be a subform that has a base subform field with a parent form; otherwise
        // this throws NullPointerException.
        val baseForm = zcForm.baseSubFormField!!.baseForm!!
        // Params come from the parent form, because the subform on-user request goes through the
        // parent's component link name.
        val fieldParamValues = baseForm.getFieldParamValues(isCallbackPrompt)
        fieldParamValues.addAll(getRelatedParamsForForm(baseForm, baseForm.baseLookupField))
        // The form type is sent as a string param; the + "" does not change the value that
        // toString() produces.
        fieldParamValues.add(BasicNameValuePair("formAccessType", baseForm.formType.toString() + ""))

        val appLinkName = baseForm.appLinkName
        val appOwner = baseForm.appOwner
        val componentLinkName = baseForm.componentLinkName
        val subFormLinkName = zcForm.baseSubFormField!!.fieldName

        val subFormOnUserUrlPair = FormAPI.V1.subFormOnUser(appLinkName, componentLinkName, str!!, subFormLinkName, appOwner, fieldParamValues, sync, i, str2)
        // The response is applied to the subform zcForm. Here the flags go to callDelugeEvents in
        // a different order than in executeFieldOnUserInput: isRebuildRequired comes first, then
        // the two other flags.
        callDelugeEvents(zcForm, subFormOnUserUrlPair, isRebuildRequired, isCallbackPrompt, isCheckPermission)
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeSubformFieldOnUserInputV2(str: String, zcForm: ZCForm, sync: Boolean, i: Int, str2: String, isRebuildRequired: Boolean, isCallbackPrompt: Boolean, isCheckPermission: Boolean) {
        val baseForm = zcForm.baseSubFormField!!.baseForm!!
        // The workflow JSON is built from the parent form, so all rows of the subform come with it
        // and not only the edited one.
        val jsonDataForWorkflowActionV2 = baseForm.getJsonDataForWorkflowActionV2(false).toString()
        val fieldParamValuesV2 = ArrayList<BasicNameValuePair>()
        fieldParamValuesV2.addAll(ZOHOCreatorNew.getRelatedParamsForFormV2(baseForm, baseForm.baseLookupField))

        val appLinkName = baseForm.appLinkName
        val appOwner = baseForm.appOwner
        val componentLinkName = baseForm.componentLinkName
        val subFormLinkName = zcForm.baseSubFormField!!.fieldName

        val subFormOnUserUrlPair = FormAPI.V2.subFormOnUser(appLinkName, componentLinkName, str, subFormLinkName, appOwner, fieldParamValuesV2, sync, i, str2, baseForm.formType,baseForm.zcApp)
        // This is the only V2 call that passes isRebuildRequired in the fourth slot of
        // callDelugeEventsV2; executeFieldOnUserInputV2 passes isCallbackPrompt there.
        callDelugeEventsV2(zcForm, subFormOnUserUrlPair, jsonDataForWorkflowActionV2, isRebuildRequired, isCallbackPrompt, isCheckPermission, false)
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeSubFormOnAddRow(zcForm: ZCForm, str: String?, inputTargetForm: ZCForm, i: Int) {
        val fieldParamValues = zcForm.fieldParamValues
        fieldParamValues.addAll(getRelatedParamsForForm(zcForm, zcForm.baseLookupField))
        fieldParamValues.add(BasicNameValuePair("formAccessType", zcForm.formType.toString() + ""))

        val appLinkName = zcForm.appLinkName
        val appOwner = zcForm.appOwner
        val componentLinkName = zcForm.componentLinkName
        val subFormOnAddRowUrlPair = FormAPI.V1.subFormAddRow(appLinkName, componentLinkName, str!!, appOwner, fieldParamValues, i)
        // The response goes to inputTargetForm, which is expected to be the subform receiving the
        // new row, and all three event flags are false.
        callDelugeEvents(inputTargetForm, subFormOnAddRowUrlPair, false, false, false)
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeSubFormOnAddRowV2(zcForm: ZCForm, str: String, inputTargetForm: ZCForm, i: Int) {
        val jsonDataForWorkflowActionV2 = zcForm.getJsonDataForWorkflowActionV2(false).toString()
        val fieldParamValuesV2 = ArrayList<BasicNameValuePair>()
        fieldParamValuesV2.addAll(ZOHOCreatorNew.getRelatedParamsForFormV2(zcForm, zcForm.baseLookupField))

        val appLinkName = zcForm.appLinkName
        val appOwner = zcForm.appOwner
        val componentLinkName = zcForm.componentLinkName
        val subFormOnAddRowUrlPair = FormAPI.V2.subFormAddRow(appLinkName, componentLinkName, str, appOwner, fieldParamValuesV2, i, zcForm.formType, zcForm.zcApp)
        callDelugeEventsV2(inputTargetForm, subFormOnAddRowUrlPair, jsonDataForWorkflowActionV2, false, false, false, false)
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeSubFormOnDeleteRow(zcForm: ZCForm, subForm: String?, rowId: String, rowPosition: Int, inputTargetForm: ZCForm) {
        val fieldParamValues = zcForm.fieldParamValues
        fieldParamValues.addAll(getRelatedParamsForForm(zcForm, zcForm.baseLookupField))
        fieldParamValues.add(BasicNameValuePair("formAccessType", zcForm.formType.toString() + ""))

        val appLinkName = zcForm.appLinkName
        val appOwner = zcForm.appOwner
        val componentLinkName = zcForm.componentLinkName
        // subForm is force-unwrapped after the params have already been appended to zcForm's list,
        // so a null throws but the list has still grown.
        val subFormOnDeleteRowUrlPair = FormAPI.V1.subFormDeleteRow(appLinkName, componentLinkName, subForm!!, appOwner, fieldParamValues, rowId, rowPosition)
        callDelugeEvents(inputTargetForm, subFormOnDeleteRowUrlPair, false, false, false)
    }


}
