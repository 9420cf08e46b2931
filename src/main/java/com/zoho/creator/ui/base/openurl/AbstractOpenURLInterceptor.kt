/*
 * Base open-URL interceptor bound to one activity and an optional fragment. It filters open-URL
 * lists by dropping entries that PageModuleUIHelper can run in an iframe from a popup. When the
 * same component is reopened, it reloads a ZCFragment. On script reload it either finishes a popup
 * activity with a SCRIPT_REFRESH result or reloads the fragment. By default it claims the reload
 * action and returns false for component loading, intent execution and script close, leaving those
 * to other interceptors.
 */
package com.zoho.creator.ui.base.openurl

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.interfaces.PageModuleUIHelper

abstract class AbstractOpenURLInterceptor(
    private val activity: AppCompatActivity,
    private val fragment: Fragment?
): OpenUrlInterceptor {

    override fun handleOpenUrlList(openUrlList: MutableList<ZCOpenUrl>): MutableList<ZCOpenUrl> {
        val pageModuleUIHelper = ZCBaseDelegate.getHelper(PageModuleUIHelper::class.java)
        // Without the helper, or for an empty list, the list comes back unchanged; otherwise the
        // same list instance is mutated and returned.
        if (pageModuleUIHelper != null && openUrlList.isNotEmpty()) {
            var index = 0
            while (index < openUrlList.size) {
                val openUrl = openUrlList[index]
                // The index moves forward before the check and steps back after a removal, so the
                // element that shifts into the freed slot is examined next. For example, removing
                // a from [a, b, c] leaves the index at 0, pointing at b.
                index++
                if (pageModuleUIHelper.canExecuteOpenUrlInIframeFromPopup(activity, openUrl.openUrlValue, openUrl.openUrlWindowType, openUrl.openUrlWindowName, true)) {
                    openUrlList.remove(openUrl)
                    index--
                }
            }
        }
        return openUrlList
    }

    override fun handleOpenUrl(openUrl: ZCOpenUrl): Boolean {
        // Only IFRAME entries with a non-blank window name reach the helper, because the
        // conditions are checked left to right and stop at the first false.
        return openUrl.openUrlWindowType == ZCOpenUrl.WindowType.IFRAME && openUrl.openUrlWindowName.isNotBlank() &&
                ZCBaseDelegate.getHelper(PageModuleUIHelper::class.java).canExecuteOpenUrlInIframeFromPopup(activity, openUrl.openUrlValue, openUrl.openUrlWindowType, openUrl.openUrlWindowName, true)
    }

    /**
     * Returns true only when the fragment is a ZCFragment, after telling it to reload; any other
     * fragment, or none, leaves the case unhandled.
     */
    override fun handleSameComponentLoading(zcComponent: ZCComponent, viewMode: Int): Boolean {
        if (fragment is ZCFragment) {
            fragment.reloadComponent()
            return true
        }
        return false
    }

    override fun performReloadAction(
        isOpenedAsPopupWindow: Boolean,
        openUrlList: List<ZCOpenUrl>?
    ) {
        // A popup sends RESULT_OK with SCRIPT_REFRESH set to true and then finishes, so its caller
        // can refresh. A non-popup screen reloads its own ZCFragment, and other fragments are left
        // as they are.
        if (isOpenedAsPopupWindow) {
            val resultIntent = Intent()
            resultIntent.putExtra("SCRIPT_REFRESH", true)
            activity.setResult(Activity.RESULT_OK, resultIntent)
            activity.finish()
        } else if (fragment is ZCFragment) {
            fragment.reloadComponent()
        }
    }

    /**
     * Returning true makes OpenUrlInterceptorDelegate.performReloadAction stop at the first
     * interceptor built on this class, unless a subclass overrides this.
     */
    override fun interceptPerformScriptReloadAction(): Boolean = true
    override fun handleOpenURLComponentLoading(
        zcComponent: ZCComponent,
        windowType: ZCOpenUrl.WindowType,
        componentLoadConfig: Bundle,
        runningScreenSections: List<ZCSection>?,
    ): Boolean {
        return false
    }

    override fun handleOpenURLIntentExecution(
        openURLIntent: Intent,
        windowType: ZCOpenUrl.WindowType,
        requestCode: Int,
    ): Boolean {
        return false
    }

    override fun handleScriptCloseAction(): Boolean = false

}
