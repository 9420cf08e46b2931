/*
 * Keeps forms and reports usable without a network: it records which forms and reports are stored,
 * names the tables and files they are stored under, and turns stored rows back into records and
 * choices. Nearly every method goes through requireHelper and returns empty, false or nothing when
 * no records database is set; storeRecordsOffline throws instead. A report is saved by calling
 * storeRecordsOffline batch after batch, the first batch creating the table, and is read back by
 * readAndSetRecordsFormDB or the kanban reader, which share rowsToRecords. dbSyncStatus is one
 * value for the whole process, so setDBSyncStatus must run for a form before getDBSyncStatus is
 * read for it, or the previous form's status comes back.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCKanbanColumn
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.constants.APIHeaderConstants
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Forms and reports kept on the device. The rows themselves live in the app's records database
 * (ZOHOCreator.recordDBHelper); this object decides what is kept and turns rows back into records.
 *
 * Rows of offline form entries carry a sync status: "1" waiting to be sent, "2" waiting while a
 * bulk submission runs, and "3" failed to send (the records database counts them so).
 */
object ZCOfflineUtil {

    /**
     * Starts as the ordinary waiting status and afterwards holds whatever the last setDBSyncStatus
     * call chose, whichever form that was.
     */
    private var dbSyncStatus = "1"

    /**
     * Entries made while a bulk submission runs are kept apart from the ordinary offline entries.
     */
    @JvmStatic
    fun setDBSyncStatus(form: ZCForm) {
        // Both conditions must hold for "2": a form that allows bulk submit, set while no bulk run
        // is going, gets "1" like any other form.
        dbSyncStatus = if (form.isAllowBulkSubmit && ZOHOCreatorFormUtil.isBulkSubmissionRunning) "2" else "1"
    }

    @JvmStatic
    fun getDBSyncStatus(): String {
        return dbSyncStatus
    }

    /**
     * Fixed, unlike the waiting status; getAllOfflinedRecords compares each row's SYNC_STATUS with
     * it to flag entries that failed to send.
     */
    @JvmStatic
    fun getFailedDBSyncStatus(): String {
        return "3"
    }

    /**
     * Whether any of the form's scripts needs the server: the on-load script or a field's
     * on-user-input script. Such a form cannot be filled in fully offline.
     */
    @JvmStatic
    fun checkFormHasDeluge(form: ZCForm): Boolean {
        // The on-load script alone decides it, so the fields are not looked at.
        if (form.hasOnLoad()) {
            return true
        }
        // any stops at the first field that needs the server; a subform is searched by recursion
        // under the same rules, and a field without a subform adds nothing.
        return form.fields.any { field ->
            field.isHasOnUserInput || field.isHasOnUserInputForFormula || (field.subForm?.let { checkFormHasDeluge(it) } ?: false)
        }
    }

    /**
     * Offline rows keep dates as milliseconds; they are shown in the report's format and time zone.
     * A value that is not a number is shown as it is.
     */
    @JvmStatic
    fun convertLongtoDateString(value: String, dateFormat: String, timeZone: String): String {
        // The format is used as given, so the result has no time part.
        return formatMillis(value, dateFormat, timeZone)
    }

    @JvmStatic
    fun convertLongTimetoDateTimeString(value: String, dateFormat: String, timeZone: String): String {
        // Appends a 24-hour time with seconds, so dd-MMM-yyyy becomes dd-MMM-yyyy HH:mm:ss.
        return formatMillis(value, "$dateFormat HH:mm:ss", timeZone)
    }

    private fun formatMillis(value: String, format: String, timeZone: String): String {
        // An empty or already formatted value does not parse as a Long and is returned unchanged
        // instead of failing.
        val millis = value.toLongOrNull() ?: return value
        // A new formatter on each call, since SimpleDateFormat keeps state and is not thread-safe;
        // the default locale chooses month and day names.
        val formatter = SimpleDateFormat(format, Locale.getDefault())
        // TimeZone.getTimeZone gives GMT for an ID it does not know, so a bad zone shifts the
        // shown time instead of throwing.
        formatter.timeZone = TimeZone.getTimeZone(timeZone)
        return formatter.format(Date(millis))
    }

    /**
     * May be null; callers take that as nothing stored.
     */
    private fun requireHelper() = ZOHOCreator.recordDBHelper

