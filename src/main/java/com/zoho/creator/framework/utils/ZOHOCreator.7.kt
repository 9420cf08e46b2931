package com.zoho.creator.framework.utils

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCCondition
import com.zoho.creator.framework.model.components.report.ZCRecordApprovalElement
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.network.PostURLResponse
import java.io.File
import java.net.URL
import java.util.HashMap
import org.json.JSONException

object ZOHOCreator {

    var portalID = 0L
    // Scope: public
    @Throws(ZCException::class)
    suspend fun getGalleryAppInstalledAppLinkName(userName: String?, appLinkName: String?): HashMap<String, String> {

        // A null or empty user name fails before any network call is made.
        if (userName == null || userName.isEmpty()) {
            val str = getResourceString().getString("an_error_has_occured")
            throw ZCException(str, 5, "Invalid Login UserName")
        }

        val url = ZCURL.getGalleryAppInstallationCheckURL(userName, appLinkName)

        val jsonString = NetworkUtil.postURL(url.url, url.nvPair)
        return JSONParserKt.parseForCheckGalleryAppInstallation(jsonString as String)
    }
    // Scope: package
    internal fun getFileToCachePage(pageComponent: ZCComponent): File {
        // Ensures the page-cache directory exists. mkdir creates only this last level and its
        // result is ignored.
        val file = File(ZCFileUtil.getUserPrivateDirectory(), "page-cache")

        if (!file.exists()) {
            file.mkdir()
        }

        return ZCFileUtil.getPageCacheMetaFile(pageComponent.appOwner, pageComponent.appLinkName, pageComponent.componentLinkName)
    }

    // Scope: public
    @JvmStatic
    @Throws(ZCException::class, JSONException::class)
    suspend fun getApprovalTaskList(application: ZCApplication, filter: String?, sortBy: String?, fromIndex: Int, limit: Int): HashMap<String, Any> {
        val pair = ZCURL.getApprovalTasksListURL(application, filter, sortBy, fromIndex, limit)
        val postResponse = NetworkUtil.postURLUsingGETMethod(pair, "approvalAPI") as String

        // Throws NullPointerException if the application has no link name or owner.
        return JSONParserKt.parseApprovalListJSON(postResponse, application.appLinkName!!, application.appOwner!!)
    }

    // Operator codes allowed for each kind of field
    fun isValidOperator(fieldType: ZCFieldType, operator: Int): Boolean {
        // Number and auto-number fields allow only the numeric comparison codes listed here. Any
        // unlisted code returns false.
        if (ZCFieldType.isNumberField(fieldType) || fieldType.toString() == "AUTO NUMBER") {
            return operator == 18 || operator == 19 ||
                    operator == 29 || operator == 30 || operator == 20 ||
                    operator == 21 || operator == 22 || operator == 23 ||
                    operator == 58
        } else if (fieldType.toString() == "DECISION CHECK BOX") {
            return operator == 49 || operator == 50
        } else if (fieldType.toString() == "DATE" || fieldType.toString() == "DATE TIME") {
            // Date fields defer to ZCCondition's date operator set.
            return ZCCondition.isDateOperator(operator)
        } else if (ZCFieldType.isMediaField(fieldType)) {
            // Media fields accept only 29 and 30.
            return operator == 29 || operator == 30
        } else {
            return operator == 18 || operator == 19 ||
                    operator == 29 || operator == 30 ||
                    operator == 24 || operator == 25 ||
                    operator == 28 || operator == 26 ||
                    operator == 27
        }
    }

    // Scope: public
    @JvmStatic
    fun isCreatorLiveUrl(urlString: String): Boolean {
        // When portalID is non-zero, only the configured server domain and its subdomains count as
        // live. The known-server lists are skipped in this case.
        if (portalID != 0L) {
            return isHostOfDomain(getDomainFromUrl(urlString), ZCURL.getCreatorServerURLWithoutPrefix())
        }
        val currentDomain = getDomainFromUrl(urlString)
        if (currentDomain.isBlank()) {
            return false
        }
        val domainWithoutPrefix = ZCURL.getCreatorServerURLWithoutPrefix()
        // The checks run from cheapest to broadest: exact match with the current server, then its
        // alternate live domains, then any supported Creator server.
        if (domainWithoutPrefix == currentDomain) {
            return true
        }
        val serverDomains = getLiveServerDomains(domainWithoutPrefix)
        if (serverDomains.contains(currentDomain)) {
            return true
        }
        return isCreatorServerDomain(currentDomain)
    }

