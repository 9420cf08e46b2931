/*
 * Builds request descriptions for the account, workspace, notification, push and connection
 * endpoints, each a URLPair holding an address, query parameters, a ZCAPI label naming the call
 * and, for calls tied to an application, headers. Every address starts from the server root that
 * getCreatorServerURL takes from ZCURL. mobileApi then adds the /mobileapi/v2/ paths and appApi
 * the /api/v2/<owner>/<app>/ paths. The query list usually starts from ZCURL.getDefaultParams(),
 * and each builder appends its own pairs to it. Calls tied to an application attach
 * getDefaultHeaders, so the request names that application's environment and demo user. No state
 * is kept between calls, and each builder returns a newly constructed pair.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizationData
import com.zoho.creator.framework.model.notification.NotificationAppFilter
import com.zoho.creator.framework.model.notification.NotificationFilter
import com.zoho.creator.framework.model.notification.UnreadNotificationFilter
import com.zoho.creator.framework.utils.constants.APIHeaderConstants
import org.json.JSONObject

/**
 * URL builders of the V2 JSON API for the account, dashboard, notification, push and connection
 * calls. The paths are listed, with their answers, in stubs/server/API.md.
 */
object ZCURLNew {

    @JvmStatic
    fun getCreatorServerURL(): String {
        // Delegates to ZCURL, so these builders and the older ones in ZCURL always share the same
        // root, and every address below begins with it.
        return ZCURL.getCreatorServerURL()
    }

    private fun mobileApi(path: String): String {
        // Segments are joined by plain concatenation and inserted as given, with no encoding; path
        // "user" gives <root>/mobileapi/v2/user.
        return getCreatorServerURL() + "/mobileapi/v2/" + path
    }

    private fun appApi(application: ZCApplication, path: String): String {
        // The owner comes before the link name: owner "a", app "b" and path "connections" give
        // <root>/api/v2/a/b/connections.
        return getCreatorServerURL() + "/api/v2/" + application.appOwner + "/" + application.appLinkName + "/" + path
    }

    private fun api(apiName: String, application: ZCApplication? = null, extra: String? = null): ZCAPI {
        // Fills only the owner and link name of the label, both null when no application is given,
        // and passes extra through as the last argument. Component-scoped calls such as the
        // blueprint, download and report push calls build their ZCAPI directly so that they can
        // also set the component type and name.
        return ZCAPI(apiName, application?.appLinkName, application?.appOwner, null, null, extra)
    }

    /**
     * The environment of the application (and the demo user it is viewed as, if any); the server
     * answers for production when no environment is sent.
     */
    @JvmStatic
    fun getDefaultHeaders(application: ZCApplication?): HashMap<String, String> {
        // A new map on every call, so a caller can add its own headers without changing what other
        // calls get; with a null application it stays empty.
        val headers = HashMap<String, String>()
        if (application != null) {
            // The environment header is sent for every application, whatever its environment; the
            // demo user header is added only when a demo user is set.
            headers[APIHeaderConstants.ENVIRONMENT] = APIHeaderConstants.ZCEnvironmentValues.getValue(application.currentEnvironment)
            val demoUser = application.currentDemoUser
            if (demoUser != null) {
                headers[APIHeaderConstants.DEMO_USER_ID] = demoUser.id
            }
        }
        return headers
    }

    @JvmStatic
    fun getHeaderForForm(application: ZCApplication?): HashMap<String, String> {
        // Returns exactly the same headers as getDefaultHeaders, kept as a separate entry point
        // for form calls.
        return getDefaultHeaders(application)
    }

    @JvmStatic
    fun getUserDetailsURLV2(): URLPair {
        return URLPair(mobileApi("user"), ZCURL.getDefaultParams(), api("Fetch ZOHO User"))
    }

    @JvmStatic
    fun getWorkSpaceListURLV2(): URLPair {
        return URLPair(mobileApi("workspaces"), ZCURL.getDefaultParams(), api("Fetch workspace list"))
    }

    @JvmStatic
    fun getSetDefaultWorkSpaceURLV2(workSpaceName: String?): URLPair {
        // The workspace name goes into the path unencoded; whether the pair is sent as a read or a
        // write is decided where it is sent, not here.
        return URLPair(mobileApi("workspaces/$workSpaceName/default"), ZCURL.getDefaultParams(), api("Set default workspace"))
    }

