/*
 * Every callback has an empty default and both view ids default to 0. An implementer therefore
 * overrides only the pair its task runs: the plain doInBackground and onPostExecute, or the
 * asyncState variants that also receive a ZCAsyncTaskHelper, in suspending or blocking form.
 */
package com.zoho.creator.ui.base

import android.content.Context
import com.zoho.creator.framework.exception.ZCException

/**
 * A screen whose work runs on a ZCAsyncTask: the task calls doInBackground off the main thread,
 * then onPostExecute on it, and shows its loader and reload page in the views of these ids (0 for
 * none).
 */
interface ZCTaskInvoker {

    fun getContext(): Context?

    @Throws(ZCException::class, CloneNotSupportedException::class)
    fun doInBackground() {
    }

    fun onPostExecute() {
    }

    /** The work of a task with a thread state (ZCTaskInvokerExtended). */
    @Throws(ZCException::class, CloneNotSupportedException::class)
    suspend fun doInBackground(asyncState: Int, asyncTaskHelper: ZCAsyncTaskHelper) {
    }

    @Throws(ZCException::class, CloneNotSupportedException::class)
    fun doInBackgroundSync(asyncState: Int, taskHelper: ZCAsyncTaskHelper) {
    }

    fun onPostExecute(asyncState: Int) {
    }

    fun getProgressBarId(): Int = 0

    fun getReloadPageId(): Int = 0

    fun getShowCrouton(): Boolean = false
}
