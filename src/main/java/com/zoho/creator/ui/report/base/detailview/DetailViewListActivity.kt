/*
 * Hosts the record detail screen in a single fragment container, chosen in onCreate from the
 * current component and the launch intent. onCreate first handles external-notification launches
 * and then sets the layout. It stops early if the app has to restart from the splash screen. It
 * then applies the theme and toolbar from the current application. Record-summary components with
 * no current view go to fetchReport; otherwise a single-record fragment (for CRM choices) or the
 * list fragment is placed in fragment_place. setApplicationObjectSet binds the environment bar to
 * the app view model and finishes the activity when a demo-user refresh ends. onActivityResult
 * passes one request code on to the list fragment.
 */
package com.zoho.creator.ui.report.base.detailview

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.EnvironmentConfigureLayout
import com.zoho.creator.ui.base.ZCAppViewModelStoreOwners
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper
import com.zoho.creator.ui.base.viewmodel.ZCAppViewModel
import com.zoho.creator.ui.report.base.R

class DetailViewListActivity : ZCBaseActivity(), AndroidUIModeOverridableHelper {

    private var activityZCAppViewModelReferenceForEnvSwitchLayout: ZCAppViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // For notification launches, this sets the global memory flag and layout type, then
        // deletes the stored notification matching the RFIDCONTENT extra; a missing or empty extra
        // skips the delete.
        if (intent.getBooleanExtra("EXTERNAL_NOTIFICATION", false)) {
            ZOHOCreator.isAppMemoryNotCleared = true
            ZCTheme.layoutType = 1
            val rFIDContent: String? = intent.getStringExtra("RFIDCONTENT")
            rFIDContent?.let {
                if (it.isNotEmpty()) {
                    ZOHOCreator.recordDBHelper?.deleteNotificationFromTable(it)
                }
            }

        }
        setContentView(R.layout.activity_mcrecord)

        // When startAppFromSplashIfAppKilled returns true, onCreate ends here, so no theme,
        // toolbar or fragment is set up.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
            return
        }
        val zCApplication: ZCApplication? = ZOHOCreator.currentApplication
        val zCcomponent: ZCComponent? = ZOHOCreator.currentComponent

        // With no current application, the theme colour falls back to 1.
        val themeColor: Int = zCApplication?.getThemeColor() ?: 1
        ZCBaseUtil.setTheme(themeColor, this)
        // Only a non-null application reaches setApplicationObjectSet, whose !! depends on it.
        if (zCApplication != null) {
            setApplicationObjectSet(zCApplication, false)
        }
        val toolbar: Toolbar? = findViewById<Toolbar>(R.id.toolBarStartScreen)
        setSupportActionBar(toolbar)
        ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 1, "")
        setListenerForToolbarButtons(toolbar)


        // On this branch no fragment is committed here; fetchReport alone decides what happens.
        if (zCcomponent != null && zCcomponent.type == ZCComponentType.RECORD_SUMMARY && ZOHOCreator.currentView == null) {
            fetchReport()
        } else {
            val fragment: ZCFragment
            if (intent.getBooleanExtra("ISCRMCHOICES", false)) {
                // The record value is a stored user object, and POSITION (default 0) picks the
                // choice, so POSITION 2 uses getChoices()[2]; with no stored value the activity
                // finishes without a fragment.
                val recordValue = ZCBaseUtil.getUserObject("ZCRECORDVALUE") as ZCRecordValue?
                val displayPosition = intent.getIntExtra("POSITION", 0)
                if (recordValue == null) {
                    finish()
                    return
                }
                val choice = recordValue.getChoices()[displayPosition] as ZCChoice
                // The choice's key, values and display value become a standalone ZCRecord for the
                // single-record fragment.
                fragment = DetailViewFragmentForSingleRecord(ZCRecord(choice.key, choice.values, choice.displayValue))
            } else {
                fragment = DetailViewListFragment()
            }
            val fragmentManager: FragmentManager = this.supportFragmentManager
            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
            // replace drops any fragment already in fragment_place, so the container holds one
            // fragment at a time.
            fragmentTransaction.replace(R.id.fragment_place, fragment)
            fragmentTransaction.commit()
        }
    }

    private fun fetchReport() {
    }

    /**
     * A null toolbar leaves the back/cancel layout without a click handler.
     */
    fun setListenerForToolbarButtons(toolbar: Toolbar?) {
        toolbar?.let {
            val LL_fragmentTitleBarBackButton: RelativeLayout =
                toolbar.findViewById<View>(R.id.backCancelActionLayout) as RelativeLayout
            LL_fragmentTitleBarBackButton.setOnClickListener { onBackPressed() }
        }
    }

    fun isOpenedFromRecordListing(): Boolean {
        return intent.getBooleanExtra("IS_FROM_RECORDLISTING",false)
    }

    fun setApplicationObjectSet(zCApplication: ZCApplication?, isFromNebula: Boolean) {
        val appViewModel: ZCAppViewModel =
            ZCAppViewModelStoreOwners.of(this, zCApplication!!, false, isFromNebula)
                .get(ZCAppViewModel::class.java)
        // The environment layout and the observer are set up only when the stored reference is
        // null or differs from the view model just resolved.
        if (activityZCAppViewModelReferenceForEnvSwitchLayout == null || appViewModel != activityZCAppViewModelReferenceForEnvSwitchLayout) {
            val environmentTopLayout =
                findViewById<EnvironmentConfigureLayout>(R.id.environment_configure_layout)
            environmentTopLayout.setViewModel(this, appViewModel)
            // The observer finishes the activity once the demo-user change refresh reports SUCCESS
            // or ERROR; any other status returns without action.
            appViewModel.demoUserChangeRefreshNotifier
                .observe(
                this,
                Observer<Resource<*>> label@{ t ->
                    if (t.status == ResourceStatus.SUCCESS) {
                    } else if (t.status == ResourceStatus.ERROR) {
                    } else {
                        return@label
                    }
                    finish()
                })
        }
    }

    /**
     * Both supertypes provide getZCApplicationInstance, so Kotlin requires this override; it picks
     * the helper's version.
     */
    override fun getZCApplicationInstance(): ZCApplication? {
        return super<AndroidUIModeOverridableHelper>.getZCApplicationInstance()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 29 is forwarded, and only when fragment_place holds a
        // DetailViewListFragment; any other case gets just the super call.
        if (requestCode == 29) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_place)
            if (fragment is DetailViewListFragment) {
                fragment.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
}
