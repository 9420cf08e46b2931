/*
 * Models a report and manages its paging. reloadRecords and the calendar loaders replace the held
 * records, groups, total and end flag with those of a freshly fetched report. loadMore instead
 * appends the page that starts at the number of records already held. Kanban columns and
 * related-record blocks load through their own ZOHOCreatorReportUtil calls, which work on this
 * report and its columns. The search and filter screens edit copies made by getCopiedColumns and
 * getCopiedFiltersList, so the live lists stay as they are until the edits apply, and the
 * companion builds the menu actions, adding each fixed-id entry only once per menu.
 */
package com.zoho.creator.framework.model.components.report

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import java.util.Calendar

/**
 * A report (list, calendar, kanban, map ...) with its columns, filters, actions and the records
 * fetched so far. Records come a page at a time; isLastReached tells that none are left. Grouped
 * reports also hold the records by group. Many properties can also be read and set through
 * get/is/set functions, as callers use both forms.
 */
class ZCReport : ZCBaseReport {

    /**
     * Without a sequence number the base report is given -1; the other constructors differ only in
     * storing a query string or passing a sequence number through.
     */
    constructor(zcApp: ZCApplication, type: ZCComponentType, componentName: String, componentLinkName: String) :
            super(zcApp, type, componentName, componentLinkName, -1)

    constructor(zcApp: ZCApplication, type: ZCComponentType, componentName: String, componentLinkName: String, queryString: String?) :
            super(zcApp, type, componentName, componentLinkName, -1) {
        this.queryString = queryString
    }

    constructor(zcApp: ZCApplication, type: ZCComponentType, componentName: String, componentLinkName: String, sequenceNumber: Int) :
            super(zcApp, type, componentName, componentLinkName, sequenceNumber)

    // Columns and records

    private val columnList = ArrayList<ZCColumn>()
    /**
     * These private lists are the only stores of columns, records, groups and filters; callers
     * read them through the read-only properties and change them only through the add, set, clear
     * and fetch methods here.
     */
    private val recordList = ArrayList<ZCRecord>()
    private val groupList = ArrayList<ZCGroup>()
    private val filterList = ArrayList<ZCFilter>()

    /**
     * The getter is renamed because a Kotlin property named columns would compile to a
     * getColumns() with the same JVM signature as the explicit function further down, and the two
     * could not coexist; the other renamed accessors exist for the same reason.
     */
    @get:JvmName("columnsProp")
    val columns: List<ZCColumn>
        get() = columnList

    @get:JvmName("recordsProp")
    val records: List<ZCRecord>
        get() = recordList

    @get:JvmName("groupsProp")
    val groups: List<ZCGroup>
        get() = groupList

    val filters: List<ZCFilter>
        get() = filterList

    @get:JvmName("customFiltersProp")
    var customFilters: List<ZCCustomFilter> = ArrayList()

    /** The custom filter the records are fetched with; null for the report's own records. */
    @set:JvmName("selectedCustomFilterProp")
    var selectedCustomFilter: ZCCustomFilter? = null

    /**
     * isGrouped and isEmptyGrouped are both derived from whether this list is empty, so replacing
     * it, as setOfflineGroupByColumns does, switches the report between grouped and ungrouped
     * display.
     */
    @get:JvmName("groupByColumnsProp")
    var groupByColumns: List<ZCColumn> = ArrayList()
    @get:JvmName("sortByColumnsProp")
    var sortByColumns: List<ZCColumn> = ArrayList()
    @get:JvmName("recordListingColumnsProp")
    @set:JvmName("recordListingColumnsProp")
    var recordListingColumns: List<ZCField>? = null

    /** Columns and filters being edited on the search and filter screens, before they apply. */
    val zcColumnsTemp: MutableList<ZCColumn> = ArrayList()
    @get:JvmName("zcFiltersTempProp")
    val zcFiltersTemp: MutableList<ZCFilter> = ArrayList()
    var filtersAddedBoolean = false

