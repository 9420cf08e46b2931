/*
 * Sends one widget request to the server on a pool thread and hands the result to the callback on
 * the main thread. The companion factory is the only way to get a task, and it starts the task
 * before returning it. A thrown exception becomes a response instead of reaching the callback as
 * an error.
 */
package com.zoho.creator.ui.page

import android.os.AsyncTask

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.page.ZCJSWidgetRequest
import com.zoho.creator.framework.model.components.page.ZCJSWidgetResponse
import com.zoho.creator.framework.utils.ZOHOCreatorPageUtil

import kotlinx.coroutines.runBlocking

/**
 * Sends a widget's request to the server off the main thread and hands the answer back on it. A
 * cancelled task calls back nothing.
 */
internal class JSWidgetRequestTask private constructor(
    private val zcComponent: ZCComponent,
    private val request: ZCJSWidgetRequest,
    private val callback: JSWidgetRequestCallback,
) : AsyncTask<Void, Void, ZCJSWidgetResponse>() {

    /**
     * The task itself is passed back, so a caller with several requests in flight can tell which
     * one finished.
     */
    interface JSWidgetRequestCallback {
        fun onRequestCompleted(jsWidgetRequestTask: JSWidgetRequestTask, response: ZCJSWidgetResponse)
    }

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): ZCJSWidgetResponse {
        return try {
            // runBlocking turns the suspend call into the plain blocking call AsyncTask needs, so
            // a pool thread stays busy until the server answers.
            runBlocking { ZOHOCreatorPageUtil.getResponseForJSWidgetRequest(zcComponent, request) }
        } catch (exception: Exception) {
            // Reaches the widget as a failed request (status 0) carrying the error text.
            ZCJSWidgetResponse(exception.message)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(response: ZCJSWidgetResponse) {
        // AsyncTask runs this on the main thread, so the callback may touch views.
        callback.onRequestCompleted(this, response)
    }

    companion object {
        fun getResponseForJSWidgetRequest(zcComponent: ZCComponent, request: ZCJSWidgetRequest, callback: JSWidgetRequestCallback): JSWidgetRequestTask {
            val task = JSWidgetRequestTask(zcComponent, request, callback)
            // THREAD_POOL_EXECUTOR lets several widget requests run at once, unlike AsyncTask's
            // default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            return task
        }
    }
}
