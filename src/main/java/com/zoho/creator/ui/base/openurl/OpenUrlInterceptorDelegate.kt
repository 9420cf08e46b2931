/*
 * Builds the interceptor chain once for an activity and an optional fragment, then dispatches each
 * open-URL event along it. The list filter passes each interceptor's output to the next one. The
 * Boolean handlers stop at the first true. Same-component handling asks only the first interceptor
 * that reports a loaded component. Script reload goes to the first interceptor that claims it, or
 * else to the last one.
 */
package com.zoho.creator.ui.base.openurl

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.ui.base.ZCBaseActivity

/**
 * Delegate class that manages a list of [OpenUrlInterceptor] instances
 * and dispatches handling to them in order.
 */
class OpenUrlInterceptorDelegate(activity: AppCompatActivity, fragment: Fragment?) {

    /**
     * Built once at construction, so provider fragments and the activity are asked for their
     * interceptors only here.
     */
    private val openUrlInterceptors: List<OpenUrlInterceptor> = getOpenUrlInterceptors(activity, fragment)
    /**
     * Read once from the activity's openAsPopup intent extra, defaulting to false, and passed to
     * every reload call.
     */
    private val isOpenedAsPopupWindow: Boolean = activity.intent.getBooleanExtra("openAsPopup", false)

    fun handleOpenUrlList(openUrlList: MutableList<ZCOpenUrl>):MutableList<ZCOpenUrl> {
        // Each interceptor receives the previous one's result, so removals accumulate across the
        // chain.
        var resultList = openUrlList
        openUrlInterceptors.forEach {
            resultList = it.handleOpenUrlList(resultList)
        }
        return resultList
    }

    fun handleOpenUrl(openUrl: ZCOpenUrl): Boolean {
        for (interceptor in openUrlInterceptors) {
            if (interceptor.handleOpenUrl(openUrl)) {
                return true
            }
        }
        return false
    }

    fun handleOpenURLComponentLoading(
        zcComponent: ZCComponent,
        windowType: ZCOpenUrl.WindowType,
        componentLoadConfig: Bundle,
        runningScreenSections: List<ZCSection>? = null,
    ): Boolean {
        for (interceptor in openUrlInterceptors) {
            if (interceptor.handleOpenURLComponentLoading(zcComponent, windowType, componentLoadConfig, runningScreenSections)) {
                return true
            }
        }
        return false
    }

    fun handleOpenURLIntentExecution(
        openURLIntent: Intent,
        windowType: ZCOpenUrl.WindowType,
        requestCode: Int,
    ): Boolean {
        for (interceptor in openUrlInterceptors) {
            if (interceptor.handleOpenURLIntentExecution(openURLIntent, windowType, requestCode)) {
                return true
            }
        }
        return false
    }


    fun handleSameComponentLoadingIfSame(zcComponent: ZCComponent, viewMode: Int): Boolean {
        for (interceptor in openUrlInterceptors) {
            // Interceptors with no loaded component are skipped. The first one that reports a
            // component decides alone: it handles the case if that component matches, and
            // otherwise the result is false without asking the rest.
            val currentLoadedComponent = interceptor.getCurrentLoadedComponent() ?: continue;
            if (ZCBaseActivity.isSameComponentOpenedFromOpenUrl(currentLoadedComponent, zcComponent)) {
                return interceptor.handleSameComponentLoading(zcComponent, viewMode)
            }
            return false
        }
        return false
    }

    fun handleScriptCloseAction(): Boolean {
        for (interceptor in openUrlInterceptors) {
            if (interceptor.handleScriptCloseAction()) {
                return true
            }
        }
        return false
    }

    fun performReloadAction(openUrlList: List<ZCOpenUrl>?) {
        for (interceptor in openUrlInterceptors) {
            if (interceptor.interceptPerformScriptReloadAction()) {
                interceptor.performReloadAction(isOpenedAsPopupWindow, openUrlList)
                return
            }
        }
        // When no interceptor claims the reload, the last one runs it anyway. That is the default
        // fallback when one was added, or else the current fragment's own interceptor. getOrNull
        // returns null for an empty list, so nothing runs then.
        openUrlInterceptors.getOrNull(openUrlInterceptors.size - 1)?.performReloadAction(
            isOpenedAsPopupWindow,
            openUrlList
        )
    }

    private fun getOpenUrlInterceptors(activity: AppCompatActivity, fragment: Fragment?): List<OpenUrlInterceptor> {
        val interceptors = mutableListOf<OpenUrlInterceptor>()
        var currentFragment: Fragment? = fragment

        // Fragments are collected from the current one up to the root, in that order, before the
        // activity's interceptor is appended.
        while (currentFragment != null) {
            if (currentFragment is OpenUrlInterceptorProvider) {
                interceptors.add(currentFragment.getOpenUrlInterceptor())
            }
            currentFragment = currentFragment.parentFragment
        }

        val isActivityInterceptorProviderAvailable = (activity is OpenUrlInterceptorProvider)
        if (isActivityInterceptorProviderAvailable) {
            interceptors.add(activity.getOpenUrlInterceptor())
        }

        // The default is added whenever the current fragment does not provide an interceptor,
        // which includes a null fragment. It goes in at index 0, so after the reverse it sits
        // last.
        if (fragment == null && !isActivityInterceptorProviderAvailable || fragment !is OpenUrlInterceptorProvider) {
            interceptors.add(0, DefaultOpenUrlInterceptor(activity, fragment))
        }
        // Example: fragment F is not a provider, its parent P is, and the activity A is. The list
        // builds as [P], then [P, A], then [D, P, A], and the reverse gives [A, P, D].
        interceptors.reverse()
        return interceptors
    }
}
