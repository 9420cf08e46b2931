/*
 * Loads reports and runs the report-level calls that need more than a URL. The central path is
 * fetchReport. It either reads the offline copy (the saved answer file plus the records table) or
 * sends the viewrecords request with query-string, criteria, map and paging parameters.
 * parseReport then turns the JSON into columns, filters, custom actions, layout, records, type
 * details and groups, and finally gives the report and its records their action menus. The public
 * getReport variants differ only in the criteria and paging they pass, and getReportNew also
 * stores its result as ZOHOCreator.currentView. The comment, aggregate, file, export and kanban
 * helpers build pairs through ReportAPI.V2 or ZCURLNew and read the success JSON; the only state
 * kept here is currentBulkEditRecords.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.ReportAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ExportConfig
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCBaseReport
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCColumnAggregateData
import com.zoho.creator.framework.model.components.report.ZCDatablock
import com.zoho.creator.framework.model.components.report.ZCFilePreviewInfo
import com.zoho.creator.framework.model.components.report.ZCFilter
import com.zoho.creator.framework.model.components.report.ZCFilterValue
import com.zoho.creator.framework.model.components.report.ZCGroup
import com.zoho.creator.framework.model.components.report.ZCKanbanColumn
import com.zoho.creator.framework.model.components.report.ZCPivotReport
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordAction
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.conversation.ZCComment
import com.zoho.creator.framework.model.conversation.ZCCommentContent
import com.zoho.creator.framework.model.conversation.ZCCommentsUrlParams
import com.zoho.creator.framework.model.conversation.ZCUser
import com.zoho.creator.framework.network.NetworkUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Report fetching and the report calls that are not plain URL builders. A report comes from the
 * viewrecords call: its description, columns, layout and a page of records in one answer; reports
 * kept offline are read from the records database instead.
 */
object ZOHOCreatorReportUtil {

    /**
     * The record count requested when the caller gives none, and the page step used by
     * getReportWithAllRecords, related blocks and kanban loading.
     */
    internal const val RECORDS_PAGE_SIZE = 50

    /**
     * The report a file or related block belongs to, with the record of that report.
     */
    class BaseReportPair(val report: ZCReport, val recordId: String?)

    /**
     * The records picked for a bulk edit of the current report; cleared when the report changes.
     */
    var currentBulkEditRecords: List<ZCRecord>? = null

    /**
     * Adds the given parameters, replacing any of the same name already in the list.
     */
    @JvmStatic
    fun addAdditionalParamsToURL(params: MutableList<BasicNameValuePair>, additionalParams: List<BasicNameValuePair>?) {
        if (additionalParams == null) {
            return
        }
        for (param in additionalParams) {
            // Removing before adding lets the later value win: params [a=1, b=2] with additional
            // [a=3] give [b=2, a=3]. removeAll drops every earlier pair with that name, not only
            // the first.
            params.removeAll { it.name == param.name }
            params.add(param)
        }
    }

    /**
     * A file of a record reached through a lookup belongs to the looked-up report: the request
     * names the record it was reached from.
     */
    @JvmStatic
    fun getNewAdditionalParamsForReport(recordId: String?, field: ZCField): List<BasicNameValuePair>? {
        // Returns null, so callers add nothing, for a field with no baseView or whose baseView has
        // neither a lookup field nor a related-block base report.
        val baseView = field.baseView ?: return null
        if (baseView.baseLookupField == null && baseView.baseReportForRelatedDataBlockCase == null) {
            return null
        }
        val params = ArrayList<BasicNameValuePair>()
        // The pair is added even when recordId is null.
        params.add(BasicNameValuePair("relatedRecId", recordId))
        return params
    }

    @JvmStatic
    fun getBaseRecordId(recordId: String, field: ZCField): String? {
        // Without a baseView the given id is itself the base record; otherwise the base report
        // pair's record id is used, falling back to the given id when that is null.
        val baseView = field.baseView ?: return recordId
        return ZOHOCreator.getBaseReportFromCurrentReport(baseView).recordId ?: recordId
    }

    /**
     * The search, filter and sort choices the user made on the report, as request parameters:
     * a column's condition as "<field>_op" and "<field>" (several values joined by ";"), the
     * picked filter values as "filter_<field>", the sort as "sortBy"/"sortOrder" and the grouping
     * as "groupBy"/"groupOrder" (one entry a column). For a record count only the conditions and
     * filters matter.
     */
    @JvmStatic
    fun addCriteriaParamsForRecordsFetch(report: ZCReport, isForCount: Boolean, params: MutableList<in BasicNameValuePair>) {
        // A column with operator op and values ["a","b"] but no single value gives <field>_op=op
        // and <field>=a;b; a single value from getValue takes priority over the list.
        for (column in report.columns) {
            // Columns with no condition add nothing.
            val condition = column.condition ?: continue
            val value = condition.getValue() ?: condition.values.joinToString(";")
            params.add(BasicNameValuePair(column.fieldName + "_op", condition.operator.toString()))
            params.add(BasicNameValuePair(column.fieldName, value))
        }
        for (filter in report.filters) {
            // A filter with no selected value is skipped; two selected values x and y give
            // filter_<link>=x;y.
            val selected = filter.values.filter { it.isSelected }
            if (selected.isNotEmpty()) {
                params.add(BasicNameValuePair("filter_" + filter.filterLinkName, selected.joinToString(";") { it.value }))
            }
        }
        if (!isForCount) {
            // Only the first column with a non-zero sortValue is sent: 2 means descending, and any
            // other non-zero value ascending.
            val sortColumn = report.sortByColumns.firstOrNull { it.sortValue != 0 }
            if (sortColumn != null) {
                params.add(BasicNameValuePair("sortBy", sortColumn.fieldName))
                params.add(BasicNameValuePair("sortOrder", if (sortColumn.sortValue == 2) "desc" else "asc"))
            }
            if (report.groupByColumns.isNotEmpty()) {
                // groupBy and groupOrder match by position: columns A ascending and B descending
                // give groupBy=A,B and groupOrder=asc,desc.
                params.add(BasicNameValuePair("groupBy", report.groupByColumns.joinToString(",") { it.fieldName }))
                params.add(BasicNameValuePair("groupOrder", report.groupByColumns.joinToString(",") { if (it.sortOrderForGroupByAscending) "asc" else "desc" }))
            }
        }
    }

