/*
 * Shows a swipeable full-screen preview of the image, signature and image-type file upload values
 * of a single report record. onCreate picks the report to read from: the current view, a subform
 * report taken from a shared user object, or a related data block report. It finds the record by
 * id in that report and hands both to the view model. initializeSummaryFragments then builds one
 * preview fragment per shown file name and returns the page to open first. If no report or record
 * is found, the activity finishes before the view model is created.
 */
package com.zoho.creator.ui.report.base

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper

import java.util.ArrayList

class SummaryImagePreviewActivity : ZCBaseActivity(), AndroidUIModeOverridableHelper {

    /**
     * Read from the intent in onCreate and passed to every preview fragment, so it must be set
     * before the fragments are built.
     */
    private var isOfflineFlow = false
    /**
     * Assigned in configureToolbar, which onCreate calls before any pager listener can fire and
     * read it.
     */
    private lateinit var actionBarTitleTextView : ZCCustomTextView
    /**
     * Assigned in onCreate only after a report and record are found; initializeSummaryFragments
     * reads it, so it must run after init.
     */
    private lateinit var viewModel: SummaryImagePreviewViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.summary_image_preview)

        configureToolbar()

        val summaryImagePreviewViewPager = findViewById<ViewPager>(R.id.summary_Image_Preview_ViewPager)

        var imagePos = 0

        // "0" is the fallback id; if no record carries it, the search below finds nothing and the
        // activity finishes.
        var currentRecordId = intent.getStringExtra("SUMMARY_CURRENT_RECORD_ID") ?: "0"

        isOfflineFlow = intent.getBooleanExtra("IS_OFFLINE_FLOW", false)

        val currentView = ZOHOCreator.currentView
        var zcReport: ZCReport? = currentView

        if (intent.getBooleanExtra("IS_SUBFORM", false)) {
            val subFormView = ZCBaseUtil.getUserObject("SUBFORM_VIEW")
            // A subform preview replaces the current view as the report to search.
            zcReport = subFormView as ZCReport
        }

        // -1 marks that the preview was not opened from a related data block.
        val viewIdOfRelatedDataBlock = intent.getLongExtra("VIEW_ID_OF_RELATED_DATA_BLOCK", -1)
        var viewIdOfRelatedDataBlockAsString: String? = null

        if (viewIdOfRelatedDataBlock != -1L) {
            viewIdOfRelatedDataBlockAsString = viewIdOfRelatedDataBlock.toString()

            val baseRecordIdForRelatedBlock = intent.getStringExtra("BASE_RECORD_ID_FOR_RELATED_BLOCK") ?: "-1"

            if (baseRecordIdForRelatedBlock != "-1") {
                // Related data block reports are keyed by "<viewId>_<baseRecordId>"
                val relatedReport = zcReport?.getRelatedDatablocksViewMap()?.get("${viewIdOfRelatedDataBlockAsString}_$baseRecordIdForRelatedBlock")
                // If the related report is not in the map, the previously chosen report stays in
                // use.
                if (relatedReport != null) {
                    zcReport = relatedReport
                }
            }
        }

        if (zcReport == null) {
            finish()
            return
        }

        // Kanban reports get their records through ZCViewUtil rather than the report's own list.
        val records = if (ZCComponentType.KANBAN === zcReport.type) {
            ZCViewUtil.getRecords(zcReport)
        } else {
            zcReport.records
        }

        var zcRecord : ZCRecord? = null
        // Linear search by record id string; the first match wins.
        for (record in records) {
            if (record.recordId == currentRecordId) {
                zcRecord = record
                break
            }
        }

        if (zcRecord == null) {
            finish()
            return
        }

        viewModel = ViewModelProvider(this)[SummaryImagePreviewViewModel::class.java]
        // currentView is kept as the base report even when zcReport was replaced by a subform or
        // related block report.
        viewModel.init(
            currentView!!,
            zcReport,
            zcRecord,
            viewIdOfRelatedDataBlockAsString
        )

        val fieldToShow = intent.getStringExtra("SUMMARY_FIELD_TO_SHOW")

        val imagePosInField = intent.getIntExtra("IMAGE_POS_IN_FIELD", 0)

        val fragments: MutableList<Fragment> = ArrayList()

        // The returned index is the page to open first; it stays 0 when the requested image is not
        // among the built fragments.
        imagePos = initializeSummaryFragments(fragments, fieldToShow, imagePosInField)

        val pager = RecordsPageAdapter(supportFragmentManager, fragments)

        // onPageScrolled reports the leftmost visible page, so the title follows the page being
        // dragged, not only settled pages.
        summaryImagePreviewViewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val adapter = summaryImagePreviewViewPager.adapter as FragmentPagerAdapter?
                val summaryFragment = adapter!!.getItem(position) as SummaryImagePreviewFragment
                actionBarTitleTextView.text = summaryFragment.fileName
            }

            override fun onPageSelected(position: Int) {
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })

        summaryImagePreviewViewPager.adapter = pager
        // Set after the adapter, so the requested image opens first.
        summaryImagePreviewViewPager.currentItem = imagePos
    }

    /**
     * Walks the report's columns in order and, for each file-type column, the record value with
     * the same field name. Each value's display text is split on ", ", and each file name that
     * passes the check becomes one fragment. For example, suppose a signature column yields one
     * fragment and an image column "Photo" has "a.png, b.jpg". With fieldToShow "Photo" and
     * imagePosInField 1, b.jpg lands at fragment index 2, and 2 is returned.
     */
    private fun initializeSummaryFragments(
        fragments: MutableList<Fragment>,
        fieldToShow: String?,
        imagePosInField: Int
    ): Int {
        var imagePos = 0
        val columns = viewModel.report?.columns!!
        val values = viewModel.zcRecord.values
        for (field in columns) {
            if (field.type === ZCFieldType.IMAGE || field.type === ZCFieldType.SIGNATURE || field.type === ZCFieldType.FILE_UPLOAD) {
                nestedLoop@ for (value in values) {
                    if (field.fieldName == value.field.fieldName) {
                        // Values with an empty display value do not end the inner search, so a
                        // later value for the same field can still be used.
                        if (value.displayValue != null && value.displayValue?.length!! > 0) {
                            val fileNames: List<String> = value.displayValue?.split(", ")!!
                            var i = 0
                            for (fileName in fileNames) {
                                if (fileName.length > 0) {
                                    // For "photo.jpeg" this yields "jpeg"; a name with no dot
                                    // gives the whole name, since lastIndexOf returns -1.
                                    val fileNameForType = fileName.substring(fileName.lastIndexOf(".") + 1)
                                    // File upload values are shown only when their extension is a supported image format
                                    if (field.type === ZCFieldType.IMAGE || field.type === ZCFieldType.SIGNATURE || field.type === ZCFieldType.FILE_UPLOAD && ZCBaseUtil.supportedImageFormats.contains(fileNameForType)) {
                                        if (fieldToShow != null && fieldToShow == value.field.fieldName && i == imagePosInField) {
                                            imagePos = fragments.size
                                        }
                                        val summaryImagePreviewFragment = SummaryImagePreviewFragment(viewModel.baseReport, viewModel.report, viewModel.zcRecord.recordId, value, viewModel.getViewIdOfRelatedDataBlock(), fileName, intent)
                                        summaryImagePreviewFragment.setOfflineFlow(isOfflineFlow)
                                        fragments.add(summaryImagePreviewFragment)
                                    }
                                }
                                // i counts every entry in the split list, including empty and
                                // skipped ones, so imagePosInField indexes the raw list.
                                i++
                            }
                            // Only the first non-empty matching value per column is used.
                            break@nestedLoop
                        }
                    }
                }
            }
        }
        return imagePos
    }

    private fun configureToolbar() {
        val toolBar = findViewById<Toolbar>(R.id.toolBar)
        toolBar.title = ""
        toolBar.setBackgroundColor(resources.getColor(android.R.color.transparent))
        setSupportActionBar(toolBar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayShowHomeEnabled(false)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayUseLogoEnabled(false)
        supportActionBar!!.setDisplayShowHomeEnabled(false)
        // Size 17 and black are passed to the font icon, then the white colour filter overrides
        // the colour.
        val backArrowDrawable: Drawable = FontIconDrawable(this, resources.getString(R.string.icon_backarrow), 17, Color.BLACK)
        backArrowDrawable.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
        supportActionBar!!.setHomeAsUpIndicator(backArrowDrawable)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBarTitleTextView = toolBar.findViewById(R.id.actionBarTitle)
        toolBar.setNavigationOnClickListener { view: View? -> onBackPressed() }
        ZCBaseUtil.setTitleBarFromTheme(this, toolBar, 1, "")
        // Reapplied after the theme call, because the last background set is the one that shows.
        toolBar.setBackgroundColor(resources.getColor(android.R.color.transparent))
        toggleOfflineAndOnlineMode(true, ZCBaseUtil.isNetworkAvailable(this))
        // These end up disabled despite the earlier calls; back navigation goes through the custom
        // back layout and the navigation listener instead.
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayShowCustomEnabled(false)
        val backCancelActionLayout = toolBar.findViewById<RelativeLayout>(R.id.backCancelActionLayout)
        backCancelActionLayout.setOnClickListener { view: View? -> onBackPressed() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }
}
