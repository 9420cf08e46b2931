/*
 * Shows a report's per-column aggregate values (minimum, maximum, average, total) as a vertical
 * list of title-plus-card pairs. onCreateView inflates the layout and stops early when the app has
 * to restart from the splash screen or there is no current report. Otherwise it applies the theme,
 * looks up the summary container and the no-data view, and starts fetchAggregateSummary. That
 * method runs aggregateSummaryLoader through executeAsync inside lifecycleScope, and the loader
 * writes the result into aggregateDataList. It then uses the companion builders to add one title
 * and one card for each column that has at least one value, and shows the no-data view when no
 * column produced a card.
 */
package com.zoho.creator.ui.report.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCColumnAggregateData
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.CoroutineTaskInvoker
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.executeAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReportAggregateSummaryFragment : ZCFragment(), CoroutineTaskInvoker {

    private lateinit var fragmentView: View
    private lateinit var mActivity: ZCBaseActivity
    private var mSummaryContainer: LinearLayout? = null
    /**
     * Read once, when the fragment is constructed; onCreateView uses it only to decide whether to
     * load, while the loader reads ZOHOCreator.currentView itself.
     */
    private val zcReport: ZCReport? = ZOHOCreator.currentView
    var zcComponent: ZCComponent? = ZOHOCreator.currentComponent
    private var noDataView: TextView? = null
    /**
     * Assigned by aggregateSummaryLoader; null, empty or all-valueless lists all lead to the
     * no-data view.
     */
    var aggregateDataList:List<ZCColumnAggregateData>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The cast throws ClassCastException if the host activity is not a ZCBaseActivity.
        mActivity = activity as ZCBaseActivity

        fragmentView = inflater.inflate(R.layout.fragment_report_aggregate_summary, container, false)
        // On this early return the containers are never looked up and fetchAggregateSummary never
        // runs, so the !! dereferences there are not reached with null views.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(mActivity) || zcReport == null) {
            return fragmentView
        }
        val colorType = ZCBaseUtil.getThemeColorType()
        ZCBaseUtil.setTheme(colorType, mActivity)

        mSummaryContainer = fragmentView.findViewById(R.id.aggrSummaryContainer)
        noDataView = fragmentView.findViewById(R.id.no_data_available_view)

        if (ZOHOCreator.isTablet(mActivity)) {
            val embeddedResultTitleContainer: View = fragmentView.findViewById(R.id.fragment_title_container)
            embeddedResultTitleContainer.visibility = View.VISIBLE
        }
        // Must come after the findViewById lookups above, because the launched coroutine
        // dereferences mSummaryContainer and noDataView with !!.
        fetchAggregateSummary()
        return fragmentView
    }

    @SuppressLint("SetTextI18n")
    private fun fetchAggregateSummary() {
        // Tells executeAsync which views in this fragment's layout are the progress bar and the
        // network-error layout.
        val properties = AsyncProperties(this)
        properties.progressbarId = R.id.relativelayout_progressbar
        properties.networkErrorId = R.id.networkerrorlayout

        lifecycleScope.launch {
            // The lines after this call read aggregateDataList, which the loader passed here
            // assigns.
            executeAsync(mActivity, properties, null, aggregateSummaryLoader(this@ReportAggregateSummaryFragment))
            // No views are built for an activity that is already finishing.
            if (mActivity.isFinishing) {
                return@launch
            }

            // Turns true only once some column has produced a card, so a list made up of null or
            // valueless entries still shows the no-data view.
            var canShowResult = false

            if (aggregateDataList != null && aggregateDataList!!.isNotEmpty()) {
                // Entries are typed nullable and null ones are skipped. For example, with three
                // columns where the second has no min, max, average or sum, getAggrDataView
                // returns null for it, the continue skips it before its title is added, and the
                // container gets two titles and two cards.
                for (aggregateData: ZCColumnAggregateData? in aggregateDataList!!) {
                    if (aggregateData == null) {
                        continue
                    }
                    val aggrDataView = getAggrDataView(aggregateData, mActivity) ?: continue
                    mSummaryContainer!!.addView(getColumnTitleView(aggregateData, mActivity))
                    mSummaryContainer!!.addView(aggrDataView)
                    canShowResult = true
                }
            }

            // Also the path for a null or empty list: the container is hidden and the no-data text
            // is shown instead.
            if (!canShowResult) {
                noDataView!!.visibility = View.VISIBLE
                mSummaryContainer!!.visibility = View.GONE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * fragmentView is lateinit, so calling this before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    override fun getFragmentView(): View {
        return fragmentView
    }

    /**
     * The summary is loaded only from onCreateView; a reload request does nothing here.
     */
    override fun reloadComponent() { }

    companion object {
        /**
         * Adds one label/value row per non-null value, always in the order minimum, maximum,
         * average, total, then wraps them in a card. Returns null when all four values are null,
         * which lets callers drop the column entirely. The activity is dereferenced with !!
         * wherever a value or the card is built.
         */
        fun getAggrDataView(zcColumnAggregateData: ZCColumnAggregateData, activity: ZCBaseActivity?): View? {
            val contentView = LinearLayout(activity)
            contentView.setVerticalGravity(Gravity.TOP)
            var hasValidValues = false

            // Only null is checked here: a non-null empty value still gets a row, which
            // getAggrDataRow shows with empty text.
            if (zcColumnAggregateData.minValue != null) {
                val minLabel = activity!!.getString(R.string.recordlisting_aggrsummary_label_minimum)
                contentView.addView(getAggrDataRow(minLabel, zcColumnAggregateData.minValue, activity))
                hasValidValues = true
            }
            if (zcColumnAggregateData.maxValue != null) {
                val maxLabel = activity!!.getString(R.string.recordlisting_aggrsummary_label_maximum)
                contentView.addView(getAggrDataRow(maxLabel, zcColumnAggregateData.maxValue, activity))
                hasValidValues = true
            }
            if (zcColumnAggregateData.average != null) {
                val averageLabel = activity!!.getString(R.string.recordlisting_aggrsummary_label_average)
                contentView.addView(getAggrDataRow(averageLabel, zcColumnAggregateData.average, activity))
                hasValidValues = true
            }
            if (zcColumnAggregateData.sum != null) {
                val totalLabel = activity!!.getString(R.string.recordlisting_aggrsummary_label_total)
                contentView.addView(getAggrDataRow(totalLabel, zcColumnAggregateData.sum, activity))
                hasValidValues = true
            }

            if (!hasValidValues) {
                return null
            }
            // The padding is 12dp above and 13dp below the rows; the orientation can be set after
            // the rows are added because LinearLayout reads it when it measures.
            contentView.setPadding(0, ZCBaseUtil.dp2px(12, activity), 0, ZCBaseUtil.dp2px(13, activity))
            contentView.orientation = LinearLayout.VERTICAL

            val cardView = CardView(activity!!)
            // These are LinearLayout params because the card is added to mSummaryContainer, which
            // is a LinearLayout.
            val cardParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )

            // 8dp side margins keep the card's shadow visible; the 2dp bottom margin separates it
            // from the next column title.
            cardParams.setMargins(
                    ZCBaseUtil.dp2px(8, activity),
                    0,
                    ZCBaseUtil.dp2px(8, activity),
                    ZCBaseUtil.dp2px(2, activity)
            )
            cardView.apply {
                radius = ZCBaseUtil.dp2px(4, activity).toFloat()
                cardElevation = ZCBaseUtil.dp2px(2, activity).toFloat()
                setCardBackgroundColor(ContextCompat.getColor(activity, R.color.aggregate_summary_item_card_bg_color))
                // FrameLayout params are used because CardView is a FrameLayout.
                addView(contentView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ))
                layoutParams = cardParams
            }
            return cardView
        }

        /**
         * Builds a horizontal row in which both texts have width 0, so leftover width is split by
         * weight out of weightSum 1. For example, with 300px to share, the label gets 0.33 of it
         * (99px), the value gets 0.66 (198px), and 3px stay unused.
         */
        private fun getAggrDataRow(label: String, value: String?, activity: ZCBaseActivity): View {
            // TextUtils.isEmpty is true for null too, so the value text is never null.
            val textValue = if (TextUtils.isEmpty(value)) "" else value

            val row = LinearLayout(activity)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.weightSum = 1f
            // Baseline alignment is turned off, so the 12sp label and the 15sp value are not
            // shifted to line up their text baselines.
            row.isBaselineAligned = false
            row.setPadding(
                    ZCBaseUtil.dp2px(15, activity),
                    ZCBaseUtil.dp2px(8, activity),
                    ZCBaseUtil.dp2px(15, activity),
                    ZCBaseUtil.dp2px(8, activity)
            )
            row.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )

            val labelText = ZCCustomTextView(activity, null).apply {
                textSize = 12f
                setTextColor(ContextCompat.getColor(activity, R.color.aggregate_summary_item_label_text_color))
                this.text = label
                // The label is right-aligned and the value left-aligned, so the two meet across
                // the 10dp + 10dp gap in the middle of the row.
                gravity = Gravity.RIGHT
                layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    rightMargin = ZCBaseUtil.dp2px(10, activity)
                    weight = 0.33f
                }
            }

            val valueText = ZCCustomTextView(activity, null).apply {
                textSize = 15f
                setTextColor(ContextCompat.getColor(activity, R.color.aggregate_summary_item_value_text_color))
                text = textValue
                gravity = Gravity.LEFT
                layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = ZCBaseUtil.dp2px(10, activity)
                    weight = 0.66f
                }
            }

            row.addView(labelText)
            row.addView(valueText)
            return row
        }

        /**
         * Builds a single-line header from the column's display name. Unlike getAggrDataView, it
         * dereferences activity with !! unconditionally, so a null activity throws here.
         */
        fun getColumnTitleView(zcColumnAggregateData: ZCColumnAggregateData, activity: ZCBaseActivity?): View {
            val columnName = zcColumnAggregateData.fieldDisplayName
            return ZCCustomTextView(activity, null).apply {
                textSize = 14f
                setTextColor(activity!!.resources.getColor(R.color.aggregate_summary_item_header_text_color))
                maxLines = 1
                text = columnName
                layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ). apply {
                     // 14dp on the left, top and right, but only 6dp below, keeps the title
                     // visually attached to the card that follows it.
                     setMargins(ZCBaseUtil.dp2px(14, activity), ZCBaseUtil.dp2px(14, activity), ZCBaseUtil.dp2px(14, activity), ZCBaseUtil.dp2px(6, activity))
                }
            }
        }
    }
}

// Fetches the report's column totals into the fragment's list.
private fun aggregateSummaryLoader(fragment: ReportAggregateSummaryFragment): suspend CoroutineScope.() -> Unit = {
    fragment.aggregateDataList = ZOHOCreatorReportUtil.fetchAggregateSummary(ZOHOCreator.currentView!!)
}
