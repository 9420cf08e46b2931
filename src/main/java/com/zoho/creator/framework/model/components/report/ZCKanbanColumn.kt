/*
 * Holds one kanban column's paged records and fetch bookkeeping. addRecords appends each fetched
 * batch and sets isLastReached from the batch size. resetObjects clears the records, the end flag
 * and the total count so fetching can start again. A record picked for update is kept apart from
 * the list and can be set by its index in records or directly.
 */
package com.zoho.creator.framework.model.components.report

class ZCKanbanColumn(val kanbanColumntitle: String, val kanbanColumnKey: String, val valueType: Int) {

    var columnFetchState = 7010
    val records = ArrayList<ZCRecord>()
    var isLastReached = false
    /**
     * -1 means the total is not yet known, and resetObjects sets it back to -1.
     */
    var kanbanColumnTotalRecordsCount = -1
    private var selectedRecordForUpdate: ZCRecord? = null

    val fetchedColumnRecordsCount: Int
        get() = records.size

    /**
     * Drops are allowed only when valueType is zero or more, so a valueType of -1 blocks them.
     */
    val isDropAllowed: Boolean
        get() = valueType >= 0

    fun addRecords(items: List<ZCRecord>?) {
        // A null batch changes neither records nor isLastReached.
        if (items != null) {
            records.addAll(items)
            // A batch smaller than a full page means there is nothing more to fetch
            isLastReached = items.size < 20
        }
    }

    fun setSelectedRecordForUpdate(selectedRecordIndexForUpdate: Int) {
        // An index outside records is ignored and the earlier selection stays.
        if(selectedRecordIndexForUpdate>=0 && selectedRecordIndexForUpdate<records.size) {
            this.selectedRecordForUpdate = records[selectedRecordIndexForUpdate]
        }
    }

    fun setSelectedRecordForUpdate(selectedRecordForUpdate: ZCRecord?) {
        this.selectedRecordForUpdate = selectedRecordForUpdate
    }

    fun getSelectedRecordForUpdate(): ZCRecord? {
        return this.selectedRecordForUpdate
    }

    internal fun resetObjects() {
        kanbanColumnTotalRecordsCount = -1
        records.clear()
        isLastReached = false
    }

}