    @JvmStatic
    fun getApplicationListURLV2(workSpaceName: String?): URLPair {
        val params = ZCURL.getDefaultParams()
        if (workSpaceName != null) {
            // Without a workspace name the parameter is left out entirely rather than sent empty.
            params.add(BasicNameValuePair("workspace", workSpaceName))
        }
        return URLPair(mobileApi("applications"), params, api("Fetch application list"))
    }

    @JvmStatic
    fun getSectionListURLV2(application: ZCApplication): URLPair {
        val params = ZCURL.getDefaultParams()
        // Language and country are joined with "_", so en and US give en_US, and a locale with no
        // country gives "en_".
        params.add(BasicNameValuePair("zc_locale", ZOHOCreator.deviceLocale.language + "_" + ZOHOCreator.deviceLocale.country))
        return URLPair(
            mobileApi(application.appOwner + "/" + application.appLinkName + "/sections"), params,
            api("Fetch section list", application), getDefaultHeaders(application)
        )
    }

    @JvmStatic
    fun getComponentDetailFetchUrl(application: ZCApplication, componentLinkNames: List<String>): URLPair {
        val params = ZCURL.getDefaultParams()
        // Link names are joined with commas in the given order, so [a, b] gives "a,b"; an empty
        // list sends an empty value.
        params.add(BasicNameValuePair("linknames", componentLinkNames.joinToString(",")))
        return URLPair(
            mobileApi(application.appOwner + "/" + application.appLinkName + "/components"), params,
            api("Fetch component details", application), getDefaultHeaders(application)
        )
    }

    @JvmStatic
    fun getFontDownloadUrls(fontFamily: String?): URLPair {
        val params = ZCURL.getDefaultParams()
        if (fontFamily != null) {
            params.add(BasicNameValuePair("font_family", fontFamily))
        }
        return URLPair(mobileApi("fonts"), params, api("Font Download Url"))
    }

    @JvmStatic
    fun getCompanyLogoUrl(workSpaceOwner: String?): URLPair {
        return URLPair(mobileApi("workspaces/$workSpaceOwner/logo"), ZCURL.getDefaultParams(), api("Company logo"))
    }

    @JvmStatic
    fun getDemoUsersListUrl(developer: String?, workSpace: String?, environment: ZCEnvironment?): URLPair {
        val params = ZCURL.getDefaultParams()
        if (developer != null) {
            params.add(BasicNameValuePair("developer", developer))
        }
        if (environment != null) {
            // Here the environment travels as a query parameter, using the same value mapping as
            // the environment header in getDefaultHeaders.
            params.add(BasicNameValuePair("environment", APIHeaderConstants.ZCEnvironmentValues.getValue(environment)))
        }
        // Developer and environment are optional filters, but the workspace is always part of the
        // path.
        return URLPair(mobileApi("workspaces/$workSpace/demousers"), params, api("Demo users list"))
    }

    @JvmStatic
    fun getEditAccessURLV2(appOwner: String?, appLinkName: String?): URLPair {
        // Built from a bare owner and link name rather than a ZCApplication, so no environment or
        // demo user headers are attached.
        return URLPair(
            getCreatorServerURL() + "/api/v2/" + appOwner + "/" + appLinkName + "/editaccess",
            ZCURL.getDefaultParams(), ZCAPI("Enable edit access", appLinkName, appOwner, null, null, null)
        )
    }

    @JvmStatic
    fun getPortalDetailsV2(hostName: String): URLPair {
        // The given host replaces getCreatorServerURL, and the query list is empty, without the
        // default parameters.
        return URLPair("$hostName/mobileapi/v2/portal", ArrayList(), api("Portal Details API"))
    }

    /**
     * The server address is given in full, as the user typed it.
     */
    @JvmStatic
    fun getOnPremiseClientDetailsURL(serverURL: String): URLPair {
        // Like the portal call, this uses the address passed in and an empty parameter list.
        return URLPair("$serverURL/mobileapi/v2/onpremise/clientdetails", ArrayList(), api("On Premise Client Details API"))
    }

