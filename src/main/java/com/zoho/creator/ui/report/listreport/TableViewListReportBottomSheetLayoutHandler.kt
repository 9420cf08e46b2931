/*
 * Manages a record-summary sheet that rises from the bottom in portrait or slides in from the end
 * edge in landscape, hosting a DetailViewFragment for one record of a list report.
 * openRecordSummary sizes the sheet, sets its title-bar action icons and moves the summary flag
 * from the previously shown record to the new one. If the sheet is closed, it grows the sheet open
 * and commits the fragment only when that animation ends; if already open, it swaps the fragment
 * at once. closeBottomSheet slides the sheet off screen, and the end of that animation hides it
 * and releases the record. initBottomSheet must run first because it assigns the icon views used
 * by the other methods.
 */
package com.zoho.creator.ui.report.listreport

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentTransaction

import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.detailview.DetailViewCustomProperties
import com.zoho.creator.ui.report.base.detailview.DetailViewFragment
import com.zoho.creator.ui.report.base.detailview.LayoutBuilderHelper
import com.zoho.creator.ui.report.listreport.viewmodels.TableViewListReportViewModel

/**
 * Holds the record currently shown and whether an animation is running; the open/closed state
 * itself lives on the BottomSheetLayout as 1 or 0.
 */
class TableViewListReportBottomSheetLayoutHandler(
    private val mActivity: ZCBaseActivity,
    private val viewModel: TableViewListReportViewModel,
    private val rootView: View,
    private val bottomSheet: BottomSheetLayout,
    private val bottomSheetHandlerListener: BottomSheetHandlerListener
) {
    
    interface BottomSheetHandlerListener {
        /**
         * Called with true for the record being shown and with false for the record leaving the
         * summary, including when the sheet finishes closing.
         */
        fun updateRecordShowingInSummaryStatus(
            zcRecord: ZCRecord,
            isShowInSummary: Boolean
        )

        /**
         * Receives true when closing, because closeBottomSheet sets the sheet state to 0 before
         * the animation starts.
         */
        fun onAnimationStart(
            isClosingAnimation: Boolean
        )

        /**
         * Posted to the sheet, so it runs after the end-of-animation cleanup has finished in the
         * same pass.
         */
        fun onAnimationEnd(
            isBottomSheetOpen: Boolean
        )
    }

    /**
     * Pixel density, used to turn the sheet size into dp when timing animations.
     */
    private val scale: Float = mActivity.resources.displayMetrics.density

    /**
     * Its height sets the second sheet size in portrait.
     */
    private val display: Display = mActivity.windowManager.defaultDisplay

    /**
     * True from animation start to animation end; closeBottomSheet returns early while it is set,
     * so a close request during any open or close animation is dropped.
     */
    private var isSummaryAnimationInProgress = false

    /**
     * Compared by recordId in openRecordSummary, so opening the same record a second time closes
     * the sheet.
     */
    private var openedZCRecord: ZCRecord? = null

    /**
     * lateinit; reading it before setBottomSheetOrientation has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var summaryBottomSheetNavigationMenuIcon: ZCCustomTextView

    private lateinit var summaryNavigationFirstActionIcon: ZCCustomTextView

    fun initBottomSheet(bottomSheetListener: BottomSheetLayout.BottomSheetInterface) {
        // The RTL query runs only on API 17 and later; older devices always use left-to-right
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            bottomSheet.setRTLMode(ZCBaseUtil.isRTL(mActivity))
        } else {
            bottomSheet.setRTLMode(false)
        }
        bottomSheet.setBottomSheetListener(bottomSheetListener)
        val closeSummaryTextView =
            bottomSheet.findViewById<ZCCustomTextView>(R.id.close_summary_bottom_sheet)
        closeSummaryTextView.setOnClickListener {
            closeBottomSheet(true)
        }
        ZCViewUtil.setElevation(12, bottomSheet, mActivity)
        // Applies the current orientation and also assigns both lateinit icon views.
        setBottomSheetOrientation(mActivity.resources.configuration)
    }

    /**
     * Call again on each configuration change. Portrait docks the sheet at the bottom at full
     * width with the sheet's height; landscape docks it at the end edge at full height with the
     * sheet's width. Each drag icon is shown in only one of the two modes.
     */
    fun setBottomSheetOrientation(configuration: Configuration) {
        val bottomSheetParams = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
        val bottomSheetRightDragIconLayout =
            bottomSheet.findViewById<View>(R.id.bottom_sheet_right_drag_icon_layout)
        val dragIconSummaryBottomSheet =
            bottomSheet.findViewById<TextView>(R.id.dragicon_summary_bottom_sheet)
        // The icon views are looked up again on every call, so they stay bound to the views inside
        // the sheet.
        summaryBottomSheetNavigationMenuIcon =
            bottomSheet.findViewById(R.id.overflow_summary_bottom_sheet)
        summaryNavigationFirstActionIcon =
            bottomSheet.findViewById(R.id.summary_first_reveal_action_icon)
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomSheet.setIsLandscapeMode(false)
            bottomSheetParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            bottomSheetParams.height = bottomSheet.getBottomSheetHeight()
            bottomSheetParams.gravity = Gravity.BOTTOM
            bottomSheetRightDragIconLayout.visibility = View.GONE
            dragIconSummaryBottomSheet.visibility = View.VISIBLE
        } else {
            bottomSheet.setIsLandscapeMode(true)
            bottomSheetParams.width = bottomSheet.getBottomSheetWidth()
            bottomSheetParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            bottomSheetParams.gravity = Gravity.END
            bottomSheetRightDragIconLayout.visibility = View.VISIBLE
            dragIconSummaryBottomSheet.visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                bottomSheet.setRTLMode(ZCBaseUtil.isRTL(mActivity))
            } else {
                bottomSheet.setRTLMode(false)
            }
        }
        // A hidden sheet skips the relayout; its new params take effect when it is next shown.
        if (bottomSheet.visibility == View.VISIBLE) {
            bottomSheet.requestLayout()
        }
    }

    fun closeBottomSheet(isAnimationNeeded: Boolean) {
        if (isSummaryAnimationInProgress) {
            return
        }
        // Bottom sheet state: 1 = opened, 0 = closed
        if (bottomSheet.getBottomSheetState() == 1) {
            // Only the flag is cleared here; the listener is told, and the record released, in
            // animateViews' end action once the state reads 0.
            openedZCRecord?.isOpenedInRecordSummary = false
            // Setting the state before animating lets the start action report a closing animation
            // and lets the end action hide the sheet.
            bottomSheet.setBottomSheetState(0)
            // Zero duration, so the slide-out and its cleanup finish almost immediately.
            if (!isAnimationNeeded) {
                animateViews(
                    bottomSheet.getBottomSheetHeight(),
                    0,
                    0,
                    null
                )
            } else {
                // The distance is the sheet's full size along the axis it docks on, so it slides
                // completely out of view.
                if (mActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    animateViews(
                        bottomSheet.getBottomSheetHeight(),
                        0,
                        getAnimationTime(false),
                        null
                    )
                } else {
                    animateViews(
                        bottomSheet.getBottomSheetWidth(),
                        0,
                        getAnimationTime(true),
                        null
                    )
                }
            }
        }
    }

    fun isBottomSheetShowing(): Boolean =
        bottomSheet.getBottomSheetState() == 1

    /**
     * Tapping the record already shown acts as a toggle and closes the sheet instead.
     */
    fun openRecordSummary(record: ZCRecord, actionHandler: ReportActionHandler) {
        if (openedZCRecord?.recordId == record.recordId) {
            closeBottomSheet(true)
            return
        }

        val report = viewModel.requireReportFromLiveData()
        val isPortrait =
            mActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        // Sizes come from rootView's measured dimensions, so rootView must already have been laid
        // out, or they are 0.
        setBottomSheetHeightAndWidth(isPortrait)
        setTitleBarIconsForSummarySheet(record, actionHandler)

        // The previous record is unflagged and reported before the new one is flagged, so only one
        // record is marked at a time.
        if (openedZCRecord != null) {
            openedZCRecord!!.isOpenedInRecordSummary = false
            bottomSheetHandlerListener.updateRecordShowingInSummaryStatus(openedZCRecord!!, false)
            openedZCRecord = null
        }
        openedZCRecord = record

        openedZCRecord!!.isOpenedInRecordSummary = true
        val existingFragment = mActivity.supportFragmentManager
            .findFragmentById(R.id.summary_fragment_container)
        // The old fragment is removed synchronously before the new one is built; it is still
        // passed to LayoutBuilderHelper when it is a ZCFragment.
        if (existingFragment != null) {
            val fragmentTransaction = mActivity.supportFragmentManager.beginTransaction()
            fragmentTransaction.remove(existingFragment)
            fragmentTransaction.commitNowAllowingStateLoss()
        }
        bottomSheetHandlerListener.updateRecordShowingInSummaryStatus(openedZCRecord!!, true)
        // -1 marks the total as unknown while more records may load; with the last page reached
        // and 3 records loaded, the total is 3.
        val totalRecordCount = if (report.isLastReached) report.records.count() else -1

        val detailsViewFragment = DetailViewFragment(
            viewModel,
            report,
            null,
            record,
            actionHandler,
            LayoutBuilderHelper(mActivity, existingFragment as? ZCFragment),
            report.records.indexOf(record) + 1,
            totalRecordCount
        )
        val customProperty = DetailViewCustomProperties().apply {
            commentsFooterBarBackground =
                ContextCompat.getDrawable(mActivity, R.drawable.add_comment_layout_bg)
        }
        detailsViewFragment.setDetailsViewCustomProperties(customProperty)
        val bundle = Bundle()
        bundle.putBoolean("DYNAMIC_PARENT_LAYOUT", true)
        detailsViewFragment.arguments = bundle

        val fragmentManager = mActivity.supportFragmentManager
        val detailsViewFragmentTransaction = fragmentManager.beginTransaction()
        // The replace is only prepared here; it is committed now or at the end of the opening
        // animation.
        detailsViewFragmentTransaction.replace(
            R.id.summary_fragment_container,
            detailsViewFragment
        )

        // Any pending slide-out is cancelled and the translation reset, so the sheet grows from
        // its docked position instead of from where a close left it.
        if (bottomSheet.getBottomSheetState() == 0) {
            ViewCompat.animate(bottomSheet).cancel()
            bottomSheet.translationX = 0F
            bottomSheet.translationY = 0F
            bottomSheet.setBottomSheetState(1)
            if (isPortrait) {
                animateViews(
                    0,
                    bottomSheet.getBottomSheetHeight(),
                    getAnimationTime(false),
                    detailsViewFragmentTransaction
                )
            } else {
                animateViews(
                    0,
                    bottomSheet.getBottomSheetWidth(),
                    getAnimationTime(true),
                    detailsViewFragmentTransaction
                )
            }
        } else {
            // The sheet is already open, so the new record's fragment replaces the old one without
            // animation.
            detailsViewFragmentTransaction.commitNowAllowingStateLoss()
        }
    }

    private fun setBottomSheetHeightAndWidth(isPortrait: Boolean) {
        if (isPortrait) {
            // Example: a 2000 px root and a 2200 px display give 800 and 1100.
            bottomSheet.setBottomSheetConfigs(
                (rootView.measuredHeight * 0.40).toInt(),
                display.height / 2
            )
        } else {
            bottomSheet.setBottomSheetConfigs(
                (rootView.measuredWidth * 0.40).toInt(),
                rootView.measuredWidth / 2
            )
        }
    }

    /**
     * An end value above the start value means opening, which animates the layout height
     * (portrait) or width (landscape) upward from startvalue. Any other pair means closing, which
     * translates the sheet outward by startvalue without changing its size.
     */
    private fun animateViews(
        startvalue: Int,
        endvalue: Int,
        animationTime: Long,
        fragmentTransaction: FragmentTransaction?
    ) {
        // Orientation is read once per call, so the update listener keeps resizing the same axis
        // even if the orientation changes mid-animation.
        val isLandScape =
            (mActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        // When opening, the sheet is made visible here, so it never shows before the animation
        // begins.
        val onAnimationStartListener = Runnable {
            isSummaryAnimationInProgress = true
            bottomSheetHandlerListener.onAnimationStart(
                bottomSheet.getBottomSheetState() == 0
            )
            if (bottomSheet.getBottomSheetState() == 1) {
                bottomSheet.visibility = View.VISIBLE
            }
        }
        // Commits any pending fragment transaction after the sheet has finished opening. When
        // closed, it hides the sheet, resets the translation for the next open and releases the
        // shown record.
        val onAnimationEndListener = Runnable {
            isSummaryAnimationInProgress = false
            fragmentTransaction?.commitNowAllowingStateLoss()
            bottomSheet.post {
                bottomSheetHandlerListener.onAnimationEnd(
                    bottomSheet.getBottomSheetState() == 1
                )
            }
            if (bottomSheet.getBottomSheetState() == 0) {
                bottomSheet.visibility = View.GONE
                bottomSheet.translationX = 0F
                bottomSheet.translationY = 0F
                if (openedZCRecord != null) {
                    openedZCRecord?.isOpenedInRecordSummary = false
                    bottomSheetHandlerListener.updateRecordShowingInSummaryStatus(
                        openedZCRecord!!,
                        false
                    )
                    openedZCRecord = null
                }
            }
        }
        if (endvalue > startvalue) {
            val heightAnimation = ValueAnimator.ofInt(
                startvalue,
                endvalue
            )
            heightAnimation.duration = animationTime
            heightAnimation.interpolator = DecelerateInterpolator(1.5f)
            // Each frame writes the animated size into the layout params and requests layout,
            // since changing the params alone does not resize the view.
            heightAnimation.addUpdateListener { valueAnimator ->
                val height = valueAnimator.animatedValue as Int
                if (isLandScape) {
                    bottomSheet.layoutParams.width = height
                } else {
                    bottomSheet.layoutParams.height = height
                }
                bottomSheet.requestLayout()
            }
            heightAnimation.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    onAnimationStartListener.run()
                }

                override fun onAnimationEnd(animation: Animator) {
                    onAnimationEndListener.run()
                }
            })
            heightAnimation.start()
        } else {
            // The sheet moves by its full size from its docked position. In RTL landscape the end
            // edge is on the left, so the offset is negative.
            if (isLandScape) {
                val view = bottomSheet
                val viewPropertyAnimatorCompat = ViewCompat.animate(view)
                viewPropertyAnimatorCompat.translationX(
                    if (bottomSheet.isRTLMode()) {
                        -startvalue.toFloat()
                    } else {
                        startvalue.toFloat()
                    }
                )
                viewPropertyAnimatorCompat.withStartAction(onAnimationStartListener)
                viewPropertyAnimatorCompat.withEndAction(onAnimationEndListener)
                viewPropertyAnimatorCompat.duration = animationTime
                viewPropertyAnimatorCompat.start()
            } else {
                val view = bottomSheet
                val viewPropertyAnimatorCompat = ViewCompat.animate(view)
                viewPropertyAnimatorCompat.translationY(startvalue.toFloat())
                viewPropertyAnimatorCompat.withStartAction(onAnimationStartListener)
                viewPropertyAnimatorCompat.withEndAction(onAnimationEndListener)
                viewPropertyAnimatorCompat.duration = animationTime
                viewPropertyAnimatorCompat.start()
            }
        }
    }

    // Duration grows with the distance moved in dp, capped at 250 ms
    private fun getAnimationTime(isLandScape: Boolean): Long {
        // Example: an 800 px sheet at density 2.0 is 400 dp, which gives 240 ms; 1000 px gives
        // 300, so 250 is used.
        val moveDistance =
            ((if (isLandScape) bottomSheet.getBottomSheetWidth() else bottomSheet.getBottomSheetHeight()) / scale).toDouble()
        val animTime = moveDistance * 0.6
        return if (animTime > 250) 250 else animTime.toLong()
    }

    /**
     * Sets the sheet's two title-bar icons: one for the first visible navigation action and an
     * overflow icon that opens a popup with the other actions.
     */
    private fun setTitleBarIconsForSummarySheet(
        zcRecord: ZCRecord,
        reportActionHandler: ReportActionHandler
    ) {
        val zcReport = viewModel.requireReportFromLiveData()

        // Both icons are hidden first, so a previous record's icons and click handlers do not stay
        // visible for a record without actions.
        summaryNavigationFirstActionIcon.visibility = View.GONE
        summaryBottomSheetNavigationMenuIcon.visibility = View.GONE

        // Records with no navigation action keep both icons hidden.
        val navigationMenuActionInSummary =
            zcRecord.navigationMenuActionInSummary ?: return

        if (navigationMenuActionInSummary.actions.isEmpty()) {
            return
        }

        val firstNavigationAction = ZCReportUIUtil.getFirstVisibleNavigationAction(
            navigationMenuActionInSummary,
            true
        )
        // The click handler captures this record, so it must be set again each time a record
        // opens.
        if (firstNavigationAction != null) {
            summaryNavigationFirstActionIcon.text = ZCViewUtil.getStringForActionType(
                firstNavigationAction.type,
                mActivity
            )
            summaryNavigationFirstActionIcon.setOnClickListener {
                reportActionHandler.executeAction(firstNavigationAction, zcRecord)
            }
            summaryNavigationFirstActionIcon.visibility = View.VISIBLE
        }

        // Example: three actions with a visible first one show the icon plus an overflow starting
        // at offset 1; a single visible action shows only the icon; no visible action shows only
        // the overflow, starting at offset 0.
        if (firstNavigationAction == null || navigationMenuActionInSummary.actions.size > 1) {
            val firstActionOffset = if (firstNavigationAction != null) 1 else 0
            summaryBottomSheetNavigationMenuIcon.visibility = View.VISIBLE
            summaryBottomSheetNavigationMenuIcon.setOnClickListener { view ->
                ZCReportUIUtil.showPopupNavigationMenu(
                    mActivity,
                    rootView,
                    zcReport,
                    firstActionOffset,
                    navigationMenuActionInSummary,
                    summaryBottomSheetNavigationMenuIcon
                ) { action ->
                    reportActionHandler.executeAction(action, zcRecord)
                }
            }
        }
    }

    /**
     * Call after the report's records change. It finds the shown record by recordId and refreshes
     * its page number and total, or closes the sheet if the record is gone. It does nothing when
     * the container does not hold a DetailViewFragment.
     */
    fun updateRecordSummaryFragment() {
        val fragment =
            mActivity.supportFragmentManager.findFragmentById(R.id.summary_fragment_container)
        if (fragment !is DetailViewFragment) return
        val zcRecord = fragment.record

        val report = viewModel.requireReportFromLiveData()
        val records = ZCViewUtil.getRecords(report)
        var isRecordAvailable = false
        for ((index, tmpZCRecord) in records.withIndex()) {
            if (tmpZCRecord.recordId == zcRecord.recordId) {
                fragment.pageNumber = (index + 1)
                // Same rule as when opening: -1 until the last page has been reached.
                fragment.totalPages = (
                    if (report.isLastReached) records.size else -1
                )
                fragment.configurePageView()
                isRecordAvailable = true
                break
            }
        }
        if (!isRecordAvailable) {
            closeBottomSheet(true)
        }
    }
}
