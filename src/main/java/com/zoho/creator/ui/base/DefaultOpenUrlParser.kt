/*
 * Turns an open-URL string into a description of what the app should open. `parse` checks the URL
 * in a fixed order: mobile image download paths first, then Creator app URLs through
 * `parseIfCreatorUrl`, then Creator export or live file downloads. Anything left over becomes
 * `UnHandledUrl`. `parseIfCreatorUrl` reads owner, app and environment from the path segments and
 * hands special segment keywords to the private handlers. It reads the fragment for a component,
 * then normalizes the query and copies its zc_ display flags into the HTML tag. Per-call path
 * offsets live in an `OpenUrlParserInfoForCreator` that the handlers share.
 */
package com.zoho.creator.ui.base

import android.net.Uri
import android.text.Html
import android.util.Log
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.JSONParserKt
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.framework.utils.ZOHOCreator
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

/**
 * When a client tag is supplied, that same instance becomes the `htmlTag` of every `OpenUrlInfo`
 * this parser builds, so flags set by one URL carry over to later calls. Without one, each call
 * gets a fresh `ZCHtmlTag`.
 */
class DefaultOpenUrlParser(private val clientHtmlTag: ZCHtmlTag? = null) {

    fun parse(zcOpenUrl: ZCOpenUrl, application: ZCApplication?): OpenUrlUtil.BaseUrlInfo {
        // Unpacks the component's URL string and window type and runs the string-based overload
        // below.
        return parse(zcOpenUrl.openUrlValue, zcOpenUrl.openUrlWindowType, application)
    }

    /**
     * The first matching check decides the result type, so moving a check changes how overlapping
     * URLs are classified. For example, ".../owner/app/downloadfile" is a mobile image download
     * even though it also looks like an app path.
     */
    fun parse(openUrlStr: String, windowType: ZCOpenUrl.WindowType, application: ZCApplication?): OpenUrlUtil.BaseUrlInfo {
        val openUrl: Uri = OpenUrlUtil.fixAndParseUrl(openUrlStr)
        // Matches only a path made of exactly one segment equal to "DownloadFileFromMig.do". Any
        // prefix segment makes this check fail.
        if (openUrl.getPathSegments() != null && openUrl.getPathSegments().size == 1 && (openUrl.getPathSegments().get(0) == "DownloadFileFromMig.do")) {
            return OpenUrlUtil.MobileImageDownloadUrl(openUrlStr, windowType)
        } else {
            // Compares the last path segment with "downloadfile" using exact, case-sensitive
            // equality.
            if (openUrl.getPathSegments() != null && openUrl.getPathSegments().size > 0 && (openUrl.getPathSegments().get(openUrl.getPathSegments().size - 1) == "downloadfile")) {
                return OpenUrlUtil.MobileImageDownloadUrl(openUrlStr, windowType)
            } else {
                // A non-null result means the URL was recognised as a Creator app, section or
                // component URL. It is returned as is, and the export/live download checks are
                // skipped.
                val creatorUrlInfo = parseIfCreatorUrl(openUrlStr, windowType, application)
                if (creatorUrlInfo != null) {
                    return creatorUrlInfo
                } else {
                    if (ZOHOCreator.isCreatorExportUrl(openUrlStr) || ZOHOCreator.isCreatorLiveUrl(openUrlStr)) {
                        var openUrlObj: URL? = null
                        try {
                            // A `MalformedURLException` leaves `openUrlObj` null. The next
                            // condition treats null as passing, so the download check still runs
                            // on the raw string.
                            openUrlObj = URL(openUrlStr)
                        } catch (e: MalformedURLException) {
                            Log.e("ZCBaseUtil", "Error while constructing url object in the Open Url")
                        }
                        if (openUrlObj == null || ZOHOCreator.isCreatorExportUrl(openUrlObj) || ZOHOCreator.isCreatorLiveUrl(openUrlStr)) {
                            // Plain substring test: "download" anywhere in the string, including
                            // the query, qualifies.
                            if (openUrlStr.contains("download")) {
                                val creatorFileDownloadUrlPair = JSONParserKt.getCreatorFileDownloadUrlPair(openUrlStr, null)
                                if (creatorFileDownloadUrlPair != null) {
                                    // The file path is read from the `filepath` query parameter of
                                    // the URL string built from the pair, not from the original
                                    // string.
                                    val downloadedFile: String? = Uri.parse(creatorFileDownloadUrlPair.toURLString()).getQueryParameter("filepath")
                                    if (downloadedFile != null) {
                                        // Drops the first character of the file path, so
                                        // "/img/a.png" becomes "img/a.png". The headers from the
                                        // pair travel with the result.
                                        return OpenUrlUtil.ImageDownloadUrl(creatorFileDownloadUrlPair.toURLString(), windowType, downloadedFile.substring(1), creatorFileDownloadUrlPair.headers)
                                    }
                                }
                            }
                        }
                    }
                    // Reached for every URL that matched none of the cases above, including
                    // download URLs whose pair or `filepath` was null.
                    return OpenUrlUtil.UnHandledUrl(openUrlStr, windowType)
                }
            }
        }
    }

