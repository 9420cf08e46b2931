package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.ReportAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCReport
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale
import java.util.ResourceBundle

object ZOHOCreator {

    private var recordDBHelper: ZCRecordsDBHelper? = null

    private var userSelectedLanguageForApplicationHashMap = HashMap<String, String>()

    @JvmStatic
    fun getSelectedLanguageForApplication(
        appLinkName: String,
        appOwner: String
    ): String? {
        // Key is "linkName_owner", so a link name containing "_" can collide with another pair,
        // e.g. "a_b"+"c" and "a"+"b_c".
        return userSelectedLanguageForApplicationHashMap["${appLinkName}_$appOwner"]
    }

    @JvmStatic
    fun setSelectedLanguageForApplication(appLinkName: String, appOwner: String, language: String) {
        userSelectedLanguageForApplicationHashMap["${appLinkName}_$appOwner"] = language
    }

    private lateinit var resourceString: ResourceBundle

    @JvmStatic
    fun setResourceStringBundle() {
        // Must run before any read of resourceString, which is lateinit and throws if unset; the
        // locale is fixed at call time.
        resourceString = ResourceBundle.getBundle("ResourceString", Locale.getDefault())
    }

    @JvmStatic
    val userProfileImageURL: String
        get() {
            var zcurl = ZCURL
            return zcurl.getURLString(zcurl.getURLForPersonalPhoto())
        }

    fun getUserProfileImageURL(userId: Long): String {
        var zcurl = ZCURL
        return zcurl.getURLString(zcurl.getURLForProfileImage(java.lang.Long.toString(userId)))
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
        action: String?,
    ): String {
        var zcurl = ZCURL
        return zcurl.getURLString(
            zcurl.getFileDownloadURL(
                filepath,
                appOwner,
                appLinkName,
                viewLinkName,
                previewStatus,
                dataBlockLinkName,
                fieldLinkName,
                action
            )
        )
    }

    @JvmStatic
    fun getFileDownloadURL(
        filepath: String,
        appOwner: String,
        appLinkName: String,
        viewLinkName: String,
        previewStatus: Boolean,
        fieldLinkName: String,
        additionalParam: String?,
        action: String?,
        baseRecordId: String
    ): String {
        return ZCURL.getURLString(
            getFileDownloadURLPair(
                filepath,
                appOwner,
                appLinkName,
                viewLinkName,
                previewStatus,
                fieldLinkName,
                additionalParam,
                action,
                baseRecordId,
                null
            )
        )
    }

    @JvmStatic
    fun getFileDownloadURLPair(
        filepath: String,
        appOwner: String,
        appLinkName: String,
        viewLinkName: String,
        previewStatus: Boolean,
        fieldLinkName: String,
        additionalParam: String?,
        action: String?,
        baseRecordId: String,
        application: ZCApplication? = null
    ): URLPair {
        return ZCURLNew.getFileDownloadURLV2(
            appOwner,
            appLinkName,
            viewLinkName,
            baseRecordId,
            fieldLinkName,
            filepath,
            additionalParam,
            application
        )
    }

    internal fun getTempFileDownloadUrl(
        filepath: String,
        appOwner: String,
        appLinkName: String,
        viewLinkName: String,
        previewStatus: Boolean,
        fieldLinkName: String?,
        additionalParam: String?,
        action: String?,
        recLinkID: String
    ): String {
        // Saved records with a field link name use the V2 download URL, everything else the temporary one
        return if (recLinkID != "-1" && !fieldLinkName.isNullOrBlank()) {
            ZCURL.getURLString(
                ZCURLNew.getFileDownloadURLV2(
                    appOwner,
                    appLinkName,
                    viewLinkName,
                    recLinkID,
                    fieldLinkName,
                    filepath,
                    additionalParam,
                    null,
                    action
                )
            )
        } else {
            ZCURL.getURLString(
                ReportAPI.V2.getTempFileDownloadV2URL(
                    filepath,
                    appOwner,
                    appLinkName,
                    viewLinkName,
                    previewStatus,
                    fieldLinkName,
                    additionalParam,
                    action
                )
            )
        }
    }

    fun getBaseReportFromCurrentReport(report: ZCReport): ZOHOCreatorReportUtil.BaseReportPair {

        var checkReport: ZCReport = report
        var linkedRecordIDValue: String? = null

        // Each pass moves one link toward the base report: first through a base lookup field,
        // otherwise through the related-datablock base report. The loop ends only when neither
        // link exists, so a cycle of reports would never return.
        while (true) {
            var lookupField = checkReport.baseLookupField
            if (lookupField == null) {

                if (checkReport.baseReportForRelatedDataBlockCase != null) {

                    linkedRecordIDValue = checkReport.baseRecordIdForRelatedDataBlockCase
                    checkReport = checkReport.baseReportForRelatedDataBlockCase!!
                    lookupField = checkReport.baseLookupField
                }

                if (lookupField == null) {
                    // A record id of "-1" counts as no saved record and is reported as null, so
                    // callers never receive the sentinel as a real id.
                    val recordIDValue = if (linkedRecordIDValue != "-1") linkedRecordIDValue else null
                    return ZOHOCreatorReportUtil.BaseReportPair(checkReport, recordIDValue)
                }
            }
            // The lookup field records which base record the link points at, so the id is replaced
            // at every hop and the value returned belongs to the last report reached.
            linkedRecordIDValue = lookupField.baseLookupRecID
            // Assumes every lookup field that has a base record id also has a base view; a null
            // view here throws instead of ending the walk.
            checkReport = lookupField.baseView!!
        }
    }

