/*
 * Refetches the application list on its own thread, shows and hides the dashboard loading bar
 * through the static CreatorDashboardFragment instance, and then passes control to that fragment's
 * view model to load the list from cache. Interruption or any exception goes through
 * stopAppRefresh, which clears the running flags so a later refresh can start. Interrupting the
 * thread also cancels the held async task.
 */
package com.zoho.creator.a

import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCAsyncTask
import com.zoho.creator.ui.base.asyncProperties
import kotlinx.coroutines.runBlocking

class AppBackgroundRefreshThread : Thread() {
    private var refreshAsyncTask: ZCAsyncTask<*>? = null

    /**
     * Readable from outside but changed only by this thread, so callers can see whether a refresh
     * is in progress.
     */
    var isAppBackgroundRefreshThreadRunning = false
    private set

    override fun run() {
        try {
            val currentTimeMillis = System.currentTimeMillis()
            isAppBackgroundRefreshThreadRunning = true
            val parentFragment = CreatorDashboardFragment.fragmentInstance
            if (parentFragment != null && parentFragment.isAdded) {
                // The loading bar is a view, so the change is posted to the activity's UI thread
                // instead of running on this background thread.
                parentFragment.requireActivity().runOnUiThread(object : Runnable {
                    override fun run() {
                        parentFragment.showLoadingBar()
                    }
                })
            }
            // runBlocking makes this thread wait until the suspend fetch finishes.
            runBlocking {
                ZOHOCreator.getApplicationList(false)
            }
            // Interruption is checked only after the fetch returns, so an interrupt during the
            // fetch takes effect afterward.
            if (this.isInterrupted()) {
                stopAppRefresh()
                return
            }
            // Keeps the loading bar from flashing. A 200 ms fetch sleeps a further fixed 500 ms,
            // about 700 ms in total, while a 600 ms fetch doesn't sleep.
            if (System.currentTimeMillis() - currentTimeMillis < 500) {
                sleep(500)
            }
            // The fragment may have changed while the list was being fetched
            val currentFragment = CreatorDashboardFragment.fragmentInstance
            // The initial refresh is marked done even when the fragment is no longer attached.
            currentFragment?.viewModel?.isInitialAppListRefreshed = true
            if (currentFragment != null && currentFragment.isAdded) {
                val asyncProperties = currentFragment.viewModel.asyncProperties { }
                currentFragment.viewModel.fetchApplicationListFromCacheIfAvailable(null, asyncProperties)
            } else {
                // With no attached fragment to take the result, the loading-text thread is stopped
                // so it doesn't keep running, and the next list shown refreshes again.
                CreatorDashboardFragment.isBackgroundAppRefreshRunning = false
                if (CreatorDashboardFragment.loadingTextViewThread != null) {
                    CreatorDashboardFragment.loadingTextViewThread!!.stopThread()
                }
            }
            // Reached only on the normal path; failures clear this flag in stopAppRefresh.
            isAppBackgroundRefreshThreadRunning = false
        } catch (e: Exception) {
            e.printStackTrace()
            stopAppRefresh()
        }
    }

    override fun interrupt() {
        super.interrupt()
        cancelAsyncTask()
    }

    /**
     * Resets shared dashboard state. The loading bar is dismissed only when the fragment is
     * attached and still has an activity.
     */
    private fun stopAppRefresh() {
        if (refreshAsyncTask != null) {
            refreshAsyncTask?.cancel(true)
        }
        val parentFragment = CreatorDashboardFragment.fragmentInstance
        parentFragment?.viewModel?.isInitialAppListRefreshed = true
        if (parentFragment != null && parentFragment.isAdded) {
            if (parentFragment.activity != null) {
                parentFragment.requireActivity().runOnUiThread(object : Runnable {
                    override fun run() {
                        parentFragment.dismissLoadingBar()
                    }
                })
            }
        }
        CreatorDashboardFragment.isBackgroundAppRefreshRunning = false
        isAppBackgroundRefreshThreadRunning = false
    }

    private fun cancelAsyncTask() {
        if (refreshAsyncTask != null) {
            refreshAsyncTask?.cancel(true)
        }
    }
}
