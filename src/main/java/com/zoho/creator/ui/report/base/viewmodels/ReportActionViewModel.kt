/*
 * Holds the shared state and logic for a report's search, filter, sort and group-by actions. init
 * must run before any method that reads the lateinit zcApp or report. Search and filter edits are
 * staged in the report's zcColumnsTemp and zcFiltersTemp lists. applyCriteria copies the staged
 * edits into the live columns or filters and then clears the staging list, while the reset methods
 * clear both the live criteria and the staging list. loadMoreLookupFilterValues fetches further
 * lookup values off the main thread and merges them into the matching live filter.
 */
package com.zoho.creator.ui.report.base.viewmodels

import android.app.Application
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCFilter
import com.zoho.creator.framework.model.components.report.ZCFilterValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import com.zoho.creator.ui.report.base.ZCViewUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class ReportActionViewModel(application: Application) : BaseViewModel(application) {

    lateinit var zcApp: ZCApplication
    lateinit var report: ZCReport
    /**
     * Must be non-null whenever isSubFieldSearch is true, because applyCriteria dereferences its
     * subColumns with !!.
     */
    var compositeField: ZCColumn? = null
    var isSubFieldSearch: Boolean = false
    var isCriteriaChanged: Boolean = false
    var isSearchCriteriaAppliedInitially = false
    /**
     * In sub-field search mode, these columns are the source that applyCriteria copies search
     * conditions from.
     */
    var searchSupportedColumns: MutableList<ZCColumn> = mutableListOf()

    open fun init(zcApp: ZCApplication, report: ZCReport) {
        this.zcApp = zcApp
        this.report = report
    }

    /**
     * Returns true when the given action type has an active criterion. For FILTER, SORT and
     * GROUP_BY this is read from the report; SEARCH reads only the passed columns, and any other
     * type returns false.
     */
    fun isCriteriaApplied(columns: List<ZCColumn>?, actionType: ZCActionType): Boolean {
        when (actionType) {
            ZCActionType.SEARCH -> {
                // For SEARCH the columns must not be null, or !! throws.
                columns!!.forEach {
                    if (it.condition != null || ZCViewUtil.isSubFieldsHasCondition(it))
                        return true
                }
                return false
            }
            ZCActionType.FILTER -> {
                report.filters.forEach {
                    val filterValues = it.values.any { value -> value.isSelected }
                    // Preselected values that have not been loaded yet still count as an applied
                    // filter.
                    if (filterValues || !it.preselectedValuesNotLoaded.isEmpty()) {
                        return true
                    }
                }
            }
            ZCActionType.SORT -> {
                val sortByColumns = report.getSortByColumns()
                if (sortByColumns != null && !sortByColumns.isEmpty()) {
                    return true
                }
            }
            ZCActionType.GROUP_BY -> {
                val groupByColumns = report.getGroupByColumns()
                if (groupByColumns != null && !groupByColumns.isEmpty()) {
                    return true
                }
            }
            else -> {

            }
        }
        return false
    }

    fun getSearchFilterHistory(): HashMap<Int, HashMap<String, String>>? {
        return ZOHOCreator.recordDBHelper?.getSearchFilterHistoryInTable(report.appLinkName, report.appOwner, report.componentLinkName)
    }

    /**
     * Sets sortValue on every column and returns the unmatched columns in their original order.
     * For example, with zcColumns [A, B, C] and checked [B] where B sorts descending under SORT, B
     * gets 2, A and C get 0, and [A, C] is returned. For any action type other than SORT or
     * GROUP_BY, each match hits continue, so every column gets 0 and is returned.
     */
    protected fun initZCColumnsForSortingOrGroupingAndReturnUnSortedList(
        actionType: ZCActionType, zcColumns: List<ZCColumn>, checkedColumns: List<ZCColumn>?
    ): MutableList<ZCColumn> {
        val unsortedColumns = mutableListOf<ZCColumn>()

        for (i in zcColumns.indices) {
            val column = zcColumns[i]
            var isSorted = false

            if (checkedColumns != null) {
                for (j in checkedColumns.indices) {
                    val sortedCol = checkedColumns[j]

                    if (sortedCol == column) {
                        val isAscending: Boolean
                        if (actionType === ZCActionType.GROUP_BY) {
                            isAscending = sortedCol.sortOrderForGroupByAscending
                        } else if (actionType === ZCActionType.SORT) {
                            isAscending = sortedCol.sortOrderForSortByAscending
                        } else {
                            continue
                        }

                        // 1 = ascending, 2 = descending, 0 = unsorted
                        if (isAscending) {
                            column.sortValue = 1
                            // Matching uses ==, so the checked entry can be a separate object
                            // equal to column; both are updated to keep them in agreement.
                            sortedCol.sortValue = 1
                        } else {
                            column.sortValue = 2
                            sortedCol.sortValue = 2
                        }

                        isSorted = true
                        break
                    }
                }
            }
            if (!isSorted) {
                column.sortValue = 0
                unsortedColumns.add(column)
            }
        }

        return unsortedColumns
    }

    /**
     * Sub-field search takes precedence over actionType. Action types other than SEARCH and FILTER
     * do nothing here.
     */
    open fun applyCriteria(actionType: ZCActionType) {
        if (isSubFieldSearch) {
            ZCViewUtil.setSearchConditionFromColumns(
                    searchSupportedColumns, compositeField!!.subColumns)
        } else {
            when (actionType) {
                ZCActionType.SEARCH -> applySearch()
                ZCActionType.FILTER -> applyFilter()
                else -> {}
            }
        }
    }

    /**
     * Hands the staged columns to the utility, which sets their search conditions on the report
     * and records history, then drops the staging list.
     */
    fun applySearch() {
        val searchColumns = report.zcColumnsTemp
        ZCViewUtil.setSearchConditionToZCColumnsAndSaveHistory(searchColumns, report, getApplication())

        report.zcColumnsTemp.clear()
    }

    fun applyFilter() {
        val tempFilters = report.zcFiltersTemp
        val appliedFilters = report.filters

        // Filters are paired by index, so the staged list must have at least as many entries as
        // the applied list, in the same order. An empty staged list leaves the applied filters
        // unchanged.
        if (tempFilters.size > 0) {
            val size = appliedFilters.size
            for (i in 0 until size) {
                val appliedFilter = appliedFilters[i]
                val tempFilter = tempFilters[i]

                for (filterValue in appliedFilter.values) {
                    for (tempFilterValue in tempFilter.values) {
                        // Values match by exact, case-sensitive text, and the first match wins.
                        if (filterValue.value.equals(
                                tempFilterValue.value,
                                ignoreCase = false
                            )
                        ) {
                            filterValue.isSelected = tempFilterValue.isSelected
                            break
                        }
                    }
                }

                // A pending preselected value deselected in the staged copy is removed from the
                // live filter's pending set.
                for (filterValue in tempFilter.preselectedValuesNotLoaded) {
                    if (!filterValue.isSelected) {
                        appliedFilter.preselectedValuesNotLoaded.remove(filterValue)
                    }
                }
            }
        }

        report.zcFiltersTemp.clear()
    }

    /**
     * Clears the condition on every report column and discards the staged columns.
     */
    fun resetSearchCriteria() {
        val columns = report.columns
        for (i in columns.indices) {
            ZCViewUtil.resetSearchCondition(columns[i])
        }
        report.zcColumnsTemp.clear()
    }

    /**
     * Clears all selections and pending preselections on every filter.
     */
    fun resetFilterCriteria() {
        for (filter in report.filters) {
            for (value in filter.values) {
                value.isSelected = false
            }
            filter.preselectedValuesNotLoaded.clear()
        }

        report.zcFiltersTemp.clear()
    }

    /**
     * Loads more values of a lookup filter and marks the preselected ones that are now loaded.
     */
    suspend fun loadMoreLookupFilterValues(zcFilter: ZCFilter?): ZCFilter? {

        var filterLoaded: ZCFilter? = null
        // The fetch runs on the IO dispatcher; zcFilter must be non-null or !! throws.
        withContext(Dispatchers.IO) {
            filterLoaded = ZOHOCreatorReportUtil.getLookupAutoFilterOptionsForField(zcApp, report, zcFilter!!)
        }

        // When the fetch yields null, nothing is changed and null is returned.
        if (filterLoaded != null) {
            val tempFilterValues = mutableListOf<ZCFilterValue>()
            val newFilterValues = mutableListOf<ZCFilterValue>()

            var filterToApply: ZCFilter? = null
            // Finds the live filter by link name; if none matches, the live filters are left
            // alone.
            for (f in report.filters) {
                if (f.filterLinkName == filterLoaded!!.filterLinkName) {
                    filterToApply = f
                    break
                }
            }


            if (filterToApply != null) {
                val preselectedFilterValues = filterToApply.preselectedValuesNotLoaded

                // Example: pending [x] with loaded values [x, y] marks the loaded x as selected,
                // removes x from pending, adds the loaded values to the live filter, and then
                // strips x from the returned filter.
                for (preselectedFilterValue in preselectedFilterValues) {
                    for (newFilterValue in filterLoaded!!.values) {
                        if (preselectedFilterValue.value == newFilterValue.value) {
                            newFilterValue.isSelected = true

                            tempFilterValues.add(preselectedFilterValue)
                            newFilterValues.add(newFilterValue)
                        }
                    }
                }

                // Removal is done after the loops so the pending list is not modified while it is
                // being iterated.
                preselectedFilterValues.removeAll(tempFilterValues)
                filterToApply.addMoreValues(filterLoaded!!.values)
                filterToApply.isSaturated = filterLoaded!!.isSaturated
            }

            // When no live filter matched, newFilterValues is empty and the returned filter keeps
            // all its values.
            filterLoaded!!.removeValues(newFilterValues)
        }

        return filterLoaded
    }
}
