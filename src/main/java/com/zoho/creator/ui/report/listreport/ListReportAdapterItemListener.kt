/*
 * Passes record list adapter events on to the list report fragment. A click refreshes the bulk
 * selection bar only in bulk action mode, and reaching the selection limit shows an error.
 */
package com.zoho.creator.ui.report.listreport

import com.zoho.creator.ui.report.base.RecordListAdapter

class ListReportAdapterItemListener(private var recordListAdapter: RecordListAdapter, private var fragment: ListReportFragment) : RecordListAdapter.AdapterItemListener {
    override fun onItemClicked() {
        if (recordListAdapter.isBulkActionMode) {
            fragment.updateBulkSelectionBottomBarLayout()
        }
    }

    override fun onMaximumNoOfRecordsSelected() {
        fragment.showMaximumRecordsSelectedErrorMessage()
    }
}
