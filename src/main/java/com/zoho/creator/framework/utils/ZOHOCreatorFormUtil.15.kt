package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.CombinedFieldForIntegration
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.network.NetworkUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.w3c.dom.Document

object ZOHOCreatorFormUtil {

    /**
     * Builds a JSON array of {labelName, value} objects, e.g. one field "City" searching "Paris"
     * gives [{"labelName":"City","value":"Paris"}].
     */
    private fun getSearchValueForIntegrationField(list: List<CombinedFieldForIntegration>?): String? {
        var hasValue = false
        var result: String? = null
        if (list != null) {
            val jSONArray = JSONArray()
            for (combinedFieldForIntegration in list) {
                // Entries with a null or empty searchValue are skipped; an entry whose JSON put
                // fails is dropped silently.
                if (!(combinedFieldForIntegration.searchValue == null || combinedFieldForIntegration.searchValue!!.length == 0)) {
                    val jSONObject = JSONObject()
                    try {
                        jSONObject.put("labelName", combinedFieldForIntegration.labelName)
                        jSONObject.put("value", combinedFieldForIntegration.searchValue)
                        jSONArray.put(jSONObject)
                        hasValue = true
                    } catch (unused: JSONException) {
                    }
                }
            }
            // Returns null rather than "[]" when the list is null, empty, or has no entry with a
            // search value.
            if (hasValue) {
                result = jSONArray.toString()
            }
        }
        return result
    }

    internal suspend fun postJsonString(ownerName: String, appLinkName: String, authToken: String,
                                     action: String, params: List<BasicNameValuePair>?, form: ZCForm?,
                                     reportLinkName: String?, recordID: String?): ZCActionResult {
        val isFeedbackForm: Boolean = form != null && form.isFeedbackForm
        // Any action other than "add" or "update" sends no request and parses an empty string as
        // the response.
        val str = if (action == "add") {
            // The "add" branch requires a non-null form and "update" requires a non-null recordID;
            // otherwise the !! throws a NullPointerException.
            val postURL = FormAPI.V2.submitRecordBookingsURL(ownerName, appLinkName, form!!.componentLinkName, isFeedbackForm, params)
            NetworkUtil.postURLUsingPostMethod(postURL, "Submit record", authToken, isFeedbackForm)
        } else if (action == "update") {
            val patchURLForEdit = FormAPI.V2.editRecordBookingsURL(ownerName, appLinkName, recordID!!, reportLinkName, params)
            NetworkUtil.postURLUsingPatchMethod(patchURLForEdit, "Edit record", authToken)
        } else {
            ""
        }
        return parseForZCActionResult(str)
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun postXMLString(ownerName: String, appLinkName: String, authToken: String,
                      action: String, nvPairs: MutableList<BasicNameValuePair>?,
                      form: ZCForm?): ZCActionResult {
        val isFeedbackForm: Boolean
        val nVParams: MutableList<BasicNameValuePair>
        val xmlWriteURL: URLPair
        if (form != null) {
            isFeedbackForm = form.isFeedbackForm
            xmlWriteURL = FormAPI.V1.xmlWriteURL(ownerName, appLinkName, authToken, isFeedbackForm)
        } else {
            isFeedbackForm = false
            xmlWriteURL = FormAPI.V1.xmlWriteURL(ownerName, appLinkName, authToken, false)
        }
        nVParams = if (nvPairs != null) {
            nvPairs
        } else {
            ArrayList()
        }
        val urlNvPair = xmlWriteURL.nvPair
        if (urlNvPair != null) {
            // This appends to the caller's list itself when nvPairs is non-null, so the URL's
            // name-value pairs are added to that list and accumulate across repeated calls with
            // the same list.
            nVParams.addAll(urlNvPair)
        }

        var document: Document
        try {
            // Retries once, only when the ZCException reports an I/O error; any other failure, or
            // a second I/O failure, propagates to the caller.
            document = NetworkUtil.postURLXML(xmlWriteURL.url, nVParams, isFeedbackForm) as Document
        } catch (e: ZCException) {
            // Retry once when the first attempt failed with an I/O error
            if (e.isIOException) {
                document = NetworkUtil.postURLXML(xmlWriteURL.url, nVParams, isFeedbackForm) as Document
            } else {
                throw e
            }
        }
        return getZCResponseFromDocument(document, action, form)
    }
}
