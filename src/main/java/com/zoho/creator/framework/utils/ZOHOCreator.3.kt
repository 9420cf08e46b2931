package com.zoho.creator.framework.utils

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.user.ZOHOUser
import java.io.IOException
import java.io.StringReader
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Document
import org.xml.sax.InputSource
import org.xml.sax.SAXException

object ZOHOCreator {

    private var recordDBHelper: ZCRecordsDBHelper? = null
    private var appOwner: String? = null
    private var appLinkName: String? = null
    private var scope: String? = null

    fun getFormOfflinedRecords(
        zcForm: ZCForm,
        includeOfflined: Boolean
    ): MutableList<ZCRecord> {
        val tableName = getOfflineTableName(zcForm)
        val recIdList = recordDBHelper!!.getOfflineEntriesRecIdList(tableName, includeOfflined)
        val fields = zcForm.fields
        val columns: MutableList<ZCColumn> = ArrayList()
        for (zcField in fields) {
            // Notes fields get no column, and their record values are skipped below for the same
            // reason.
            if (zcField.type == ZCFieldType.NOTES) {
                continue
            } else {
                val column = ZCColumn(
                    zcField.fieldName, zcField.type,
                    zcField.displayName!!
                )
                column.recordValue = zcField.recordValue
                if (zcField.type == ZCFieldType.SUB_FORM) {
                    column.subForm = zcField.subForm
                    // The subform is linked back to its parent field so it can reach the field
                    // that owns it.
                    zcField.subForm!!.setBaseSubFormField(zcField)
                } else if (zcField.type == ZCFieldType.AUTO_NUMBER) {
                    // Auto-number fields are hidden on both the column and the form field. Section
                    // fields are hidden only on the column.
                    column.setHidden(true)
                    zcField.setHidden(true)
                } else if (zcField.type == ZCFieldType.SECTION) {
                    column.setHidden(true)
                }
                columns.add(column)
            }
        }
        // The form's records are shown through a synthetic report named after the form with an
        // "_Offline" suffix, with editing and deleting allowed.
        val report = ZCReport(
            zcForm.zcApp, ZCComponentType.REPORT,
            zcForm.componentName + "_Offline",
            zcForm.componentLinkName + "_Offline"
        )
        report.setEditAllowed(true)
        report.setDeleteAllowed(true)
        report.addColumns(columns)
        val records = ZCOfflineUtil
            .getAllOfflinedRecords(recIdList, tableName, fields, zcForm)
        // Each record value is rebound to the report's column of the same field name, so records
        // and report share one column set. A value whose field has no such column fails here.
        for (record in records) {
            for (rv in record.values) {
                if (rv.field.type != ZCFieldType.NOTES) {
                    val col = report.getColumn(rv.field.fieldName)
                        ?: throw NullPointerException(
                            "null cannot be cast to non-null type com.zoho.creator.framework.model.components.report.ZCColumn"
                        )
                    rv.field = col
                }
            }
            // The value map is rebuilt after the fields were swapped so lookups use the new column
            // objects.
            record.buildRecordValueMap()
        }
        report.addRecords(records)
        report.setTotalNoOfRecords(records.size)
        ZOHOCreatorReportUtil.setRecordActionAndTabsInView(report, false, true)
        try {
            JSONParserKt.setActionDisplayCriteriaToRecords(report, report.records)
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
        }
        // All offline records are loaded at once, so the report is marked as having reached its
        // last page. It also becomes the current view.
        report.setLastReached(true)
        currentView = report
        return records
    }

    val currentUser: ZOHOUser
        get() = ZOHOUser.currentUser

    @JvmStatic
    @Throws(ZCException::class)
    fun getZohoUser(initializeUser: Boolean): ZOHOUser? = ZOHOUser.getUserObject(initializeUser)

    suspend fun logout(initalizeUser: Boolean) {
        // An error while getting the user, or a missing user, ends logout silently with nothing
        // revoked.
        val currentUser = try {
            getZohoUser(initalizeUser)
        } catch (zce: ZCException) {
            zce.printStackTrace()
            null
        } ?: return
        // The server-side token delete is best effort. The local logout still runs if the request
        // fails.
        val pair = ZCURL.deleteAuthToken(currentUser.authToken!!)
        try {
            NetworkUtil.postURL(pair.url, pair.nvPair)
        } catch (zce: ZCException) {
            zce.printStackTrace()
        }
        currentUser.logout()
    }