    @JvmStatic
    fun getBlueprintInfoURL(appOwner: String?, appLinkName: String?, reportLinkName: String?, recordId: String?): URLPair {
        // Blueprint calls label the ZCAPI with the report type and link name, tying the call to
        // that report rather than only to the application.
        return URLPair(
            getCreatorServerURL() + "/api/v2/" + appOwner + "/" + appLinkName + "/report/" + reportLinkName + "/" + recordId + "/blueprint",
            ZCURL.getDefaultParams(), ZCAPI("Blueprint Info API", appLinkName, appOwner, ZCComponentType.REPORT, reportLinkName, null)
        )
    }

    @JvmStatic
    fun getBlueprintTransitionURL(appOwner: String?, appLinkName: String?, reportLinkName: String?, recordId: String?, transitionId: String): URLPair {
        // The transition id is the last path segment; otherwise the address and label match
        // getBlueprintInfoURL.
        return URLPair(
            getCreatorServerURL() + "/api/v2/" + appOwner + "/" + appLinkName + "/report/" + reportLinkName + "/" + recordId + "/blueprint/" + transitionId,
            ZCURL.getDefaultParams(), ZCAPI("Blueprint Transition API", appLinkName, appOwner, ZCComponentType.REPORT, reportLinkName, null)
        )
    }

    @JvmStatic
    fun getFileDownloadURLV2(
        appOwner: String?,
        appLinkName: String?,
        reportLinkName: String?,
        recordId: String?,
        fieldLinkName: String?,
        filepath: String?,
        additionalParam: String?,
        application: ZCApplication?
    ): URLPair {
        // Passes null for both imageType and action, so the request carries only filepath and any
        // additionalParam pairs besides the defaults.
        return getFileDownloadURLV2(appOwner, appLinkName, reportLinkName, recordId, fieldLinkName, filepath, additionalParam, null, null, application)
    }

    /**
     * additionalParam is a query string ("a=1&b=2") appended as it is; imageType asks for a variant
     * of an image (for example the original of an annotated image).
     */
    @JvmStatic
    @JvmOverloads
    fun getFileDownloadURLV2(
        appOwner: String?,
        appLinkName: String?,
        reportLinkName: String?,
        recordId: String?,
        fieldLinkName: String?,
        filepath: String?,
        additionalParam: String?,
        imageType: String?,
        action: String?,
        application: ZCApplication? = null
    ): URLPair {
        val params = ZCURL.getDefaultParams()
        // The filepath pair is added on every call, even when filepath is null.
        params.add(BasicNameValuePair("filepath", filepath))
        if (imageType != null) {
            params.add(BasicNameValuePair("imagetype", imageType))
        }
        if (action != null) {
            params.add(BasicNameValuePair("action", action))
        }
        if (!additionalParam.isNullOrEmpty()) {
            // The query string is split into pairs by ZOHOCreator.getQueryStringParams and
            // appended after the fixed pairs; names already present are not removed first.
            params.addAll(ZOHOCreator.getQueryStringParams(additionalParam))
        }
        // Owner o, app a, report r, record 5 and field f give
        // <root>/api/v2/o/a/report/r/5/f/download.
        val url = getCreatorServerURL() + "/api/v2/" + appOwner + "/" + appLinkName + "/report/" + reportLinkName +
                "/" + recordId + "/" + fieldLinkName + "/download"
        // Headers come from application, which can differ from the owner and link name in the
        // path; with a null application the header map is empty.
        return URLPair(
            url, params, ZCAPI("Download File", appLinkName, appOwner, ZCComponentType.REPORT, reportLinkName, null),
            getDefaultHeaders(application)
        )
    }

