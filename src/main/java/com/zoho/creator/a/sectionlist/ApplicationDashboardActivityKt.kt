/*
 * Shows one application's section list. It resolves and themes the application, gets the view
 * model class that MobileUtil selects, and hands all UI work to a SectionListLayoutConstructor
 * chosen by the application's layout type. The activity observes the view model's section list,
 * initial-load errors and the shared notification count, and forwards each to the constructor.
 * Back presses, offline toggles and component loads go to the constructor too. The view model
 * outlives recreation, so the list loads only on a fresh start or while it is still empty.
 */
package com.zoho.creator.a.sectionlist

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import com.zoho.bookings.a.R
import com.zoho.creator.a.MobileUtil
import com.zoho.creator.a.ZCreatorApplication
import com.zoho.creator.a.ZohoCreatorDashBoardActivity
import com.zoho.creator.a.openurl.ApplicationDashboardOpenUrlInterceptor
import com.zoho.creator.a.viewmodel.ApplicationDashboardViewModel
import com.zoho.creator.a.viewmodel.BookingsAppDashboardViewModel
import com.zoho.creator.a.viewmodel.WorkAppDashboardViewModel
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.CustomSupportToolbar
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptor
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptorProvider

/**
 * One application: its sections and components in the application's layout (a list of sections
 * by default; a bottom bar or a side menu when the application asks for one). The application
 * comes as the extra ZCAPPLICATION or as ZOHOCreator's current application; with ISCACHED the
 * sections already fetched (ZOHOCreator's current section list) are shown at once.
 */
class ApplicationDashboardActivityKt : ZCBaseActivity(), OpenUrlInterceptorProvider {

    /**
     * Assigned in onCreate only after an application is found. onResume checks isInitialized
     * because onCreate can finish early without it.
     */
    lateinit var viewModel: ApplicationDashboardViewModel
    private lateinit var layoutConstructor: SectionListLayoutConstructor

    companion object {
        @JvmStatic
        fun getViewModelClass(): Class<out ApplicationDashboardViewModel> = when {
            MobileUtil.isBookingsService() -> BookingsAppDashboardViewModel::class.java
            MobileUtil.isWorkApp() -> WorkAppDashboardViewModel::class.java
            else -> ApplicationDashboardViewModel::class.java
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The intent's application takes precedence; the framework's current application covers
        // launches without the extra.
        val zcApp: ZCApplication? = intent.getParcelableExtra("ZCAPPLICATION") ?: ZOHOCreator.currentApplication
        if (zcApp != null) {
            // The theme has to be set before super.onCreate so the views inflate with it.
            ZCBaseUtil.setTheme(zcApp.themeColor, this)
        }
        super.onCreate(savedInstanceState)
        // With no application there is nothing to show. The activity closes, but only after
        // super.onCreate, which Android requires.
        if (zcApp == null) {
            finish()
            return
        }
        ZOHOCreator.currentApplication = zcApp
        setContentView(R.layout.activity_application_dashboard)

        viewModel = ViewModelProvider(this).get(getViewModelClass())
        // Either extra reuses the framework's current section list. Without them the view model
        // starts with no sections.
        val isCached = intent.getBooleanExtra("ISCACHED", false) || intent.getBooleanExtra("LOAD_SECTIONLIST_FROM_CACHE", false)
        viewModel.initWithDetails(zcApp, if (isCached) ZOHOCreator.currentSectionList else null, getInitialComponent(zcApp))
        viewModel.isSectionListFetchedFromOffline = intent.getBooleanExtra("IS_SECTION_LIST_LOADED_IN_OFFLINE_MODE", false)
        viewModel.isSingleCreatorWorkApp = intent.getBooleanExtra("isSingleCreatorWorkApp", false)
        viewModel.notificationCountViewModel = ZCreatorApplication.delegate.notificationCountViewModel

        // Example: type 5 builds the bottom bar without scrolling. Any value other than 3, 5 and
        // 100 falls back to the one-column list.
        layoutConstructor = when (zcApp.sectionListLayoutType) {
            3 -> SectionListBottomBarWithScrollLayoutConstructor(this, viewModel, zcApp)
            5 -> SectionListBottomBarWithoutScrollConstructor(this, viewModel, zcApp)
            100 -> SectionListHamburgerLayoutConstructor(this, viewModel, zcApp)
            else -> SectionListOneColumnLayoutConstructor(this, viewModel, zcApp)
        }
        val toolbar = findViewById<CustomSupportToolbar>(R.id.activityToolBar)
        setSupportActionBar(toolbar)
        // False means the constructor left the toolbar alone, so the theme's title bar with the
        // app name is applied.
        if (!layoutConstructor.configureToolbar(toolbar)) {
            ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 1, zcApp.appName)
        }
        layoutConstructor.constructLayoutUI()
        layoutConstructor.initDefaultHandler()
        ZCBaseUtilKt.initViewModel(this, viewModel, window.decorView)

        viewModel.sectionList.observe(this) { sections ->
            layoutConstructor.setOrRefreshData(sections, true)
            // the bottom bars and the side menu show their first component at once (with one component a bar is hidden)
            val initialComponent = viewModel.toLoadInitialComponent ?: sections.takeIf { zcApp.sectionListLayoutType in intArrayOf(3, 5, 100) }
                ?.filter { !it.isHidden }?.flatMap { it.componentsWithSameInstance }?.firstOrNull { !it.isComponentHidden }
            // The flag lives in the view model, so later refreshes and recreation do not reopen
            // the component.
            if (initialComponent != null && !viewModel.isInitialComponentLoaded) {
                viewModel.isInitialComponentLoaded = true
                layoutConstructor.loadComponent(initialComponent, false)
            }
        }
        viewModel.initialLoadLiveData.observe(this) { resource ->
            if (resource.status == ResourceStatus.ERROR) {
                val exception = resource.zcException
                if (exception != null) {
                    layoutConstructor.handleError(ZCExceptionError(exception, resource.asyncProperties))
                }
            }
        }
        // The count view model is shared across the app, so updates from any screen reach this
        // layout. Null data counts as 0.
        viewModel.notificationCountViewModel?.notificationCountLiveData?.observe(this) {
            if (it.status == ResourceStatus.SUCCESS) {
                layoutConstructor.updateNotificationCount(it.data ?: 0)
            }
        }
        // A new launch always loads. After recreation, the retained view model loads only if it
        // holds no sections yet.
        if (savedInstanceState == null || viewModel.sectionList.value == null) {
            viewModel.loadInitialSectionList()
        }
    }