    /**
     * The calendar's tap menu also lets the user open the record's day in the calendar.
     */
    @JvmStatic
    fun addCalendarNavigationActions(report: ZCReport, onTap: ZCRecordAction) {
        // The edit action is added only when editing is allowed and the menu has no edit action
        // yet, so repeated calls add it once.
        if (report.isEditAllowed && onTap.actions.none { it.type == ZCActionType.EDIT }) {
            onTap.actions.add(ZCAction(ZCActionType.EDIT, "Edit", "78900000000101"))
        }
    }

    /**
     * The header menu of a report opened from a page link may hide actions the link names in its
     * zc_... parameters.
     */
    @JvmStatic
    fun updateNavigationMenuActionsWithParams(htmlTag: ZCHtmlTag?, navigationMenuActions: ZCRecordAction, type: ZCComponentType) {
        if (htmlTag == null) {
            return
        }
        // Every action the tag's parameters do not allow is removed from the list in place; a null
        // tag leaves the menu untouched.
        navigationMenuActions.actions.removeAll { !ZCReport.canAddZCAction(htmlTag, it.type) }
    }

    @JvmStatic
    fun isViewHasGroupSupportedFields(report: ZCReport): Boolean {
        // True as soon as one column's type supports grouping; a report with no columns gives
        // false.
        return report.columns.any { ZCFieldType.isGroupBySupportedField(it.type) }
    }

    @JvmStatic
    fun isViewHasSortSupportedFields(report: ZCReport): Boolean {
        // Decides whether setRecordActionAndTabsInView offers Sort in the header menu.
        return report.columns.any { ZCFieldType.isSortBySupportedField(it.type) }
    }

    /**
     * Where the report's layout gives no menus, sets the record menu the report's permissions
     * allow, on the report and each record, and the header menu.
     */
    @JvmStatic
    fun setRecordActionAndTabsInView(report: ZCReport, isOffline: Boolean, isMobile: Boolean) {
        // The order is edit, duplicate, delete, each depending on its permission; duplicate is
        // also left out when offline.
        val recordActions = ArrayList<ZCAction>()
        if (report.isEditAllowed) recordActions.add(ZCAction(ZCActionType.EDIT, "Edit", "78900000000101"))
        if (report.isDuplicateAllowed && !isOffline) recordActions.add(ZCAction(ZCActionType.DUPLICATE, "Duplicate", "78900000000102"))
        if (report.isDeleteAllowed) recordActions.add(ZCAction(ZCActionType.DELETE, "Delete", "78900000000103"))
        // A menu already set by the layout is kept; the list built from permissions is only a
        // default.
        if (report.navigationMenuAction == null) {
            report.navigationMenuAction = ZCRecordAction(recordActions)
        }
        if (report.headerMenuAction == null) {
            val headerActions = ArrayList<ZCAction>()
            // Search needs at least one column and the html tag's consent; Sort needs a sortable
            // column and the same consent.
            if (ZCReport.canAddZCAction(report.zcHtmlTag, ZCActionType.SEARCH) && report.columns.isNotEmpty()) {
                headerActions.add(ZCAction(ZCActionType.SEARCH, "Search", "78900000000201"))
            }
            if (isViewHasSortSupportedFields(report) && ZCReport.canAddZCAction(report.zcHtmlTag, ZCActionType.SORT)) {
                headerActions.add(ZCAction(ZCActionType.SORT, "Sort", "78900000000204"))
            }
            // After this, headerMenuAction is never null, though its action list can be empty.
            report.headerMenuAction = ZCRecordAction(headerActions)
        }
        // The quick view's datablock holds the record actions the layout gives: 1 tap, 2 long
        // press, 3 left swipe, 4 right swipe, 6 record menu.
        val quickViewActions = report.quickViewDatablocksList.firstOrNull()?.datablockActionsMap
        // Every record gets a menu: the layout's entry 6 if present, else the report's navigation
        // menu. When a quick-view map exists, all four gesture actions are assigned from it, so a
        // key missing from the map sets that gesture to null.
        for (record in report.records) {
            record.recordMenuAction = quickViewActions?.get(6) ?: report.navigationMenuAction
            if (quickViewActions != null) {
                record.onTapRecordAction = quickViewActions[1]
                record.onLongPressRecordAction = quickViewActions[2]
                record.onLeftSwipeRecordAction = quickViewActions[3]
                record.onRightSwipeRecordAction = quickViewActions[4]
            }
        }
    }

    /**
     * A report with actions shown only on some records (criteria set) gives each record its own
     * copy of the record menu, from which the record's hidden actions can then be dropped.
     */
    @JvmStatic
    @Throws(CloneNotSupportedException::class)
    fun setActionDisplayCriteriaToRecords(report: ZCReport, records: List<ZCRecord>) {
        // Nothing changes when there is no navigation menu or none of its actions has criteria;
        // the records then share the report's menu object.
        val menu = report.navigationMenuAction ?: return
        if (menu.actions.none { it.isCriteriaSet }) {
            return
        }
        for (record in records) {
            // One clone per record, so removing a hidden action from one record's menu does not
            // change other records or the report; clone can throw CloneNotSupportedException,
            // which the method declares.
            record.recordMenuAction = menu.clone()
        }
    }