    /**
     * Forgets the entries made offline in a form and its offline table.
     */
    @JvmStatic
    fun deleteComponentAndEntries(appLinkName: String, appOwner: String, componentLinkName: String) {
        val helper = requireHelper() ?: return
        // App link name, owner and form joined by underscores; the entries table adds the zc_
        // prefix below.
        val tableName = appLinkName + "_" + appOwner + "_" + componentLinkName
        // The ids from the call with true and the call with false are joined, so entries of both
        // groups are deleted.
        for (recordId in helper.getOfflineEntriesRecIdList(tableName, true) + helper.getOfflineEntriesRecIdList(tableName, false)) {
            // Each entry leaves both the form's own table and offline_action, whatever its sync
            // status, so failed and waiting entries go too.
            helper.deleteValueFromOfflineSubmissionsTableWithoutCheckingStatus("zc_$tableName", recordId)
            helper.deleteValueFromOfflineSubmissionsTableWithoutCheckingStatus("offline_action", recordId)
        }
    }

    /**
     * Drops a form kept offline: its stored meta, its lookup tables and its offline setup.
     */
    @JvmStatic
    fun deleteOfflineForm(component: ZCComponent) {
        // The meta file is deleted before the database check, so it goes even when no records
        // database is set.
        getFormMetaFile(component.appOwner, component.appLinkName, component.componentLinkName).delete()
        val helper = requireHelper() ?: return
        helper.removeOfflineLookupTables(component.componentLinkName, "", component.componentLinkName)
        // Marks the form as not stored (false) under the app's current environment, in the value
        // ZCEnvironmentValues maps it to.
        helper.updateComponentOfflineStoringInfo(component.appLinkName, component.appOwner,
            APIHeaderConstants.ZCEnvironmentValues.getValue(component.getZCApp().currentEnvironment), component.componentLinkName, false)
        helper.removeFromOfflineSetupTable(component.getZCApp(), component)
    }

    @JvmStatic
    fun removeSavedZCView(component: ZCComponent) {
        // A report that was never saved has no table name, so only its setup row is removed.
        val tableName = getSavedViewTableName(component)
        if (!tableName.isNullOrEmpty()) {
            removeDownloadedZCView(tableName)
        }
        requireHelper()?.removeFromOfflineSetupTable(component.getZCApp(), component)
    }

    @JvmStatic
    fun removeDownloadedZCView(tableName: String) {
        // Drops the whole table; the setup row is left to removeSavedZCView.
        requireHelper()?.dropTable(tableName)
    }

    /**
     * The table a report downloaded for offline use is kept in; null when it is not kept.
     */
    @JvmStatic
    fun getSavedViewTableName(component: ZCComponent): String? {
        // An empty name from the database becomes null, so a report that is not kept always reads
        // as null here.
        return requireHelper()?.getSavedViewTableName(component.appLinkName, component.appOwner, component.componentLinkName)?.ifEmpty { null }
    }

    /** The report's answer that its offline save keeps beside its table: the report opens from it with no network. */
    internal fun getSavedReportFile(tableName: String?) = File(ZOHOCreator.filesDir + "/" + tableName + ".json")

    /**
     * The table of the report's last fetched records, kept so the report opens at once next time.
     */
    @JvmStatic
    fun getSavedViewTableNameForCache(component: ZCComponent): String? {
        // Unlike getSavedViewTableName, an empty name is returned as it is, which is why callers
        // check isNullOrEmpty.
        return requireHelper()?.getSavedViewTableNameForCache(component.appLinkName, component.appOwner, component.componentLinkName)
    }

    @JvmStatic
    fun isLookupTableAvailable(form: ZCForm, field: ZCField): Boolean {
        val helper = requireHelper() ?: return false
        // The lookup table's name comes from the form and field; false when no database is set.
        return helper.isTableAvailable(helper.getTableNameForLookUpField(form, field))
    }

    @JvmStatic
    fun isPaddingInCachedReport(component: ZCComponent): Boolean {
        // Without a cache table there is nothing to check, so the answer is false.
        val tableName = getSavedViewTableNameForCache(component)
        if (tableName.isNullOrEmpty()) {
            return false
        }
        return requireHelper()?.isPaddingInCachedReport(tableName) ?: false
    }

