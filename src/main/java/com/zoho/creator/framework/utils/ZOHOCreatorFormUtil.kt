/*
 * Loads form metadata, submits form entries and runs form events, choosing among V1, V2 and
 * bookings endpoints by flags on ZOHOCreator. The add and lookup loads fetch metadata from the
 * network and fall back to a cached app_owner_form_meta.json file when the network is unavailable.
 * They then run field rules, wait for the initial-value formula threads and call onLoad. A submit
 * first waits on fileuploadCondition until the form's background uploads end, then posts the entry
 * or stores it in local offline tables through recordDBHelper. All state sits in one object, so
 * every form and thread shares the flags and both lock-and-condition pairs.
 */
package com.zoho.creator.framework.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import com.opencsv.CSVReader
import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.api.FormAPI.V1
import com.zoho.creator.framework.api.FormAPI.V2
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.form.CombinedFieldForIntegration
import com.zoho.creator.framework.model.components.form.FileUploader
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.components.form.ZCButtonType
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCFieldType.ADDRESS
import com.zoho.creator.framework.model.components.form.ZCFieldType.EXTERNAL_FIELD
import com.zoho.creator.framework.model.components.form.ZCFieldType.FORMULA
import com.zoho.creator.framework.model.components.form.ZCFieldType.NAME
import com.zoho.creator.framework.model.components.form.ZCFieldType.NOTES
import com.zoho.creator.framework.model.components.form.ZCFieldType.SECTION
import com.zoho.creator.framework.model.components.form.ZCFieldType.SIGNATURE
import com.zoho.creator.framework.model.components.form.ZCFieldType.SUB_FORM
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.form.ZCRule
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.utils.constants.APIHeaderConstants
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.NoSuchPaddingException
import javax.xml.xpath.XPath
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathExpressionException
import javax.xml.xpath.XPathFactory
import kotlin.concurrent.withLock
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.w3c.dom.Document
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node
import org.w3c.dom.NodeList


/**
 * Every member is shared by the whole process. The flags, the sub-form id counter and both locks
 * serve all forms at once, so a wait or a flag set for one form is seen by every other caller.
 */
object ZOHOCreatorFormUtil {
    /**
     * Read by the submit methods. While it is true, a bulk submission is posted online instead of
     * stored. The offline rows of an edited offline entry are then deleted under
     * ZCOfflineUtil.getFailedDBSyncStatus() rather than getDBSyncStatus().
     */
    @JvmStatic
    var isBulkSubmissionRunning: Boolean = false

    /**
     * A val initialised to true and assigned nowhere else here, so every reader sees true.
     */
    @JvmStatic
    val isNewDelugeExecutionEnabled: Boolean = true

    /**
     * A submit sets this to true just before it awaits fileuploadCondition, and
     * checkFileUploadComplete resets it to false once it signals. While it is false,
     * checkFileUploadComplete signals nothing. Every write here happens with
     * lockForFileUploadThread held.
     */
    internal var isSubmitWaiting: Boolean = false

    /**
     * Last id returned by nextSubFormRecId. It starts at 0, so the first id is the current time.
     * Each later id is at least one above the one before, even within one millisecond: last 5000
     * and clock 5000 give 5001, while last 5000 and clock 6200 give 6200.
     */
    private var lastSubFormRecId = 0L

    /** The current time in milliseconds, moved past the last sub-form row id handed out. */
    internal fun nextSubFormRecId(): String =
        maxOf(System.currentTimeMillis(), lastSubFormRecId + 1).also { lastSubFormRecId = it }.toString()
    
    /**
     * Running formula threads for initial values, keyed by the field name followed by the thread's
     * own name; field Total and thread Thread-7 give TotalThread-7.
     * checkForInitialValuesToExecuteFormula waits until this map is empty, so an entry that is
     * never removed keeps that wait blocked.
     */
    val calculateFormulaThreadPoolMap: HashMap<String, CalculateFormulaForInitialValuesThread> = HashMap()

    /**
     * Guards the fileUploaderThreadPool checks and the fileuploadCondition waits. The init block
     * replaces it with a fresh lock after the property initializers run. fileuploadCondition must
     * always come from the lock that is current, because await and signal need that exact lock
     * held.
     */
    internal var lockForFileUploadThread: ReentrantLock = ReentrantLock()
    // Awaited by a submit that has to wait for the running background file uploads.
    private var fileuploadCondition: Condition = lockForFileUploadThread.newCondition()
    
    /**
     * Guards calculateFormulaThreadPoolMap and condition. The map is cleared, filled and waited on
     * under this lock, and removeFromThreadPool and checkFormulaThreadComplete take it too.
     */
    internal val lockForFormulaThread = ReentrantLock()
    
    /**
     * Replaced by a new condition of lockForFormulaThread at every
     * checkForInitialValuesToExecuteFormula call. A signal therefore only reaches the wait that is
     * current at that moment.
     */
    var condition: Condition = lockForFormulaThread.newCondition()

    /**
     * Wakes the form load that waits for formula threads, but only once the map is empty. With
     * threads still registered it does nothing, so it has to be called again after the last
     * removeFromThreadPool.
     */
    @JvmStatic
    fun checkFormulaThreadComplete() {
        lockForFormulaThread.withLock {
            if (calculateFormulaThreadPoolMap.isEmpty()) {
                // signalAll wakes every waiter on the current condition; each one re-checks the
                // map size in its loop before going on.
                condition.signalAll()
            }
        }
    }
    
    /**
     * Returns true only when an entry with that name was present and removed, so a second call
     * with the same name returns false. It does not signal; checkFormulaThreadComplete must follow
     * for a waiting load to wake.
     */
    @JvmStatic
    fun removeFromThreadPool(threadName: String): Boolean {
        return lockForFormulaThread.withLock { calculateFormulaThreadPoolMap.remove(threadName) != null }
    }

    /**
     * Builds the request parameters that tell the server where a form sits: the sub-form or lookup
     * field it was opened from, the chain of lookup levels above it, and the add, edit or
     * bulk-edit view of the topmost form. Example: field F on form B, with B opened through lookup
     * L on form A and nothing above A. The result holds childFieldLabelName F, childFormLinkName
     * B, zc_lookupCount 2, level 2 from B and F, level 1 from A and L, and childFormAccessType
     * from A.
     */
    @JvmStatic
    fun getRelatedParamsForForm(form: ZCForm?, baseField: ZCField?): List<BasicNameValuePair> {
        val relatedFormetaParamList = ArrayList<BasicNameValuePair>()
        var base: ZCForm?
        if (baseField == null) {
            base = form
        } else {
            // baseField must have a base form; a field without one throws NullPointerException
            // here.
            base = baseField.baseForm!!
            // For a field inside a sub-form, the names sent are those of the sub-form field and of
            // the form holding that sub-form, not of the field itself.
            if (base.baseSubFormField != null) {
                relatedFormetaParamList.add(BasicNameValuePair("childFieldLabelName", base.baseSubFormField!!.fieldName))
                relatedFormetaParamList.add(BasicNameValuePair("childFormLinkName", base.baseSubFormField!!.baseForm!!.componentLinkName))
            } else {
                relatedFormetaParamList.add(BasicNameValuePair("childFieldLabelName", baseField.fieldName))
                relatedFormetaParamList.add(BasicNameValuePair("childFormLinkName", base.componentLinkName))
            }

            // Each entry holds app link name, label name, form link name and field name of one lookup level
            val lookupHierarchyList = ArrayList<List<String?>>()
            var field: ZCField? = baseField
            // Climbs one lookup level per pass. After recording the current field, it moves to the
            // lookup field through which its form was opened, and it stops at a form with no
            // baseLookupField.
            while (field != null) {
                val treeNodeList = ArrayList<String?>()
                base = field.baseForm!!
                treeNodeList.add(base.appLinkName)
                if(base.baseSubFormField != null) {
                    treeNodeList.add(base.baseSubFormField!!.fieldName)
                    treeNodeList.add(base.baseSubFormField!!.baseForm!!.componentLinkName)
                } else {
                    treeNodeList.add(field.fieldName)
                    treeNodeList.add(field.baseForm!!.componentLinkName)
                }
                treeNodeList.add(field.fieldName)
                lookupHierarchyList.add(treeNodeList)
                // base keeps the form of the last field visited, which is the topmost form; the
                // view parameters below are read from it.
                field = base.baseLookupField
            }
            var subformFieldName: String? = if(base != null && base.baseSubFormField!=null) base.baseSubFormField!!.fieldName else null
            if (lookupHierarchyList.size > 0) {
                // zc_lookupCount is the number of levels, e.g. "2" for F on B opened from A; the
                // appended empty string only turns the number into text.
                relatedFormetaParamList.add(BasicNameValuePair("zc_lookupCount", lookupHierarchyList.size.toString() + ""))
                val lookupCountUpto = lookupHierarchyList.size
                for (i in 0 until lookupCountUpto) {
                    val treeNodeList = lookupHierarchyList[i]
                    // Suffixes count down from the list size, so index 0 (the field passed in)
                    // gets the highest number and the topmost lookup gets 1. A null entry is
                    // written as the text "null" by the string concatenation.
                    relatedFormetaParamList.add(BasicNameValuePair("zc_childappname_" + (lookupCountUpto - i), treeNodeList[0] + ""))
                    relatedFormetaParamList.add(BasicNameValuePair("zc_childformname_" + (lookupCountUpto - i), treeNodeList[2] + ""))
                    relatedFormetaParamList.add(BasicNameValuePair("zc_childlabelname_" + (lookupCountUpto - i), treeNodeList[1] + ""))
                    relatedFormetaParamList.add(BasicNameValuePair("zc_childsubformfield_" + (lookupCountUpto - i), treeNodeList[3] + ""))
                }
            }
        }
        // base is form when baseField is null, otherwise the topmost form of the lookup chain; a
        // null form with a null baseField throws here.
        var baseForm: ZCForm? = base!!
        // A sub-form is replaced by the form that holds it, so the view parameters describe the
        // main form.
        if(baseForm!!.baseSubFormField != null) {
            baseForm = baseForm.baseSubFormField!!.baseForm
        }
        if (baseForm != null) {
            relatedFormetaParamList.add(BasicNameValuePair("childFormAccessType", baseForm.formType.toString() + ""))
        }
        // One view branch applies, tested in the order add, edit, bulk edit. Add sends
        // viewLinkName and recType from formType. Edit sends viewLinkName and then either recType
        // 1 for a form opened from a lookup, or recType plus recordLinkID.
        if (baseForm!!.viewForAdd != null) {
            relatedFormetaParamList.add(BasicNameValuePair("viewLinkName", baseForm.viewForAdd!!.componentLinkName))
            relatedFormetaParamList.add(BasicNameValuePair("recType", baseForm.formType.toString() + ""))
        } else if (baseForm.viewForEdit != null) {
            relatedFormetaParamList.add(BasicNameValuePair("viewLinkName", baseForm.viewForEdit!!.componentLinkName))
            // The lookup test reads form, the form passed in, not the topmost form, so form must
            // be non-null whenever the topmost form has an edit view.
            if (form!!.baseLookupField != null) {
                relatedFormetaParamList.add(BasicNameValuePair("recType", "1"))
            } else {
                relatedFormetaParamList.add(BasicNameValuePair("recType", baseForm.formType.toString() + ""))
                // viewForEditRecordID must be set on an edited form without a lookup parent; null
                // throws here.
                relatedFormetaParamList.add(BasicNameValuePair("recordLinkID", baseForm.viewForEditRecordID!! + ""))
            }
        } else if (form!!.viewForBulkEdit != null) {
            relatedFormetaParamList.add(BasicNameValuePair("viewLinkName", form.viewForBulkEdit!!.componentLinkName))
        }
        return relatedFormetaParamList
    }
    
    /**
     * Convenience overload: forceFetch is passed on as isUpdate, so true skips the cached metadata
     * file, and enableOnline is always false.
     */
    @Throws(ZCException::class)
    @JvmStatic
    suspend fun getSelectedForm(component: ZCComponent, forceFetch: Boolean): ZCForm? {
        return getSelectedForm(component, forceFetch, false)
    }

    /**
     * Downloads a form's metadata for offline use and records it through ZCOfflineUtil, together
     * with the raw response and the time taken just before the request. On success the application
     * is marked offline-supported and the parsed form is returned. When nothing could be parsed, a
     * ZCException with code 2 is thrown instead of returning null.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun saveFormOffline(application: ZCApplication, form: ZCComponent): ZCForm? {
        val fetchStartTime = System.currentTimeMillis()
        // The URL builder is chosen in the order bookings, V2, V1, so with both the bookings and
        // V2 flags set the bookings URL wins. Each builder gets form type 1, no extra parameters
        // and true as its last argument.
        val urlPair = if (ZOHOCreator.isBookingsServiceApi){
            FormAPI.V2.formMetaBookingsURL(form.appLinkName, form.componentLinkName, form.appOwner, 1, null, true)
        } else if(ZOHOCreator.isV2API) {
            FormAPI.V2.formMetaURL(form.appLinkName, form.componentLinkName, form.appOwner, 1, null, true)
        } else {
            FormAPI.V1.formMetaURL(form.appLinkName, form.componentLinkName, form.appOwner, 1, null, true)
        }
        var formResponse: String? = null
        try {
            // The transport depends only on isV2API: a bookings URL on a non-V2 setup is sent with
            // postURL, while any V2 setup uses a GET request.
            if (!ZOHOCreator.isV2API) {
                formResponse = NetworkUtil.postURL(urlPair!!.url, urlPair.nvPair)
            } else {
                formResponse = NetworkUtil.postURLUsingGETMethod(urlPair, "FormMetaV2Api")
            }
        } catch (e: ZCException) {
            // Only a network-unavailable failure is absorbed. formResponse then stays null and is
            // still handed to the parser below, whose result decides between storing and throwing.
            if (!e.isNetworkUnAvailableException) {
                throw e
            }
        }
        val parsede_form: ZCForm?
        if (!ZOHOCreator.isV2API) {
            parsede_form = parseForForm(formResponse, form.appLinkName, form.appOwner,
                form.queryString, false, true)
        } else {
            parsede_form = JSONParserNew.Companion.parseForFormV2(form.getZCApp(), formResponse,form.appLinkName,
                form.appOwner, form.queryString, false, true)
        }
        if (parsede_form != null) {
            // The flag is set on the application before storing, and the raw response text is
            // stored together with the parsed form and the fetch start time.
            application.isOfflineSupported = true
            ZCOfflineUtil.updateComponentStoredInformationForOffline(application, form, true, formResponse, parsede_form, fetchStartTime,
                true, null);
            return parsede_form;
        } else {
            val errorMsg = ZOHOCreator.resourceString.getString("an_error_has_occured")
            var exMessage = ZOHOCreator.resourceString.getString("unable_to_get")
            // The message ends with the request URL and parameters, so the report names the form
            // request that failed.
            exMessage += ZOHOCreator.getURLStringForException(urlPair!!.url, urlPair.nvPair)
            val zcException = ZCException(errorMsg, 2, exMessage)
            zcException.setApiDetails("Fetch form", urlPair.zcApi)
            throw zcException
        }
    }


    /**
     * Tells V2 metadata apart by an exact prefix test on the raw text, with no JSON parsing. Null
     * gives false, and leading whitespace or a different first key also gives false.
     */
    @JvmStatic
    fun isV2FormMeta(formMeta: String?): Boolean {
        return formMeta != null && formMeta.startsWith("{\"code\":3000")
    }

    /**
     * Creates the per-form hash table used by offline lookups; recordDBHelper must be set, or
     * NullPointerException is thrown.
     */
    @JvmStatic
    @Throws(ZCException::class)
    fun createHashTableForLookupOffline(appLinkName: String, appOwnerName: String, formLinkName: String) {
        val helper = ZOHOCreator.recordDBHelper!!
        val tableName = helper.getTableNameForLookupHashTable(appLinkName, appOwnerName, formLinkName)
        helper.createHashTableForOfflineFormLookupTables(tableName)
    }

    /**
     * Drops the offline lookup tables the helper keeps for this app, owner and form; like the
     * method above, it requires recordDBHelper.
     */
    @JvmStatic
    @Throws(ZCException::class)
    fun removeOfflineLookupTables(appLinkName: String, appOwner: String, componentLinkName: String) {
        val helper = ZOHOCreator.recordDBHelper!!
        helper.removeOfflineLookupTables(appLinkName, appOwner, componentLinkName)
    }

    /**
     * Downloads one page of offline lookup choices as CSV into a temporary file. It creates the
     * choice table from the header row, inserts each following row and returns how many data rows
     * were inserted; the file is deleted in every outcome. Example: a header and three rows return
     * 3, a header alone returns 0, and an empty file creates no table and returns 0.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun fetchOfflineLookupChoices(
        appLinkName: String, appOwnerName: String, formLinkName: String, lookupField: ZCField, criteriaStartIndex: Int, limit: Int
    ): Int {
        var fieldName = ""
        // A sub-form field is addressed as sub-form field name, dot, field name, e.g.
        // Items.Product; a main-form field uses its own name.
        fieldName = if (lookupField.isSubformField) {
            lookupField.baseForm!!.baseSubFormField!!.fieldName + "." + lookupField.fieldName
        } else {
            lookupField.fieldName
        }
        val urlDetails = FormAPI.V2.offlineLookupChoiceDownloadURL(appLinkName, formLinkName, appOwnerName, fieldName, 1, criteriaStartIndex, limit)
        ZCURL.getEncodedURLString(urlDetails)

        // Dots become underscores only for the file name, after the URL was built with the dotted
        // name, so Items.Product names the file with Items_Product.
        fieldName = fieldName.replace('.', '_')
        val offlineChoiceFile = File(ZOHOCreator.filesDir.toString() + "/" + formLinkName + "_" + appOwnerName + "_" + formLinkName + "_" + fieldName + ".csv")
        // FileOutputStream creates the file, or truncates an existing one, before the download
        // writes into it.
        val fileOutputStream = FileOutputStream(offlineChoiceFile)
        try {
            // Only a network-unavailable failure lets the method go on to read the file. Any other
            // ZCException leaves through the finally block, which deletes the file.
            NetworkUtil.downloadFile(urlDetails, fileOutputStream, null)
        } catch (zce: ZCException) {
            // Without network, go on with whatever the file already holds.
            if (!zce.isNetworkUnAvailableException) {
                throw zce
            }
        }

        ZOHOCreator.recordDBHelper

        var csvReader: CSVReader? = null
        var bufferedReader: BufferedReader? = null
        var hashMap = HashMap<Int, String>()
        return try {
            bufferedReader = BufferedReader(FileReader(offlineChoiceFile.absolutePath))
            csvReader = CSVReader(bufferedReader)
            // The first CSV row holds the column names. createOfflineLookupTable turns them into
            // the table definition and returns which column indexes hold dates.
            var row = csvReader.readNext()?.toMutableList()
            if (row != null) {
                // Calling Create table for offline lookup choice table.
                hashMap = createOfflineLookupTable(appLinkName, appOwnerName, formLinkName, lookupField, row)
            }
            // Every row after the header is data and is converted with the schema map built from
            // the header. With no header, the map stays empty and no column is treated as a date.
            row = csvReader.readNext()?.toMutableList()
            var downloadedCount = 0
            while (row != null) {
                insertIntoLookupOfflineChoice(appLinkName, appOwnerName, formLinkName, lookupField, row, hashMap)
                row = csvReader.readNext()?.toMutableList()
                // The count grows after each insert, so it matches the number of rows handed to
                // insertIntoLookupOfflineChoice.
                downloadedCount++
            }
            csvReader.close()
            downloadedCount
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, including a date that does not parse, is printed and rethrown
            // unchanged.
            throw e
        } finally {
            if (bufferedReader != null) {
                bufferedReader!!.close()
            }
            csvReader?.close()
            // Runs after success and failure alike, so no CSV file is left in filesDir.
            offlineChoiceFile.delete()
        }
    }

    /**
     * Downloads all offline lookup choices of a field in pages of 10000 rows, each page added to
     * the same table.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun lookupOffline(appLinkName: String, appOwnerName: String, formLinkName: String, lookupField: ZCField) {
        var fetchedChoices = fetchOfflineLookupChoices(appLinkName, appOwnerName, formLinkName, lookupField, 0, 10000)
        val recordDBHelper = ZOHOCreator.recordDBHelper!!
        val tableName = recordDBHelper.getTableNameForOfflineLookupTable(formLinkName, lookupField, appLinkName, appOwnerName)
        try {
            // A full page of choices means more may be left to fetch.
            while (fetchedChoices == 10000) {
                // The next start index is one past the number of rows already stored. After a
                // first page of 10000 rows the next request starts at 10001, and a following page
                // of 2500 rows ends the loop.
                val totalChoicesFetched = recordDBHelper.getLookupOfflineChoiceCount(tableName).toInt()
                fetchedChoices = fetchOfflineLookupChoices(appLinkName, appOwnerName, formLinkName, lookupField, totalChoicesFetched + 1, 10000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    @JvmStatic
    @Synchronized
    @Throws(ZCException::class, ParseException::class)
    fun insertIntoLookupOfflineChoice(
        appLinkName: String, appOwnerName: String, formLinkName: String, lookupField: ZCField, values: MutableList<String>,
        tableSchema: HashMap<Int, String>
    ) {
        val recordDBHelper = ZOHOCreator.recordDBHelper!!
        val tableName = recordDBHelper.getTableNameForOfflineLookupTable(formLinkName, lookupField, appLinkName, appOwnerName)

        for (valueIndex in 0 until values.size) {
            var value = values[valueIndex]
            // Only indexes the schema marks DATE are converted; a value at an index absent from
            // the map stays text.
            if (tableSchema.containsKey(valueIndex) && tableSchema[valueIndex] == "DATE") {
                // A sub-form field uses the date format of the form holding the sub-form; a
                // main-form field uses that of its own form.
                val dateFormat = if (lookupField.isSubformField) {
                    lookupField.baseForm!!.baseSubFormField!!.baseForm!!.dateFormat
                } else {
                    lookupField.baseForm!!.dateFormat
                }
                // A non-empty value becomes epoch milliseconds as text, parsed in the device's
                // default locale, and an empty value stays empty. A value that does not match the
                // format throws ParseException, which fetchOfflineLookupChoices rethrows.
                value = if (value.length > 0) SimpleDateFormat(dateFormat).parse(value).time.toString() else value
            }
            values[valueIndex] = value
        }
        // The row is inserted only after all of its values were converted, so a parse failure
        // inserts nothing for that row.
        recordDBHelper.insertIntoLookupOfflineChoice(tableName, values)
    }

    /**
     * Turns the CSV header into the column definitions of the offline choice table. It returns a
     * map from column index to TEXT or DATE for insertIntoLookupOfflineChoice. Example: header
     * key, value, Due, where Due is a date criteria field, gives zclookup_key text PRIMARY KEY,
     * zclookup_value text, zclookup_Due real and the map 0 TEXT, 1 TEXT, 2 DATE.
     */
    @JvmStatic
    @Synchronized
    @Throws(ZCException::class)
    fun createOfflineLookupTable(
        appLinkName: String, appOwnerName: String, formLinkName: String, lookupField: ZCField,
        columnNames: MutableList<String>
    ): HashMap<Int, String> {
        var columns = ""

        val temporaryMap = HashMap<Int, String>()

        for (columnIndex in 0 until columnNames.size) {
            val column = columnNames[columnIndex]
            var eachColumn = ""
            // key becomes the primary key of the table, and every column name gets the zclookup_
            // prefix.
            if (column == "key") {
                eachColumn = "zclookup_" + column + " text PRIMARY KEY"
                temporaryMap[columnIndex] = "TEXT"
            } else if (column == "value") {
                eachColumn = "zclookup_" + column + " text"
                temporaryMap[columnIndex] = "TEXT"
            } else {
                // A column that is neither key nor value and has no known criteria type gets no
                // definition, no schema entry and no separator.
                val fieldTypeValue = lookupField.lookupCriteriaFieldTypes.get(column)
                if (fieldTypeValue != null) {
                    // The criteria type text is mapped to a field type. Only date types get a real
                    // column, because their values are stored as milliseconds.
                    val fieldType = ZCFieldType.getFieldType(fieldTypeValue)
                    if (ZCFieldType.isDateField(fieldType)) {
                        eachColumn = "zclookup_" + column + " real"
                        temporaryMap[columnIndex] = "DATE"
                    } else {
                        eachColumn = "zclookup_" + column + " text"
                        temporaryMap[columnIndex] = "TEXT"
                    }
                }
            }

            // The comma goes in front only when both this definition and the text so far are
            // non-empty, so a skipped column leaves no stray comma. key, an unknown column, value
            // give zclookup_key text PRIMARY KEY, zclookup_value text.
            if (eachColumn.isNotEmpty() && columns.isNotEmpty()) {
                eachColumn = ", " + eachColumn
            }

            columns = columns + eachColumn
        }
        val recordDBHelper = ZOHOCreator.recordDBHelper!!
        // The table name is derived from form, field, app and owner. The form's lookup hash table
        // name is passed along with the column text.
        recordDBHelper.createTableForLookupOfflineChoice(recordDBHelper.getTableNameForOfflineLookupTable(formLinkName, lookupField, appLinkName, appOwnerName), columns, recordDBHelper.getTableNameForLookupHashTable(appLinkName, appOwnerName, formLinkName))

        // Indexes of skipped columns are absent from the returned map.
        return temporaryMap
    }


