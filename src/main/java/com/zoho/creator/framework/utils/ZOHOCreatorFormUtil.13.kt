package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI.V1
import com.zoho.creator.framework.api.FormAPI.V2
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.network.NetworkUtil
import kotlinx.coroutines.runBlocking

// Helpers that run sub-form row deletion and CRM lookup choice retrieval, with their coroutine-based flows.
object ZOHOCreatorFormUtil {
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeSubFormOnDeleteRowV2(
        form: ZCForm,
        subFormField: String,
        parentRecordID: String,
        rowId: Int,
        formIfoForSubForms: ZCForm
    ) {
        // The workflow JSON is captured before the delete request is built, so it reflects the
        // form before the row is removed.
        val jsonData = form.getJsonDataForWorkflowActionV2(false).toString()

        val relatedParams = ArrayList<BasicNameValuePair>()
        relatedParams.addAll(ZOHOCreatorNew.getRelatedParamsForFormV2(form, form.baseLookupField))

        val pair = V2.subFormDeleteRow(
            form.appLinkName,
            form.componentLinkName,
            subFormField,
            form.appOwner,
            relatedParams,
            parentRecordID,
            rowId,
            form.formType,
            form.zCApp
        )
        // The sub-form field is looked up by the name passed in; if the form has no such field,
        // the pending-delete position is neither set nor cleared.
        val subForm = form.fieldHashMap[subFormField]
        subForm?.apply {
            subFormEntryPositionToDelete = subFormEntryPosition
        }
        // subFormEntryPositionToDelete holds the row position only while the deluge events run, so
        // they can see which entry is being removed.
        callDelugeEventsV2(
            formIfoForSubForms,
            pair,
            jsonData,
            false,
            false,
            false,
            true
        )
        // Clear the pending delete position once the deluge events have run
        subForm?.apply {
            subFormEntryPositionToDelete = -1
        }
    }
	
	
    @JvmStatic
    fun getCRMRecordByIDSync(field: ZCField, recordId: String): List<ZCChoice> {
        // This blocks the calling thread until the lookup finishes, so it must not be called on a
        // thread that has to stay responsive.
        return runBlocking {
            getCRMRecordByID(field, recordId)
        }
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getCRMRecordByID(field: ZCField, recordID: String): List<ZCChoice> {
        if (!ZOHOCreator.oAuthImplementationEnabled) {
            val pair = V1.crmLookupChoiceByID(
                field.getModuleType(),
                recordID
            )
            val response = NetworkUtil.postURL(pair.url, pair.nvPair) as String
            // getRecordValue() must be non-null here; a null throws NullPointerException.
            return JSONParserKt.parseCrmLookupChoices(response, field.getRecordValue()!!)
        } else {
            val responseString: String
            var baseForm = field.baseForm
            // Without a base form or a component id (-1), the lookup falls back to the plain CRM
            // record URL, which has no app or form context.
            if (baseForm == null || field.formComponentId == -1L) {
                val crmLookupUrl = V1.crmLookupChoicesByRecordIdURLForNewAPI(
                    field.moduleType,
                    recordID
                )
                responseString = NetworkUtil.postURLUsingGETMethod(
                    crmLookupUrl,
                    "CRM V2 Lookup"
                ) as String
                return JSONParserKt.parseCRMLookupChoicesForNewAPI(
                    responseString,
                    field.getRecordValue()!!,
                    isNewRecord = false
                )
            } else {
                val baseSubForm = baseForm.baseSubFormField
                // For a lookup inside a sub-form, the app and form names come from the sub-form's
                // parent form.
                if (baseSubForm != null) {
                    baseForm = baseSubForm.baseForm
                }
                val pair = V1.crmLookChoicesURLForCreatorNewAPI(
                    field.moduleType,
                    baseForm!!.appOwner,
                    baseForm!!.appLinkName,
                    baseForm!!.componentLinkName,
                    field.formComponentId,
                    recordID,
                    -1,
                    null
                )
                val response = NetworkUtil.postURL(pair.url, pair.nvPair) as String
                return JSONParserKt.parseCRMLookupChoicesForNewAPI(
                    response,
                    field.getRecordValue()!!,
                    isNewRecord = false
                )
            }
        }
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getMoreChoices(recordValue: ZCRecordValue, isNewRecord: Boolean): List<ZCChoice> {
        // Uses the current component and form held by ZOHOCreator, so results depend on which form
        // is active.
        return getMoreChoices(
            ZOHOCreator.currentComponent,
            ZOHOCreator.currentForm,
            recordValue,
            isNewRecord,
            false
        )
    }
}
