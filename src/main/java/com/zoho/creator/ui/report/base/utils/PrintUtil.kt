/*
 * Builds an off-screen printable view of report records and delivers it to a callback on the main
 * thread. The public getPrintView sets up a ReportActionHandler with empty client callbacks and a
 * LayoutBuilderHelper. The private overload then stacks, for each record, optional datablock
 * headers and detail views into one vertical LinearLayout. Related data for every datablock is
 * fetched through runBlocking on the IO dispatcher, so the calling thread blocks until each fetch
 * returns. The finished view is then posted to the main looper.
 */
package com.zoho.creator.ui.report.base.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.createLightModeAndroidContext
import com.zoho.creator.ui.base.getColorDrawableWithDarkModeSupport
import com.zoho.creator.ui.base.print.PrintViewReadyCallback
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionClientUIHelper
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.detailview.LayoutBuilderHelper
import com.zoho.creator.ui.report.base.layoutbuilder.DetailViewBuilder
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object PrintUtil {

    /**
     * The action client methods never run while printing (nothing is tapped on a printed page), so
     * they do nothing.
     */
    fun getPrintView(mActivity: ZCBaseActivity, fragment: ZCFragment?, zcReport: ZCReport, records: List<ZCRecord>, callback: PrintViewReadyCallback) {
        val reportActionHandler = ReportActionHandler(
            mActivity,
            fragment,
            null,
            zcReport,
            object : ReportActionClientUIHelper {
                override fun executeReportActionAsync(action: ZCAction) {
                }

                override fun executeReportActionAsync(
                    action: ZCAction,
                    records: List<ZCRecord>
                ) {
                }

                override fun showOptionForBulkSelection(action: ZCAction) {
                }
            }
        )
        // Serial async execution is switched on here and again on every DetailViewBuilder below.
        reportActionHandler.runAsyncTaskSerially = true
        val layoutBuilderHelper = LayoutBuilderHelper(mActivity, fragment)

        // All views and colours below resolve through the context from
        // createLightModeAndroidContext, not through the activity itself.
        val printView = getPrintView(
            createLightModeAndroidContext(mActivity),
            zcReport,
            records,
            reportActionHandler,
            layoutBuilderHelper
        )
        // The callback always runs later on the main looper, even when this method is already on
        // the main thread.
        Handler(Looper.getMainLooper()).post {
            callback.onViewReady(printView)
        }
    }

    /**
     * Records are laid out in list order, and each record's datablocks follow
     * detailViewDatablocksList order. An empty record list yields only the background layout.
     */
    private fun getPrintView(context: Context, zcReport: ZCReport, selectedRowIndizes: List<ZCRecord>, reportActionHandler: ReportActionHandler, layoutBuilderHelper: LayoutBuilderHelper): View {
        val metrics = context.resources.displayMetrics
        val mainLavout = LinearLayout(context)
        mainLavout.setOrientation(LinearLayout.VERTICAL)
        mainLavout.setBackgroundColor(ContextCompat.getColor(context, R.color.screen_bg))
        for (record in selectedRowIndizes) {
            // Each record gets a fresh builder, configured before any of its datablocks are built.
            val layoutBuilder = DetailViewBuilder(
                context,
                zcReport,
                reportActionHandler,
                layoutBuilderHelper,
                null
            )
            layoutBuilder.setRunAsyncTaskSerially(true)
            layoutBuilder.setConstructAllViewForDatablock(true)
            for (datablock in zcReport.detailViewDatablocksList) {
                // A header appears only when the datablock enables one and the report has a
                // layouts tag.
                if (datablock.isHeaderEnabled && zcReport.isLayoutsTagFound) {

                    val header = ZCViewUtil.createNewCustomTextView(
                        context,
                        ContextCompat.getColor(context, R.color.rec_summary_lft_col_txt_color_like_crm),
                        ZCCustomTextStyle.NORMAL,
                        16,
                        datablock.title,
                        14
                    )
                    val headerParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // Example: at density 2.0 the header gets 20px left padding and 15px top and
                    // bottom. At density 1.5, toInt truncates 11.25 to 11px vertical, with 15px
                    // left.
                    val verticalPadding = (7.5 * metrics.density).toInt()
                    header.setPadding((10 * metrics.density).toInt(), verticalPadding, 0, verticalPadding)
                    header.setLayoutParams(headerParams)
                    header.setBackground(
                        getColorDrawableWithDarkModeSupport(
                            context,
                            R.color.detail_view_print_header_bg_color,
                            R.color.twelve_percent_white
                        )
                    )
                    mainLavout.addView(header)
                }
                // The fetches run one at a time, since the thread waits for each datablock's
                // result before moving on.
                val relatedReport = runBlocking(Dispatchers.IO) {
                    ReportBaseViewModel.fetchRelatedDatablockSync(context, zcReport, datablock, record)
                }
                // When no related report comes back, that datablock's view is skipped, but its
                // header, if any, has already been added.
                relatedReport?.let {
                    layoutBuilder.constructViewFromReport(datablock, record, it, mainLavout)
                }
            }
        }
        return mainLavout
    }

}
