/*
 * Builds URLPair request descriptions for report endpoints without sending anything. Each function
 * joins a server base URL with the app owner, app link name and report link name into a path and
 * fills a list of name-value params. Most also attach the app's default headers, and some attach a
 * ZCAPI label. Param lists start from owner params, default params or just the auth token. They
 * then gain endpoint fields and, for some calls, locale, device type, per-app language and
 * version. Record fetches use /mobileapi/v2 paths, while comments, files, actions and filters use
 * /api/v2.
 */
package com.zoho.creator.framework.api

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.model.conversation.ZCCommentFetchType
import com.zoho.creator.framework.model.conversation.ZCCommentsUrlParams
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZCAPI
import com.zoho.creator.framework.utils.ZCURL
import com.zoho.creator.framework.utils.ZCURLNew
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil

/**
 * Holds no state of its own; calls are made as ReportAPI.V2.name(...).
 */
object ReportAPI {

/**
 * Functions that send locale, device type, language or version read ZOHOCreator's global settings
 * at call time, so a change there shows up in the next URL built.
 */
object V2 {

    /**
     * Builds the record-list URL ending in /viewrecords. Its params are owner params followed by
     * subform splitting, zml, locale, device type, optional language, calendar formatting and
     * version, in that order.
     */
    fun viewURL(zcApp: ZCApplication, viewLinkName: String): URLPair {
        // The app owner must not be null here; this throws if it is, whereas the other builders
        // pass a possibly null owner straight into the URL.
        val appOwner = zcApp.appOwner!!
        val linkName = zcApp.appLinkName
        val apiName = "Load Report"
        val zcapi = ZCAPI(apiName, linkName, appOwner, ZCComponentType.REPORT, viewLinkName, null)
        val headerList = ZCURLNew.getDefaultHeaders(zcApp)
        val params = ZCURL.getParamsWithOwner(appOwner)
        params.add(BasicNameValuePair("splitsubformvalue", "true"))
        params.add(BasicNameValuePair("zml", "true"))
        // The locale is sent as language and country joined by an underscore, for example "en_US";
        // with no country it ends in a bare underscore, as in "en_".
        params.add(BasicNameValuePair("zc_locale",
                ZOHOCreator.deviceLocale.getLanguage() + "_" + ZOHOCreator.deviceLocale.getCountry()))
        // The device type is sent in its toString form.
        params.add(BasicNameValuePair("deviceType", ZOHOCreator.deviceType.toString()))
        // zc_language is added only when a language has been chosen for this app, keyed as
        // "<linkName>_<owner>", for example "sales_jdoe".
        if (ZOHOCreator.userSelectedLanguageForApplicationHashMap.get("$linkName" + "_" + appOwner) != null) {
            // The map is read again for the value, which is sent in its toString form.
            params.add(BasicNameValuePair("zc_language",
                    ZOHOCreator.userSelectedLanguageForApplicationHashMap[linkName + "_" + appOwner].toString()))
        }
        params.add(BasicNameValuePair("newCalendarFormatting", "true"))
        // The V2 API flag selects zcversion 2.2; otherwise 2.0 is sent. The print builder below
        // sends 2.1 and sends nothing when the flag is off.
        if (ZOHOCreator.isV2API) {
            params.add(BasicNameValuePair("zcversion", "2.2"))
        } else {
            params.add(BasicNameValuePair("zcversion", "2.0"))
        }
        // For owner "owner1", app "sales" and view "Orders", the path after the server URL is
        // "/mobileapi/v2/owner1/sales/view/Orders/viewrecords".
        val url = ZCURL.getCreatorServerURL() +
                "/mobileapi/v2/" + appOwner + "/" + linkName + "/view/" + viewLinkName + "/viewrecords"

        return URLPair(url, params, zcapi, headerList)
    }

