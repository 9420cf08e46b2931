/*
 * Lists the entries of a subform field and lets the user open one for editing, add one, or delete
 * several through a second list. The form and field come from the user objects "LOADEDFORM" and
 * "BASESUBFORMFIELD" plus the form's link name; onCreate reads them, and they are read again
 * whenever FormActivity returns with request code 4. The isDeleteMode flag ties the parts
 * together: the delete menu item sets it and swaps the lists, onPrepareOptionsMenu hides both menu
 * items while it is set, and cancelDeleteMode clears it and refreshes the list from the field's
 * entries.
 */
package com.zoho.creator.ui.form

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.theme.ui.ZCTheme

@SuppressLint("NewApi")
class SUBFormRecordListingActivity : ZCBaseActivity() {

    private var recordsListView: ListView? = null
    private var subFormField: ZCField? = null
    private var loadedForm: ZCForm? = null
    private var deleteListview: ListView? = null
    private var subFormListingArrayAdapter: SubFormRecordListingArrayAdapter? = null
    private var isDeleteMode = false
    private var zcRecords: List<ZCRecord>? = null
    private var isBaseSubformFieldDisabled: Boolean = false

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Settings.System.getFloat(contentResolver, Settings.System.FONT_SCALE, 1f)
        val zcApp = ZOHOCreator.currentApplication
        // When this returns true the rest of onCreate is skipped, including the non-null use of
        // zcApp on the next statement.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
            return
        }

        ZCBaseUtil.setTheme(zcApp!!.getThemeColor(), this)
        setContentView(R.layout.activity_sub_form_record_listing_layout)

        recordsListView = findViewById<ListView>(R.id.list_view_subformrecordlist)
        deleteListview = findViewById<ListView>(R.id.listViewDeleteSubformEntry)

        // The form must be read first, because the field's user-object key is built from the
        // form's component link name.
        loadedForm = ZCBaseUtil.getUserObject("LOADEDFORM") as ZCForm
        subFormField = ZCBaseUtil.getUserObject("BASESUBFORMFIELD" + loadedForm!!.getComponentLinkName()) as ZCField?

        val toolBar = findViewById<Toolbar>(R.id.toolBar)
        toolBar.setTitle("")
        setSupportActionBar(toolBar)
        // Mode 1 is the normal title bar; entering delete mode calls the same method with 3, and
        // cancelDeleteMode sets 1 again.
        ZCBaseUtil.setTitleBarFromTheme(this, toolBar, 1, "")
        // Listeners are attached before the null check, so the toolbar buttons are wired even on
        // the path that finishes at once.
        setListenerForToolbarButtons(toolBar)
        // Without a subform field there is nothing to list, so the activity ends with
        // RESULT_CANCELED.
        if (subFormField == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        } else {

            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            supportActionBar!!.setDisplayShowHomeEnabled(false)
            supportActionBar!!.setDisplayShowCustomEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayUseLogoEnabled(false)
            supportActionBar!!.setDisplayShowHomeEnabled(false)
            (findViewById<ZCCustomTextView>(R.id.actionBarTitle)).apply {
                textStyle = ZCCustomTextStyle.SEMI_BOLD
                text = subFormField!!.getDisplayName()
            }
            // Read once here; onPrepareOptionsMenu hides both the add and delete items while it is
            // true.
            isBaseSubformFieldDisabled = subFormField!!.isDisabled()
            zcRecords = subFormField!!.getSubFormEntries()
            // A null or empty entry list shows the "no entries" text instead of the list. No
            // listing adapter is created for a null list.
            if (zcRecords != null) {
                subFormListingArrayAdapter =
                    SubFormRecordListingArrayAdapter(this, zcRecords!!, subFormField!!)
                recordsListView!!.adapter = subFormListingArrayAdapter
                // The clicked row's position is used as the entry index both for the local list
                // and for FormActivity's "subformRecordIndex" extra.
                recordsListView!!.setOnItemClickListener { parent, itemView, position, id ->
                    val zcRecord = zcRecords!!.get(position)
                    val subformEntryLayout = itemView.findViewById<LinearLayout>(R.id.subformEntryContainer)

                    // An entry flagged with an error has the flag cleared and its row background
                    // reset before it is opened for editing.
                    if (zcRecord.isRecordError) {
                        zcRecord.isRecordError = false
                        subformEntryLayout.setBackgroundResource(R.drawable.subform_entry_bg)
                    }
                    val intent = Intent(this, FormActivity::class.java)
                    intent.putExtra("isSubFormEntry", true)
                    intent.putExtra("isSubFormEditEntry", true)
                    intent.putExtra("subformRecordIndex", position)
                    // Request code 4 is the only code onActivityResult handles, for edits and
                    // additions alike.
                    startActivityForResult(intent, 4)
                }
            }
            if (zcRecords == null || zcRecords!!.isEmpty()) {
                recordsListView!!.setVisibility(View.GONE)
                findViewById<ZCCustomTextView>(R.id.textviewNoEntries).setVisibility(View.VISIBLE)
            }
        }
    }

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_and_delete_menu, menu)
        val addRecordMenuItem = menu.findItem(R.id.action_add_record)
        val colorFromTheme = ZCTheme.getMenuIconColor(this)
        // A theme color such as "#1E88E5" is parsed directly; any value without a leading "#"
        // falls back to the utility's menu icon color.
        val themedColor = if (colorFromTheme.startsWith("#"))
            Color.parseColor(colorFromTheme)
        else
            ZCBaseUtilKt.getThemeColorForMenuIcon(this)
        // Both icons are font glyphs drawn at size 17 in the same color.
        addRecordMenuItem.setIcon(FontIconDrawable(this, getString(R.string.icon_add), 17, themedColor))
        val deleteChoicesMenuItem = menu.findItem(R.id.action_delete_choices)
        deleteChoicesMenuItem.setIcon(
            FontIconDrawable(this, getString(R.string.icon_delete), 17, themedColor)
        )
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val addRecordMenuActionItem = menu.findItem(R.id.action_add_record)
        val deleteRecordMenuItem = menu.findItem(R.id.action_delete_choices)
        // Both items are hidden when the field is disabled or delete mode is on; otherwise each
        // item follows the field's own hidden flag for adding or deleting.
        if (isBaseSubformFieldDisabled) {
            addRecordMenuActionItem.isVisible = false
            deleteRecordMenuItem.isVisible = false
        } else {
            if (isDeleteMode) {
                addRecordMenuActionItem.isVisible = false
                deleteRecordMenuItem.isVisible = false
            } else {
                addRecordMenuActionItem.isVisible = !subFormField!!.isSubformAddEntryHidden
                deleteRecordMenuItem.isVisible = !subFormField!!.isSubformDeleteEntryHidden
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // onBackPressed finishes with RESULT_OK, so going home returns the same result as the
            // back key.
            onBackPressed()
            return super.onOptionsItemSelected(item)
        } else if (id == R.id.action_delete_choices) {
            // Delete mode starts only when there is at least one entry; with none, the tap changes
            // nothing.
            if (zcRecords != null && zcRecords!!.size > 0) {
                isDeleteMode = true
                // Invalidating the menu makes onPrepareOptionsMenu run again, which now hides both
                // items because isDeleteMode is true.
                invalidateOptionsMenu()
                val toolBar = findViewById<Toolbar>(R.id.toolBar)
                ZCBaseUtil.setTitleBarFromTheme(this, toolBar, 3, "")
                val doneTextView = toolBar.findViewById<ZCCustomTextView>(R.id.doneActionTextView)
                doneTextView.setText(R.string.ui_label_delete)
                (findViewById<ZCCustomTextView>(R.id.actionBarTitle)).apply {
                    textStyle = ZCCustomTextStyle.SEMI_BOLD
                    text = subFormField!!.getDisplayName()
                }
                recordsListView!!.visibility = View.GONE
                deleteListview!!.visibility = View.VISIBLE
                // A new delete adapter is built over the current entry list each time delete mode
                // starts, so earlier selections are not carried over.
                val adapter = DeleteSubFormRecordListingArrayAdapter(
                    this@SUBFormRecordListingActivity, zcRecords!!, subFormField!!
                )
                deleteListview!!.adapter = adapter
                // A tap in delete mode only flips the row's selection; removal happens when the
                // done layout is tapped.
                deleteListview!!.setOnItemClickListener { parent, view, position, id ->
                    (deleteListview!!.adapter as DeleteSubFormRecordListingArrayAdapter)
                        .toggleSelection(position)
                }
            }
        } else if (id == R.id.action_add_record) {
            val maximumRows = subFormField!!.maximumRows
            // Adding is refused once the entry count has reached maximumRows (0 is no limit, as
            // for the subform field). For example, with maximumRows 5 and 5 entries an alert is
            // shown and no form opens.
            if (maximumRows != 0 && maximumRows <= subFormField!!.subFormEntriesSize) {
                ZCBaseUtil.showAlertDialog(
                    this, resources.getString(R.string.form_subform_maximumentries), ""
                )
            } else {
                // Without the edit flag or an index, FormActivity is opened for a new entry.
                val intent = Intent(this, FormActivity::class.java)
                intent.putExtra("isSubFormEntry", true)
                startActivityForResult(intent, 4)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The result is RESULT_OK whether or not any entry was changed.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                // Both objects are read again, so the field used below is whatever is stored under
                // the keys at this point, not the one kept from onCreate.
                loadedForm = ZCBaseUtil.getUserObject(
                    "LOADEDFORM"
                ) as ZCForm

                subFormField = ZCBaseUtil.getUserObject(
                    "BASESUBFORMFIELD" + loadedForm!!.getComponentLinkName()
                ) as ZCField?
                if (subFormField != null && subFormListingArrayAdapter != null) {
                    zcRecords = subFormField!!.getSubFormEntries()
                    subFormListingArrayAdapter!!.notifyDataSetChanged()
                    // This branch can only show the list and hide the "no entries" text; it never
                    // hides the list.
                    if (zcRecords!!.size > 0) {
                        recordsListView!!.setVisibility(View.VISIBLE)
                        findViewById<ZCCustomTextView>(R.id.textviewNoEntries).setVisibility(View.GONE)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Two toolbar layouts are wired: the back/cancel one and the done one, whose action depends on
     * the mode.
     */
    fun setListenerForToolbarButtons(toolBar: Toolbar?) {
        if (toolBar != null) {
            toolBar.findViewById<RelativeLayout>(R.id.backCancelActionLayout).setOnClickListener(View.OnClickListener {
                // In delete mode back/cancel only leaves delete mode and keeps the activity open;
                // otherwise it finishes with RESULT_OK.
                if (isDeleteMode) {
                    cancelDeleteMode()
                } else {
                    onBackPressed()
                }
            })

            toolBar.findViewById<RelativeLayout>(R.id.doneActionLayout).setOnClickListener(View.OnClickListener {
                // Removal needs both the delete list and the field; in every case delete mode is
                // then ended.
                if (deleteListview != null) {
                    if (subFormField != null) {
                        val arrayAdapter = deleteListview!!.adapter as DeleteSubFormRecordListingArrayAdapter
                        val selectedPositionList = arrayAdapter.getSelectedPositionList()
                        val size = selectedPositionList.size
                        // Entries are removed from the field one by one, in the order
                        // getSelectedPositionList returns the positions.
                        for (i in 0 until size) {
                            subFormField!!.removeSubFormEntry(selectedPositionList.get(i))
                        }
                    }
                }
                cancelDeleteMode()
            })
        }
    }

    /**
     * Restores the normal toolbar, list and menu, then reloads the entries after any removals.
     */
    private fun cancelDeleteMode() {
        isDeleteMode = false
        invalidateOptionsMenu()
        val toolBar = findViewById<Toolbar>(R.id.toolBar)
        ZCBaseUtil.setTitleBarFromTheme(this, toolBar, 1, "")
        // The done layout is hidden when delete mode ends.
        toolBar.findViewById<RelativeLayout>(R.id.doneActionLayout).setVisibility(View.GONE)
        (findViewById<ZCCustomTextView>(R.id.actionBarTitle)).apply {
            textStyle = ZCCustomTextStyle.SEMI_BOLD
            text = subFormField!!.getDisplayName()
        }
        deleteListview!!.visibility = View.GONE
        recordsListView!!.visibility = View.VISIBLE
        // As in onActivityResult, the reload happens only when the listing adapter was created in
        // onCreate.
        if (subFormField != null && subFormListingArrayAdapter != null) {
            zcRecords = subFormField!!.getSubFormEntries()
            subFormListingArrayAdapter!!.notifyDataSetChanged()
            // If every entry was deleted, the empty list is replaced by the "no entries" text.
            if (zcRecords != null && zcRecords!!.isEmpty()) {
                recordsListView!!.visibility = View.GONE
                findViewById<ZCCustomTextView>(R.id.textviewNoEntries).visibility = View.VISIBLE
            }
        }
    }
}