    fun isLiveServerDomainOfCurrentServer(urlDomain: String): Boolean {
        val domainWithoutPrefix = ZCURL.getCreatorServerURLWithoutPrefix()
        val serverDomains = getLiveServerDomains(domainWithoutPrefix)
        return serverDomains.contains(urlDomain)
    }

    fun getDomainFromUrl(urlString: String): String {
        val startProtocolPosition = urlString.indexOf("://")
        val startIndexDomain = if (startProtocolPosition == -1) {
            0
        } else {
            startProtocolPosition + 3
        }
        val domainTerminalIndex = urlString.indexOf("/", startIndexDomain)
        val queryTerminalIndex = urlString.indexOf("#", startIndexDomain)
        val pathTerminalIndex = urlString.indexOf("?", startIndexDomain)
        // Choose the earlier of the first "/" and the first "#"; -1 means neither is present. The
        // "?" is then folded in the same way, so the domain ends at whichever delimiter comes
        // first.
        val terminalIndex = if ((domainTerminalIndex == -1) || ((queryTerminalIndex != -1) && (queryTerminalIndex < domainTerminalIndex))) {
            queryTerminalIndex
        } else {
            domainTerminalIndex
        }
        val endingIndex = if ((terminalIndex == -1) || ((pathTerminalIndex != -1) && (pathTerminalIndex < terminalIndex))) {
            pathTerminalIndex
        } else {
            terminalIndex
        }
        if (endingIndex != -1) {
            return urlString.substring(startIndexDomain, endingIndex)
        }
        return urlString.substring(startIndexDomain)
    }

    fun getDomainNameIfUrlIsCreatorUrl(urlString: String): String? {
        return if (isCreatorLiveUrl(urlString)) {
            getDomainFromUrl(urlString)
        } else {
            null
        }
    }

    private fun isCreatorSupportedZohoDC(dcSuffix: String): Boolean {
        return when (dcSuffix) {
            ".in" -> true
            ".com" -> true
            ".com.au" -> true
            ".eu" -> true
            ".jp" -> true
            ".com.cn" -> true
            else-> false
        }
    }

    private fun isSupportedCreatorServers(serverName: String, serverNameWithoutApp: Boolean): Boolean {
        return if (serverNameWithoutApp) {
            when (serverName) {
                "app" -> true
                "iapp" -> true
                "preapp" -> true
                "debugapp" -> true
                "performanceapp" -> true
                "integapp" -> true
                "qaapp" -> true
                "labapp" -> true
                else -> false
            }
        } else {
            when (serverName) {
                "creator" -> true
                "precreator" -> true
                "icreator" -> true
                "creatordebug" -> true
                "creatorperformance" -> true
                "creatorinteg" -> true
                "creatorqa" -> true
                "creatorlab" -> true
                "creatorplatform" -> true
                else -> false
            }
        }
    }

    private fun getLiveServerDomains(domain: String): List<String> {
        if (isCreatorServerDomain(domain)) {
            // limit = 3 keeps everything after the second dot in one piece, so
            // "creator.zoho.com.au" splits into creator / zoho / com.au. That lets multi-part
            // suffixes like ".com.au" be checked as one DC.
            val splittedDomain = domain.split(".", limit = 3)
            val parentDomain = splittedDomain.getOrElse(1) { return emptyList() }
            if (parentDomain == "zoho" || parentDomain == "localzoho") {
                val subDomain = splittedDomain[0]
                // A sub-domain already ending in "app" has no alternate live domains.
                if (subDomain.endsWith("app")) {
                    return emptyList()
                }
                val replacedUrls = ArrayList<String>()
                // For "creator.zoho.com" this yields "creatorapp.zoho.com" and
                // "app.zohocreator.com". Every "creator" and "zoho" in the string gets replaced,
                // not only the first.
                replacedUrls.add(domain.replace("creator", "creatorapp"))
                replacedUrls.add(domain.replace("creator", "app").replace("zoho", "zohocreator"))
                return replacedUrls
            }
        }
        return emptyList()
    }

