/*
 * Intercepts open-URL actions raised inside the application dashboard and decides where the target
 * component loads. For same-window or parent-window requests, a component of the current
 * application loads in place when the section list layout type is 3, 5 or 100. A component of
 * another application is published through ZOHOCreator's current fields, and the dashboard
 * activity is restarted for it. All other cases fall through to the base interceptor.
 */
package com.zoho.creator.a.openurl

import android.content.Intent
import android.os.Bundle
import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt
import com.zoho.creator.a.viewmodel.ApplicationDashboardViewModel
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.openurl.AbstractOpenURLInterceptor

class ApplicationDashboardOpenUrlInterceptor(private val activity: ApplicationDashboardActivityKt, private val viewModel: ApplicationDashboardViewModel):AbstractOpenURLInterceptor(activity, null) {

    override fun getCurrentLoadedComponent(): ZCComponent? {
        return viewModel.loadedComponentReference
    }

    override fun handleOpenURLComponentLoading(
        zcComponent: ZCComponent,
        windowType: ZCOpenUrl.WindowType,
        extras: Bundle,
        formattedSContent: List<ZCSection>?
    ): Boolean {
        // Throws if the view model has no application loaded yet.
        val sectionListLayoutType = viewModel.zcApp!!.getSectionListLayoutType()
        val sameApplicationComponent = activity.isSameApplicationComponent(zcComponent)
        if((windowType == ZCOpenUrl.WindowType.SAME_WINDOW || windowType == ZCOpenUrl.WindowType.PARENT_WINDOW)) {
            if (sameApplicationComponent && (sectionListLayoutType==3 || sectionListLayoutType==5 || sectionListLayoutType==100)) {
                zcComponent.formZCNextUrl = extras.getString("zc_NextUrl")
                activity.loadComponent(zcComponent)
                return true
            }else if(!sameApplicationComponent){
                // These are set before the intent is built, because the ZCAPPLICATION extra below
                // reads ZOHOCreator.currentApplication back.
                ZOHOCreator.currentApplication = zcComponent.zcApp
                ZOHOCreator.currentComponent = zcComponent
                ZOHOCreator.currentSectionList = formattedSContent
                // Handling the existing ZCNext Url for componentZCApp
                zcComponent.formZCNextUrl = extras.getString("zc_NextUrl")
                // Removed so that copying the extras into the intent does not carry the next URL
                // too. From here it travels only on the component.
                extras.remove("zc_NextUrl")
                val intent = Intent(activity, ApplicationDashboardActivityKt::class.java)
                val zcApp = Bundle()
                intent.putExtra("ISCACHED", activity.intent.getBooleanExtra("ISCACHED", false))
                intent.putExtra("ISFROMDASHBOARD", activity.intent.getBooleanExtra("ISFROMDASHBOARD", false))
                intent.putExtra("ZCAPPLICATION", ZOHOCreator.currentApplication)
                intent.putExtra("IS_SECTION_LIST_LOADED_IN_OFFLINE_MODE", false)
                intent.putExtra("OTHERAPPLICATION_OPENURL", true)
                intent.putExtra("OpenUrl window type", windowType)
                intent.putExtras(extras)
                intent.putExtras(zcApp)
                activity.startActivity(intent)
                // Finishing replaces the current dashboard instead of stacking a second one on top
                // of it.
                activity.finish()
                return true
            }
        }
        // Reached for other window types, and for a same-application component whose layout type
        // is not 3, 5 or 100.
        return super.handleOpenURLComponentLoading(zcComponent, windowType, extras, formattedSContent)
    }

    // Close action is handled here only for section list layout types 3 and 5.
    override fun handleScriptCloseAction(): Boolean {
        val applicationLayoutType = viewModel.zcApp!!.getSectionListLayoutType()
        return applicationLayoutType == 3 || applicationLayoutType==5
    }

}