    /**
     * Both accessors are renamed because the property's default isLastReached() and
     * setLastReached() would clash with the explicit functions of those names. clearRecords resets
     * the flag to false, and each fetch copies it from the fetched report.
     */
    @get:JvmName("isLastReachedProp")
    @set:JvmName("isLastReachedProp")
    var isLastReached = false
    var baseFormLinkName = ""
    var primaryLinkName = ""
    @get:JvmName("dateFormatProp")
    var dateFormat = "dd-MMM-yyyy"
    @get:JvmName("zcExceptionProp")
    var zcException: ZCException? = null

    /** 1 list, 2 grid (other values come from the server). */
    var reportType = 1

    // Permissions
    var isAddAllowed = false
    /**
     * Only the setter is renamed, as setEditAllowed is declared explicitly while no explicit
     * isEditAllowed() exists; isDeleteAllowed and isReadOnlyComments follow the same rule.
     */
    @set:JvmName("isEditAllowedProp")
    var isEditAllowed = false
    var isBulkEditAllowed = false
    @set:JvmName("isDeleteAllowedProp")
    var isDeleteAllowed = false
    var isDuplicateAllowed = false
    var isExportAllowed = false
    var isPrintAllowed = false
    var isCommentsEnabled = false
    @set:JvmName("isReadOnlyCommentsProp")
    var isReadOnlyComments = false
    var isAggregateSummaryEnabled = false
    var isPageNumberEnabled = false

    // Actions
    var headerMenuAction: ZCRecordAction? = null

    /** The menu of each record, when the records do not bring their own. */
    var recordMenuAction: ZCRecordAction? = null
    /**
     * addExtraRecordActionsForOffline creates an empty menu here when it is still null, so after
     * that call it is never null.
     */
    @get:JvmName("navigationMenuActionProp")
    var navigationMenuAction: ZCRecordAction? = null
    var navigationMenuActionInSummary: ZCRecordAction? = null
    var customActions: List<ZCAction> = ArrayList()
    var isRecordMenuActionsForQuickViewPresent = false

    /**
     * A read-only view of isRecordMenuActionsForQuickViewPresent; the two never differ.
     */
    @get:JvmName("isRecordMenuActionsForQuickViewAvailableProp")
    val isRecordMenuActionsForQuickViewAvailable: Boolean
        get() = isRecordMenuActionsForQuickViewPresent

    // Layouts
    /** The action a tap on a record of the quick view runs: its first block's on-tap action. */
    val quickViewOnTapRecordAction: ZCRecordAction?
        get() = quickViewDatablocksList.firstOrNull()?.datablockActionsMap?.get(1)
    /**
     * Only the first datablock matters for quickViewOnTapRecordAction, which reads its action
     * under key 1 and gives null when the list is empty or the key is absent.
     */
    @get:JvmName("quickViewDatablocksListProp")
    var quickViewDatablocksList: List<ZCDatablock> = ArrayList()
    var detailViewDatablocksList: List<ZCDatablock> = ArrayList()
    var zcTabs: List<ZCTab> = ArrayList()
    @get:JvmName("isLayoutsTagFoundProp")
    var isLayoutsTagFound = false
    var customLayout = false
    /**
     * Read and written only through getCustomLayoutXML and setCustomLayoutXML; it starts as an
     * empty string.
     */
    private var customLayoutXML = ""
    @get:JvmName("isPaddingProp")
    var isPadding = false
    var isCustomRecordSummary = false
    var isPrintTemplate = false

    // Export
    var defaultExportOrientation: String? = null
    var defaultExportPaperSize: String? = null
    var defaultExportMargin = -1

    // Offline
    @get:JvmName("isShowingOfflineViewProp")
    @set:JvmName("isShowingOfflineViewProp")
    var isShowingOfflineView = false
    /** Set when the report shows the records found by a search across the application. */
    var isGlobalSearchResultView = false

    /**
     * Another name for isShowingOfflineView, with no backing field of its own. Its accessors are
     * renamed because the default setter would collide with the explicitly declared
     * setShowingOfflineView.
     */
    var showingOfflineView: Boolean
        @JvmName("showingOfflineViewProp") get() = isShowingOfflineView
        @JvmName("showingOfflineViewProp") set(value) {
            isShowingOfflineView = value
        }
    var userViewingOfflineView = false
    private var offlineGroupByColumns: List<ZCColumn>? = null

