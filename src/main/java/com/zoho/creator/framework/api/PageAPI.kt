/*
 * Builds URLPair request descriptions for page endpoints on the Creator server. Each one holds a
 * URL, query parameters and, in most cases, a ZCAPI descriptor and headers. Every method starts
 * from the shared default parameters and then adds its own. The V2 page-content methods also add
 * locale and language parameters, and the caller's parameters are appended last. The temp variants
 * and V1 pass no headers argument, while the other methods take default headers from the
 * component's app.
 */
package com.zoho.creator.framework.api

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.page.ZCJSWidgetRequest
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZCAPI
import com.zoho.creator.framework.utils.ZCURL
import com.zoho.creator.framework.utils.ZCURLNew
import com.zoho.creator.framework.utils.ZOHOCreator

object PageAPI {

    /**
     * The host is chosen first. An empty request.host gives the server URL plus "/", and anything
     * else is put after the slash prefix. For example, an empty host with path "x/y" gives server
     * + "/x/y".
     */
    fun getURLForJSWidgetRequest(zcComponent: ZCComponent, request: ZCJSWidgetRequest): URLPair {
        val queryParams: MutableList<BasicNameValuePair> = ZCURL.getDefaultParams()
        val host = if(request.host.isEmpty()) ZCURL.getCreatorServerURL() + "/" else ZCURL.getPrefixWithSlash() + request.host
        val url = host + request.path
        // The == true check covers both null and blank params. Only a non-blank query string is
        // parsed and appended.
        if(request.params?.isNotBlank() == true) {
            queryParams.addAll(ZOHOCreator.getQueryStringParams(request.params, true))
        }
        return URLPair(url, queryParams, headers = ZCURLNew.getDefaultHeaders(zcComponent.getZCApp()))
    }