    @JvmStatic
    fun isZCViewSavedOffline(report: ZCComponent): Boolean {
        val tableName = getSavedViewTableName(report)
        // A table name alone is not enough: the download must have completed, so a report stopped
        // halfway does not count as saved.
        return !tableName.isNullOrEmpty() && requireHelper()?.isDownloadCompletedForView(tableName) == true
    }

    /**
     * A report opens from its cache only when the app allows caching and records were cached.
     */
    @JvmStatic
    fun shouldLoadFromCache(component: ZCComponent): Boolean {
        // The app's setting is checked first, so a cache left from when caching was allowed is
        // ignored.
        if (!component.getZCApp().isCachingAllowed) {
            return false
        }
        val tableName = getSavedViewTableNameForCache(component)
        // An empty cache table counts as no cache; with no database the count is taken as 0.
        return !tableName.isNullOrEmpty() && (requireHelper()?.getRowsCount(tableName) ?: 0) > 0
    }

    /**
     * The offline entries with the given ids from a form's offline table, as records of the form's
     * fields.
     */
    @JvmStatic
    fun getAllOfflinedRecords(recordIds: List<String>, tableName: String, fields: List<ZCField>, form: ZCForm): MutableList<ZCRecord> {
        val helper = requireHelper() ?: return ArrayList()
        val records = ArrayList<ZCRecord>()
        for (recordId in recordIds) {
            // Ids are read one by one; an id with no row is skipped, so the result can be shorter
            // than recordIds while keeping their order.
            val row = helper.readValueFromTableWithRecId("zc_$tableName", recordId)
            if (row.isEmpty()) {
                continue
            }
            // Values follow the order of fields, not of the row; a column the row lacks becomes an
            // empty value.
            val values = fields.map { field -> getRecordValueForOfflineValue(row[field.fieldName] ?: "", form, field) }
            val record = ZCRecord(recordId, values)
            // True only for rows marked failed ("3"); rows still waiting read as false.
            record.syncStatus = row["SYNC_STATUS"] == getFailedDBSyncStatus()
            records.add(record)
        }
        return records
    }

    /**
     * A stored value as the field holds it: choice keys become the field's choices.
     */
    @JvmStatic
    fun getRecordValueForOfflineValue(value: String, form: ZCForm, field: ZCField): ZCRecordValue {
        val recordValue = ZCRecordValue(field, "")
        val previous = field.recordValue
        // setFieldValue writes into field.recordValue, so a fresh value is swapped in for the
        // parse.
        field.recordValue = recordValue
        // The field's current choices are copied in first, so the new value starts with the same
        // choices as the field.
        previous?.let { recordValue.addChoices(it.choices) }
        JSONParserNew.setFieldValue(field, value)
        // A field that had no value keeps the new one; otherwise the earlier value is put back,
        // leaving the field as it was.
        field.recordValue = previous ?: recordValue
        return recordValue
    }

    /**
     * The report's records kept in its offline (or cache) table: all of them, which the report
     * counts as its total.
     */
    @JvmStatic
    fun readAndSetRecordsFormDB(component: ZCComponent, report: ZCReport, useCachedView: Boolean): List<ZCRecord> {
        val helper = requireHelper() ?: return emptyList()
        // useCachedView picks the cache table over the stored offline one; with no name the list
        // is empty.
        val tableName = (if (useCachedView) getSavedViewTableNameForCache(component) else component.offlineStoredTableName) ?: return emptyList()
        val columnNames = report.columns.map { it.fieldName }
        // Offset 0 with Int.MAX_VALUE as the limit, so every row is read at once.
        val rows = helper.readValueFromTable(report, columnNames, tableName, "", 0, Int.MAX_VALUE) ?: return emptyList()
        // The total is the number of records read, since no server count is used here.
        return rowsToRecords(rows, report).also { report.totalNoOfRecords = it.size }
    }

    /**
     * Rows come keyed by record id, each holding the values by the column's position.
     */
    private fun rowsToRecords(rows: HashMap<String, HashMap<Int, String>>, report: ZCReport): List<ZCRecord> {
        val records = ArrayList<ZCRecord>()
        // Rows come from a HashMap, so records come in no set order.
        for ((recordId, row) in rows) {
            val values = report.columns.mapIndexed { index, column ->
                val recordValue = ZCRecordValue(column, "")
                // Unlike getRecordValueForOfflineValue, the column's value is replaced and not
                // restored, so afterwards each column holds the last record's value.
                column.recordValue = recordValue
                val cell = row[index] ?: ""
                // Choice cells hold JSON text and are parsed first: a stored
                // {"ID":"1","display_value":"Open"} goes in as a JSONObject, a multi choice as a
                // JSONArray; other cells and empty cells go in as strings.
                JSONParserNew.setFieldValue(column, if (ZCFieldType.isChoiceField(column.type) && cell.isNotEmpty()) JSONTokener(cell).nextValue() else cell)
                recordValue
            }
            records.add(ZCRecord(recordId, values))
        }
        return records
    }