    /**
     * Builds the /getrelatedrecords URL with owner params, locale, device type and optional
     * language only; unlike viewURL it sends no zml, calendar or version flags.
     */
    fun relatedViewUrl(zcApp: ZCApplication, viewLinkName: String): URLPair {
        val appOwner = zcApp.appOwner
        val linkName = zcApp.appLinkName
        val apiName = "Related View"
        val zcapi = ZCAPI(apiName, linkName, appOwner, ZCComponentType.REPORT, viewLinkName, null)
        val params = ZCURL.getParamsWithOwner(appOwner)
        params.add(BasicNameValuePair("zc_locale",
                ZOHOCreator.deviceLocale.getLanguage() + "_" + ZOHOCreator.deviceLocale.getCountry()))
        params.add(BasicNameValuePair("deviceType", ZOHOCreator.deviceType.toString()))
        if (ZOHOCreator.userSelectedLanguageForApplicationHashMap.get("$linkName" + "_" + appOwner) != null) {
            params.add(BasicNameValuePair("zc_language",
                    ZOHOCreator.userSelectedLanguageForApplicationHashMap[linkName + "_" + appOwner].toString()))
        }

        val url = ZCURL.getCreatorServerURL() +
                "/mobileapi/v2/" + appOwner + "/" + linkName + "/view/" + viewLinkName + "/getrelatedrecords"

        return URLPair(url, params, zcapi, ZCURLNew.getDefaultHeaders(zcApp))
    }

    /**
     * Builds the /decrypt URL for one field of one record, sending the column name as labelName;
     * no ZCAPI label is attached.
     */
    fun decryptedFieldValueURL(zcApp: ZCApplication, viewLinkName: String, recLinkId: String, columnName: String): URLPair {
        val appOwner = zcApp.appOwner
        val appLinkName = zcApp.appLinkName
        // A fresh list is filled from the default params so that adding the label and record id
        // leaves the defaults untouched.
        val params = java.util.ArrayList<BasicNameValuePair>()
        params.addAll(ZCURL.getDefaultParams())
        params.add(BasicNameValuePair("labelName", columnName))
        // The empty-string prefix turns the id into its plain string form.
        params.add(BasicNameValuePair("recLinkId", "" + recLinkId))
        // The path runs owner, app, "view" and the view link name before "/decrypt"; the record
        // goes only in the params.
        return URLPair(ZCURL.getCreatorServerURL() +
                "/api/v2/" + appOwner + "/" + appLinkName + "/view/" + viewLinkName + "/decrypt", params, null, ZCURLNew.getDefaultHeaders(zcApp))
    }

    /**
     * Builds the /getrecordsummary URL for one record. Each boolean flag is added only when true,
     * so its value is always the string "true".
     */
    fun printViewURL(
            zcApp: ZCApplication, viewLinkName: String, recordIDs: List<String>,
            isPrintTemplate: Boolean, isPDFDownload: Boolean, type: ZCActionType?
    ): URLPair {
        val params = java.util.ArrayList<BasicNameValuePair>()
        // Fills the empty list in place with the auth token; no other default params are added.
        ZCURL.getAuthtokenAsParam(params)
        if (isPrintTemplate) {
            params.add(BasicNameValuePair("isPrintTemplate", "" + isPrintTemplate))
        }
        if (isPDFDownload) {
            params.add(BasicNameValuePair("isPDFDownload", "$isPDFDownload"))
        }
        if (ZOHOCreator.isV2API) {
            params.add(BasicNameValuePair("zcversion", "2.1"))
        }

        // Only PRINT and EXPORT map to an action type; any other value, including null, omits the
        // actiontype param entirely.
        val actiontype = if (type == ZCActionType.PRINT) {
            "print"
        } else if (type == ZCActionType.EXPORT) {
            "export"
        } else {
            null
        }
        if (actiontype != null) {
            params.add(BasicNameValuePair("actiontype", actiontype))
        }
        // Only the first record id is used to build the path, so the list must not be empty or
        // indexing throws; further ids are ignored.
        return URLPair(ZCURL.getCreatorServerURL() +
                "/mobileapi/v2/" + zcApp.appOwner + "/" + zcApp.appLinkName + "/view/" + viewLinkName + "/" + recordIDs[0] +
                "/getrecordsummary", params, null, ZCURLNew.getDefaultHeaders(zcApp))
    }