    /**
     * AR models are kept in the file store; additionalData names the component the file belongs to.
     */
    @JvmStatic
    fun getStratusDownloadUrlForARModel(url: String, additionalData: String): URLPair {
        // The url is used as given, without the server root; only additional_data is added to the
        // default parameters.
        val params = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("additional_data", additionalData))
        return URLPair(url, params, api("AR model download"))
    }

    @JvmStatic
    fun getNotificationListV2New(pageInfo: String?, loadOption: String?, rfId: String?, filter: NotificationFilter?): URLPair {
        val params = ZCURL.getDefaultParams()
        // Every notification request names the channel from CreatorNetworkUtil, both here and in
        // notificationScopeParams.
        params.add(BasicNameValuePair("channel", CreatorNetworkUtil.NOTIFICATION_CHANNEL.toString()))
        // page_info, load_option and rf_id are each sent only when non-null.
        if (pageInfo != null) {
            params.add(BasicNameValuePair("page_info", pageInfo))
        }
        if (loadOption != null) {
            params.add(BasicNameValuePair("load_option", loadOption))
        }
        if (rfId != null) {
            params.add(BasicNameValuePair("rf_id", rfId))
        }
        // Only these two filter kinds add a parameter; any other NotificationFilter, or null,
        // requests the unfiltered list.
        if (filter is UnreadNotificationFilter) {
            params.add(BasicNameValuePair("is_read", "false"))
        } else if (filter is NotificationAppFilter) {
            params.add(BasicNameValuePair("application_id", filter.filterValue))
        }
        return URLPair(mobileApi("notifications"), params, api("Fetch notification list"))
    }

    @JvmStatic
    fun getNotificationFiltersURL(): URLPair {
        return URLPair(mobileApi("notifications/filters"), ZCURL.getDefaultParams(), api("Fetch notification filters"))
    }

    /**
     * Always adds the channel. When an application is given, it also adds the workspace id as
     * scope_id and the application id, which narrows the count to that application.
     */
    private fun notificationScopeParams(application: ZCApplication?): MutableList<BasicNameValuePair> {
        val params = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("channel", CreatorNetworkUtil.NOTIFICATION_CHANNEL.toString()))
        if (application != null) {
            params.add(BasicNameValuePair("scope_id", application.workspaceId))
            params.add(BasicNameValuePair("application_id", application.applicationID))
        }
        return params
    }

    @JvmStatic
    fun getNotificationCountURL(application: ZCApplication?): URLPair {
        return URLPair(mobileApi("notifications/count"), notificationScopeParams(application), api("Get notification count", application))
    }

    @JvmStatic
    fun getUpdateNotificationCountURL(application: ZCApplication?): URLPair {
        // Same path as the count fetch, but only the default parameters go in the query; the
        // application reaches only the ZCAPI label.
        return URLPair(mobileApi("notifications/count"), ZCURL.getDefaultParams(), api("Update notification count", application))
    }

    @JvmStatic
    fun getMarkReadOrUnReadNotification(): URLPair {
        return URLPair(mobileApi("notifications/read"), ZCURL.getDefaultParams(), api("Mark read or unread notification"))
    }

    @JvmStatic
    fun getMarkAllNotificationAsReadURL(): URLPair {
        return URLPair(mobileApi("notifications/readall"), ZCURL.getDefaultParams(), api("Mark all notifications as read"))
    }

    @JvmStatic
    fun getClearNotificationURL(): URLPair {
        // Same path and parameters as the list fetch; the two calls differ only in how the caller
        // sends the pair.
        return URLPair(mobileApi("notifications"), ZCURL.getDefaultParams(), api("Clear notification"))
    }

    /**
     * Where one notification leads, fetched by its rf id.
     */
    @JvmStatic
    fun getNotificationDetailsUrl(application: ZCApplication?, rfId: String?): URLPair {
        // The rf id is a path segment; headers come from the application when one is given, and
        // are empty otherwise.
        return URLPair(mobileApi("notifications/$rfId"), ZCURL.getDefaultParams(), api("Get notification details", application), getDefaultHeaders(application))
    }

    /**
     * Each read of this property builds a new pair.
     */
    val pushNotificationInstallIdURLV2: URLPair
        get() = URLPair(mobileApi("push/installid"), ZCURL.getDefaultParams(), api("Push notification install id"))

    @JvmStatic
    fun getPushNotificationRegisterDeRegisterURLV2(accountId: String?): URLPair {
        val params = ZCURL.getDefaultParams()
        if (accountId != null) {
            // The account id is optional and is sent as acc_id only when present.
            params.add(BasicNameValuePair("acc_id", accountId))
        }
        return URLPair(mobileApi("push/devices"), params, api("Push notification registration"))
    }

    @JvmStatic
    fun getPushNotificationBodyJson(
        insId: String?,
        deviceToken: String?,
        platform: String?,
        appId: String?,
        osVersion: String?,
        channel: String?,
        deviceModel: String?
    ): JSONObject {
        // The fields are wrapped under "data", with the device token sent as nfy_id:
        // {"data":{"ins_id":...,"nfy_id":...,...}}. With org.json, putting a null value leaves
        // that key out instead of sending null.
        val data = JSONObject()
        data.put("ins_id", insId)
        data.put("nfy_id", deviceToken)
        data.put("platform", platform)
        data.put("app_id", appId)
        data.put("os_version", osVersion)
        data.put("channel", channel)
        data.put("device_model", deviceModel)
        return JSONObject().put("data", data)
    }

    @JvmStatic
    fun getEnableDisablePushNotificationForReportURLV2(application: ZCApplication, reportLinkName: String): URLPair {
        // Uses the same report-scoped label and headers as the blueprint calls, but builds the
        // path through appApi from a ZCApplication.
        return URLPair(
            appApi(application, "report/$reportLinkName/pushnotification"), ZCURL.getDefaultParams(),
            ZCAPI("Report push notification", application.appLinkName, application.appOwner, ZCComponentType.REPORT, reportLinkName, null),
            getDefaultHeaders(application)
        )
    }

    @JvmStatic
    fun getConnectionReferencesUrl(application: ZCApplication?): URLPair {
        // Needs a non-null application: the !! throws NullPointerException on null before any
        // address is built.
        return URLPair(appApi(application!!, "connections"), ZCURL.getDefaultParams(), api("Connection references", application), getDefaultHeaders(application))
    }

    private fun connectionUrl(application: ZCApplication?, connection: ZCConnection?, path: String, apiName: String,
                              params: MutableList<BasicNameValuePair> = ZCURL.getDefaultParams()): URLPair {
        // Every connection address has the form
        // <root>/api/v2/<owner>/<app>/connections/<connection link name>/<path>, and both
        // application and connection must be non-null. params defaults to a fresh default list, so
        // a caller passing its own list must start it from getDefaultParams.
        return URLPair(
            appApi(application!!, "connections/" + connection!!.connectionLinkName + "/" + path), params,
            api(apiName, application), getDefaultHeaders(application)
        )
    }

    @JvmStatic
    fun getServiceAuthParamsUrlForConnectionAuthorization(application: ZCApplication?, connection: ZCConnection?): URLPair {
        return connectionUrl(application, connection, "authparams", "Connection authorization params")
    }

    @JvmStatic
    fun getComponentsUrlForConnection(application: ZCApplication?, connection: ZCConnection?): URLPair {
        return connectionUrl(application, connection, "components", "Connection components")
    }

    @JvmStatic
    fun getAuthorizationsUrlForConnection(application: ZCApplication?, connection: ZCConnection?): URLPair {
        return connectionUrl(application, connection, "authorizations", "Connection authorizations")
    }

    @JvmStatic
    fun getReuseAuthorizationUrlForConnection(application: ZCApplication?, connection: ZCConnection?, authData: ZCConnectionAuthorizationData): URLPair {
        // Reusing an authorization appends that authorization's id to the authorizations path.
        return connectionUrl(application, connection, "authorizations/" + authData.id, "Connection reuse authorization")
    }

    @JvmStatic
    fun getCreateAuthorizationUrlForConnection(application: ZCApplication?, connection: ZCConnection?): URLPair {
        // Same address as getAuthorizationsUrlForConnection with only the label changed, so
        // listing and creating an authorization differ only in how the pair is sent.
        return connectionUrl(application, connection, "authorizations", "Connection create authorization")
    }

    @JvmStatic
    fun getOptionsUrlForConnection(application: ZCApplication?, connection: ZCConnection?, fieldLinkName: String, dependentFieldsParams: List<BasicNameValuePair>?): URLPair {
        // The dependent field pairs are appended after the defaults in the given order, and
        // duplicates are not removed.
        val params = ZCURL.getDefaultParams()
        if (dependentFieldsParams != null) {
            params.addAll(dependentFieldsParams)
        }
        return connectionUrl(application, connection, "field/$fieldLinkName/options", "Connection field options", params)
    }
}
