package com.zoho.creator.a.dashboard

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.zoho.bookings.a.R
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorNew
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import kotlinx.coroutines.launch

/**
 * The entries of one form that wait offline (or failed to sync, with ISFAILEDENTRIES): the form
 * is the extra ZCCOMPONENT.
 */
class OfflineFormActivity : ZCBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_form)
        val component = intent.getParcelableExtra<ZCComponent>("ZCCOMPONENT")
        if (component == null) {
            finish()
            return
        }
        ZCBaseUtil.setTitleBarFromTheme(this, findViewById<Toolbar>(R.id.activityToolBar), 1, component.componentName)
        val listView = findViewById<ListView>(R.id.offline_form_entries_listview)
        val emptyTextView = findViewById<ZCCustomTextView>(R.id.offline_form_no_entries_textview)
        val showFailedEntries = intent.getBooleanExtra("ISFAILEDENTRIES", false)
        lifecycleScope.launch {
            val entries = try {
                val form: ZCForm? = ZOHOCreatorNew.getSelectedFormV2(component, true)
                if (form == null) emptyList() else ZOHOCreator.getFormOfflinedRecords(form, !showFailedEntries).map { it.recordId.toString() }
            } catch (e: ZCException) {
                emptyList<String>()
            }
            emptyTextView.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
            emptyTextView.setText(R.string.offline_form_message_noentries)
            listView.adapter = ArrayAdapter(this@OfflineFormActivity, android.R.layout.simple_list_item_1, entries)
        }
    }

    override fun onToggleOfflineAndOnlineMode(isOnlineMode: Boolean, autoSyncFromPending: Boolean) {
    }
}