    // Calendar
    /** 5 month, 6 week, 7 day (or timeline) view. */
    var calendarReportType = 5
    var isCalenderDayView = false
    var calendarInstance: Calendar? = null
    var defaultViewType: String? = null
    var weekStartsOnValue = 0
    @set:JvmName("calendarReportGroupPositionProp")
    var calendarReportGroupPosition = -1
    var startDateField: ZCField? = null
    var endDateField: ZCField? = null

    /** The month (0 for January) and year of the records held. */
    var recordsMonthYear: ZCPair<Int, Int>? = null
    var groupedListLinkNames: List<String> = ArrayList()

    // Kanban
    var kanbanColumns: MutableList<ZCKanbanColumn> = ArrayList()

    /** The column shown. */
    var currentKanbanColumn: ZCKanbanColumn? = null

    /** The link name of the field a kanban report's columns are the values of. */
    var kanbanGroupByField: String? = null

    /**
     * Gives the first column whose key matches, so with duplicate keys the later columns are never
     * found; null when none matches.
     */
    fun getKanbanColumnWithKey(key: String): ZCKanbanColumn? {
        return kanbanColumns.firstOrNull { it.kanbanColumnKey == key }
    }

    /** Whether each kanban column shows how many records it holds. */
    var isKanbanColumnRecordCountEnabled = false

    /** The columns a record was dragged from and dropped on, while the move is saved. */
    var fromKanbanColumnForUpdate: ZCKanbanColumn? = null
    var toKanbanColumnForUpdate: ZCKanbanColumn? = null

    // Map
    private var isRecInSpecificLocOfMap = false

    /** Whether only the records at the report's latitude and longitude (a picked marker) are shown. */
    val isGetRecInSpecificLocOFMap: Boolean
        get() = isRecInSpecificLocOfMap

    // Related records shown in a block of another report's record
    var baseReportForRelatedDataBlockCase: ZCReport? = null
    @get:JvmName("baseRecordIdForRelatedDataBlockCaseProp")
    var baseRecordIdForRelatedDataBlockCase: String? = null
    var parentDataBlockObjectForRelatedDataBlockCase: ZCDatablock? = null
    @get:JvmName("baseLookupFieldProp")
    var baseLookupField: ZCField? = null

    /**
     * A report counts as grouped as soon as one group-by column is set, whatever groups were
     * fetched.
     */
    @get:JvmName("isGroupedProp")
    val isGrouped: Boolean
        get() = groupByColumns.isNotEmpty()

    /** Not grouped: the records stand in one group without header (as a calendar's do). */
    @get:JvmName("isEmptyGroupedProp")
    val isEmptyGrouped: Boolean
        get() = !isGrouped

    /**
     * Every field passed must actually be a ZCColumn. Any other ZCField makes the cast throw
     * ClassCastException, leaving the columns before it already added.
     */
    fun addColumns(columns: List<ZCField>) {
        for (column in columns) {
            columnList.add(column as ZCColumn)
        }
    }

    /** The column of the given field link name, or null. */
    fun getColumn(fieldName: String): ZCColumn? {
        // A linear search that gives the first column with that field name, or null when none has
        // it.
        return columnList.firstOrNull { it.fieldName == fieldName }
    }

    /** Copies of the filters, for the filter screen to change before they apply. */
    fun getCopiedFiltersList(): List<ZCFilter> {
        // The loaded values are copied; the values picked before they loaded stay shared, as
        // applying a filter drops them from the report's filter by identity.
        return filterList.map { filter ->
            ZCFilter(filter.filterLinkName, filter.filterName, filter.isLookupField).also { copy ->
                copy.addMoreValues(filter.values.map { value -> ZCFilterValue(value.value, value.displayValue).also { it.isSelected = value.isSelected } })
                copy.preselectedValuesNotLoaded.addAll(filter.preselectedValuesNotLoaded)
                copy.isSaturated = filter.isSaturated
            }
        }
    }

    /**
     * Copies of the columns, for the search screen to change before its conditions apply: the
     * field, its search condition and its sub columns (copied in turn) are copied, the values and
     * choices the columns hold are shared.
     */
    fun getCopiedColumns(columns: List<ZCColumn>): List<ZCColumn> {
        // Top-level copies get no parent; copyColumn then points each copied sub column at its new
        // parent.
        return columns.map { copyColumn(it, null) }
    }

