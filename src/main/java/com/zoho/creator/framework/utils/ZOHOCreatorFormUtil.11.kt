package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.network.NetworkUtil

/**
 * Sends form event requests (on-load, edit on-load, deluge) and hands each response to the
 * matching parser, which applies the result to the given form.
 */
object ZOHOCreatorFormUtil {

    @Throws(ZCException::class)
    private suspend fun callFormOnAddOnLoad(
        form: ZCForm,
        eventTypeConstant: Int
    ) {
        // With the V2 API every event goes through ZOHOCreatorNew, so the bookings flag is only
        // checked on the V1 path.
        if(ZOHOCreator.isV2API()) {
            ZOHOCreatorNew.callFormOnAddOnLoadV2(form, eventTypeConstant)
        } else {
            // fieldParamValues is extended in place with addAll, so the related params are
            // appended to the form's own list and stay there after this call returns.
            val nameValuePairList = form.fieldParamValues
            if(!ZOHOCreator.isBookingsServiceApi()) {
                nameValuePairList.addAll(getRelatedParamsForForm(form, form.baseLookupField))
                val formOnLoadURL: URLPair = FormAPI.V1.formOnLoad(form.appLinkName, form.componentLinkName, form.appOwner, nameValuePairList, eventTypeConstant)
                val response = NetworkUtil.postURL(formOnLoadURL.url, formOnLoadURL.nvPair)

                // Only the non-bookings on-load path passes the sixth argument as true; the
                // bookings path and the deluge helpers leave it at the default.
                parseAndCallFormEvents(response, form, false, false, false, true)
            } else {
                nameValuePairList.addAll(getRelatedParamsForBookingsForm(form, form.baseLookupField))
                val formOnLoadURL = FormAPI.V2.formOnloadBookings(form.appLinkName, form.componentLinkName, form.appOwner, nameValuePairList, eventTypeConstant)
                // Bookings on-load goes through postURLUsingPostMethod with the whole URLPair and
                // a request tag, unlike the V1 path, which posts url and nvPair separately.
                val response = NetworkUtil.postURLUsingPostMethod(formOnLoadURL, "FormOnloadBookings")

                parseAndCallFormEvents(response, form, false, false, false)
            }
        }
    }

    @Throws(ZCException::class)
    internal suspend fun callFormEditOnAddOnLoad(
        form: ZCForm,
        zuid: String,
        eventTypeConstant: Int
    ) {
        if(ZOHOCreator.isV2API()) {
            ZOHOCreatorNew.callFormOnAddOnLoadV2(form, eventTypeConstant)
        } else {
            val nameValuePairList = form.fieldParamValues
            if(!ZOHOCreator.isBookingsServiceApi()) {
                // Edit on-load passes null instead of form.baseLookupField, so related params are
                // built without a base lookup field.
                nameValuePairList.addAll(getRelatedParamsForForm(form, null))
                val formEditOnLoadURL = FormAPI.V1.formEditOnLoad(form.appLinkName, form.componentLinkName, form.appOwner, nameValuePairList, zuid, eventTypeConstant)
                val response = NetworkUtil.postURL(formEditOnLoadURL.url, formEditOnLoadURL.nvPair)

                parseAndCallFormEvents(response, form, false, false, false, true)
            } else {
                nameValuePairList.addAll(getRelatedParamsForBookingsForm(form, null))
                val formEditOnLoadURL = FormAPI.V2.formEditOnLoadBookings(form.appLinkName, form.componentLinkName, form.appOwner, nameValuePairList, zuid, eventTypeConstant)
                val response = NetworkUtil.postURLUsingPostMethod(formEditOnLoadURL, "FormEditOnloadBookings")

                parseAndCallFormEvents(response, form, false, false, false)
            }
        }
    }

    @Throws(ZCException::class)
    private suspend fun callDelugeEvents(
        formCurrRef: ZCForm,
        delugeEventUrlPair: URLPair,
        recordDataChanged: Boolean,
        showErrorAlert: Boolean,
        showMessageAlert: Boolean
    ) {
        val delugeEventsResponse = NetworkUtil.postURL(delugeEventUrlPair.url, delugeEventUrlPair.nvPair)

        parseAndCallFormEvents(delugeEventsResponse, formCurrRef, recordDataChanged, showErrorAlert, showMessageAlert)
    }

    @Throws(ZCException::class)
    private suspend fun callDelugeEventsV2(
        formCurrRef: ZCForm,
        delugeEventUrlPair: URLPair,
        prevRecordId: String,
        recordDataChanged: Boolean,
        showErrorAlert: Boolean,
        showMessageAlert: Boolean,
        refreshReport: Boolean
    ) {
        // prevRecordId goes with the request, and the response is parsed by the V2 parser, not
        // parseAndCallFormEvents.
        val delugeEventsResponse = NetworkUtil.postURLUsingPostMethod(delugeEventUrlPair, "DelugeApi", prevRecordId)

        JSONParserNew.parseAndCallFormEventsV2(delugeEventsResponse, formCurrRef, recordDataChanged, showErrorAlert, showMessageAlert, false, refreshReport)
    }

    @Throws(ZCException::class)
    private suspend fun callDelugeEventsBookings(
        formCurrRef: ZCForm,
        delugeEventUrlPair: URLPair,
        recordDataChanged: Boolean,
        showMessageAlert: Boolean
    ) {
        val delugeEventsResponse = NetworkUtil.postURLUsingPostMethod(delugeEventUrlPair, "BookingsDelugeApi")

        // Error alerts are always off for bookings deluge events; only the message alert is up to
        // the caller.
        parseAndCallFormEvents(delugeEventsResponse, formCurrRef, recordDataChanged, false, showMessageAlert)
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun parseResponseDocumentForJSONString(pair: URLPair, formCurr: ZCForm): ZCActionResult {
        val response = NetworkUtil.postURL(pair.url, pair.nvPair)
        return parseAndCallFormEvents(response, formCurr, false, false, false)
    }
}