    @JvmStatic
    fun readAndSetKanbanRecordsFromDb(report: ZCReport, columns: List<ZCKanbanColumn>, isLoadMore: Boolean, isRefresh: Boolean) {
        val helper = requireHelper() ?: return
        val tableName = report.offlineStoredTableName ?: return
        val columnNames = report.columns.map { it.fieldName }
        for (kanbanColumn in columns) {
            // Load more continues each column after the records it already holds; otherwise the
            // column is emptied and read from 0.
            val offset = if (isLoadMore) kanbanColumn.records.size else 0
            if (!isLoadMore) {
                kanbanColumn.records.clear()
            }
            // A column with no rows is skipped and keeps its records and isLastReached.
            val rows = helper.readValueFromTable(report, columnNames, tableName, "", kanbanColumn, offset, 50) ?: continue
            val records = rowsToRecords(rows, report)
            kanbanColumn.records.addAll(records)
            // Pages are 50 records, so a short page ends the column: 50 held plus 12 read marks it
            // last reached, while a full 50 allows another load.
            kanbanColumn.isLastReached = records.size < 50
        }
    }

    /**
     * Lookup choices downloaded for offline use; each row holds "key" and "value".
     */
    @JvmStatic
    fun readAndSetLookUpChoicesFromDB(form: ZCForm?, field: ZCField): List<ZCChoice> {
        val helper = requireHelper() ?: return emptyList()
        if (form == null) {
            return emptyList()
        }
        val rows = helper.readValueFromLookUpTable(form, field, 0)
        // Rows are ordered by the map's keys before becoming choices; a missing key or value
        // becomes an empty string.
        val choices = rows.toSortedMap().values.map { ZCChoice(it["key"] ?: "", it["value"] ?: "") }
        // Only a field that already has a record value receives the choices; all of them are read
        // at once, so no further pages are asked for.
        field.recordValue?.let { recordValue ->
            recordValue.clearChoices()
            recordValue.addChoices(choices)
            recordValue.isLastReachedForChoices = true
        }
        return choices
    }

    @JvmStatic
    fun readAndSetLookUpChoicesFromDBNew(form: ZCForm?, field: ZCField, recordValue: ZCRecordValue, appLinkName: String): List<ZCChoice> {
        val helper = requireHelper() ?: return emptyList()
        if (form == null) {
            return emptyList()
        }
        val rows = helper.readValueFromOfflineLookup(form, field, form.componentLinkName, form.appOwner)
        val search = recordValue.searchString
        // The search text is matched anywhere in the shown value, ignoring case; an empty search
        // keeps every choice.
        val choices = rows.toSortedMap().values.map { ZCChoice(it["key"] ?: "", it["value"] ?: "") }
            .filter { search.isEmpty() || it.value.contains(search, ignoreCase = true) }
        // Set true because the whole lookup table is read in one go.
        recordValue.isLastReachedForChoices = true
        return choices
    }

