/*
 * Shows a single-choice dialog whose first row, All, stands for no filter (null) and whose other
 * rows are the given filters, with the current one checked. Picking a row closes the dialog and
 * passes that filter, or null, to the callback.
 */
package com.zoho.creator.a.dashboard

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.zoho.bookings.a.R
import com.zoho.creator.framework.model.notification.NotificationAppFilter
import com.zoho.creator.framework.model.notification.NotificationFilter
import com.zoho.creator.framework.model.notification.UnreadNotificationFilter

/** Lets the user narrow the notifications: all, unread, or one application's. */
class NotificationFilterBottomSheetManager(private val activity: Activity) {

    fun showBottomSheet(filters: List<NotificationFilter>?, selectedFilter: NotificationFilter?, onFilterChosen: (NotificationFilter?) -> Unit) {
        val options = ArrayList<NotificationFilter?>()
        // A null filter list still leaves the All row.
        options.add(null)
        filters?.let { options.addAll(it) }
        val names = options.map {
            when (it) {
                null -> activity.getString(R.string.notificationscreen_label_all)
                is UnreadNotificationFilter -> activity.getString(R.string.notificationscreen_label_unread)
                is NotificationAppFilter -> it.displayName
                else -> it.toString()
            }
        }.toTypedArray()
        val checked = options.indexOfFirst {
            // Equal app filters match by filterValue and any two unread filters match, so a
            // different object for the current filter still checks its row; a null selection
            // matches the All row at index 0, and no match gives -1 with nothing checked.
            it === selectedFilter || (it is NotificationAppFilter && selectedFilter is NotificationAppFilter && it.filterValue == selectedFilter.filterValue) ||
                    (it is UnreadNotificationFilter && selectedFilter is UnreadNotificationFilter)
        }
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.approval_message_filterby))
            .setSingleChoiceItems(names, checked) { dialog, which ->
                dialog.dismiss()
                onFilterChosen(options[which])
            }.show()
    }
}