    /**
     * Builds the /audit URL under /report/ for an action. For example, fileType "pdf", action
     * "export" and recordCount 25 send filetype=pdf, any extra params, then actiontype=export and
     * record_count=25.
     */
    fun printExportAuditURL(zcApp: ZCApplication, viewLinkName: String, fileType: String?, action: String, recordCount: Int, additionalParams: List<BasicNameValuePair>?): URLPair {
        // The params list returned by getDefaultParams is appended to directly; extra params come
        // before actiontype and record_count.
        val params = ZCURL.getDefaultParams()
        if (fileType != null) {
            params.add(BasicNameValuePair("filetype", fileType))
        }
        if (additionalParams != null) {
            params.addAll(additionalParams)
        }
        params.add(BasicNameValuePair("actiontype", action))
        params.add(BasicNameValuePair("record_count", "" + recordCount))
        return URLPair(ZCURL.getCreatorServerURL() +
                "/api/v2/" + zcApp.appOwner + "/" + zcApp.appLinkName +
                "/report/" + viewLinkName + "/audit", params, null, ZCURLNew.getDefaultHeaders(zcApp))
    }

    /**
     * Builds a download URL under /api/v2/temp/ for a stored file; the auth token and the
     * slash-prefixed path are its only params.
     */
    fun getTempFileDownloadV2URL(
            filepath: String, appOwner: String, appLinkName: String, viewLinkName: String,
            isAccessible: Boolean, encId: String?, zuId: String?, token: String?
    ): URLPair {

        val params = java.util.ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        // A leading slash is always prepended to the given path, so a path that already starts
        // with one ends up with two.
        val pair = BasicNameValuePair("filepath", "/" + filepath)
        params.add(pair)

        val url = ZCURL.getCreatorServerURL() +
                "/api/v2/temp/" + appOwner + "/" + appLinkName + "/view/" + viewLinkName + "/downloadFile"

        // No headers are passed here, unlike the other builders, and none of the access flags,
        // encrypted id, user id or token arguments are used in the request.
        return URLPair(url, params, null)
    }

    /**
     * The caller's list is mutated: default params and the language are appended to it and the
     * same list is sent.
     */
    fun getReportAggregateSummaryUrl(zcApp: ZCApplication, viewLinkName: String, params: java.util.ArrayList<BasicNameValuePair>): URLPair {
        val appOwner = zcApp.appOwner
        val appLinkName = zcApp.appLinkName
        val apiName = "Report Aggregate Summary Api"
        // The summary is read from /showsummary under /report/, with this report's owner and app
        // in the path.
        val url = ZCURL.getCreatorServerURL() +
                "/mobileapi/v2/" + appOwner + "/" + appLinkName + "/report/" + viewLinkName + "/showsummary"
        val zcapi = ZCAPI(apiName, appLinkName, appOwner, ZCComponentType.REPORT, viewLinkName, null)

        // Defaults go after the caller's own params, so the caller's params come first in the
        // list.
        params.addAll(ZCURL.getDefaultParams())
        if (ZOHOCreator.userSelectedLanguageForApplicationHashMap.get("$appLinkName" + "_" + appOwner) != null) {
            params.add(BasicNameValuePair("zc_language",
                    ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName + "_" + appOwner].toString()))
        }

        return URLPair(url, params, zcapi, ZCURLNew.getDefaultHeaders(zcApp))
    }

    /**
     * Base path shared by all record comment endpoints; reply, delete and fetch calls append
     * further segments to it.
     */
    private fun getCommentsBaseURLForRecord(
            application: ZCApplication, viewLinkName: String,
            recLinkId: String
    ): String {
        // For owner "owner1", app "sales", view "Orders" and record "42", the path is
        // "/api/v2/owner1/sales/view/Orders/42/comments" after the server URL.
        return ZCURL.getCreatorServerURL() +
                "/api/v2/" + application.appOwner + "/" + application.appLinkName +
                "/view/" + viewLinkName + "/" + recLinkId + "/comments"
    }

