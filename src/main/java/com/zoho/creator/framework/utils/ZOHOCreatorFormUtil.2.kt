package com.zoho.creator.framework.utils

import com.opencsv.CSVReader
import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.network.NetworkUtil
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.text.ParseException
import java.text.SimpleDateFormat

object ZOHOCreatorFormUtil {

    @JvmStatic
    fun isV2FormMeta(formMeta: String?): Boolean {
        // A v2 meta payload is recognised only by its leading JSON text, so any other whitespace
        // or key order counts as not v2.
        return formMeta != null && formMeta.startsWith("{\"code\":3000")
    }

    @JvmStatic
    @Throws(ZCException::class)
    fun createHashTableForLookupOffline(appLinkName: String, appOwnerName: String, formLinkName: String) {
        val helper = ZOHOCreator.getRecordDBHelper()!!
        val tableName = helper.getTableNameForLookupHashTable(appLinkName, appOwnerName, formLinkName)
        helper.createHashTableForOfflineFormLookupTables(tableName)
    }

    @JvmStatic
    @Throws(ZCException::class)
    fun removeOfflineLookupTables(appLinkName: String, appOwner: String, componentLinkName: String) {
        val helper = ZOHOCreator.getRecordDBHelper()!!
        helper.removeOfflineLookupTables(appLinkName, appOwner, componentLinkName)
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun fetchOfflineLookupChoices(
        appLinkName: String, appOwnerName: String, formLinkName: String, lookupField: ZCField, criteriaStartIndex: Int, limit: Int
    ): Int {
        var fieldName = ""
        fieldName = if (lookupField.isSubformField) {
            // A subform field is addressed as subformFieldName.fieldName in the download request.
            lookupField.baseForm!!.baseSubFormField!!.fieldName + "." + lookupField.fieldName
        } else {
            lookupField.fieldName
        }
        val urlDetails = FormAPI.V2.offlineLookupChoiceDownloadURL(appLinkName, formLinkName, appOwnerName, fieldName, 1, criteriaStartIndex, limit)
        ZCURL.getEncodedURLString(urlDetails)

        // Dots from the subform prefix become underscores so the name is usable inside the file
        // name.
        fieldName = fieldName.replace('.', '_')
        val offlineChoiceFile = File(ZOHOCreator.getFilesDir().toString() + "/" + formLinkName + "_" + appOwnerName + "_" + formLinkName + "_" + fieldName + ".csv")
        val fileOutputStream = FileOutputStream(offlineChoiceFile)
        try {
            NetworkUtil.downloadFile(urlDetails, fileOutputStream, null)
        } catch (zce: ZCException) {
            // Without network, go on with whatever the file already holds.
            if (!zce.isNetworkUnAvailableException) {
                throw zce
            }
        }

        ZOHOCreator.getRecordDBHelper()

        var csvReader: CSVReader? = null
        var bufferedReader: BufferedReader? = null
        var hashMap = HashMap<Int, String>()
        return try {
            bufferedReader = BufferedReader(FileReader(offlineChoiceFile.absolutePath))
            csvReader = CSVReader(bufferedReader)
            // The first CSV row is the header: its column names become the table columns and fix
            // which positions hold dates.
            var row = csvReader.readNext()?.toMutableList()
            if (row != null) {
                // Calling Create table for offline lookup choice table.
                hashMap = createOfflineLookupTable(appLinkName, appOwnerName, formLinkName, lookupField, row)
            }
            // Rows after the header are data; downloadedCount counts only these, so a header-only
            // file returns 0.
            row = csvReader.readNext()?.toMutableList()
            var downloadedCount = 0
            while (row != null) {
                insertIntoLookupOfflineChoice(appLinkName, appOwnerName, formLinkName, lookupField, row, hashMap)
                row = csvReader.readNext()?.toMutableList()
                downloadedCount++
            }
            csvReader.close()
            downloadedCount
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            if (bufferedReader != null) {
                bufferedReader!!.close()
            }
            csvReader?.close()
            // The CSV is deleted whatever happens, so each call starts from a fresh download.
            offlineChoiceFile.delete()
        }
    }

    @JvmStatic
    @Synchronized
    @Throws(ZCException::class)
    suspend fun lookupOffline(appLinkName: String, appOwnerName: String, formLinkName: String, lookupField: ZCField) {
        var fetchedChoices = fetchOfflineLookupChoices(appLinkName, appOwnerName, formLinkName, lookupField, 0, 10000)
        val recordDBHelper = ZOHOCreator.getRecordDBHelper()!!
        val tableName = recordDBHelper.getTableNameForOfflineLookupTable(formLinkName, lookupField, appLinkName, appOwnerName)
        try {
            // A full page of choices means more may be left to fetch.
            while (fetchedChoices == 10000) {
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
        val recordDBHelper = ZOHOCreator.getRecordDBHelper()!!
        val tableName = recordDBHelper.getTableNameForOfflineLookupTable(formLinkName, lookupField, appLinkName, appOwnerName)

        for (valueIndex in 0 until values.size) {
            var value = values[valueIndex]
            // Only columns created as DATE are converted; an empty date string is stored unchanged
            // instead of being parsed.
            if (tableSchema.containsKey(valueIndex) && tableSchema[valueIndex] == "DATE") {
                // For a subform field the date format comes from the form that owns the subform,
                // not from the subform itself.
                val dateFormat = if (lookupField.isSubformField) {
                    lookupField.baseForm!!.baseSubFormField!!.baseForm!!.dateFormat
                } else {
                    lookupField.baseForm!!.dateFormat
                }
                // A date is stored as epoch milliseconds, which fits the real column made for it.
                // A value that does not match the form's date format throws ParseException.
                value = if (value.length > 0) SimpleDateFormat(dateFormat).parse(value).time.toString() else value
            }
            values[valueIndex] = value
        }
        recordDBHelper.insertIntoLookupOfflineChoice(tableName, values)
    }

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
            // The key column is the primary key, so a repeated key in the download makes that
            // insert fail.
            if (column == "key") {
                eachColumn = "zclookup_" + column + " text PRIMARY KEY"
                temporaryMap[columnIndex] = "TEXT"
            } else if (column == "value") {
                eachColumn = "zclookup_" + column + " text"
                temporaryMap[columnIndex] = "TEXT"
            } else {
                // A column that is neither key nor value and has no known criteria type gets no
                // definition and no schema entry, while its separator is still added.
                val fieldTypeValue = lookupField.lookupCriteriaFieldTypes.get(column)
                if (fieldTypeValue != null) {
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

            // Columns are joined with ", " and no trailing separator after the last one.
            if (columnIndex != columnNames.size - 1) {
                eachColumn = eachColumn + ", "
            }

            columns = columns + eachColumn
        }
        val recordDBHelper = ZOHOCreator.getRecordDBHelper()!!
        recordDBHelper.createTableForLookupOfflineChoice(recordDBHelper.getTableNameForOfflineLookupTable(formLinkName, lookupField, appLinkName, appOwnerName), columns, recordDBHelper.getTableNameForLookupHashTable(appLinkName, appOwnerName, formLinkName))

        return temporaryMap
    }

}
