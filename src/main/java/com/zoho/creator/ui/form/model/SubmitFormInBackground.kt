/*
 * Submits the form off the main thread through executeAsync and stores the server reply in
 * response. It then posts the task's result as an action event. When zcButton is null, nothing is
 * sent and the result is still true.
 */
package com.zoho.creator.ui.form.model

import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.form.FormFragment

internal suspend fun FormViewModel.submitFormInBackground(
    fragmentContext: FormFragment,
    asyncProperties: AsyncProperties,
) {

    val result =
        fragmentContext.context!!.executeAsync(asyncProperties) {
            if (zcButton != null) {

                //Required to wait for video compression
                if (isFormContainsVideoField) {
                    // Sleeps at least once, then polls every 150 ms until
                    // isVideoCompressionRunning turns false, blocking the worker thread meanwhile.
                    do {
                        Thread.sleep(150L)
                    } while (isVideoCompressionRunning!!)
                }

                // Only a failed entry being resubmitted in bulk sets the global bulk-submission
                // flag.
                if (intent_isFailedEntry!! && intent_isBulkSubmission!!) {
                    ZOHOCreatorFormUtil.isBulkSubmissionRunning = true
                }

                response = ZOHOCreatorFormUtil.submitFormV2(zcButton!!, ZCBaseUtil.isNetworkAvailable(applicationInstance))
            }
            true
        }

    postValueActionEvent(result)
}