    /**
     * Adding a reply and deleting a comment both build the same URL, with the comment id appended;
     * they differ only in API name, so the HTTP method must tell them apart.
     */
    private fun getCommentActionsURLForRecord(
            application: ZCApplication, viewLinkName: String, recLinkId: String,
            commentId: Long, apiName: String
    ): URLPair {
        val zapi =
                ZCAPI(
                        apiName, application.appLinkName, application.appOwner, ZCComponentType.REPORT, viewLinkName,
                        null
                )
        // Only the default params are sent; the comment id travels in the path.
        val params = ZCURL.getDefaultParams()
        // Comment id 7 gives ".../Orders/42/comments/7".
        val url = getCommentsBaseURLForRecord(application, viewLinkName, recLinkId) + "/" + commentId
        return URLPair(url, params, zapi, ZCURLNew.getDefaultHeaders(application))
    }

    /**
     * Builds the URL for fetching a record's comments or, given a reply id, the replies of one
     * comment; the app, owner and report link name all come from reportComponent.
     */
    fun getCommentsFetchURLForRecord(
            reportComponent: ZCComponent, recLinkId: String, replyId: Long,
            commentsUrlParams: ZCCommentsUrlParams
    ): URLPair {
        val params = ZCURL.getDefaultParams()

        if (commentsUrlParams.commentId != null) {
            // The id is sent in its string form.
            params.add(BasicNameValuePair("comment_id", commentsUrlParams.commentId.toString() + ""))
        }

        when (commentsUrlParams.fetchType) {
            // NEXT maps to 2 and PREVIOUS to 1; any other fetch type sends no fetch_type param.
            ZCCommentFetchType.NEXT -> {
                params.add(BasicNameValuePair("fetch_type", "2"))
            }
            ZCCommentFetchType.PREVIOUS -> {
                params.add(BasicNameValuePair("fetch_type", "1"))
            }
            ZCCommentFetchType.DEFAULT -> {
                // For the default fetch type, fetch_type 0 is sent only when a comment id is given
                // and this is not a reply fetch; otherwise no fetch_type is sent.
                if (commentsUrlParams.commentId != null && replyId == -1L) {
                    params.add(BasicNameValuePair("fetch_type", "0"))
                }
            }
            else -> {
            }
        }

        var apiName = "Record comments fetch api"
        var url = getCommentsBaseURLForRecord(reportComponent.getZCApp(), reportComponent.componentLinkName, recLinkId)
        // A reply id of -1 means top-level comments; any other value appends the reply id to the
        // path and changes the API name.
        if (replyId != -1L) {
            apiName = "Record reply comments fetch api"
            // Reply id 12 turns ".../42/comments" into ".../42/comments/12".
            url = "$url/$replyId"
        }
        val zapi = ZCAPI(
                apiName, reportComponent.appLinkName, reportComponent.appOwner, ZCComponentType.REPORT,
                reportComponent.componentLinkName, null
        )
        return URLPair(url, params, zapi, ZCURLNew.getDefaultHeaders(reportComponent.getZCApp()))
    }

    /**
     * Uses the same path as a top-level comments fetch and sends only default params, so the
     * caller's HTTP method is what makes it an add.
     */
    fun getAddCommentURLForRecord(zcApp: ZCApplication, viewLinkName: String, recLinkID: String): URLPair {
        val zapi =
                ZCAPI("Record - add comment api", zcApp.appLinkName, zcApp.appOwner, ZCComponentType.REPORT, viewLinkName, null)
        val params = ZCURL.getDefaultParams()
        val url = getCommentsBaseURLForRecord(zcApp, viewLinkName, recLinkID)
        return URLPair(url, params, zapi, ZCURLNew.getDefaultHeaders(zcApp))
    }

    fun getAddReplyCommentURLForRecord(zcApp: ZCApplication, viewLinkName: String, recLinkID: String, commentId: Long): URLPair {
        return getCommentActionsURLForRecord(zcApp, viewLinkName, recLinkID, commentId, "Record - add reply comment api")
    }

    fun getDeleteCommentURLForRecord(zcApp: ZCApplication, viewLinkName: String, recLinkID: String, commentId: Long): URLPair {
        return getCommentActionsURLForRecord(zcApp, viewLinkName, recLinkID, commentId, "Record - delete comment api")
    }

