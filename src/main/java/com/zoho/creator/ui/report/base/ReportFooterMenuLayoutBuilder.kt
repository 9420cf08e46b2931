/*
 * Builds the report's footer bar. For each action in menuAction whose type is search, sort, group
 * by, filter or show/hide column, it creates an icon view with a count badge, routes taps on it to
 * actionHandler, and appends it to footerMenuLayout. After those it appends a total-records view.
 * The per-type holders and the records text view are kept in fields, so refreshLayout,
 * updateRecordsCount and the blink-animation methods can update the existing views without
 * rebuilding them. Helper supplies the total count and receives taps on the count area.
 * buildFromRecordAction only appends views, so initialize must clear the bar before a rebuild or
 * the old views stay.
 */
package com.zoho.creator.ui.report.base

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecordAction
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil.dp2px
import com.zoho.creator.ui.base.ZCBaseUtil.getThemeColor
import com.zoho.creator.ui.base.getThemeTextColor
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.zml.android.util.Tooltip

import java.util.Locale

internal class ReportFooterMenuLayoutBuilder(
    private val mActivity : ZCBaseActivity,
    private val component: ZCComponent,
    private val report: ZCReport,
    private val menuAction: ZCRecordAction?,
    private val actionHandler: ReportActionHandler,
    private val footerMenuLayout: LinearLayout,
    private val helper: Helper
) {
    /**
     * Each holder is set only when its action type appears in menuAction; a type that does not
     * appear leaves its field null, and refreshLayout then skips it.
     */
    private var searchLayout: MenuActionViewHolder? = null
    private var sortLayout: MenuActionViewHolder? = null
    private var groupByLayout: MenuActionViewHolder? = null
    private var filterLayout: MenuActionViewHolder? = null
    private var showHideColumnLayout: MenuActionViewHolder? = null
    /**
     * Stays null when addRecordCountView returns early, which makes every records-count update and
     * animation call a no-op.
     */
    private var recordsCountTextView : ZCCustomTextView? = null

    fun initialize() {
        footerMenuLayout.removeAllViews()
    }

    /**
     * Views are added in the order of menuAction's actions, and types with no branch add nothing.
     * If one type appears twice, both views are added but the field keeps only the later holder,
     * so refreshLayout updates only that one.
     */
    fun buildFromRecordAction(){
        menuAction?.actions?.forEach { action ->
            val viewHolder = when (action.type) {
                ZCActionType.SEARCH -> {
                    val iconCodePoint = mActivity.resources.getString(R.string.icon_report_searchby)
                    getMenuActionViewHolder(iconCodePoint, ZCViewUtil.getSearchCount(report))
                        .also {
                            searchLayout = it
                        }
                }
                ZCActionType.SORT -> {
                    val iconCodePoint = mActivity.resources.getString(R.string.icon_sort)
                    getMenuActionViewHolder(
                        iconCodePoint,
                        ZCViewUtil.getSortedColumnsCount(report)
                    ).also {
                        sortLayout = it
                    }
                }
                ZCActionType.GROUP_BY -> {
                    val iconCodePoint = mActivity.resources.getString(R.string.icon_groupby)
                    getMenuActionViewHolder(
                        iconCodePoint,
                        ZCViewUtil.getGroupedColumnsCount(report)
                    ).also {
                        groupByLayout = it
                    }
                }
                ZCActionType.FILTER -> {
                    val iconCodePoint = mActivity.resources.getString(R.string.icon_filter)
                    getMenuActionViewHolder(
                        iconCodePoint,
                        ZCViewUtil.getFilteredCount(report)
                    ).also {
                        filterLayout = it
                    }
                }
                // Show/hide column never has a count, and refreshLayout's setCount(0) keeps its
                // badge hidden.
                ZCActionType.SHOW_HIDE_COLUMN -> {
                    val iconCodePoint = mActivity.resources.getString(R.string.icon_show_hide_column)
                    getMenuActionViewHolder(
                        iconCodePoint,
                        0
                    ).also {
                        showHideColumnLayout = it
                    }
                }
                else -> null
            }
            // Each listener captures its own action, so a tap runs exactly the action its icon was
            // built from.
            viewHolder?.let {
                it.menuLayout.setOnClickListener {
                    actionHandler.executeAction(action)
                }
                footerMenuLayout.addView(it.menuLayout)
            }
        }
        // The count view is added after every menu icon, so it always sits last in the bar.
        addRecordCountView()
    }

    /**
     * Updates only badge numbers and the records text, and never adds or removes views.
     */
    fun refreshLayout() {
        menuAction?.actions?.forEach { action ->
            when(action.type){
                ZCActionType.SEARCH -> searchLayout?.setCount(ZCViewUtil.getSearchCount(report))
                ZCActionType.SORT -> sortLayout?.setCount(ZCViewUtil.getSortedColumnsCount(report))
                ZCActionType.GROUP_BY -> groupByLayout?.setCount(ZCViewUtil.getGroupedColumnsCount(report))
                ZCActionType.FILTER -> filterLayout?.setCount(ZCViewUtil.getFilteredCount(report))
                ZCActionType.SHOW_HIDE_COLUMN -> showHideColumnLayout?.setCount(0)
                else -> {}
            }
        }
        setRecordsCountToTextView()
    }

    /**
     * A null zcHtmlTag still shows the count; only a tag with isShowRecordsCount false hides it.
     */
    private fun addRecordCountView(){
        val zcHtmlTag = component.zcHtmlTag
        if(zcHtmlTag != null && !zcHtmlTag.isShowRecordsCount){
            return
        }
        // The inflated layout gets a FrameLayout as parent without being attached, so its layout
        // params resolve as FrameLayout params. The wrapper then fills the footer through
        // MATCH_PARENT params.
        val parentLayout = FrameLayout(mActivity)
        val countLayout = LayoutInflater.from(mActivity).inflate(
            R.layout.layout_records_count,
            parentLayout,
            false
        ) as LinearLayout
        val countTextView = countLayout.findViewById<ZCCustomTextView>(R.id.count_view)
        val labelTextView: TextView = countLayout.findViewById<ZCCustomTextView>(R.id.count_label)
        countLayout.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        val text = SpannableStringBuilder(mActivity.getString(R.string.ui_label_totalrecords)+": ")
        // The colour span is applied only when aggregate summary is off; when it is on, the label
        // uses the theme text colour and the whole count area becomes clickable.
        if(!report.isAggregateSummaryEnabled){
            text.setSpan(ForegroundColorSpan(Color.parseColor("#8F8E94")), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        labelTextView.text = text
        setRecordsCountToTextView()
        if(report.isAggregateSummaryEnabled) {
            countLayout.background = ZCViewUtil.getRecordItemRippleDrawable(null)
            labelTextView.setTextColor(getThemeTextColor(mActivity))

            countTextView?.setTextColor(getThemeTextColor(mActivity))
            countLayout.setOnClickListener {
                helper.onRecordCountLayoutClicked()
            }

            // The onboarding check runs here and again inside showRecordsCountOnBoarding, and the
            // tooltip is posted 250 ms later, after this view has been added to the footer, so it
            // can anchor to it.
            if(ZCViewUtil.isNeedToShowOnBoarding(mActivity, "SHOW_AGGR_SUMMARY_GUIDE_INFO")){
                footerMenuLayout.postDelayed({
                    showRecordsCountOnBoarding(countTextView!!)
                },250)
            }
        }

        parentLayout.addView(countLayout)
        recordsCountTextView = countTextView
        parentLayout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT)
        footerMenuLayout.addView(parentLayout)
    }

    fun updateRecordsCount() {
        setRecordsCountToTextView()
    }

    /**
     * A count of -1 renders as "####". Any other value is formatted with %d in the default locale,
     * so 1234 becomes "1234", with no grouping separator but with locale digits.
     */
    private fun setRecordsCountToTextView(){
        val totalRecordCount = helper.getTotalRecordCount(report)
        val text = if (totalRecordCount == -1) {
            "####"
        } else {
            String.format(Locale.getDefault(), "%d", totalRecordCount)
        }
        recordsCountTextView?.text = text
    }

    /**
     * Pairs a menu icon view with its badge. setCount hides the badge for zero or negative values
     * and shows the number otherwise, e.g. 3 shows "3" and 0 hides it.
     */
    private class MenuActionViewHolder(
        val menuLayout: View,
        private val countView: ZCCustomTextView
    ) {
        fun setCount(count: Int) {
            when {
                count <= 0 -> {
                    countView.visibility = View.GONE
                }
                else -> {
                    countView.visibility = View.VISIBLE
                    countView.text = count.toString()
                }
            }
        }
    }
    /**
     * The badge background must be a GradientDrawable for the cast to succeed; it is tinted with
     * the theme colour so every badge matches the app.
     */
    private fun getMenuActionViewHolder(
        iconCodePoint: String,
        count: Int
    ): MenuActionViewHolder {
        val menuIconView = ZCViewUtil.getMenuIconView(
            activity = mActivity,
            zcApp = report.zcApp,
            container = footerMenuLayout,
            iconCodePoint = iconCodePoint,
            count = count
        )

        val countView = menuIconView.findViewById<ZCCustomTextView>(R.id.actionbar_notifcation_textview)
        val backgroundDrawable = countView.background
        (backgroundDrawable as GradientDrawable).setColor(getThemeColor(mActivity))
        return MenuActionViewHolder(menuIconView, countView)
    }

    /**
     * The preference is written false right after the tooltip is shown, so the guide appears at
     * most once per preference value. A tap on the tooltip calls the count view's click, then the
     * tooltip dismisses 100 ms later.
     */
    private fun showRecordsCountOnBoarding(
        recordsCountView: ZCCustomTextView
    ){
        if(ZCViewUtil.isNeedToShowOnBoarding(mActivity, "SHOW_AGGR_SUMMARY_GUIDE_INFO")) {
            val tooltip = Tooltip.create(mActivity).apply {
                withMessage(mActivity.resources.getString(R.string.recordlisting_aggrsummary_guideinfo))
                setMessageTypeface(
                    TypefaceManager.getInstance().getTypeface(
                        mActivity,
                        ZCCustomTextStyle.NORMAL
                    )
                )
                setTooltipColor(Color.parseColor("#616161"))
                setTextPadding(
                    dp2px(14, mActivity),
                    dp2px(10, mActivity),
                    dp2px(14, mActivity),
                    dp2px(13, mActivity)
                )
                setTextColor(Color.WHITE)
                maxXOffset = dp2px(5, mActivity)
                setTooltipElevation(dp2px(2, mActivity))
                setTooltipArrowParams(
                    dp2px(20, mActivity),
                    dp2px(9, mActivity)
                )
                setArrowRadius(dp2px(2, mActivity))
                setyOffset(dp2px(14, mActivity))
                setBackgroundTouchable(true)
                show(recordsCountView)
                setTooltipClickListener {
                    recordsCountView.callOnClick()
                    postDelayed({ dismiss() }, 100)
                }
            }
            ZCViewUtil.updateReportPreference(mActivity,"SHOW_AGGR_SUMMARY_GUIDE_INFO",false)
        }
    }

    /**
     * Alpha goes from 0 to 1 over 500 ms, then reverses, forever, until
     * endRecordCountLoadAnimation clears it.
     */
    fun initiateRecordCountLoadAnimation(){
        val blinkAnimation: Animation = AlphaAnimation(0.0f, 1.0f).apply {
            duration = 500L
            startOffset = 20L
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }
        recordsCountTextView?.startAnimation(blinkAnimation)
    }

    fun endRecordCountLoadAnimation(){
        recordsCountTextView?.clearAnimation()
    }
    /**
     * By default getTotalRecordCount returns report.totalNoOfRecords; an implementation may
     * override it, and a return of -1 is shown as "####".
     */
    interface Helper {
        fun onRecordCountLayoutClicked()
        fun getTotalRecordCount(report: ZCReport): Int {
            return report.totalNoOfRecords
        }
    }
}