    /**
     * Returns null when the URL is not recognised as a section or component. It also returns null
     * when a logged-in user's URL has a host that is not a Creator live URL, so `parse` can try
     * other handling.
     */
    fun parseIfCreatorUrl(url: String, windowType: ZCOpenUrl.WindowType, application: ZCApplication?): OpenUrlUtil.OpenUrlInfo? {
        val openUrlInfo = OpenUrlUtil.OpenUrlInfo(url, windowType)
        // zc_NextUrl is moved into `zcNextUrlInfo` and cut from the query before anything else
        // reads it. All later query handling in this method works on the rebuilt Uri.
        val openUrl: Uri = convertRequiredQueryParamsToObjectAndGetNewUri(OpenUrlUtil.fixAndParseUrl(url), openUrlInfo)
        openUrlInfo.setScheme(openUrl.getScheme())
        openUrlInfo.host = openUrl.getAuthority()
        openUrlInfo.windowType = windowType
        openUrlInfo.htmlTag = if (this.clientHtmlTag != null) this.clientHtmlTag else ZCHtmlTag()
        // For logged-in users, host-less (relative) URLs always continue. URLs with a host
        // continue only if they are Creator live URLs.
        if (ZOHOUser.isUserLoggedIn()) {
            val authority = openUrlInfo.host
            if (!(authority.isNullOrEmpty())) {
                if (!ZOHOCreator.isCreatorLiveUrl(openUrl.toString())) {
                    return null
                }
            }
        }
        // A non-zero `portalID` puts the parser in portal mode, which changes the owner name and
        // the bare-section rule further down.
        val isPortal = ZOHOCreator.portalID != 0L
        val authority = openUrlInfo.host
        // Null when not in portal mode or there is no host. Otherwise true when the host contains
        // neither ".zohocreator." nor ".localzohocreator.", and false when it contains either.
        val isCustomDomain: Boolean? = if (isPortal && authority != null) {
            !authority.contains(".zohocreator.")
                    && !authority.contains(".localzohocreator.")
        } else {
            null
        }
        // Holds the app-name index and the environment length offset. Every later path check and
        // every handler reads this state, so it must be filled in before they run.
        val creatorInfo = OpenUrlParserInfoForCreator()
        var isSectionUrl = false
        if (openUrl.getPathSegments() != null && openUrl.getPathSegments().size != 0) {
            openUrlInfo.appOwnerName = openUrl.getPathSegments().get(0)
            // A URL counts as an environment URL only with at least three segments and
            // "environment" as segment 1. For example, [owner, environment, development, app]
            // gives app index 3 and an offset of 2; [owner, app] gives index 1 and an offset of 0.
            if (openUrl.getPathSegments().size < 3 || openUrl.getPathSegments().get(1) != "environment") {
                creatorInfo.appLinkNameIndex = 1
                creatorInfo.setEnvironmentUrl(false)
                openUrlInfo.environment = ZCEnvironment.PRODUCTION
            } else {
                creatorInfo.appLinkNameIndex = 3
                creatorInfo.setEnvironmentUrl(true)
                openUrlInfo.environment = OpenUrlUtil.getEnvironmentEnumFromStringInUrl(openUrl.getPathSegments().get(2))
            }
            // With only an owner segment, `appLinkName` is left unset.
            if (openUrl.getPathSegments().size > creatorInfo.appLinkNameIndex) {
                openUrlInfo.appLinkName = openUrl.getPathSegments().get(creatorInfo.appLinkNameIndex)
            }
            // In portal mode on a Creator host, `portalSharedBy` replaces the owner taken from the
            // path when it is non-null.
            if (ZOHOCreator.portalID != 0L && (openUrlInfo.host?.contains("zohocreator.") == true)) {
                openUrlInfo.appOwnerName = ZOHOCreator.portalSharedBy ?: openUrlInfo.appOwnerName
            }
            // Stored still percent-encoded. Handlers and later steps may overwrite this.
            openUrlInfo.queryString = openUrl.getEncodedQuery()
            // Export layout puts "export" first and the owner second. For example, [export, owner,
            // app, pdf, report] gives app index 2, export type "pdf" and report "report". [export,
            // owner, environment, dev, app, csv, report] moves the index to 4 with an offset of 2.
            if (openUrl.getPathSegments().get(0) == "export" && openUrl.getPathSegments().size >= 5) {
                creatorInfo.appLinkNameIndex = 2
                creatorInfo.setEnvironmentUrl(false)
                openUrlInfo.environment = ZCEnvironment.PRODUCTION
                if (openUrl.getPathSegments().get(2) == "environment" && openUrl.getPathSegments().size >= 7) {
                    creatorInfo.appLinkNameIndex = 4
                    creatorInfo.setEnvironmentUrl(true)
                    openUrlInfo.environment = OpenUrlUtil.getEnvironmentEnumFromStringInUrl(openUrl.getPathSegments().get(3))
                }
                // Requires five segments, or seven for environment exports, so that the type
                // segment and the component segment after it both exist.
                if (openUrl.getPathSegments().size >= creatorInfo.extraLenCheckIfEnvUrl + 5) {
                    when (openUrl.getPathSegments().get(creatorInfo.appLinkNameIndex + 1)) {
                        "csv", "pdf", "xls", "print" -> {
                            // Owner comes from segment 1 here, replacing "export", which was read
                            // as the owner earlier.
                            openUrlInfo.appOwnerName = openUrl.getPathSegments().get(1)
                            openUrlInfo.appLinkName = openUrl.getPathSegments().get(creatorInfo.appLinkNameIndex)
                            openUrlInfo.componentLinkName = openUrl.getPathSegments().get(creatorInfo.appLinkNameIndex + 2)
                            openUrlInfo.componentType = ZCComponentType.REPORT
                            openUrlInfo.componentAction = OpenUrlUtil.ComponentAction.EXPORT
                            openUrlInfo.exportAction = openUrl.getPathSegments().get(creatorInfo.appLinkNameIndex + 1)
                            openUrlInfo.fileName = openUrl.getQueryParameter("zc_FileName")
                            openUrlInfo.pdfOrientation = openUrl.getQueryParameter("zc_PdfOrientation")
                            openUrlInfo.pdfSize = openUrl.getQueryParameter("zc_PdfSize")
                            // Strips the three export parameters from the encoded query. A
                            // parameter is removed only when the re-encoded value matches its text
                            // in the URL exactly; otherwise it stays in the query.
                            openUrlInfo.queryString = openUrl.getEncodedQuery()?.let { removeParamInQueryAndGetRemainingQuery(removeParamInQueryAndGetRemainingQuery(removeParamInQueryAndGetRemainingQuery(it, "zc_FileName", openUrlInfo.fileName), "zc_PdfOrientation", openUrlInfo.pdfOrientation), "zc_PdfSize", openUrlInfo.pdfSize) }
                            isSectionUrl = true
                        }
                    }
                }
            }
            // Looks at the segment right after the app name. The size check guarantees that index
            // exists: 3 segments normally, 5 for environment URLs. It is skipped once an export
            // URL has matched.
            if (!isSectionUrl && openUrl.getPathSegments().size >= creatorInfo.extraLenCheckIfEnvUrl + 3) {
                // Lowercased with `Locale.US`, so "Form-Perma" and "form-perma" match the same
                // branch. Each handler returns false when the path is too short, which leaves the
                // URL unclaimed.
                isSectionUrl = when (val urlType = openUrl.getPathSegments().get(creatorInfo.appLinkNameIndex + 1).lowercase(Locale.US)) {
                    "form-embed", "form-perma", "report-embed", "report-perma", "page-embed", "page-perma", "view-embed", "view-perma" -> {
                        this.handlePermaOrEmbedUrls(openUrl, urlType, openUrl.getPathSegments(), openUrlInfo, creatorInfo)
                    }
                    "record-pdf", "record-print" -> {
                        this.handleRecordPrintOrPdfUrl(openUrl, urlType, openUrl.getPathSegments(), openUrlInfo, creatorInfo)
                    }
                    "record-summary" -> {
                        this.handleRecordSummaryUrl(openUrl, openUrl.getPathSegments(), openUrlInfo, creatorInfo)
                    }
                    else -> false
                }
            }
            // Here the keyword sits two segments after the app name, as in [owner, app, form,
            // record-edit, report, id]. The handler itself needs six segments.
            if (!isSectionUrl && openUrl.getPathSegments().size >= creatorInfo.extraLenCheckIfEnvUrl + 4) {
                isSectionUrl = when (openUrl.getPathSegments().get(creatorInfo.appLinkNameIndex + 2).lowercase(Locale.US)) {
                    "record-edit" -> {
                        this.handleRecordEditUrl(openUrl, openUrl.getPathSegments(), openUrlInfo, creatorInfo)
                    }
                    else -> false
                }
            }
        } else {
            // With no path segments, owner, app and environment come from the given application.
            // They fall back to empty strings and PRODUCTION when it is null.
            openUrlInfo.appOwnerName = application?.appOwner ?: ""
            openUrlInfo.appLinkName = application?.appLinkName ?: ""
            openUrlInfo.environment = application?.currentEnvironment ?: ZCEnvironment.PRODUCTION
            openUrlInfo.queryString = openUrl.getEncodedQuery()
            isSectionUrl = false
        }
        if (!isSectionUrl) {
            val fragment: String? = openUrl.getFragment()
            // With no fragment, a URL is a bare app/section link when its path is exactly
            // owner/app, as in [owner, app], or four segments for environment URLs. On a portal
            // custom domain, the path must be empty instead.
            if ((fragment.isNullOrEmpty()) && (if (isPortal && isCustomDomain == true) openUrl.getPathSegments().size == 0 else openUrl.getPathSegments().size == creatorInfo.extraLenCheckIfEnvUrl + 2)) {
                isSectionUrl = true
            }
            if (fragment != null) {
                // A fragment such as "Form:add_item" splits into a kind and a name. Only the first
                // two parts are read, so "a:b:c" keeps "b" as the component link name.
                val splitFragment: List<String> = fragment.split(":")
                if (splitFragment.size > 1) {
                    openUrlInfo.let {
                        it.componentLinkName = splitFragment.get(1)
                        val valueQuery = splitFragment.get(0).lowercase(Locale.US)
                        isSectionUrl = true
                        it.componentType = when (valueQuery) {
                            "approvals" -> {
                                // The approvals target is mapped to fixed link names; an unknown
                                // approvals target unmarks the URL.
                                when (splitFragment.get(1).lowercase(Locale.US)) {
                                    "pending" -> {
                                        it.componentLinkName = "zc_pending"
                                        ZCComponentType.APPROVALS_PENDING
                                    }
                                    "completed" -> {
                                        it.componentLinkName = "zc_completed"
                                        ZCComponentType.APPROVALS_COMPLETED
                                    }
                                    else -> {
                                        isSectionUrl = false
                                        ZCComponentType.UNKNOWN
                                    }
                                }
                            }
                            "form" -> {
                                ZCComponentType.FORM
                            }
                            "report" -> {
                                ZCComponentType.REPORT
                            }
                            "page" -> {
                                ZCComponentType.ZML_PAGE
                            }
                            "script" -> {
                                // The whole fragment is scanned for a script call. The URL stays
                                // marked as a section even though no component type is known and
                                // no action may have matched.
                                handleScriptActionURL(openUrlInfo, fragment)
                                ZCComponentType.UNKNOWN
                            }
                            "view" -> {
                                ZCComponentType.UNKNOWN
                            }
                            else -> {
                                // Unknown kinds unmark the URL, but `componentLinkName` keeps the
                                // value set just above.
                                isSectionUrl = false
                                ZCComponentType.UNKNOWN
                            }
                        }
                    }
                } else {
                    // A fragment with no colon names a section directly, so "Dashboard" becomes
                    // the component link name. An empty but present fragment gives an empty name.
                    isSectionUrl = true
                    openUrlInfo.isSectionUrl = true
                    openUrlInfo.componentLinkName = splitFragment.get(0)
                }
            }
        }
        if (isSectionUrl) {
            // A null query is treated as an empty string.
            var queryString = openUrlInfo.queryString ?: ""
            if (queryString.isNotEmpty()) {
                // Only for forms, "<" and ">" are swapped for placeholder tokens, so the
                // `Html.fromHtml` call below cannot read them as markup.
                if (openUrlInfo.componentType == ZCComponentType.FORM && (queryString.contains("<") || queryString.contains(">"))) {
                    queryString = queryString.replace("<", ":zoho-ampersand:lt;").replace(">", ":zoho-ampersand:gt;")
                }
                // HTML-escaped ampersands are decoded, except when the query contains "&dd". In
                // that case the "&amp;" text is left in place.
                if (!queryString.contains("&dd") && queryString.contains("&amp;")) {
                    // `Html.fromHtml` also decodes any other entities and drops any tags in the
                    // string, not just "&amp;".
                    queryString = Html.fromHtml(queryString).toString()
                }
                // A popup-window parameter in the query overrides the window type given by the
                // caller.
                if (ZCBaseUtil.isQueryHasPopupWindowParam(queryString)) {
                    openUrlInfo.windowType = ZCOpenUrl.WindowType.POPUP_WINDOW
                }
                openUrlInfo.queryString = queryString
                // Both markers present, which is the shape `handleRecordEditUrl` builds, flag the
                // URL as a record edit.
                if (queryString.contains("recLinkID=") && queryString.contains("viewLinkName=")) {
                    openUrlInfo.isRecordEditUrl = true
                }
            }
            // Assigned again so a null query becomes "". `parseQueryParamsToModel` returns early
            // on null.
            openUrlInfo.queryString = queryString
            // Must run after the query normalization above, because it strips parameters from the
            // stored query text.
            parseQueryParamsToModel(openUrl, openUrlInfo)
            return openUrlInfo
        }
        return null
    }