    private fun isCreatorServerDomain(domain: String): Boolean {
        val splittedDomain = domain.split(".", limit = 3)
        if (splittedDomain.size < 3) {
            return false
        }
        val dc = "." + splittedDomain[2]
        if (!isCreatorSupportedZohoDC(dc)) {
            return false
        }
        val parentDomain = splittedDomain[1]
        when (parentDomain) {
            "zoho", "localzoho" -> {
                // On zoho and localzoho hosts, a trailing "app" is stripped before lookup, so
                // "creatorapp" is accepted as "creator".
                var childDomain = splittedDomain[0]
                if (childDomain.endsWith("app")) {
                    childDomain = childDomain.substring(0, childDomain.length - 3)
                }
                return isSupportedCreatorServers(childDomain, false)
            }
            "zohocreator", "localzohocreator" -> {
                val childDomain = splittedDomain[0]
                return isSupportedCreatorServers(childDomain, true)
            }
            else -> return false
        }
    }

    @JvmStatic
    fun isCreatorExportUrl(urlString: String): Boolean {
        // With a portal set, export URLs are matched against the current server domain instead of
        // the creatorexport hosts.
        if (portalID != 0L) {
          return isHostOfDomain(getDomainFromUrl(urlString), ZCURL.getCreatorServerURLWithoutPrefix())
        }
        return isCreatorExportHost(getDomainFromUrl(urlString))
    }

    @JvmStatic
    fun isCreatorExportUrl(url: URL): Boolean {
        if (portalID != 0L) {
            return isHostOfDomain(url.host, ZCURL.getCreatorServerURLWithoutPrefix())
        }
        return isCreatorExportHost(url.host)
    }

    private fun isHostOfDomain(host: String?, domain: String?): Boolean {
        if (host.isNullOrBlank() || domain.isNullOrBlank()) {
            return false
        }
        val hostName = host.substringAfterLast('@').substringBefore(':').lowercase()
        val domainName = domain.substringBefore(':').lowercase()
        if (hostName.isEmpty() || domainName.isEmpty()) {
            return false
        }
        // The check matches the exact host or a true subdomain. The leading dot stops
        // "evilzoho.com" from matching "zoho.com".
        return hostName == domainName || hostName.endsWith(".$domainName")
    }

    private fun isCreatorExportHost(host: String?): Boolean {
        val exportDomain = "creatorexport.zoho.com"
        // Accepts creatorexport.zoho.com, .com.au and .com.cn, along with their subdomains.
        return listOf("", ".au", ".cn").any { isHostOfDomain(host, exportDomain + it) }
    }

    // Scope: public
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getApprovalDetails(targetApplication: ZCApplication, recordId: String?, approvalId: String?, stageId: String?): ZCRecordApprovalElement {
        val url = ZCURL.getApprovalDetailsUrl(targetApplication, recordId, approvalId, stageId)
        val postResponse = NetworkUtil.postURLUsingGETMethod(url, "approvalDetailsAPI") as String
        // A null parse result becomes a ZCException carrying the request URL and API details for
        // diagnostics.
        return JSONParserKt.parseForRecordApprovalElement(postResponse) ?: throw ZCException(getResourceString().getString("an_error_has_occured"), 2, getResourceString().getString("unable_to_get") + ZOHOCreator.getURLStringForException(url.url, url.nvPair)).apply {
            setApiDetails("Get approval details", url.zcApi)
        }
    }

    // Scope: public
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun approvalActionOnRecord(targetApplication: ZCApplication, recordId: String?, approvalId: String?, stageId: String?, action: String?): ZCActionResult {
        val url = ZCURL.getApprovalActionUrl(targetApplication, recordId, approvalId, stageId, action)
        val postResponse = NetworkUtil.postURLUsingGETMethod(url, "approvalActionAPI") as String
        return JSONParserKt.parseForApprovalFunctionReturnValues(postResponse)
    }

    // Scope: public
    @Throws(ZCException::class)
    suspend fun getAuthtokenForAutomation(username: String?, currentLocation: String?, headers: List<BasicNameValuePair>?): String {
        val url = ZCURL.getAutomationAuthtokenUrl(username, currentLocation, headers)
        val postRequestResponse = NetworkUtil.postUrlHttpMethod(url, "automationAuthtokenAPI", "GET", null, true) as PostURLResponse
        val authToken = postRequestResponse.response
        // An empty response body is treated as a failure rather than returned as a token.
        if (authToken.isEmpty()) {
            throw ZCException(getResourceString().getString("an_error_has_occured"), 2, "Automation token is empty")
        }
        return authToken
    }

}
