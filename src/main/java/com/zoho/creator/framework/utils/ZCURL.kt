/*
 * Builds URLPair values, each an address, its query parameters, a ZCAPI naming the call and
 * sometimes headers, for account, gallery, approval, file and older XML calls. Most builders start
 * from getDefaultParams, which adds the auth token unless OAuth is on, then append their own
 * parameters. The V2 approval calls also take the app's headers from ZCURLNew.getDefaultHeaders.
 * The string helpers move between URLPair and plain URLs, encoding, splitting or masking the
 * query.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.user.ZOHOUser
import java.net.URLEncoder

/**
 * Server addresses and the URL builders of the account-level and older (V1) calls. Every address
 * is the prefix set in ZOHOCreator ("https", or "http" for a local server) followed by the domain
 * ZOHOCreator holds, so pointing the domains at another host moves every call there.
 */
object ZCURL {

    /**
     * removeAuthToken matches this name ignoring case, so an AUTHTOKEN pair is removed too.
     */
    private const val AUTH_TOKEN_PARAM = "authtoken"

    @JvmStatic
    fun getPrefixWithSlash(): String {
        return ZOHOCreator.prefix + "://"
    }

    @JvmStatic
    fun getCreatorServerURLWithoutPrefix(): String {
        return ZOHOCreator.defaultCreatorDomain
    }

    @JvmStatic
    fun getCreatorServerURL(): String {
        // Every creator-server address here is built on this.
        return getPrefixWithSlash() + getCreatorServerURLWithoutPrefix()
    }

    @JvmStatic
    fun getAccountsServerURLWithoutPrefix(): String {
        return ZOHOCreator.defaultAccountsDomain
    }

    @JvmStatic
    fun getCreatorExportServerURLWithoutPrefix(): String {
        return ZOHOCreator.creatorExportURL
    }

    @JvmStatic
    fun getCRMServerURL(): String {
        // Same prefix as the creator server, so a local http setup reaches this over http too.
        return getPrefixWithSlash() + ZOHOCreator.crmURL
    }

    @JvmStatic
    fun getPreviewEngineServerURL(): String {
        return getPrefixWithSlash() + ZOHOCreator.previewEngineUrl
    }

    private fun getContactsServerURL(): String {
        // Private: only the photo and profile image builders use it.
        return getPrefixWithSlash() + ZOHOCreator.contactsURL
    }

    /**
     * A new list each call, so callers may add to it. It holds the stored token only for users
     * signed in without OAuth.
     */
    @JvmStatic
    fun getDefaultParams(): MutableList<BasicNameValuePair> {
        val params = ArrayList<BasicNameValuePair>()
        getAuthtokenAsParam(params)
        return params
    }

    @JvmStatic
    fun getParamsWithOwner(appOwner: String?): MutableList<BasicNameValuePair> {
        val params = getDefaultParams()
        // The owner goes in as zc_ownername; getSharedByParamsWithOwner sends the same value as
        // sharedBy instead.
        params.add(BasicNameValuePair("zc_ownername", appOwner))
        return params
    }

    @JvmStatic
    fun getSharedByParamsWithOwner(appOwner: String?): MutableList<BasicNameValuePair> {
        val params = getDefaultParams()
        params.add(BasicNameValuePair("sharedBy", appOwner))
        return params
    }

    /**
     * With OAuth the token travels in the Authorization header instead, so nothing is added.
     */
    @JvmStatic
    fun getAuthtokenAsParam(params: MutableList<BasicNameValuePair>) {
        if (ZOHOCreator.oAuthImplementationEnabled) {
            return
        }
        val authToken = ZOHOUser.currentUser?.authToken
        // A null or empty token adds nothing, so with no signed-in user no token is sent.
        if (!authToken.isNullOrEmpty()) {
            params.add(BasicNameValuePair(AUTH_TOKEN_PARAM, authToken))
        }
    }

    @JvmStatic
    fun removeAuthToken(params: MutableList<BasicNameValuePair>) {
        // Every pair with that name goes, in any case.
        params.removeAll { AUTH_TOKEN_PARAM.equals(it.name, ignoreCase = true) }
    }

    /**
     * The URL with its parameters as they are, for display and for the old downloaders.
     */
    @JvmStatic
    fun getURLString(urlPair: URLPair): String {
        val params = urlPair.nvPair
        // No parameters gives the bare URL; otherwise the shared getURLString joins them from a
        // copy of the list.
        if (params.isNullOrEmpty()) {
            return urlPair.url
        }
        return ZOHOCreator.getURLString(urlPair.url, params.toMutableList())
    }

    @JvmStatic
    fun getEncodedURLString(urlPair: URLPair): String {
        // Each name and value is encoded as UTF-8 and joined by &, a null value sent as empty.
        val query = params(urlPair.nvPair)
        if (query.isEmpty()) {
            return urlPair.url
        }
        return urlPair.url + (if (urlPair.url.contains("?")) "&" else "?") + query
    }