    /**
     * Needs owner/app/type/name, as in [owner, app, form-perma, order]. That example gives loading
     * type 2, FORM and component "order"; environment URLs need two more segments.
     */
    private fun handlePermaOrEmbedUrls(openUrl: Uri, urlType: String, pathSegments: List<String>, openUrlInfo: OpenUrlUtil.OpenUrlInfo, creatorInfo: OpenUrlParserInfoForCreator): Boolean {
        if (pathSegments.size < creatorInfo.extraLenCheckIfEnvUrl + 4) {
            return false
        }
        // 2 for perma links, 3 for embedded components
        if (urlType.endsWith("-perma")) {
            openUrlInfo.componentLoadingType = 2
        } else if (urlType.endsWith("-embed")) {
            openUrlInfo.componentLoadingType = 3
        }
        openUrlInfo.componentType = when {
            urlType.startsWith("report-") -> ZCComponentType.REPORT
            urlType.startsWith("page-") -> ZCComponentType.ZML_PAGE
            urlType.startsWith("form-") -> ZCComponentType.FORM
            // View URLs get no component type of their own, the same as an unrecognised prefix.
            urlType.startsWith("view-") -> ZCComponentType.UNKNOWN
            else -> ZCComponentType.UNKNOWN
        }
        openUrlInfo.componentLinkName = pathSegments.get(creatorInfo.appLinkNameIndex + 2)
        return true
    }

