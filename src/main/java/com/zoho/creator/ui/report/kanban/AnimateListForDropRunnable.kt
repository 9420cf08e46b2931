/*
 * Runs when a kanban drag ends and settles the drop in one of three ways. A cancelled drag is
 * handed back to the report fragment. A cross-column drop without network shows an error dialog
 * whose OK button undoes the visual drop. Any other drop is applied to the column fragments first,
 * and then the dragged view and drag bitmap are restored. Only cross-column drops are then sent to
 * the report fragment for a server update.
 */
package com.zoho.creator.ui.report.kanban

import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import com.zoho.creator.framework.model.components.report.ZCKanbanColumn
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ZCBaseUtil

class AnimateListForDropRunnable(private val isCancelledDrag: Boolean,
                                 private val reportFragment: KanbanReportFragment,
                                 private val selectedViewForDrag: View,
                                 private val dragBitmapParent: KanbanView,
                                 private val isFromToColumnsSame: Boolean,
                                 private val toFragment: KanbanColumnFragment,
                                 private val fromFragment: KanbanColumnFragment,
                                 private val finalRecordPositionToInsert: Int) : Runnable {

    override fun run() {
        if (isCancelledDrag) {
            reportFragment.onFinishOfDragEventCancelled(selectedViewForDrag, dragBitmapParent)
            return
        }
        // The network check applies only to cross-column drops. A reorder within one column
        // reaches the else branch even when offline, and that branch makes no server call for it.
        if (!ZCBaseUtil.isNetworkAvailable(reportFragment.mActivity) && !isFromToColumnsSame) {
            val alertDialog = ZCBaseUtil.showAlertDialog(reportFragment.mActivity, reportFragment.mActivity.resources
                    .getString(R.string.commonerror_nonetwork), "")
            val positiveButton: Button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val kanbanColumnFragmentView = toFragment
            val droppedRecordView = selectedViewForDrag
            val kanbanView = dragBitmapParent
            val kanbanReportFragment = reportFragment
            // Until this button is pressed, the drag state and the hidden record view stay as they
            // are. The click rolls back the target column's translation and list, shows the
            // original record view again, clears the stored drag data and only then ends the drag.
            positiveButton.setOnClickListener(View.OnClickListener {
                kanbanColumnFragmentView.resetTranslation()
                kanbanColumnFragmentView.refreshListview()
                droppedRecordView.visibility = View.VISIBLE
                kanbanView.hideDragBitmap()
                kanbanView.clearObjects()
                kanbanReportFragment.clearStoredDragAndDropState()
                alertDialog.dismiss()
                kanbanReportFragment.kanbanView.dragState = KanbanView.DragState.DRAG_ENDED
            })
        } else {
            if (!isFromToColumnsSame) {
                // The target column is updated first with false, then the source with true. Both
                // calls read the record from fromFragment.getSelectedRecordForDrag(), so the
                // source's selection has to survive the first call.
                toFragment.updateRecordOnDrop(false, isFromToColumnsSame,
                        fromFragment.getSelectedRecordForDrag(), finalRecordPositionToInsert)
                fromFragment.updateRecordOnDrop(true, isFromToColumnsSame,
                        fromFragment.getSelectedRecordForDrag(), finalRecordPositionToInsert)
            } else {
                // Within one column the source fragment is also the target, so it is the only one
                // updated.
                fromFragment.updateRecordOnDrop(true, isFromToColumnsSame,
                        fromFragment.getSelectedRecordForDrag(), finalRecordPositionToInsert)
            }
            selectedViewForDrag.visibility = View.VISIBLE
            dragBitmapParent.hideDragBitmap()
            dragBitmapParent.clearObjects()
            if (!isFromToColumnsSame) {
                reportFragment.kanbanView.dragState = KanbanView.DragState.DRAG_ENDED
                // Marks the view as updating a dropped record before the update is requested with
                // both columns' models.
                reportFragment.kanbanView.dragRecordUpdating = true
                reportFragment.updateRecordOnDrop(fromFragment.zcKanbanColumn, toFragment.zcKanbanColumn,
                        reportFragment.getDefaultAsyncProperties().apply {
                            // Loader type used while the dropped record is being updated
                            this.loaderType = 999
                            this.loaderText = reportFragment.mActivity.resources.getString(R.string.form_label_updating)
                            this.isShowAlertDialogForErrorOccurredCase = true
                        })
            } else {
                reportFragment.kanbanView.dragState = KanbanView.DragState.DRAG_ENDED
            }
        }
    }
}
