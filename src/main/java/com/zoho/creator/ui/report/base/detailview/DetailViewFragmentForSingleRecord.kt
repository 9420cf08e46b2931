/*
 * Builds a detail screen for one record inside a fragment. onCreate caches the hosting
 * ZCBaseActivity and an inflater. onCreateView inflates the summary layout only when a record was
 * supplied, and onViewCreated then themes that layout and adds a single data block: a hidden
 * progress holder followed by a field table filled by DetailViewTableLayoutBuilderForRecord from
 * the record's own values. The select and cancel menu appears only when the host intent carries
 * the ISCRMCHOICES flag. Select stores the chosen ZCChoice into a ZCRecordValue held by ZCBaseUtil
 * and finishes the activity with RESULT_OK.
 */
package com.zoho.creator.ui.report.base.detailview

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM
import android.widget.RelativeLayout.CENTER_IN_PARENT
import android.widget.TableLayout

import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.layoutbuilder.DetailViewTableLayoutBuilderForRecord

import java.util.ArrayList

/**
 * Shows one record in a single data block, with no paging; the record is a constructor argument,
 * so it is not restored from the saved instance state: an instance the system makes again is
 * replaced by DetailViewListActivity with one built from the record it is given.
 */
class DetailViewFragmentForSingleRecord() : ZCFragment() {
    /**
     * Set only by the secondary constructor, so an instance made through the no-argument
     * constructor leaves it unset until onCreateView checks isInitialized.
     */
    private lateinit var record : ZCRecord

    constructor(record : ZCRecord) : this() {
        this.record = record
    }