    /**
     * For [owner, app, record-summary, report, 1234], the report is "report". The query string is
     * replaced by the record segment "1234", so any real query is dropped.
     */
    private fun handleRecordSummaryUrl(openUrl: Uri, pathSegments: List<String>, openUrlInfo: OpenUrlUtil.OpenUrlInfo, creatorInfo: OpenUrlParserInfoForCreator): Boolean {
        if (pathSegments.size < creatorInfo.extraLenCheckIfEnvUrl + 5) {
            return false
        }
        openUrlInfo.componentAction = OpenUrlUtil.ComponentAction.RECORD_SUMMARY
        openUrlInfo.componentLinkName = pathSegments.get(creatorInfo.appLinkNameIndex + 2)
        openUrlInfo.componentType = ZCComponentType.REPORT
        openUrlInfo.queryString = pathSegments.get(creatorInfo.appLinkNameIndex + 3)
        return true
    }

    /**
     * For [owner, app, form, record-edit, report, 1234], the form is "form". The query becomes
     * "viewLinkName=report&recLinkID=1234&" followed by the URL's encoded query.
     */
    private fun handleRecordEditUrl(openUrl: Uri, pathSegments: List<String>, openUrlInfo: OpenUrlUtil.OpenUrlInfo, creatorInfo: OpenUrlParserInfoForCreator): Boolean {
        if (pathSegments.size < creatorInfo.extraLenCheckIfEnvUrl + 6) {
            return false
        }
        openUrlInfo.componentLinkName = pathSegments.get(creatorInfo.appLinkNameIndex + 1)
        openUrlInfo.componentType = ZCComponentType.FORM
        openUrlInfo.queryString = "viewLinkName=" + pathSegments.get(creatorInfo.appLinkNameIndex + 3) + "&recLinkID=" + pathSegments.get(creatorInfo.appLinkNameIndex + 4) + "&" + openUrl.getEncodedQuery()
        return true
    }

