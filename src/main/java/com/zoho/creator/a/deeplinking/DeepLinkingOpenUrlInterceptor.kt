/*
 * Open-URL interceptor for the deep-link entry activity. When an open URL resolves to a component,
 * it writes the application, section list and layout type into global ZOHOCreator/ZCTheme state.
 * It then starts ApplicationDashboardActivityKt with the component's link name and query string.
 * Any other resolved intent is simply started. In both cases the current activity finishes and
 * true is returned, so the base class takes no further action.
 */
package com.zoho.creator.a.deeplinking

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.openurl.AbstractOpenURLInterceptor

class DeepLinkingOpenUrlInterceptor(private val activity: AppCompatActivity) : AbstractOpenURLInterceptor(
    activity, null
) {
    /**
     * Global state is set before startActivity so the dashboard sees this application and section
     * list when it starts.
     */
    override fun handleOpenURLComponentLoading(
        zcComponent: ZCComponent,
        windowType: ZCOpenUrl.WindowType,
        bundle: Bundle,
        list: List<ZCSection>?
    ): Boolean {
        ZCTheme.layoutType = 1
        ZOHOCreator.currentApplication = zcComponent.zcApp
        ZOHOCreator.currentSectionList = list
        // The flag is sent twice: once inside the nested "DEEPLINKING_BUNDLE" extra, and once
        // copied to the top level by putExtras below.
        val deepLinkingBundle = Bundle()
        deepLinkingBundle.putBoolean("FROM_LINK_URL", true)
        val newAppNavigationActivityIntent = Intent(activity, ApplicationDashboardActivityKt::class.java)
        newAppNavigationActivityIntent.putExtra("DEEPLINKING_COMPONENT_LINK_NAME", zcComponent.getComponentLinkName())
        newAppNavigationActivityIntent.putExtra("DEEPLINKING_QUERY_STRING", zcComponent.queryString)
        newAppNavigationActivityIntent.putExtra("IS_OPEN_DASHBOARD_ON_BACK_PRESS", false)
        newAppNavigationActivityIntent.putExtra("com.zoho.creator.a.DEEPLINKING_BUNDLE", deepLinkingBundle)
        // The section list was already placed in ZOHOCreator.currentSectionList, so the dashboard
        // is told not to fetch it again.
        newAppNavigationActivityIntent.putExtra("IS_SECTION_LIST_FETCH_NEEDED", false)
        newAppNavigationActivityIntent.putExtras(deepLinkingBundle)
        activity.startActivity(newAppNavigationActivityIntent)
        activity.finish()
        return true
    }

    override fun handleOpenURLIntentExecution(
        intent: Intent,
        windowType: ZCOpenUrl.WindowType,
        openURLRequestCode: Int
    ): Boolean {
        activity.startActivity(intent)
        activity.finish()
        return true
    }

    /**
     * No component is ever loaded in this activity.
     */
    override fun getCurrentLoadedComponent(): ZCComponent? {
        return null
    }
}
