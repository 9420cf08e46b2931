/*
 * Hosts a ReportFragment in fragment_place for one report component. onCreate applies the theme
 * and may hand off to the splash screen. It can also load the application and component globals
 * from a file-download notification intent, then resolves the component from the intent or the
 * current global. With a component in hand it sets up the toolbar and the environment layout and
 * adds the fragment. A demo-user refresh replaces the fragment with a new one. Every attached
 * fragment that accepts a container receives the same fragmentContainerImpl. Back presses and
 * permission results go to the hosted fragment first.
 */
package com.zoho.creator.ui.report.base

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.EnvironmentConfigureLayout
import com.zoho.creator.ui.base.ZCAppViewModelStoreOwners
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.interfaces.ZCFragmentListenerForContainer
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper
import com.zoho.creator.ui.base.viewmodel.ZCAppViewModel
import com.zoho.creator.ui.report.base.container.ReportFragmentContainerDefaultImplForActivity

class ReportActivity: ZCBaseActivity(), AndroidUIModeOverridableHelper {

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
    }

    /**
     * Built when the activity object is created, before onCreate, and shared by every fragment
     * attached later.
     */
    private val fragmentContainerImpl = ReportFragmentContainerDefaultImplForActivity(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val currentApplication = ZOHOCreator.currentApplication
        if (currentApplication == null) {
            // Theme value 1 is used when no application is current.
            ZCBaseUtil.setTheme(1, this)
        } else {
            ZCBaseUtil.setTheme(currentApplication.themeColor, this)
        }
        setContentView(R.layout.activity_report)
        // Returning here leaves the layout without a report fragment.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
            return
        }
        var zcComponent: ZCComponent?
        if (this.intent.getBooleanExtra("IS_FROM_FILES_DOWNLOADING_NOTIFICATION", false)) {
            // Called before the intent's application and component overwrite the globals;
            // onDestroy calls resetOldZCObjects.
            storeOldZCObjects()
            val zcApplication = this.intent.getParcelableExtra<ZCApplication>("ZC_APPLICATION")
            ZOHOCreator.currentApplication = zcApplication

            val component = this.intent.getParcelableExtra<ZCComponent>("ZC_COMPONENT")
            ZOHOCreator.currentComponent = component
        }
        // The ZCCOMPONENT extra takes priority; otherwise the global is used, which may be the one
        // just set from the notification intent.
        zcComponent = intent.getParcelableExtra("ZCCOMPONENT")
        if (zcComponent == null) {
            zcComponent = ZOHOCreator.currentComponent
            if (zcComponent == null) {
                // With neither source, setup stops and no fragment is added.
                return
            }
        }
        val zcApp = zcComponent.getZCApp()
        val parentLayout = findViewById<View>(R.id.report_activity_parent_layout)
        val toolBar = findViewById<Toolbar>(R.id.toolBarStartScreen)!!
        setSupportActionBar(toolBar)
        ZCBaseUtil.setTitleBarFromTheme(this, toolBar, 1, zcComponent.componentName)
        setListenerForToolbarButtons(toolBar)
        val zcAppViewModel = ZCAppViewModelStoreOwners.of(this, zcApp).get(ZCAppViewModel::class.java)
        findViewById<EnvironmentConfigureLayout>(R.id.environment_configure_layout).setViewModel(this, zcAppViewModel)

        // Every status goes through the default screen handling; only SUCCESS or ERROR rebuilds
        // the report.
        zcAppViewModel.demoUserChangeRefreshNotifier.observe(this) { resource ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(this@ReportActivity,
                parentLayout,
                resource)

            if (resource.status == ResourceStatus.SUCCESS || resource.status == ResourceStatus.ERROR) {
                // If the refresh has cleared the current component, there is nothing to show, so
                // the activity closes.
                if (ZOHOCreator.currentComponent == null) {
                    finish()
                    return@observe
                }
                // A new ReportFragment replaces the old one; allowing state loss avoids an
                // exception if this fires after the state was saved.
                supportFragmentManager.beginTransaction().replace(R.id.fragment_place, ReportFragment()).commitAllowingStateLoss()
            }
        }

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            val supportFragmentManager = supportFragmentManager
            supportFragmentManager.beginTransaction().replace(R.id.fragment_place, ReportFragment()).commitAllowingStateLoss()
        }
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is ZCFragmentListenerForContainer) {
            // Injected at attach time, so the fragment has its container before its own setup
            // runs.
            fragment.fragmentContainer = fragmentContainerImpl
        }
    }

    fun setListenerForToolbarButtons(toolbar: Toolbar?) {
        if (toolbar != null) {
            (toolbar.findViewById<View>(R.id.backCancelActionLayout) as RelativeLayout).setOnClickListener {
                onBackPressed()
            }
        }
    }

    override fun onBackPressed() {
        // The fragment may consume the press; if it does not, the default handling runs. If no
        // fragment is present, the press does nothing.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_place) as ZCFragment?
        if (fragment != null && !fragment.interceptBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Upper 16 bits are zero only for requests made by this activity itself
        val fragmentCode = requestCode shr 16 and 0xffff

        // Only results for requests made by the activity itself are passed to the hosted fragment.
        if (fragmentCode == 0) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_place) as ZCFragment?

            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with storeOldZCObjects from the notification path in onCreate.
        resetOldZCObjects()
    }
}
