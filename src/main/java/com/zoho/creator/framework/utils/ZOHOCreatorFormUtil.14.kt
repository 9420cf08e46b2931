package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.network.NetworkUtil

// Part of the ZOHOCreatorFormUtil object. This part fetches lookup choices for a form field,
// either from the CRM, from the lookup endpoints or from the offline database.
// Members used here but declared in other parts of the object:
//   fun getRelatedParamsForForm(form: ZCForm, field: ZCField): List<BasicNameValuePair>
//   private fun getSearchValueForIntegrationField(list: List<CombinedFieldForIntegration>): String
object ZOHOCreatorFormUtil {

    // GET CHOICES
    @Throws(ZCException::class)
    internal suspend fun getMoreChoices(
        zcComponent: ZCComponent?,
        zcForm: ZCForm?,
        value: ZCRecordValue,
        useDB: Boolean,
        shouldFromOffline: Boolean,
    ): List<ZCChoice>? {

        // Fails fast if the record value has no field. This local is later replaced by the parent
        // form's lookup field, so the parsing below may target a different field than the one
        // passed in.
        var field: ZCField? = value.field!!

        val baseForm = field.baseForm
        val baseSubFormField = baseForm!!.baseSubFormField
        val subFormFieldName: String?
        var fieldLinkName = field.fieldName
        var parentBaseForm = field.baseForm
        // Fails if the field has no record value. This search text and the choice count below are
        // what every lookup request sends.
        var searchString: String? = field.recordValue!!.searchString
        // The number of choices already held is sent as the starting offset, so each request
        // continues after the choices the field already has.
        val choicesSize = field.recordValue!!.choices.size
        val viewType: Int

        var searchValueForIntegrationField: String? = null
        // Integration fields search by a value built from their combined fields. The plain search
        // string is cleared so that only one search value reaches the requests. V2 prefers the
        // integration value through the elvis operator.
        if (field.type === ZCFieldType.INTEGRATION) {
            searchValueForIntegrationField =
                getSearchValueForIntegrationField(field.combinedFieldsForIntegration)
            searchString = null
        }

        // For a field inside a subform, requests must address the main form. The V2 link name is
        // "subform.field", while V1 sends only the subform name and passes the inner name as
        // subFormFieldName. parentBaseForm moves up to the subform's own base form.
        if (null != parentBaseForm && null != baseSubFormField) {
            subFormFieldName = field.fieldName
            if (ZOHOCreator.isV2API) {
                fieldLinkName = baseSubFormField.fieldName + "." + fieldLinkName
            } else {
                fieldLinkName = baseSubFormField.fieldName
            }

            parentBaseForm = baseSubFormField.baseForm
        } else {
            subFormFieldName = null
        }


        // External fields are fetched from the CRM and returned straight away. They never reach
        // the view type, the lookup endpoints or the offline database.
        if (field.type === ZCFieldType.EXTERNAL_FIELD) {
            var urlParams: URLPair

            val moduleName = field.moduleType
            val response: String?
            if (ZOHOCreator.oAuthImplementationEnabled) {
                urlParams = FormAPI.V1.crmLookChoicesURLForCreatorNewAPI(
                    moduleName,
                    parentBaseForm!!.appOwner,
                    parentBaseForm.appLinkName,
                    parentBaseForm.componentLinkName,
                    field.formComponentId,
                    null,
                    choicesSize,
                    searchString
                )
                response = NetworkUtil.postURL(urlParams.url, urlParams.nvPair)
                return JSONParserKt.parseCRMLookupChoicesForNewAPI(response, field.recordValue!!, true)
            } else {
                urlParams = FormAPI.V1.crmLookupChoices(
                    choicesSize,
                    moduleName,
                    searchString
                )
                response = NetworkUtil.postURL(urlParams.url, urlParams.nvPair)
                return JSONParserKt.parseCrmLookupChoices(response, field.recordValue!!)
            }
        } else {

            // The first match wins. formType 5 overrides any view, then add, edit and bulk edit
            // are tried in that order. For example, a form with both an add and an edit view sends
            // 2, and a form with none sends 1.
            if (field.baseForm?.formType == 5) {
                viewType = 5
            } else if (zcForm?.viewForAdd != null) {
                viewType = 2
            } else if (zcForm?.viewForEdit != null) {
                viewType = 3
            } else if (zcForm?.viewForBulkEdit != null) {
                viewType = 4
            } else {
                viewType = 1
            }
        }

        // When this form was itself opened from a lookup field, that lookup field is used for
        // parsing and related params in place of the field the value belongs to.
        if (null != parentBaseForm && null != parentBaseForm.baseLookupField) {
            field = parentBaseForm.baseLookupField
        }

        if (useDB) {
            // Evaluated only for their null checks
            value.searchString!!.length
            parentBaseForm!!.isAllowBulkSubmit

            // Values shared by every request in the loop. They come from the main form after any
            // subform adjustment.
            val appLinkName = parentBaseForm.appLinkName
            val formLinkName = parentBaseForm.componentLinkName
            val appOwner = parentBaseForm.appOwner

            // Once 3000 or more choices have been fetched, pages are pushed to the value as they
            // arrive. A page with fewer than 200 entries is taken as the last one.
            val choicesFetchLimit = 3000
            val lastChoiceFetchCount = 200
            var totalChoicesFetchedCount = 0
            val choices = ArrayList<ZCChoice>()
            var urlParams: URLPair
            var choiceResponse: String
            do {
                // On the first pass both branches return, one online and one offline, so the
                // paging below runs only when an earlier pass has added to the count.
                if (totalChoicesFetchedCount == 0) {
                    // Online: the parsed choices are returned directly. Deleted IDs are read from
                    // the same response, but their result is not used here.
                    if (!shouldFromOffline) {
                        if (ZOHOCreator.isV2API) {
                            // V2 sends the form's related params plus the dependent fields of the
                            // original lookup field. The original field is value.field, not the
                            // possibly replaced local field.
                            val relatedParams = ArrayList<BasicNameValuePair>()
                            relatedParams.addAll(
                                ZOHOCreatorNew.getRelatedParamsForFormV2(
                                    parentBaseForm,
                                    field
                                )
                            )
                            relatedParams.addAll(
                                ZOHOCreatorNew.getDependentFieldsOfLookupField(
                                    parentBaseForm,
                                    value.field
                                )
                            )
                            urlParams = FormAPI.V2.lookupChoices(
                                appLinkName,
                                formLinkName,
                                appOwner,
                                fieldLinkName,
                                choicesSize,
                                searchValueForIntegrationField ?: searchString,
                                viewType,
                                relatedParams,
                                zcComponent!!.zCApp
                            )
                            choiceResponse = NetworkUtil.postURLUsingGETMethod(
                                urlParams,
                                "LookupChoiceFetch"
                            )
                        } else if (ZOHOCreator.isBookingsServiceApi) {
                            urlParams = FormAPI.V2.lookupChoicesBookings(
                                appLinkName,
                                formLinkName,
                                appOwner,
                                fieldLinkName,
                                choicesSize,
                                searchString,
                                subFormFieldName,
                                viewType,
                                getRelatedParamsForForm(parentBaseForm, field),
                                false,
                                "",
                                shouldFromOffline
                            )
                            choiceResponse = NetworkUtil.postURLUsingGETMethod(
                                urlParams,
                                "LookupChoiceFetch"
                            )
                        } else {
                            urlParams = FormAPI.V1.lookupChoices(
                                appLinkName,
                                formLinkName,
                                appOwner,
                                fieldLinkName,
                                choicesSize,
                                searchString,
                                subFormFieldName,
                                viewType,
                                getRelatedParamsForForm(parentBaseForm, field),
                                false,
                                "",
                                shouldFromOffline,
                                searchValueForIntegrationField
                            )
                            choiceResponse = NetworkUtil.postURL(
                                urlParams.url,
                                urlParams.nvPair
                            )
                        }
                        val fetchedChoices =
                            JSONParserKt.parseLookUpChoicesFromResponse(choiceResponse, field!!)
                        JSONParserKt.parseDeletedLookUpChoicesID(choiceResponse)
                        return fetchedChoices
                    }

                    // Offline: the branch order differs from the online one, because Bookings is
                    // checked before V2. When both flags are set, this path calls Bookings and the
                    // online path calls V2.
                    if (ZOHOCreator.isBookingsServiceApi) {
                        urlParams = FormAPI.V2.lookupChoicesBookings(
                            appLinkName,
                            formLinkName,
                            appOwner,
                            fieldLinkName,
                            choicesSize,
                            searchString,
                            subFormFieldName,
                            viewType,
                            getRelatedParamsForForm(parentBaseForm, field),
                            false,
                            "",
                            shouldFromOffline
                        )
                        choiceResponse = NetworkUtil.postURLUsingGETMethod(
                            urlParams,
                            "LookupChoiceFetch"
                        )
                    } else if (ZOHOCreator.isV2API) {
                        urlParams = FormAPI.V2.lookupChoices(
                            appLinkName,
                            formLinkName,
                            appOwner,
                            fieldLinkName,
                            choicesSize,
                            searchValueForIntegrationField ?: searchString,
                            viewType,
                            ZOHOCreatorNew.getRelatedParamsForFormV2(
                                parentBaseForm,
                                field
                            ),
                            zcComponent!!.zCApp
                        )
                        choiceResponse = NetworkUtil.postURLUsingGETMethod(
                            urlParams,
                            "LookupChoiceFetch"
                        )
                    } else {
                        urlParams = FormAPI.V1.lookupChoices(
                            appLinkName,
                            formLinkName,
                            appOwner,
                            fieldLinkName,
                            choicesSize,
                            searchString,
                            subFormFieldName,
                            viewType,
                            getRelatedParamsForForm(parentBaseForm, field),
                            false,
                            "",
                            shouldFromOffline,
                            searchValueForIntegrationField,
                            zcComponent!!.zCApp
                        )
                        choiceResponse = NetworkUtil.postURL(
                            urlParams.url,
                            urlParams.nvPair
                        )
                    }
                    // The parsed list is discarded, and the choices returned are read back from
                    // the offline database for the field's base form.
                    JSONParserKt.parseLookUpChoicesFromResponse(choiceResponse, field!!)
                    JSONParserKt.parseDeletedLookUpChoicesID(choiceResponse)
                    return ZCOfflineUtil.readAndSetLookUpChoicesFromDB(field.baseForm, field)
                }

                // Following pages, requested until the last one is reached
                val fetchedChoicesSize = field!!.recordValue!!.choices.size
                if (ZOHOCreator.isV2API) {
                    urlParams = FormAPI.V2.lookupChoices(
                        appLinkName,
                        formLinkName,
                        appOwner,
                        fieldLinkName,
                        fetchedChoicesSize,
                        searchValueForIntegrationField ?: searchString,
                        viewType,
                        ZOHOCreatorNew.getRelatedParamsForFormV2(
                            parentBaseForm,
                            field
                        ),
                        zcComponent!!.zCApp
                    )
                    choiceResponse = NetworkUtil.postURLUsingGETMethod(
                        urlParams,
                        "LookupChoiceFetch"
                    )
                } else if (ZOHOCreator.isBookingsServiceApi) {
                    urlParams = FormAPI.V2.lookupChoicesBookings(
                        appLinkName,
                        formLinkName,
                        appOwner,
                        fieldLinkName,
                        fetchedChoicesSize,
                        searchString,
                        subFormFieldName,
                        viewType,
                        getRelatedParamsForForm(parentBaseForm, field),
                        false,
                        "",
                        shouldFromOffline
                    )
                    choiceResponse = NetworkUtil.postURLUsingGETMethod(
                        urlParams,
                        "LookupChoiceFetch"
                    )
                } else {
                    urlParams = FormAPI.V1.lookupChoices(
                        appLinkName,
                        formLinkName,
                        appOwner,
                        fieldLinkName,
                        fetchedChoicesSize,
                        searchString,
                        subFormFieldName,
                        viewType,
                        getRelatedParamsForForm(parentBaseForm, field),
                        false,
                        "",
                        shouldFromOffline,
                        searchValueForIntegrationField
                    )
                    choiceResponse = NetworkUtil.postURL(
                        urlParams.url,
                        urlParams.nvPair
                    )
                }

                val fetchedChoices = JSONParserKt.parseLookUpChoicesFromResponse(choiceResponse, field)
                val choicesCount = fetchedChoices.size
                totalChoicesFetchedCount += choicesCount
                choices.addAll(fetchedChoices)
                // A full page of exactly 200 does not end the loop. If the final page holds
                // exactly 200 entries, one more request is made, and its empty result sets the
                // flag.
                if (choicesCount < lastChoiceFetchCount) {
                    value.isLastReachedForChoices = true
                }
                // totalChoicesFetchedCount is never reset. After the 3000 threshold is first
                // crossed, every later page is appended at once. For example, at 3000 the buffer
                // is flushed, and the next 200 are flushed at 3200.
                if (totalChoicesFetchedCount >= choicesFetchLimit || value.isLastReachedForChoices) {
                    // The buffer is cleared after appending so that no choice is appended twice.
                    value.appendChoices(choices)
                    choices.clear()
                }
            } while (!value.isLastReachedForChoices)
            // The accumulated list is not returned. The result is re-read from the offline
            // database.
            return ZCOfflineUtil.readAndSetLookUpChoicesFromDB(field!!.baseForm, field)
        } else {
            // FROM DB
            return ZCOfflineUtil.readAndSetLookUpChoicesFromDBNew(
                zcForm,
                field!!,
                value, zcComponent!!.appLinkName
            )
        }
    }
}