    /**
     * For [owner, app, record-pdf, report, 1234, invoice], the action is REPORT_PDF, the query is
     * "1234" and the file name is "invoice.pdf".
     */
    private fun handleRecordPrintOrPdfUrl(openUrl: Uri, urlType: String, pathSegments: List<String>, openUrlInfo: OpenUrlUtil.OpenUrlInfo, creatorInfo: OpenUrlParserInfoForCreator): Boolean {
        if (pathSegments.size < creatorInfo.extraLenCheckIfEnvUrl + 5) {
            return false
        }
        if (urlType == "record-pdf") {
            openUrlInfo.componentAction = OpenUrlUtil.ComponentAction.REPORT_PDF
        } else if (urlType == "record-print") {
            openUrlInfo.componentAction = OpenUrlUtil.ComponentAction.REPORT_PRINT
        }
        openUrlInfo.componentLinkName = pathSegments.get(creatorInfo.appLinkNameIndex + 2)
        openUrlInfo.componentType = ZCComponentType.REPORT
        openUrlInfo.queryString = pathSegments.get(creatorInfo.appLinkNameIndex + 3)
        // The file-name segment is optional; it is read only when the path is longer than the
        // required five (or seven) segments.
        if (pathSegments.size > creatorInfo.extraLenCheckIfEnvUrl + 5) {
            openUrlInfo.fileName = pathSegments.get(creatorInfo.appLinkNameIndex + 4)
            // The check is case-sensitive, so a name ending in ".PDF" still gets ".pdf" appended.
            // Names already ending in ".pdf" are left unchanged.
            if (urlType == "record-pdf" && !openUrlInfo.fileName.isNullOrEmpty() && (openUrlInfo.fileName?.endsWith(".pdf") != true)) {
                openUrlInfo.fileName += ".pdf"
            }
        }
        return true
    }

