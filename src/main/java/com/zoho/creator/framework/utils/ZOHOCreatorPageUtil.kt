/*
 * Fetches the content of Creator page components over the network: rendered HTML, ZML markup,
 * refreshed ZML for selected elements, function results, external display data, JS widget
 * responses and AR set details. Most fetches copy the component's query string into name/value
 * pairs, add a device-info pair for one app owner, and pick a PageAPI URL builder based on
 * ZOHOCreator.isV2API. The NetworkUtil response is then returned, cached or parsed. An empty or
 * "no such view" response becomes a ZCException that carries the URL and API details. The
 * download-URL methods only build URLPairs and make no request themselves.
 */
package com.zoho.creator.framework.utils

import android.util.Base64
import android.util.Base64OutputStream

import com.zoho.creator.framework.api.PageAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.page.ZCCustomFunctionResponse
import com.zoho.creator.framework.model.components.page.ZCHtmlView
import com.zoho.creator.framework.model.components.page.ZCJSWidgetRequest
import com.zoho.creator.framework.model.components.page.ZCJSWidgetResponse
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.network.PostURLResponse
import com.zoho.creator.framework.network.URLConnectionListener
import com.zoho.creator.framework.utils.constants.APIHeaderConstants.ZCEnvironmentValues

import java.io.ByteArrayOutputStream
import java.net.URLConnection

import org.json.JSONArray
import org.json.JSONObject

object ZOHOCreatorPageUtil {

