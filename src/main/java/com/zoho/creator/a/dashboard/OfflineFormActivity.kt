/*
 * Lists one form's records that are stored offline, or those that failed to sync, and lets the
 * user open or delete them. onCreate passes the form and the failed-entries flag to
 * OfflineRecordsViewModel, then observes the loaded records and the delete outcome, each of which
 * rebuilds the list. A tap starts the form screen with request code 1000, and an OK result back
 * reloads. The delete menu item and the back key share the delete flag of the current adapter.
 */
package com.zoho.creator.a.dashboard

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.zoho.bookings.a.R
import com.zoho.creator.a.dashboard.adapters.OfflineRecordsListAdapter
import com.zoho.creator.a.viewmodel.OfflineRecordsViewModel
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper
import com.zoho.creator.ui.base.theme.ui.ZCTheme

/**
 * The entries of one form that wait offline (or failed to sync, with ISFAILEDENTRIES): the form
 * is the extra ZCCOMPONENT. Each entry is listed by its values; a tap opens it in the form (a
 * failed one to be sent again), a swipe or the checked rows of the delete mode remove it.
 */
class OfflineFormActivity : ZCBaseActivity() {

    private lateinit var viewModel: OfflineRecordsViewModel
    private lateinit var recyclerView: CustomRecyclerView
    /**
     * Null until the first successful load; the menu and back handlers test it before touching
     * delete mode.
     */
    private var adapter: OfflineRecordsListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_form)
        // Without the form there is nothing to list, so the screen closes before any view or view
        // model is set up.
        val component = intent.getParcelableExtra<ZCComponent>("ZCCOMPONENT")
        if (component == null) {
            finish()
            return
        }
        val toolbar = findViewById<Toolbar>(R.id.activityToolBar)
        setSupportActionBar(toolbar)
        ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 1, component.componentName)
        toolbar.findViewById<View>(R.id.backCancelActionLayout).setOnClickListener { onBackPressed() }
        recyclerView = findViewById(R.id.offline_form_entries_listview)
        recyclerView.layoutManager = LinearLayoutManager(this)
        viewModel = ViewModelProvider(this)[OfflineRecordsViewModel::class.java]
        // The flag defaults to false, so an intent without ISFAILEDENTRIES lists entries waiting
        // offline.
        viewModel.initialize(component.zCApp, component, intent.getBooleanExtra("ISFAILEDENTRIES", false))
        val rootView = findViewById<View>(android.R.id.content)
        viewModel.dataInfoLiveData.observe(this) { resource ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(this, rootView, resource)
            // Default handling shows progress or error for every state; only a success carries
            // records, read with !! as its data is expected non-null.
            if (resource.status == ResourceStatus.SUCCESS) {
                showEntries(resource.data!!.records)
            }
        }
        viewModel.deleteActionLiveDataEvent.observe(this) { resource ->
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(this, rootView, resource)
            if (resource.status == ResourceStatus.SUCCESS) {
                // A delete changes the stored entries, so RESULT_OK is reported to the screen that
                // started this one.
                setResult(Activity.RESULT_OK)
                // The delete result carries the refreshed list, so it is redrawn without another
                // fetch.
                showEntries(resource.data!!.refreshedData.records)
            }
        }
        fetchEntries()
    }

    /**
     * A fresh set on each call, pointing the view model's progress and network error states at
     * this layout's views.
     */
    private fun loaderProperties() = asyncProperties(viewModel) {
        networkErrorId = R.id.networkerrorlayout
        progressbarId = R.id.relativelayout_progressbar
    }

    private fun fetchEntries() {
        viewModel.fetchOfflineEntries(loaderProperties())
    }

    private fun showEntries(records: List<ZCRecord>) {
        findViewById<View>(R.id.offline_form_no_entries_textview).visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        // A new adapter replaces the old one on every load, so rows checked before are dropped.
        val entriesAdapter = OfflineRecordsListAdapter(this, records)
        entriesAdapter.onItemClickListener = object : OfflineRecordsListAdapter.OnItemClickListener {
            override fun onDeleteAction(record: ZCRecord) {
                confirmDelete(listOf(record))
            }

            override fun onItemClick(position: Int, zcRecord: ZCRecord) {
                openEntry(zcRecord)
            }
        }
        adapter = entriesAdapter
        recyclerView.adapter = entriesAdapter
    }

    /** The entry in the form screen, filled with its values: the form loads it (or the failed record) from the extras. */
    private fun openEntry(record: ZCRecord) {
        // The component and form are put on the shared ZOHOCreator object before the form screen
        // starts.
        ZOHOCreator.currentComponent = viewModel.zcComponent!!
        ZOHOCreator.currentForm = viewModel.requireZCFormFromLiveData()
        val formIntent = Intent(this, ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java).getIntentClass(ZCComponentType.FORM))
        formIntent.putExtra("FORM_ENTRY_TYPE", 3)
        formIntent.putExtra("RECORDLINKID", record.recordId)
        // A failed entry travels as the whole record through setUserObject, while a waiting one is
        // only flagged for editing; both carry the record id.
        if (viewModel.isFailedEntries) {
            ZCBaseUtil.setUserObject("FAILEDENTRYRECORD", record)
            formIntent.putExtra("ISFAILEDENTRY", true)
        } else {
            formIntent.putExtra("OFFLINE_ENTRY_EDIT", true)
        }
        // Request code 1000 is the one onActivityResult checks before reloading.
        startActivityForResult(formIntent, 1000)
    }

    private fun confirmDelete(records: List<ZCRecord>) {
        // One record gets the singular message; three records get the plural one formatted with 3.
        val message = if (records.size == 1) getString(R.string.recordlisting_message_confirmation_deleteselectedonerecord)
        else getString(R.string.recordlisting_message_confirmation_deleteselectedrecords, records.size)
        val dialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(this, "", message, getString(R.string.ui_label_delete))
        // The listener is set directly on the positive button, so the dialog is dismissed here
        // before the view model deletes the records.
        ZCBaseUtil.getAlertDialogButton(dialog, DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            dialog.dismiss()
            viewModel.deleteRecordsFromOffline(viewModel.requireZCFormFromLiveData(), records, loaderProperties())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // A theme color such as #1E88E5 is parsed as given; a value without a leading # falls back
        // to the theme's menu icon color.
        val iconColor = ZCTheme.getMenuIconColor(this).let { if (it.startsWith("#")) Color.parseColor(it) else ZCBaseUtilKt.getThemeColorForMenuIcon(this) }
        menu.add(Menu.NONE, R.id.action_delete_choices, Menu.NONE, R.string.ui_label_delete).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
            .setIcon(FontIconDrawable(this, getString(R.string.icon_delete), 17, iconColor))
        return true
    }

    /** Delete shows the rows' check boxes; tapped again, it removes the checked rows (none checked leaves the mode). */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val entriesAdapter = adapter
        // Other items, or delete before any list is shown, go to the default handling.
        if (item.itemId != R.id.action_delete_choices || entriesAdapter == null) {
            return super.onOptionsItemSelected(item)
        }
        val checked = entriesAdapter.getCheckedItems()
        // With delete mode off, a tap turns it on; with it on and two rows checked, it asks to
        // delete both; with it on and none checked, it turns the mode off.
        if (entriesAdapter.isDeleteEnabled && checked.isNotEmpty()) {
            confirmDelete(checked)
        } else {
            setDeleteMode(entriesAdapter, !entriesAdapter.isDeleteEnabled)
        }
        return true
    }

    private fun setDeleteMode(entriesAdapter: OfflineRecordsListAdapter, enabled: Boolean) {
        entriesAdapter.isDeleteEnabled = enabled
        // The row animation flag follows the delete flag, and a full refresh redraws every row
        // with or without its check box.
        entriesAdapter.isAnimationRunningForOffline = enabled
        entriesAdapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        val entriesAdapter = adapter
        // In delete mode, back leaves the mode and keeps the screen open.
        if (entriesAdapter != null && entriesAdapter.isDeleteEnabled) {
            setDeleteMode(entriesAdapter, false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // the entry submitted from the form is kept with its new values, or sent and gone
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // The form changed an entry, so the change is passed on and the list is loaded again.
            setResult(Activity.RESULT_OK)
            fetchEntries()
        }
    }

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
    }
}