    /**
     * Builds one column copy and, recursively, copies of its sub columns. The copied tree has the
     * same shape as the original, and none of its parent links point into the original tree.
     */
    private fun copyColumn(column: ZCColumn, parent: ZCColumn?): ZCColumn {
        val copy = ZCColumn(column.fieldName, column.type, column.displayName)
        copy.condition = column.condition?.let { condition ->
            when {
                // For operator 58 the condition is rebuilt from its start and end values, with a
                // null start or end becoming an empty string.
                condition.operator == 58 -> ZCCondition(condition.startValueForBetweenOperator ?: "", condition.endValueForBetween ?: "", condition.operator)
                // A condition holding a values list is rebuilt from that list, and the last branch
                // covers a single value, with null turned into an empty string. A column without a
                // condition keeps a null condition.
                condition.values.isNotEmpty() -> ZCCondition(condition.values, condition.operator)
                else -> ZCCondition(condition.getValue() ?: "", condition.operator)
            }
        }
        copy.displayFormat = column.displayFormat
        copy.searchFieldType = column.searchFieldType
        copy.sortValue = column.sortValue
        copy.isInQuickView = column.isInQuickView
        copy.isInDetailView = column.isInDetailView
        copy.isEncryptedField = column.isEncryptedField
        // The time format is carried through the column's get and set functions rather than
        // through a property.
        copy.setTimeFormat(column.getTimeFormat())
        copy.recordValue = column.recordValue
        copy.baseView = column.baseView
        copy.isLookup = column.isLookup
        copy.parentZCColumn = parent
        // The recursion depth follows the nesting of sub columns, and each child copy is attached
        // to this copy, not to the original column.
        column.subColumns.forEach { copy.subColumns.add(copyColumn(it, copy)) }
        return copy
    }

    /**
     * Appends without checking for duplicates, so adding the same filters twice lists them twice.
     */
    fun addFilters(filters: List<ZCFilter>) {
        filterList.addAll(filters)
    }

    /**
     * Appends to the records held without clearing or deduplicating; takeRecordsFrom is the path
     * that replaces them.
     */
    fun addRecords(records: List<ZCRecord>) {
        recordList.addAll(records)
    }

    /**
     * Leaves the report ready for a fresh first page. With no records held, the next loadMore asks
     * from index 0, which fetchReport routes to the full report fetch.
     */
    fun clearRecords() {
        recordList.clear()
        groupList.clear()
        isLastReached = false
        // counted again with the criteria the records are fetched with next
        totalNoOfRecords = -1
    }

    fun setGroups(groups: List<ZCGroup>) {
        groupList.clear()
        groupList.addAll(groups)
    }

    /** The record with the given id among those fetched, or null. */
    fun getRecord(recordId: String): ZCRecord? {
        // Searches only the records fetched so far, so a record on a page not yet loaded gives
        // null.
        return recordList.firstOrNull { it.recordId == recordId }
    }

    fun getCustomLayoutXML(): String {
        return customLayoutXML
    }

    fun setCustomLayoutXML(customLayoutXML: String) {
        this.customLayoutXML = customLayoutXML
    }

    fun setisPadding(isPadding: Boolean) {
        this.isPadding = isPadding
    }

    /**
     * This also replaces groupByColumns, so isGrouped follows the offline grouping at once.
     */
    fun setOfflineGroupByColumns(columns: List<ZCColumn>) {
        offlineGroupByColumns = columns
        groupByColumns = columns
    }

    fun setRecInSpecificLocOFMap(isRecInSpecificLocOfMap: Boolean) {
        this.isRecInSpecificLocOfMap = isRecInSpecificLocOfMap
    }

    /** The list screen of a bulk action shows the same records with check boxes. */
    fun isBulkActionScreen(): Boolean {
        return false
    }

    /** The custom action (with its criteria) behind an action of a record's menu. */
    fun getRelatedCustomActionForAction(action: ZCAction): ZCAction? {
        // The -1 check keeps actions that carry no custom action id from being paired with one
        // another.
        return customActions.firstOrNull { it.customActionId == action.customActionId && it.customActionId != -1L }
    }