    fun getFileDownloadURLPairV2(
        currentReport: ZCReport,
        currentRecordId: String,
        datablock: ZCDatablock?,
        field: ZCField,
        filePath: String,
        additionalParam: String?
    ): URLPair {
        var currentRecordIDValue: String? = currentRecordId

        val baseReport = field.baseView!!

        if (baseReport.parentDataBlockObjectForRelatedDataBlockCase != null) {
            baseReport.parentDataBlockObjectForRelatedDataBlockCase
        }

        var currentField: ZCField = field
        var linkedField: ZCField? = null
        // Walks the same chain as getBaseReportFromCurrentReport, but starts from the field's base
        // view and stops at the first report without a lookup field, which then owns the download
        // URL.
        while (true) {
            var linkedReport = currentField.baseView!!
            var lookupField = linkedReport.baseLookupField
            if (lookupField == null) {

                if (linkedReport.baseReportForRelatedDataBlockCase != null) {

                    currentRecordIDValue = linkedReport.baseRecordIdForRelatedDataBlockCase
                    linkedReport = linkedReport.baseReportForRelatedDataBlockCase!!
                    lookupField = linkedReport.baseLookupField
                    linkedField = lookupField
                }

                if (lookupField == null) {
                    // Once any lookup hop was taken, the record id comes from the last linked
                    // field; only when none was taken does the caller's record id, or the
                    // related-datablock id, apply.
                    val linkedRecordIDValue = if (linkedField != null) {
                        linkedField.baseLookupRecID
                    } else {
                        currentRecordIDValue
                    }

                    val pair = ZCURLNew.getFileDownloadURLV2(
                        linkedReport.appOwner,
                        linkedReport.appLinkName,
                        linkedReport.componentLinkName,
                        linkedRecordIDValue,
                        field.fieldName,
                        filePath,
                        additionalParam,
                        currentReport.zCApp
                    )

                    // The pair's list is cast to a mutable list and appended to in place, so the
                    // extra params travel with the returned pair.
                    val list = pair.nvPair as MutableList<BasicNameValuePair>
                    ZOHOCreatorReportUtil.addAdditionalParamsToURL(
                        list,
                        ZOHOCreatorReportUtil.getNewAdditionalParamsForReport(currentRecordId, field)
                    )
                    return pair
                }
            }
            linkedField = lookupField
            currentField = lookupField
        }
    }

    @JvmStatic
    fun getProperty(key: String): String {
        return props.getProperty(key)
    }

    @JvmStatic
    fun setProperty(key: String, propValue: String?) {
        props.setProperty(key, propValue)
    }


    private var defaultAccountsDomain: String? = null

    fun getDefaultAccountsDomain(): String? {
        return defaultAccountsDomain
    }

    fun setDefaultAccountsDomain(defaultAccountsDomain: String) {
        ZOHOCreator.defaultAccountsDomain = defaultAccountsDomain
        // Contacts is derived from accounts by swapping only the first match of the accounts
        // service name, so the two must differ in that one segment.
        contactsURL = Regex(accountsServiceNameInUrl).replaceFirst(defaultAccountsDomain, contactsServiceNameInUrl)
    }


    private var defaultCreatorDomain: String? = null

    internal fun getDefaultCreatorDomain(): String? {
        return defaultCreatorDomain
    }

    fun setDefaultCreatorDomain(defaultCreatorDomain: String) {
        ZOHOCreator.defaultCreatorDomain = defaultCreatorDomain

        // Order matters where prefixes overlap: "bookingslab" must be tested before "bookings", or
        // the lab domain would match the shorter name.
        val regexString = when {
            defaultCreatorDomain.startsWith("precreator") -> "precreator"
            defaultCreatorDomain.startsWith("creatorlab") -> "creatorlab"
            defaultCreatorDomain.startsWith("icreator") -> "icreator"
            defaultCreatorDomain.startsWith("creatorinteg") -> "creatorinteg"
            defaultCreatorDomain.startsWith("creatorqa") -> "creatorqa"
            defaultCreatorDomain.startsWith("creatorperformance") -> "creatorperformance"
            defaultCreatorDomain.startsWith("creatordebug") -> "creatordebug"
            defaultCreatorDomain.startsWith("migcreator") -> "migcreator"
            defaultCreatorDomain.startsWith("bookingslab") -> "bookingslab"
            defaultCreatorDomain.startsWith("bookings") -> "bookings"
            else -> creatorServiceNameInUrl
        }

        creatorServiceNameInUrl = regexString

        if (defaultCreatorDomain.contains(".devbox.example")) {
            crmURL = "sales.devbox.example"
            previewEngineUrl = "docview.devbox.example"
        } else {
            crmURL = "crm.zoho.com"
            previewEngineUrl = "previewengine.zoho.com"
        }
    }


