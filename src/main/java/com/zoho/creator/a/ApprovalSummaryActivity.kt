/*
 * Host activity that applies the current application's theme, sets up a toolbar with an empty
 * title and places an ApprovalSummaryFragment in fragment_place.
 */
package com.zoho.creator.a

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar

import com.zoho.bookings.a.R
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper

class ApprovalSummaryActivity : ZCBaseActivity(), AndroidUIModeOverridableHelper {

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNoNetwork: Boolean) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val currentApplication = ZOHOCreator.currentApplication
            ?: return
        ZCBaseUtil.setTheme(currentApplication.themeColor, this)
        setContentView(R.layout.activity_mcrecord)
        val customToolBar = findViewById<View>(R.id.toolBarStartScreen) as Toolbar
        customToolBar.title=""
        setSupportActionBar(customToolBar)
        ZCBaseUtil.setTitleBarFromTheme(this, customToolBar, 1, "")
        setListenerForToolbarButtons(customToolBar)
        val fragment = ApprovalSummaryFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_place, fragment)
        transaction.commit()

    }

    /**
     * The toolbar's back/cancel layout acts like the system back action; a null toolbar is
     * ignored.
     */
    fun setListenerForToolbarButtons(customToolBar: Toolbar?) {
        if (customToolBar != null) {
            customToolBar.findViewById<RelativeLayout>(
                R.id.backCancelActionLayout
            ).setOnClickListener { view -> onBackPressed() }
        }
    }

}
