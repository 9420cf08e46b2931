/*
 * Suspending lambda that asks Quartz for a thumbnail of the given recording; it may return null,
 * and the scope argument is not used.
 */
package com.zoho.apptics.feedback.ui

import android.graphics.Bitmap
import com.zoho.quartz.Quartz
import com.zoho.quartz.core.model.RecordingResult
import kotlinx.coroutines.CoroutineScope

class ThumbnailCoroutine(private val activity: IZAFeedbackActivity, private val result : RecordingResult):suspend CoroutineScope.() -> Bitmap? {

    override suspend fun invoke(p1: CoroutineScope): Bitmap? {
        return Quartz.getVideoThumbnail(activity, result)
    }
}