    /** The application of a subform's report shown in a block, when it is another application. */
    fun getSubformZCApplicationObject(appLinkName: String?): ZCApplication {
        val zcApp = getZCApp()
        // A null or matching link name reuses this report's application object. Any other name
        // gets a new ZCApplication on each call, built with the same owner.
        if (appLinkName == null || appLinkName == zcApp.appLinkName) {
            return zcApp
        }
        return ZCApplication(zcApp.appOwner, appLinkName, appLinkName, false, null)
    }

    /**
     * Turns an app-specific menu action into its opposite once done: saving offline into removing,
     * enabling notifications into disabling, and back.
     */
    fun changeAppSpecificZCAction(action: ZCAction) {
        // Applying it twice restores the original type; other action types are left unchanged.
        when (action.type) {
            ZCActionType.SAVE_OFFLINE -> action.setActionType(ZCActionType.REMOVE_OFFLINE)
            ZCActionType.REMOVE_OFFLINE -> action.setActionType(ZCActionType.SAVE_OFFLINE)
            ZCActionType.ENABLE_PUSH_NOTIFICATION -> action.setActionType(ZCActionType.DISABLE_PUSH_NOTIFICATION)
            ZCActionType.DISABLE_PUSH_NOTIFICATION -> action.setActionType(ZCActionType.ENABLE_PUSH_NOTIFICATION)
            else -> {
            }
        }
    }

    /** A report read from offline storage offers going back online from its menu. */
    fun addExtraRecordActionsForOffline() {
        // The menu is created on first use and stored, so later calls add to the same menu.
        val menu = navigationMenuAction ?: ZCRecordAction(ArrayList()).also { navigationMenuAction = it }
        // The id check makes repeated calls add the go-online action only once.
        if (menu.actions.none { it.id == GO_ONLINE_ACTION_ID }) {
            menu.addAction(ZCAction(ZCActionType.GO_ONLINE, "Go online", GO_ONLINE_ACTION_ID))
        }
    }

    // Fetching records. Each fetch asks ZOHOCreatorReportUtil.getReportNew for the report anew
    // and takes the records from it.

    /** The report's records from startIndex (the first page for -1). */
    private suspend fun fetchReport(isNetworkAvailable: Boolean, isFromCache: Boolean, zcComponent: ZCComponent, startIndex: Int, criteriaParams: ArrayList<Any?>?): ZCReport {
        // Without criteria given, the search, filters and sort applied on this report are kept;
        // a map report is searched around the centre and radius it holds now.
        val criteria = criteriaParams ?: ArrayList<Any?>().also {
            // Criteria are built here only when the caller passed none. loadCalendarRecords passes
            // its own list, so neither these criteria nor the map parameters are added a second
            // time.
            ZOHOCreatorReportUtil.addCriteriaParamsForRecordsFetch(this, false, it)
            if (type == ZCComponentType.MAP) it.addAll(ZOHOCreatorReportUtil.getMapParams(this))
        }
        // Only a positive start index takes the paged fetch, which gets just the
        // BasicNameValuePair entries of the criteria. Both 0 and -1 go to getReportNew, so
        // loadMore on an empty report fetches the first page.
        if (startIndex > 0) {
            return ZOHOCreatorReportUtil.fetchReport(zcComponent, isNetworkAvailable, isFromCache, startIndex,
                ZOHOCreatorReportUtil.RECORDS_PAGE_SIZE, criteria.filterIsInstance<BasicNameValuePair>())
        }
        // The result is cast to ZCReport, so getReportNew must return one for this component or
        // the cast throws.
        return ZOHOCreatorReportUtil.getReportNew(isNetworkAvailable, zcComponent, -1, isFromCache, criteria) as ZCReport
    }

    /**
     * Replaces the records, groups, end flag and total together, so the four always describe the
     * same fetch.
     */
    private fun takeRecordsFrom(fetched: ZCReport) {
        recordList.clear()
        recordList.addAll(fetched.records)
        groupList.clear()
        groupList.addAll(fetched.groups)
        isLastReached = fetched.isLastReached
        totalNoOfRecords = fetched.totalNoOfRecords
    }