    object V2 {
        /**
         * The parameter order is: defaults, then zc_locale, then an optional zc_language, then the
         * caller's queryParams. zc_locale joins the device language and country, so "en" and "US"
         * become "en_US".
         */
        fun getPageURL(zcComponent: ZCComponent, queryParams: MutableList<BasicNameValuePair>): URLPair {
            val appOwner = zcComponent.appOwner
            val appLinkName = zcComponent.appLinkName
            val pageLinkName = zcComponent.componentLinkName
            val headers = ZCURLNew.getDefaultHeaders(zcComponent.getZCApp())
            val zcapi = ZCAPI("Page content fetch api",appLinkName,appOwner,ZCComponentType.ZML_PAGE,pageLinkName, null)
            val defaultParams: MutableList<BasicNameValuePair> = ZCURL.getDefaultParams()
            defaultParams.add(BasicNameValuePair("zc_locale", ZOHOCreator.deviceLocale.getLanguage() + "_" + ZOHOCreator.deviceLocale.getCountry()))
            // The lookup key is appLinkName + "_" + appOwner. The language is skipped when it is
            // missing, blank or exactly "def". The comparison is case-sensitive because ignoreCase
            // is false.
            val zcLanguage = ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName + "_" + appOwner]
            if (!zcLanguage.isNullOrBlank() && !zcLanguage.equals("def", false)) {
                defaultParams.add(BasicNameValuePair("zc_language", ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName + "_" +appOwner]))
            }
            // The caller's list is read and not changed. Its entries are copied to the end.
            defaultParams.addAll(queryParams)
            return URLPair(ZCURL.getCreatorServerURL() + "/mobileapi/v2/" + appOwner + "/" +
                    appLinkName + "/" + pageLinkName + "/getMobilePage", defaultParams, zcapi, headers)
        }

        /**
         * Unlike getPageURL and getZMLPageFetchURL, no locale or language parameters are added
         * here. Only the defaults and the caller's parameters are sent.
         */
        fun getUpdatedZMLFetchURL(zcComponent: ZCComponent, queryParams: List<BasicNameValuePair>): URLPair{
            val appOwner = zcComponent.appOwner
            val appLinkName = zcComponent.appLinkName
            val pageLinkName = zcComponent.componentLinkName
            val headers = ZCURLNew.getDefaultHeaders(zcComponent.getZCApp())
            val zcapi = ZCAPI("Get updated XML for Page",appLinkName,appOwner,ZCComponentType.ZML_PAGE,pageLinkName,null)
            val defaultParams = ZCURL.getDefaultParams()
            defaultParams.addAll(queryParams)
            return URLPair(ZCURL.getCreatorServerURL() + "/mobileapi/v2/" + appOwner + "/" +
                    appLinkName + "/" + pageLinkName + "/updatedzml",defaultParams,zcapi, headers)
        }

        /**
         * This uses the /temp/ path with a different endpoint name. No headers argument is passed,
         * so URLPair's own default for headers applies.
         */
        fun getUpdatedZMLFetchTempURL(zcComponent: ZCComponent, queryParams: List<BasicNameValuePair>): URLPair {
            val appOwner = zcComponent.appOwner
            val appLinkName = zcComponent.appLinkName
            val pageLinkName = zcComponent.componentLinkName
            val zcapi = ZCAPI("Get updated XML for Page",appLinkName,appOwner,ZCComponentType.ZML_PAGE,pageLinkName,null)
            val defaultParams = ZCURL.getDefaultParams()
            defaultParams.addAll(queryParams)
            return URLPair(ZCURL.getCreatorServerURL() + "/mobileapi/v2/temp/" + appOwner + "/" +
                    appLinkName + "/" + pageLinkName + "/getupdatedzml",defaultParams,zcapi)
        }

        /**
         * elementId is added even when it is null. A null or empty args is sent as "{}", while a
         * null or empty config is left out. The ZCAPI detail string interpolates elementId and
         * args, so a null value shows up as "null" there.
         */
        fun getExecuteFunctionURLForZMLPage(zcComponent: ZCComponent, elementId: String?, args: String?, config: String?): URLPair {
            val appOwner = zcComponent.appOwner
            val appLinkName = zcComponent.appLinkName
            val pageLinkName = zcComponent.componentLinkName
            val headers = ZCURLNew.getDefaultHeaders(zcComponent.getZCApp())
            val zcapi = ZCAPI("Execute ZML Function",appLinkName,appOwner,ZCComponentType.ZML_PAGE,pageLinkName,"$elementId ; args = $args")
            val defaultParams = ZCURL.getDefaultParams()
            defaultParams.add(BasicNameValuePair("elementId", elementId))
            if (!args.isNullOrEmpty()) {
                defaultParams.add(BasicNameValuePair("args", args))
            } else {
                defaultParams.add(BasicNameValuePair("args", "{}"))
            }
            if (!config.isNullOrEmpty()) {
                defaultParams.add(BasicNameValuePair("config", config))
            }
            return URLPair(ZCURL.getCreatorServerURL() + "/mobileapi/v2/" + appOwner + "/" +
                    appLinkName + "/page/" + pageLinkName + "/pageNewBtnAction",defaultParams,zcapi,headers)
        }

        /**
         * The file to fetch is named only by the fileName query parameter. No ZCAPI descriptor is
         * attached.
         */
        fun getMyLibraryImageSourceDownloadUrlForPage(zcComponent: ZCComponent, fileName: String): URLPair {
            val params = ZCURL.getDefaultParams()
            params.add(BasicNameValuePair("fileName", fileName))
            val url = ZCURL.getCreatorServerURL() + "/mobileapi/v2/" + zcComponent.appOwner + "/" + zcComponent.appLinkName + "/" + zcComponent.componentLinkName + "/pageImage"
            return URLPair(url, params, headers = ZCURLNew.getDefaultHeaders(zcComponent.getZCApp()))
        }

        /**
         * This changes the caller's params list in place. The defaults are appended after the
         * caller's entries, which is the reverse of the order the other methods use.
         */
        fun getExternalDataURLForZMLPage(zcComponent: ZCComponent, params: MutableList<BasicNameValuePair>): URLPair {
            val appOwner = zcComponent.appOwner
            val appLinkName = zcComponent.appLinkName
            val pageLinkName = zcComponent.componentLinkName
            val headers = ZCURLNew.getDefaultHeaders(zcComponent.getZCApp())
            val zcapi = ZCAPI("External page data fetch api",appLinkName,appOwner,ZCComponentType.ZML_PAGE,pageLinkName,null)
            params.addAll(ZCURL.getDefaultParams())
            return URLPair(ZCURL.getCreatorServerURL() + "/mobileapi/v2/" + appOwner + "/" +
                    appLinkName + "/" + pageLinkName + "/externalpagedata",params,zcapi, headers)
        }

        /**
         * This is the same as getExternalDataURLForZMLPage but on the /temp/ path with no headers
         * argument. The caller's list is changed in the same way.
         */
        fun getExternalDataTempURLForZMLPage(zcComponent: ZCComponent, params: MutableList<BasicNameValuePair>): URLPair {
            val appOwner = zcComponent.appOwner
            val appLinkName = zcComponent.appLinkName
            val pageLinkName = zcComponent.componentLinkName
            val zcapi = ZCAPI("External page data fetch api",appLinkName,appOwner,ZCComponentType.ZML_PAGE,pageLinkName,null)
            params.addAll(ZCURL.getDefaultParams())
            return URLPair(ZCURL.getCreatorServerURL() + "/mobileapi/v2/temp/" + appOwner + "/" +
                    appLinkName + "/" + pageLinkName + "/getexternalpagedata",params,zcapi)
        }

        /**
         * The parameters are built exactly as in getPageURL: defaults, locale, optional language,
         * then caller parameters. Only the endpoint differs.
         */
        fun getZMLPageFetchURL(zcComponent: ZCComponent, queryParams: List<BasicNameValuePair>): URLPair {
            val appOwner = zcComponent.appOwner
            val appLinkName = zcComponent.appLinkName
            val pageLinkName = zcComponent.componentLinkName
            val headers = ZCURLNew.getDefaultHeaders(zcComponent.getZCApp())
            val zcapi = ZCAPI("Page content fetch api",appLinkName,appOwner,ZCComponentType.ZML_PAGE,pageLinkName,null)
            val defaultParams = ZCURL.getDefaultParams()
            defaultParams.add(BasicNameValuePair("zc_locale", ZOHOCreator.deviceLocale.getLanguage() + "_" + ZOHOCreator.deviceLocale.getCountry()))
            val zcLanguage = ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName + "_" + appOwner]
            if (!zcLanguage.isNullOrBlank() && !zcLanguage.equals("def", false)) {
                defaultParams.add(BasicNameValuePair("zc_language", ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName + "_" + appOwner]))
            }
            defaultParams.addAll(queryParams)
            return URLPair(ZCURL.getCreatorServerURL() + "/mobileapi/v2/" + appOwner + "/" +
                    appLinkName + "/" + pageLinkName + "/getPageZml",defaultParams,zcapi, headers)
        }

        /**
         * The AR endpoints use the /api/v2/ path and "/page/" segment instead of /mobileapi/v2/.
         * They attach no ZCAPI descriptor.
         */
        fun getARModelDownloadURL(zcComponent: ZCComponent, modelFileKey: String): URLPair {
            val queryParms = ZCURL.getDefaultParams()
            queryParms.add(BasicNameValuePair("filepath", modelFileKey))
            val url =
                ZCURL.getCreatorServerURL() + "/api/v2/" + zcComponent.appOwner + "/" + zcComponent.appLinkName + "/page/" + zcComponent.componentLinkName + "/ARdownload"
            return URLPair(url, queryParms, headers = ZCURLNew.getDefaultHeaders(zcComponent.getZCApp()))
        }

        /**
         * The set IDs are joined with commas, so ["3","7"] becomes "3,7". An empty list sends an
         * empty ar_set_ids value.
         */
        fun getARMarkersDownloadUrl(zcComponent: ZCComponent, arSetIds: List<String>): URLPair {
            val queryParms = ZCURL.getDefaultParams()
            queryParms.add(BasicNameValuePair("ar_set_ids", arSetIds.joinToString(",")))
            val url = ZCURL.getCreatorServerURL() + "/api/v2/" + zcComponent.appOwner + "/" + zcComponent.appLinkName + "/page/" + zcComponent.componentLinkName + "/ARmarkers"
            return URLPair(url, queryParms, headers = ZCURLNew.getDefaultHeaders(zcComponent.getZCApp()))
        }

        /**
         * The query is the same as getARMarkersDownloadUrl, and only the final path segment
         * differs.
         */
        fun getARSetsDetailUrl(zcComponent: ZCComponent, arSetIds: List<String>): URLPair {
            val queryParms = ZCURL.getDefaultParams()
            queryParms.add(BasicNameValuePair("ar_set_ids", arSetIds.joinToString(",")))
            val url = ZCURL.getCreatorServerURL() + "/api/v2/" + zcComponent.appOwner + "/" + zcComponent.appLinkName + "/page/" + zcComponent.componentLinkName + "/ARsets"
            return URLPair(url, queryParms, headers = ZCURLNew.getDefaultHeaders(zcComponent.getZCApp()))
        }


    }

    object V1 {
        /**
         * This starts from the owner's shared-by parameters instead of the defaults, and the app
         * and view names go in query parameters instead of the path. zc_language is added whenever
         * the map entry is non-null, even if it is blank or "def", which is looser than the V2
         * check. A null queryParams simply adds nothing. No headers argument is passed.
         */
        fun htmlViewURL(appLinkName: String, viewLinkName: String, appOwner: String, queryParams: List<BasicNameValuePair>?): URLPair {
            val zcapi = ZCAPI("Html View",appLinkName,appOwner,ZCComponentType.PAGE,viewLinkName,null)
            val params: MutableList<BasicNameValuePair> = ZCURL.getSharedByParamsWithOwner(appOwner)
            params.add(BasicNameValuePair("appLinkName", appLinkName))
            params.add(BasicNameValuePair("viewLinkName", viewLinkName))
            params.add(BasicNameValuePair("zc_locale", ZOHOCreator.deviceLocale.getLanguage() + "_" + ZOHOCreator.deviceLocale.getCountry()))
            if (ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName + "_" +appOwner] != null) {
                params.add(BasicNameValuePair("zc_language", ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName + "_" +appOwner]))
            }
            if (queryParams != null) {
                params.addAll(queryParams)
            }
            return URLPair(ZCURL.getCreatorServerURL() + "/showHtmlViewApi.do", params, zcapi)
        }

    }

}