    // Form-loading functions: fetching a form's metadata (online or from the offline
    // cache), validating its fields, running its rules and formulas, and firing its onLoad.

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getSelectedForm(
        zcComponent: ZCComponent,
        isUpdate: Boolean,
        enableOnline: Boolean
    ): ZCForm? {
        // V2 setups use their own loader and skip every step below.
        if (ZOHOCreator.isV2API) {
            return ZOHOCreatorNew.getSelectedFormV2(zcComponent, isUpdate)
        }
        // Parameters from the component's query string are sent with the V1 or bookings metadata
        // request.
        val queryringparams = ZOHOCreator.getQueryStringParams(zcComponent.queryString)
        val zcApi: URLPair? = if (ZOHOCreator.isBookingsServiceApi) {
            FormAPI.V2.formMetaBookingsURL(zcComponent.appLinkName, zcComponent.componentLinkName, zcComponent.appOwner, 1, queryringparams)
        } else {
            FormAPI.V1.formMetaURL(zcComponent.appLinkName, zcComponent.componentLinkName, zcComponent.appOwner, 1, queryringparams)
        }
        val response: String?
        var value = ZOHOCreator.filesDir + "/" + zcComponent.appLinkName + "_" + zcComponent.appOwner + "_" + zcComponent.componentLinkName + "_meta.json"
        // Cached metadata lives in filesDir as app_owner_form_meta.json, e.g.
        // sales_owner1_Orders_meta.json.
        val metaInfoFile = File(value)
        var fromLocal = false
        // The cache is read without any request only when isUpdate is false, the file exists and
        // the component is marked for offline storage. Otherwise the network is asked first.
        response = if (!isUpdate && metaInfoFile.exists() && zcComponent.shouldStoredInOffline) {
            // File exists, work with File instance
            null
        } else {
            try {
                if (!ZOHOCreator.isBookingsServiceApi) {
                    NetworkUtil.postURL(zcApi!!.url, zcApi.nvPair)
                } else {
                    val resp = NetworkUtil.postURLUsingGETMethod(zcApi!!, "FormMetaApi")
                    // The bookings body is wrapped as the value of a response key, so {...}
                    // becomes {"response":{...}}, matching the stored layout. A null body stays
                    // null and the cache file is read instead.
                    if (resp != null) {
                        "{\"response\":$resp}"
                    } else {
                        null
                    }
                }
            } catch (e: ZCException) {
                // Fall back to the cached metadata when the network is unavailable
                if (e.isNetworkUnAvailableException && metaInfoFile.exists() && zcComponent.shouldStoredInOffline) {
                    null
                } else {
                    throw e
                }
            }
        }

        // A null response, whether chosen on purpose or after a network failure, means the cached
        // file is used. fromLocal records that, so the file is not written back with its own
        // content.
        val responseStr = response ?: run {
            fromLocal = true
            ZOHOCreator.readResponseFromFile(metaInfoFile)
        }
        val zcForm = parseForForm(responseStr, zcComponent.appLinkName, zcComponent.appOwner, zcComponent.queryString, false, isUpdate)
        if (zcForm != null) {
            // The cache is only refreshed when a file already exists; a first online load writes
            // none here.
            if (!fromLocal && metaInfoFile.exists()) {
                try {
                    val responsejson = JSONObject(responseStr)
                    val jsonString = ZOHOCreator.readResponseFromFile(metaInfoFile)
                    val jsonObject = JSONObject(jsonString)
                    // The stored file keeps the form under a response key whose value is JSON
                    // text, which is parsed a second time.
                    if (jsonObject.has("response")) {
                        val temp = jsonObject.getString("response")
                        val jsonObjectResponse = JSONObject(temp)
                        // A "haseditonload" flag set in the stored meta is carried into the new
                        // response before it is written back.
                        if (jsonObjectResponse.optBoolean("haseditonload")) {
                            // When the stored copy has haseditonload, the fresh response must also
                            // hold a response key. Otherwise JSONException is printed and the file
                            // is not rewritten.
                            val tempNew = responsejson.getString("response")
                            val jsonObjectResponseNew = JSONObject(tempNew)
                            jsonObjectResponseNew.put("haseditonload", true)
                            responsejson.put("response", jsonObjectResponseNew)
                        }
                    }
                    // The fresh response replaces the cached one, with haseditonload added when
                    // the old copy had it set.
                    ZOHOCreator.writeResponseToFile(responsejson.toString(), metaInfoFile)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // Check for linkname duplication
            val zcFields: List<ZCField>? = zcForm.fields
            zcFields?.let { nonNullZCFields ->
                for (i in nonNullZCFields.indices) {
                    for (j in nonNullZCFields.indices) {
                        // Every ordered pair of fields is compared, so three fields make six
                        // comparisons. The first repeated fieldName aborts the load with a
                        // ZCException even though the form parsed.
                        if (i != j && nonNullZCFields[i].fieldName == nonNullZCFields[j].fieldName) {
                            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "Field linkName duplication in " + ZOHOCreator.getURLStringForException(zcApi!!.url, zcApi.nvPair)).apply {
                                setApiDetails("Fetch form", zcApi.zcApi)
                            }
                        }
                    }
                }
            }
        } else {
            // A failed parse is reported with the request URL and parameters, whether the text
            // came from the network or from the cache.
            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, ZOHOCreator.resourceString.getString("unable_to_get") + ZOHOCreator.getURLStringForException(zcApi!!.url, zcApi.nvPair)).apply {
                setApiDetails("Fetch form", zcApi.zcApi)
            }
        }
        // formType is set after parsing, then currentForm is published before rules, formula
        // threads and onLoad run, in that order.
        zcForm.formType = 1
        ZOHOCreator.currentForm = zcForm
        //checking and executing the rules of initial values
        ZOHOCreatorFormUtil.checkAndExecuteRules(zcForm)
        // The load blocks until the initial-value formulas have signalled, so onLoad sees computed
        // values; an interrupted wait lets the load go on.
        checkForInitialValuesToExecuteFormula(zcForm)

        if (zcForm.hasOnLoad()) {
            // onLoad is called with event type 1, the same value given to formType above.
            callFormOnAddOnLoad(zcForm, 1)
        }
        return zcForm
    }


    /**
     * Loads the form for adding a record from a report. V1 and bookings setups fetch through
     * getForm with form type 2, sending the report's view link name, its query string parameters
     * and, when given, calendar start and end times.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getFormForAddRecord(zcReport: ZCReport, starttime: String?, endtime: String?, tempnvpair: List<BasicNameValuePair>?, isUpdate: Boolean): ZCForm? {
        if (ZOHOCreator.isV2API) {
            return ZOHOCreatorNew.getFormForAddRecordV2(zcReport, starttime, endtime, tempnvpair, isUpdate)
        }
        val baseFormLinkName = zcReport.baseFormLinkName
        val nvPairs = ArrayList<BasicNameValuePair>()
        // The end time and the extra pairs are sent only with a start time, and both date fields
        // must then exist on the report. tempnvpair is ignored when starttime is null.
        if (starttime != null) {
            nvPairs.add(BasicNameValuePair(zcReport.startDateField!!.fieldName, starttime))
            nvPairs.add(BasicNameValuePair(zcReport.endDateField!!.fieldName, endtime))
            if (tempnvpair != null) {
                for (pair in tempnvpair) {
                    nvPairs.add(pair)
                }
            }
        }
        nvPairs.add(BasicNameValuePair("viewLinkName", zcReport.componentLinkName))
        val queryringparams = ZOHOCreator.getQueryStringParams(zcReport.queryString)
        nvPairs.addAll(queryringparams)

        // isUpdate reaches getForm as forceFetch, and the report's query string is handed over in
        // the viewLinkName slot.
        val zcForm = getForm(zcReport.appLinkName, baseFormLinkName, zcReport.appOwner, 2, nvPairs, isUpdate, zcReport.queryString)
        ZOHOCreator.currentForm = zcForm
        // The add view comes from ZOHOCreator.currentView, not from zcReport, so the current view
        // has to be set before this call.
        zcForm.viewForAdd = ZOHOCreator.currentView

        //checking and executing the rules of initial values
        ZOHOCreatorFormUtil.checkAndExecuteRules(zcForm)
        checkForInitialValuesToExecuteFormula(zcForm)

        if (zcForm.hasOnLoad()) {
            callFormOnAddOnLoad(zcForm, 2)
        }
        return zcForm
    }



    /**
     * Loads the form for adding a new record to a lookup field's target form, with form type 5 and
     * forceFetch true. The result is stored on the field, then its rules run, formula threads are
     * awaited and onLoad is called with 5.
     */
    @JvmStatic
    suspend fun getFormForAddToLookup(field: ZCField): ZCForm {
        if(ZOHOCreator.isV2API){
            return ZOHOCreatorNew.getFormForAddToLookupV2(field)
        }
        else {
            val form: ZCForm
            if (!ZOHOCreator.isBookingsServiceApi) {
                val refFormComponent = field.refFormComponent
                // The parameters describe the lookup field and the chain of forms it belongs to.
                val relatedParamsForForm = getRelatedParamsForForm(field.baseForm, field)
                form = getForm(
                    refFormComponent!!.appLinkName,
                    refFormComponent.componentLinkName,
                    refFormComponent.appOwner,
                    5,
                    relatedParamsForForm,
                    true,
                    null
                )
            } else {
                val refFormComponent = field.refFormComponent
                val relatedParamsForForm = getRelatedParamsForBookingsForm(field.baseForm, field)
                form = getForm(
                    refFormComponent!!.appLinkName,
                    refFormComponent.componentLinkName,
                    refFormComponent.appOwner, 5,
                    relatedParamsForForm,
                    true,
                    null
                )
            }
            field.lookupForm = form
            checkAndExecuteRules(form)
            // Wait until the formula threads for the initial values have finished
            checkForInitialValuesToExecuteFormula(form)
            if (form.hasOnLoad()) {
                callFormOnAddOnLoad(form, 5)
            }
            return form
        }
    }

    /**
     * Fetches and parses form metadata for the add paths. The network is always tried first. The
     * cached _meta.json file is used only when the network is unavailable and the file exists, and
     * forceFetch only reaches the parser. A fresh response is cached for form type 2 alone.
     */
    private suspend fun getForm(
        ownerName: String,
        formLinkName: String,
        adminOwner: String,
        formType: Int,
        relatedParams: List<BasicNameValuePair>,
        forceFetch: Boolean,
        viewLinkName: String?
    ): ZCForm {
        var response: Any?
        val filePath =
            ZOHOCreator.filesDir + "/" + ownerName + "_" + adminOwner + "_" + formLinkName + "_meta.json"
        // Same app_owner_form_meta.json naming as getSelectedForm, so both paths share one cache
        // file per form.
        val formCacheFile = File(filePath)
        var urlPair: URLPair?
        if (ZOHOCreator.isBookingsServiceApi) {
            urlPair = FormAPI.V2.formMetaBookingsURL(
                ownerName,
                formLinkName,
                adminOwner,
                formType,
                relatedParams
            )
        } else {
            urlPair = FormAPI.V1.formMetaURL(
                ownerName,
                formLinkName,
                adminOwner,
                formType,
                relatedParams
            )
        }
        // Without network the cached form meta is used, if there is one
        if (!ZOHOCreator.isBookingsServiceApi) {
            try {
                // Any failure other than network-unavailable, or a network failure with no cache
                // file, is rethrown to the caller.
                response = NetworkUtil.postURL(urlPair!!.url, urlPair!!.nvPair)
            } catch (zcException: ZCException) {
                if (zcException.isNetworkUnAvailableException) {
                    if (formCacheFile.exists()) {
                        response = null
                    } else {
                        throw zcException
                    }
                } else {
                    throw zcException
                }
            }
        } else {
            try {
                response = NetworkUtil.postURLUsingGETMethod(urlPair,"FormMetaApi")
                if (response != null) {
                    // Wraps the bookings body under a response key, the layout the V1 response and
                    // the cache use.
                    response = "{\"${"response"}\":$response}"
                }
            } catch (zcException: ZCException) {
                if (zcException.isNetworkUnAvailableException) {
                    if (formCacheFile.exists()) {
                        response = null
                    } else {
                        throw zcException
                    }
                } else {
                    throw zcException
                }
            }
        }
        if (response == null) {
            // Reached with null only when a cache file exists, or when the bookings body itself
            // was null.
            response = ZOHOCreator.readResponseFromFile(formCacheFile)
        }
        // The viewLinkName argument goes in the parser's fourth position, where getSelectedForm
        // passes the query string.
        val parsedForm: ZCForm? = parseForForm(
            response as String?,
            ownerName,
            adminOwner,
            viewLinkName,
            false,
            forceFetch
        )
        if (parsedForm != null) {
            parsedForm!!.formType = formType
            // A type 2 response is written only if no cache exists yet and the form has neither
            // onLoad nor deluge code, so forms with server-side load logic get no cache file from
            // this path.
            if (formType == 2) {
                val fileName =
                    ZOHOCreator.filesDir + "/" + ownerName + "_" + adminOwner + "_" + formLinkName + "_meta.json"
                val file = File(fileName)
                if (!file.exists()) {
                    if (!parsedForm.hasOnLoad() && !ZCOfflineUtil.checkFormHasDeluge(parsedForm)) {
                        ZOHOCreator.writeResponseToFile(response as String?,file)
                    }
                }
            }
        } else {
            // No form could be parsed, from the network or the cache; the exception carries the
            // request URL and parameters.
            val errorMessage = ZOHOCreator.resourceString.getString("an_error_has_occured")
            val responseErrorMessage =
                ZOHOCreator.resourceString.getString("unable_to_get")
            val exceptionErrorMessage =
                responseErrorMessage + ZOHOCreator.getURLStringForException(
                    urlPair!!.url,
                    urlPair!!.nvPair
                )
            val zcException: ZCException =
                ZCException(errorMessage, 2, exceptionErrorMessage)
            zcException.setApiDetails("Fetch form", urlPair!!.zcApi)
            throw zcException;
        }
        return parsedForm
    }


    /**
     * Loads the form for editing one record of a report. When refresh is not forced and a cached
     * _meta.json of the report's base form exists, no request is made and field values are filled
     * from the local record table. With forceRefresh, the server response is used as it is. Rules
     * run and the edit onLoad is called with event type 3; initial-value formula threads are not
     * started on this path.
     */
    @JvmStatic
    suspend fun getFormForEditRecord(
        report: ZCReport,
        recordId: String,
        forceRefresh: Boolean
    ): ZCForm {
        val urlPair: URLPair?
        var responseBaseString: String? = null
        if (ZOHOCreator.isV2API) {
            return ZOHOCreatorNew.getFormForEditRecordV2(report, recordId, forceRefresh)
        }
        val appLinkName = report.appLinkName
        val appOwner = report.appOwner
        val formLinkName = report.componentLinkName
        // The list is edited in place, so removing while counting needs the index stepped back to
        // avoid skipping the next element.
        var qsList = ZOHOCreator.getQueryStringParams(report.queryString)
        // The record and report are passed separately, so drop them from the report's query string
        if (qsList != null) {
            var i = 0
            while(i < qsList.size){
                if (qsList[i].name == "recLinkID" || qsList[i].name == "viewLinkName") {
                    qsList.removeAt(i)
                    // Example: recLinkID, a, viewLinkName, b leaves a and b; without i-- the
                    // element moved into slot i would never be checked.
                    i--
                }
                i++
            }
        }
        // The cache key uses the report's base form and is shared with the add paths for that
        // form.
        var file = File(
            (ZOHOCreator.filesDir + "/" + appLinkName
                    + "_" + appOwner + "_" + report.baseFormLinkName
                    + "_meta.json")
        )
        if (ZOHOCreator.isBookingsServiceApi) {
            // The bookings edit request names both the base form and the report; the V1 request
            // below names only the report link name.
            urlPair = FormAPI.V2.editFormMetaBookingsURL(
                appLinkName,
                appOwner,
                report.baseFormLinkName,
                formLinkName,
                recordId,
                qsList
            )
            // The server is asked only when a refresh is forced or no cache exists. With a cache
            // and no forced refresh, responseBaseString stays null and the cache is read.
            if (forceRefresh || !file.exists()) {
                try {
                    responseBaseString = NetworkUtil
                        .postURLUsingGETMethod(urlPair, "EditFormMetaApi")
                    if (responseBaseString != null) {
                        responseBaseString = "{\"response\":$responseBaseString}"
                    }
                } catch (e: ZCException) {
                    if (e.isNetworkUnAvailableException && file
                            .exists()
                    ) {
                        responseBaseString = null
                    } else {
                        throw e
                    }
                }
            }
        } else {
            urlPair = FormAPI.V1.editFormMetaURL(
                appLinkName,
                appOwner,
                formLinkName,
                recordId,
                qsList
            )
            if (forceRefresh || !file.exists()) {
                try {
                    responseBaseString = NetworkUtil
                        .postURL(urlPair!!.url, urlPair.nvPair)
                } catch (e: ZCException) {
                    if (e.isNetworkUnAvailableException && file
                            .exists()
                    ) {
                        responseBaseString = null
                    } else {
                        throw e
                    }
                }
            }
        }
        // Fall back to the cached form meta when nothing was fetched
        if (responseBaseString == null) {
            responseBaseString = ZOHOCreator.readResponseFromFile(file)
        }
        // The flag after the query string is true here, where the add paths pass false, and
        // forceRefresh is the parser's last argument.
        var formCalendarString: ZCForm? = responseBaseString
            .parseForForm(
                appLinkName,
                appOwner,
                null,
                true,
                forceRefresh
            )
        // Locally stored values override the metadata only when not refreshing; a refresh keeps
        // the server's values.
        if (!forceRefresh) {
            var recordDBHelper = ZOHOCreator.recordDBHelper
            if (recordDBHelper != null && formCalendarString != null) {
                // The local table is named zc_app_owner_report, e.g. zc_sales_owner1_All_Orders,
                // and the row is looked up by record id.
                var cumilativeDataMap = recordDBHelper
                    .readValueFromTableWithRecId(
                        "zc_" + report.appLinkName + "_" + report.appOwner
                                + "_" + report.componentLinkName, recordId + ""
                    )
                // A failed parse skips this block and is reported by the null check below.
                var results = formCalendarString!!.fields
                for (field in results) {
                    var fieldName=field.fieldName
                    // Only fields present in the stored row are touched, and a stored null becomes
                    // an empty string.
                    if (cumilativeDataMap.containsKey(fieldName)) {
                        var valueString = cumilativeDataMap[fieldName]
                        if (valueString == null) {
                            valueString = ""
                        }
                        field.recordValue = (ZCRecordValue(field, valueString))
                    }
                }
            }
        }
        if (formCalendarString == null) {
            var title = ZOHOCreator.resourceString.getString("an_error_has_occured")
            var desc = ZOHOCreator.resourceString.getString("unable_to_get")+ZOHOCreator.getURLStringForException(
                urlPair!!.url,
                urlPair.nvPair
            )
            var exception =ZCException(title, 2, desc)
            exception.setApiDetails("Fetch form for edit record", urlPair.zcApi)
            throw exception
        }
        // formType 3 is set before currentForm is published. The record id is kept twice: as
        // viewForEditRecordID and in the form's edit-record list.
        formCalendarString.formType =(3)
        ZOHOCreator.currentForm = formCalendarString
        formCalendarString.viewForEdit=report
        formCalendarString.viewForEditRecordID=recordId
        formCalendarString.addEditRecord(recordId)
        checkAndExecuteRules(formCalendarString)
        if (formCalendarString.hasOnLoad()) {
            callFormEditOnAddOnLoad(
                formCalendarString,
                recordId,
                3
            )
        }
        return formCalendarString
    }

    /**
     * Loads the bulk-edit form for the report currently shown. V1 fetches from the network every
     * time, without the cached metadata, and a failed parse throws. Every selected record id is
     * added to the form's edit list, and no rules or onLoad run here.
     */
    @JvmStatic
    suspend fun getFormForBulkEditRecords(records: List<ZCRecord>): ZCForm {
        if (ZOHOCreator.isV2API) {
            return ZOHOCreatorNew.getFormForBulkEditRecordsV2(records)
        }
        var currentView = ZOHOCreator.currentView
        // ZOHOCreator.currentView must be set; a null view throws NullPointerException.
        val appLinkName = currentView!!.appLinkName
        val appOwner = currentView.appOwner
        val formLinkName = currentView.componentLinkName
        val urlPair = FormAPI.V1.bulkEditFormMetaURL(appLinkName, appOwner, formLinkName)
        var responseBaseString = NetworkUtil
            .postURL(urlPair.url, urlPair.nvPair)
        var form: ZCForm? = responseBaseString
            .parseForForm(
                appLinkName,
                appOwner,
                null,
                false,
                true
            )
        if (form != null) {
            // The form gets type 4, and its bulk-edit view is the current view, which
            // getRelatedParamsForForm later reads for the viewLinkName parameter.
            form.formType =(4)
            ZOHOCreator.currentForm = form
            form.viewForBulkEdit = ZOHOCreator.currentView
            for (i in records.indices) {
                form.addEditRecord(records[i].recordId)
            }
            return form
        }
        var title = ZOHOCreator.resourceString.getString("an_error_has_occured")
        var desc = ZOHOCreator.resourceString.getString("unable_to_get")+ZOHOCreator.getURLStringForException(
            urlPair.url,
            urlPair.nvPair
        )
        var exception =ZCException(title, 2, desc)
        exception.setApiDetails("Fetch bulk edit form", urlPair.zcApi)
        throw exception
    }