    @JvmStatic
    fun setCurrentApplication(
        appOwner: String,
        appName: String?,
        appLinkName: String
    ) {
        setCurrentApplication(
            ZCApplication(
                appOwner,
                appName,
                appLinkName,
                false,
                null
            )
        )
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getSelectedApplicationDetails(
        application: ZCApplication,
        z: Boolean
    ): List<ZCSection> {
        val sectionListMetaFile = ZCFileUtil.getSectionListMetaFile(
            application.appOwner!!,
            application.appLinkName!!
        )
        val sectionListMetaJSONFile = ZCFileUtil.getSectionListMetaJSONFile(
            application.appOwner!!,
            application.appLinkName!!
        )
        // -1 marks that no cached metadata file existed before the fetch; the JSON file's time
        // wins when both exist.
        var lastModified = -1L
        if (sectionListMetaFile.exists()) {
            lastModified = sectionListMetaFile.lastModified()
        }
        if (sectionListMetaJSONFile.exists()) {
            lastModified = sectionListMetaJSONFile.lastModified()
        }
        // getSectionList may rewrite the metadata files, so their times are read before the fetch
        // and compared after it.
        val sectionList = getSectionList(application, z)
        setCurrentSectionList(sectionList)
        application.sectionListLayoutType = ZCTheme.sectionListingType
        if (getRecordDBHelper() != null) {
            val recordDBHelper = getRecordDBHelper()
            recordDBHelper!!.insertIntoZCAppTable(application)
            var sectionListMetaFile2 = ZCFileUtil.getSectionListMetaFile(
                application.appOwner!!,
                application.appLinkName!!
            )
            // Falls back to the JSON metadata file when the plain one is absent, matching the
            // order used for the earlier timestamp.
            if (!sectionListMetaFile2.exists()) {
                sectionListMetaFile2 =
                    ZCFileUtil.getSectionListMetaJSONFile(
                        application.appOwner!!,
                        application.appLinkName!!
                    )
            }
            // Refresh the stored components when the section list metadata changed or outside production
            if (sectionListMetaFile2.exists() && (sectionListMetaFile2.lastModified() > lastModified || lastModified == -1L) ||
                application.currentEnvironment === ZCEnvironment.DEVELOPMENT || application.currentEnvironment === ZCEnvironment.STAGE
            ) {
                val recordDBHelper2 = getRecordDBHelper()
                recordDBHelper2!!.storeComponentsInfoInTable(application, sectionList)
            }

        }

        return sectionList
    }


    fun getQueryStringParams(str: String?, needPercentDecode: Boolean = true): List<BasicNameValuePair> {
        val arrayList = ArrayList<BasicNameValuePair>()
        if (str != null) {
            // Empty trailing pieces from a final "&" are dropped; empty pieces in the middle still
            // yield pairs with an empty name.
            val strArray = str.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (str2 in strArray) {
                val obj: String
                var value: String
                // Splits at the first "=" only, so "a=b=c" gives name "a" and value "b=c"; a piece
                // with no "=" gets an empty value.
                val indexOf = str2.indexOf("=")
                if (indexOf < 0) {
                    obj = str2
                    value = ""
                } else {
                    obj = str2.substring(0, indexOf)
                    val length = str2.length
                    value = str2.substring(indexOf + 1, length)
                }
                // Only values are decoded; names are kept as they appear.
                if (needPercentDecode) {
                    value = decodeValue(value)
                }
                arrayList.add(BasicNameValuePair(obj, value))
            }
        }
        return arrayList
    }

    internal fun decodeValue(str: String?): String {

        if (str == null) {
            return ""
        }
        try {
            // A '+' decodes to a space and "%41" to "A"; malformed escapes such as "%G1" throw
            // IllegalArgumentException and the raw input is returned.
            return URLDecoder.decode(str, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e2: IllegalArgumentException) {
            e2.printStackTrace()
        }

        return str
    }

    fun getOfflineTableName(zcForm: ZCForm): String {

        // Prefixing "" forces string concatenation, so null parts appear as "null", e.g.
        // "app_owner_form".
        return "" + zcForm.appLinkName + "_" + zcForm.appOwner + "_" + zcForm.componentLinkName
    }
}