    /**
     * The report with its first recordCount records (a page when -1) from the server, or the
     * report kept offline when there is no network or fromCache asks for it; it becomes the
     * current view. Pivot reports are shown as a web page and carry its URL.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(ZCException::class)
    suspend fun getReportNew(
        isNetworkAvailable: Boolean, component: ZCComponent, recordCount: Int, fromCache: Boolean,
        criteriaParams: ArrayList<Any?>? = null
    ): ZCBaseReport {
        // Pivot reports skip fetching: the returned object carries only the page URL and is not
        // made the current view.
        if (component.type == ZCComponentType.PIVOT_CHART || component.type == ZCComponentType.PIVOT_TABLE) {
            val pivotReport = ZCPivotReport(component.getZCApp(), component.type!!, component.componentName, component.componentLinkName, -1)
            pivotReport.urlString = getPivotReportURL(component)
            return pivotReport
        }
        val params = ArrayList<BasicNameValuePair>()
        // Only the BasicNameValuePair entries of criteriaParams are kept. A recordCount of 0 or
        // less falls back to RECORDS_PAGE_SIZE, so -1 gives limit 50 and 120 gives limit 120, and
        // the fetch always starts at index 0.
        criteriaParams?.filterIsInstance<BasicNameValuePair>()?.let { params.addAll(it) }
        // the report shown becomes the current view, as the offline records' loader makes it
        return fetchReport(component, isNetworkAvailable, fromCache, 0, if (recordCount > 0) recordCount else RECORDS_PAGE_SIZE, params)
            .also { ZOHOCreator.currentView = it }
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getReport(isNetworkAvailable: Boolean, component: ZCComponent): ZCReport {
        // The first page with no criteria; fromCache is false, so the offline copy is read only
        // when there is no network.
        return fetchReport(component, isNetworkAvailable, false, 0, RECORDS_PAGE_SIZE, ArrayList())
    }

    /**
     * The report with just the given record, as a notification or a print of one record opens it.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getReport(component: ZCComponent, isNetworkAvailable: Boolean, recordId: String?, isSingleRecord: Boolean): ZCReport {
        val params = ArrayList<BasicNameValuePair>()
        // Without a record id, or when isSingleRecord is false, no criterion is added and the
        // first page of the whole report comes back.
        if (recordId != null && isSingleRecord) {
            params.add(BasicNameValuePair("ID_op", "18"))
            params.add(BasicNameValuePair("ID", recordId))
        }
        return fetchReport(component, isNetworkAvailable, false, 0, RECORDS_PAGE_SIZE, params)
    }

    /**
     * Every record of the report, fetched a page at a time, for printing.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getReportWithAllRecords(report: ZCComponent, isNetworkAvailable: Boolean): ZCReport {
        // Later pages are added to this first report, which is the object returned.
        val firstPage = fetchReport(report, isNetworkAvailable, false, 0, RECORDS_PAGE_SIZE, ArrayList())
        var fetched = firstPage.records.size
        // Ends when a page reports the last page, when there is no network, or when a page comes
        // back empty. An offline first fetch already sets isLastReached, so offline the loop never
        // runs.
        while (!firstPage.isLastReached && isNetworkAvailable) {
            // from is the count fetched so far: after a first page of 50, the next request asks
            // for from=50 and limit=50.
            val page = fetchReport(report, true, false, fetched, RECORDS_PAGE_SIZE, ArrayList())
            if (page.records.isEmpty()) {
                break
            }
            firstPage.addRecords(page.records)
            fetched += page.records.size
            firstPage.isLastReached = page.isLastReached
        }
        return firstPage
    }

    /**
     * A related block shows the records of another report that refer to the record.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getReportForRelatedDatablock(report: ZCReport, viewId: String, recordId: String, identifier: String, isNetworkAvailable: Boolean): ZCReport? {
        // The datablock is looked up by identifier in the quick-view blocks first, then the
        // detail-view blocks; if neither has it, null is returned without any request.
        val datablock = report.quickViewDatablocksList.plus(report.detailViewDatablocksList).firstOrNull { it.identifier == identifier }
            ?: return null
        // The component is taken from the loaded section list by componentID; if it is not found,
        // a new report component is built from the datablock title and viewId.
        val component = ZOHOCreator.currentSectionList?.flatMap { it.components }?.firstOrNull { it.componentID == viewId }
            ?: ZCComponent(report.getZCApp(), ZCComponentType.REPORT, datablock.title, viewId, -1)
        val params = ArrayList<BasicNameValuePair>()
        // relatedRecId and relatedField select that report's records that point at recordId
        // through the datablock's related field.
        params.add(BasicNameValuePair("relatedRecId", recordId))
        params.add(BasicNameValuePair("relatedField", datablock.relatedFieldName))
        val relatedReport = fetchReport(component, isNetworkAvailable, false, 0, RECORDS_PAGE_SIZE, params)
        // These back links are set after the fetch. Because parseReport made the related report
        // each column's baseView, getNewAdditionalParamsForReport then adds relatedRecId for this
        // report's file fields.
        relatedReport.baseReportForRelatedDataBlockCase = report
        relatedReport.parentDataBlockObjectForRelatedDataBlockCase = datablock
        return relatedReport
    }

    /**
     * The subform's report with the one subform record, as a record summary opens it.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getReportForSubformRecord(
        rootApplication: ZCApplication, appLinkName: String, viewLinkName: String, viewComponentId: Long, recordId: String,
        isLinkedSubform: Boolean, isNetworkAvailable: Boolean, baseViewLinkName: String?, baseReport: ZCReport?,
        isInlineSubform: Boolean, baseRecordId: String?, baseAppLinkName: String?, subformField: ZCField
    ): ZCReport {
        // A subform in another application of the same owner gets a new ZCApplication for that
        // link name; otherwise the root application is reused along with its environment and demo
        // user.
        val application = if (appLinkName == rootApplication.appLinkName) rootApplication
        else ZCApplication(rootApplication.appOwner, appLinkName, appLinkName, false, null)
        val component = ZCComponent(application, ZCComponentType.REPORT, viewLinkName, viewLinkName, -1)
        component.componentID = viewComponentId.toString()
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("ID_op", "18"))
        params.add(BasicNameValuePair("ID", recordId))
        // Only a non-linked subform with a base record names the base record and view;
        // baseViewLinkName is sent even when it is null.
        if (!isLinkedSubform && baseRecordId != null) {
            params.add(BasicNameValuePair("baseRecId", baseRecordId))
            params.add(BasicNameValuePair("baseViewLinkName", baseViewLinkName))
        }
        return fetchReport(component, isNetworkAvailable, false, 0, RECORDS_PAGE_SIZE, params)
    }

    internal suspend fun fetchReport(
        component: ZCComponent, isNetworkAvailable: Boolean, fromCache: Boolean, startIndex: Int, limit: Int,
        criteriaParams: List<BasicNameValuePair>, metaFile: File? = null
    ): ZCReport {
        // A new report on every call, with the type defaulting to REPORT when the component has
        // none.
        val report = ZCReport(component.getZCApp(), component.type ?: ZCComponentType.REPORT, component.componentName, component.componentLinkName)
        report.queryString = component.queryString
        report.componentID = component.componentID
        // Map reports copy the search centre, radius and unit from the component; getMapParams
        // sends the same component values when the caller gives no latitude.
        if (component.type == ZCComponentType.MAP) {
            report.latitude = component.latitude
            report.longitude = component.longitude
            report.mapRadius = component.mapRadius
            report.distanceUnit = component.distanceUnit
        }
        // A component counts as having offline data when it is stored offline or has a cached
        // table name.
        val cachedTable = ZCOfflineUtil.getSavedViewTableNameForCache(component)
        // The offline copy is used only when there is no network or the cache is asked for, and
        // the component has offline data. Otherwise the request is sent, even when
        // isNetworkAvailable is false.
        if ((!isNetworkAvailable || fromCache) && (component.isStoredInOffline || !cachedTable.isNullOrEmpty())) {
            report.isShowingOfflineView = true
            // the report as its offline save kept it beside its table, whose rows are its records
            ZCOfflineUtil.getSavedReportFile(component.offlineStoredTableName).takeIf { it.exists() }?.let {
                parseReport(ZOHOCreator.readResponseFromFile(it), report)
                // Dropping the records of the saved answer leaves only the table's rows, so no
                // record appears twice.
                report.clearRecords()
            }
            XMLParserKt.parseOfflineRecords(component, report, fromCache)
            // its records' menu and tap, as the answer's records get them
            setRecordActionAndTabsInView(report, true, !ZOHOCreator.isTabletUser)
            // An offline report is complete, which ends the paging loop in
            // getReportWithAllRecords.
            report.isLastReached = true
            return report
        }
        val pair = ReportAPI.V2.viewURL(component.getZCApp(), component.componentLinkName)
        // Parameters are added in this order: the component's query string, the caller's criteria,
        // the map centre, then paging.
        pair.addParamsToParamList(ZOHOCreator.getQueryStringParams(component.queryString))
        pair.addParamsToParamList(criteriaParams)
        // The component's map centre is added only when the caller did not already send a
        // latitude.
        if (component.type == ZCComponentType.MAP && criteriaParams.none { it.name == "latitude" }) {
            pair.addParamsToParamList(getMapParams(component))
        }
        // from is a zero-based start index; the first page is from=0.
        pair.addParamsToParamList(listOf(BasicNameValuePair("from", startIndex.toString()), BasicNameValuePair("limit", limit.toString())))
        val response = NetworkUtil.postURLUsingGETMethod(pair, "Load Report")
        // The raw answer is written to metaFile before parsing, so the file is written even if
        // parsing then fails.
        metaFile?.let { ZOHOCreator.writeResponseToFile(response, it) }
        parseReport(response, report)
        return report
    }

    /**
     * The viewrecords answer: "report" describes the report (fields, permissions, filters, custom
     * actions, layout XML) and "records" holds the page, each record an object of field link name to
     * value, with "ID".
     */
    @Throws(ZCException::class)
    internal fun parseReport(response: String?, report: ZCReport) {
        // "report" and "fields" are required, and getJSONObject and getJSONArray throw
        // JSONException when either is missing; the other keys fall back to defaults.
        val json = JSONParserNew.getSuccessJSON(response)
        val reportJSON = json.getJSONObject("report")
        report.baseFormLinkName = reportJSON.optString("base_form")
        // A missing permissions object makes every permission false.
        val permissions = reportJSON.optJSONObject("permissions") ?: JSONObject()
        report.isAddAllowed = permissions.optBoolean("add", false)
        report.isEditAllowed = permissions.optBoolean("edit", false)
        report.isDeleteAllowed = permissions.optBoolean("delete", false)
        report.isDuplicateAllowed = permissions.optBoolean("duplicate", false)
        report.isBulkEditAllowed = permissions.optBoolean("bulk_edit", false)
        report.isExportAllowed = permissions.optBoolean("export", false)
        report.isPrintAllowed = permissions.optBoolean("print", false)
        // aggregate_summary is read from the report object, not from permissions.
        report.isAggregateSummaryEnabled = reportJSON.optBoolean("aggregate_summary", false)
        report.isCommentsEnabled = permissions.optBoolean("comments", false)
        val columns = ArrayList<ZCColumn>()
        val fields = reportJSON.getJSONArray("fields")
        for (i in 0 until fields.length()) {
            val fieldJSON = fields.getJSONObject(i)
            // link_name is required; type and display_name default to empty strings.
            val column = ZCColumn(fieldJSON.getString("link_name"), ZCFieldType.getFieldType(fieldJSON.optString("type")), fieldJSON.optString("display_name"))
            column.baseView = report
            // Columns are shown in both views unless the answer says otherwise.
            column.isInQuickView = fieldJSON.optBoolean("quick_view", true)
            column.isInDetailView = fieldJSON.optBoolean("detail_view", true)
            column.isLinkToMapEnabled = fieldJSON.optBoolean("link_to_map", false)
            // a subform's rows open their summary, read through the view the answer names
            fieldJSON.optString("subform_view").takeIf { it.isNotEmpty() }?.let {
                column.isSubformField = true
                column.lookupView = ZCReport(report.zcApp, ZCComponentType.REPORT, it, it)
            }
            columns.add(column)
        }
        report.addColumns(columns)
        // the filters come with all their values, before the layout's menu offers them
        val filters = reportJSON.optJSONArray("filters") ?: JSONArray()
        report.addFilters((0 until filters.length()).map { index ->
            val filterJSON = filters.getJSONObject(index)
            ZCFilter(filterJSON.getString("link_name"), filterJSON.optString("display_name")).apply {
                addMoreValues(JSONParserKt.parseChoices(filterJSON).map { ZCFilterValue(it.key, it.value) })
                isSaturated = true
            }
        })
        val actions = reportJSON.optJSONArray("custom_actions") ?: JSONArray()
        report.customActions = (0 until actions.length()).map { actions.getJSONObject(it) }.map {
            // id is read both as a string and as a long; a custom action without id or workflow
            // throws JSONException.
            ZCAction(ZCActionType.CUSTOM_ACTION, it.optString("display_name"), it.getString("id"), it.getLong("id")).apply { workflowLinkName = it.getString("workflow") }
        }
        val layout = reportJSON.optString("layout")
        // With no layout, the menus stay unset here and setRecordActionAndTabsInView fills them
        // from the permissions at the end.
        if (layout.isNotEmpty()) {
            XMLParserKt.parseAndSetLayoutsInView(layout, report, !ZOHOCreator.isTabletUser)
        }
        // Records are parsed after the columns, because each record takes one value per column.
        val records = parseRecords(json.optJSONArray("records"), report)
        // The raw array is passed along so that the type details can be matched to the parsed
        // records by index.
        parseTypeDetails(reportJSON, json.optJSONArray("records"), records, report)
        // a grouped report's records under the values of their group, as the answer's "groups" list them
        json.optJSONArray("groups")?.let { groups ->
            report.setGroups((0 until groups.length()).map { i ->
                val values = groups.getJSONObject(i).getJSONArray("values")
                val ids = groups.getJSONObject(i).getJSONArray("records")
                // Group record ids are matched against the records of this page, and ids not found
                // are dropped. When present, these groups replace the calendar group that
                // parseTypeDetails just set.
                ZCGroup((0 until values.length()).map { values.getString(it) }).also { group ->
                    (0 until ids.length()).mapNotNullTo(group.groupRecords) { n -> records.firstOrNull { it.recordId == ids.getString(n) } }
                }
            })
        }
        report.addRecords(records)
        // total defaults to this page's record count, and a missing has_more means this is the
        // last page.
        report.totalNoOfRecords = json.optInt("total", records.size)
        report.isLastReached = !json.optBoolean("has_more", false)
        // Menus are set after the records are added so every record gets one; criteria-based menus
        // are then cloned per record.
        setRecordActionAndTabsInView(report, false, !ZOHOCreator.isTabletUser)
        setActionDisplayCriteriaToRecords(report, report.records)
    }

