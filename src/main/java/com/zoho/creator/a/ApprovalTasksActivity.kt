/*
 * Host activity for the approval task list. It themes itself from the current component's app,
 * sets the toolbar title and shows an ApprovalTasksListFragment in fragment_place. When a current
 * application exists, it also links the environment layout to that application's ZCAppViewModel.
 * In that case it rebuilds the list fragment each time a demo user change ends.
 */
package com.zoho.creator.a

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar

import com.zoho.bookings.a.R
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.EnvironmentConfigureLayout
import com.zoho.creator.ui.base.ZCAppViewModelStoreOwners
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper
import com.zoho.creator.ui.base.viewmodel.ZCAppViewModel

class ApprovalTasksActivity : ZCBaseActivity(), AndroidUIModeOverridableHelper {

    private var customToolbar: Toolbar? = null

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isOnline: Boolean) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val currentApplication = ZOHOCreator.currentApplication
        val zcComponent = ZOHOCreator.currentComponent
        // With no current component the activity returns before setting a theme or layout, so
        // nothing is shown.
        if (zcComponent == null) {
            return
        }
        ZCBaseUtil.setTheme(zcComponent.zcApp.themeColor, this)
        setContentView(R.layout.activity_approval_tasks)
        customToolbar = findViewById<View>(R.id.toolBarStartScreen) as Toolbar
        setSupportActionBar(customToolbar)

        ZCBaseUtil.setTitleBarFromTheme(this, customToolbar, 1, getString(R.string.approval_tasks))
        setListenerForToolBarButtons(customToolbar)

        if (currentApplication != null) {
            // The view model comes from the store owner for this application, and the environment
            // layout and the observer below use the same instance.
            val viewModel = ZCAppViewModelStoreOwners.of(
                this,
                currentApplication
            ).get(ZCAppViewModel::class.java)
            (findViewById<View>(R.id.environment_configure_layout) as EnvironmentConfigureLayout)
                .setViewModel(this, viewModel)
            // Reload the task list once a demo user change finishes, whether it succeeded or failed
            viewModel.demoUserChangeRefreshNotifier.observe(
                this
            ) { mcVMTaskResource ->
                if (mcVMTaskResource.status === ResourceStatus.SUCCESS || mcVMTaskResource.status === ResourceStatus.ERROR) {
                    // A new fragment replaces the current one, so the list is built again.
                    val fragment = ApprovalTasksListFragment()
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.fragment_place, fragment)
                    transaction.commit()
                }
            }
        }
            // The first list fragment is placed whether or not a current application exists; the
            // observer only swaps it later.
            val fragment = ApprovalTasksListFragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_place, fragment)
        fragmentTransaction.commit()
    }

    /**
     * The toolbar's back/cancel layout acts like the system back action; a null toolbar is
     * ignored.
     */
    fun setListenerForToolBarButtons(toolBar: Toolbar?) {
        if (toolBar != null) {
            toolBar.findViewById<RelativeLayout>(
                R.id.backCancelActionLayout
            ).setOnClickListener { view -> onBackPressed() }
        }
    }
}
