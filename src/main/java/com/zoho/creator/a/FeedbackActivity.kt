/*
 * Hosts the feedback flow in a single fragment container. The theme is chosen from intent flags,
 * and the toolbar's back area walks the fragment back stack. The activity starts on
 * FeedbackFragment. A back-stack listener retitles the toolbar whenever FeedbackFragment or
 * SelectFeedbackApplicationFragment becomes current. Dashboard-themed launches report no current
 * application.
 */
package com.zoho.creator.a

import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import com.zoho.bookings.a.R
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper
import com.zoho.creator.ui.base.theme.setDashboardTheme

class FeedbackActivity : ZCBaseActivity(), AndroidUIModeOverridableHelper {

    private lateinit var toolbar : Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is written into the intent before super.onCreate, so it is already present
        // while the base class's onCreate runs.
        intent.putExtra("IS_FEEDBACK_FORM", true)
        super.onCreate(savedInstanceState)
        val isDashboardTheme: Boolean = this@FeedbackActivity.intent?.getBooleanExtra("IS_DASHBOARD_THEME", false) ?: false
        // A login error forces the dashboard activity theme. Otherwise the mobile theme color type
        // is applied, with the dashboard theme added only when IS_DASHBOARD_THEME is set. This
        // runs before setContentView so the inflated layout uses the chosen theme.
        if (this@FeedbackActivity.intent.getBooleanExtra("IS_ERROR_OCCURRED_DURING_LOGIN", false)) {
            this@FeedbackActivity.setTheme(R.style.ZohoCreatorDashboardActivityTheme)
            this@FeedbackActivity.setDashboardTheme()
        } else {
            ZCBaseUtil.setTheme(MobileUtil.getThemeColorType(), this@FeedbackActivity)
            if (isDashboardTheme) {
                this@FeedbackActivity.setDashboardTheme()
            }
        }
        setContentView(R.layout.activity_feedback)

        toolbar = this@FeedbackActivity.findViewById<Toolbar>(R.id.toolBarStartScreen)

        setSupportActionBar(toolbar)
        ZCBaseUtil.setTitleBarFromTheme(this@FeedbackActivity, toolbar, 1, this@FeedbackActivity.getString(R.string.feedback_label_title))
        this@FeedbackActivity.setListenerForToolBarButtons(toolbar)

        val fragment = FeedbackFragment.newInstance()

        // The initial replace below is not put on the back stack, so the first title comes from
        // the setTitleBarFromTheme call above. This listener retitles the toolbar only after later
        // back-stack changes.
        supportFragmentManager.addOnBackStackChangedListener {
            // This block will be executed after the backstack has been modified.
            // You can check the current fragment.
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (currentFragment is FeedbackFragment) {
                toolbar?.title = getString(R.string.feedback_label_title)
                ZCBaseUtil.setTitleBarFromTheme(this@FeedbackActivity, toolbar!!, 1, this@FeedbackActivity.getString(R.string.feedback_label_title))
            } else if (currentFragment is SelectFeedbackApplicationFragment) {
                toolbar?.title = getString(R.string.feedback_title_selectapp)
                ZCBaseUtil.setTitleBarFromTheme(this@FeedbackActivity, toolbar!!, 1, this@FeedbackActivity.getString(R.string.feedback_title_selectapp))
            }
        }

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing fragment, and replacing it would discard that state.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragment_container, fragment)
            transaction.commit()
        }
    }

    private fun setListenerForToolBarButtons(toolbar: Toolbar) {
        val layout = toolbar.findViewById<RelativeLayout>(R.id.backCancelActionLayout) as RelativeLayout
        layout.setOnClickListener() { onBackPressed() }
    }

    override fun onBackPressed() {
        // This pops the top fragment entry when there is one. Only with an empty stack does
        // default back handling run.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    override fun getZCApplicationInstance(): ZCApplication? {
        // Dashboard-themed launches return null. All others defer to the interface's default
        // implementation.
        if (intent != null && intent.getBooleanExtra("IS_DASHBOARD_THEME", false)) return null
        return super<AndroidUIModeOverridableHelper>.getZCApplicationInstance()
    }

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {}

}