    /**
     * The centre and radius a map report's records are searched around: latitude, longitude,
     * radius and its unit (1 miles, 2 kilometres).
     */
    @JvmStatic
    fun getMapParams(source: ZCComponent): List<BasicNameValuePair> {
        // radius is sent as the component holds it, while latitude, longitude and unit go through
        // toString, so 12.5 becomes "12.5".
        return listOf(
            BasicNameValuePair("latitude", source.latitude.toString()), BasicNameValuePair("longitude", source.longitude.toString()),
            BasicNameValuePair("radius", source.mapRadius), BasicNameValuePair("unit", source.distanceUnit.toString())
        )
    }

    /**
     * What a calendar, kanban or map report adds to the answer. A calendar gives its date fields
     * and each record's event (start, end and title); the records are kept by each day they span
     * in one group without header. A kanban gives its group field and columns, a map the
     * coordinates of each record's address.
     */
    private fun parseTypeDetails(reportJSON: JSONObject, array: JSONArray?, records: List<ZCRecord>, report: ZCReport) {
        // Each block is applied only when its object is present, so a report can carry none of
        // them or several.
        reportJSON.optJSONObject("calendar")?.let { calendar ->
            report.startDateField = report.getColumn(calendar.optString("start_field"))
            // Without an end field, the start field is used for both the start and the end.
            report.endDateField = report.getColumn(calendar.optString("end_field")) ?: report.startDateField
            report.defaultViewType = calendar.optString("default_view", "month")
            // The view type defaults to month and week_starts_on to 0.
            report.weekStartsOnValue = calendar.optInt("week_starts_on", 0)
            // An existing calendar instance is kept; one is created only when missing.
            if (report.calendarInstance == null) {
                report.calendarInstance = GregorianCalendar()
            }
            // Times are parsed as yyyy-MM-dd HH:mm:ss in the default time zone. A record whose
            // start or end does not parse is skipped and is filed under no day.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val group = ZCGroup(emptyList())
            for (i in records.indices) {
                // Records and the raw array line up by index, since parseRecords builds the
                // records in array order.
                val event = array!!.getJSONObject(i).optJSONObject("event") ?: continue
                val record = records[i]
                try {
                    record.startTime = format.parse(event.optString("start"))
                    record.endTime = format.parse(event.optString("end"))
                } catch (e: ParseException) {
                    continue
                }
                record.eventTitle = event.optString("title")
                val day = Calendar.getInstance()
                day.time = record.startTime!!
                day.set(Calendar.HOUR_OF_DAY, 0)
                day.set(Calendar.MINUTE, 0)
                day.set(Calendar.SECOND, 0)
                day.set(Calendar.MILLISECOND, 0)
                // The record is filed under every midnight from its start day up to its end: an
                // event from the 3rd 22:00 to the 5th 01:00 is filed under the 3rd, 4th and 5th.
                while (!day.time.after(record.endTime)) {
                    group.eventRecordsMap.getOrPut(day.time) { ArrayList() }.add(record)
                    day.add(Calendar.DATE, 1)
                }
            }
            // All events go into one group, which replaces any groups set before.
            report.setGroups(listOf(group))
        }
        reportJSON.optJSONObject("kanban")?.let { kanban ->
            val groupColumn = report.getColumn(kanban.optString("group_by"))
            if (groupColumn != null) {
                // The group field becomes the only group-by column; loadMoreKanbanColumns and
                // updateRecordInKanbanReport read the field from there.
                report.groupByColumns = listOf(groupColumn)
                report.kanbanGroupByField = groupColumn.fieldName
            }
            report.isKanbanColumnRecordCountEnabled = true
            val columns = kanban.optJSONArray("columns") ?: JSONArray()
            report.kanbanColumns = (0 until columns.length()).map {
                val columnJSON = columns.getJSONObject(it)
                val column = ZCKanbanColumn(columnJSON.optString("title"), columnJSON.optString("key"), 0)
                // A column whose count is missing gets -1.
                column.kanbanColumnTotalRecordsCount = columnJSON.optInt("count", -1)
                column
            }.toMutableList()
        }
        reportJSON.optJSONObject("map")?.let { map ->
            val addressField = map.optString("address_field")
            for (i in records.indices) {
                val address = array!!.getJSONObject(i).optJSONObject(addressField) ?: continue
                // A missing address object or an unparsable latitude skips the record. If the
                // latitude parses but the longitude does not, the latitude is already set and the
                // longitude is left as it was.
                records[i].latitude = address.optString("latitude").toDoubleOrNull() ?: continue
                records[i].setLongitude(address.optString("longitude").toDoubleOrNull() ?: continue)
            }
        }
    }