    /** A component to open at once: the extra ZCCOMPONENT, or the one a link names. */
    private fun getInitialComponent(zcApp: ZCApplication): ZCComponent? {
        intent.getParcelableExtra<ZCComponent>("ZCCOMPONENT")?.let { return it }
        // Without ZCCOMPONENT, a component of UNKNOWN type is built from the link name and query
        // string; with neither extra, nothing opens at start.
        val linkName = intent.getStringExtra("DEEPLINKING_COMPONENT_LINK_NAME") ?: return null
        return ZCComponent(zcApp, ZCComponentType.UNKNOWN, "", linkName, -1, intent.getStringExtra("DEEPLINKING_QUERY_STRING"))
    }

    fun loadComponent(component: ZCComponent) {
        layoutConstructor.loadComponent(component, true)
    }

    /** Whether the component belongs to the application shown here. */
    fun isSameApplicationComponent(component: ZCComponent): Boolean {
        val zcApp = viewModel.zcApp ?: return false
        // Returns false before the view model has an application. A match needs both the owner and
        // the link name.
        return component.appOwner == zcApp.appOwner && component.appLinkName == zcApp.appLinkName
    }

    fun showOrHideBottomBar(show: Boolean) {
        (layoutConstructor as? SectionListBottomBarWithScrollLayoutConstructor)?.let { it.showOrHideBottomBar(show); return }
        findViewById<View>(R.id.bottom_bar_container)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Widens the profile view of the side menu from the picture's width to its own. */
    fun startProfileLayoutAnimate(profileView: LinearLayout, profileImageViewLayout: LinearLayout, profileViewWidth: Int, imageWidth: Int) {
        // Example: imageWidth 48 and profileViewWidth 240 widen the view from 48 to 240 px over
        // 300 ms. layoutParams is reassigned each frame, so the view is laid out again.
        val animator = ValueAnimator.ofInt(imageWidth, profileViewWidth)
        animator.addUpdateListener {
            profileView.layoutParams = profileView.layoutParams.apply { width = it.animatedValue as Int }
        }
        animator.duration = 300
        animator.start()
    }

    override fun onResume() {
        super.onResume()
        // back from a form or the offline entries: their count follows the entries made, sent or deleted
        if (::viewModel.isInitialized) {
            viewModel.updateOfflineEntry()
        }
    }

    override fun onBackPressed() {
        // When the constructor consumes Back, the activity stays open.
        if (layoutConstructor.interceptBackPress()) {
            return
        }
        // Opened from a link or a shortcut, Back leads to the application list.
        if (isTaskRoot && !ZCBaseUtil.isIndividualMobileCreatorApp(this) && !ZCBaseUtil.isCustomerPortalApp(this)
            && intent.getBooleanExtra("IS_OPEN_DASHBOARD_ON_BACK_PRESS", true) && !intent.getBooleanExtra("ISFROMDASHBOARD", false)) {
            // The dashboard starts before this activity finishes, so the task keeps a screen.
            // IS_OPEN_DASHBOARD_ON_BACK_PRESS defaults to true, so callers opt out by passing
            // false.
            startActivity(Intent(this, ZohoCreatorDashBoardActivity::class.java))
        }
        super.onBackPressed()
    }

    override fun getOpenUrlInterceptor(): OpenUrlInterceptor {
        return ApplicationDashboardOpenUrlInterceptor(this, viewModel)
    }

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
        // The flag is inverted: the layout is told whether the section list is online.
        layoutConstructor.onToggleOfflineAndOnlineSectionList(!isOfflineMode)
    }
}