    /**
     * Fetches one batch of the report's records and writes them to the offline table; the report
     * with the batch is returned so the caller can go on from where it ended.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun storeRecordsOffline(
        application: ZCApplication, component: ZCComponent, currentReport: ZCReport?, startIndex: Int, maxLimit: Int,
        totalRecordsCount: Int, tableName: String, isFirstBatch: Boolean, addToBatchList: Boolean, requiredRecordsLimit: Int,
        isOfflineSyncRequired: Boolean
    ): ZCReport {
        // Unlike the readers, this throws when no records database is set, since a save cannot go
        // on without one.
        val helper = ZOHOCreator.recordDBHelper ?: throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "No records database")
        // requiredRecordsLimit caps the batch only when positive: 30 with a max of 100 fetches 30,
        // while 0 fetches 100.
        val limit = if (requiredRecordsLimit > 0) minOf(requiredRecordsLimit, maxLimit) else maxLimit
        // the offline save counts its start index from 1, the records call from 0
        val report = ZOHOCreatorReportUtil.fetchReport(component, true, false, startIndex - 1, limit, ArrayList(),
            if (isFirstBatch) getSavedReportFile(tableName) else null)
        // Only the first batch gets the saved report file, creates the table from the fetched
        // columns and records the view's details, so later batches need it to have run.
        if (isFirstBatch) {
            helper.createTable(tableName, report, report.columns)
            helper.insertViewDetails(tableName, report, application)
        }
        // Each row is inserted with the previous record's id, the first row with an empty id.
        var previousRecordId = ""
        for (record in report.records) {
            val values = HashMap<String, String>()
            for (value in record.getValues()) {
                // Choice fields are stored as JSON through getShownChoices, which rowsToRecords
                // parses back; other fields keep their plain value.
                values[value.field.fieldName] = if (ZCFieldType.isChoiceField(value.field.type)) getShownChoices(value) else value.value
            }
            helper.insertValuesIntoTable(tableName, values, record.recordId, previousRecordId)
            previousRecordId = record.recordId
        }
        // The batch joins the caller's report only when asked.
        if (currentReport != null && addToBatchList) {
            currentReport.addRecords(report.records)
        }
        // The caller loops until the last batch, which it reads on the report it holds.
        currentReport?.isLastReached = report.isLastReached
        // The caller's report when given, otherwise the fetched batch itself.
        return currentReport ?: report
    }

    /**
     * A choice field's value as the records' answer gives a lookup, each key with the text it is
     * shown by ({"ID", "display_value"}, a list of them for a multi choice): read back as records.
     */
    private fun getShownChoices(value: ZCRecordValue): String {
        // The multi-choice list is used when not empty; otherwise the single choice, and no choice
        // at all gives an empty list.
        val choices = value.choiceValues.ifEmpty { listOfNotNull(value.choiceValue) }.map { JSONObject().put("ID", it.key).put("display_value", it.value) }
        // A multi choice always gives an array, "[]" when empty; a single choice gives its one
        // object, or an empty string when there is none.
        return if (ZCFieldType.isMultiChoiceField(value.field.type)) JSONArray(choices).toString() else choices.firstOrNull()?.toString() ?: ""
    }

    /**
     * Keeps the form's meta for offline use: the answer goes to the form's meta file and the form
     * is marked as stored in the records database.
     */
    @JvmStatic
    fun updateComponentStoredInformationForOffline(
        application: ZCApplication, component: ZCComponent, isHavingOfflineInfo: Boolean, formResponse: String?,
        parsedForm: ZCForm?, fetchStartTime: Long, isMetaChanged: Boolean, sectionLinkName: String?
    ) {
        // The file is written only when a response is given and the meta changed, so an unchanged
        // meta keeps its file.
        if (formResponse != null && isMetaChanged) {
            ZOHOCreator.writeResponseToFile(formResponse, getFormMetaFile(component.appOwner, component.appLinkName, component.componentLinkName))
        }
        // The file write above happens even when no database is set.
        val helper = requireHelper() ?: return
        val environment = APIHeaderConstants.ZCEnvironmentValues.getValue(application.currentEnvironment)
        helper.updateComponentOfflineStoringInfo(component.appLinkName, component.appOwner, environment, component.componentLinkName, isHavingOfflineInfo)
        // fetchStartTime is kept as the form's last synced time.
        helper.updateFormLastSyncedTime(component.appLinkName, component.appOwner, environment, component.componentLinkName, fetchStartTime)
        // the tables the form's offline save writes its entries (and its subforms' rows) to
        if (parsedForm != null) {
            helper.createTableForOfflineSubmissions(parsedForm, false, parsedForm)
            // Each subform gets its own table, flagged true and built with the parent form.
            parsedForm.fields.mapNotNull { it.subForm }.forEach { helper.createTableForOfflineSubmissions(it, true, parsedForm) }
        }
    }

    /**
     * The file the form loaders read a form's meta from when offline.
     */
    private fun getFormMetaFile(appOwner: String, appLinkName: String, formLinkName: String): File {
        // Same app link name, owner and form order as the offline table name, plus _meta.json, so
        // a form's meta file and table are named alike.
        return File(ZOHOCreator.filesDir + "/" + appLinkName + "_" + appOwner + "_" + formLinkName + "_meta.json")
    }
}
