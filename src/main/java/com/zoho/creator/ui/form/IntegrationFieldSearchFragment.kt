/*
 * Lets the user edit search values for the combined integration sub-fields of a ZCField taken from
 * the shared user object "SEARCH_ZCFIELD", and writes them back to the field only when Apply is
 * chosen. onCreateView wires the toolbar, the list adapter and its click and delete listeners.
 * Tapping a row stores that entry under "SEARCH_COMBINED_FIELD" and opens a condition activity
 * with request 4000, and an OK result refreshes the list. The done button either clears every
 * value on the field or copies the edited values back, and both finish the activity with
 * RESULT_OK, while cancel finishes with RESULT_CANCELED.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.components.form.CombinedFieldForIntegration
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView

class IntegrationFieldSearchFragment : Fragment() {
    private var backActionLayoutImageview: ZCCustomTextView? = null
    private var cancelActionView: View? = null
    private var combinedFieldsForIntegrations: MutableList<CombinedFieldForIntegration>? = null
    private var doneActionView: View? = null
    private var doneText: ZCCustomTextView? = null
    private var fragmentView: View? = null
    /**
     * Set once in onCreateView, before any edit; while true, updateOptionsInToolbar keeps the done
     * button enabled even after every value has been removed, so an emptied list can still be
     * applied.
     */
    private var isInitialyConditionExists = false
    private var mActivity: ZCBaseActivity? = null
    private var multiSearchAdapter: IntegrationFieldSearchAdapter? = null
    private var multiSearchList: CustomRecyclerView? = null
    private var zcField: ZCField? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creation stops here when the helper reports that the app had to be restarted from the
        // splash screen.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(activity)) {
            return
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.mActivity = activity as ZCBaseActivity?
        this.fragmentView = inflater.inflate(R.layout.apply_criteria_layout, null)
        val noFieldsAvailable = this.fragmentView!!.findViewById<View>(R.id.no_fields_available) as ZCCustomTextView
        this.multiSearchList = this.fragmentView!!.findViewById<View>(R.id.multisearch_listview) as CustomRecyclerView
        val currentApplication = ZOHOCreator.currentApplication
        ZCBaseUtil.getThemeColor(1, this.mActivity)
        if (currentApplication != null) {
            ZCBaseUtil.getThemeColor(currentApplication.themeColor, this.mActivity)
        }
        this.mActivity!!.supportActionBar!!.show()
        val toolbar = this.mActivity!!.findViewById<View>(R.id.activity_toolBar) as Toolbar
        this.cancelActionView = toolbar.findViewById<View>(R.id.backCancelActionLayout)
        this.doneActionView = toolbar.findViewById(R.id.doneActionLayout)
        this.backActionLayoutImageview = toolbar.findViewById<View>(R.id.backCancelActionIcon) as ZCCustomTextView
        this.doneText = this.doneActionView!!.findViewById<View>(R.id.doneActionTextView) as ZCCustomTextView
        ZCBaseUtil.setTextAllCaps(this.doneText, getString(R.string.searchfilterhistory_label_apply), true)
        // Apply starts dimmed and disabled; updateOptionsInToolbar enables it once a condition
        // exists.
        this.doneText!!.alpha = 0.4f
        this.doneText!!.isEnabled = false
        // Precondition: a ZCField must already be stored under "SEARCH_ZCFIELD"; the cast throws
        // if it is missing or of another type.
        val field = ZCBaseUtil.getUserObject("SEARCH_ZCFIELD") as ZCField
        this.zcField = field
        // The adapter and the delete and result handlers change this list; onSuccessClick reads
        // combinedFieldsForIntegration separately and copies values across by label.
        this.combinedFieldsForIntegrations = field.copyOfCombinedFieldsForIntegration as MutableList<CombinedFieldForIntegration>
        setListenerForToolbarButtons()
        ZCBaseUtil.setTitleBarFromTheme(this.mActivity, toolbar, 3, getString(R.string.ui_label_search))
        this.multiSearchList!!.visibility = View.VISIBLE
        val isConditionExist = isConditionExist()
        this.isInitialyConditionExists = isConditionExist
        this.multiSearchAdapter = IntegrationFieldSearchAdapter(this.mActivity, this.combinedFieldsForIntegrations, ZCBaseUtil.getThemeColor(this.mActivity))
        val layoutManager = LinearLayoutManager(this.mActivity)
        this.multiSearchList!!.layoutManager = layoutManager
        this.multiSearchAdapter!!.setOnItemClickListener(object : IntegrationFieldSearchAdapter.OnMultiSearchItemClickListener {
            override fun onItemClick(view: View?) {
                // Maps the tapped row view to its adapter position; a null item ends the click
                // without navigation.
                val fieldIndex = multiSearchList!!.getChildLayoutPosition(view!!)
                val combinedField = multiSearchAdapter!!.getItem(fieldIndex) ?: return
                ZCBaseUtil.setUserObject("SEARCH_COMBINED_FIELD", combinedField)
                // Request code 4000 is the one onActivityResult checks before it trims and rebinds
                // the list.
                startActivityForResult(Intent(mActivity, IntegrationFieldSearchConditionSelectActivity::class.java), 4000)
            }
        })
        this.multiSearchAdapter!!.setOnDeleteClickListener(object : IntegrationFieldSearchAdapter.OnDeleteClickListener {
            override fun onDeleteClick(view: View?, clickedPosition: Int) {
                // Negative positions are ignored, so no dialog is shown for them.
                if (clickedPosition > -1) {
                    val alertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(mActivity, "", getString(R.string.searchfilterhistory_alert_cancelsearchonlycriteria), getString(R.string.ui_label_clear))
                    (alertDialog!!.getButton(-1) as Button).setOnClickListener(View.OnClickListener {
                        alertDialog.dismiss()
                        val combinedField = multiSearchAdapter!!.getItem(clickedPosition) ?: return@OnClickListener
                        // Once the user removes a value, a done button that showed Clear (because
                        // conditions existed at start) switches to Apply.
                        if (doneText != null && doneText!!.text.toString().equals(getString(R.string.ui_label_clear), ignoreCase = true)) {
                            ZCBaseUtil.setTextAllCaps(doneText, getString(R.string.searchfilterhistory_label_apply), true)
                            backActionLayoutImageview!!.text = resources.getString(R.string.icon_backarrow)
                        }
                        // Remember the scroll position so the list can be restored after the update
                        val firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition()
                        // The offset is the item's top minus its top decoration, so
                        // scrollToPositionWithOffset later puts the same row back at the same
                        // pixel position; findFirstCompletelyVisibleItemPosition gives -1 when no
                        // row is fully visible, and then the restore is skipped.
                        var firstChildTopOffset = 0
                        if (firstVisibleIndex >= 0) {
                            val firstChildView = layoutManager.findViewByPosition(firstVisibleIndex)
                            firstChildTopOffset = layoutManager.getDecoratedTop(firstChildView!!) - layoutManager.getTopDecorationHeight(firstChildView)
                        }
                        combinedField.searchValue = null
                        // When the adapter's condition count is below the list size, the entry at
                        // that index is removed; for example a count of 2 with 5 entries removes
                        // index 2 and leaves 4.
                        val valueCount = multiSearchAdapter!!.searchConditionCount
                        if (valueCount < combinedFieldsForIntegrations!!.size) {
                            combinedFieldsForIntegrations!!.removeAt(valueCount)
                        }
                        multiSearchAdapter!!.setCombinedFields(combinedFieldsForIntegrations)
                        updateOptionsInToolbar()
                        // Moves the cleared entry from its old row to its index in the new list;
                        // the pool is then cleared and every row rebound, so no old view holder is
                        // reused.
                        multiSearchAdapter!!.notifyItemMoved(clickedPosition, combinedFieldsForIntegrations!!.indexOf(combinedField))
                        multiSearchList!!.recycledViewPool.clear()
                        multiSearchAdapter!!.notifyItemRangeChanged(0, combinedFieldsForIntegrations!!.size)
                        if (firstVisibleIndex >= 0) {
                            layoutManager.scrollToPositionWithOffset(firstVisibleIndex, firstChildTopOffset)
                        }
                    })
                }
            }
        })
        this.multiSearchList!!.adapter = this.multiSearchAdapter
        // When conditions exist at start, the done button offers Clear, which wipes them all.
        if (this.isInitialyConditionExists) {
            ZCBaseUtil.setTextAllCaps(this.doneText, getString(R.string.ui_label_clear), true)
            this.backActionLayoutImageview!!.text = resources.getString(R.string.icon_backarrow)
            updateOptionsInToolbar()
        }
        return this.fragmentView
    }

    private fun updateOptionsInToolbar() {
        // Example: an entry with a value at start keeps the button enabled after the user removes
        // it; with no value at start, it is enabled only while some entry has a non-empty value.
        if (this.isInitialyConditionExists || isConditionExist()) {
            this.doneText!!.alpha = 1.0f
            this.doneText!!.isEnabled = true
            return
        }
        this.doneText!!.alpha = 0.4f
        this.doneText!!.isEnabled = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result leaves the list unchanged apart from the refresh below.
        if (resultCode == Activity.RESULT_OK) {
            // Any OK result, whatever its request code, switches the done button from Clear to
            // Apply.
            if (this.doneText != null) {
                ZCBaseUtil.setTextAllCaps(this.doneText, getString(R.string.searchfilterhistory_label_apply), true)
                this.backActionLayoutImageview!!.text = resources.getString(R.string.icon_backarrow)
            }
            // Only the condition activity's result changes the list, using the same trimming at
            // searchConditionCount as the delete path, before the full rebind.
            if (requestCode == 4000 && this.multiSearchAdapter != null && this.multiSearchList != null) {
                if (this.multiSearchAdapter!!.searchConditionCount < this.combinedFieldsForIntegrations!!.size) {
                    this.combinedFieldsForIntegrations!!.removeAt(this.multiSearchAdapter!!.searchConditionCount)
                }
                this.multiSearchAdapter!!.setCombinedFields(this.combinedFieldsForIntegrations)
                this.multiSearchList!!.recycledViewPool.clear()
                this.multiSearchAdapter!!.notifyDataSetChanged()
                updateOptionsInToolbar()
            }
        }
        // Runs for every result, including cancelled ones, so the rows reflect any change made to
        // the shared entry.
        if (this.multiSearchAdapter != null) {
            this.multiSearchAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    fun setListenerForToolbarButtons() {
        // The done click depends on the button's current text, compared without case: Clear opens
        // the clear-all dialog, Apply acts only while enabled, and any other text does nothing.
        this.doneActionView!!.setOnClickListener {
            if (doneText != null) {
                if (doneText!!.text.toString().equals(getString(R.string.ui_label_clear), ignoreCase = true)) {
                    onClearClick()
                } else if (doneText!!.text.toString().equals(getString(R.string.searchfilterhistory_label_apply), ignoreCase = true) && doneText!!.isEnabled) {
                    onSuccessClick()
                }
            }
        }
        this.cancelActionView!!.setOnClickListener {
            // 0 is Activity.RESULT_CANCELED; no values are copied back to zcField on this path.
            mActivity!!.setResult(0)
            mActivity!!.finish()
        }
    }

    fun onSuccessClick() {
        val originalFieldList = this.zcField!!.combinedFieldsForIntegration
        // If the edited list is empty, nothing is copied, but the activity still finishes with
        // RESULT_OK.
        if (this.combinedFieldsForIntegrations!!.size > 0) {
            // Copy the edited search values back to the field's entries with the same label
            for (i in originalFieldList.indices) {
                val tempField = originalFieldList[i]
                for (k in this.combinedFieldsForIntegrations!!.indices) {
                    // For each field entry the first edited entry with an equal non-null label
                    // wins; field entries with a null label or no match keep their current value.
                    if (!(tempField.labelName == null || this.combinedFieldsForIntegrations!![k] == null || tempField.labelName != this.combinedFieldsForIntegrations!![k]!!.labelName)) {
                        tempField.searchValue = this.combinedFieldsForIntegrations!![k].searchValue
                        break
                    }
                }
            }
        }
        // -1 is Activity.RESULT_OK.
        this.mActivity!!.setResult(-1)
        this.mActivity!!.finish()
    }

    fun onClearClick() {
        // Unlike the delete path, confirming here clears the values on zcField's own entries
        // rather than on the edited list, then finishes with RESULT_OK.
        val alertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(this.mActivity, "", resources.getString(R.string.searchfilterhistory_alert_cancelallsearchonlycriteria), resources.getString(R.string.ui_label_clear))
        ZCBaseUtil.getAlertDialogButton(alertDialog, -1).setOnClickListener(View.OnClickListener {
            for (searchField in zcField!!.combinedFieldsForIntegration) {
                searchField.searchValue = null
            }
            alertDialog!!.dismiss()
            this.mActivity!!.setResult(-1)
            this.mActivity!!.finish()
        })
    }

    /**
     * Returns true at the first entry whose search value is non-null and non-empty; an empty list
     * gives false.
     */
    private fun isConditionExist(): Boolean {
        var i = 0
        while (i < this.combinedFieldsForIntegrations!!.size) {
            if (this.combinedFieldsForIntegrations!![i] != null && this.combinedFieldsForIntegrations!![i]!!.searchValue != null && !this.combinedFieldsForIntegrations!![i]!!.searchValue!!.isEmpty()) {
                return true
            }
            i++
        }
        return false
    }
}