    // Builds the list of request parameters that describe a bookings form and its chain of
    // lookup fields, including the base form's type and the add/edit view details.
    @JvmStatic
    fun getRelatedParamsForBookingsForm(form: ZCForm?, field: ZCField?, z: Boolean = false): List<BasicNameValuePair> {
        // Differs from getRelatedParamsForForm in these details: childAppLinkName is added and the
        // base form's type goes under baseAccessType. An add view sends only recType, an edit view
        // under a lookup sends viewLinkName with recType 1, and there is no bulk-edit branch. With
        // z true, an edited form without a lookup parent sends recType alone.
        var list = ArrayList<BasicNameValuePair>()
        var currentForm: ZCForm?
        if (field == null) {
            currentForm = form
        } else {
            // For a sub-form field, the names sent are the sub-form field and the form and app
            // that hold it.
            if (field.baseForm!!.baseSubFormField != null) {
                list
                        .add(
                                BasicNameValuePair(
                                        "childFieldLabelName",
                                        field.baseForm!!.baseSubFormField!!.fieldName
                                )
                        )
                list
                        .add(
                                BasicNameValuePair(
                                        "childFormLinkName",
                                        field
                                                .baseForm!!
                                                .baseSubFormField!!
                                                .baseForm!!
                                                .componentLinkName
                                )
                        )
                list
                        .add(
                                BasicNameValuePair(
                                        "childAppLinkName",
                                        field
                                                .baseForm!!
                                                .baseSubFormField!!
                                                .baseForm!!
                                                .appLinkName
                                )
                        )
            } else {
                list
                        .add(BasicNameValuePair("childFieldLabelName", field.fieldName))
                list
                        .add(
                                BasicNameValuePair(
                                        "childFormLinkName",
                                        field.baseForm!!.componentLinkName
                                )
                        )
                list
                        .add(
                                BasicNameValuePair(
                                        "childAppLinkName",
                                        field.baseForm!!.appLinkName
                                )
                        )
            }
            var headerSequence = ArrayList<List<String?>>()
            // currentForm is rebuilt by the walk below and ends on the form of the last lookup
            // field visited, the top of the chain.
            currentForm = null
            var currentParentField: ZCField? = field
            // Walk up the chain of lookup fields, collecting app, label and form names for each level
            while (currentParentField != null) {
                var fieldDetail = ArrayList<String?>()
                var parentForm = currentParentField.baseForm!!
                currentForm = parentForm
                fieldDetail.add(parentForm.appLinkName)
                if (parentForm.baseSubFormField != null) {
                    fieldDetail.add(parentForm.baseSubFormField!!.fieldName)
                    fieldDetail
                            .add(
                                    parentForm.baseSubFormField!!.baseForm!!.componentLinkName
                            )
                } else {
                    fieldDetail.add(currentParentField.fieldName)
                    fieldDetail.add(currentParentField.baseForm!!.componentLinkName)
                }
                fieldDetail.add(currentParentField.fieldName)
                headerSequence.add(fieldDetail)
                currentParentField = parentForm.baseLookupField
            }
            var baseField = if (currentForm != null && currentForm.baseSubFormField != null)
                currentForm.baseSubFormField!!.fieldName
            else
                null
            if (headerSequence.size > 0) {
                list += BasicNameValuePair("zc_lookupCount", "" + headerSequence.size)
                var i = 0
                val totalFields = headerSequence.size
                var fields: List<String?> = ArrayList<String?>()
                // Levels are numbered from the outermost lookup downwards
                while (i < totalFields) {
                    fields = headerSequence[i]
                    list +=
                            BasicNameValuePair(
                                    "zc_childappname_" + (totalFields - i),
                                    fields[0] + ""
                            )
                    list +=
                            BasicNameValuePair(
                                    "zc_childformname_" + (totalFields - i),
                                    fields[2] + ""
                            )
                    list +=
                            BasicNameValuePair(
                                    "zc_childlabelname_" + (totalFields - i),
                                    fields[1] + ""
                            )
                    list +=
                            BasicNameValuePair(
                                    "zc_childsubformfield_" + (totalFields - i),
                                    fields[3] + ""
                            )
                    i++
                }
            }
        }
        // Throws when no current form is known; a sub-form at the top is replaced by the form
        // holding it.
        var baseForm =
                if (currentForm!!.baseSubFormField != null)
                    currentForm.baseSubFormField!!.baseForm
                else
                    currentForm
        // Sent under baseAccessType here, where getRelatedParamsForForm uses childFormAccessType
        // for the same value.
        if (baseForm != null) list +=
                BasicNameValuePair("baseAccessType", "" + baseForm.formType)
        val reportForAdd = baseForm!!.viewForAdd
        var componentForEdit = baseForm!!.viewForEdit
        if (reportForAdd != null) {
            list += BasicNameValuePair("recType", "" + baseForm!!.formType)
        } else if (componentForEdit != null) {
            // The lookup test reads form, so form must be non-null when the top form has an edit
            // view.
            if (form!!.baseLookupField != null) {
                list += BasicNameValuePair("viewLinkName", componentForEdit.componentLinkName)
                list += BasicNameValuePair("recType", "1")
            } else {
                list += BasicNameValuePair("recType", "" + baseForm!!.formType)
                // submitBookingsForm passes z as true, so a bookings submit of an edited record
                // sends no viewLinkName or recordLinkID from here; the record id goes into the
                // edit URL instead.
                if (!z) {
                    list +=
                            BasicNameValuePair(
                                    "viewLinkName",
                                    componentForEdit.componentLinkName
                            )
                    list += BasicNameValuePair(
                            "recordLinkID",
                            baseForm!!.viewForEditRecordID!! + ""
                    )
                }
            }
        }
        return list
    }

    /**
     * Module name placed in the analytics maps of submitBookingsForm.
     */
    private const val MODULE_NAME = "Framework Common - Creator Data"


    /**
     * Event id passed with the analytics events reported by the submit methods.
     */
    private const val dataAPIErrorEvent = 12006



    /**
     * Submits a bookings form: waits for pending file uploads, then either stores the entry in the offline
     * tables or posts it, and for an edited offline entry removes its offline rows and temporary media files.
     */
    @Throws(ZCException::class)
    suspend fun submitBookingsForm(button: ZCButton, isBulkSubmit: Boolean): ZCActionResult? {
        val buttontype: ZCButtonType = button.buttonType
        val zcForm: ZCForm = button.form!!
        // Sync status is set before the reset check, so a reset button updates it too; a reset
        // then returns null with nothing submitted.
        ZCOfflineUtil.setDBSyncStatus(zcForm)
        if (buttontype === ZCButtonType.RESET) {
            return null
        }
        var linkName: String? = null
        var actionType = "add"
        var keyValue = "-1"
        // Picks the report link name and the record id for the request. An add view and a bulk
        // edit keep -1 as record id. A single edit sends viewForEditRecordID, or an empty string
        // when that is null.
        if (zcForm.viewForAdd != null) {
            linkName = zcForm.viewForAdd!!.componentLinkName
        } else if (zcForm.viewForBulkEdit != null || zcForm.viewForEdit != null) {
            if (zcForm.viewForBulkEdit != null) {
                linkName = zcForm.viewForBulkEdit!!.componentLinkName
                actionType = "update"
            } else if (zcForm.viewForEdit != null) {
                linkName = zcForm.viewForEdit!!.componentLinkName
                keyValue = zcForm.viewForEditRecordID ?: ""
				actionType = "update"
            }
        }

        var isFeedbackForm = false

        var errorlogField: ZCField? = null
        var isAnonymous = false
        var includeErrorLog = 0

        // Only the one feedback form matched by owner, app and form link name gets the error-log
        // handling below.
        if (zcForm.appOwner == "zoho1" && zcForm.appLinkName == "support" && zcForm.componentLinkName == "Feedback") {
            isFeedbackForm = true

            var msgField:ZCField? = null
            var emailField:ZCField? = null
            for(field in zcForm.fields){
                // Each matched field must have a record value; a null one throws
                // NullPointerException.
                if (field.fieldName == "Include_Error_Log" && "true" == field.recordValue!!.value) {
                    includeErrorLog = 1
                } else if (field.fieldName == "Error_Logs") {
                    errorlogField = field
                } else if (field.fieldName == "Message") {
                    msgField = field
                } else if (field.fieldName == "Send_Anonymous") {
                    isAnonymous = "true" == field.recordValue!!.value
                } else if (field.fieldName == "Email") {
                    emailField = field
                }
            }

            if (isAnonymous) {
                // Anonymous feedback clears the email choice; no error log and no message note are
                // added.
                emailField!!.recordValue!!.choiceValue = null
            } else {
                // The note is appended only when error logs are left out, so it always ends with
                // false. Message Hello becomes Hello, a blank line, then Is Include Error Logs:
                // false.
                if (msgField != null && includeErrorLog == 0) {
                    try {
                        msgField.recordValue!!.value =
                            msgField.recordValue!!.value + "\n\nIs Include Error Logs: " + (includeErrorLog != 0)
                    } catch (e: Exception) {
                        // A failure here is reported to analytics, and the submit goes on with the
                        // message unchanged.
                        val newErrorMap = java.util.HashMap<String, String>(2)
                        newErrorMap["Error Occurred Place"] = "Error in Appending \"is Include Error Logs\" key"
                        newErrorMap["Error Message"] = e.message ?: ""
                        newErrorMap["Module"] = MODULE_NAME
                        ZOHOCreator.addJAnalyticsEvent(dataAPIErrorEvent, newErrorMap)
                    }

                }

                if (includeErrorLog != 0 && errorlogField != null) {
                    // The user-access log file is attached under the name Error_Logs.txt, and its
                    // upload is started before the wait on fileUploaderThreadPool below.
                    val logFilePath = ZCAPI.getFilePathOfUserAccessedInformations()
                    if (logFilePath != null) {
                        try {
                            val fis = FileInputStream(File(logFilePath))
                            errorlogField.recordValue!!.fileName = "Error_Logs.txt"
                            errorlogField.recordValue!!.fileValue = fis
                            errorlogField.recordValue!!.isFileSelected = true
                            ZCForm.initiateBackgroundFileUpload(errorlogField.recordValue!!, zcForm, isBulkSubmit)
                        } catch (e: Exception) {
                            val newErrorMap = java.util.HashMap<String, String>(2)
                            newErrorMap["Error Occurred Place"] = "Processing \"Error_Logs\" File"
                            newErrorMap["Error Message"] = e.message ?: ""
                            newErrorMap["Module"] = MODULE_NAME
                            ZOHOCreator.addJAnalyticsEvent(dataAPIErrorEvent, newErrorMap)
                        }

                    } else {
                        // With no log file path, only an analytics event is sent and the field
                        // stays without a file.
                        val newErrorMap = java.util.HashMap<String, String>(2)
                        newErrorMap["Error Message"] = "\"Error_Logs\" File Not Found"
                        newErrorMap["Module"] = MODULE_NAME
                        ZOHOCreator.addJAnalyticsEvent(dataAPIErrorEvent, newErrorMap)
                    }

                }

            }

        }

        zcForm.fields
        // The wait re-checks the pool size after every wake-up, so a signal that arrives while
        // uploads remain only sends it back to waiting. An interrupt ends the wait, and the submit
        // goes on.
        val fileupWaitLock = lockForFileUploadThread
        fileupWaitLock.lock()
        try {
            try {
                while (zcForm.fileUploaderThreadPool.size > 0) {
                    isSubmitWaiting = true
                    fileuploadCondition.await()
                }
            } catch (ie: InterruptedException) {
            }

        } finally {
            fileupWaitLock.unlock()
        }

        // Failed uploads are retried only for bulk submissions, one after another on this
        // coroutine. A retry happens for selected files with an empty file value id or on
        // annotated fields, and the failed list is emptied after the loop.
        if (zcForm.getFailedFileuploadList().size > 0 && isBulkSubmit) {
            val failedFileupList = zcForm.getFailedFileuploadList()
            for (failedfileUploader in failedFileupList) {
                // fileValueId must be non-null for a selected file; a null one throws
                // NullPointerException.
                if (failedfileUploader.isFileSelected && (failedfileUploader.fileValueId!!.isEmpty() || failedfileUploader.field.isAnnotate)) {
                    FileUploader.doFileUpload(failedfileUploader, zcForm)
                }
            }
            zcForm.getFailedFileuploadList().clear()
        }

        // The JSON body is built after the uploads have been awaited and retried.
        val jsonString = zcForm.getJsonStringForSubmit(false)

        // A stateless form is not stored. The button's click URL is called with the field
        // parameters, and the parsed events are returned without any offline handling.
        if (zcForm.isStateLess) {
            val furl = V2.buttonOnClickBookingsUrl(
                zcForm.appLinkName, zcForm.componentLinkName, button.linkName!!,
                zcForm.appOwner, zcForm.formType, zcForm.fieldParamValues
            )
            return parseResponseDocumentForJSONStringBookings(furl, zcForm)
        }

        val params = java.util.ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("formAccessType", zcForm.formType.toString()))

        if (zcForm.viewForBulkEdit != null || zcForm.viewForEdit != null) {
            actionType = "update"
        }

        // Worked cases: isBulkSubmit false stores the entry offline. isBulkSubmit true with no
        // bulk run, bulk submit allowed and form type 2 also stores offline. The same with a bulk
        // run in progress, or with form type 3, posts it online.
        if (!isBulkSubmit || !isBulkSubmissionRunning && zcForm.isAllowBulkSubmit && (1 == zcForm.formType || 2 == zcForm.formType)) {

            // Storing needs the form's row in table_names, keyed as app_split_owner_split_form.
            // Without it, the button is enabled again and a no-network error is returned without
            // throwing.
            if (ZOHOCreator.recordDBHelper == null || !ZOHOCreator.recordDBHelper!!.isRowAvailable(
                    "table_names",
                    zcForm.appLinkName + "_split_"
                            + zcForm.appOwner + "_split_" + zcForm.componentLinkName
                )
            ) {
                val zcActionResult = ZCActionResult()
                zcActionResult.isError = true
                zcActionResult.mainErrorMessage = ZOHOCreator.resourceString.getString("no_network_connection")
                button.buttonClickDisabled = false
                return zcActionResult
            }

            val recordDBHelper = ZOHOCreator.recordDBHelper
            val viewForAdd = zcForm.viewForAdd
            val viewForEdit = zcForm.viewForEdit
            // The offline id is the current time in milliseconds. A form editing a record reuses
            // its first edit-record id, and a form editing an existing offline entry reuses that
            // entry's id, so the same id is written again.
            var offlineRecordId: String = System.currentTimeMillis().toString()
            val offlineViewLinkName: String?
            if (viewForAdd != null) {
                offlineViewLinkName = viewForAdd.componentLinkName
            } else if (viewForEdit != null) {
                offlineViewLinkName = viewForEdit.componentLinkName
                if (zcForm.getEditRecords().size > 0) {
                    offlineRecordId = zcForm.getEditRecords()[0]
                }
            } else if (zcForm.viewForBulkEdit != null) {
                offlineViewLinkName = zcForm.viewForBulkEdit!!.componentLinkName
            } else {
                offlineViewLinkName = ""
            }
            if (zcForm.isOfflineEntryEdit) {
                offlineRecordId = zcForm.offlineEntryToEditRecordId.toString()
            }
            zcForm.isSubmittingOnline = false

            // Both inserts use the same id and sync status: one row in the offline action table
            // and one row of field values in zc_app_owner_form.
            recordDBHelper!!.insertValueIntoOfflineTable(
                zcForm.componentLinkName, offlineRecordId, actionType, jsonString, zcForm.componentName, zcForm.formType,
                offlineViewLinkName, zcForm.appOwner, zcForm.appLinkName, zcForm.componentID, zcForm.appLinkName, ZCOfflineUtil.getDBSyncStatus()
            )

            insertIntoOfflineTable(
                zcForm, actionType, offlineRecordId, "zc_" + zcForm.appLinkName
                        + "_" + zcForm.appOwner + "_" + zcForm.componentLinkName, ZCOfflineUtil.getDBSyncStatus()
            )
            return ZCActionResult()
        } else {
            val lookupField = zcForm.baseLookupField
            // z is true, so the related parameters leave out viewLinkName and recordLinkID for an
            // edited record.
            val parentparams = getRelatedParamsForBookingsForm(zcForm, lookupField, true)
            params.addAll(parentparams)
        }

        zcForm.isSubmittingOnline = true

        val loc: Location?
        loc = zcForm.geoLocation
        if (zcForm.isGeoLocationEnabled) {
            if (loc != null) {
                // Sent as latitude, comma, longitude, e.g. 12.5,77.25, and only when geolocation
                // is enabled and a location is present.
                val locationString = loc.latitude.toString() + "," + loc.longitude

                val param = BasicNameValuePair("geolocation", locationString)
                params.add(param)
            }
        }

        // The JSON string goes in the parameter named authToken; linkName and keyValue pick the
        // report and record for an update.
        val resultDocument = postJsonString(
            zcForm.appOwner, zcForm.appLinkName,
            jsonString, actionType, params, zcForm, linkName, keyValue
        )

        // Cleanup runs only for an offline entry that was edited and posted with a Success status.
        // The rows are removed first, then the entry's local media files.
        if (zcForm.isOfflineEntryEdit && resultDocument != null && resultDocument.status.startsWith("Success")) {
            var syncStatus = ZCOfflineUtil.getDBSyncStatus()
            // During a bulk run the rows are deleted under the failed sync status instead of the
            // current one.
            if (isBulkSubmissionRunning) {
				 syncStatus = ZCOfflineUtil.getFailedDBSyncStatus()
			}
            ZOHOCreator.recordDBHelper!!.deleteValueFromOfflineSubmissionsTable("zc_" + zcForm.appLinkName + "_" + zcForm.appOwner + "_" + zcForm.componentLinkName, zcForm.offlineEntryToEditRecordId.toString(), syncStatus)
            ZOHOCreator.recordDBHelper!!.deleteValueFromOfflineSubmissionsTable("offline_action", zcForm.offlineEntryToEditRecordId.toString(), syncStatus)

            for (field in zcForm.fields) {
                if (ZCFieldType.isPhotoField(field.type) || ZCFieldType.SIGNATURE === field.type || ZCFieldType.AUDIO === field.type || ZCFieldType.VIDEO === field.type) {
                    val fileFieldRecordValue = field.recordValue
                    var fileFieldValuePath: String? = null
                    if (ZCFieldType.isPhotoField(field.type) || ZCFieldType.SIGNATURE === field.type) {
                        val fileFieldValue = fileFieldRecordValue!!.value
                        // Images and signatures count as local files only when the value starts
                        // with /data/; other values are left alone.
                        if (fileFieldValue.length > 0 && fileFieldValue.startsWith("/data/")) {
                            fileFieldValuePath = fileFieldValue
                        }
                    } else if (ZCFieldType.AUDIO === field.type || ZCFieldType.VIDEO === field.type) {
                        // Audio and video use filePath; a null filePath throws
                        // NullPointerException.
                        if (fileFieldRecordValue!!.filePath!!.length > 0) {
                            fileFieldValuePath = fileFieldRecordValue!!.filePath
                        }
                    }
                    if (fileFieldValuePath != null && fileFieldValuePath.length > 0) {
                        val fileFieldValuePathFile = File(fileFieldValuePath)
                        if (fileFieldValuePathFile.exists()) {
                            fileFieldValuePathFile.delete()
                        }
                    }
                }
                if (field.type === ZCFieldType.SUB_FORM) {
                    // The added entries are appended to the field's own list of updated entries.
                    val subformEntries = field.updatedSubFormEntries
                    subformEntries.addAll(field.addedSubFormEntries)
                    for (subformField in field.subForm!!.fields) {
                        if (ZCFieldType.isPhotoField(subformField.type) || ZCFieldType.SIGNATURE === subformField.type || ZCFieldType.AUDIO === subformField.type || ZCFieldType.VIDEO === subformField.type) {
                            for (subform in subformEntries) {
                                for (fi in subform.getValues()) {
                                    val subGridField = fi.field
                                    var fileFieldValuePath: String? = null
                                    if (!ZCFieldType.isPhotoField(subGridField.type) && ZCFieldType.SIGNATURE !== subGridField.type) {
                                        if (ZCFieldType.AUDIO === subGridField.type || ZCFieldType.VIDEO === subGridField.type) {
                                            if (fi.filePath!!.length > 0) {
                                                fileFieldValuePath = fi.filePath
                                            }
                                        }
                                    } else {
                                        if (fi.value.length > 0 && fi.value.startsWith("/data/")) {
                                            fileFieldValuePath = fi.value
                                        }
                                    }

                                    if (fileFieldValuePath != null && fileFieldValuePath.length > 0) {
                                        val fileFieldValuePathFile = File(fileFieldValuePath)
                                        if (fileFieldValuePathFile.exists()) {
                                            fileFieldValuePathFile.delete()
                                        }
                                    }
                                }
                            }
                            break
                        }
                    }
                }

                if (field.type === ZCFieldType.SUB_FORM) {
                    val subformRecordIdValue = field.recordValue!!.value
                    var subformRecIdList: Array<String> = arrayOf()
                    // The sub-form value is a comma list of row ids with trailing empty pieces
                    // dropped, so 11,12, gives 11 and 12. Each row is deleted from the sub-form's
                    // table zc_app_owner_form_subform.
                    if (subformRecordIdValue.length != 0) {
                        subformRecIdList =
                            subformRecordIdValue.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    }
                    if (subformRecIdList.isNotEmpty()) {
                        var index = 0
                        val recIdCount = subformRecIdList.size
                        while (index < recIdCount) {
                            ZOHOCreator.recordDBHelper!!.deleteValueFromOfflineSubmissionsTable("zc_" + zcForm.appLinkName + "_" + zcForm.appOwner + "_" + zcForm.componentLinkName + "_" + field.subForm!!.componentLinkName, subformRecIdList.get(index), syncStatus)
                            ++index
                        }
                    }
                }
            }
        }


        if (isFeedbackForm) {
            if (resultDocument!!.status.startsWith("Success")) {
                // Log files are deleted only after a Success status and when the error-log field
                // holds a non-empty file value id.
                if (errorlogField != null && errorlogField.recordValue!!.fileValueId!!.length > 0) {
                    ZCAPI.deleteAllUserAccessedInfoFiles()
                    ZCAPI.deleteLogMessageFile()
                }
            }
        }