    @JvmStatic
    fun getSectionListSync(zcApp: ZCApplication, isNetworkAvailable: Boolean): List<ZCSection> {
        // This blocks the calling thread until the section list loads. The second argument is
        // passed on as forceReload.
        return runBlocking {
            getSectionList(zcApp, isNetworkAvailable)
        }
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getSectionList(ownerAppObject: ZCApplication, forceReload: Boolean):
        List<ZCSection> {
        return getSectionListV2(ownerAppObject, forceReload)
    }

    @Throws(ZCException::class)
    private suspend fun getSectionListV2(ownerAppObject: ZCApplication, forceReload: Boolean):
        List<ZCSection> {
        val appLinkName: String = ownerAppObject.appLinkName!!
        val appOwner: String = ownerAppObject.appOwner!!
        val xmlCacheFile =
            ZCFileUtil.getSectionListMetaJSONFile(appOwner, appLinkName)
        val jsonCacheFile =
            ZCFileUtil.getSectionListMetaFile(appOwner, appLinkName)
        // The cache counts only in the production environment. In other environments the API is
        // always called and any failure is rethrown.
        val isSectionListCached = ownerAppObject.currentEnvironment ==
            ZCEnvironment.PRODUCTION
            && (jsonCacheFile.exists() || xmlCacheFile.exists())
        val pair = ZCURLNew.getSectionListURLV2(ownerAppObject)
        System.currentTimeMillis()
        var responseStr: String? = null
        var fromXML = false
        var sourceFile = false
        // Without network, a cached copy is used instead of calling the API
        if (forceReload || !isSectionListCached) {
            try {
                responseStr = NetworkUtil
                    .postURLUsingGETMethod(pair, "Section List API")
            } catch (zce: ZCException) {
                // A network failure is swallowed only when it is a network-unavailable error and a
                // cached copy exists. Any other error, or no cache, is rethrown to the caller.
                if (!zce.isNetworkUnAvailableException ||
                    !isSectionListCached
                ) {
                    throw zce
                }
            }
        }
        // An empty body is treated like no response, so the cache is read. The file from
        // getSectionListMetaFile takes precedence, and only that file's content is parsed as XML.
        if (responseStr == null || responseStr.isEmpty()) {
            if (jsonCacheFile.exists()) {
                responseStr = readResponseFromFile(jsonCacheFile)
                fromXML = true
            } else {
                responseStr = readResponseFromFile(xmlCacheFile)
            }
            // Marks the text as read from disk so the write-back step below does not rewrite the
            // cache with its own content.
            sourceFile = true
        }
        // Reached when neither the network nor either cache file gave any text. This is reported
        // as a generic error with the section list API details attached.
        if (responseStr == null || responseStr.isEmpty()) {
            val errMsg =
                resourceString.getString("an_error_has_occured")
            val ex = ZCException(errMsg, 2, "")
            ex.setApiDetails("Fetch section list", pair.zcApi)
            throw ex
        }
        val sectionList: List<ZCSection>
        sectionList = if (fromXML) {
            val sectionListDocument = convertXMLStringToDocument(responseStr)
            XMLParserKt.parseForSectionList(sectionListDocument!!, ownerAppObject)
        } else {
            JSONParserNew.parseForSectionListV2(responseStr, ownerAppObject)
        }
        // Only a fresh network response is cached, and only when the app allows caching. Both
        // files are deleted first, so afterwards only the file from getSectionListMetaJSONFile
        // remains, holding the JSON response.
        if (!sourceFile && ownerAppObject.isCachingAllowed) {
            if (xmlCacheFile.exists()) {
                xmlCacheFile.delete()
            }
            if (jsonCacheFile.exists()) {
                jsonCacheFile.delete()
            }
            writeResponseToFile(responseStr, xmlCacheFile)
        }
        return sectionList
    }

    @Throws(ZCException::class)
    suspend fun enableEditAccessToTheApplication(
        userName: String?,
        password: String?
    ) {
        val pair = ZCURLNew.getEditAccessURLV2(userName, password)
        val responseStr = NetworkUtil.postURLUsingPostMethod(pair, "", null)
        JSONParserNew.parseEditAccessAPIResponse(responseStr)
    }

    /**
     * The list is changed in place and also returned. An entry whose decoding gives null keeps its
     * original text.
     */
    internal fun decodeValueList(values: MutableList<String>): MutableList<String> {
        for (i in 0 until values.size) {
            val decodedValue = decodeValue(values[i])
            if (decodedValue != null) {
                values[i] = decodedValue
            }
        }
        return values
    }

    fun getURLStringForException(url: String, nvPairs: MutableList<BasicNameValuePair>?): String {
        val list = ArrayList<BasicNameValuePair>()
        if (nvPairs != null) {
            for (nvPair in nvPairs) {
                // The auth token is removed case-insensitively so it never shows up in the URL
                // text used for exceptions.
                if (!nvPair.name.equals("authtoken", ignoreCase = true)) {
                    list.add(nvPair)
                }
            }
        }
        return getURLString(url, list)
    }

    fun getURLString(url: String, nvPairs: MutableList<BasicNameValuePair>?): String {
        val urlString = StringBuffer(url)
        if (!url.endsWith("/")) {
            urlString.append("?")
        }
        if (nvPairs != null) {
            for ((iterator, nvPair) in nvPairs.withIndex()) {
                urlString.append(nvPair.name)
                urlString.append("=")
                urlString.append(nvPair.value)
                // "&" goes between pairs only, with none after the last one.
                if (iterator != nvPairs.size - 1) {
                    urlString.append("&")
                }
            }
        }
        return urlString.toString()
    }

    @JvmStatic
    fun convertDocumentToString(doc: Document?): String? {
        // On a transform failure the trace is printed and null is returned. A null document is
        // passed straight to DOMSource.
        try {
            val domSource = DOMSource(doc)
            val writer = StringWriter()
            val result = StreamResult(writer)
            val transformer = TransformerFactory.newInstance().newTransformer()
            transformer.transform(domSource, result)
            return writer.toString()
        } catch (e: TransformerException) {
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun convertXMLStringToDocument(xmlString: String?): Document? {
        // A null input, or any parse or configuration failure, returns null instead of throwing.
        if (xmlString != null) {
            val factory = DocumentBuilderFactory.newInstance()
            try {
                val builder = factory.newDocumentBuilder()
                // External entities resolve to empty content
                builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
                val `is` = InputSource(StringReader(xmlString))
                return builder.parse(`is`)
            } catch (e: ParserConfigurationException) {
                e.printStackTrace()
            } catch (e: SAXException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }

}
