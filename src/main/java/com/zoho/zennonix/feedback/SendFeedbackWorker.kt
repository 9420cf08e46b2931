/*
 * Runs one background job that sends a single stored feedback entry. Construction initializes the
 * shared feedback repository with the worker's context. doWork then delegates sending to that
 * repository.
 */
package com.zoho.zennonix.feedback

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import feedback.UserDataStore
import app.feedback.FeedbackController

class SendFeedbackWorker(
    private val context: Context,
    private val workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    private val feedbackManager: UserDataStore by lazy { FeedbackController.feedbackRepository }

    init {
        FeedbackController.feedbackRepository.initialize(this.context)
    }


    override suspend fun doWork(): Result {
        // A missing row id key yields -1, which is passed on unchanged. The Result returned comes
        // straight from sendFeedback.
        return feedbackManager.sendFeedback(workerParams.inputData.getInt(FeedbackController.feedbackRowIdKey, -1))
    }

}
