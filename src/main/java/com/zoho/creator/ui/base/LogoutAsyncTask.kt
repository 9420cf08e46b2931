/*
 * Runs a sign-out job on a background thread behind a progress dialog. onPreExecute shows its own
 * dialog unless loaderDialog was given. doInBackground runs callback.doInBack to completion.
 * onPostExecute either hands the dialog to the callback or dismisses it.
 */
package com.zoho.creator.ui.base

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking

internal class LogoutAsyncTask(
    private val activity: Activity,
    private val loaderDialog: AlertDialog?,
    private val retainProgressBar: Boolean,
    private val callback: SignOutUtil.Callback
) :
    AsyncTask<Any?, Any?, Any?>() {
    /**
     * Holds whichever dialog is showing, either built here or the passed loaderDialog, so
     * onPostExecute handles both cases alike.
     */
    private var dialog: AlertDialog? = null
    override fun onPreExecute() {
        super.onPreExecute()
        if (loaderDialog == null) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val alertDialogLayout = inflater.inflate(R.layout.signing_out_progress_dialog_layout, null)
            builder.setView(alertDialogLayout)
            dialog = builder.show()
            // Neither a touch outside nor the back key closes this dialog, so it stays up until
            // onPostExecute.
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.setCancelable(false)
        } else {
            dialog = loaderDialog
        }
    }

    override fun doInBackground(vararg params: Any?): Any? {
        // Keeps the worker thread busy until doInBack finishes, so onPostExecute runs only after
        // it.
        runBlocking {
            callback.doInBack()
        }
        return null
    }

    override fun onPostExecute(result: Any?) {
        if (retainProgressBar) {
            // The dialog stays on screen and the callback receives it; otherwise the callback gets
            // null and the dialog is dismissed.
            callback.onPostExecute(dialog)
        } else {
            callback.onPostExecute(null)
            dialog?.dismiss()
        }
    }
}
