/*
 * Lets the user arrange report columns for grouping or sorting. Each supported column is moved
 * between two lists: arrangedColumns, whose order becomes the report's grouping or sort order, and
 * unSortedList. setOrderForColumn moves a column by its sort value (1 or 2 arranges it, 0 releases
 * it) and posts a ChangeData event with the old and new positions so an observer can update its
 * lists. applyCriteria writes directions onto the arranged columns and assigns them to the report,
 * while resetCriteria assigns empty lists instead.
 */
package com.zoho.creator.ui.report.base.viewmodels

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.report.base.ZCReportModelUtil

/**
 * Supports only GROUP_BY and SORT, and the two-argument init is blocked so actionType and the
 * column lists are set together.
 */
class ReportGroupSortActionViewModel(application: Application): ReportActionViewModel(application) {
    /**
     * Describes one order change: the sort value before and after, the arranged size before, and
     * the index the column left and the index it landed in. A position of -1 means nothing moved.
     */
    class ChangeData{
        var fromOrder:Int = 0
        var toOrder:Int = 0
        var previousArrangedColumnSize = -1
        var fromListPosition = -1
        var toListPosition = -1
    }
    /**
     * Must run first, because supportedColumnsList and actionType are lateinit and reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    fun init(zcApp : ZCApplication,report: ZCReport,actionType: ZCActionType) {
        super.init(zcApp,report)
        this.actionType = actionType
        supportedColumnsList = when(actionType) {
            ZCActionType.GROUP_BY -> ZCReportModelUtil.getGroupBySupportedColumnsList(report, !ZOHOCreator.isTabletUser)
            ZCActionType.SORT -> ZCReportModelUtil.getSortBySupportedColumnsList(report)
            else -> throw UnsupportedOperationException("Action not supported")
        }
        val list = when (actionType) {
            ZCActionType.GROUP_BY -> report.groupByColumns
            ZCActionType.SORT-> report.sortByColumns
            else -> throw UnsupportedOperationException("Action not supported")
        }
        // A null list from the report leaves arrangedColumns empty, yet that same list is still
        // passed on below.
        if(list!=null)
            arrangedColumns.addAll(list)

        unSortedList = initZCColumnsForSortingOrGroupingAndReturnUnSortedList(actionType,supportedColumnsList,list)
    }

    override fun init(zcApp: ZCApplication, report: ZCReport) {
        throw IllegalStateException("Calling Init directly for Grouping and Sorting")
    }

    /**
     * The column is removed before it is reinserted, so newPosition is an index into the shortened
     * list: moving A to 2 in [A, B, C] gives [B, C, A].
     */
    fun changePositionForGroupedOrSortedColumn(columnToChange:ZCColumn, newPosition:Int) {
        arrangedColumns.remove(columnToChange)
        arrangedColumns.add(newPosition,columnToChange)
    }

    // Sort values: 0 = none, 1 = ascending, 2 = descending
    fun setOrderForColumn(columnToChange:ZCColumn, newOrder:Int) {
        // Captures the old sort value before the loop overwrites it, since columnToChange may be
        // the very object matched below.
        val data = ChangeData().apply {
            fromOrder = columnToChange.sortValue
            toOrder = newOrder
            previousArrangedColumnSize = arrangedColumns.size
        }
        // Matches by fieldName, not equality, and changes only the first match. A column with no
        // match changes nothing and posts no event.
        for (column in supportedColumnsList) {
            if(column.fieldName == columnToChange.fieldName) {
                column.sortValue = newOrder
                // Any other newOrder still sets sortValue above but moves nothing, so the event
                // carries -1 positions.
                when(newOrder) {
                    1, 2 -> {
                        // A newly arranged column goes last. If it was already arranged, only its
                        // direction changes and both positions are its current index.
                        if(!arrangedColumns.contains(column)) {
                            val columnPosition = unSortedList.indexOf(column)
                            arrangedColumns.add(column)
                            unSortedList.removeAt(columnPosition)
                            data.fromListPosition = columnPosition
                            data.toListPosition = arrangedColumns.size-1
                        } else {
                            data.fromListPosition = arrangedColumns.indexOf(column)
                            data.toListPosition = data.fromListPosition
                        }
                    }
                    // A released column is put back into unSortedList at the slot chosen by
                    // getPositionToAddForUnSortedList. A column already there leaves both
                    // positions at -1.
                    0 ->{
                        if(!unSortedList.contains(column)) {
                            val addPosition = getPositionToAddForUnSortedList(column)
                            val columnPosition = arrangedColumns.indexOf(column)
                            unSortedList.add(addPosition,column)
                            arrangedColumns.removeAt(columnPosition)
                            data.fromListPosition = columnPosition
                            data.toListPosition = addPosition
                        }
                    }
                }
                // postValue may be called from any thread. LiveData delivers on the main thread
                // and keeps only the latest of values posted before delivery.
                orderChangedEventLiveData.postValue(ViewModelEvent(data))
                break
            }
        }
    }

