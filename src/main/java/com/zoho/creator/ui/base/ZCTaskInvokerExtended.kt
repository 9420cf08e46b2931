/*
 * Lets implementers write only the suspend doInBackground. The synchronous variant blocks the
 * calling thread with runBlocking until that work completes, and exceptions from it propagate to
 * the caller. onAsyncTaskFinished is declared to report the state and an exception or null.
 */
package com.zoho.creator.ui.base

import com.zoho.creator.framework.exception.ZCException

import kotlinx.coroutines.runBlocking

interface ZCTaskInvokerExtended : ZCTaskInvoker {
    @Throws(ZCException::class, CloneNotSupportedException::class)
    override suspend fun doInBackground(asyncState: Int, asyncTaskHelper: ZCAsyncTaskHelper)

    override fun doInBackgroundSync(asyncState: Int, taskHelper: ZCAsyncTaskHelper) {
        runBlocking {
            doInBackground(asyncState, taskHelper)
        }
    }

    override fun onPostExecute(asyncState: Int)

    fun onAsyncTaskFinished(asyncState: Int, exception: ZCException?)
}