    private fun parseRecords(array: JSONArray?, report: ZCReport): List<ZCRecord> {
        val records = ArrayList<ZCRecord>()
        // A null records array gives an empty list.
        for (i in 0 until (array?.length() ?: 0)) {
            val recordJSON = array!!.getJSONObject(i)
            val values = ArrayList<ZCRecordValue>()
            for (column in report.columns) {
                // A new ZCRecordValue is set on the column before setFieldValue and read back
                // afterwards, so each record gets its own value object; after the loop each column
                // still holds the last record's value.
                val recordValue = ZCRecordValue(column, "")
                column.recordValue = recordValue
                JSONParserNew.setFieldValue(column, recordJSON.opt(column.fieldName))
                values.add(column.recordValue!!)
            }
            // ID is required; a record without it throws JSONException.
            records.add(ZCRecord(recordJSON.getString("ID"), values))
        }
        return records
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getRecordCountForReport(
        application: ZCApplication, component: ZCComponent, report: ZCReport?, isWithoutReport: Boolean, includeCriteria: Boolean
    ): Int {
        // Criteria are included only when asked for and a report exists; isWithoutReport is passed
        // through unchanged.
        val pair = ReportAPI.V2.getRecordsCountUrl(application, component, report, includeCriteria && !isWithoutReport, isWithoutReport)
        // count is required in the answer; without it getInt throws JSONException.
        return JSONParserNew.getSuccessJSON(NetworkUtil.postURLUsingGETMethod(pair, "Record Count")).getInt("count")
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getRecordsCountForReport(component: ZCComponent, report: ZCReport?): Int {
        // With no report the component's count is fetched without criteria; with a report, its
        // criteria are included.
        return getRecordCountForReport(component.getZCApp(), component, report, report == null, report != null)
    }

    /**
     * Deletes the records of the report with the given ids (all in one call for several).
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun deleteRecords(report: ZCReport, recordIds: List<String>, isNetworkAvailable: Boolean): ZCActionResult? {
        return ZOHOCreatorNew.performDeleteRecords(report, recordIds.toMutableList())
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun duplicateRecords(report: ZCReport, recordIds: MutableList<String>): ZCActionResult? {
        return ZOHOCreatorNew.performDuplicateRecords(report, recordIds)
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun executeCustomAction(report: ZCReport, customActionId: Long, workflowLinkName: String, recordIds: MutableList<String>): ZCActionResult? {
        return ZOHOCreatorNew.executeCustomAction(report, workflowLinkName, recordIds)
    }

    /**
     * The comments of a record, or the replies to one of them (parentCommentId other than -1):
     * {"comments":[{"comment_id","comment","added_by","added_time","replies":[..]}]}.
     */
    @JvmStatic
    @Throws(ZCException::class)
    fun fetchComments(report: ZCReport, recordId: String, parentCommentId: Long, urlParams: ZCCommentsUrlParams): List<ZCComment> {
        val pair = ReportAPI.V2.getCommentsFetchURLForRecord(report, recordId, parentCommentId, urlParams)
        // A missing comments array gives an empty list, and every comment gets parentCommentId as
        // its parent.
        val comments = JSONParserNew.getSuccessJSON(NetworkUtil.postURLUsingGETMethod(pair, "Record comments")).optJSONArray("comments") ?: JSONArray()
        return (0 until comments.length()).map { parseComment(comments.getJSONObject(it), parentCommentId) }
    }

    /** Adds a comment to a record, or a reply to one of its comments; gives the comment added. */
    @JvmStatic
    @Throws(ZCException::class)
    fun addComment(report: ZCReport, recordId: String, content: ZCCommentContent, parentComment: ZCComment?): ZCComment {
        // With no parent the comment goes on the record; with a parent, the reply URL carries the
        // parent's id.
        val pair = if (parentComment == null) ReportAPI.V2.getAddCommentURLForRecord(report.getZCApp(), report.componentLinkName, recordId)
        else ReportAPI.V2.getAddReplyCommentURLForRecord(report.getZCApp(), report.componentLinkName, recordId, parentComment.commentId)
        // The body is {"comment":"<text>"}.
        val body = JSONObject().put("comment", content.value).toString()
        val json = JSONParserNew.getSuccessJSON(NetworkUtil.postURLUsingPostMethod(pair, "Add comment", body))
        // A top-level comment's parent id is -1, as in fetchComments.
        return parseComment(json.getJSONObject("comment"), parentComment?.commentId ?: -1)
    }

    @JvmStatic
    @Throws(ZCException::class)
    fun deleteComment(report: ZCReport, recordId: String, comment: ZCComment) {
        val pair = ReportAPI.V2.getDeleteCommentURLForRecord(report.getZCApp(), report.componentLinkName, recordId, comment.commentId)
        // The answer is only checked through getSuccessJSON; nothing is read from it.
        JSONParserNew.getSuccessJSON(NetworkUtil.postURLUsingDeleteMethod(pair, "Delete comment"))
    }

    /** The users whose names start with the query, to mention in a comment. */
    @JvmStatic
    @Throws(ZCException::class)
    fun fetchUsersForMention(report: ZCReport, query: String): List<ZCUser> {
        val pair = ReportAPI.V2.getUsersListURLForCommentMention(report.getZCApp(), report.componentLinkName, query)
        val users = JSONParserNew.getSuccessJSON(NetworkUtil.postURLUsingGETMethod(pair, "Comment users")).optJSONArray("users") ?: JSONArray()
        return (0 until users.length()).map {
            val user = users.getJSONObject(it)
            // user_id defaults to -1 when absent.
            ZCUser(user.optLong("user_id", -1), user.optString("zuid"), user.optString("display_name"))
        }
    }

    // The server gives the author's name only; a comment's replies are counted, and fetched when
    // the comment is opened.
    private fun parseComment(json: JSONObject, parentCommentId: Long): ZCComment {
        // Only the zuid and the added_by name are known for the author, so its numeric id is -1.
        val author = ZCUser(-1, json.optString("zuid"), json.optString("added_by"))
        // comment_id is read as a string and converted, so a non-numeric id throws
        // NumberFormatException; the reply count is the length of replies, or 0 when absent.
        val comment = ZCComment(json.getString("comment_id").toLong(), parentCommentId, author, ZCCommentContent(json.optString("comment")),
            json.optString("added_time"), json.optJSONArray("replies")?.length() ?: 0)
        // Deleting is allowed unless the answer says otherwise.
        comment.isDelelteAllowed = json.optBoolean("delete_allowed", true)
        return comment
    }

    /** The minimum, maximum, average and total of each number column of the report's records. */
    @JvmStatic
    @Throws(ZCException::class)
    fun fetchAggregateSummary(report: ZCReport): List<ZCColumnAggregateData> {
        val criteria = ArrayList<BasicNameValuePair>()
        // isForCount is true, so only conditions and filters are sent; sort and grouping do not
        // change the totals.
        addCriteriaParamsForRecordsFetch(report, true, criteria)
        val pair = ReportAPI.V2.getReportAggregateSummaryUrl(report.getZCApp(), report.componentLinkName, criteria)
        val columns = JSONParserNew.getSuccessJSON(NetworkUtil.postURLUsingGETMethod(pair, "Report Aggregate Summary")).optJSONArray("summary") ?: JSONArray()
        return (0 until columns.length()).map { index ->
            val column = columns.getJSONObject(index)
            ZCColumnAggregateData(column.optString("display_name")).apply {
                // A null fallback keeps a missing statistic as null rather than an empty string.
                minValue = column.optString("min", null)
                maxValue = column.optString("max", null)
                average = column.optString("average", null)
                sum = column.optString("sum", null)
            }
        }
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getDecryptedFieldValue(report: ZCReport, recordId: String, fieldLinkName: String): String {
        val pair = ReportAPI.V2.decryptedFieldValueURL(report.getZCApp(), report.componentLinkName, recordId, fieldLinkName)
        // A missing value gives an empty string.
        return JSONParserNew.getSuccessJSON(NetworkUtil.postURLUsingGETMethod(pair, "Decrypt field")).optString("value")
    }

    /**
     * The stored path of a file value: the path itself, or the file name of an uploaded file not
     * yet saved.
     */
    @JvmStatic
    fun getFileValueFromRecordValue(recordValue: ZCRecordValue): String {
        // An empty value falls back to filePath.
        return recordValue.value.ifEmpty { recordValue.filePath }
    }

    @JvmStatic
    fun getFileDownloadURLPair(
        baseReport: ZCReport, datablock: ZCDatablock?, recordId: String, properties: SubFormReportProperties?, recordValue: ZCRecordValue
    ): URLPair {
        val field = recordValue.field
        val filePath = getFileValueFromRecordValue(recordValue)
        // Three cases, checked in order. A subform record uses the subform's app, view and record
        // id with the base report's owner. A field that belongs to another report goes through
        // ZOHOCreator.getFileDownloadURLPairV2 with the datablock. Any other field uses the
        // report's own record.
        if (properties != null) {
            return ZCURLNew.getFileDownloadURLV2(
                baseReport.appOwner, properties.subFormAppLinkName, properties.subFormViewLinkName, properties.subFormRecId,
                field.fieldName, filePath, null, baseReport.getZCApp()
            )
        }
        if (field.baseView != null) {
            return ZOHOCreator.getFileDownloadURLPairV2(baseReport, recordId, datablock, field, filePath, null)
        }
        return ZCURLNew.getFileDownloadURLV2(
            baseReport.appOwner, baseReport.appLinkName, baseReport.componentLinkName, recordId, field.fieldName, filePath, null, baseReport.getZCApp()
        )
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getFilePreviewInfoDetails(baseReport: ZCReport, recordId: String, datablock: ZCDatablock?, recordValue: ZCRecordValue, filePath: String): ZCFilePreviewInfo {
        val pair = ReportAPI.V2.getFilePreviewInfoUrl(baseReport, recordId, datablock, recordValue.field, filePath)
        val json = JSONParserNew.getSuccessJSON(NetworkUtil.postURLUsingGETMethod(pair, "File details"))
        // preview_status defaults to 0, and the size and id default to empty strings.
        return ZCFilePreviewInfo(json.optInt("preview_status", 0), json.optString("file_size"), json.optString("file_id"))
    }

    @JvmStatic
    fun getHeadersForPreviewUrl(baseReport: ZCReport, recordId: String, datablock: ZCDatablock?, field: ZCField, filePath: String): Map<String, String> {
        // Only the application's environment and demo user headers are returned.
        return ZCURLNew.getDefaultHeaders(baseReport.getZCApp())
    }

    @JvmStatic
    fun getDashManifestUrlForFilePreview(fileId: String, isVideo: Boolean): URLPair {
        return ReportAPI.V2.getDashManifestUrlForFilePreview(fileId, isVideo)
    }

    @JvmStatic
    fun getARModelThumbnailDownloadUrl(report: ZCReport, recordId: String, field: ZCField, arModel: ARModel): URLPair? {
        // An empty thumbnail key returns null and no URL is built.
        val thumbnail = arModel.thumbnailFileKey.ifEmpty { return null }
        val base = ZOHOCreator.getBaseReportFromCurrentReport(report)
        // When the report has a base record, the URL names the base report and record and passes
        // recordId as the related record; otherwise recordId is the record and no related id is
        // sent.
        return ReportAPI.V2.getARModelThumbnailDownloadUrlPair(
            base.report.appOwner, base.report.appLinkName, base.report.componentLinkName, base.recordId ?: recordId,
            field.fieldName, thumbnail, if (base.recordId != null) recordId else null, report.getZCApp()
        )
    }

    /**
     * The values a lookup column can be filtered by.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getLookupAutoFilterOptionsForField(application: ZCApplication, report: ZCReport, filter: ZCFilter): ZCFilter? {
        val pair = ReportAPI.V2.getAutoFilterOptionsForFieldUrl(application, report.componentLinkName, filter.filterLinkName, filter.values.size)
        val json = JSONParserNew.getSuccessJSON(NetworkUtil.postURLUsingGETMethod(pair, "Auto filter options"))
        val choices = JSONParserKt.parseChoices(json)
        // A new filter holding only the fetched values is returned, and the given filter is not
        // changed.
        val loaded = ZCFilter(filter.filterLinkName, filter.filterName, filter.isLookupField)
        loaded.addMoreValues(choices.map { ZCFilterValue(it.key, it.value) })
        return loaded
    }

    /**
     * The pivot report page, shown in a web view.
     */
    @JvmStatic
    fun getPivotReportURL(component: ZCComponent): String {
        // The pair is encoded into one string because the caller gets a single address with its
        // query rather than a URLPair.
        val params = ZCURL.getDefaultParams()
        params.addAll(ZOHOCreator.getQueryStringParams(component.queryString))
        val pair = URLPair(
            ZCURL.getCreatorServerURL() + "/mobileapi/v2/" + component.appOwner + "/" + component.appLinkName + "/pivot/" + component.componentLinkName,
            params, null
        )
        return ZCURL.getEncodedURLString(pair)
    }

    @JvmStatic
    fun getRecordPDFDownloadURL(application: ZCApplication, reportLinkName: String, isPrintTemplate: Boolean, recordId: String, actionType: ZCActionType?): URLPair {
        // Wraps the one record id in a list for printViewURL.
        return ReportAPI.V2.printViewURL(application, reportLinkName, listOf(recordId), isPrintTemplate, true, actionType)
    }

    /**
     * The report's records in the chosen file type ("pdf", "csv", ...), the picked records only
     * when ids are given, with the export sheet's choices: the columns, the PDF's view type, page
     * (paper size, orientation, margins, scaling), headers and footers, and the password.
     */
    @JvmStatic
    fun getReportExportURL(
        zcApp: ZCApplication, exportType: String, reportLinkName: String, sortColumnIndex: Int, sortOrder: Int,
        recordIds: List<String>?, criteria: String?, exportConfig: ExportConfig?, params: List<BasicNameValuePair>? = null
    ): URLPair {
        // This local params shadows the argument: the caller's extra pairs go first, right after
        // the defaults.
        val params = ZCURL.getDefaultParams().apply { params?.let { addAll(it) } }
        // When a config is given, its export type takes the place of the exportType argument.
        params.add(BasicNameValuePair("filetype", exportConfig?.exportType ?: exportType))
        params.add(BasicNameValuePair("sortColumn", sortColumnIndex.toString()))
        params.add(BasicNameValuePair("sortOrder", sortOrder.toString()))
        if (!recordIds.isNullOrEmpty()) {
            // Picked ids become one criterion, so [1, 2] gives (ID == 1 || ID == 2); when ids are
            // given, the criteria argument is not sent.
            params.add(BasicNameValuePair("criteria", recordIds.joinToString(" || ", "(", ")") { "ID == $it" }))
        } else if (criteria != null) {
            params.add(BasicNameValuePair("criteria", criteria))
        }
        if (exportConfig != null) {
            exportConfig.selectedColumns?.let { params.add(BasicNameValuePair("columns", it.joinToString(","))) }
            // The page settings are sent for every config, whatever the display type, each
            // converted with toString.
            listOf("pdfdisplaytype" to exportConfig.pdfDisplayType, "papersize" to exportConfig.paperSize, "orientation" to exportConfig.orientation,
                "margin_left" to exportConfig.marginLeft, "margin_right" to exportConfig.marginRight, "margin_top" to exportConfig.marginTop,
                "margin_bottom" to exportConfig.marginBottom, "scaling_type" to exportConfig.scalingType, "scaling_value" to exportConfig.scalingValue
            ).forEach { (name, value) -> params.add(BasicNameValuePair(name, value.toString())) }
            // Each header or footer becomes header_<position> or footer_<position>, with its two
            // parts joined by ":"; position 1 with (a, b) gives header_1=a:b.
            exportConfig.headers.forEach { (position, header) -> params.add(BasicNameValuePair("header_$position", header.first + ":" + header.second)) }
            exportConfig.footers.forEach { (position, footer) -> params.add(BasicNameValuePair("footer_$position", footer.first + ":" + footer.second)) }
        }
        if (exportConfig != null && exportConfig.isPasswordProtected) {
            // The password is sent only when the config is marked password protected.
            params.add(BasicNameValuePair("password", exportConfig.password))
        }
        // No ZCAPI label is set; the application's headers are attached.
        return URLPair(
            ZCURL.getCreatorServerURL() + "/api/v2/" + zcApp.appOwner + "/" + zcApp.appLinkName + "/report/" + reportLinkName + "/export",
            params, null, ZCURLNew.getDefaultHeaders(zcApp)
        )
    }

    @JvmStatic
    fun isUserViewingOfflineView(component: ZCComponent): Boolean {
        // No records database, or no saved table name, gives false.
        val recordDBHelper = ZOHOCreator.recordDBHelper ?: return false
        val tableName = ZCOfflineUtil.getSavedViewTableName(component)
        return !tableName.isNullOrEmpty() && recordDBHelper.getIsUserViewingOfflineView(tableName)
    }

    /**
     * A kanban column's records are the report's records whose column value is the column's key.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun loadMoreKanbanColumns(component: ZCComponent, report: ZCReport, columns: List<ZCKanbanColumn>, isNetworkAvailable: Boolean, loadFromCache: Boolean) {
        // Offline or from cache, the database fills the columns and no request is sent.
        if (!isNetworkAvailable || loadFromCache) {
            ZCOfflineUtil.readAndSetKanbanRecordsFromDb(report, columns, false, false)
            return
        }
        // A report with no group-by column loads nothing.
        val groupField = report.groupByColumns.firstOrNull()?.fieldName ?: return
        for (column in columns) {
            val params = ArrayList<BasicNameValuePair>()
            // One criterion per column, matching the group field against the column's key.
            params.add(BasicNameValuePair(groupField + "_op", "18"))
            params.add(BasicNameValuePair(groupField, column.kanbanColumnKey))
            // The start index is the number of records the column already holds, so a column with
            // 50 records asks for from=50.
            val page = fetchReport(component, true, false, column.records.size, RECORDS_PAGE_SIZE, params)
            // A record dropped into the column while the page was fetched is there already.
            column.records.addAll(page.records.filter { fetched -> column.records.none { it.recordId == fetched.recordId } })
            column.isLastReached = page.isLastReached
            column.kanbanColumnTotalRecordsCount = page.totalNoOfRecords
            // 7012: fetched (7010 not yet fetched, 7011 being fetched)
            column.columnFetchState = 7012
        }
    }

    /**
     * Moves the dragged record to the column it was dropped on: the record's group value becomes
     * the column's key.
     */
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun updateRecordInKanbanReport(isNetworkAvailable: Boolean, report: ZCReport): ZCActionResult? {
        // Returns null without a request when there is no selected record, no target column or no
        // group field.
        val record = report.fromKanbanColumnForUpdate?.getSelectedRecordForUpdate() ?: return null
        val toColumn = report.toKanbanColumnForUpdate ?: return null
        val groupField = report.groupByColumns.firstOrNull()?.fieldName ?: return null
        if (!isNetworkAvailable) {
            // Throws before any request when there is no network, with the no_network_connection
            // string as the message.
            throw ZCException(ZOHOCreator.resourceString.getString("no_network_connection"), 1)
        }
        // The body is {"data":{"<group field>":"<column key>"}}, so only the group field changes.
        val data = JSONObject().put("data", JSONObject().put(groupField, toColumn.kanbanColumnKey))
        val pair = com.zoho.creator.framework.api.FormAPI.V2.editRecordURL(report.appOwner, report.appLinkName, report.componentLinkName, record.recordId, ArrayList(), report.getZCApp())
        // The pair comes from the form API's edit URL for the record, and the answer is read as a
        // ZCActionResult.
        return JSONParserNew.parseForZCActionResultV2(NetworkUtil.postURLUsingPatchMethod(pair, "Update kanban record", data.toString()))
    }
}
