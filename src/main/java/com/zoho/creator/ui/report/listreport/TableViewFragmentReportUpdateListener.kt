/*
 * Passes adapter events to the table fragment. A click refreshes the bulk-selection bar only in
 * bulk action mode, and reaching the selection limit shows an error.
 */
package com.zoho.creator.ui.report.listreport

class TableViewFragmentReportUpdateListener(private val tableViewListReportAdapter: TableViewListReportAdapter, private val tableViewFragment: TableViewFragment) : TableViewListReportAdapter.AdapterItemListener {
	override fun onItemClicked() {
		if (tableViewListReportAdapter.isBulkActionMode) {
			tableViewFragment.updateBulkSelectionBottomBarLayout()
		}
	}

	override fun onMaximumNoOfRecordsSelected() {
		tableViewFragment.showMaximumRecordsSelectedErrorMessage()
	}
}
