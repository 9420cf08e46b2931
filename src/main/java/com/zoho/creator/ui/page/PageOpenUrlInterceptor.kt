/*
 * Handles open URLs for page fragments by running the base AbstractOpenURLInterceptor logic first.
 * Any URL aimed at an iframe is then loaded into the fragment's root page through ZCPageUtil. The
 * view model supplies the current component, and reloads go through the fragment.
 */
package com.zoho.creator.ui.page

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.openurl.AbstractOpenURLInterceptor
import com.zoho.creator.ui.page.viewmodel.PageBaseViewModel

class PageOpenUrlInterceptor(
    activity: ZCBaseActivity,
    private val fragment: PageBaseFragment<*>,
    private val viewModel: PageBaseViewModel,
) : AbstractOpenURLInterceptor(activity, fragment) {

    override fun handleOpenUrlList(openUrlList: MutableList<ZCOpenUrl>): MutableList<ZCOpenUrl> {
        super.handleOpenUrlList(openUrlList)
        var rootPage = fragment.rootPage

        // Iframe open URLs are loaded in the root page's iframes and removed from the list
        if (rootPage != null) {
            var index = 0
            // The count is read again on each pass because the list shrinks. After a removal the
            // index steps back, so the item that moves into the freed slot is still checked: with
            // [A, B] and A handled, index goes back from 1 to 0 and B is examined at 0.
            while (index < openUrlList.count()) {
                val openUrlObj = openUrlList[index++]
                if (ZCPageUtil.isIframeOpenUrl(openUrlObj) && ZCPageUtil.findAndLoadUrlInIframe(
                        rootPage,
                        openUrlObj.openUrlWindowName, openUrlObj.openUrlValue
                    )
                ) {
                    openUrlList.remove(openUrlObj)
                    index--
                }
            }
        }
        return openUrlList
    }

    override fun handleOpenUrl(openUrl: ZCOpenUrl): Boolean {
        // The iframe lookup is tried only when the base call returns false; when it returns true,
        // false is returned.
        val isNotHandled = super.handleOpenUrl(openUrl)
        if (!isNotHandled) {
            return ZCPageUtil.findAndLoadUrlInIframe(
                fragment.rootPage,
                openUrl.openUrlWindowName, openUrl.openUrlValue
            )
        }
        return false
    }

    override fun getCurrentLoadedComponent(): ZCComponent? {
        // Gives null whenever the view model reports that no component is available.
        return if (viewModel.isComponentAvailable()) viewModel.zcComponent else null
    }

    override fun performReloadAction(
        isComponentReloaded: Boolean,
        openUrlList: List<ZCOpenUrl>?,
    ) {
        // If the component was not reloaded, the URLs are added to the view model's component and
        // the fragment reloads it; otherwise the base behaviour runs.
        if (!isComponentReloaded) {
            viewModel.zcComponent.addOpenUrlList(openUrlList)
            fragment.reloadComponent()
        } else {
            super.performReloadAction(isComponentReloaded, openUrlList)
        }
    }

    override fun handleSameComponentLoading(
        currentLoadedComponent: ZCComponent,
        openURLWindow: Int,
    ): Boolean {
        // False only for the window value 2701; every other value gives true.
        return openURLWindow != 2701
    }
}