    /**
     * Opaque URIs, such as those with a scheme but no "//", are returned unchanged because
     * Android's query accessors throw on them.
     */
    private fun convertRequiredQueryParamsToObjectAndGetNewUri(openUrl: Uri, openUrlInfo: OpenUrlUtil.OpenUrlInfo): Uri {
        if (openUrl.isOpaque) {
            return openUrl
        } else {
            var encodedQuery: String? = openUrl.getEncodedQuery()
            openUrlInfo.zcNextUrlInfo = openUrl.getQueryParameter("zc_NextUrl")
            if (openUrlInfo.zcNextUrlInfo != null) {
                encodedQuery = encodedQuery ?: ""
                val openUrlBuilder: Uri.Builder = openUrl.buildUpon()
                openUrlBuilder.clearQuery()
                // The search text depends on position. In "a=1&zc_NextUrl=x", "&zc_NextUrl=x" is
                // removed, leaving "a=1". In "zc_NextUrl=x&a=1", "zc_NextUrl=x" is removed,
                // leaving "&a=1" with a leading ampersand.
                val zc_NextUrl_QueryValue = if (encodedQuery.startsWith("zc_NextUrl=")) "zc_NextUrl=" + Uri.encode(openUrlInfo.zcNextUrlInfo) else "&zc_NextUrl=" + Uri.encode(openUrlInfo.zcNextUrlInfo)
                encodedQuery = (encodedQuery.replace(zc_NextUrl_QueryValue, ""))
                openUrlBuilder.encodedQuery(encodedQuery)
                return openUrlBuilder.build()
            }
        }
        return openUrl
    }

    /**
     * Per-call path layout state shared by `parseIfCreatorUrl` and its handlers. A new instance is
     * created on each call.
     */
    private class OpenUrlParserInfoForCreator {
        /**
         * Index of the app link name segment: 1 for plain paths, 3 for environment paths, 2 for
         * exports and 4 for environment exports.
         */
        var appLinkNameIndex: Int = 0
        /**
         * Added to every minimum path length check, so one set of thresholds works for both plain
         * and environment layouts.
         */
        var extraLenCheckIfEnvUrl: Int = 0
            private set

        // Environment URLs carry two extra path segments ("environment/<name>")
        fun setEnvironmentUrl(environmentUrl: Boolean) {
            this.extraLenCheckIfEnvUrl = if (environmentUrl) 2 else 0
        }

    }

    /**
     * Removes every occurrence of "name=encodedValue", with a leading "&" unless the query starts
     * with the name. A null value returns the query unchanged. For example, "a=1&zc_PdfSize=A4"
     * with "A4" becomes "a=1".
     */
    private fun removeParamInQueryAndGetRemainingQuery(queryString: String, paramName: String, paramValue: String?): String {
        if (paramValue == null) {
            return queryString
        }
        var newQuery: String = queryString
        val queryValue = if (newQuery.startsWith("$paramName=")) "$paramName=${Uri.encode(paramValue)}" else "&$paramName=${Uri.encode(paramValue)}"
        newQuery = newQuery.replace(queryValue, "")
        return newQuery
    }

