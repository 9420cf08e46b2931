/*
 * Shows an optional sign-out confirmation and, when the device is online, runs a logout action.
 * signOut wraps a LogoutAsyncTask built with the caller's Callback, and showSignOutDialog wraps a
 * listener the caller supplies. Both resolve the message first and then share signOutInternal,
 * which either runs the action at once or opens a dialog whose sign-out button runs it. Without a
 * network connection, either path shows an alert instead.
 */
package com.zoho.creator.ui.base

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog

object SignOutUtil {

    /**
     * Hooks handed to LogoutAsyncTask; doInBack is a suspend function for the background part.
     */
    interface Callback {
        suspend fun doInBack()
        fun onPostExecute(progressDialog: AlertDialog?)
    }

    /**
     *
     * @param message    can be null||""
     * @param alwaysSignOut a boolean to check if user always want to sign out to avoid displaying confirmation alert
     * @param progressDialog show when do background activity and pass it to Callback.onPostExecute()
     * @param performOptionalSilentSignOut perform internet optional sign out
     */
    fun signOut(activity: Activity, message: String?, alwaysSignOut: Boolean, progressDialog: AlertDialog?,
                performOptionalSilentSignOut: Boolean, callback: Callback) {
        // A null or empty message falls back to the stock confirmation text, so passing "" and
        // passing null behave the same.
        val msg = message.takeIf { !it.isNullOrEmpty() } ?: activity.getString(R.string.appsettings_logout_conformation)
        val logoutButtonClickListener = View.OnClickListener {
            // Each press builds a fresh task and queues it on the shared serial executor.
            LogoutAsyncTask(activity, progressDialog, performOptionalSilentSignOut, callback)
                .executeOnExecutor(ZCAsyncTask.ZC_SERIAL_ASYNC_EXECUTOR)
        }
        signOutInternal(activity, msg, alwaysSignOut, logoutButtonClickListener)
    }

    fun showSignOutDialog(activity: Activity, message: String?, alwaysSignOut: Boolean, positiveBtnClickListener: View.OnClickListener) {
        val msg = message.takeIf { !it.isNullOrEmpty() } ?: activity.getString(R.string.appsettings_logout_conformation)
        val logoutButtonClickListener = View.OnClickListener {
            // The caller's listener always receives a null view.
            positiveBtnClickListener.onClick(null)
        }
        signOutInternal(activity, msg, alwaysSignOut, logoutButtonClickListener)
    }

    private fun signOutInternal(activity: Activity, message: String, alwaysSignOut: Boolean, positiveButtonclickListener: View.OnClickListener) {
        // alwaysSignOut skips the confirmation, but the network check still gates the action.
        if (alwaysSignOut) {
            if (ZCBaseUtil.isNetworkAvailable(activity)) {
                positiveButtonclickListener.onClick(null)
            } else {
                ZCBaseUtil.showAlertDialog(activity, activity.resources.getString(R.string.mapview_message_networkunavailable), "")
            }
        } else {
            val alertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(activity, "", message,
                    activity.resources.getString(R.string.appsettings_label_signout))

            // This handler dismisses the dialog only after the action runs while online; an
            // offline tap shows the network alert and leaves the confirmation open.
            val okButton = ZCBaseUtil.getAlertDialogButton(alertDialog, AlertDialog.BUTTON_POSITIVE)
            okButton.setOnClickListener {
                if (ZCBaseUtil.isNetworkAvailable(activity)) {
                    positiveButtonclickListener.onClick(null)
                    alertDialog.dismiss()
                } else {
                    ZCBaseUtil.showAlertDialog(activity, activity.resources.getString(R.string.mapview_message_networkunavailable), "")
                }
            }
        }
    }
}
