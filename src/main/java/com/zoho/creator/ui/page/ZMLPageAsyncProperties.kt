/*
 * Three configurators, each applied to an AsyncProperties before an async page task runs. Each one
 * sets only the fields it needs and leaves the others at AsyncProperties' defaults. The fetch
 * configurator depends on whether the fetch is a pull to refresh and calls back into the fragment
 * for retry and completion.
 */
package com.zoho.creator.ui.page

import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.TaskCompleteListener

/**
 * Loading and error handling of a page fetch. The first load shows the screen's loader; a pull to
 * refresh keeps the page under the spinner and, on failure, stops the spinner and tells the error
 * in a snackbar. Action id 999 marks the fetch whose failure fails the component's load.
 */
internal class FetchZMLPageAsyncProperties(private val isPullToRefresh: Boolean, private val fragment: ZMLPageFragment) : (AsyncProperties) -> Unit {
    override fun invoke(asyncProperties: AsyncProperties) {
        asyncProperties.actionID = 999
        asyncProperties.loaderType = 998
        asyncProperties.progressbarId = R.id.relativelayout_progressbar
        asyncProperties.networkErrorId = R.id.networkerrorlayout
        // showLoading and isShowCrouton are always opposites: the first load shows the loader and
        // no snackbar, and a refresh shows a snackbar and no loader.
        asyncProperties.showLoading = !isPullToRefresh
        asyncProperties.isShowCrouton = isPullToRefresh
        // Retry runs the whole page fetch again through refresh().
        asyncProperties.retryFun = { fragment.refresh() }
        if (isPullToRefresh) {
            // This listener is only set for a refresh; on success it does nothing, and on failure
            // it stops the refresh spinner.
            asyncProperties.taskCompleteListener = TaskCompleteListener { exception ->
                if (exception != null) {
                    fragment.onPullToRefreshActionCompleted()
                }
            }
        }
    }
}

/**
 * A button's function runs behind the loader dialog; its failure is told in a snackbar over the
 * page, which stays as it was.
 */
internal object ExecuteCustomFunctionAsyncProperties : (AsyncProperties) -> Unit {
    override fun invoke(asyncProperties: AsyncProperties) {
        asyncProperties.networkErrorId = R.id.networkerrorlayout
        asyncProperties.isShowCrouton = true
    }
}

/**
 * Related elements refresh in place with their own indicators, so no screen loader is shown.
 */
internal object RefreshRelatedElementsAsyncProperties : (AsyncProperties) -> Unit {
    override fun invoke(asyncProperties: AsyncProperties) {
        // Only showLoading is changed; every other field keeps its default.
        asyncProperties.showLoading = false
    }
}
