/*
 * Shows the aggregate summary for the report found in ZOHOCreator.currentView, inside a themed
 * toolbar screen. onCreate finishes at once when the app must restart from the splash screen or no
 * report exists. Otherwise it adds a ReportAggregateSummaryFragment on first creation. Back
 * presses go through the default handling and then cancel the current task.
 */
package com.zoho.creator.ui.report.base

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper

class ReportAggregateSummaryActivity : ZCBaseActivity(), AndroidUIModeOverridableHelper {

    /**
     * Read once when the activity object is created, before onCreate; a null value makes onCreate
     * finish.
     */
    private val zcReport: ZCReport? = ZOHOCreator.currentView

    private var mToolbar: Toolbar? = null
    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
        // mToolbar is null until onCreate sets it.
        ZCBaseUtil.changeToolbarDrawable(this, mToolbar, false, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this) || zcReport == null) {
            finish()
            return
        }

        ZCBaseUtil.setTheme(ZCBaseUtil.getThemeColorType(), this)

        setContentView(R.layout.activity_report_aggregate_summary)

        mToolbar = findViewById(R.id.toolBar)
        setSupportActionBar(mToolbar)
        ZCBaseUtil.setTitleBarFromTheme(this, mToolbar, 1,
                resources.getString(R.string.recordlisting_aggrsummary_label_title))

        setListenerForToolbarButtons(mToolbar)

        // Only on first creation; a recreated activity keeps the restored fragment.
        if (savedInstanceState == null) {
            val fragment = ReportAggregateSummaryFragment()

            val supportFragmentManager = supportFragmentManager
            supportFragmentManager.beginTransaction().replace(R.id.aggregate_fragment_place, fragment).commitAllowingStateLoss()
        }
    }

    private fun setListenerForToolbarButtons(toolbar: Toolbar?) {
        if (toolbar != null) {
            (toolbar.findViewById<View>(R.id.backCancelActionLayout) as RelativeLayout).setOnClickListener { onBackPressed() }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling, which may already have started finishing the
        // activity.
        cancelCurrentTask()
    }
}
