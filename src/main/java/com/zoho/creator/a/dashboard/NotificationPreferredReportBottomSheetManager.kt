/*
 * Shows a bottom sheet listing a notification's preferred reports; choosing one writes its link
 * name into the notification and closes the sheet.
 */
package com.zoho.creator.a.dashboard

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zoho.creator.framework.model.notification.detail.base.AbstractReportNotification

/** Lets the user pick the report a notification's record opens in. */
class NotificationPreferredReportBottomSheetManager(private val activity: Activity) {

    fun showBottomSheet(notification: AbstractReportNotification, onReportChosen: () -> Unit) {
        val dialog = BottomSheetDialog(activity)
        val recyclerView = RecyclerView(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // A null report list gives an empty sheet.
        val adapter = NotificationPreferredReportListAdapter(activity, notification.preferredReportList ?: emptyList())
        adapter.setOnItemClickedListener {
            // The callback takes no argument, so the caller reads the choice from compLinkName,
            // which is set before the callback runs.
            notification.compLinkName = it.linkName
            dialog.dismiss()
            onReportChosen()
        }
        recyclerView.adapter = adapter
        dialog.setContentView(recyclerView)
        dialog.show()
    }
}
