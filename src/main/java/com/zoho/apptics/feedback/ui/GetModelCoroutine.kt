/*
 * Suspending lambda that returns the feedback view model's cached account name and ignores its
 * scope argument.
 */
package com.zoho.apptics.feedback.ui

import kotlinx.coroutines.CoroutineScope

class GetModelCoroutine(private  val activity: IZAFeedbackActivity):suspend CoroutineScope.() -> String {

    override suspend fun invoke(p1: CoroutineScope): String {
        return activity.viewModel.getCachedAccountName()
    }
}