    /**
     * Both are assigned in onCreate, so the build methods below must not run before it.
     */
    private lateinit var mActivity: ZCBaseActivity
    private lateinit var inflater: LayoutInflater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a ZCBaseActivity, or this cast throws ClassCastException.
        mActivity = requireActivity() as ZCBaseActivity
        inflater = LayoutInflater.from(requireContext())
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected below are
        // not invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Made again by the system without its record: no view is built, and the activity
        // replaces it.
        if (!::record.isInitialized) return null
        val view = inflater.inflate(R.layout.myfragmentsummary_layout, container, false)
         return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs only when onCreateView returned a view, so the record is set by the time the block
        // is built.
        buildDetailView(view)
    }
    private fun buildDetailView(view: View) {
        val displayMetrics = mActivity.resources.displayMetrics
        // This is the density scale factor, not a dpi: a padding width of 8 at density 2.0 becomes
        // 16 px.
        val densityDpi = displayMetrics.density
        val context_new = requireContext()
        // The !! throws if the context carries no ZCAndroidTheme, and parseColor throws
        // IllegalArgumentException on a color string it cannot read.
        val zcTheme = context_new.getZCAndroidTheme()!!
        view.setBackgroundColor(
            Color.parseColor(
                zcTheme.uiThemeConfig.recordSummaryThemeConfig.recordSummaryBGColor
            )
        )

        val summaryUIContainerLayout = view.findViewById<View>(R.id.layout1)
        summaryUIContainerLayout.setPadding(
            (ZCTheme.recordSummaryLeftAndRightPaddingWidth * densityDpi).toInt(),
            0,
            (ZCTheme.recordSummaryLeftAndRightPaddingWidth * densityDpi).toInt(),
            0
        )
        // Hidden because the screen holds one record and has no pages to number.
        val pageNumberTextView = view.findViewById<View>(R.id.pagenumbrtxt) as ZCCustomTextView
        pageNumberTextView.visibility = View.GONE

        val datablocksLayout = view.findViewById<View>(R.id.datablocks_linear_layout) as LinearLayout
        constructSingleBlock(datablocksLayout)

    }

    /**
     * Inflates the single-item block, adds a hidden holder with a centred progress bar, hides the
     * block title, appends the record table after the holder, and finally attaches the block to
     * datablocksLayout.
     */
    private fun constructSingleBlock(datablocksLayout: LinearLayout) {
        val displayMetrics = mActivity.resources.displayMetrics
        val densityDpi = displayMetrics.density
        val view: View =
            inflater.inflate(R.layout.datablock_single_item_layout, null)
        val itemParentLayout = view.findViewById<View>(R.id.datablock_single_item_parent_layout) as LinearLayout
        itemParentLayout.isClickable = true

        itemParentLayout.background =
            ZCBaseUtilKt.getDrawableWithDarkModeSupport(mActivity, R.drawable.datablock_single_item_parent_layout_bg, R.color.nine_percent_white)
        val relativeLayout = RelativeLayout(mActivity)
        // Converts dp to pixels: at density 3.0 the bar is 20 dp = 60 px wide and 30 dp = 90 px
        // tall.
        val progressBarWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 20.0f,
            mActivity.resources.displayMetrics
        ).toInt()
        val progressBarHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 30.0f,
            mActivity.resources.displayMetrics
        ).toInt()
        val layoutParams = RelativeLayout.LayoutParams(progressBarWidth, progressBarHeight)
        val progressBar = ProgressBar(mActivity, null as AttributeSet?)
        layoutParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE)
        progressBar.layoutParams = layoutParams
        progressBar.setPadding(0, (densityDpi * 10).toInt(), 0, 0)
        relativeLayout.addView(progressBar)
        // A fixed id lets the holder be found later through findViewById.
        relativeLayout.id = R.id.progressbar_relativelayout_in_summary
        val holderLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        holderLayoutParams.addRule(ALIGN_PARENT_BOTTOM)
        itemParentLayout.addView(relativeLayout, holderLayoutParams)
        val datablockTitleTextView: ZCCustomTextView = view.findViewById<View>(R.id.datablock_title) as ZCCustomTextView
        datablockTitleTextView.visibility = View.GONE
        // Nothing in this class makes the holder visible again.
        relativeLayout.visibility = View.GONE
        // The table is added after the progress holder, so it follows it inside itemParentLayout.
        constructSingleTableView(itemParentLayout)
        datablocksLayout.addView(view)
    }

    private fun constructSingleTableView(parentLayout: LinearLayout) {
        // One field per record value, in record order; duplicate fields are kept, and a record
        // with no values gives the builder an empty list.
        val symbolList = ArrayList<ZCField>()
        for (values in record.values) {
            symbolList.add(values.field)
        }
        // The fragment itself is handed to the builder together with the fields.
        val summaryViewTableLayoutBuilderForRecord = DetailViewTableLayoutBuilderForRecord(mActivity, this, symbolList)
        parentLayout.addView(getDatablockSingleItemLayoutForRecord(record, summaryViewTableLayoutBuilderForRecord))
    }

    /**
     * The builder first constructs the table inside the inflated layout and only then is given the
     * record for that same table and layout.
     */
    private fun getDatablockSingleItemLayoutForRecord(
        record: ZCRecord,
        summaryViewTableLayoutBuilderForRecord: DetailViewTableLayoutBuilderForRecord
    ): LinearLayout {
        val inflate = LayoutInflater.from(mActivity).inflate(R.layout.datablock_single_record_layout, null)
        // The layout's root view must be a LinearLayout for this cast to succeed.
        val nestedSingleItemLayout = inflate as LinearLayout
        val tableLayout = nestedSingleItemLayout.findViewById<TableLayout>(R.id.tablelayoutInRelatedDataBlock)
        summaryViewTableLayoutBuilderForRecord.constructTableLayout(nestedSingleItemLayout, tableLayout)
        summaryViewTableLayoutBuilderForRecord.setRecord(tableLayout, nestedSingleItemLayout, record)
        return nestedSingleItemLayout
    }



    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // getBooleanExtra defaults to false, so without the flag the fragment adds no menu items.
        if (mActivity.intent.getBooleanExtra("ISCRMCHOICES", false)) {
            inflater.inflate(R.menu.select_and_cancel_menu, menu)
        }
    }

    /**
     * Nothing is reloaded; the record is fixed when the fragment is constructed.
     */
    override fun reloadComponent() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_select -> {
                if (mActivity.intent.getBooleanExtra("ISCRMCHOICES", false)) {
                    // The cast throws if nothing is stored under ZCRECORDVALUE or the stored
                    // object is not a ZCRecordValue.
                    val zCRecordValue = ZCBaseUtil.getUserObject("ZCRECORDVALUE") as ZCRecordValue
                    // A missing POSITION extra gives 0, the first choice; an index outside choices
                    // throws.
                    val intExtra = mActivity.intent.getIntExtra("POSITION", 0)
                    zCRecordValue.choiceValue = zCRecordValue.choices[intExtra] as ZCChoice
                    mActivity.setResult(Activity.RESULT_OK)
                    mActivity.finish()
                }
            }
            R.id.action_cancel -> {
                mActivity.setResult(Activity.RESULT_CANCELED)
                mActivity.finish()
            }
        }
        // Control still passes to the superclass, even after finish has been requested.
        return super.onOptionsItemSelected(item)
    }

    override fun getFragmentView(): View? {
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