        // resultDocument must be non-null here, and it is returned whether or not it is an error.
        if (resultDocument!!.isError) {
            return resultDocument
        }
        return resultDocument
    }



    /**
     * Submits the form of the given button. Feedback forms are handled first, pending file uploads
     * are awaited or retried, and the submission is then either stored offline or posted online.
     * After a successful online submission of an offline entry, its offline rows and local files are removed.
     */
    @Throws(ZCException::class)
    @JvmStatic
    suspend fun submitForm(button: ZCButton, isBulkSubmission: Boolean): ZCActionResult? {
        // The button must carry a form; a button without one throws NullPointerException.
        val form = button.form!!
        val buttonType = button.buttonType
        ZCOfflineUtil.setDBSyncStatus(form)

        if (buttonType == ZCButtonType.RESET) {
            return null
        }

        var isViewBasedOnCriterias = false
        var userAction = "add"
        // First guess of the action. The check before the online or offline branch sets update
        // whenever an edit view exists, even alongside an add view.
        if (form.viewForAdd == null && (form.viewForBulkEdit != null || form.viewForEdit != null)) {
            userAction = "update"
        }

        var isIncludeErrorLogs = false
        var errorLogField: ZCField? = null

        // isViewBasedOnCriterias only marks this feedback form; at the end it decides whether the
        // error-log files are deleted.
        if (form.appOwner.equals("zoho1") && form.appLinkName.equals("support") && form.componentLinkName.equals("Feedback")) {
            isViewBasedOnCriterias = true
            var isSendAnonymousMail = false
            var sendFeedbackEmailField: ZCField? = null
            var titleField: ZCField? = null
            var messageField: ZCField? = null

            // Collect the feedback form's fields and the "Include Error Log" and "Send Anonymous" choices.
            for (field in form.fields) {
                if (field.fieldName == "Include_Error_Log" && field.recordValue!!.value == "true") {
                    isIncludeErrorLogs = true
                } else if (field.fieldName == "Error_Logs") {
                    errorLogField = field
                } else if (field.fieldName == "Message") {
                    messageField = field
                } else if (field.fieldName == "Send_Anonymous") {
                    isSendAnonymousMail = "true" == field.recordValue!!.value
                } else if (field.fieldName == "Email") {
                    sendFeedbackEmailField = field
                } else if (field.fieldName == "Title") {
                    titleField = field
                }
            }
            // Code-signed apps outside the bookings service send feedback by mail and return an
            // empty result at once, so the form itself is not submitted on this path. An empty
            // title and message send nothing.
            if (ZOHOCreator.isCodeSignedApp() && !ZOHOCreator.isBookingsService) {
                if (titleField != null && messageField != null) {
                    val feedbackTitle = titleField.recordValue!!.value
                    val feedbackMessage = messageField.recordValue!!.value
                    if (feedbackTitle!!.isNotEmpty() || feedbackMessage!!.isNotEmpty()) {
                        val feedbackModule = StringBuilder()
                        // The subject is the app or portal display name in brackets, then the
                        // title: display name Sales and title Crash give [Sales - Android] Crash.
                        feedbackModule.append("[")
                        // A non-zero portalID selects the portal's display name.
                        if (ZOHOCreator.portalID != 0L) {
                            feedbackModule.append(ZOHOCreator.portalAppDisplayName)
                        } else {
                            feedbackModule.append(ZOHOCreator.appDisplayName)
                        }
                        feedbackModule.append(" - Android] ")
                        feedbackModule.append(feedbackTitle)
                        val feedbackMailAPIURL =
                            FormAPI.V2.getSendFeedbackMailURL(feedbackModule.toString(), feedbackMessage!!)
                        val feedbackMailAPIResult = NetworkUtil.postURL(feedbackMailAPIURL.url, feedbackMailAPIURL.nvPair)
                        JSONParserKt.parseFeedbackMailAPIResponse(feedbackMailAPIResult)
                        return ZCActionResult()
                    }
                }
                return ZCActionResult()
            } else {
                // Anonymous feedback is sent without the email address.
                if (isSendAnonymousMail) {
                    // sendFeedbackEmailField must exist for an anonymous submit; a form without an
                    // Email field throws NullPointerException.
                    sendFeedbackEmailField!!.recordValue!!.choiceValue = null
                } else {
                    // When error logs are not included, note that in the "Message" field value.
                    if (messageField != null && !isIncludeErrorLogs) {
                        try {
                            messageField.recordValue!!.value =
                                messageField.recordValue!!.value + "\n\nIs Include Error Logs: " + isIncludeErrorLogs
                        } catch (e: Exception) {
                            e.printStackTrace()
                            val analyticsMap = HashMap<String, String>(2)
                            analyticsMap["Error Occurred Place"] =
                                "Error in Appending \"is Include Error Logs\" key"
                            analyticsMap["Error Message"] = e.message ?: ""
                            analyticsMap["Module"] = "Framework Common - Creator Data"
                            ZOHOCreator.addJAnalyticsEvent(dataAPIErrorEvent, analyticsMap)
                        }
                    }
                    // When error logs are included, upload the user accessed informations file as the "Error Logs" field value.
                    if (isIncludeErrorLogs && errorLogField != null) {
                        val userAccessedInformationsFile =
                            ZCAPI.getFilePathOfUserAccessedInformations()
                        if (userAccessedInformationsFile != null) {
                            try {
                                val errorLogFile = File(userAccessedInformationsFile)
                                val userAccessedInfomationStream =
                                    FileInputStream(errorLogFile)
                                errorLogField.recordValue!!.fileName = "Error_Logs.txt"
                                errorLogField.recordValue!!.fileValue = userAccessedInfomationStream
                                errorLogField.recordValue!!.isFileSelected = true
                                ZCForm.initiateBackgroundFileUpload(
                                    errorLogField.recordValue!!,
                                    form,
                                    isBulkSubmission
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                                val analyticsMap = HashMap<String, String>(2)
                                analyticsMap["Error Occurred Place"] = "Processing \"Error_Logs\" File"
                                analyticsMap["Error Message"] = e.message ?: ""
                                analyticsMap["Module"] = "Framework Common - Creator Data"
                                ZOHOCreator.addJAnalyticsEvent(dataAPIErrorEvent, analyticsMap)
                            }
                        } else {
                            val analyticsMap = HashMap<String, String>(2)
                            analyticsMap["Error Message"] = "\"Error_Logs\" File Not Found"
                            analyticsMap["Module"] = "Framework Common - Creator Data"
                            ZOHOCreator.addJAnalyticsEvent(dataAPIErrorEvent, analyticsMap)
                        }
                    }
                }
            }

        }

        // Waits only while uploads are still queued; await() releases lockForFileUploadThread while
        // waiting and needs it held, so it must sit between lock() and unlock(). isSubmitWaiting
        // is set first so the upload side knows a submit is parked on fileuploadCondition.
        val lock = lockForFileUploadThread
        lock.lock()
        try {
            try {
                while (form.fileUploaderThreadPool.size > 0) {
                    isSubmitWaiting = true
                    fileuploadCondition.await()
                }
            } catch (e: InterruptedException) {
            }
        } finally {
            lock.unlock()
        }

        // Same retry rule as the bookings submit, split into two checks: an empty file value id
        // first, then an annotated field. fileValueId must be non-null.
        if(form.getFailedFileuploadList().size>0 && isBulkSubmission){
            val fileUploaderList = form.getFailedFileuploadList()
            for(fileUploader in fileUploaderList){
                if(fileUploader.isFileSelected){
                    if(fileUploader.fileValueId!!.isEmpty()){
                        FileUploader.doFileUpload(fileUploader,form)
                    } else if(fileUploader.field.isAnnotate){
                        FileUploader.doFileUpload(fileUploader, form)
                    }

                }
            }
            fileUploaderList.clear()
        }

        val keyValueParams = ArrayList<BasicNameValuePair>()

        // The XML is built after uploads were awaited, before the stateless check.
        val formXMLString = form.getXMLStringForSubmit(false)
        if(form.isStateLess){
            // A stateless form calls the button's V1 click URL with the field parameters and
            // returns the parsed events; nothing is stored offline or posted as a record.
            val kbUrlPair = FormAPI.V1.buttonOnClick(form.appLinkName,form.componentLinkName,button.linkName!!,form.appOwner,form.fieldParamValues)
            return parseResponseDocumentForJSONString(kbUrlPair,form)
        }

        // Fixed parameters sent with every online submit; formAccessType carries formType as text,
        // so 2 becomes "2".
        keyValueParams.add(BasicNameValuePair("appLinkName", form.appLinkName))
        keyValueParams.add(BasicNameValuePair("zcRefValue", "true"))
        val formAcessType = form.formType.toString()
        keyValueParams.add(BasicNameValuePair("formAccessType", formAcessType))
        keyValueParams.add(BasicNameValuePair("errorLog", "true"))
        keyValueParams.add(BasicNameValuePair("isMobileApi", "true"))

        if(form.viewForBulkEdit != null || form.viewForEdit != null){
            userAction = "update"
        }

        // Goes online only for a bulk submission when a bulk run is already in progress, the form
        // does not allow bulk submit, or formType is neither 1 nor 2; otherwise it goes to the
        // offline store. Storing is only possible if a table for this app, owner and form already
        // exists; otherwise a no-network error is returned.
        if (!isBulkSubmission || !isBulkSubmissionRunning && form.isAllowBulkSubmit && (1 == form.formType || 2 == form.formType)) {
            if (ZOHOCreator.recordDBHelper != null && ZOHOCreator.recordDBHelper!!.isRowAvailable("table_names", form.appLinkName +
                            "_split_" + form.appOwner + "_split_" +
                            form.componentLinkName)) {
                var viewLinkName = ""
                val dateTime = System.currentTimeMillis().toString()
                // Same id rule as the bookings submit: the current time in milliseconds, the first
                // edit-record id for a single edit, or the edited offline entry's id.
                var uniqueId: String = dateTime
                val viewForAdd = form.viewForAdd
                val viewForEdit = form.viewForEdit
                if (viewForAdd != null) {
                    viewLinkName = viewForAdd.componentLinkName
                } else if (viewForEdit != null) {
                    viewLinkName = viewForEdit.componentLinkName
                    if (form.getEditRecords().size > 0) {
                        uniqueId = form.getEditRecords().get(0)
                    }
                } else if (form.viewForBulkEdit != null) {
                    viewLinkName = form.viewForBulkEdit!!.componentLinkName
                }
                if (form.isOfflineEntryEdit) {
                    uniqueId = form.offlineEntryToEditRecordId.toString()
                }
                form.isSubmittingOnline = false
                // The XML string is stored as the action row, and insertIntoOfflineTable stores
                // the field values under the same id.
                ZOHOCreator.recordDBHelper!!.insertValueIntoOfflineTable(form.componentLinkName, uniqueId,
                        userAction, formXMLString, form.componentName,
                        form.formType, viewLinkName, form.appOwner,
                        form.appLinkName, form.componentID,
                        form.appLinkName, ZCOfflineUtil.getDBSyncStatus())
                insertIntoOfflineTable(
                        form,
                        userAction,
                        uniqueId,
                        "zc_" + form.appLinkName + "_" + form.appOwner + "_" + form.componentLinkName, ZCOfflineUtil.getDBSyncStatus()
                )
                return ZCActionResult()
            } else {
                val networkExceptionResult = ZCActionResult()
                networkExceptionResult.isError = true
                networkExceptionResult.mainErrorMessage = ZOHOCreator.resourceString.getString("no_network_connection")
                button.buttonClickDisabled = false
                return networkExceptionResult
            }
        } else {
            val baseLookupField = form.baseLookupField
            if (baseLookupField != null) {
                val baseForm = baseLookupField.baseForm
                // childAppLinkName is the app of the form that holds the lookup field through
                // which this form was opened.
                val childAppLinkName = baseForm!!.appLinkName
                keyValueParams.add(BasicNameValuePair("childAppLinkName", childAppLinkName))
            }

            // baseLookupField may be null here; only the view parameters of this form are then
            // added.
            val formRelatedParams = getRelatedParamsForForm(form, baseLookupField)
            keyValueParams.addAll(formRelatedParams)
            form.isSubmittingOnline = true

            val location = form.geoLocation

            if (form.isGeoLocationEnabled && location != null) {
                val geolocationString = StringBuilder()
                geolocationString.append(location.latitude).append(",").append(location.longitude)
                keyValueParams.add(BasicNameValuePair("geolocation", geolocationString.toString()))
            }

            // postXMLString extends keyValueParams in place with the write URL's own parameters.
            val actionResultJSONObject =
                    postXMLString(
                            form.appOwner,
                            form.appLinkName,
                            formXMLString,
                            userAction,
                            keyValueParams,
                            form
                    )

            // Cleanup of an offline entry runs only after a Success status. The main row and the
            // action row are deleted first, then media files and sub-form rows.
            if (form.isOfflineEntryEdit && actionResultJSONObject != null && actionResultJSONObject.status.startsWith("Success")) {
                var dbSyncStatus = ZCOfflineUtil.getDBSyncStatus()
                if (isBulkSubmissionRunning) {
                    dbSyncStatus = ZCOfflineUtil.getFailedDBSyncStatus()
                }
                ZOHOCreator.recordDBHelper!!.deleteValueFromOfflineSubmissionsTable(
                        "zc_" + form.appLinkName + "_" + form.appOwner + "_" + form.componentLinkName, form.offlineEntryToEditRecordId.toString(), dbSyncStatus)

                ZOHOCreator.recordDBHelper!!.deleteValueFromOfflineSubmissionsTable("offline_action",
                        form.offlineEntryToEditRecordId.toString(), dbSyncStatus)

                for (field in form.fields) {
                    if (ZCFieldType.isPhotoField(field.type) || ZCFieldType.SIGNATURE == field.type || ZCFieldType.AUDIO == field.type || ZCFieldType.VIDEO == field.type) {
                        val fileValue = field.recordValue
                        var filePath: String? = null
                        // Only images and signatures stored under the data directory are removed.
                        if (ZCFieldType.isPhotoField(field.type) || ZCFieldType.SIGNATURE == field.type) {
                            if (fileValue!!.value.isNotEmpty() && fileValue.value.startsWith("/data/")) {
                                filePath = fileValue.value
                            }
                        } else if (ZCFieldType.AUDIO == field.type || ZCFieldType.VIDEO == field.type) {
                            if (fileValue!!.filePath!!.isNotEmpty()) {
                                filePath = fileValue.filePath
                            }
                        }

                        if (filePath != null && filePath.isNotEmpty()) {
                            val uploadedFile = File(filePath)
                            if (uploadedFile.exists()) {
                                uploadedFile.delete()
                            }
                        }
                    }
                    if (field.type == ZCFieldType.SUB_FORM) {
                        val allEntries = field.updatedSubFormEntries
                        // The added entries are appended to the field's own updatedSubFormEntries
                        // list, so the field keeps them after this call.
                        allEntries.addAll(field.addedSubFormEntries)
                        for (subFormField in field.subForm!!.fields) {
                            if (ZCFieldType.isPhotoField(subFormField.type) || ZCFieldType.SIGNATURE == subFormField.type || ZCFieldType.AUDIO == subFormField.type || ZCFieldType.VIDEO == subFormField.type) {
                                for (record in allEntries) {
                                    for (recordValue in record.getValues()) {
                                        val subFormFieldValue = recordValue.field
                                        if (ZCFieldType.isPhotoField(subFormFieldValue.type) || ZCFieldType.SIGNATURE == subFormFieldValue.type || ZCFieldType.AUDIO == subFormFieldValue.type || ZCFieldType.VIDEO == subFormFieldValue.type) {
                                            var filePath: String? = null
                                            if (ZCFieldType.isPhotoField(subFormFieldValue.type) || ZCFieldType.SIGNATURE == subFormFieldValue.type) {
                                                if (recordValue.value.isNotEmpty() && recordValue.value.startsWith("/data/")) {
                                                    filePath = recordValue.value
                                                }
                                            } else if (ZCFieldType.AUDIO == subFormFieldValue.type || ZCFieldType.VIDEO == subFormFieldValue.type) {
                                                if (recordValue.filePath!!.isNotEmpty()) {
                                                    filePath = recordValue.filePath
                                                }
                                            }

                                            if (filePath != null && filePath.isNotEmpty()) {
                                                val uploadedFile = File(filePath)
                                                if (uploadedFile.exists()) {
                                                    uploadedFile.delete()
                                                }
                                            }
                                        }
                                    }
                                }
                                // One pass over all entries inspects every value, so the loop
                                // stops after the first media field of the sub-form.
                                break
                            }
                        }
                    }


                    if (field.type == ZCFieldType.SUB_FORM) {
                        val fieldValue = field.recordValue
                        val value = fieldValue!!.value
                        if (value.isNotEmpty()) {
                            // Example: value 11,12, yields 11 and 12, and each is deleted from
                            // zc_app_owner_form_subform with the same sync status as the main
                            // rows.
                            val updatedEditRecords = value.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (updatedEditRecords.isNotEmpty()) {
                                for (recordIndex in updatedEditRecords.indices) {
                                    ZOHOCreator.recordDBHelper!!.deleteValueFromOfflineSubmissionsTable(
                                            "zc_" + form.appLinkName + "_" + form.appOwner + "_" + form.componentLinkName + "_" + field.subForm!!.componentLinkName, updatedEditRecords[recordIndex], dbSyncStatus)
                                }
                            }
                        }
                    }

                }
            }

            // The status must be non-null here. Error-log files are deleted only for the feedback
            // form, on Success, and when the log field holds a file value id.
            if (isViewBasedOnCriterias && actionResultJSONObject!!.status.startsWith("Success") && errorLogField != null &&
                    errorLogField.recordValue!!.fileValueId!!.isNotEmpty()) {
                ZCAPI.deleteAllUserAccessedInfoFiles()
                ZCAPI.deleteLogMessageFile()
            }

            if (actionResultJSONObject!!.isError) {
                return actionResultJSONObject
            }
            return actionResultJSONObject
        }
    }




    /**
     * Submits through V2 endpoints with a JSON body. It does the same upload wait and retry, then
     * makes a stateless button call, an online post, an offline store or returns a no-network
     * result. isReportToBeRefreshed takes the place of the bulk-submission flag used by the other
     * submit methods.
     */
    @JvmStatic
    suspend fun submitFormV2(button : ZCButton, isReportToBeRefreshed : Boolean) : ZCActionResult?{
        val buttonType = button.buttonType;
        var result: ZCActionResult? = null
        val form = button.form!!
        ZCOfflineUtil.setDBSyncStatus(form)
        if(buttonType == ZCButtonType.RESET){
            return null
        }
        var componentLinkName: String? = null
        // -1 stays the record id unless a single record is edited; a null viewForEditRecordID also
        // falls back to -1.
        var recordId: String = "-1"
        var action: String? = "add"
        if (form.viewForAdd != null) {
            componentLinkName = form.viewForAdd!!.componentLinkName;
        }
        else if (form.viewForBulkEdit != null || form.viewForEdit != null) {
            action = "update"
            if (form.viewForBulkEdit != null) {
                componentLinkName = form.viewForBulkEdit!!.componentLinkName
            } else if (form.viewForEdit != null) {
                componentLinkName = form.viewForEdit!!.componentLinkName
                recordId = form.viewForEditRecordID ?: "-1"
            }

        }

        val formFields = form.fields;
        // Waiting only happens while upload threads are still registered on the form; the count
        // is read under the lock so the upload side cannot signal before the wait.
        val lock = lockForFileUploadThread;
        lock.lock()
        try{
            while(form.fileUploaderThreadPool.size > 0){
                isSubmitWaiting = true
                fileuploadCondition!!.await()
            }
        }catch(e : InterruptedException){

        }finally {
            lock.unlock()
        }
        if(form.getFailedFileuploadList().size > 0 && isReportToBeRefreshed){
            val failedFileuploadList = form.getFailedFileuploadList()
            for (i in 0 until failedFileuploadList.size){
                val recordValue = failedFileuploadList[i]
                if(recordValue.isFileSelected){
                    // Unlike submitForm, a null fileValueId is retried instead of throwing.
                    if(recordValue.fileValueId == null || recordValue.fileValueId!!.length == 0 || recordValue.field.isAnnotate){
                        FileUploader.doFileUpload(recordValue, form)
                    }
                }
            }
            form.getFailedFileuploadList().clear()
        }

        // Built before the stateless check; the stateless path sends the workflow-action JSON
        // instead.
        val jsondata = form.getJsonDataForSubmitV2(false)
        if(form.isStateLess){
            val jsonData = form.getJsonDataForWorkflowActionV2(false).toString()
            val formButtonUrl = FormAPI.V2.buttonOnClickURL(form.appLinkName, form.componentLinkName, button.linkName!!,
                form.appOwner, form.formType, form.getZCApp())
            // The body is the form's workflow-action JSON, posted to the button's click URL, and
            // the response is parsed as form events.
            val response = NetworkUtil.postURLUsingPostMethod(formButtonUrl, "StatelessFormButtonClickV2Api", jsonData)
            result = JSONParserNew.parseAndCallFormEventsV2(response, form, false, false, false )
        } else {
            val formAccessType = BasicNameValuePair("formAccessType", form.formType.toString())
            val nvPairs = ArrayList<BasicNameValuePair>()
            nvPairs.add(formAccessType)
            // The action is recomputed: a bulk edit becomes bulkedit rather than update, a single
            // edit becomes update, and anything else becomes add.
            action = if (form.viewForBulkEdit != null) {
                "bulkedit"
            } else if (form.viewForEdit != null) {
                "update"
            } else {
                "add"
            }

            // Goes online only when the refresh flag is set and a bulk run is going, bulk submit
            // is not allowed, or the form type is neither 1 nor 2. Example: flag true, no run,
            // allowed, type 1 stores offline; flag false stores offline whenever the table exists.
            if (isReportToBeRefreshed && (isBulkSubmissionRunning || !form.isAllowBulkSubmit
                        || (1 != form.formType && 2 != form.formType))
            ) {
                val baseLookupField = form.baseLookupField
                // The third argument true is passed to the V2 parameter builder.
                val nvPairs1 = ZOHOCreatorNew.getRelatedParamsForFormV2(form, baseLookupField, true)
                nvPairs.addAll(nvPairs1)
                form.isSubmittingOnline = true
                val response = ZOHOCreatorNew.postJsonStringV2(
                    form.appOwner,
                    form.appLinkName,
                    jsondata,
                    action,
                    nvPairs,
                    form,
                    recordId,
                    componentLinkName
                )

                // Parsing is left to JSONParserNew. result is read with !! at the end, so a null
                // result throws there.
                result = JSONParserNew.parseForZCActionResultV2(response)

                if (form.isOfflineEntryEdit && result != null && result.status.startsWith("Success")) {
                    /*
                     * after sent to server, delete the records from
                     * zc_appname_appowner_formname table and
                     * offline_action table
                     */
                    var dbTableSyncStatus = ZCOfflineUtil.getDBSyncStatus()
                    // Rows are deleted under the failed sync status while a bulk run is going.
                    if (isBulkSubmissionRunning) {
                        dbTableSyncStatus = ZCOfflineUtil.getFailedDBSyncStatus()
                    }

                    ZOHOCreator.recordDBHelper!!.deleteValueFromOfflineSubmissionsTable(
                        "zc_" + form.appLinkName + "_" + form.appOwner + "_" + form.componentLinkName,
                        form.offlineEntryToEditRecordId.toString(), dbTableSyncStatus
                    )
                    ZOHOCreator.recordDBHelper!!.deleteValueFromOfflineSubmissionsTable(
                        "offline_action",
                        form.offlineEntryToEditRecordId.toString(), dbTableSyncStatus
                    )
                    /*
                     * Now we have to delete all the saved files
                     */
                    for (field in formFields) {
                        var pathFile: String? = null
                        if (ZCFieldType.isPhotoField(field.type) || ZCFieldType.SIGNATURE == field.type) {
                            if (field.recordValue!!.value.length > 0 && field.recordValue!!.value.startsWith(
                                    "/data/"
                                )
                            ) {
                                pathFile = field.recordValue!!.value
                            }
                        } else if (ZCFieldType.AUDIO == field.type || ZCFieldType.VIDEO == field.type) {
                            if (field.recordValue!!.filePath!!.length > 0) {
                                pathFile = field.recordValue!!.filePath
                            }
                        }
                        if (pathFile != null && pathFile.length > 0) {
                            val file = File(pathFile)
                            if (file.exists()) {
                                file.delete()
                            }
                        }

                        /*
                         * Delete the saved files of the subform entries
                         */
                        if (field.type == ZCFieldType.SUB_FORM) {
                            val subFormEntries = field.updatedSubFormEntries
                            subFormEntries.addAll(field.addedSubFormEntries)

                            val subformFields = field.subForm!!.fields
                            for (sfindex in 0 until subformFields.size) {
                                val subFormField = subformFields[sfindex]
                                if (!ZCFieldType.isPhotoField(subFormField.type) && ZCFieldType.SIGNATURE != subFormField.type
                                    && ZCFieldType.AUDIO != subFormField.type && ZCFieldType.VIDEO != subFormField.type) {
                                    continue
                                }
                                for (entryIndex in 0 until subFormEntries.size) {
                                    val values = subFormEntries[entryIndex].getValues()
                                    for (valueIndex in 0 until values.size) {
                                        val record = values[valueIndex]
                                        val recordField = record.field
                                        if (ZCFieldType.isPhotoField(recordField.type) || ZCFieldType.SIGNATURE == recordField.type
                                            || ZCFieldType.AUDIO == recordField.type || ZCFieldType.VIDEO == recordField.type) {
                                            var subFormPathFile: String? = null
                                            if (ZCFieldType.isPhotoField(recordField.type) || ZCFieldType.SIGNATURE == recordField.type) {
                                                if (record.value.length > 0 && record.value.startsWith("/data/")) {
                                                    subFormPathFile = record.value
                                                }
                                            } else if (ZCFieldType.AUDIO == recordField.type || ZCFieldType.VIDEO == recordField.type) {
                                                if (record.filePath!!.length > 0) {
                                                    subFormPathFile = record.filePath
                                                }
                                            }
                                            if (subFormPathFile != null && subFormPathFile.length > 0) {
                                                val file = File(subFormPathFile)
                                                if (file.exists()) {
                                                    file.delete()
                                                }
                                            }
                                        }
                                    }
                                }
                                // One pass over the entries covers every media value, so the first media field is enough
                                break
                            }
                        }

                        // Delete the subform rows referenced by this field from the subform's offline table
                        if (field.type == ZCFieldType.SUB_FORM) {
                            val subFormRels = field.recordValue!!.value
                            if (subFormRels.length != 0) {

                                val rels = subFormRels.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                                for (rel in rels) {
                                    ZOHOCreator.recordDBHelper!!.deleteValueFromOfflineSubmissionsTable(
                                        "zc_" + form.appLinkName + "_" + form.appOwner + "_" + form.componentLinkName
                                                + "_" + field.subForm!!.componentLinkName,
                                        rel, dbTableSyncStatus
                                    )
                                }
                            }
                        }
                    }
                }
            } else if (ZOHOCreator.recordDBHelper != null && ZOHOCreator.recordDBHelper!!.isRowAvailable(
                    "table_names", form.appLinkName + "_split_" + form.appOwner + "_split_"
                            + form.componentLinkName
                )
            ) {
                // Activity id is the current time for add, bulk edit or no view. A single edit
                // uses its first edit-record id, or the current time when the form has no edit
                // records.
                val activityId: String
                var _comName = ""
                if (form.viewForAdd != null) {
                    activityId = System.currentTimeMillis().toString()
                    _comName = form.viewForAdd!!.componentLinkName
                } else if (form.viewForEdit != null) {
                    _comName = form.viewForEdit!!.componentLinkName
                    activityId = if (form.getEditRecords().size > 0) {
                        form.getEditRecords().get(0)
                    } else {
                        System.currentTimeMillis().toString()
                    }
                } else if (form.viewForBulkEdit != null) {
                    activityId = System.currentTimeMillis().toString()
                    _comName = form.viewForBulkEdit!!.componentLinkName
                } else {
                    activityId = System.currentTimeMillis().toString()
                }

                var uniqueRecordId: String?
                uniqueRecordId = activityId
                if (form.isOfflineEntryEdit) {
                    uniqueRecordId = form.offlineEntryToEditRecordId.toString()
                }
                form.isSubmittingOnline = false
                // action may be bulkedit here and is stored as given.
                ZOHOCreator.recordDBHelper!!.insertValueIntoOfflineTable(
                    form.componentLinkName, uniqueRecordId, action,
                    jsondata, form.componentName, form.formType, _comName, form.appOwner,
                    form.appLinkName, form.componentID, form.appLinkName,
                    ZCOfflineUtil.getDBSyncStatus()
                )
                ZOHOCreatorNew.insertIntoOfflineTable(
                    form, action, uniqueRecordId,
                    "zc_" + form.appLinkName + "_" + form.appOwner + "_" + form.componentLinkName,
                    ZCOfflineUtil.getDBSyncStatus()
                )
                result = ZCActionResult()
            } else {
                // Without the form's table_names row, the entry can be neither posted nor stored;
                // the button is enabled again and an error result is returned.
                result = ZCActionResult()
                result.isError = true
                result.mainErrorMessage = ZOHOCreator.resourceString.getString("no_network_connection")
                button.buttonClickDisabled = false
            }
        }
        if (result!!.isError) {
            return result
        }
        return result
    }





    /**
     * Writes one offline row of the form's field values into tableName and returns a list holding
     * only the main record id. Sub-form rows go into their own tables through
     * getValuesToInsertIntoOfflineTable. metaString is the record id and must be non-null.
     */
    internal fun insertIntoOfflineTable(
        zcForm: ZCForm,
        action: String,
        metaString: String?,
        tableName: String,
        syncStatus: String
    ): List<String> {
        val fields = zcForm.fields
        val map = HashMap<String, String?>()
        // Besides the field columns, each row carries the record id, owner, app, an empty error
        // message, the sync status and the form type as text.
        map["REC_ID"] = "${metaString!!}"
        map["APP_OWNER"] = zcForm.appOwner
        map["APP_LINK_NAME"] = zcForm.appLinkName
        map["ERROR_MES"] = ""
        map["SYNC_STATUS"] = syncStatus
        map["FORM_TYPE"] = "${zcForm.formType}"
        val recIds = ArrayList<String>()
        recIds.add(metaString)
        var hiddenFields: String? = ""
        var disabledFields: String? = ""
        for (field in fields) {
            val valuesToMap = getValuesToInsertIntoOfflineTable(field, field.recordValue, zcForm, metaString)
            // Field columns are keyed in brackets, so field Amount becomes [Amount]. A later field
            // with the same name overwrites the earlier value.
            for ((key, value) in valuesToMap) {
                map["[${key as String}]"] = value as String
            }

            // Hidden fields are listed except sections for which isSectionHiddenCheckForOffline is
            // false. Names are joined with commas, so A then B give A,B.
            if (field.isHidden && !(field.type == SECTION && !ZCField.isSectionHiddenCheckForOffline(field))) {
                if (hiddenFields!!.isEmpty()) {
                    hiddenFields = field.fieldName
                } else {
                    hiddenFields += "," + field.fieldName!!
                }
            }
            if (field.isDisabled) {
                if (disabledFields!!.isEmpty()) {
                    disabledFields = field.fieldName
                } else {
                    disabledFields += "," + field.fieldName!!
                }
            }
        }
        // Both lists are stored even when nothing matched, as empty strings.
        map["ZC_FORM_HIDDEN_FIELDS"] = hiddenFields
        map["ZC_FORM_DISABLED_FIELDS"] = disabledFields

        val geoLocation = zcForm.geoLocation
        if (zcForm.isGeoLocationEnabled && geoLocation != null) {
            // Stored as latitude, comma, longitude only when geolocation is enabled and a location
            // is known; otherwise the key is absent.
            val zcGeoLocation = geoLocation.latitude.toString() + "," + geoLocation.longitude
            map["ZC_GEO_LOCATION"] = zcGeoLocation
        }
        val recordDBHelper = ZOHOCreator.recordDBHelper!!
        // The record id is passed again as the row key.
        recordDBHelper.insertValueIntoTableForOfflineSubmissions(tableName, map, "$metaString")
        return recIds
    }

    /**
     * Encodes one field's value as the text stored in an offline row, keyed by field name. A null
     * value gives an empty map, so that field adds no column. Sub-form fields are written into
     * their own table here, and their value becomes the comma list of the new row ids.
     */
    private fun getValuesToInsertIntoOfflineTable(field: ZCField, value: ZCRecordValue?, form: ZCForm, recId: String?): HashMap<String?, String?> {
        val map = HashMap<String?, String?>()
        if (value != null) {
            if (ZCFieldType.isMultiChoiceField(field.type)) {
                val choiceValues = value.choiceValues
                // No selection stores an empty string; otherwise the keys are joined with
                // #@zc_comma@#, so keys 3 and 7 give 3#@zc_comma@#7.
                map[field.fieldName] = ""
                if (choiceValues.size != 0) {
                    val valueBuff = StringBuffer()
                    for (i in choiceValues.indices) {
                        valueBuff.append(choiceValues[i].key)
                        if (i != choiceValues.size - 1) {
                            valueBuff.append("#@zc_comma@#")
                        }
                    }
                    map[field.fieldName] = valueBuff.toString()
                }
            } else if (ZCFieldType.isSingleChoiceField(field.type)) {
                map[field.fieldName] = ""
                val choice = value.choiceValue
                if (choice != null) {
                    // External fields keep both key and value joined with #split#, e.g.
                    // 9#split#North.
                    if (field.type === EXTERNAL_FIELD) {
                        map[field.fieldName] = choice.key + "#split#" + choice.value
                    } else {
                        // The allow-other choice stores its key directly followed by the typed
                        // text, with no separator.
                        if (choice.key == ZCRecordValue.allowOtherChoiceKey) {
                            map[field.fieldName] = choice.key!! + value.otherChoiceValue
                        } else {
                            map[field.fieldName] = choice.key
                        }
                    }
                }
            } else if (ZCFieldType.isPhotoField(field.type) || SIGNATURE === field.type) {
                val filePath = value.filePath
                var bitmap: Bitmap? = null

                if (filePath.isNotEmpty()) {
                    try {
                        // A decode failure is printed and the bitmap stays null; the value
                        // object's own bitmap, if it holds one, is used next.
                        bitmap = getFinalImageFromPath(filePath)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: NoSuchAlgorithmException) {
                        e.printStackTrace()
                    } catch (e: NoSuchPaddingException) {
                        e.printStackTrace()
                    } catch (e: InvalidKeyException) {
                        e.printStackTrace()
                    }

                }
                if (bitmap == null) {
                    bitmap = value.fileValue as? Bitmap
                }

                // Image type 1 always stores the raw value. Otherwise an empty value, or one
                // containing /data/, counts as local. A selected file with a bitmap is saved to
                // filesDir/form_field_recId and stored as type@zcfp@path@zcfp@name, with @zcfp@
                // and the annotation JSON added for annotated images. A non-empty local value
                // without a selected file and bitmap adds no entry.
                if (field.imageType != 1 && (value.value.isEmpty() || value.value.contains("/data/"))) {
                    if (value.isFileSelected && field.imageType != 1 && bitmap != null) {
                        if (SIGNATURE === field.type) {
                            val recordDBHelper = ZOHOCreator.recordDBHelper!!
                            // The last argument is true for signatures and false for images. The
                            // saved file name ends with the record id, so each offline entry gets
                            // its own copy.
                            recordDBHelper.saveImage(
                                bitmap,
                                ZOHOCreator.filesDir.toString() + "/" + form.componentLinkName + "_" + field.fieldName + "_" + recId,
                                true
                            )
                        } else {
                            val recordDBHelper = ZOHOCreator.recordDBHelper!!
                            recordDBHelper.saveImage(
                                bitmap,
                                ZOHOCreator.filesDir.toString() + "/" + form.componentLinkName + "_" + field.fieldName + "_" + recId,
                                false
                            )
                        }
                        // An empty or null name becomes image followed by the current milliseconds
                        // and .jpg.
                        var fileName = value.fileName
                        if (fileName == null || fileName == "") {
                            fileName = "image" + System.currentTimeMillis() + ".jpg"
                        }

                        if (field.isAnnotate && value.annotateJson != null && value.annotateJson!!.isNotEmpty()) {
                            map[field.fieldName] = field.imageType.toString() + "@zcfp@" + ZOHOCreator.filesDir.toString() + "/" + form.componentLinkName + "_" + field.fieldName + "_" + recId + "@zcfp@" + fileName + "@zcfp@" + value.annotateJson
                        } else {
                            map[field.fieldName] = field.imageType.toString() + "@zcfp@" + ZOHOCreator.filesDir.toString() + "/" + form.componentLinkName + "_" + field.fieldName + "_" + recId + "@zcfp@" + fileName
                        }
                    } else if (value.value.isEmpty()) {
                        map[field.fieldName] = ""
                    }
                } else {
                    map[field.fieldName] = value.value
                }
            } else if (ZCFieldType.AUDIO === field.type) {
                // Audio stores filePath@zcfp@name for a selected file. An empty path stores an
                // empty string, and a path without a selected file adds no entry. An empty or null
                // name is generated from the current milliseconds.
                if (value.filePath.isNotEmpty()) {
                    if (value.isFileSelected) {
                        var fileName = value.fileName
                        if (fileName == null || fileName == "") {
                            fileName = "audio" + System.currentTimeMillis() + ".mp3"
                        }
                        map[field.fieldName] = value.filePath + "@zcfp@" + fileName
                    }
                } else {
                    map[field.fieldName] = ""
                }
            } else if (ZCFieldType.VIDEO === field.type) {
                // Same rule as audio, with its own generated name.
                if (value.filePath.isNotEmpty()) {
                    if (value.isFileSelected) {
                        var fileName = value.fileName
                        if (fileName == null || fileName == "") {
                            fileName = "## video" + System.currentTimeMillis() + ".mp3"
                        }
                        map[field.fieldName] = value.filePath + "@zcfp@" + fileName
                    }
                } else {
                    map[field.fieldName] = ""
                }
            } else if (field.type === NAME) {
                // Name parts are stored as a JSON object with Prefix, First_Name, Last_Name and
                // Suffix; a JSONException keeps the parts put so far.
                val jsonObject = JSONObject()
                try {
                    jsonObject.put("Prefix", value.prefixValue)
                    jsonObject.put("First_Name", value.firstNameValue)
                    jsonObject.put("Last_Name", value.lastNameValue)
                    jsonObject.put("Suffix", value.suffixValue)

                } catch (e: JSONException) {
                }

                map[field.fieldName] = jsonObject.toString()
            } else if (field.type === ADDRESS) {
                val jsonObject = JSONObject()
                try {
                    jsonObject.put("Address_Line_1", value.addressLine1Value)
                    jsonObject.put("Address_Line_2", value.addressLine2Value)
                    jsonObject.put("City", value.districtCityValue)
                    jsonObject.put("State", value.stateProvinceValue)
                    jsonObject.put("PostalCode", value.postalCodeValue)
                    jsonObject.put("Country", value.countryValue)
                    // LatLong is added only when latitude or longitude is set, as latitude, comma
                    // and space, longitude, e.g. 12.5, 77.25.
                    if (value.latitude.isNotEmpty() || value.longitude.isNotEmpty()) {
                        jsonObject.put("LatLong", value.latitude + ", " + value.longitude)
                    }

                } catch (e: JSONException) {
                }

                map[field.fieldName] = jsonObject.toString()
            } else if (field.type === FORMULA || field.type === NOTES || field.type === SECTION) {
                map[field.fieldName] = value.value
            } else if (!ZCFieldType.isPhotoField(field.type) && field.type !== SIGNATURE) {
                // Only addedSubFormEntries are written here. Each gets a fresh id from
                // nextSubFormRecId and one row in the sub-form's table.
                if (field.type === SUB_FORM) {
                    val subForm = field.subForm
                    val subFormEntries = field.addedSubFormEntries
                    val subFormRecIds = ArrayList<String>()
                    for (subFormRecord in subFormEntries) {
                        val subRecValues = subFormRecord.getValues()

                        val subFormMap = HashMap<String, String?>()

                        // Each sub-form row is keyed by the current time in milliseconds, taken
                        // when the row is processed and moved past the last id handed out.
                        val subFormRecId = nextSubFormRecId()
                        subFormRecIds.add(subFormRecId)
                        subFormMap["REC_ID"] = "$subFormRecId"
                        var subFormHiddenFields: String? = ""
                        var subFormDisabledFields: String? = ""
                        for (recordValue in subRecValues) {
                            val subFormField = recordValue.field
                            // Each sub-form value is encoded by this same method with the sub-form
                            // row id, so image files of that row are named after that id.
                            val subFormValueMap = getValuesToInsertIntoOfflineTable(subFormField, recordValue, form, subFormRecId)
                            for ((key, value1) in subFormValueMap) {
                                subFormMap["[" + key as String + "]"] = value1 as String
                            }
                            if (subFormField.isHidden && !(subFormField.type === SECTION && !ZCField.isSectionHiddenCheckForOffline(subFormField))) {
                                if (subFormHiddenFields!!.isEmpty()) {
                                    subFormHiddenFields = subFormField.fieldName
                                } else {
                                    subFormHiddenFields += "," + subFormField.fieldName!!
                                }
                            }
                            if (subFormField.isDisabled) {
                                if (subFormDisabledFields!!.isEmpty()) {
                                    subFormDisabledFields = subFormField.fieldName
                                } else {
                                    subFormDisabledFields += "," + subFormField.fieldName!!
                                }
                            }
                        }
                        subFormMap["ZC_FORM_HIDDEN_FIELDS"] = subFormHiddenFields
                        subFormMap["ZC_FORM_DISABLED_FIELDS"] = subFormDisabledFields
                        val recordDBHelper = ZOHOCreator.recordDBHelper!!
                        // Each sub-form has its own offline table named after the app, owner, form and sub-form
                        recordDBHelper.insertValueIntoTableForOfflineSubmissions("zc_" + form.appLinkName + "_" + form.appOwner + "_" + form.componentLinkName  + "_" + subForm!!.componentLinkName, subFormMap, "$subFormRecId")
                    }
                    // Ids are joined with commas in insertion order, so 5000 and 5001 give
                    // 5000,5001; no entries give an empty string.
                    val recIds = StringBuilder()
                    for (i in subFormRecIds.indices) {
                        recIds.append(subFormRecIds[i])
                        if (i != subFormRecIds.size - 1) {
                            recIds.append(",")
                        }
                    }
                    map[field.fieldName] = recIds.toString()
                } else if (field.type === ZCFieldType.URL) {
                    // URL fields store urlValueForSubmit instead of the plain value.
                    map[field.fieldName] = value.urlValueForSubmit
                } else {
                    map[field.fieldName] = value.value
                }
            }
        }
        return map
    }

    /**
     * Starts one formula thread per triggering field and registers each in
     * calculateFormulaThreadPoolMap before starting it. Among main-form fields with initial
     * values, only the first whose formula runs on user input gets a thread. Inside each sub-form
     * field, only its first such sub-field gets one. Example: flagged main fields A and B and a
     * sub-form with flagged x and y start threads for A and x only.
     */
    @Throws(ZCException::class)
    fun checkAndExecuteFormulaForInitialValues(zcForm: ZCForm) {
        var hasOnUserInputFormulaField = false
        // Shared thread objects are prepared before any thread starts.
        JSONParserKt.initializeThreadObjects()
        val fieldsWithInitialValue = zcForm.fieldsWithInitialValue
        var thread: CalculateFormulaForInitialValuesThread
        for (field in fieldsWithInitialValue) {
            if (field.type === SUB_FORM) {
                val subForm = field.subForm!!
                val subFormFields = subForm.fieldsWithInitialValue
                for (subField in subFormFields) {
                    if (subField.isHasOnUserInputForFormula) {
                        thread = CalculateFormulaForInitialValuesThread(subField, zcForm)
                        val threadName = subField.fieldName!! + thread.name
                        thread.threadName = threadName
                        // Registration comes before start, so the map is never empty while a
                        // started thread is still running; the waiting loop relies on that.
                        calculateFormulaThreadPoolMap[threadName] = thread
                        thread.start()
                        break
                    }
                }
            } else {
                if (!hasOnUserInputFormulaField && field.isHasOnUserInputForFormula) {
                    hasOnUserInputFormulaField = true
                    thread = CalculateFormulaForInitialValuesThread(field, zcForm)
                    val threadName = field.fieldName!! + thread.name
                    thread.threadName = threadName
                    calculateFormulaThreadPoolMap[threadName] = thread
                    thread.start()
                }
            }
        }
    }

    /**
     * Runs the initial-value formulas and blocks the caller until their threads are gone from the
     * map, all under lockForFormulaThread.
     */
    @Throws(ZCException::class)
    fun checkForInitialValuesToExecuteFormula(zcForm: ZCForm) {
        val lockForFormulaThread: Lock = ZOHOCreatorFormUtil.lockForFormulaThread
        lockForFormulaThread.lock()
        try {
            // Entries left from an earlier load are dropped first, so only threads of this form
            // are waited for.
            calculateFormulaThreadPoolMap.clear()
            checkAndExecuteFormulaForInitialValues(zcForm)
            // A fresh condition for this wait. The started threads cannot reach it before await
            // releases the lock, because removeFromThreadPool and checkFormulaThreadComplete also
            // take lockForFormulaThread.
            condition = lockForFormulaThread.newCondition()
            // Waits only while a formula thread is still running. Otherwise the caller returns at
            // once. An interrupt ends the wait silently.
            try {
                // Block until the formula threads signal the condition
                while (calculateFormulaThreadPoolMap.size > 0) {
                    condition.await()
                }
            } catch (e: InterruptedException) {
            }

        } finally {
            // Released even when starting a thread throws.
            lockForFormulaThread.unlock()
        }
    }


    /**
     * Calls the form's onLoad event on the server and applies the returned events to the form. V1
     * and bookings requests send the form's field values plus the parameters describing its lookup
     * chain. The event type is the value the caller also set as form type.
     */
    @Throws(ZCException::class)
    private suspend fun callFormOnAddOnLoad(
        form: ZCForm,
        eventTypeConstant: Int
    ) {
        if(ZOHOCreator.isV2API) {
            ZOHOCreatorNew.callFormOnAddOnLoadV2(form, eventTypeConstant)
        } else {
            // The related parameters are appended to the list returned by fieldParamValues, and
            // that list is what is sent.
            val nameValuePairList = form.fieldParamValues
            if(!ZOHOCreator.isBookingsServiceApi) {
                nameValuePairList.addAll(getRelatedParamsForForm(form, form.baseLookupField))
                val formOnLoadURL: URLPair = FormAPI.V1.formOnLoad(form.appLinkName, form.componentLinkName, form.appOwner, nameValuePairList, eventTypeConstant)
                val response = NetworkUtil.postURL(formOnLoadURL.url, formOnLoadURL.nvPair)

                // The V1 path passes an extra true to the parser; the bookings path leaves it out.
                parseAndCallFormEvents(response, form, false, false, false, true)
            } else {
                nameValuePairList.addAll(getRelatedParamsForBookingsForm(form, form.baseLookupField))
                val formOnLoadURL = FormAPI.V2.formOnloadBookings(form.appLinkName, form.componentLinkName, form.appOwner, nameValuePairList, eventTypeConstant)
                val response = NetworkUtil.postURLUsingPostMethod(formOnLoadURL, "FormOnloadBookings")

                parseAndCallFormEvents(response, form, false, false, false)
            }
        }
    }

    /**
     * Like callFormOnAddOnLoad, but for an edited record. zuid is the record id put into the edit
     * onLoad URL, and the related parameters are built without a lookup field. On V2, the same
     * onLoad call as for add is made, without zuid.
     */
    @Throws(ZCException::class)
    internal suspend fun callFormEditOnAddOnLoad(
        form: ZCForm,
        zuid: String,
        eventTypeConstant: Int
    ) {
        if(ZOHOCreator.isV2API) {
            ZOHOCreatorNew.callFormOnAddOnLoadV2(form, eventTypeConstant)
        } else {
            val nameValuePairList = form.fieldParamValues
            if(!ZOHOCreator.isBookingsServiceApi) {
                nameValuePairList.addAll(getRelatedParamsForForm(form, null))
                val formEditOnLoadURL = FormAPI.V1.formEditOnLoad(form.appLinkName, form.componentLinkName, form.appOwner, nameValuePairList, zuid, eventTypeConstant)
                val response = NetworkUtil.postURL(formEditOnLoadURL.url, formEditOnLoadURL.nvPair)

                parseAndCallFormEvents(response, form, false, false, false, true)
            } else {
                nameValuePairList.addAll(getRelatedParamsForBookingsForm(form, null))
                val formEditOnLoadURL = FormAPI.V2.formEditOnLoadBookings(form.appLinkName, form.componentLinkName, form.appOwner, nameValuePairList, zuid, eventTypeConstant)
                val response = NetworkUtil.postURLUsingPostMethod(formEditOnLoadURL, "FormEditOnloadBookings")

                parseAndCallFormEvents(response, form, false, false, false)
            }
        }
    }

    /**
     * Posts a V1 event request and lets parseAndCallFormEvents apply the response to formCurrRef;
     * the three flags pass through unchanged.
     */
    @Throws(ZCException::class)
    private suspend fun callDelugeEvents(
        formCurrRef: ZCForm,
        delugeEventUrlPair: URLPair,
        recordDataChanged: Boolean,
        showErrorAlert: Boolean,
        showMessageAlert: Boolean
    ) {
        val delugeEventsResponse = NetworkUtil.postURL(delugeEventUrlPair.url, delugeEventUrlPair.nvPair)

        parseAndCallFormEvents(delugeEventsResponse, formCurrRef, recordDataChanged, showErrorAlert, showMessageAlert)
    }

    /**
     * V2 event request: the third argument, named prevRecordId, is sent as the POST body, and
     * every caller here passes the workflow-action JSON in it.
     */
    @Throws(ZCException::class)
    private suspend fun callDelugeEventsV2(
        formCurrRef: ZCForm,
        delugeEventUrlPair: URLPair,
        prevRecordId: String,
        recordDataChanged: Boolean,
        showErrorAlert: Boolean,
        showMessageAlert: Boolean,
        refreshReport: Boolean
    ) {
        val delugeEventsResponse = NetworkUtil.postURLUsingPostMethod(delugeEventUrlPair, "DelugeApi", prevRecordId)

        JSONParserNew.parseAndCallFormEventsV2(delugeEventsResponse, formCurrRef, recordDataChanged, showErrorAlert, showMessageAlert, false, refreshReport)
    }

    /**
     * Bookings event request; showErrorAlert is always false here.
     */
    @Throws(ZCException::class)
    private suspend fun callDelugeEventsBookings(
        formCurrRef: ZCForm,
        delugeEventUrlPair: URLPair,
        recordDataChanged: Boolean,
        showMessageAlert: Boolean
    ) {
        val delugeEventsResponse = NetworkUtil.postURLUsingPostMethod(delugeEventUrlPair, "BookingsDelugeApi")

        parseAndCallFormEvents(delugeEventsResponse, formCurrRef, recordDataChanged, false, showMessageAlert)
    }

    /**
     * Posts to a V1 URL and parses the response as form events with every flag false; submitForm
     * uses it for stateless buttons.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun parseResponseDocumentForJSONString(pair: URLPair, formCurr: ZCForm): ZCActionResult {
        val response = NetworkUtil.postURL(pair.url, pair.nvPair)
        return parseAndCallFormEvents(response, formCurr, false, false, false)
    }

    @Throws(ZCException::class)
    internal suspend fun parseResponseDocumentForJSONStringBookings(urlPair: URLPair, zcForm: ZCForm): ZCActionResult {
        // The three false flags are passed unchanged to the form-event parser.
        val response = NetworkUtil.postURLUsingPostMethod(urlPair, "StatelessFormButtonClickApi")
        return parseAndCallFormEvents(response, zcForm, false, false, false)
    }

    /**
     * Runs a field's on-user-input event on the server, sending the form's field values and
     * lookup-chain parameters. The response is applied to inputTargetForm when given, otherwise to
     * zcForm. isCallbackPrompt is passed as the record-data-changed flag and isCheckPermission as
     * the message-alert flag.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeFieldOnUserInput(zcForm: ZCForm, fieldLinkName: String?, sync: Boolean, inputTargetForm: ZCForm?, isCallbackPrompt: Boolean, isCheckPermission: Boolean) {
        val corresopndingForm = zcForm
        val fieldParamValues = corresopndingForm.fieldParamValues

        if (ZOHOCreator.isBookingsServiceApi) {
            val relatedParamsForBookingsForm = getRelatedParamsForBookingsForm(corresopndingForm, corresopndingForm.baseLookupField)
            fieldParamValues.addAll(relatedParamsForBookingsForm)
            val appLinkName = corresopndingForm.appLinkName
            val componentLinkName = corresopndingForm.componentLinkName
            val appOwner = corresopndingForm.appOwner
            val formType = corresopndingForm.formType
            // fieldLinkName is force-unwrapped here and on the V1 path, so a null fieldLinkName throws
            // NullPointerException only after the related params have already been appended to
            // fieldParamValues.
            val fieldOnUserUrlPair = FormAPI.V2.fieldOnUserBookings(appLinkName,componentLinkName,fieldLinkName!!, appOwner, fieldParamValues, sync, formType)
            if (inputTargetForm != null) {
                callDelugeEventsBookings(inputTargetForm, fieldOnUserUrlPair, isCallbackPrompt, isCheckPermission)
            } else {
                callDelugeEventsBookings(corresopndingForm, fieldOnUserUrlPair, isCallbackPrompt, isCheckPermission)
            }
        } else {
            val relatedParamsForForm = getRelatedParamsForForm(corresopndingForm, corresopndingForm.baseLookupField)
            fieldParamValues.addAll(relatedParamsForForm)

            val appLinkName = corresopndingForm.appLinkName
            val componentLinkName = corresopndingForm.componentLinkName
            val appOwner = corresopndingForm.appOwner
            val formType = corresopndingForm.formType
            // The V1 request carries sync and the form type, and error alerts are off.
            val fieldOnUserUrlPair = FormAPI.V1.fieldOnUser(appLinkName, componentLinkName, fieldLinkName!!, appOwner, fieldParamValues, sync, formType)
            if (inputTargetForm != null) {
                callDelugeEvents(inputTargetForm, fieldOnUserUrlPair, isCallbackPrompt, false, isCheckPermission)
            } else {
                callDelugeEvents(corresopndingForm, fieldOnUserUrlPair, isCallbackPrompt, false, isCheckPermission)
            }
        }

    }

    /**
     * V2 on-user-input event. The body is fieldsJsonString, or the form's workflow-action JSON
     * when that string is empty. The target choice and flag mapping are those of
     * executeFieldOnUserInput, with report refresh off.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeFieldOnUserInputV2(zcForm: ZCForm, fieldLinkName: String, sync: Boolean, inputTargetForm: ZCForm?, isCallbackPrompt: Boolean, isCheckPermission: Boolean, fieldsJsonString: String) {
        val corresopndingForm = zcForm
        var jsonDataForWorkflowActionV2 = fieldsJsonString
        if(jsonDataForWorkflowActionV2.isEmpty()){
            jsonDataForWorkflowActionV2 = corresopndingForm.getJsonDataForWorkflowActionV2(false).toString()
        }

        val fieldParamValuesV2 = ArrayList<BasicNameValuePair>()
        // Only the V2 lookup-chain parameters go into the URL; field values travel in the body.
        val relatedParamsForFormV2 = ZOHOCreatorNew.getRelatedParamsForFormV2(corresopndingForm, corresopndingForm.baseLookupField)
        fieldParamValuesV2.addAll(relatedParamsForFormV2)

        val appLinkName = corresopndingForm.appLinkName
        val componentLinkName = corresopndingForm.componentLinkName
        val appOwner = corresopndingForm.appOwner
        val formType = corresopndingForm.formType
        val fieldOnUserUrlPair = FormAPI.V2.fieldOnUserInput(appLinkName, componentLinkName, fieldLinkName, appOwner, fieldParamValuesV2, sync, formType, corresopndingForm.getZCApp())
        if (inputTargetForm != null) {
            callDelugeEventsV2(inputTargetForm, fieldOnUserUrlPair, jsonDataForWorkflowActionV2, isCallbackPrompt, false, isCheckPermission, false)
        } else {
            callDelugeEventsV2(corresopndingForm, fieldOnUserUrlPair, jsonDataForWorkflowActionV2, isCallbackPrompt, false, isCheckPermission, false)
        }


    }

    /**
     * Runs the server-side calculation of each listed field. A field whose calculation JSON is
     * null is cleared instead, with no request: its value is emptied, its dependant fields are
     * marked empty and a rebuild is requested.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeZiaFieldCalculate(fieldsWithZiaFieldUpdate: ArrayList<ZCField>) {
        for (zcField in fieldsWithZiaFieldUpdate) {
            val ziaFieldValueJsonData = zcField.getZiaFieldValueJson()
            val params = ArrayList<BasicNameValuePair>()
            if (ziaFieldValueJsonData != null) {
                val zcRecordValue = zcField.recordValue!!
                zcRecordValue.isDependantFieldsEmpty = false
                // Handle Zia Field Calculate For SubForm Fields
                if (zcField.isSubformField) {
                    // A sub-form field with no base form sends nothing.
                    val subform = zcField.baseForm
                    if (subform != null) {
                        val baseForm = subform.baseSubFormField!!.baseForm!!
                        val fieldName = subform.baseSubFormField!!.fieldName + "." + zcField.fieldName
                        // A sub-form field is addressed as subform.field on the parent form, with
                        // the row position sent as rowNumber.
                        params.add(BasicNameValuePair("rowNumber", subform.baseSubFormField!!.subFormEntryPosition.toString()))
                        val ziaFieldCalculateUrlPair = FormAPI.V2.ziaFieldCalculate(baseForm.appLinkName, baseForm.appOwner, baseForm.componentLinkName, fieldName, params, baseForm.getZCApp())
                        val response = NetworkUtil.postURLUsingPostMethod(ziaFieldCalculateUrlPair, "ZiaCalculateApi", ziaFieldValueJsonData)
                        // The response is applied to the sub-form, not to the form holding it.
                        JSONParserNew.parseAndCallFormEventsV2(response, subform, false, false, false)
                    }
                } else {
                    val form = zcField.baseForm!!
                    val ziaFieldCalculateUrlPair = FormAPI.V2.ziaFieldCalculate(form.appLinkName, form.appOwner, form.componentLinkName, zcField.fieldName, params, form.getZCApp())
                    val response = NetworkUtil.postURLUsingPostMethod(ziaFieldCalculateUrlPair, "ZiaCalculateApi", ziaFieldValueJsonData)
                    JSONParserNew.parseAndCallFormEventsV2(response, form, false, false, false)
                }
            } else {
                zcField.recordValue!!.value = ""
                zcField.recordValue!!.isDependantFieldsEmpty = true
                zcField.isRebuildRequired = true
            }

        }
    }


    /**
     * Runs a sub-form field's on-user-input event through the V1 endpoint of the form that holds
     * the sub-form. Field values come from that parent with isCallbackPrompt, and the response is
     * applied to zcForm, the sub-form. isRebuildRequired, isCallbackPrompt and isCheckPermission
     * become the changed, error-alert and message-alert flags.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeSubformFieldOnUserInput(subFormFieldLinkName: String?, zcForm: ZCForm, sync: Boolean, rowIndex: Int, rowId: String, isRebuildRequired: Boolean, isCallbackPrompt: Boolean, isCheckPermission: Boolean) {
        val baseForm = zcForm.baseSubFormField!!.baseForm!!
        // zcForm must be a sub-form whose baseSubFormField and parent form are set, or
        // NullPointerException is thrown.
        val fieldParamValues = baseForm.getFieldParamValues(isCallbackPrompt)
        fieldParamValues.addAll(getRelatedParamsForForm(baseForm, baseForm.baseLookupField))
        fieldParamValues.add(BasicNameValuePair("formAccessType", baseForm.formType.toString() + ""))

        val appLinkName = baseForm.appLinkName
        val appOwner = baseForm.appOwner
        val componentLinkName = baseForm.componentLinkName
        val subFormLinkName = zcForm.baseSubFormField!!.fieldName

        val subFormOnUserUrlPair = FormAPI.V1.subFormOnUser(appLinkName, componentLinkName, subFormFieldLinkName!!, subFormLinkName, appOwner, fieldParamValues, sync, rowIndex, rowId)
        callDelugeEvents(zcForm, subFormOnUserUrlPair, isRebuildRequired, isCallbackPrompt, isCheckPermission)
    }

    /**
     * V2 counterpart: the parent form's workflow-action JSON is the body, and row index, row id
     * and form type go into the URL.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeSubformFieldOnUserInputV2(subFormFieldLinkName: String, zcForm: ZCForm, sync: Boolean, rowIndex: Int, rowId: String, isRebuildRequired: Boolean, isCallbackPrompt: Boolean, isCheckPermission: Boolean) {
        val baseForm = zcForm.baseSubFormField!!.baseForm!!
        val jsonDataForWorkflowActionV2 = baseForm.getJsonDataForWorkflowActionV2(false).toString()
        val fieldParamValuesV2 = ArrayList<BasicNameValuePair>()
        fieldParamValuesV2.addAll(ZOHOCreatorNew.getRelatedParamsForFormV2(baseForm, baseForm.baseLookupField))

        val appLinkName = baseForm.appLinkName
        val appOwner = baseForm.appOwner
        val componentLinkName = baseForm.componentLinkName
        val subFormLinkName = zcForm.baseSubFormField!!.fieldName

        val subFormOnUserUrlPair = FormAPI.V2.subFormOnUser(appLinkName, componentLinkName, subFormFieldLinkName, subFormLinkName, appOwner, fieldParamValuesV2, sync, rowIndex, rowId, baseForm.formType,baseForm.getZCApp())
        callDelugeEventsV2(zcForm, subFormOnUserUrlPair, jsonDataForWorkflowActionV2, isRebuildRequired, isCallbackPrompt, isCheckPermission, false)
    }

    /**
     * Runs a sub-form's on-add-row event for row rowIndex. Parameters come from zcForm, and the
     * response is applied to inputTargetForm.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeSubFormOnAddRow(zcForm: ZCForm, fieldLinkName: String?, inputTargetForm: ZCForm, rowIndex: Int) {
        val fieldParamValues = zcForm.fieldParamValues
        fieldParamValues.addAll(getRelatedParamsForForm(zcForm, zcForm.baseLookupField))
        fieldParamValues.add(BasicNameValuePair("formAccessType", zcForm.formType.toString() + ""))

        val appLinkName = zcForm.appLinkName
        val appOwner = zcForm.appOwner
        val componentLinkName = zcForm.componentLinkName
        val subFormOnAddRowUrlPair = FormAPI.V1.subFormAddRow(appLinkName, componentLinkName, fieldLinkName!!, appOwner, fieldParamValues, rowIndex)
        callDelugeEvents(inputTargetForm, subFormOnAddRowUrlPair, false, false, false)
    }

    /**
     * V2 on-add-row event; the body is zcForm's workflow-action JSON.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeSubFormOnAddRowV2(zcForm: ZCForm, fieldLinkName: String, inputTargetForm: ZCForm, rowIndex: Int) {
        val jsonDataForWorkflowActionV2 = zcForm.getJsonDataForWorkflowActionV2(false).toString()
        val fieldParamValuesV2 = ArrayList<BasicNameValuePair>()
        fieldParamValuesV2.addAll(ZOHOCreatorNew.getRelatedParamsForFormV2(zcForm, zcForm.baseLookupField))

        val appLinkName = zcForm.appLinkName
        val appOwner = zcForm.appOwner
        val componentLinkName = zcForm.componentLinkName
        val subFormOnAddRowUrlPair = FormAPI.V2.subFormAddRow(appLinkName, componentLinkName, fieldLinkName, appOwner, fieldParamValuesV2, rowIndex, zcForm.formType, zcForm.getZCApp())
        callDelugeEventsV2(inputTargetForm, subFormOnAddRowUrlPair, jsonDataForWorkflowActionV2, false, false, false, false)
    }

    /**
     * Runs a sub-form's on-delete-row event, naming the row by both rowId and rowPosition; subForm
     * must be non-null.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeSubFormOnDeleteRow(zcForm: ZCForm, subForm: String?, rowId: String, rowPosition: Int, inputTargetForm: ZCForm) {
        val fieldParamValues = zcForm.fieldParamValues
        fieldParamValues.addAll(getRelatedParamsForForm(zcForm, zcForm.baseLookupField))
        fieldParamValues.add(BasicNameValuePair("formAccessType", zcForm.formType.toString() + ""))

        val appLinkName = zcForm.appLinkName
        val appOwner = zcForm.appOwner
        val componentLinkName = zcForm.componentLinkName
        val subFormOnDeleteRowUrlPair = FormAPI.V1.subFormDeleteRow(appLinkName, componentLinkName, subForm!!, appOwner, fieldParamValues, rowId, rowPosition)
        callDelugeEvents(inputTargetForm, subFormOnDeleteRowUrlPair, false, false, false)
    }



    // Helpers that run sub-form row deletion and CRM lookup choice retrieval, with their coroutine-based flows.
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeSubFormOnDeleteRowV2(
        form: ZCForm,
        subFormField: String,
        parentRecordID: String,
        rowId: Int,
        formIfoForSubForms: ZCForm
    ) {
        val jsonData = form.getJsonDataForWorkflowActionV2(false).toString()

        val relatedParams = ArrayList<BasicNameValuePair>()
        relatedParams.addAll(ZOHOCreatorNew.getRelatedParamsForFormV2(form, form.baseLookupField))

        val pair = V2.subFormDeleteRow(
            form.appLinkName,
            form.componentLinkName,
            subFormField,
            form.appOwner,
            relatedParams,
            parentRecordID,
            rowId,
            form.formType,
            form.getZCApp()
        )
        // subFormField names a field of form. When it is present, its entry position is copied to
        // subFormEntryPositionToDelete while the events run.
        val subForm = form.fieldHashMap[subFormField]
        subForm?.apply {
            subFormEntryPositionToDelete = subFormEntryPosition
        }
        callDelugeEventsV2(
            formIfoForSubForms,
            pair,
            jsonData,
            false,
            false,
            false,
            true
        )
        // Clear the pending delete position once the deluge events have run
        subForm?.apply {
            // Runs only when the event call returns normally.
            subFormEntryPositionToDelete = -1
        }
    }
	
	
    /**
     * Blocking wrapper for Java callers: runBlocking holds the calling thread until the CRM lookup
     * finishes.
     */
    @JvmStatic
    fun getCRMRecordByIDSync(field: ZCField, recordId: String): List<ZCChoice> {
        return runBlocking {
            getCRMRecordByID(field, recordId)
        }
    }

    /**
     * Fetches the CRM lookup choice for one record id. Without OAuth, the V1 CRM endpoint is used.
     * With OAuth, a field with no base form or with formComponentId -1 uses the record-id endpoint
     * by GET, and any other field uses the endpoint addressed by its form.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getCRMRecordByID(field: ZCField, recordID: String): List<ZCChoice> {
        if (!ZOHOCreator.oAuthImplementationEnabled) {
            val pair = V1.crmLookupChoiceByID(
                field.moduleType,
                recordID
            )
            val response = NetworkUtil.postURL(pair.url, pair.nvPair)
            return JSONParserKt.parseCrmLookupChoices(response, field.recordValue!!)
        } else {
            val responseString: String
            var baseForm = field.baseForm
            if (baseForm == null || field.formComponentId == -1L) {
                val crmLookupUrl = V1.crmLookupChoicesByRecordIdURLForNewAPI(
                    field.moduleType,
                    recordID
                )
                responseString = NetworkUtil.postURLUsingGETMethod(
                    crmLookupUrl,
                    "CRM V2 Lookup"
                )
                return JSONParserKt.parseCRMLookupChoicesForNewAPI(
                    responseString,
                    field.recordValue!!,
                    isNewRecord = false
                )
            } else {
                // A sub-form field is addressed through the form that holds the sub-form.
                val baseSubForm = baseForm.baseSubFormField
                if (baseSubForm != null) {
                    baseForm = baseSubForm.baseForm
                }
                val pair = V1.crmLookChoicesURLForCreatorNewAPI(
                    field.moduleType,
                    baseForm!!.appOwner,
                    baseForm!!.appLinkName,
                    baseForm!!.componentLinkName,
                    field.formComponentId,
                    recordID,
                    -1,
                    null
                )
                val response = NetworkUtil.postURL(pair.url, pair.nvPair)
                return JSONParserKt.parseCRMLookupChoicesForNewAPI(
                    response,
                    field.recordValue!!,
                    isNewRecord = false
                )
            }
        }
    }

    /**
     * Uses the current component and form from ZOHOCreator; isNewRecord is passed on as useDB, and
     * shouldFromOffline is always false.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getMoreChoices(recordValue: ZCRecordValue, isNewRecord: Boolean): List<ZCChoice>? {
        return getMoreChoices(
            ZOHOCreator.currentComponent,
            ZOHOCreator.currentForm,
            recordValue,
            isNewRecord,
            false
        )
    }

    // The functions below fetch lookup choices for a form field, either from the CRM, from the
    // lookup endpoints or from the offline database.

    // GET CHOICES
    @Throws(ZCException::class)
    internal suspend fun getMoreChoices(
        zcComponent: ZCComponent?,
        zcForm: ZCForm?,
        value: ZCRecordValue,
        useDB: Boolean,
        shouldFromOffline: Boolean,
    ): List<ZCChoice>? {

        // Fetches more lookup choices for value's field. External fields go to the CRM endpoints.
        // With useDB, one page is requested from the V2, bookings or V1 endpoint; with
        // shouldFromOffline that page is merged into the local store and the stored choices are
        // returned. Without useDB, choices come from the local database only.
        var field: ZCField = value.field

        val baseForm = field.baseForm
        val baseSubFormField = baseForm!!.baseSubFormField
        val subFormFieldName: String?
        var fieldLinkName = field.fieldName
        var parentBaseForm = field.baseForm
        var searchString: String? = field.recordValue!!.searchString
        // The count of choices the field already holds is sent with every request below.
        val choicesSize = field.recordValue!!.choices.size
        val viewType: Int

        var searchValueForIntegrationField: String? = null
        // An integration field searches with the JSON built from its combined fields and drops the
        // plain search string.
        if (field.type === ZCFieldType.INTEGRATION) {
            searchValueForIntegrationField =
                getSearchValueForIntegrationField(field.combinedFieldsForIntegration)
            searchString = null
        }

        // For a sub-form field, V2 names it subform.field, while V1 and bookings name only the
        // sub-form field and send the field's own name separately. The request is made against the
        // parent form.
        if (null != parentBaseForm && null != baseSubFormField) {
            subFormFieldName = field.fieldName
            if (ZOHOCreator.isV2API) {
                fieldLinkName = baseSubFormField.fieldName + "." + fieldLinkName
            } else {
                fieldLinkName = baseSubFormField.fieldName
            }

            parentBaseForm = baseSubFormField.baseForm
        } else {
            subFormFieldName = null
        }


        // External fields return here, before the view type and database steps.
        if (field.type === ZCFieldType.EXTERNAL_FIELD) {
            var urlParams: URLPair

            val moduleName = field.moduleType
            val response: String?
            if (ZOHOCreator.oAuthImplementationEnabled) {
                urlParams = FormAPI.V1.crmLookChoicesURLForCreatorNewAPI(
                    moduleName,
                    parentBaseForm!!.appOwner,
                    parentBaseForm.appLinkName,
                    parentBaseForm.componentLinkName,
                    field.formComponentId,
                    null,
                    choicesSize,
                    searchString
                )
                response = NetworkUtil.postURL(urlParams.url, urlParams.nvPair)
                return JSONParserKt.parseCRMLookupChoicesForNewAPI(response, field.recordValue!!, true)
            } else {
                urlParams = FormAPI.V1.crmLookupChoices(
                    choicesSize,
                    moduleName,
                    searchString
                )
                response = NetworkUtil.postURL(urlParams.url, urlParams.nvPair)
                return JSONParserKt.parseCrmLookupChoices(response, field.recordValue!!)
            }
        } else {

            // View type is 5 when the field's own form has form type 5. Otherwise it is 2, 3 or 4
            // for an add, edit or bulk-edit view of zcForm, and 1 when none applies.
            if (field.baseForm?.formType == 5) {
                viewType = 5
            } else if (zcForm?.viewForAdd != null) {
                viewType = 2
            } else if (zcForm?.viewForEdit != null) {
                viewType = 3
            } else if (zcForm?.viewForBulkEdit != null) {
                viewType = 4
            } else {
                viewType = 1
            }
        }

        // When the parent form was opened through a lookup, field becomes that lookup field; the
        // related parameters and the response parsing below use it.
        if (null != parentBaseForm && null != parentBaseForm.baseLookupField) {
            field = parentBaseForm.baseLookupField!!
        }

        // useDB false skips every request and reads choices from the database for zcForm with the
        // component's app link name, so zcComponent must then be non-null.
        if (useDB) {
            // Evaluated only for their null checks
            value.searchString!!.length
            parentBaseForm!!.isAllowBulkSubmit

            val appLinkName = parentBaseForm.appLinkName
            val formLinkName = parentBaseForm.componentLinkName
            val appOwner = parentBaseForm.appOwner

            val choicesFetchLimit = 3000
            val lastChoiceFetchCount = 200
            var totalChoicesFetchedCount = 0
            val choices = ArrayList<ZCChoice>()
            var urlParams: URLPair
            var choiceResponse: String
            do {
                if (totalChoicesFetchedCount == 0) {
                    // Online fetch: the parsed page is returned directly, without reading the
                    // local store. The V2 request also carries the dependent fields of value's own
                    // field.
                    if (!shouldFromOffline) {
                        if (ZOHOCreator.isV2API) {
                            val relatedParams = ArrayList<BasicNameValuePair>()
                            relatedParams.addAll(
                                ZOHOCreatorNew.getRelatedParamsForFormV2(
                                    parentBaseForm,
                                    field
                                )
                            )
                            relatedParams.addAll(
                                ZOHOCreatorNew.getDependentFieldsOfLookupField(
                                    parentBaseForm,
                                    value.field
                                )
                            )
                            urlParams = FormAPI.V2.lookupChoices(
                                appLinkName,
                                formLinkName,
                                appOwner,
                                fieldLinkName,
                                choicesSize,
                                searchValueForIntegrationField ?: searchString,
                                viewType,
                                relatedParams,
                                zcComponent!!.getZCApp()
                            )
                            choiceResponse = NetworkUtil.postURLUsingGETMethod(
                                urlParams,
                                "LookupChoiceFetch"
                            )
                        } else if (ZOHOCreator.isBookingsServiceApi) {
                            urlParams = FormAPI.V2.lookupChoicesBookings(
                                appLinkName,
                                formLinkName,
                                appOwner,
                                fieldLinkName,
                                choicesSize,
                                searchString,
                                subFormFieldName,
                                viewType,
                                getRelatedParamsForForm(parentBaseForm, field),
                                false,
                                "",
                                shouldFromOffline
                            )
                            choiceResponse = NetworkUtil.postURLUsingGETMethod(
                                urlParams,
                                "LookupChoiceFetch"
                            )
                        } else {
                            urlParams = FormAPI.V1.lookupChoices(
                                appLinkName,
                                formLinkName,
                                appOwner,
                                fieldLinkName,
                                choicesSize,
                                searchString,
                                subFormFieldName,
                                viewType,
                                getRelatedParamsForForm(parentBaseForm, field),
                                false,
                                "",
                                shouldFromOffline,
                                searchValueForIntegrationField
                            )
                            choiceResponse = NetworkUtil.postURL(
                                urlParams.url,
                                urlParams.nvPair
                            )
                        }
                        val fetchedChoices =
                            JSONParserKt.parseLookUpChoicesFromResponse(choiceResponse, field!!)
                        JSONParserKt.parseDeletedLookUpChoicesID(choiceResponse)
                        return fetchedChoices
                    }

                    // Offline fetch: the same kind of request is parsed, deleted choice ids are
                    // handled, and the returned list is read back from the local database.
                    if (ZOHOCreator.isBookingsServiceApi) {
                        urlParams = FormAPI.V2.lookupChoicesBookings(
                            appLinkName,
                            formLinkName,
                            appOwner,
                            fieldLinkName,
                            choicesSize,
                            searchString,
                            subFormFieldName,
                            viewType,
                            getRelatedParamsForForm(parentBaseForm, field),
                            false,
                            "",
                            shouldFromOffline
                        )
                        choiceResponse = NetworkUtil.postURLUsingGETMethod(
                            urlParams,
                            "LookupChoiceFetch"
                        )
                    } else if (ZOHOCreator.isV2API) {
                        urlParams = FormAPI.V2.lookupChoices(
                            appLinkName,
                            formLinkName,
                            appOwner,
                            fieldLinkName,
                            choicesSize,
                            searchValueForIntegrationField ?: searchString,
                            viewType,
                            ZOHOCreatorNew.getRelatedParamsForFormV2(
                                parentBaseForm,
                                field
                            ),
                            zcComponent!!.getZCApp()
                        )
                        choiceResponse = NetworkUtil.postURLUsingGETMethod(
                            urlParams,
                            "LookupChoiceFetch"
                        )
                    } else {
                        urlParams = FormAPI.V1.lookupChoices(
                            appLinkName,
                            formLinkName,
                            appOwner,
                            fieldLinkName,
                            choicesSize,
                            searchString,
                            subFormFieldName,
                            viewType,
                            getRelatedParamsForForm(parentBaseForm, field),
                            false,
                            "",
                            shouldFromOffline,
                            searchValueForIntegrationField,
                            zcComponent!!.getZCApp()
                        )
                        choiceResponse = NetworkUtil.postURL(
                            urlParams.url,
                            urlParams.nvPair
                        )
                    }
                    JSONParserKt.parseLookUpChoicesFromResponse(choiceResponse, field!!)
                    JSONParserKt.parseDeletedLookUpChoicesID(choiceResponse)
                    return ZCOfflineUtil.readAndSetLookUpChoicesFromDB(field.baseForm, field)
                }

                // Following pages, requested until the last one is reached
                val fetchedChoicesSize = field!!.recordValue!!.choices.size
                if (ZOHOCreator.isV2API) {
                    urlParams = FormAPI.V2.lookupChoices(
                        appLinkName,
                        formLinkName,
                        appOwner,
                        fieldLinkName,
                        fetchedChoicesSize,
                        searchValueForIntegrationField ?: searchString,
                        viewType,
                        ZOHOCreatorNew.getRelatedParamsForFormV2(
                            parentBaseForm,
                            field
                        ),
                        zcComponent!!.getZCApp()
                    )
                    choiceResponse = NetworkUtil.postURLUsingGETMethod(
                        urlParams,
                        "LookupChoiceFetch"
                    )
                } else if (ZOHOCreator.isBookingsServiceApi) {
                    urlParams = FormAPI.V2.lookupChoicesBookings(
                        appLinkName,
                        formLinkName,
                        appOwner,
                        fieldLinkName,
                        fetchedChoicesSize,
                        searchString,
                        subFormFieldName,
                        viewType,
                        getRelatedParamsForForm(parentBaseForm, field),
                        false,
                        "",
                        shouldFromOffline
                    )
                    choiceResponse = NetworkUtil.postURLUsingGETMethod(
                        urlParams,
                        "LookupChoiceFetch"
                    )
                } else {
                    urlParams = FormAPI.V1.lookupChoices(
                        appLinkName,
                        formLinkName,
                        appOwner,
                        fieldLinkName,
                        fetchedChoicesSize,
                        searchString,
                        subFormFieldName,
                        viewType,
                        getRelatedParamsForForm(parentBaseForm, field),
                        false,
                        "",
                        shouldFromOffline,
                        searchValueForIntegrationField
                    )
                    choiceResponse = NetworkUtil.postURL(
                        urlParams.url,
                        urlParams.nvPair
                    )
                }

                val fetchedChoices = JSONParserKt.parseLookUpChoicesFromResponse(choiceResponse, field)
                val choicesCount = fetchedChoices.size
                totalChoicesFetchedCount += choicesCount
                choices.addAll(fetchedChoices)
                if (choicesCount < lastChoiceFetchCount) {
                    value.isLastReachedForChoices = true
                }
                if (totalChoicesFetchedCount >= choicesFetchLimit || value.isLastReachedForChoices) {
                    value.appendChoices(choices)
                    choices.clear()
                }
            } while (!value.isLastReachedForChoices)
            return ZCOfflineUtil.readAndSetLookUpChoicesFromDB(field!!.baseForm, field)
        } else {
            // FROM DB
            return ZCOfflineUtil.readAndSetLookUpChoicesFromDBNew(
                zcForm,
                field!!,
                value, zcComponent!!.appLinkName
            )
        }
    }


    /**
     * Builds the search JSON for an integration field: one object with labelName and value for
     * each combined field whose search value is non-empty. A null list, or one with no search
     * value, gives null.
     */
    private fun getSearchValueForIntegrationField(list: List<CombinedFieldForIntegration>?): String? {
        var hasValue = false
        var result: String? = null
        if (list != null) {
            val jsonArray = JSONArray()
            for (combinedFieldForIntegration in list) {
                if (!(combinedFieldForIntegration.searchValue == null || combinedFieldForIntegration.searchValue!!.length == 0)) {
                    val jsonObject = JSONObject()
                    // A JSONException skips that entry without setting hasValue.
                    try {
                        jsonObject.put("labelName", combinedFieldForIntegration.labelName)
                        jsonObject.put("value", combinedFieldForIntegration.searchValue)
                        jsonArray.put(jsonObject)
                        hasValue = true
                    } catch (unused: JSONException) {
                    }
                }
            }
            if (hasValue) {
                result = jsonArray.toString()
            }
        }
        return result
    }

    /**
     * Sends a bookings record. Add posts to the submit URL, update patches the edit URL for
     * recordID, and any other action parses an empty response. The third argument, named
     * authToken, carries the JSON body in the calls shown here.
     */
    internal suspend fun postJsonString(ownerName: String, appLinkName: String, authToken: String,
                                     action: String, params: List<BasicNameValuePair>?, form: ZCForm?,
                                     reportLinkName: String?, recordID: String?): ZCActionResult {
        val isFeedbackForm: Boolean = form != null && form.isFeedbackForm
        val response = if (action == "add") {
            // form must be non-null for add, and recordID must be non-null for update.
            val postURL = FormAPI.V2.submitRecordBookingsURL(ownerName, appLinkName, form!!.componentLinkName, isFeedbackForm, params)
            NetworkUtil.postURLUsingPostMethod(postURL, "Submit record", authToken, isFeedbackForm)
        } else if (action == "update") {
            val patchURLForEdit = FormAPI.V2.editRecordBookingsURL(ownerName, appLinkName, recordID!!, reportLinkName, params)
            NetworkUtil.postURLUsingPatchMethod(patchURLForEdit, "Edit record", authToken)
        } else {
            ""
        }
        // An empty response for an unknown action is still handed to the parser.
        return parseForZCActionResult(response)
    }

    /**
     * Posts a V1 XML write and turns the returned document into a ZCActionResult for action. The
     * authToken argument goes to the write-URL builder; submitForm passes the form's XML there.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun postXMLString(ownerName: String, appLinkName: String, authToken: String,
                      action: String, nvPairs: MutableList<BasicNameValuePair>?,
                      form: ZCForm?): ZCActionResult? {
        val isFeedbackForm: Boolean
        val nvParams: MutableList<BasicNameValuePair>
        val xmlWriteURL: URLPair
        if (form != null) {
            isFeedbackForm = form.isFeedbackForm
            xmlWriteURL = FormAPI.V1.xmlWriteURL(ownerName, appLinkName, authToken, isFeedbackForm)
        } else {
            isFeedbackForm = false
            xmlWriteURL = FormAPI.V1.xmlWriteURL(ownerName, appLinkName, authToken, false)
        }
        // A caller's list is extended in place, so afterwards it also holds the write URL's
        // parameters.
        nvParams = if (nvPairs != null) {
            nvPairs
        } else {
            ArrayList()
        }
        val urlNvPair = xmlWriteURL.nvPair
        if (urlNvPair != null) {
            nvParams.addAll(urlNvPair)
        }

        var document: Document
        try {
            document = NetworkUtil.postURLXML(xmlWriteURL.url, nvParams, isFeedbackForm) as Document
        } catch (e: ZCException) {
            // Retry once when the first attempt failed with an I/O error
            if (e.isIOException) {
                // A second IOException, or any other failure, propagates to the caller.
                document = NetworkUtil.postURLXML(xmlWriteURL.url, nvParams, isFeedbackForm) as Document
            } else {
                throw e
            }
        }
        return getZCResponseFromDocument(document, action, form)
    }



    /**
     * Reads the V1 XML response of a submit with XPath under /response/result/form/ followed by
     * action, while the record id lookups name add and update. A status starting with Failure is
     * an error. A status that is neither Failure nor Success is an error only if
     * /response/errorlist/error/message is non-empty. Success also fills the record id, payment
     * details and sub-form row ids.
     */
    @Throws(ZCException::class)
    @JvmStatic
    fun getZCResponseFromDocument(document: Document?, action: String, form: ZCForm?): ZCActionResult? {
        var nodeList: NodeList?
        var paymentInfoNode: Node?
        var fieldName: String?
        var uids: ArrayList<Long>
        var updateIds: NamedNodeMap
        var addIds: NamedNodeMap

        // Use XPath api to parse and format the response data.
        val xPath: XPath = XPathFactory.newInstance().newXPath()
        val responseObject = ZCActionResult()
        var prefix: String
        var actionsOpenUrlValue: String
        var actionsOpenUrlWindowType: String
        var actionsOpenUrlIframeName: String
        var actionsSuccessMessage: String
        var recordId = ""
        try {
            val status: String =
                    xPath.compile("/response/result/form/" + action + "/status").evaluate(document)
            // OpenUrl value.
            val openUrlList: MutableList<ZCOpenUrl> = ArrayList()
            prefix = "/response/result/form/$action"
            // openScreen is read first; its url, type and iFrameName are replaced by the openurl
            // values only when its url is empty.
            actionsOpenUrlValue = xPath.compile("$prefix/openScreen/url").evaluate(document)
            actionsOpenUrlWindowType = xPath.compile("$prefix/openScreen/type").evaluate(document)
            actionsOpenUrlIframeName = xPath.compile("$prefix/openScreen/iFrameName").evaluate(document)

            if (actionsOpenUrlValue == "") {
                actionsOpenUrlValue = xPath.compile("$prefix/openurl/url").evaluate(document)
                actionsOpenUrlWindowType = xPath.compile("$prefix/openurl/type").evaluate(document)
                actionsOpenUrlIframeName = xPath.compile("$prefix/openurl/iFrameName").evaluate(document)
            }

            if (actionsOpenUrlValue != "") {
                openUrlList.add(ZCOpenUrl(actionsOpenUrlValue, JSONParserNew.parseOpenUrlWindowType(actionsOpenUrlWindowType)))
                responseObject.addOpenUrlList(openUrlList)
            }

            actionsSuccessMessage =
                    xPath.compile("/response/result/form/" + action + "/SuccessMessage").evaluate(document)

            // The duration attribute, when present and non-empty, must be a whole number for
            // Integer.valueOf.
            if (actionsSuccessMessage != null && actionsSuccessMessage.isNotEmpty()) {
                val successMessageNode: Node = xPath.compile("/response/result/form/" + action + "/SuccessMessage").evaluate(document, XPathConstants.NODE) as Node

                if (successMessageNode.attributes.getNamedItem("duration") != null) {
                    val durationString: String = successMessageNode.attributes.getNamedItem("duration").nodeValue
                    if (durationString != null && durationString.isNotEmpty()) {
                        responseObject.actionsSuccessMessageDuration = Integer.valueOf(durationString)
                    }
                }
            }
            responseObject.status = status
            responseObject.openUrlValue = actionsOpenUrlValue
            responseObject.openUrlWindowType = JSONParserNew.parseOpenUrlWindowType(actionsOpenUrlWindowType)
            responseObject.openUrlIframeName = actionsOpenUrlIframeName
            responseObject.actionsSuccessMessage = actionsSuccessMessage

            if (status.startsWith("Failure")) {
                responseObject.isError = true
            } else if (!status.startsWith("Success")) {
                val errorMessage: String =
                        xPath.compile("/response/errorlist/error/message").evaluate(document)
                if (errorMessage != null && errorMessage != "") {
                    responseObject.isError = true
                    responseObject.mainErrorMessage = errorMessage
                }
            } else {
                val newXPath = XPathFactory.newInstance().newXPath()
                // The add response carries the id in its ID field; an update response is read from
                // its criteria text.
                recordId = newXPath.compile("/response/result/form/add/values/field[@name=\"ID\"]").evaluate(document)
                if (recordId.isEmpty()) {
                    recordId = newXPath.compile("/response/result/form/update/criteria").evaluate(document)
                    // Criteria text longer than 10 characters keeps only what lies between its
                    // first 8 and last 2 characters, so 20 characters leave 10; 10 or fewer are
                    // kept whole.
                    if (recordId.length > 10) {
                        recordId = recordId.substring(8, recordId.length - 2)
                    }
                }

                // Payment details are read only for an add response and only when a form was
                // given. Child nodes whose names contain url or error fill the payment URL and the
                // payment error.
                paymentInfoNode = newXPath.compile("/response/result/form/add/Payment").evaluate(document, XPathConstants.NODE) as Node?
                if (paymentInfoNode != null && form != null) {
                    nodeList = paymentInfoNode.getChildNodes()
                    var j = 0
                    val nodeListLength = nodeList.getLength()
                    while (j < nodeListLength) {
                        val item = nodeList.item(j)
                        if (item.getNodeName().contains("url")) {
                            responseObject.paymentURL = XMLParserKt.getStringValue(item, null)
                        } else if (item.getNodeName().contains("error")) {
                            responseObject.paymentErrorMessage =
                                    XMLParserKt.getStringValue(item, null)
                        }
                        j++
                    }
                }

                // The text null and empty text skip the id, and an id containing ID is not parsed
                // either. Otherwise it must be a number, or the call fails with a ZCException.
                if (recordId != "null" && recordId.isNotEmpty()) {
                    if (!recordId.contains("ID", false)) {
                        try {
                            responseObject.successRecordID = java.lang.Long.parseLong(recordId)
                            val successLookUpChoiceValue: String = newXPath.compile("/response/result/form/" + action + "/combinedlookupvalue").evaluate(document)
                            responseObject.successLookUpChoiceValue = ZCChoice(recordId, successLookUpChoiceValue)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, ZCException.getTrace(e))
                        }
                    }
                }
                // For each sub-form field, every media field in its sub-form triggers a scan of
                // all field elements. The matching element's update and add children give their ID
                // attributes, in document order, as subFormRecordIds. A sub-form without media
                // fields is not scanned.
                try {
                    if (form != null) {
                        val subForms = form.fields
                        val subFormSize = subForms.size
                        for (i in 0 until subFormSize) {
                            val subFormField = subForms.get(i)
                            if (subFormField.type === ZCFieldType.SUB_FORM) {
                                val subFormContainer = subFormField.subForm!!
                                val subform = subFormContainer.fields
                                val subFormFieldSize = subform.size
                                for (j in 0 until subFormFieldSize) {
                                    val subFormChildField = subform.get(j)
                                    if (ZCFieldType.isPhotoField(subFormChildField!!.type)
                                        || ZCFieldType.SIGNATURE === subFormChildField.type
                                        || ZCFieldType.VIDEO === subFormChildField.type
                                        || ZCFieldType.AUDIO === subFormChildField.type) {
                                        val fieldsNode: NodeList = document!!.getElementsByTagName("field")
                                        val fieldsNodeLength: Int = fieldsNode.getLength()
                                        for (k in 0 until fieldsNodeLength) {
                                            val node: Node = fieldsNode.item(k)
                                            fieldName = node.attributes.getNamedItem("name").nodeValue
                                            if (fieldName == subFormField.fieldName) {
                                                nodeList = node.childNodes
                                                uids = ArrayList()
                                                var l = 0
                                                val nodeListLengthInner = nodeList!!.length
                                                while (l < nodeListLengthInner) {
                                                    val nodeValue = nodeList!!.item(l)
                                                    if (nodeValue.nodeName == "update") {
                                                        updateIds = nodeValue.attributes
                                                        var m = 0
                                                        val updateIdsLength = updateIds.length
                                                        while (m < updateIdsLength) {
                                                            val attr = updateIds.item(m)
                                                            if (attr.nodeName == "ID") {
                                                                // ID attributes must be numeric; Long.parseLong
                                                                // throws NumberFormatException otherwise.
                                                                uids.add(java.lang.Long.parseLong(attr.nodeValue))
                                                            }
                                                            m++
                                                        }
                                                    } else if (nodeValue.nodeName == "add") {
                                                        addIds = nodeValue.attributes
                                                        var n = 0
                                                        val addIdsLength = addIds.length
                                                        while (n < addIdsLength) {
                                                            val attr = addIds.item(n)
                                                            if (attr.nodeName == "ID") {
                                                                uids.add(java.lang.Long.parseLong(attr.nodeValue))
                                                            }
                                                            n++
                                                        }
                                                    }
                                                    l++
                                                }
                                                subFormField.subFormRecordIds = uids
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: XPathExpressionException) {
                    throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, ZCException.getTrace(e))
                }
            }
        } catch (e: XPathExpressionException) {
            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, ZCException.getTrace(e))
        }
        return responseObject
    }

    /**
     * Decodes an image file into a bitmap. An unreadable file gives null from BitmapFactory, and
     * running out of memory is printed and also gives null.
     */
    @JvmStatic
    fun getFinalImageFromPath(currentPhotoPath: String): Bitmap? {
        var resultImage: Bitmap? = null
        try {
            resultImage = BitmapFactory.decodeFile(currentPhotoPath)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        }
        return resultImage
    }

    /**
     * Reformats the time part of a value with viewFormat. With isDateTime, the date part is
     * everything before the last space ahead of the first colon and is kept as it is. The rest,
     * starting with that space, goes to the two-argument overload. A date-time without a colon,
     * null or empty text is returned unchanged.
     */
    @JvmStatic
    fun getFormattedTime(timeValue: String?, viewFormat: String, isDateTime: Boolean): String? {
        var timeValue = timeValue
        if (timeValue != null && timeValue.length != 0) {
            if (isDateTime) {
                if (timeValue.contains(":")) {
                    // Example: D 10:30 gives D 10 before the colon, D as the date part and the
                    // rest, space included, as the time part.
                    val datePart = timeValue!!.substring(0, timeValue!!.indexOf(":"))
                    val actualDatePart = datePart.substring(0, datePart.lastIndexOf(" "))
                    val timePart = timeValue!!.substring(actualDatePart.length)
                    timeValue = actualDatePart + " " + getFormattedTime(timePart, viewFormat)
                }
            } else {
                timeValue = getFormattedTime(timeValue, viewFormat)
            }
        }
        return timeValue
    }

    /**
     * Parses a time written as hours, hours:minutes or hours:minutes:seconds, in 24-hour form or
     * with AM or PM in either case, and formats it with viewFormat in the US locale. Text that
     * does not parse is returned unchanged.
     */
    @JvmStatic
    fun getFormattedTime(timeValue: String?, viewFormat: String): String? {
        var timeValue = timeValue
        val viewSdf = SimpleDateFormat(viewFormat, Locale.US)
        if (timeValue != null && timeValue.length != 0) {
            try {
                var format = "HH"
                var time_suffix = ""
                // An AM or PM marker switches to 12-hour hours, with a space before the marker
                // when the text has any space: 10:30 PM uses hh:mm a, and 10:30PM uses hh:mma.
                if (timeValue.contains("AM") || timeValue.contains("am") || timeValue.contains("PM") || timeValue.contains("pm")) {
                    format = "hh"
                    if (timeValue.contains(" ")) {
                        time_suffix = " a"
                    } else {
                        time_suffix = "a"
                    }
                }
                // The colon count picks the pattern: 3 parts include seconds, 2 parts minutes, 1
                // part hours only. More parts leave an empty pattern whose parse fails, so the
                // input is returned.
                val timeArray = timeValue.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var pattern = ""
                if (timeArray.size == 3) {
                    pattern = "$format:mm:ss$time_suffix"
                } else if (timeArray.size == 2) {
                    pattern = "$format:mm$time_suffix"
                } else if (timeArray.size == 1) {
                    pattern = format + time_suffix
                }
                val sdf = SimpleDateFormat(pattern, Locale.US)
                val date = sdf.parse(timeValue)
                timeValue = viewSdf.format(date)
            } catch (e: ParseException) {
            } catch (e: IllegalArgumentException) {
            }
        }
        return timeValue
    }

    /**
     * Posts one stored offline entry as a V1 XML write and returns the response document; linkName
     * goes in the write-URL builder's third position. Submit parameters are added only for add or
     * update, compared ignoring case. Any other action sends only the URL's own parameters.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getOfflineSubmitResponse(
        userName: String?,
        appLinkName: String?,
        linkName: String?,
        action: String?,
        accessType: Int,
        viewLinkName: String?,
        offlineUpdatedValue: List<BasicNameValuePair>?
    ): Document? {

        val xmlWriteUrl = FormAPI.V1.xmlWriteURL(userName!!, appLinkName!!, linkName!!, false)
        val args: MutableList<BasicNameValuePair> = ArrayList()
        val nvPair = xmlWriteUrl.nvPair
        if (nvPair != null) {
            args.addAll(nvPair)
        }
        if (action.equals("add", true) || action.equals("update", true)) {
            args.add(
                BasicNameValuePair(
                    "zcRefValue",
                    "true"
                )
            )
            args.add(
                BasicNameValuePair(
                    "formAccessType",
                    "$accessType"
                )
            )
            args.add(
                BasicNameValuePair(
                    "errorLog",
                    "true"
                )
            )
            args.add(
                BasicNameValuePair(
                    "isMobileApi",
                    "true"
                )
            )
            // viewLinkName is sent only when non-empty, and offlineUpdatedValue is appended last.
            if(viewLinkName != null && viewLinkName!!.isNotEmpty()) {
                args.add(
                    BasicNameValuePair(
                        "viewLinkName",
                        viewLinkName
                    )
                )
            }
            if (offlineUpdatedValue != null) {
                args.addAll(offlineUpdatedValue)
            }
        }
        return NetworkUtil.postURLXML(xmlWriteUrl.url, args)
    }

    /**
     * Posts a stored offline entry through the V2 JSON submit. Only formAccessType is built here,
     * the record id sent is -1 and the report link name is empty. linkName goes in the third
     * position and action in the fourth.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getOfflineSubmitResponseV2(
        userName: String?,
        appLinkName: String?,
        linkName: String?,
        action: String?,
        accessType: Int,
        viewLinkName: String?,
        offlineUpdatedValue: List<BasicNameValuePair>?,
        form: ZCForm?
    ): String? {
        val args: MutableList<BasicNameValuePair> = ArrayList()
        args.add(
            BasicNameValuePair(
                "formAccessType",
                "$accessType"
            )
        )
        return ZOHOCreatorNew.postJsonStringV2(userName!!, appLinkName!!, linkName!!, action!!, args, form, "-1", "")
    }
  
    /**
     * Runs the rules attached to fields and, for stateless forms, to buttons, once the form is
     * loaded. Nothing runs when the form has no rules list.
     */
    fun checkAndExecuteRules(loadedForm: ZCForm) {
        val formMetaRules = loadedForm.rules
        val rulesHashField = loadedForm.fields
        val formMetaButton = loadedForm.buttons
        if (formMetaRules != null) {
            var fieldRule: ZCRule?
            var buttonRule: ZCRule?
            var field: ZCField
            var button: ZCButton
            val rulesHashFieldSize = rulesHashField.size
            for (i in 0 until rulesHashFieldSize) {
                field = rulesHashField!!.get(i)
                fieldRule = field!!.fieldRule
                // A field's rule runs when it has task fields, or, in a stateless form, task
                // buttons; isRulesRunning is set before each rule runs.
                if (fieldRule != null && fieldRule.taskFields!!.size > 0 || fieldRule != null && loadedForm.isStateLess && fieldRule.taskButtons!!.size > 0) {
                    loadedForm.isRulesRunning = true
                    field!!.executeFieldActions()
                }
            }
            // Button rules run only on stateless forms, and buttons must then be non-null.
            if (loadedForm.isStateLess) {
                val formsButtonSize = formMetaButton!!.size
                for (i in 0 until formsButtonSize) {
                    button = formMetaButton[i]
                    buttonRule = button.buttonRule
                    if (buttonRule != null && buttonRule!!.taskButtons!!.size > 0) {
                        loadedForm.isRulesRunning = true
                        buttonRule!!.executeRulesForStatelessFormButton(loadedForm)
                    }
                }
            }
        }
    }

    
    
    /**
     * Builds the file download URL for the non-annotated image variant. V2 setups use ZCURLNew and
     * leave subFormFieldLinkName out; V1 passes every name to FormAPI.V1.
     */
    @JvmStatic
    fun getFileDownloadURLForNonAnnotatedOrigImage(recLinkId: String, filepath: String, appOwner: String, appLinkName: String, viewLinkName: String, subFormFieldLinkName: String, fieldLinkName: String, application: ZCApplication? = null): URLPair {
        return if (ZOHOCreator.isV2API) {
            ZCURLNew.getFileDownloadURLV2(appOwner, appLinkName, viewLinkName, recLinkId, fieldLinkName, filepath, null, "nonAnnotatedOrigImg", null, application)
        } else {
            FormAPI.V1.getFileUploadURLForNonAnnotatedOrigImage(recLinkId, filepath, appOwner, appLinkName, viewLinkName, subFormFieldLinkName, fieldLinkName)
        }
    }
    
    /**
     * Counts offline entries waiting for bulk submit. listType 2 or 3 counts entries with that
     * status text, and 0 adds both, so 4 and 3 give 7. Any other listType, or no recordDBHelper,
     * gives 0.
     */
    @JvmStatic
    fun getBulkSubmitEntryCount(zcForm: ZCForm, listType: Int): Int {
        val recordDBHelper = ZOHOCreator.recordDBHelper
        if (recordDBHelper == null) {
            return 0
        }
        return when (listType) {
            2 -> {
                recordDBHelper.getBulkSubmitEntriesCount(zcForm, "2")
            }
            3 -> {
                recordDBHelper.getBulkSubmitEntriesCount(zcForm, "3")
            }
            0 -> {
                recordDBHelper.getBulkSubmitEntriesCount(zcForm, "2") + recordDBHelper.getBulkSubmitEntriesCount(zcForm, "3")
            }
            else -> {
               0
            }
        }
    }
    
    /**
     * Without a mobileInterface, or when it returns null, the result is an empty string.
     */
    @JvmStatic
    fun getCoordinates(address: String): String {
        return ZOHOCreator.mobileInterface?.getCoordinates(address).orEmpty()
    }
    
    /**
     * Without a mobileInterface, or with a null result, the number comes back unchanged.
     */
    @JvmStatic
    fun removePrependedZero(regionCode: String, phonenumber: String): String {
        return ZOHOCreator.mobileInterface?.removePrependedZero(regionCode, phonenumber) ?: phonenumber
    }
    
    @JvmStatic
    fun getInitialRegionCode(zcField: ZCField): String {
        return ZOHOCreator.mobileInterface?.getInitialRegionCode(zcField).orEmpty()
    }
    
    @JvmStatic
    fun getRegionCodeFromNumber(number: String?): String {
        return ZOHOCreator.mobileInterface?.getRegionCodeFromNumber(number).orEmpty()
    }
    
    @JvmStatic
    fun getDialCodeFormRegion(region: String?): String {
        return ZOHOCreator.mobileInterface?.getDialCodeFormRegion(region).orEmpty()
    }
    
    /**
     * Blocking wrapper: runBlocking holds the calling thread until the annotation download ends.
     */
    @JvmStatic
    fun downloadAnnotatedJsonForImageSync(isNetworkAvailable: Boolean, recordId: String, report: ZCReport?, zcField: ZCField) {
        runBlocking {
            downloadAnnotatedJsonForImage(isNetworkAvailable, recordId, report, zcField)
        }
    }
    
    /**
     * Downloads the annotation JSON of an annotated image field and stores it on the field's
     * record value. Nothing happens unless the field is an annotated image with a display value,
     * the network is available and a report is given. Every failure is printed and swallowed,
     * leaving the record value as it was.
     */
    @JvmStatic
    suspend fun downloadAnnotatedJsonForImage(isNetworkAvailable: Boolean, recordId: String, report: ZCReport?, field: ZCField) {
        val displayValue = field.recordValue!!.displayValue
        // field.recordValue is read before these checks, so it must be non-null.
        if (field.type != ZCFieldType.IMAGE || displayValue == null || displayValue.isEmpty() || !field.isAnnotate
            || !isNetworkAvailable || report == null) {
            return
        }
        try {
            var subFormField: String? = null
            // A sub-form image also sends its sub-form field name.
            if (field.baseForm!!.baseSubFormField != null) {
                subFormField = field.baseForm!!.baseSubFormField!!.fieldName
            }
            val downUrl = FormAPI.V1.getAnnotateJson(recordId, field.recordValue!!.timeStamp, report.appOwner, report.appLinkName, report.componentLinkName,
                field.fieldName, subFormField, report.getZCApp())
            val url = URL(
                ZCURL.getURLString(
                    downUrl
                )
            )
            val urlConnection = url.openConnection() as HttpURLConnection

            // With OAuth, an access-token header is set. Otherwise a portal user's auth token is
            // sent when a portal id is set and a user exists. Else no Authorization header is set
            // before the URL's own headers.
            if (ZOHOCreator.oAuthImplementationEnabled) {
                val accessToken = ZOHOCreator.zcoAuthHelper!!.getAccessToken()
                urlConnection.setRequestProperty("Authorization", "Zoho-oauthtoken $accessToken")
            }
            else if (ZOHOCreator.portalID != 0L && ZOHOCreator.getZohoUser(true) != null) {
                val user = ZOHOCreator.getZohoUser(true)
                urlConnection.setRequestProperty("Authorization", user!!.authToken)
            }
            // Headers from the URL pair are set last and replace an Authorization value set above
            // if they name it.
            if (downUrl.headers != null) {
                for (header in downUrl.headers!!) {
                    urlConnection.setRequestProperty(header.key, header.value)
                }
            }
            val `in` = BufferedInputStream(urlConnection.inputStream)
            val reader = BufferedReader(InputStreamReader(`in`))
            val result = StringBuilder()
            // Lines are joined without separators, so a multi-line body loses its line breaks.
            var line = reader.readLine()
            while (line != null) {
                result.append(line)
                line = reader.readLine()
            }
            var jsonString = result.toString()
            // An empty JSON object is stored as empty text, for both arguments.
            if (jsonString == "{}") {
                jsonString = ""
            }
            field.recordValue!!.setAnnotateJson(jsonString, jsonString)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    @JvmStatic
    fun checkFileUploadComplete(form: ZCForm) {
        // Signals only when no uploader threads remain and a submit is waiting; otherwise the call
        // does nothing.
        // The condition must be signalled while holding its lock, or signal throws
        // IllegalMonitorStateException; the checks run under it too, so a submit that is about to
        // wait cannot miss the signal.
        lockForFileUploadThread.withLock {
            if (form.fileUploaderThreadPool.size == 0 && isSubmitWaiting) {
                fileuploadCondition.signal()
                // Only one waiter is woken, and the flag goes back to false, so the next call does
                // nothing until a submit waits again. Only the pool of the form passed in is
                // checked.
                isSubmitWaiting = false
            }
        }
    }
    
    /**
     * Runs after every property initializer above and replaces the lock and its condition with a
     * new matched pair, so fileuploadCondition belongs to the lock that the submits and
     * checkFileUploadComplete take.
     */
    init {
        lockForFileUploadThread = ReentrantLock()
        fileuploadCondition = lockForFileUploadThread.newCondition()
    }


    /**
     * Asks the server for the result of a payment by invoice number and payment URL; all four
     * arguments must be non-null. An empty response, or a result that cannot be parsed, throws a
     * ZCException with code 2.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getPaymentCallbackResponse(
        appOwner: String?,
        appLinkName: String?,
        invoiceNumber: String?,
        paymentURL: String?
    ): ZCActionResult {
        val urlPair = FormAPI.V2.getPaymentCallbackURL(appOwner!!, appLinkName!!, invoiceNumber!!, paymentURL!!)

        val responseStr = NetworkUtil.postURLUsingGETMethod(urlPair, "Payment Callback URL")

        // A null response is treated like an empty one.
        if (responseStr != null && responseStr.isNotEmpty()) {
            val actionResultObj = JSONParserKt.parsePaymentCallbackResponse(responseStr)
            if (actionResultObj != null) {
                return actionResultObj
            } else {
                val res = ZOHOCreator.resourceString.getString("an_error_has_occured")
                val zcException = ZCException(res, 2, "Payment Callback ZCActionResult object is null")
                zcException.setApiDetails("C5 Payments", urlPair.zcApi)
                throw zcException
            }
        } else {
            val res = ZOHOCreator.resourceString.getString("an_error_has_occured")
            val zcException = ZCException(res, 2, "Payment Callback response is empty")
            zcException.setApiDetails("C5 Payments", urlPair.zcApi)
            throw zcException
        }
    }

    /**
     * Builds the download URL of an AR asset file. A sub-form field is addressed as subform.field
     * on the form holding the sub-form, with that form's lookup-chain parameters.
     */
    fun arAssetFileDownloadURL(field: ZCField, filepath: String): URLPair {
        val baseForm: ZCForm
        val formLinkName: String?
        val fieldName: String
        if (field.isSubformField) {
            baseForm = field.baseForm!!.baseSubFormField!!.baseForm!!
            formLinkName = field.baseForm!!.baseSubFormField!!.baseForm!!.componentLinkName
            fieldName = field.baseForm!!.baseSubFormField!!.fieldName + "." + field.fieldName
        } else {
            baseForm = field.baseForm!!
            formLinkName = field.baseForm!!.componentLinkName
            fieldName = field.fieldName
        }
        val extraParams = ZOHOCreatorNew.getRelatedParamsForFormV2(baseForm, baseForm.baseLookupField)
        return FormAPI.V2.arAssetFileDownloadApi(baseForm.appLinkName, baseForm.appOwner, formLinkName, fieldName, baseForm.formType, filepath,extraParams, baseForm.getZCApp())
    }

    /**
     * Loads the AR sets listed on a field; a null or empty id list returns null without a request.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun loadARSet(field: ZCField): ArrayList<ARSet>? {
        val arSet = field.arSetIDs?: return null
        if (arSet.size == 0){
            return null
        }
        val baseForm: ZCForm
        val fieldName: String
        val formLinkName: String?
        if (field.isSubformField) {
            baseForm = field.baseForm!!.baseSubFormField!!.baseForm!!
            formLinkName = field.baseForm!!.baseSubFormField!!.baseForm!!.componentLinkName
            fieldName = field.baseForm!!.baseSubFormField!!.fieldName + "." + field.fieldName
        } else {
            baseForm = field.baseForm!!
            formLinkName = field.baseForm!!.componentLinkName
            fieldName = field.fieldName
        }
        val extraParams = ZOHOCreatorNew.getRelatedParamsForFormV2(baseForm, baseForm.baseLookupField)
        val urlPair = FormAPI.V2.arSetApi(baseForm.appLinkName, baseForm.appOwner, formLinkName, fieldName, baseForm.formType, arSet, extraParams,baseForm.getZCApp())
        val response = NetworkUtil.postURLUsingGETMethod(urlPair, "ARset api")
        return JSONParserNew.parseARSets(response)
    }

    /**
     * Same addressing as arAssetFileDownloadURL, for the marker files of the given AR sets.
     */
    fun getARMarkersDownloadUrl(field: ZCField, arSetIds: List<String>): URLPair {
        val baseForm: ZCForm
        val fieldName: String
        val formLinkName: String?
        if (field.isSubformField) {
            baseForm = field.baseForm!!.baseSubFormField!!.baseForm!!
            formLinkName = field.baseForm!!.baseSubFormField!!.baseForm!!.componentLinkName
            fieldName = field.baseForm!!.baseSubFormField!!.fieldName + "." + field.fieldName
        } else {
            baseForm = field.baseForm!!
            formLinkName = field.baseForm!!.componentLinkName
            fieldName = field.fieldName
        }
        val extraParams = ZOHOCreatorNew.getRelatedParamsForFormV2(baseForm, baseForm.baseLookupField)
        return FormAPI.V2.getARMarkersDownloadUrl(baseForm.getZCApp(), baseForm.appOwner, baseForm.appLinkName, formLinkName, fieldName, baseForm.formType, arSetIds, extraParams)
    }


    /**
     * A null or blank path gives null. Otherwise the addressing JSON names module forms, owner,
     * app, form, field and environment. For a sub-form field, only the sub-form field name is
     * sent, without the inner field name, unlike the AR methods above.
     */
    fun getStratusDownloadUrlForARModel(arField: ZCField, filepath: String?): URLPair? {
        return if (filepath.isNullOrBlank()) null
        else {
            val reportable: ZCComponent
            val addtionalDataString: String
            val formLinkName: String?
            val fieldName: String
            if (arField.isSubformField) {
                reportable = arField.baseForm!!.baseSubFormField!!.baseForm!!
                formLinkName = arField.baseForm!!.baseSubFormField!!.baseForm!!.componentLinkName
                fieldName = arField.baseForm!!.baseSubFormField!!.fieldName
            } else {
                reportable = arField.baseForm!!
                formLinkName = arField.baseForm!!.componentLinkName
                fieldName = arField.fieldName
            }
            val jsonObj = JSONObject()
            jsonObj.put("module", "forms")
            jsonObj.put("sharedBy", reportable.appOwner)
            jsonObj.put("applinkname", reportable.appLinkName)
            jsonObj.put("formlinkname", formLinkName)
            jsonObj.put("fieldlinkname", fieldName)
            jsonObj.put("environment", APIHeaderConstants.ZCEnvironmentValues.getValue(reportable.getZCApp().currentEnvironment))
            addtionalDataString = jsonObj.toString()
            ZCURLNew.getStratusDownloadUrlForARModel(filepath, addtionalDataString)
        }

    }
}