    /**
     * The query is sent as the searchkey param and is also passed as the last ZCAPI argument; the
     * users come from /users under the view.
     */
    fun getUsersListURLForCommentMention(zcApp: ZCApplication, viewLinkName: String, query: String): URLPair {
        val zapi =
                ZCAPI("Record - comment userlist api", zcApp.appLinkName, zcApp.appOwner, ZCComponentType.REPORT, viewLinkName, query)
        val params = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("searchkey", query))
        val url = ZCURL.getCreatorServerURL() +
                "/api/v2/" + zcApp.appOwner + "/" + zcApp.appLinkName + "/view/" + viewLinkName + "/users"
        return URLPair(url, params, zapi, ZCURLNew.getDefaultHeaders(zcApp))
    }


    /**
     * With a record id the path targets one record; with null it targets the whole report.
     */
    private fun getRecordActionURLV2(application: ZCApplication, viewLinkName: String, recordId: String?): URLPair {
        // Record "42" of report "Orders" gives ".../report/Orders/42", and null gives a path
        // ending at ".../report/Orders". Both get default params and headers but no ZCAPI label.
        return if (recordId != null) {
            URLPair(ZCURL.getCreatorServerURL() +
                    "/api/v2/" + application.appOwner + "/" + application.appLinkName +
                    "/report/" + viewLinkName + "/" + recordId, ZCURL.getDefaultParams(), null, ZCURLNew.getDefaultHeaders(application))
        } else {
            URLPair(ZCURL.getCreatorServerURL() +
                    "/api/v2/" + application.appOwner + "/" + application.appLinkName +
                    "/report/" + viewLinkName, ZCURL.getDefaultParams(), null, ZCURLNew.getDefaultHeaders(application))
        }
    }

    /**
     * Nothing in the URL names the delete, so the caller's HTTP method alone makes the request a
     * delete.
     */
    fun getDeleteRecordURLV2(zcApp: ZCApplication, viewLinkName: String, recordId: String?): URLPair {
        return getRecordActionURLV2(zcApp, viewLinkName, recordId)
    }

    /**
     * The path names no record, and only default params are sent, so the records to duplicate are
     * not carried in this URL.
     */
    fun getDuplicateRecordURLV2(zcApp: ZCApplication, viewLinkName: String): URLPair {
        return URLPair(ZCURL.getCreatorServerURL() +
                "/api/v2/" + zcApp.appOwner + "/" + zcApp.appLinkName + "/report/" + viewLinkName + "/record/duplicate",
                ZCURL.getDefaultParams(), null, ZCURLNew.getDefaultHeaders(zcApp))
    }

    /**
     * Builds ".../report/<view>/action/<workflow>/execute" with default params, locale and
     * optional per-app language, but no device type or version.
     */
    fun getCustomActionExecuteURLV2(zcApp: ZCApplication, viewLinkName: String, workflowLinkName: String): URLPair {
        val appOwner = zcApp.appOwner
        val appLinkName = zcApp.appLinkName
        val parmas = ZCURL.getDefaultParams()
        parmas.add(BasicNameValuePair("zc_locale", ZOHOCreator.deviceLocale.getLanguage() + "_" + ZOHOCreator.deviceLocale.getCountry()))
        if (ZOHOCreator.userSelectedLanguageForApplicationHashMap.get("$appLinkName" + "_" + appOwner) != null) {
            parmas.add(BasicNameValuePair("zc_language", ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName + "_" + appOwner].toString()))
        }
        return URLPair(ZCURL.getCreatorServerURL() +
                "/api/v2/" + appOwner + "/" + appLinkName + "/report/" + viewLinkName + "/action/" + workflowLinkName + "/execute",
                parmas, null, ZCURLNew.getDefaultHeaders(zcApp))
    }

    /**
     * Builds the /filedetails URL for a file field. The path uses the base report's owner, app and
     * link name with the base record id, while the field name and file path go in as params.
     */
    fun getFilePreviewInfoUrl(
            baseReport: ZCReport,
            recordID: String,
            datablock: ZCDatablock?,
            toFetchColumn: ZCField,
            filePath: String
    ): URLPair {
        val params = ZCURL.getDefaultParams()
        var baseRecordId: String? = null
        params.add(BasicNameValuePair("fieldname", toFetchColumn.fieldName))
        params.add(BasicNameValuePair("filepath", filePath))

        // Block type 2 is a related data block
        if (datablock != null && datablock.blockType == 2) {
            val base = toFetchColumn.baseView
            baseRecordId = base?.baseRecordIdForRelatedDataBlockCase
        } else {
            // Outside related data blocks, the base record id is derived from this record id and
            // the column.
            baseRecordId = ZOHOCreatorReportUtil.getBaseRecordId(recordID, toFetchColumn)
        }
        // Report-specific params built from the record id and column are appended after fieldname
        // and filepath.
        ZOHOCreatorReportUtil.addAdditionalParamsToURL(
                params,
                ZOHOCreatorReportUtil.getNewAdditionalParamsForReport(recordID, toFetchColumn)
        )

        // This uses ZCURLNew for the server URL, unlike most builders here, which use ZCURL.
        return URLPair(ZCURLNew.getCreatorServerURL() +
                "/api/v2/" + baseReport.appOwner + "/" + baseReport.appLinkName +
                "/report/" + baseReport.componentLinkName + "/" + baseRecordId + "/filedetails",
                params, null, ZCURLNew.getDefaultHeaders(baseReport.getZCApp()))
    }

    fun getDashManifestUrlForFilePreview(
            fileId: String,
            isVideo: Boolean
    ): URLPair {
        // Video previews add a dash_manifest suffix; audio previews use the bare file path. No
        // params or headers are sent.
        return URLPair(
                ZCURL.getPreviewEngineServerURL() +
                        "/" + (if (isVideo) "video" else "audio") + "/CREATOR/" + fileId + (if (isVideo) "/dash_manifest" else ""),
                null,
                null
        )
    }

    /**
     * Thumbnail and model downloads share the same ARdownload endpoint and differ only in the file
     * key sent as filepath.
     */
    fun getARModelThumbnailDownloadUrlPair(
            workspaceName: String,
            appLinkName: String,
            componentLinkName: String,
            recordId: String,
            fieldLinkName: String,
            thumbnailFileKey: String,
            relatedRecordId: String?,
            zcApp: ZCApplication
    ): URLPair {
        // Default params come first, then the thumbnail key as filepath.
        val params: MutableList<BasicNameValuePair> = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("filepath", thumbnailFileKey))
        // A null or blank related record id is left out, not sent empty.
        if (!relatedRecordId.isNullOrBlank()) {
            params.add(BasicNameValuePair("relatedRecId", relatedRecordId))
        }
        // The path runs workspace, app, "report", component, record and field, ending in
        // "/ARdownload".
        return URLPair(
                ZCURL.getCreatorServerURL() +
                        "/api/v2/" + workspaceName + "/" + appLinkName + "/report/" + componentLinkName + "/" + recordId + "/" + fieldLinkName + "/ARdownload",
                params,
                null,
                ZCURLNew.getDefaultHeaders(zcApp)
        )
    }

    /**
     * Same endpoint and params as the thumbnail download; only the key sent as filepath differs.
     */
    fun getARModelDownloadUrlPair(
            workspaceName: String,
            appLinkName: String,
            componentLinkName: String,
            recordId: String,
            fieldLinkName: String,
            modelFileKey: String,
            relatedRecordId: String?,
            zcApp: ZCApplication
    ): URLPair {
        val params: MutableList<BasicNameValuePair> = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("filepath", modelFileKey))
        if (!relatedRecordId.isNullOrBlank()) {
            params.add(BasicNameValuePair("relatedRecId", relatedRecordId))
        }
        return URLPair(
                ZCURL.getCreatorServerURL() +
                        "/api/v2/" + workspaceName + "/" + appLinkName + "/report/" + componentLinkName + "/" + recordId + "/" + fieldLinkName + "/ARdownload",
                params,
                null,
                ZCURLNew.getDefaultHeaders(zcApp)
        )
    }

    /**
     * Fetches from /ARdetails with default params and the optional related record id only; no
     * filepath is sent.
     */
    fun getARModelDetailsUrlPair(
            workspaceName: String,
            appLinkName: String,
            componentLinkName: String,
            recordId: String,
            fieldLinkName: String,
            relatedRecordId: String?,
            zcApp: ZCApplication
    ): URLPair {
        val params: MutableList<BasicNameValuePair> = ZCURL.getDefaultParams()
        if (!relatedRecordId.isNullOrBlank()) {
            params.add(BasicNameValuePair("relatedRecId", relatedRecordId))
        }
        return URLPair(
                ZCURL.getCreatorServerURL() +
                        "/api/v2/" + workspaceName + "/" + appLinkName + "/report/" + componentLinkName + "/" + recordId + "/" + fieldLinkName + "/ARdetails",
                params,
                null,
                ZCURLNew.getDefaultHeaders(zcApp)
        )
    }


    /**
     * Sends default params only, and the server base comes from ZCURLNew.
     */
    fun getAllAutoFilterOptionsUrl(
            zcApp: ZCApplication,
            reportLinkName: String
    ): URLPair {
        val params: MutableList<BasicNameValuePair> = ZCURL.getDefaultParams()
        return URLPair(
                ZCURLNew.getCreatorServerURL() +
                        "/api/v2/" + zcApp.appOwner + "/" + zcApp.appLinkName + "/report/" + reportLinkName + "/allautofilteroptions",
                params,
                null,
                ZCURLNew.getDefaultHeaders(zcApp)
        )
    }

    fun getAutoFilterOptionsForFieldUrl(
            zcApp: ZCApplication,
            reportLinkName: String,
            fieldLinkName: String,
            from: Int?
    ): URLPair {
        val params: MutableList<BasicNameValuePair> = ZCURL.getDefaultParams()
        // From is sent only when given, so a null value lets the server use its default start.
        if (from != null) {
            // For from 50, the param sent is from=50.
            params.add(BasicNameValuePair("from", from.toString()))
        }
        return URLPair(
                ZCURLNew.getCreatorServerURL() +
                        "/api/v2/" + zcApp.appOwner + "/" + zcApp.appLinkName + "/report/" + reportLinkName + "/field/" + fieldLinkName + "/autofilteroptions",
                params,
                null,
                ZCURLNew.getDefaultHeaders(zcApp)
        )
    }

    /**
     * Builds the /recordcount URL for a component. The path uses zcComponent's link name with
     * zcApp's owner and app, and params are added in order: defaults, then criteria, then
     * query-string params.
     */
    fun getRecordsCountUrl(
            zcApp: ZCApplication,
            zcComponent: ZCComponent,
            report: ZCReport?,
            addCriteriaParams: Boolean,
            includeQueryParams: Boolean
    ): URLPair {
        val params: MutableList<BasicNameValuePair> = ZCURL.getDefaultParams()
        // Criteria params are added only when requested and a report is available; a null report
        // skips them silently.
        if (addCriteriaParams && report != null) {
            ZOHOCreatorReportUtil.addCriteriaParamsForRecordsFetch(report, false, params)
        }
        // Query params are included when the component always needs them or when the caller asks
        // for them.
        if (zcComponent.isNeedToIncludeQueryAlways || includeQueryParams) {
            // Query-string params are added only when no param of the same name is already
            // present, so criteria params added above always win over a query param with the same
            // key; the check is a linear scan per query param, quadratic in the worst case.
            val queryParams = ZOHOCreator.getQueryStringParams(zcComponent.queryString)
            // If params already hold a, and the query string yields a=1 and b=2, only b=2 is
            // added.
            for (queryParam in queryParams) {
                var found = false
                for (param in params) {
                    if (param.name == queryParam.name) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    params.add(queryParam)
                }
            }
        }
        return URLPair(
                ZCURLNew.getCreatorServerURL() +
                        "/api/v2/" + zcApp.appOwner + "/" + zcApp.appLinkName + "/report/" + zcComponent.componentLinkName + "/recordcount",
                params, null,
                ZCURLNew.getDefaultHeaders(zcApp)
        )
    }
}
}