    /**
     * Branches are tested top to bottom, and the first whose text appears anywhere in the fragment
     * sets `scriptAction`. For example, "script:page.refresh" gives PAGE_REFRESH. Returns true
     * only when some action was set.
     */
    private fun handleScriptActionURL(openUrlInfo: OpenUrlUtil.OpenUrlInfo, fragment: String): Boolean {
        openUrlInfo.apply {
            when {
                fragment.contains("page.back") -> scriptAction = OpenUrlUtil.ScriptAction.PAGE_BACK
                fragment.contains("page.parent.back") -> scriptAction = OpenUrlUtil.ScriptAction.PAGE_PARENT_BACK
                fragment.contains("page.close") -> scriptAction = OpenUrlUtil.ScriptAction.PAGE_CLOSE
                fragment.contains("page.parent.close") -> scriptAction = OpenUrlUtil.ScriptAction.PAGE_PARENT_CLOSE
                fragment.contains("dialog.close") -> scriptAction = OpenUrlUtil.ScriptAction.DIALOG_CLOSE
                fragment.contains("page.refresh") -> scriptAction = OpenUrlUtil.ScriptAction.PAGE_REFRESH
                fragment.contains("page.parent.refresh") -> scriptAction = OpenUrlUtil.ScriptAction.PAGE_PARENT_REFRESH
                fragment.contains("page.reload") -> scriptAction = OpenUrlUtil.ScriptAction.PAGE_RELOAD
                fragment.contains("page.parent.reload") -> scriptAction = OpenUrlUtil.ScriptAction.PAGE_PARENT_RELOAD
                fragment.contains("page.open(") -> {
                    // Arguments are read from `openUrlInfo.openUrlString` rather than the
                    // fragment. The offset 10 is the length of "page.open(", and the arguments run
                    // up to the first ")".
                    var pageOpenStrParams = openUrlString.substring(openUrlString.indexOf("page.open(") + 10)
                    var windowForPageOpen = ZCOpenUrl.WindowType.SAME_WINDOW
                    var pageOpenUrlString = pageOpenStrParams.substring(0, pageOpenStrParams.indexOf(")"))
                    if (pageOpenUrlString.contains(",")) {
                        val splitPageOpenUrlStrParams = pageOpenUrlString.split(",".toRegex())
                        pageOpenUrlString = splitPageOpenUrlStrParams.get(0)
                        // For "page.open(target,new)", the URL becomes "target" and the window is
                        // NEW_WINDOW. Without a second argument containing "new" or "popup", the
                        // window stays SAME_WINDOW.
                        if (splitPageOpenUrlStrParams.get(1).contains("new") || splitPageOpenUrlStrParams.get(1).contains("popup")) {
                            windowForPageOpen = ZCOpenUrl.WindowType.NEW_WINDOW
                        }
                    }
                    scriptActionURL = ZCOpenUrl(pageOpenUrlString, windowForPageOpen)
                    scriptAction = OpenUrlUtil.ScriptAction.PAGE_OPEN_URL
                }
            }
        }
        return openUrlInfo.scriptAction != null
    }

    /**
     * The value is read decoded from the Uri, then removed from the builder by matching
     * "name=encodedValue", with a leading "&" unless it is first. A leftover leading "&" is
     * trimmed. Returns null, leaving the builder untouched, when the Uri lacks the parameter.
     */
    private fun getQueryParamValueAndRemove(url: Uri, queryInStrBuilder: StringBuilder, queryParamName: String): String? {
        val queryParamValue = url.getQueryParameter(queryParamName) ?: return null
        val query = if (queryInStrBuilder.startsWith("$queryParamName=")) "$queryParamName=${Uri.encode(queryParamValue)}" else "&$queryParamName=${Uri.encode(queryParamValue)}"
        val queryIndex = queryInStrBuilder.indexOf(query)
        if (queryIndex >= 0) {
            queryInStrBuilder.replace(queryIndex, queryIndex + query.length, "")
        }
        if (queryInStrBuilder.startsWith("&")) {
            queryInStrBuilder.replace(0, 1, "")
        }
        return queryParamValue
    }

    /**
     * Removes the parameter the same way as `getQueryParamValueAndRemove`. Only "false" and "0"
     * give false; any other value, including an empty one, gives true. A missing parameter gives
     * null, so callers keep their current setting.
     */
    private fun getBooleanQueryParamValueAndRemove(url: Uri, queryInStrBuilder: StringBuilder, queryParamName: String): Boolean? {
        val paramValue = url.getQueryParameter(queryParamName) ?: return null
        var searchQuery = "$queryParamName="
        searchQuery = if (queryInStrBuilder.startsWith(searchQuery)) "$queryParamName=${Uri.encode(paramValue)}" else "&$queryParamName=${Uri.encode(paramValue)}"
        val queryIndex = queryInStrBuilder.indexOf(searchQuery)
        if (queryIndex >= 0) {
            queryInStrBuilder.replace(queryIndex, queryIndex + (searchQuery.length), "")
        }
        if (queryInStrBuilder.startsWith("&")) {
            queryInStrBuilder.replace(0, 1, "")
        }
        return !(paramValue == "false" || paramValue == "0")
    }