    /**
     * The first page of records, fetched again; the records held are left as they are, the
     * groups, the total and whether the last record is reached become the page's.
     */
    suspend fun getReloadRecords(isNetworkAvailable: Boolean, isFromCache: Boolean, zcComponent: ZCComponent): List<ZCRecord> {
        val fetched = fetchReport(isNetworkAvailable, isFromCache, zcComponent, -1, null)
        // Unlike reloadRecords, this leaves the held records as they are. Only the groups, end
        // flag and total come from the fetch, and the caller gets the fresh records to use as it
        // wishes.
        setGroups(fetched.groups)
        isLastReached = fetched.isLastReached
        totalNoOfRecords = fetched.totalNoOfRecords
        return fetched.records
    }

    /**
     * Fetches the records again in place of those held: the first page, or for a recordCount over
     * it as many pages as hold that many records.
     */
    suspend fun reloadRecords(isNetworkAvailable: Boolean, isFromCache: Boolean, zcComponent: ZCComponent, recordCount: Int = -1) {
        // Starts from the first page. With the default recordCount of -1 the loop below never
        // runs, since the size is never below -1.
        takeRecordsFrom(fetchReport(isNetworkAvailable, isFromCache, zcComponent, -1, null))
        // Example: if each page brings 50 records and recordCount is 120, the loop fetches twice
        // more and stops at 150 records. It also stops as soon as the server says the last record
        // is reached.
        while (!isLastReached && recordList.size < recordCount) {
            // An empty page ends the loop, which could otherwise repeat for ever if the end flag
            // never turned true.
            if (loadMore(isNetworkAvailable, isFromCache, zcComponent).isEmpty()) {
                break
            }
        }
    }

    /** Fetches the page of records after those held, adds it to them and returns it. */
    suspend fun loadMore(isNetworkAvailable: Boolean, isFromCache: Boolean, zcComponent: ZCComponent): List<ZCRecord> {
        // The start index is the number of records held, so every page begins right after them.
        // The total is not updated here.
        val fetched = fetchReport(isNetworkAvailable, isFromCache, zcComponent, recordList.size, null)
        recordList.addAll(fetched.records)
        isLastReached = fetched.isLastReached
        // A page that brings no groups keeps the earlier groups.
        if (fetched.groups.isNotEmpty()) {
            groupList.clear()
            groupList.addAll(fetched.groups)
        }
        return fetched.records
    }

    /** Fetches the records of a month (0 for January) of a calendar report. */
    suspend fun loadCalendarRecords(month: Int, year: Int, isNetworkAvailable: Boolean, zcComponent: ZCComponent, isFromCache: Boolean) {
        // The month is sent one higher than given, so 0 goes out as 1 and 11 as 12. The report's
        // own search and filter criteria are then added to the same list.
        val criteriaParams = arrayListOf<Any?>(BasicNameValuePair("month", (month + 1).toString()), BasicNameValuePair("year", year.toString()))
        ZOHOCreatorReportUtil.addCriteriaParamsForRecordsFetch(this, false, criteriaParams)
        takeRecordsFrom(fetchReport(isNetworkAvailable, isFromCache, zcComponent, -1, criteriaParams))
        // Set only after the fetch returns, so a failed fetch leaves in place the month and year
        // of the records still held.
        recordsMonthYear = ZCPair(month, year)
    }

    /** As loadCalendarRecords, for the list form of a calendar report. */
    suspend fun loadCalendarRecordsList(month: Int, year: Int, isFromCache: Boolean, zcComponent: ZCComponent, isNetworkAvailable: Boolean) {
        loadCalendarRecords(month, year, isNetworkAvailable, zcComponent, isFromCache)
    }

    /** Fetches the records of both columns of a drag and drop again, after the move is saved. */
    suspend fun refreshKanbanColumnRecordsAfterDragAndDrop(fromColumn: ZCKanbanColumn?, toColumn: ZCKanbanColumn?, isNetworkAvailable: Boolean, isFromCache: Boolean, zcComponent: ZCComponent) {
        // A drop onto the same column resets and reloads it only once, and a null column is
        // skipped. Both columns are then loaded in a single call.
        val columns = listOfNotNull(fromColumn, toColumn).distinct()
        for (column in columns) {
            column.resetObjects()
        }
        ZOHOCreatorReportUtil.loadMoreKanbanColumns(zcComponent, this, columns, isNetworkAvailable, isFromCache)
    }

