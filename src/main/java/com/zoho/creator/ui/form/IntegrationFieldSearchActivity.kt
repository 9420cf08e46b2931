/*
 * Sets up a themed screen with an empty, title-less toolbar, then puts
 * IntegrationFieldSearchFragment in its container the first time the activity is created.
 */
package com.zoho.creator.ui.form

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil

/**
 * Hosts IntegrationFieldSearchFragment, the list of search conditions of an integration field
 * (the field comes through the user object "SEARCH_ZCFIELD"). The fragment sets the result.
 */
class IntegrationFieldSearchActivity : ZCBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this helper returns true, onCreate stops here, before any theme or layout is set.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
            return
        }
        // Falls back to theme value 1 when there is no current application.
        ZCBaseUtil.setTheme(ZOHOCreator.currentApplication?.themeColor ?: 1, this)
        setContentView(R.layout.activity_integration_field_search)
        val toolbar = findViewById<Toolbar>(R.id.activity_toolBar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // here would stack a second copy over it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.integration_search_fragment_container, IntegrationFieldSearchFragment())
                .commit()
        }
    }

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
    }
}