    /**
     * `htmlTag` is assigned in `parseIfCreatorUrl` before this runs, which the non-null assertion
     * relies on.
     */
    private fun parseQueryParamsToModel(openUrl: Uri, openUrlInfo: OpenUrlUtil.OpenUrlInfo) {
        val htmlTag = openUrlInfo.htmlTag!!
        val queryStr = openUrlInfo.queryString ?: return
        val queryInStrBuilder = StringBuilder(queryStr)
        // Values come from the Uri's query, while removal works on the stored query text. When a
        // handler replaced that text, a parameter can still be applied without anything being
        // removed.
        val zcOpenUrlIn: String? = getQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_OpenUrlIn")
        val zcNextUrl: String? = getQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_NextUrl")

        // Each tag field keeps its existing value when its parameter is absent, so a reused client
        // tag keeps earlier settings.
        htmlTag.nextUrl = zcNextUrl ?: htmlTag.nextUrl
        htmlTag.nextUrlWindowType = if (zcOpenUrlIn != null) JSONParserNew.parseOpenUrlWindowType(zcOpenUrlIn) else htmlTag.nextUrlWindowType

        htmlTag.hasTitle = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_Header") ?: htmlTag.hasTitle
        // Read after zc_Header, so zc_MobileViewTitle wins when both are present.
        htmlTag.hasTitle = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewTitle") ?: htmlTag.hasTitle

        if (openUrlInfo.componentType == ZCComponentType.FORM) {
            // Form-only parameters are read but not removed from the remaining query.
            htmlTag.successMessage = openUrl.getQueryParameter("zc_SuccMsg") ?: htmlTag.successMessage
            htmlTag.submitBtnName = openUrl.getQueryParameter("zc_SubmitVal") ?: htmlTag.submitBtnName
            htmlTag.resetBtnName = openUrl.getQueryParameter("zc_ResetVal") ?: htmlTag.resetBtnName
        }

        if (openUrlInfo.componentType == ZCComponentType.REPORT || openUrlInfo.componentType == ZCComponentType.UNKNOWN) {
            htmlTag.isAddRecordAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_AddRec") ?: htmlTag.isAddRecordAllowed
            htmlTag.isEditRecordAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_EditRec") ?: htmlTag.isEditRecordAllowed
            htmlTag.isDeleteRecordAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_DelRec") ?: htmlTag.isDeleteRecordAllowed
            htmlTag.isDuplicateRecordAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_DuplRec") ?: htmlTag.isDuplicateRecordAllowed
            htmlTag.isSearchAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_Search") ?: htmlTag.isSearchAllowed
            htmlTag.isPrintAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_Print") ?: htmlTag.isPrintAllowed
            htmlTag.isRecordExportAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_Export") ?: htmlTag.isRecordExportAllowed
            htmlTag.isShowRecordsCount = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_Footer") ?: htmlTag.isShowRecordsCount

            htmlTag.isHeaderMenuAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewHeaderMenu") ?: htmlTag.isHeaderMenuAllowed
            htmlTag.isFooterMenuAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewFooterMenu") ?: htmlTag.isFooterMenuAllowed
            // The mobile-view variants here and below run after the general ones, so for search,
            // add, export and record count the mobile value wins when both are given.
            htmlTag.isSearchAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewSearch") ?: htmlTag.isSearchAllowed
            htmlTag.isGroupByAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewGroup") ?: htmlTag.isGroupByAllowed
            htmlTag.isSortAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewSort") ?: htmlTag.isSortAllowed
            htmlTag.isAutoFilterAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewAutoFilter") ?: htmlTag.isAutoFilterAllowed
            htmlTag.isCustomFilterAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewCustomFilter") ?: htmlTag.isCustomFilterAllowed

            htmlTag.isAddRecordAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewAddRec") ?: htmlTag.isAddRecordAllowed
            htmlTag.isBulkDeleteAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewDelBulkRec") ?: htmlTag.isBulkDeleteAllowed
            htmlTag.isBulkDuplicateAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewDuplBulkRec") ?: htmlTag.isBulkDuplicateAllowed
            htmlTag.isBulkEditAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewEditBulkRec") ?: htmlTag.isBulkEditAllowed
            htmlTag.isRecordExportAllowed = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewExport") ?: htmlTag.isRecordExportAllowed
            htmlTag.isShowRecordsCount = getBooleanQueryParamValueAndRemove(openUrl, queryInStrBuilder, "zc_MobileViewRecCount") ?: htmlTag.isShowRecordsCount
        }
        // Whatever parameters were not consumed become the component's query string.
        openUrlInfo.queryString = queryInStrBuilder.toString()
    }
}