    @Throws(Exception::class)
    suspend fun getHtmlView(component: ZCComponent): ZCHtmlView {
        val viewDetails: ZCHtmlView
        // Only PAGE components are accepted, so the later non-null assertion on component.type
        // cannot fail.
        if (component.type != ZCComponentType.PAGE) {
            val errorDescription = ZOHOCreator.resourceString.getString("trying_to_fetch_view_details_but_not_a_view")
            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, errorDescription)
        }
        val pairList = ZOHOCreator.getQueryStringParams(component.queryString)
        // For this one app owner, zc_deviceinfo=Android is added unless the query string already
        // has it, so the parameter is never sent twice.
        if (component.appOwner == "medilog" && !isDeviceInfoAddedToPageUrl(pairList))
            pairList.add(BasicNameValuePair("zc_deviceinfo", "Android"))
        var urlPair: URLPair?
        var htmlView: String
        // V1 posts to the HTML view URL and uses the body as it is. V2 sends a GET for the page
        // URL and pulls the HTML out of the XML response.
        if (!ZOHOCreator.isV2API) {
            urlPair = PageAPI.V1.htmlViewURL(component.appLinkName, component.componentLinkName, component.appOwner, pairList)
            htmlView = NetworkUtil.postURL(urlPair.url, urlPair.nvPair)
        } else {
            urlPair = PageAPI.V2.getPageURL(component, pairList)
            htmlView = NetworkUtil.postURLUsingGETMethod(urlPair, "Html Page content fetch api")
            htmlView = XMLParserKt.getHTMLContentForPage(htmlView)
        }
        // The error text is matched in the HTML itself, so a missing view is caught even when the
        // request itself succeeded.
        if (htmlView.contains("There is no such view in")) {
            val errorDescription = ZOHOCreator.resourceString.getString("unable_to_get") + ZOHOCreator.getURLStringForException(urlPair.url, pairList)
            val zcException = ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 7, errorDescription)
            zcException.setApiDetails("Fetch html page", urlPair.zcApi)
            throw zcException
        }
        // ZCHtmlView bundles the component's identity with the fetched HTML; nothing is cached
        // here.
        viewDetails = ZCHtmlView(component.appOwner, component.appLinkName, component.type!!, component
                .componentName, component.componentLinkName, htmlView)
        return viewDetails
    }

    @Throws(Exception::class)
    suspend fun getZMLStringForPage(component: ZCComponent, isCachingAvailable: Boolean): String {

        var zmlString = ""
        val pairList = ZOHOCreator.getQueryStringParams(component.queryString)
        if (component.appOwner == "medilog" && !isDeviceInfoAddedToPageUrl(pairList))
            pairList.add(BasicNameValuePair("zc_deviceinfo", "Android"))
        var pair: URLPair?
        if (ZOHOCreator.isV2API) {
            pair = PageAPI.V2.getPageURL(component, pairList)
            zmlString = NetworkUtil.postURLUsingGETMethod(pair, "Page content fetch api")
        } else {
            pair = PageAPI.V2.getZMLPageFetchURL(component, pairList)
            zmlString = NetworkUtil.postURLUsingGETMethod(pair, "Page content fetch api")
        }
        // The response is written to the cache file only when it is non-empty, so an empty reply
        // never overwrites a cached page. An empty reply falls through to the exception below.
        if (zmlString.isNotEmpty()) {
            if (isCachingAvailable) {
                val fileToCachePage = ZOHOCreator.getFileToCachePage(component)
                ZOHOCreator.writeResponseToFile(zmlString, fileToCachePage)
            }
            return zmlString
        }
        val exceptionMessage = "\nEmpty ZML response \n" + ZOHOCreator.getURLStringForException(pair.url, pair.nvPair)
        val zcException = ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, exceptionMessage)
        zcException.setApiDetails("Fetch ZML page", pair.zcApi)
        throw zcException
    }

    @Throws(Exception::class)
    suspend fun getUpdatedZMLForElements(component: ZCComponent?, elementIds: Array<String>?): String {
        // A null component or a null ID array returns an empty string without a request. An empty
        // server response, by contrast, throws.
        if (component == null || elementIds == null) {
            return ""
        }
        val pairList = ZOHOCreator.getQueryStringParams(component.queryString)
        if (component.appOwner == "medilog" && !isDeviceInfoAddedToPageUrl(pairList))
            pairList.add(BasicNameValuePair("zc_deviceinfo", "Android"))
        // The array is sent in contentToString form, so arrayOf("a", "b") becomes the parameter
        // value "[a, b]".
        val idsString = elementIds.contentToString()
        pairList.add(BasicNameValuePair("elementIds", idsString))

        var pair: URLPair?
        var responseString: String
        // The non-V2 path posts the pairs to the temporary URL, while V2 uses a GET on the
        // updated-ZML URL.
        if (!ZOHOCreator.isV2API) {
            pair = PageAPI.V2.getUpdatedZMLFetchTempURL(component, pairList)
            responseString = NetworkUtil.postURL(pair.url, pair.nvPair)
        } else {
            pair = PageAPI.V2.getUpdatedZMLFetchURL(component, pairList)
            responseString = NetworkUtil.postURLUsingGETMethod(pair, "Get updated XML for Page")
        }

        if (responseString.isNotEmpty())
            return responseString
        val exceptionMessage = "\nError occurred while fetching updated ZML response for related elements\n" + ZOHOCreator.getURLStringForException(pair.url, pair.nvPair)
        val zcException = ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, exceptionMessage)
        zcException.setApiDetails("Fetch updated ZML page", pair.zcApi)
        throw zcException
    }

    @Throws(Exception::class)
    suspend fun executePageFunction(component: ZCComponent, componentName: String?, argsKey: String?, argsValue: String?): ZCCustomFunctionResponse {
        val executeFunctionURL = PageAPI.V2.getExecuteFunctionURLForZMLPage(component, componentName, argsKey, argsValue)
        // The headers built with the URL are sent along, and the raw response is parsed into
        // function return values.
        val response = NetworkUtil.postURL(executeFunctionURL.url, executeFunctionURL.nvPair, executeFunctionURL.headers)
        return JSONParserKt.parseForZMLFunctionReturnValues(response)
    }

    /**
     * Only builds the URLPair; the caller performs the download.
     */
    fun getMyLibraryImageSourceDownloadUrlPairForPage(zcComponent: ZCComponent, fileName: String): URLPair {
        return PageAPI.V2.getMyLibraryImageSourceDownloadUrlForPage(zcComponent, fileName)
    }

    private fun isDeviceInfoAddedToPageUrl(queryParams: List<BasicNameValuePair>?): Boolean {
        // A null parameter list counts as having no device info, so the caller will add it.
        return queryParams?.let {
            queryParams.any {
                it.name == "zc_deviceinfo"
            }
        } ?: false
    }

    @Throws(Exception::class)
    suspend fun getResponseForJSWidgetRequest(component: ZCComponent, jsRequest: ZCJSWidgetRequest): ZCJSWidgetResponse {

        // Stays null when an upload has no input stream or when a ZCException of any type other
        // than 1 is caught. Either way the method returns an empty body with status 0.
        var postUrlResponse: PostURLResponse? = null
        try {
            val urlPair = PageAPI.getURLForJSWidgetRequest(component, jsRequest)
            when (jsRequest.operationType) {
                "upload" -> {
                    val fileInputStream = jsRequest.fileInputStream
                    if (fileInputStream != null) {
                        postUrlResponse = NetworkUtil.uploadFile(urlPair, fileInputStream, jsRequest.fileName)
                    }
                }
                "download" -> {
                    // The encoder writes into this buffer, so at the end it holds the data-URI
                    // prefix followed by the base64 body.
                    val base64OutputStream = ByteArrayOutputStream()
                    // NO_WRAP keeps the base64 output on one line, so the data URI has no embedded
                    // line breaks.
                    val base64EncoderOutputStream = Base64OutputStream(base64OutputStream, Base64.NO_WRAP)
                    postUrlResponse = NetworkUtil.downloadFile(
                            urlPair
                            , base64EncoderOutputStream
                            , object : URLConnectionListener {
                        // Writes the data URI prefix before the base64 encoded content
                        override fun onURLConnectionCreated(urlConnection: URLConnection) {
                            val contentType = urlConnection.contentType
                            // Content-Type is split at the first ";" to drop parameters such as
                            // charset. A header without ";" is used whole, while an index of 0 or
                            // a missing header leaves the MIME type empty.
                            val typeSplitIndex = contentType?.indexOf(";") ?: -1
                            val mimeType = if (typeSplitIndex > 0) contentType?.substring(0, typeSplitIndex) else if (typeSplitIndex < 0) contentType ?: "" else ""
                            // The prefix goes straight into the raw buffer, skipping the encoder,
                            // so it stays readable text. For "image/png" it writes
                            // "data:image/png;base64,".
                            base64OutputStream.write("data:$mimeType;base64,".toByteArray())
                        }
                    })
                    // Only on status 200 is the server body replaced with the assembled data URI.
                    // Other statuses keep the body NetworkUtil returned.
                    if (postUrlResponse.statusCode == 200) {
                        postUrlResponse.response = base64OutputStream.toString()
                    }
                }
                else -> {
                    // Any other operation type is sent with the request's own HTTP method and
                    // body.
                    postUrlResponse = NetworkUtil.postUrlHttpMethod(urlPair, "Js widget request api",
                            jsRequest.method, jsRequest.requestBody, false)
                }
            }
        } catch (e: ZCException) {
            // A ZCException of type 1 becomes a response with an empty body and status -1.
            // Exceptions of other classes propagate to the caller.
            if (e.type == 1) {
                postUrlResponse = PostURLResponse("", -1, null)
            }
        }
        var response = ""
        var statusCode = 0
        if (postUrlResponse != null) {
            statusCode = postUrlResponse.statusCode
            response = postUrlResponse.response
            // Successful non-download bodies are base64 encoded without wrapping. Download bodies
            // are already a base64 data URI, so encoding them again is skipped.
            if (statusCode == 200
                    && jsRequest.operationType != "download") {
                response = ZOHOCreator.getBase64EncodedString(postUrlResponse.response, Base64.NO_WRAP)
            }
        }
        return ZCJSWidgetResponse(response, statusCode)
    }


    @Throws(Exception::class)
    suspend fun getDisplayDataForPage(component: ZCComponent?, iDs: List<String>?): String? {
        // A null component, null list or empty list returns null without a request.
        if (component == null || iDs == null || iDs.isEmpty()) {
            return null
        }
        val nameValuePair = ArrayList<BasicNameValuePair>()
        val idsArray = JSONArray()
        for (id in iDs) {
            idsArray.put(id)
        }
        // The IDs go as one JSON array string, so ["1", "2"] becomes the value ["1","2"].
        nameValuePair.add(BasicNameValuePair("listOfIds", idsArray.toString()))
        var result: String
        // V2 sends a GET on the external-data URL; otherwise the pairs are posted to the temporary
        // URL. The raw response is returned unparsed, even if it is empty.
        if (ZOHOCreator.isV2API) {
            val externalDataURL = PageAPI.V2.getExternalDataURLForZMLPage(component, nameValuePair)
            result = NetworkUtil.postURLUsingGETMethod(externalDataURL, "External page data fetch api")
        } else {
            val pair = PageAPI.V2.getExternalDataTempURLForZMLPage(component, nameValuePair)
            result = NetworkUtil.postURL(pair.url, pair.nvPair)
        }
        return result
    }

    /**
     * Only builds the URL for the model file key; no request is made.
     */
    fun getARModelDownloadUrl(zcComponent: ZCComponent, modelFileKey: String): URLPair {
        return PageAPI.V2.getARModelDownloadURL(zcComponent, modelFileKey)
    }

    fun getARMarkerDownloadUrl(zcComponent: ZCComponent, arSetIds: List<String>): URLPair {
        return PageAPI.V2.getARMarkersDownloadUrl(zcComponent, arSetIds)
    }

    @Throws(Exception::class)
    suspend fun getARSetDetails(component: ZCComponent, queryParameters: List<String>): ArrayList<ARSet> {
        // The query parameters go to the URL builder, and the GET response is parsed into ARSet
        // objects.
        val arSetsDetailUrl = PageAPI.V2.getARSetsDetailUrl(component, queryParameters)
        val response = NetworkUtil.postURLUsingGETMethod(arSetsDetailUrl, "Get updated XML for Page")
        return JSONParserNew.parseARSets(response)
    }

    fun getStratusDownloadUrlForARModel(zcComponent: ZCComponent, url: String?): URLPair? {
        // A null or blank URL returns null before any parameters are built.
        if (url.isNullOrBlank())
            return null
        // These parameters are serialized into one JSON string and passed with the URL. They
        // identify the page by owner, app link name, page link name and the app's current
        // environment, mapped through ZCEnvironmentValues.
        val additionalParams = JSONObject()
        additionalParams.put("module", "pages")
        additionalParams.put("sharedBy", zcComponent.appOwner)
        additionalParams.put("applinkname", zcComponent.appLinkName)
        additionalParams.put("pagelinkname", zcComponent.componentLinkName)
        additionalParams.put("environment", ZCEnvironmentValues.getValue(zcComponent.getZCApp().currentEnvironment))
        return ZCURLNew.getStratusDownloadUrlForARModel(url, additionalParams.toString())
    }
}