    private fun params(nvPairs: List<BasicNameValuePair>?): String {
        // A null list gives an empty string; URLEncoder turns spaces into +.
        return nvPairs?.joinToString("&") {
            URLEncoder.encode(it.name, "UTF-8") + "=" + URLEncoder.encode(it.value ?: "", "UTF-8")
        } ?: ""
    }

    /**
     * Splits a URL string into its address and its decoded query parameters. A value without a
     * scheme is taken as a path on the creator server. Null for a blank value.
     */
    @JvmStatic
    fun getURLPairFromString(urlString: String?, zcApi: ZCAPI?, headers: Map<String, String>?): URLPair? {
        if (urlString.isNullOrBlank()) {
            return null
        }
        var url = urlString.trim()
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // A relative path goes on the creator server, adding a slash only when missing, so
            // api/x and /api/x give the same address.
            url = getCreatorServerURL() + (if (url.startsWith("/")) "" else "/") + url
        }
        val queryIndex = url.indexOf('?')
        if (queryIndex < 0) {
            // A URL without ? gets an empty parameter list.
            return URLPair(url, ArrayList(), zcApi, headers)
        }
        // Everything after the first ? is parsed by getQueryStringParams; the address keeps only
        // the part before it.
        val params = ZOHOCreator.getQueryStringParams(url.substring(queryIndex + 1)).toMutableList()
        return URLPair(url.substring(0, queryIndex), params, zcApi, headers)
    }

    /**
     * Hides every query value, so a URL can be written to a log.
     */
    @JvmStatic
    fun maskURL(url: String?): String {
        if (url == null) {
            return ""
        }
        val queryIndex = url.indexOf('?')
        if (queryIndex < 0) {
            return url
        }
        // Names stay and values are replaced: a=1&b&c=2 becomes a=****&b&c=****, a part with no =
        // being kept as it is.
        val masked = url.substring(queryIndex + 1).split("&").joinToString("&") {
            val equalIndex = it.indexOf('=')
            if (equalIndex < 0) it else it.substring(0, equalIndex + 1) + "****"
        }
        // The address up to and including the ? is kept unmasked.
        return url.substring(0, queryIndex + 1) + masked
    }

    private fun api(apiName: String, application: ZCApplication? = null): ZCAPI {
        // Only the call's name and, when given, the app's link name and owner are filled; the
        // other fields are null.
        return ZCAPI(apiName, application?.appLinkName, application?.appOwner, null, null, null)
    }

    private fun appPath(application: ZCApplication): String {
        // Server, /api/v2/, owner, then app link name.
        return getCreatorServerURL() + "/api/v2/" + application.appOwner + "/" + application.appLinkName
    }

    @JvmStatic
    fun appListURL(): URLPair {
        // An XML call with only the default parameters.
        return URLPair(getCreatorServerURL() + "/api/xml/applications", getDefaultParams(), api("Application List"))
    }

    @JvmStatic
    fun userPersonalInfoURL(): URLPair {
        return URLPair(getCreatorServerURL() + "/api/xml/userinfo", getDefaultParams(), api("Fetch ZOHO User"))
    }

    @JvmStatic
    fun deleteAuthToken(authToken: String): URLPair {
        // Only the token to delete is sent, under AUTHTOKEN, to the accounts server;
        // getDefaultParams is not used, so the current user's token is not added.
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("AUTHTOKEN", authToken))
        return URLPair(getPrefixWithSlash() + getAccountsServerURLWithoutPrefix() + "/apiauthtoken/delete", params, api("Logout"))
    }

    @JvmStatic
    fun getURLForPersonalPhoto(): URLPair {
        return URLPair(getContactsServerURL() + "/file", getDefaultParams(), api("Personal Photo"))
    }

    @JvmStatic
    fun getURLForProfileImage(zuid: String): URLPair {
        val params = getDefaultParams()
        // The profile is chosen by the zuid sent as ID.
        params.add(BasicNameValuePair("ID", zuid))
        params.add(BasicNameValuePair("fs", "thumb"))
        return URLPair(getContactsServerURL() + "/file", params, api("Profile Image"))
    }

    @JvmStatic
    fun getCreatorUpgradeUrl(): URLPair {
        // No parameters at all, not even the token.
        return URLPair(getCreatorServerURL() + "/upgrade", ArrayList(), api("Upgrade"))
    }

    @JvmStatic
    fun getUserInfoForAppServiceUrl(isAppDetailsRequired: Boolean): URLPair {
        val params = getDefaultParams()
        // Sent as the text true or false.
        params.add(BasicNameValuePair("appdetails", isAppDetailsRequired.toString()))
        return URLPair(getCreatorServerURL() + "/mobileapi/v2/appservice/userinfo", params, api("App Service Details"))
    }

    @JvmStatic
    fun getGalleryAppInstallURL(userName: String?, appLinkName: String?): URLPair {
        val params = getDefaultParams()
        params.add(BasicNameValuePair("username", userName))
        params.add(BasicNameValuePair("applinkname", appLinkName))
        return URLPair(getCreatorServerURL() + "/mobileapi/v2/gallery/install", params, api("Install Gallery app"))
    }

    @JvmStatic
    fun getGalleryAppInstallationCheckURL(userName: String?, taskId: String?): URLPair {
        val params = getDefaultParams()
        params.add(BasicNameValuePair("username", userName))
        params.add(BasicNameValuePair("taskid", taskId))
        return URLPair(getCreatorServerURL() + "/mobileapi/v2/gallery/installstatus", params, api("Gallery app install status"))
    }

    @JvmStatic
    fun getApprovalTasksListURL(application: ZCApplication, filter: String?, sortBy: String?, fromIndex: Int, limit: Int): URLPair {
        val params = getDefaultParams()
        // filter and sortBy are sent only when given; from and limit always are.
        if (filter != null) {
            params.add(BasicNameValuePair("filter", filter))
        }
        if (sortBy != null) {
            params.add(BasicNameValuePair("sortBy", sortBy))
        }
        params.add(BasicNameValuePair("from", fromIndex.toString()))
        params.add(BasicNameValuePair("limit", limit.toString()))
        // Approval calls use the V2 app path and the app's default headers.
        return URLPair(appPath(application) + "/approvals", params, api("Approval Tasks", application), ZCURLNew.getDefaultHeaders(application))
    }

    @JvmStatic
    fun getApprovalDetailsUrl(application: ZCApplication, recordId: String?, approvalId: String?, stageId: String?): URLPair {
        val params = getDefaultParams()
        params.add(BasicNameValuePair("approvalId", approvalId))
        params.add(BasicNameValuePair("stageId", stageId))
        // The record id goes in the path, the approval and stage ids as parameters, added even
        // when null.
        return URLPair(appPath(application) + "/approvals/" + recordId, params, api("Approval Details", application), ZCURLNew.getDefaultHeaders(application))
    }

    @JvmStatic
    fun getApprovalActionUrl(application: ZCApplication, recordId: String?, approvalId: String?, stageId: String?, action: String?): URLPair {
        val params = getDefaultParams()
        params.add(BasicNameValuePair("approvalId", approvalId))
        params.add(BasicNameValuePair("stageId", stageId))
        // The action is the last path segment, after the record id.
        return URLPair(appPath(application) + "/approvals/" + recordId + "/" + action, params, api("Approval Action", application), ZCURLNew.getDefaultHeaders(application))
    }

    /**
     * The automation server hands out tokens for a test user; its address is given in full.
     */
    @JvmStatic
    fun getAutomationAuthtokenUrl(automationUrl: String?, userName: String?, headers: List<BasicNameValuePair>?): URLPair {
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("username", userName))
        // Header pairs become a map, a null value turned into empty; for a repeated name the last
        // pair wins.
        val headerMap = headers?.associate { it.name to (it.value ?: "") }
        // A null address gives an empty URL.
        return URLPair(automationUrl ?: "", params, api("Automation Authtoken"), headerMap)
    }

    @JvmStatic
    fun getFileDownloadURL(
        filepath: String,
        appOwner: String,
        appLinkName: String,
        viewLinkName: String,
        previewStatus: Boolean,
        dataBlockLinkName: String?,
        fieldLinkName: String?,
        action: String?
    ): URLPair {
        val params = getDefaultParams()
        // A leading slash is added, so files/a.png is sent as /files/a.png.
        params.add(BasicNameValuePair("filepath", "/$filepath"))
        params.add(BasicNameValuePair("sharedBy", appOwner))
        params.add(BasicNameValuePair("appLinkName", appLinkName))
        params.add(BasicNameValuePair("viewLinkName", viewLinkName))
        // preview is sent only when true, the optional link names and action only when not null.
        if (previewStatus) {
            params.add(BasicNameValuePair("preview", "true"))
        }
        if (dataBlockLinkName != null) {
            params.add(BasicNameValuePair("dataBlockLinkName", dataBlockLinkName))
        }
        if (fieldLinkName != null) {
            params.add(BasicNameValuePair("fieldLinkName", fieldLinkName))
        }
        if (action != null) {
            params.add(BasicNameValuePair("action", action))
        }
        // Unlike the other builders, the call is labelled as a report call for the view.
        val zcApi = ZCAPI("Download File", appLinkName, appOwner, ZCComponentType.REPORT, viewLinkName, null)
        return URLPair(getCreatorServerURL() + "/DownloadFile.do", params, zcApi)
    }
}
