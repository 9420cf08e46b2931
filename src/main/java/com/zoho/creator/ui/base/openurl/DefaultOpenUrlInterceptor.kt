/*
 * Fallback interceptor that adds form-screen rules from FormModuleUIHelper on top of the base
 * behavior. It reports ZOHOCreator.currentComponent as the loaded component. It blocks open-URL
 * component loading when the helper says the fragment blocks it, and leaves same-component reloads
 * unhandled on form screens. It lets the helper take same-window and parent-window intents. For
 * non-popup script reloads it calls the helper's script refresh instead of reloading a fragment.
 */
package com.zoho.creator.ui.base.openurl

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper

open class DefaultOpenUrlInterceptor(private val activity: AppCompatActivity, private val fragment: Fragment?): AbstractOpenURLInterceptor(activity, fragment) {
    /**
     * Reads the global current component rather than state held by this instance, so every default
     * interceptor reports the same value.
     */
    override fun getCurrentLoadedComponent(): ZCComponent? {
        return ZOHOCreator.currentComponent
    }

    override fun handleOpenURLComponentLoading(
        zcComponent: ZCComponent,
        windowType: ZCOpenUrl.WindowType,
        componentLoadConfig: Bundle,
        runningScreenSections: List<ZCSection>?
    ): Boolean {
        val formModuleUIHelper = ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java)
        // Returning true claims the load, so the delegate stops and the component is not opened
        // here; otherwise the base returns false and the chain moves on.
        if (formModuleUIHelper != null && fragment != null && formModuleUIHelper.isBlockOpenURL(fragment)) {
            return true
        }
        return super.handleOpenURLComponentLoading(zcComponent, windowType, componentLoadConfig, runningScreenSections)
    }

    override fun handleSameComponentLoading(zcComponent: ZCComponent, viewMode: Int): Boolean {
        val formModuleUIHelper = ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java)
        // On a form screen this returns false without reloading anything; elsewhere the base
        // reloads a ZCFragment.
        if (formModuleUIHelper.isFormScreen(activity, fragment)) {
            return false
        }
        return super.handleSameComponentLoading(zcComponent, viewMode)
    }

    override fun handleOpenURLIntentExecution(
        openURLIntent: Intent,
        windowType: ZCOpenUrl.WindowType,
        requestCode: Int,
    ): Boolean {
        val formModuleUIHelper = ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java)
        // Only SAME_WINDOW and PARENT_WINDOW intents are offered to the helper, and only a true
        // result from it consumes the intent; other window types go to the base, which returns
        // false.
        if (formModuleUIHelper != null && (windowType == ZCOpenUrl.WindowType.SAME_WINDOW || windowType == ZCOpenUrl.WindowType.PARENT_WINDOW) && formModuleUIHelper.handleSameWindowOpenUrl(activity, openURLIntent, windowType, requestCode)) {
            return true
        }
        return super.handleOpenURLIntentExecution(openURLIntent, windowType, requestCode)
    }

    override fun performReloadAction(isOpenedAsPopupWindow: Boolean, openUrlList: List<ZCOpenUrl>?) {
        // Non-popup screens pass the open-URL list to the helper's script refresh; popups take the
        // base path, which finishes with a SCRIPT_REFRESH result.
        if (!isOpenedAsPopupWindow) {
            ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java)
                .handleScriptRefresh(activity, openUrlList)
        } else {
            super.performReloadAction(isOpenedAsPopupWindow, openUrlList)
        }
    }
}