    // Position right after the nearest preceding unsorted column, or 0 if there is none
    private fun getPositionToAddForUnSortedList(column: ZCColumn): Int {
        var previousWithSameOrder:ZCColumn? = null
        var position = 0
        for (supportedColumn in supportedColumnsList) {
            if(supportedColumn.fieldName == column.fieldName) {
                break
            }
            // The target's own sort value is never checked because the loop stops at it, so it
            // does not matter that setOrderForColumn already set it to 0.
            if(supportedColumn.sortValue == 0) {
                previousWithSameOrder = supportedColumn
            }
        }
        if(previousWithSameOrder!=null) {
            for (unSortedColumn in unSortedList) {
                // Incremented before the comparison, so the returned value is the match's index
                // plus one.
                position++
                if(unSortedColumn.fieldName == previousWithSameOrder.fieldName) {
                    return position
                }

            }
        }
        return 0
    }




    override fun applyCriteria(actionType: ZCActionType) {
        when (actionType) {
            ZCActionType.GROUP_BY -> applyGroupBy()
            ZCActionType.SORT-> applySorting()
            else -> {}
        }
    }

    /**
     * Only columns that are both supported and arranged get a direction: sort value 1 passes true,
     * and any other value passes false. The report then gets arrangedColumns in its current order.
     */
    private fun applyGroupBy() {
        for (column in supportedColumnsList) {
            for (arrangedColumn in arrangedColumns) {
                if(arrangedColumn == column) {
                    if(column.sortValue == 1) {
                        arrangedColumn.setSortOrderForGroupByAscending(true)
                    } else {
                        arrangedColumn.setSortOrderForGroupByAscending(false)
                    }
                    break
                }
            }
        }
        report.groupByColumns = arrangedColumns
    }

    /**
     * Same as applyGroupBy, but sets the sort-by direction and the report's sortByColumns.
     */
    private fun applySorting() {
        for (column in supportedColumnsList) {
            for (arrangedColumn in arrangedColumns) {
                if(arrangedColumn == column) {
                    if(column.sortValue == 1) {
                        arrangedColumn.setSortOrderForSortByAscending(true)
                    } else {
                        arrangedColumn.setSortOrderForSortByAscending(false)
                    }
                    break
                }
            }
        }
        report.sortByColumns = arrangedColumns
    }

    /**
     * Empties only the report's grouping or sorting. The lists and sort values held here keep
     * their state.
     */
    fun resetCriteria() {
        when (actionType) {
            ZCActionType.GROUP_BY -> resetGroupByCriteria()
            ZCActionType.SORT-> resetSortByCriteria()
            else -> {}
        }
    }

    private fun resetSortByCriteria() {
        val list = ArrayList<ZCColumn>()
        report.sortByColumns = list
    }

    private fun resetGroupByCriteria() {
        val list = ArrayList<ZCColumn>()
        report.groupByColumns = list
    }

    lateinit var supportedColumnsList: List<ZCColumn>
    /**
     * Replaced in init by the list that initZCColumnsForSortingOrGroupingAndReturnUnSortedList
     * returns, then edited by setOrderForColumn.
     */
    var unSortedList: MutableList<ZCColumn> = ArrayList()
        private set
    /**
     * Never reassigned, only mutated. Its order is the order that applyCriteria writes to the
     * report.
     */
    val arrangedColumns: MutableList<ZCColumn> = ArrayList()
    lateinit var actionType: ZCActionType

    val orderChangedEventLiveData: MutableLiveData<ViewModelEvent<ChangeData>> = MutableLiveData()

}
