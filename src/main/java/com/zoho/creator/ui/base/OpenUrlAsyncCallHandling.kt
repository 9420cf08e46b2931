/*
 * Resolves the component that an open-URL request points to and hands it to a
 * DefaultOpenUrlHandler. startExecute picks a view model, binds it to the activity's window, then
 * launches a coroutine in that view model's scope that runs the lookup inside executeAsync. The
 * lookup tries these sources in turn: the section list, a direct component-details fetch, a
 * section matching the link name, and, for section URLs, the first section's first component. A
 * found component is rebuilt with the URL's query string and opened by the handler; otherwise the
 * handler's not-exists case runs.
 */
package com.zoho.creator.ui.base

import android.app.Application

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewModelScope

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import com.zoho.creator.ui.base.viewmodel.OpenUrlDefaultViewModel

import kotlinx.coroutines.launch

class OpenUrlAsyncCallHandling(
    val activity: AppCompatActivity,
    private val callback: Callback?,
    val openUrlInfo: OpenUrlUtil.OpenUrlInfo,
    private val openUrlHandler: DefaultOpenUrlHandler
) {

    interface Callback {
        val viewModel: BaseViewModel?
        val asyncProperties: AsyncProperties?
    }

    fun startExecute() {
        var viewModel = callback?.viewModel
        if (viewModel == null) {
            // Without a callback view model, a fresh OpenUrlDefaultViewModel is built from the
            // application context.
            viewModel = OpenUrlDefaultViewModel(activity.applicationContext as Application)
        }
        ZCBaseUtilKt.initViewModel(activity, viewModel, activity.window.decorView, null)
        val asyncProperties = callback?.asyncProperties ?: viewModel.asyncProperties { }
        if (callback == null) {
            // Loader type 999 is set only when there is no callback; a callback's own properties,
            // or defaults built for it, keep their loader type.
            asyncProperties.loaderType = 999
        }
        var currentApplication: ZCApplication? = ZOHOCreator.currentApplication
        // True only when a current app exists and its owner or link name differs; with no current
        // app this stays false, though the app is still resolved from the URL info below.
        val isOtherAppOpenUrl = if (currentApplication != null) {
            openUrlInfo.appOwnerName != currentApplication.getAppOwner() || openUrlInfo.appLinkName != currentApplication.getAppLinkName()
        } else false
        if (currentApplication == null ||
            openUrlInfo.appOwnerName != currentApplication.getAppOwner() ||
            openUrlInfo.appLinkName != currentApplication.getAppLinkName()
        ) {
            currentApplication = OpenUrlUtil.getZCApplicationFromOpenUrlInfo(openUrlInfo)
        }
        val zcApp = currentApplication
        viewModel.viewModelScope.launch {
            var otherAppSectionList: List<ZCSection>? = null
            val component: ZCComponent? = executeAsync(activity, asyncProperties) {
                var sectionList: List<ZCSection>? = ZOHOCreator.currentSectionList
                // The cached section list is reused only for the same app; otherwise, or when
                // nothing is cached, it is fetched, and otherAppSectionList keeps that list for
                // the handler (it stays null when the cache is used).
                if (sectionList == null || isOtherAppOpenUrl) {
                    val isNetAvailable = ZCBaseUtil.isNetworkAvailable(activity)
                    sectionList = ZOHOCreator.getSectionList(zcApp, isNetAvailable)
                    otherAppSectionList = sectionList
                }
                val componentLinkName = openUrlInfo.componentLinkName
                if (componentLinkName != null && sectionList != null) {
                    val match = ZCBaseUtilKt.getComponentMatchingLinkName(sectionList, componentLinkName, true)
                    if (match?.component != null) {
                        return@executeAsync match.component
                    }
                }
                // Component not found in the section list, so fetch its details directly
                val componentLinkName2 = openUrlInfo.componentLinkName
                if (componentLinkName2 != null) {
                    val componentDetailsFromUrl = ZOHOCreator.getComponentDetails(zcApp, listOf(componentLinkName2))
                    // Fetched details are appended to the hidden components of a section chosen
                    // for the app, so later lookups can find them, and the first is returned.
                    if (componentDetailsFromUrl.isNotEmpty()) {
                        (ZCBaseUtilKt.getSectionForAddingHiddenComponentInV2(zcApp, sectionList).getHiddenComponents() as MutableList<ZCComponent>).addAll(componentDetailsFromUrl)
                        return@executeAsync componentDetailsFromUrl[0]
                    }
                    // The link name may name a section instead; its first component is returned,
                    // or null if it has none.
                    val sectionWithLinkName = ZCBaseUtilKt.findSectionUsingLinkName(sectionList, componentLinkName2)
                    if (sectionWithLinkName != null) {
                        return@executeAsync sectionWithLinkName.getComponentsWithSameInstance().getOrNull(0)
                    }
                }
                // A section URL with a null or empty link name skips the steps above and opens the
                // first section's first component.
                if (openUrlInfo.isSectionUrl) {
                    val componentLinkName3 = openUrlInfo.componentLinkName
                    if (componentLinkName3 == null || componentLinkName3.isEmpty()) {
                        if (sectionList != null && sectionList.isNotEmpty()) {
                            return@executeAsync sectionList[0].getComponentsWithSameInstance().getOrNull(0)
                        }
                    }
                }
                null
            }
            if (component != null) {
                // The component is rebuilt for zcApp with the URL's query string; record titles
                // are copied separately because the constructor does not take them.
                val zCComponent = ZCComponent(zcApp, component.getType(), component.getComponentName(), component.getComponentLinkName(), -1, openUrlInfo.queryString)
                zCComponent.addRecordTitle = component.addRecordTitle
                zCComponent.editRecordTitle = component.editRecordTitle
                openUrlHandler.openComponentScreen(openUrlInfo, zCComponent, otherAppSectionList)
            } else {
                openUrlHandler.handleComponentNotExistsCase()
            }
        }
    }
}