    suspend fun loadMoreKanbanColumnRecords(zcComponent: ZCComponent, kanbanColumn: ZCKanbanColumn, isNetworkAvailable: Boolean, isFromCache: Boolean) {
        ZOHOCreatorReportUtil.loadMoreKanbanColumns(zcComponent, this, listOf(kanbanColumn), isNetworkAvailable, isFromCache)
    }

    /** Fetches the related records of baseRecordId shown in datablock again and adds those not held yet. */
    suspend fun loadMoreRelatedViewRecords(baseReport: ZCReport, datablock: ZCDatablock, baseRecordId: String, isNetworkAvailable: Boolean): List<ZCRecord> {
        // The whole related-record list is fetched again and filtered against the ids already
        // held, so only records not held yet are added and returned.
        val fetched = ZOHOCreatorReportUtil.getReportForRelatedDatablock(baseReport, datablock.viewID, baseRecordId, datablock.identifier, isNetworkAvailable) as ZCReport
        val heldIds = recordList.map { it.recordId }.toHashSet()
        val newRecords = fetched.records.filter { !heldIds.contains(it.recordId) }
        recordList.addAll(newRecords)
        // If the fetch brings no record that isn't already held, loading stops as though the last
        // record were reached, even when the fetched report says otherwise.
        isLastReached = newRecords.isEmpty() || fetched.isLastReached
        return newRecords
    }


    /**
     * The explicit get, set and is functions below hand the properties above to Java callers; the
     * renamed property accessors leave these names free.
     */
    fun getGroups(): List<ZCGroup> {
        return groups
    }

    fun getRecords(): List<ZCRecord> {
        return records
    }

    fun getColumns(): List<ZCColumn> {
        return columns
    }

    fun getCustomFilters(): List<ZCCustomFilter> {
        return customFilters
    }

    fun getGroupByColumns(): List<ZCColumn> {
        return groupByColumns
    }

    fun getSortByColumns(): List<ZCColumn> {
        return sortByColumns
    }

    fun getQuickViewDatablocksList(): List<ZCDatablock> {
        return quickViewDatablocksList
    }

    fun getRecordListingColumns(): List<ZCField>? {
        return recordListingColumns
    }

    fun setRecordListingColumns(recordListingColumns: List<ZCField>?) {
        this.recordListingColumns = recordListingColumns
    }

    fun setSelectedCustomFilter(selectedCustomFilter: ZCCustomFilter?) {
        this.selectedCustomFilter = selectedCustomFilter
    }

    fun setCalendarReportGroupPosition(calendarReportGroupPosition: Int) {
        this.calendarReportGroupPosition = calendarReportGroupPosition
    }

    fun setDeleteAllowed(isDeleteAllowed: Boolean) {
        this.isDeleteAllowed = isDeleteAllowed
    }

    fun setEditAllowed(isEditAllowed: Boolean) {
        this.isEditAllowed = isEditAllowed
    }

    fun isLastReached(): Boolean {
        return isLastReached
    }

    fun setLastReached(isLastReached: Boolean) {
        this.isLastReached = isLastReached
    }

    fun isEmptyGrouped(): Boolean {
        return isEmptyGrouped
    }

    fun isGrouped(): Boolean {
        return isGrouped
    }

    fun isLayoutsTagFound(): Boolean {
        return isLayoutsTagFound
    }

    fun isPadding(): Boolean {
        return isPadding
    }

    fun setReadOnlyComments(isReadOnlyComments: Boolean) {
        this.isReadOnlyComments = isReadOnlyComments
    }

    fun isRecordMenuActionsForQuickViewAvailable(): Boolean {
        return isRecordMenuActionsForQuickViewAvailable
    }

    fun isShowingOfflineView(): Boolean {
        return isShowingOfflineView
    }

    fun setShowingOfflineView(isShowingOfflineView: Boolean) {
        this.isShowingOfflineView = isShowingOfflineView
    }

    fun getNavigationMenuAction(): ZCRecordAction? {
        return navigationMenuAction
    }

    fun getZcException(): ZCException? {
        return zcException
    }

    fun getZcFiltersTemp(): MutableList<ZCFilter> {
        return zcFiltersTemp
    }

    fun getBaseLookupField(): ZCField? {
        return baseLookupField
    }

    fun getBaseRecordIdForRelatedDataBlockCase(): String? {
        return baseRecordIdForRelatedDataBlockCase
    }

    fun getDateFormat(): String {
        return dateFormat
    }

    companion object {
        /**
         * These ids let the menu builders recognise an action already added, so each is added to a
         * menu only once; GO_ONLINE_ACTION_ID does the same for addExtraRecordActionsForOffline.
         */
        const val SAVE_OFFLINE_ACTION_ID = "1234567890"
        const val PUSH_NOTIFICATION_ACTION_ID = "78900000000105"
        private const val GO_ONLINE_ACTION_ID = "78900000000106"

        /**
         * Whether a page embedding the report (zcHtmlTag) allows the action; without a tag every
         * action is allowed. isBulk asks for the bulk form of delete and duplicate.
         */
        @JvmStatic
        @JvmOverloads
        fun canAddZCAction(zcHtmlTag: ZCHtmlTag?, actionType: ZCActionType, isBulk: Boolean = false): Boolean {
            // A report not embedded in a page allows every action.
            if (zcHtmlTag == null) {
                return true
            }
            // Types not listed here are allowed whatever the tag says. Delete and duplicate read
            // the bulk flag when isBulk is set, and the three export types share one flag.
            return when (actionType) {
                ZCActionType.SEARCH -> zcHtmlTag.isSearchAllowed
                ZCActionType.FILTER -> zcHtmlTag.isAutoFilterAllowed
                ZCActionType.CUSTOM_FILTER -> zcHtmlTag.isCustomFilterAllowed
                ZCActionType.GROUP_BY -> zcHtmlTag.isGroupByAllowed
                ZCActionType.SORT -> zcHtmlTag.isSortAllowed
                ZCActionType.ADD -> zcHtmlTag.isAddRecordAllowed
                ZCActionType.EDIT -> zcHtmlTag.isEditRecordAllowed
                ZCActionType.BULK_EDIT -> zcHtmlTag.isBulkEditAllowed
                ZCActionType.DELETE -> if (isBulk) zcHtmlTag.isBulkDeleteAllowed else zcHtmlTag.isDeleteRecordAllowed
                ZCActionType.DUPLICATE -> if (isBulk) zcHtmlTag.isBulkDuplicateAllowed else zcHtmlTag.isDuplicateRecordAllowed
                ZCActionType.EXPORT, ZCActionType.EXPORT_WHOLE_REPORT, ZCActionType.EXPORT_SELECTED_RECORD -> zcHtmlTag.isRecordExportAllowed
                ZCActionType.PRINT -> zcHtmlTag.isPrintAllowed
                else -> true
            }
        }

        /**
         * Adds the menu actions of the mobile app to a report's menu: turning notifications on or
         * off, and saving the report offline or removing it when offline use is wanted.
         */
        @JvmStatic
        fun addMobileSpecificActions(report: ZCReport, menu: ZCRecordAction, isMobile: Boolean, isOfflineActionRequired: Boolean) {
            // Outside the mobile app nothing is added.
            if (!isMobile) {
                return
            }
            if (menu.actions.none { it.id == PUSH_NOTIFICATION_ACTION_ID }) {
                // The action offered is the opposite of the current state, so with notifications
                // enabled the menu offers to disable them; changeAppSpecificZCAction flips it once
                // done.
                val type = if (report.isNotificationEnabled) ZCActionType.DISABLE_PUSH_NOTIFICATION else ZCActionType.ENABLE_PUSH_NOTIFICATION
                menu.addAction(ZCAction(type, "Notifications", PUSH_NOTIFICATION_ACTION_ID))
            }
            // The offline entry needs three things: the caller asks for it, the application
            // supports offline use, and no such entry is on the menu yet.
            if (isOfflineActionRequired && report.getZCApp().isOfflineSupported && menu.actions.none { it.id == SAVE_OFFLINE_ACTION_ID }) {
                // A report already saved offline is offered removal; any other report is offered
                // saving.
                val type = if (ZCOfflineUtil.isZCViewSavedOffline(report)) ZCActionType.REMOVE_OFFLINE else ZCActionType.SAVE_OFFLINE
                menu.addAction(ZCAction(type, "Offline", SAVE_OFFLINE_ACTION_ID))
            }
        }
    }
}
