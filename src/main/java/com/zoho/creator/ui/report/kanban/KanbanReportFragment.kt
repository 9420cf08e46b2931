/*
 * Shows a kanban report as one ViewPager page per column, with a TabLayout of column titles and
 * record counts above it and a footer menu below, and runs drag-and-drop of record cards between
 * columns. A report update or refresh goes through buildKanbanViewPager, which either builds a new
 * KanbanPagerAdapter of KanbanColumnFragments or updates the existing adapter in place. A drag
 * runs onStartDrag, then the DragModeListener callbacks (header hover, cancel area, auto scroll),
 * then onDragEnd. Both the start and the end call runAnimationForDragAndDropMode, which shrinks or
 * restores the current page and its neighbours, while DragModeTransformer applies the same scales
 * and offsets to pages as they scroll. Drag state lives in fromFragment, toFragment, the adapter's
 * saved drag position and the report's from/to columns until clearStoredDragAndDropState resets
 * it, either after onDroppedRecordUpdateCompleted or after a cancelled drop.
 */
package com.zoho.creator.ui.report.kanban

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.BaseInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCKanbanColumn
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.report.base.ReportFooterMenuLayoutBuilder
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.model.ReportUIAction

/**
 * Acts as its own page-change listener, which keeps the report's current column in step with the
 * pager, and as tab hover listener, so a long hover on a tab during a drag can switch columns.
 */
class KanbanReportFragment : KanbanReportBaseFragment(), KanbanTabViewHoverRunnable.TabViewHoverListener, DragModeListener, ViewPager.OnPageChangeListener {
    private var kanbanPagerAdapter: KanbanPagerAdapter? = null
    /**
     * Spacing between pages in pixels; getFragmentView replaces the initial 15 with 15dp converted
     * to pixels, and it becomes the pager's page margin only when the report has no padding.
     */
    private var pageMargin = 15
    /**
     * Horizontal offset in pixels by which each neighbouring page is pulled toward the current one
     * in drag mode; set by calculateDragModeValues.
     */
    private var translateValue = 0f
    private lateinit var footerMenuLayout: LinearLayout
    private lateinit var dragCancelView: ZCCustomTextView
    private lateinit var pagerContainer: View
    private lateinit var noCategoriesView: ZCCustomTextView
    private lateinit var kanbanViewPager: ViewPager
    private lateinit var kanbanTabContainer: View
    private lateinit var kanbanTabLayout: TabLayout
    /**
     * Created on the first change of hovered tab and reused afterwards; it is stopped and
     * restarted each time the hovered tab changes.
     */
    private var tabViewHoverRunnable: KanbanTabViewHoverRunnable? = null
    /**
     * Column the dragged record came from; set in onStartDrag and cleared by
     * clearStoredDragAndDropState.
     */
    private var fromFragment: KanbanColumnFragment? = null
    private lateinit var kanbanFragmentView: KanbanView
    /**
     * Same instance as kanbanFragmentView; this reference is internal and so visible to the rest
     * of the module.
     */
    internal lateinit var kanbanView: KanbanView
    /**
     * Pixel width (120dp) that a dragged card shrinks to while it is over the cancel area or the
     * tab header.
     */
    private var minXScaleValueOfCard = 0
    /**
     * Extra scale applied to a page's list container on top of the page scale; it is 1 outside
     * drag mode and is computed by calulateInnerScaleValues.
     */
    private var innerYscale = 1f
    private var innerXscale = 1f
    /**
     * Horizontal page scale in drag mode, recomputed from the screen width by
     * calculateDragModeValues; the vertical factor stays fixed at 0.9.
     */
    private var zoomFactorX = 0.8f
    private val zoomFactorY = 0.9f
    /**
     * Width in pixels of the slice of each neighbouring page left visible in drag mode;
     * getFragmentView replaces it with 18dp in pixels.
     */
    private var previewPageSize = 18
    private lateinit var footerMenuShadow: View
    /**
     * Column the record is dropped on; onDragEnd sets it from the page shown after the drop.
     */
    private var toFragment: KanbanColumnFragment? = null

    private val currentItem: Int
        get() = kanbanViewPager.currentItem

    private val screenWidth: Int
        get() = mActivity.resources.displayMetrics.widthPixels

    /**
     * Index of the tab a drag is hovering over, or -1 when there is none; onDragEnd moves the
     * pager to it and onLongHoverOnTab switches to it.
     */
    override var currentHoveredTabPosition = -1
        private set

    override fun getFragmentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Clears the window's split-touch flag, so multi-touch events are not divided among
        // several windows while this report is shown.
        mActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH)
        // The layout root must be a KanbanView, or this cast throws; kanbanView and
        // kanbanFragmentView both point to it.
        val rootView = inflater.inflate(R.layout.kanban_view_layout, container, false) as KanbanView
        kanbanView = rootView
        kanbanFragmentView = rootView
        kanbanTabContainer = kanbanFragmentView.findViewById<View>(R.id.kanban_tab_container)
        kanbanTabLayout = kanbanFragmentView.findViewById(R.id.kanban_tabLayout)
        kanbanViewPager = kanbanFragmentView.findViewById(R.id.kanbanviewpager)
        footerMenuLayout = kanbanFragmentView.findViewById(R.id.footer_menu_layout)
        dragCancelView = kanbanFragmentView.findViewById(R.id.drag_cancel_textview)
        pagerContainer = kanbanFragmentView.findViewById(R.id.kanban_tabLayout_container)
        noCategoriesView = kanbanFragmentView.findViewById(R.id.no_categories_available)

        footerMenuShadow = kanbanFragmentView.findViewById(R.id.footer_menu_shadow_view)

        val cancelDragDrawable = FontIconDrawable(mActivity, mActivity.getString(R.string.icon_close), 15,
                ContextCompat.getColor(mActivity!!, R.color.kanban_cancel_text_default_color))
        cancelDragDrawable.setPadding(0, 0, ZCBaseUtil.dp2px(8, mActivity), 0)
        // In right-to-left layouts the close icon goes to the right of the cancel text; otherwise
        // it goes to the left.
        if (ZCBaseUtil.isRTL(mActivity)) {
            dragCancelView.setCompoundDrawablesWithIntrinsicBounds(null, null, cancelDragDrawable, null)
        } else {
            dragCancelView.setCompoundDrawablesWithIntrinsicBounds(cancelDragDrawable, null, null, null)
        }

        kanbanTabLayout.isSmoothScrollingEnabled = true
        // Tabs are generated from the pager adapter's page titles; setCustomViewForTabLayout sets
        // their custom views afterwards.
        kanbanTabLayout.setupWithViewPager(kanbanViewPager)

        // DragModeTransformer runs for every page on each scroll and applies the same drag-mode
        // scale and offset that the animation sets on the visible pages.
        kanbanViewPager.setPageTransformer(false, DragModeTransformer())
        // Keeps two pages on each side instantiated, which covers the one neighbour on each side
        // that the drag animation scales.
        kanbanViewPager.offscreenPageLimit = 2

        kanbanViewPager.addOnPageChangeListener(this)

        minXScaleValueOfCard = ZCBaseUtil.dp2px(120, mActivity)

        val normalcardPadding = ZCBaseUtil.dp2px(44, mActivity)

        // Both values are converted to pixels here, before calculateDragModeValues uses them.
        pageMargin = ZCBaseUtil.dp2px(15, mActivity)
        previewPageSize = ZCBaseUtil.dp2px(18, mActivity)
        return kanbanFragmentView
    }

    override fun getFragmentView(): View {
        return kanbanFragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val data_available = ZCBaseUtil.isNetworkAvailable(mActivity);

        // Tab colours, indicator and elevation all come from the report's custom properties.
        kanbanTabContainer.setBackgroundColor(customProperties.tabBackgroundColor)
        kanbanTabLayout.setBackgroundColor(customProperties.tabBackgroundColor)
        kanbanTabLayout.setSelectedTabIndicatorColor(customProperties.tabIndicatorColor)

        ViewCompat.setElevation(kanbanTabContainer, customProperties.tabLayoutElevation)

        // Hands the tab container and the footer to the KanbanView as its column header and its
        // cancel-drag layout.
        kanbanView.setColumnHeaderView(kanbanTabContainer)
        kanbanView.setCancelDragLayout(footerMenuLayout)
    }

    override fun registerObservers(rootView: View) {
        super.registerObservers(rootView)
        val columnLoadMoreEvent = viewModel.columnLoadMoreEvent
        // Whether loading more of a column succeeds or fails, this drops fragments whose columns
        // left the report, tells loaded fragments their records are in, and refreshes tab titles
        // and counts.
        columnLoadMoreEvent.observerEvent(viewLifecycleOwner) { resource ->
            if (resource.status == ResourceStatus.SUCCESS || resource.status == ResourceStatus.ERROR) {
                kanbanPagerAdapter?.also {
                    it.notifyKanbanColumnLoadMore(viewModel.zcReport)
                    // When a fragment was removed, every page is recreated because getItemPosition
                    // returns POSITION_NONE; the flag is reset in a posted task, after
                    // notifyDataSetChanged has queried all positions.
                    if (it.isNeedToClearFragments) {
                        it.notifyDataSetChanged()
                        kanbanViewPager.post {
                            it.isNeedToClearFragments = false
                        }
                    }
                    setCustomViewForTabLayout()
                }
            }
        }
    }

    /**
     * Shrinks the current page and its direct neighbours when isDragMode is true, or restores them
     * when it is false, over 250 ms. In drag mode pages scale to zoomFactorX by 0.9, neighbours
     * slide toward the centre by translateValue, list containers take the inner scale and drag
     * layers fade in. On a drop everything animates back to scale 1, offset 0 and alpha 0. The
     * first page handled also starts the drag or positions the drop.
     */
    @SuppressLint("Recycle")
    private fun runAnimationForDragAndDropMode(selectedViewForDrag: View, fromKanbanColumnFragment: KanbanColumnFragment, isDragMode: Boolean, isCencelled: Boolean) {
        // Refreshes zoomFactorX and translateValue from the current screen width before they are
        // used below.
        calculateDragModeValues()
        var effectedXScale = 1f
        var effectedYScale = 1f
        var effectedTransitionValue = 0f
        var effectedAlphaValue = 0f

        if (isDragMode) {
            effectedXScale = zoomFactorX
            effectedYScale = zoomFactorY
            // An offset of 26dp in pixels that the inner scale takes off the list; it stays zero
            // outside drag mode, which makes both inner scales 1.
            effectedTransitionValue = (ZCBaseUtil.dp2px(13, mActivity)*2).toFloat()
            effectedAlphaValue = 1f
        }

        // The range is the current page plus one neighbour on each side, clamped to the adapter:
        // page 0 of 3 gives 0..1, and page 2 of 3 gives 1..2.
        var startPos = if (currentItem == 0) 0 else currentItem - 1
        val endPos = if (currentItem == kanbanPagerAdapter!!.getCount() - 1) currentItem else currentItem + 1

        for (i in startPos..endPos) {
            val fragment = kanbanPagerAdapter!!.getRegisteredFragment(i)
            val fragmentView = fragment.view as ViewGroup?

            if (fragmentView != null) {
                // Runs only for startPos, and only if that page currently has a view.
                if (i == startPos) {
                    if (isDragMode) {
                        calulateInnerScaleValues(effectedXScale, effectedYScale, effectedTransitionValue)
                        val selectedLayoutPosition = currentItem
                        kanbanView.startViewDrag(this, selectedViewForDrag, fromKanbanColumnFragment, viewModel.zcReport.isPadding())
                    } else {
                        // On a drop the target is measured first, while the pages still carry
                        // their drag-mode scale; only then are the inner scales recomputed, which
                        // with a zero offset gives 1.
                        animateListForDrop(selectedViewForDrag, kanbanView, isCencelled)
                        calulateInnerScaleValues(effectedXScale, effectedYScale, effectedTransitionValue)
                    }
                }

                // Neighbouring pages get their list scale at once, while their page scale and
                // offset are animated. With translateValue 198, the left neighbour (i =
                // currentItem - 1) moves +198 and the right one moves -198, matching
                // DragModeTransformer.
                if (i != currentItem) {
                    if (fragment.dragLayerChild.alpha != 0f) {
                        fragment.dragLayerChild.alpha = 1f
                    }
                    fragment.listContainer.scaleX = innerXscale
                    fragment.listContainer.scaleY = innerYscale

                    val scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, effectedXScale)
                    val scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, effectedYScale)
                    val transitionX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, if (isDragMode) translateValue * (currentItem - i) else 0f)
                    val alphaValue: Float = effectedAlphaValue
                    val baseInterpolater: BaseInterpolator = if (isDragMode) AccelerateInterpolator(1f) else DecelerateInterpolator(1f)
                    ObjectAnimator.ofPropertyValuesHolder(fragmentView, scaleX, scaleY, transitionX).apply {
                        duration = 250
                        start()
                    }
                    fragment.dragLayerChild.animate()
                            .alpha(alphaValue)
                            .setInterpolator(baseInterpolater)
                            .setDuration(250)
                            .start()

                } else {
                    // The current page hides its drag-here label; on a drop its empty view and
                    // progress view are hidden too.
                    fragment.dragHereTextView.visibility = View.GONE
                    if (!isDragMode) {
                        fragment.noRecordsView.visibility = View.GONE
                        fragment.progressView.visibility = View.GONE
                    }
                    val alphaValue: Float = effectedAlphaValue
                    val baseInterpolater: BaseInterpolator = if (isDragMode) AccelerateInterpolator(1.4f) else DecelerateInterpolator(1.4f)
                    fragment.listContainer.animate()
                            .setDuration(250)
                            .scaleY(innerYscale)
                            .scaleX(innerXscale)
                            .start()

                    fragment.dragLayerChild.animate()
                            .alpha(alphaValue)
                            .setInterpolator(baseInterpolater)
                            .setDuration(250)
                            .start()

                    ViewCompat.animate(fragmentView)
                            .setDuration(250)
                            .scaleX(effectedXScale)
                            .scaleY(effectedYScale)
                            .withEndAction {
                                // After the drop animation both columns return to their normal
                                // state, and the target page loses any leftover horizontal offset.
                                if (!isDragMode) {
                                    fromFragment?.resetToOldState()
                                    toFragment?.also {
                                        it.resetToOldState()
                                        it.view?.translationX = 0f
                                    }

                                }
                            }.start()
                }
            }
            if (i == endPos) {
                break
            }
        }
    }

    /**
     * Works out list container scales that shrink the list by effectedTransitionValue pixels
     * inside a page already scaled by the given factors. The formulas reduce to innerXscale = 1 -
     * T / (d * width) and innerYscale = 1 - T / height, with d = 2 for padded reports and 1
     * otherwise. For width 1080, T 78 and no padding, innerXscale = 1 - 78/1080 ≈ 0.928; with T =
     * 0 both scales are 1.
     */
    private fun calulateInnerScaleValues(effectedXScale: Float, effectedYScale: Float, effectedTransitionValue: Float) {
        var innerXLoss = kanbanViewPager.measuredWidth * effectedXScale
        innerXscale = (innerXLoss - effectedXScale * (effectedTransitionValue/(if (viewModel.zcReport.isPadding) 2 else 1))) / innerXLoss
        var innerYLoss = kanbanViewPager.measuredHeight * effectedYScale
        innerYscale = (innerYLoss - effectedYScale * + effectedTransitionValue) / innerYLoss
    }

    /**
     * Sets zoomFactorX so that a drag-mode page leaves previewPageSize plus pageMargin free on
     * each side, and sets translateValue as the pull on neighbouring pages. Example at 3x density
     * on a 1080 px screen: a preview of 54 and a margin of 45 give a page width of 1080 - 198 =
     * 882, so zoomFactorX ≈ 0.817. translateValue is then 108 + 90 = 198, or 108 + 45 = 153 for
     * padded reports.
     */
    private fun calculateDragModeValues() {
        val pageTotalWidth = screenWidth - (previewPageSize + pageMargin) * 2
        zoomFactorX = pageTotalWidth / screenWidth.toFloat()
        translateValue = if (!viewModel.zcReport.isPadding()) {
            ((previewPageSize * 2) + (pageMargin * 2)).toFloat()
        } else {
            ((previewPageSize * 2) + pageMargin).toFloat()
        }
    }

    /**
     * Moves the pager by columnOffset pages with animation when the target page exists, and
     * returns false otherwise: from page 2 an offset of -1 goes to page 1, while from page 0 the
     * same offset returns false.
     */
    override fun autoScrollByColumn(columnOffset: Int): Boolean {
        val newPosition = kanbanViewPager.currentItem + columnOffset
        if (newPosition >= 0 && newPosition < kanbanPagerAdapter!!.getCount()) {
            kanbanViewPager.setCurrentItem(newPosition, true)
            return true
        }
        return false
    }

    /**
     * Scrolls the tab strip horizontally by the given amount when it is not already at that end,
     * and returns whether a scroll was started. The farthest scroll is the strip's content width
     * minus the tab layout's width without padding, so content 1500 and visible width 1000 allow
     * scrolling right while scrollX < 500.
     */
    override fun autoScroll(vertical: Int): Boolean {
        val layoutWidth = kanbanTabLayout.width - kanbanTabLayout.paddingRight - kanbanTabLayout.paddingLeft
        val hscrollContainerWidth = kanbanTabLayout.getChildAt(0).width
        if (vertical < 0 && kanbanTabLayout.scrollX > 0) {
            kanbanTabLayout.smoothScrollBy(vertical, 0)
            return true
        } else if (vertical > 0 && kanbanTabLayout.scrollX < hscrollContainerWidth - layoutWidth) {
            kanbanTabLayout.smoothScrollBy(vertical, 0)
            return true
        }
        return false
    }

    /**
     * Scale of a dragged card inside the pager: the page scale times the list container scale.
     */
    override fun getDragViewScaleX(): Float {
        return zoomFactorX * innerXscale
    }

    override fun getDragViewScaleY(): Float {
        return zoomFactorX * innerXscale
    }

    /**
     * The dragged card must hold a FrameLayout as first child whose foreground is a
     * TransitionDrawable, or the casts throw. Entering the cancel area shrinks the card to
     * minXScaleValueOfCard wide, dims the cancel text and runs the foreground transition; leaving
     * it restores the drag scale and reverses both.
     */
    override fun onUserTryToCancelEvent(shouldCancel: Boolean, dragedView: CardView) {
        val frameLayout = dragedView.getChildAt(0) as FrameLayout
        val transitionDrawable = frameLayout.foreground as TransitionDrawable
        if (shouldCancel) {
            // Scale that makes the card 120dp wide: a 900 px card at 3x density gets 360/900 =
            // 0.4, and the same factor is used for the height.
            val minscaleX = minXScaleValueOfCard.toFloat() / dragedView.measuredWidth
            dragedView.animate().scaleX(minscaleX).scaleY(minscaleX)
                    .setDuration(150).start()
            dragCancelView.animate().alpha(0.45f).setDuration(150).start()
            transitionDrawable.startTransition(150)
        } else {
            dragedView.animate().scaleX(getDragViewScaleX()).scaleY(getDragViewScaleY())
                    .setDuration(225).start()
            dragCancelView.animate().alpha(1f).setDuration(150).start()
            transitionDrawable.reverseTransition(150)
        }
    }

    /**
     * Shrinks the card the same way as for the cancel area, but when it moves onto or off the tab
     * header; leaving the header also clears any tab highlight.
     */
    override fun onTransitionBtwHeaderAndPager(isForHeader: Boolean, dragedView: CardView) {
        val frameLayout = dragedView.getChildAt(0) as FrameLayout
        val transitionDrawable = frameLayout.foreground as TransitionDrawable
        if (isForHeader) {
            val minscaleX = minXScaleValueOfCard.toFloat() / dragedView.measuredWidth
            dragedView.animate().scaleX(minscaleX).scaleY(minscaleX)
                    .setDuration(225).start()
            transitionDrawable.startTransition(150)
        } else {
            dragedView.animate().scaleX(getDragViewScaleX()).scaleY(getDragViewScaleY())
                    .setDuration(225).start()
            transitionDrawable.reverseTransition(150)
            resetTabLayoutSelectors()
        }
    }

    /**
     * Clears the hovered tab and puts back the ripple background on every tab's parent view; each
     * tab must already have a custom view, or the non-null assertions throw.
     */
    private fun resetTabLayoutSelectors() {
        currentHoveredTabPosition = -1
        for (i in 0 until kanbanTabLayout!!.tabCount) {
            val tab = kanbanTabLayout!!.getTabAt(i)
            val customView = tab!!.customView
            val tabParent = customView!!.parent
            if (tabParent is View) {
                tabParent.background = ContextCompat.getDrawable(mActivity, R.drawable.kanban_tab_layout_ripple_selector)
            }
        }
    }

    /**
     * Tracks which tab the finger is over during a drag. Over the left edge, highlights are
     * cleared only when the strip can still scroll both ways. Elsewhere the x position is
     * converted into strip content coordinates and matched against each tab's bounds.
     */
    override fun onDragHoverOnHeader(x: Float, isLeftEdge: Boolean, motionEvent: MotionEvent) {
        if (isLeftEdge) {
            val layoutWidth = kanbanTabLayout.width - kanbanTabLayout.paddingRight - kanbanTabLayout.paddingLeft
            val hscrollContainerWidth = kanbanTabLayout.getChildAt(0).width
            if (kanbanTabLayout.scrollX > 0 && kanbanTabLayout.scrollX < hscrollContainerWidth - layoutWidth) {
                resetTabLayoutSelectors()
            }
        } else {
            // Adding the scroll turns a screen x into a strip x: x 100 with scrollX 300 gives 400,
            // which falls inside a tab spanning 350 to 550.
            val eventX = (x + kanbanTabLayout.scrollX).toInt()
            val tabCount = kanbanTabLayout.tabCount
            for (i in 0 until tabCount) {
                val tab = kanbanTabLayout.getTabAt(i)
                val customView = tab?.customView
                val tabParent = customView?.parent
                if (tabParent is View) {
                    if (tabParent.x <= eventX && tabParent.x + tabParent.width >= eventX) {
                        // Only a change of tab highlights it and restarts the hover runnable, so
                        // staying over one tab does not restart it.
                        if (currentHoveredTabPosition != i) {
                            tabParent.background = ContextCompat.getDrawable(mActivity, R.drawable.kanban_header_hover_drawable)
                            currentHoveredTabPosition = i
                            var tempTabViewHoverRunnable = tabViewHoverRunnable
                            if (tempTabViewHoverRunnable == null) {
                                tempTabViewHoverRunnable = KanbanTabViewHoverRunnable(this)
                                tabViewHoverRunnable = tempTabViewHoverRunnable
                            } else {
                                tempTabViewHoverRunnable.stopRunnable()
                            }
                            tempTabViewHoverRunnable.startRunnable(currentHoveredTabPosition)
                        }
                    } else {
                        // Tabs not under the finger lose any hover highlight.
                        tabParent.background = ContextCompat.getDrawable(mActivity, R.drawable.kanban_tab_layout_ripple_selector)
                    }
                }
            }
        }
    }

    /**
     * Finishes a drag. It picks the page to show, records it as the target column, runs the
     * restore animation (which also animates the drop), re-enables actions, hides the cancel
     * footer and lets parent views intercept touches again.
     */
    override fun onDragEnd(selectedViewForDrag: View, dragBitmapParent: KanbanView, fromKanbanColumnFragment: KanbanColumnFragment, isCanceled: Boolean) {

        val adapter = kanbanPagerAdapter!!
        if (isCanceled) {
            // A cancelled drag jumps back, without animation, to the page saved in onStartDrag.
            kanbanViewPager.setCurrentItem(adapter.currentSelectedPositionForDragAndDrop, false)
        } else {
            // A drop on a hovered tab jumps to that column first, so toFragment below is the tab's
            // column.
            if (currentHoveredTabPosition >= 0 && currentHoveredTabPosition < adapter.getCount()) {
                kanbanViewPager.setCurrentItem(currentHoveredTabPosition, false)
                resetTabLayoutSelectors()
            }
        }

        // The target column is whatever page is current now: the hovered tab's column, the origin
        // page on cancel, or the page the drag ended on.
        toFragment = adapter.getItem(currentItem) as KanbanColumnFragment
        runAnimationForDragAndDropMode(selectedViewForDrag, fromKanbanColumnFragment, false, isCanceled)
        updateStateOfClickableViews(true)
        updateFooterMenuLayoutInDragMode(false)
        // Clearing the saved position lets destroyItem release the origin page again.
        adapter.currentSelectedPositionForDragAndDrop = -1

        //enabling parent again for swipe event now
        val mContainerFragment = kanbanFragmentView.getParent()

        if (mContainerFragment != null) {
            mContainerFragment.requestDisallowInterceptTouchEvent(false)
        }
        embeddableTouchActionHelper?.requestParentToDisallowInterceptTouchEvent(false)
    }

    /**
     * Undoes a drag that did not land. The source column restores the record, both columns reset,
     * the hidden original view shows again, and the drag bitmap and stored state are cleared.
     */
    internal fun onFinishOfDragEventCancelled(selectedViewForDrag: View, dragBitmapParent: KanbanView) {
        fromFragment?.updateRecordOnDrop(false, true, null, -1)
        toFragment?.resetToOldState()
        fromFragment?.resetToOldState()
        selectedViewForDrag.visibility = View.VISIBLE
        dragBitmapParent.hideDragBitmap()
        dragBitmapParent.clearObjects()
        clearStoredDragAndDropState()
        kanbanView.setDragState(KanbanView.DragState.DRAG_ENDED)
    }

    /**
     * Moves the drag bitmap to where the record will appear. It animates into the list when the
     * drop is not cancelled and the target accepts drops, or when target and source are the same
     * column, cancelled or not. Otherwise the bitmap slides off screen and the drag ends as
     * cancelled.
     */
    private fun animateListForDrop(selectedViewForDrag: View, dragBitmapParent: KanbanView, isCancelled: Boolean) {

        if (toFragment == null || fromFragment == null) {
            return
        }
        val isToColumnDropAllowed = toFragment!!.zcKanbanColumn.isDropAllowed
        val isSameColumnDrop = toFragment!!.zcKanbanColumn.equals(fromFragment!!.zcKanbanColumn)

        if ((!isCancelled && isToColumnDropAllowed) || isSameColumnDrop) {
            val childCount = toFragment!!.recyclerView!!.childCount
            var newRecordPosition = -1
            var xPos = 0
            var yPos = 0
            // Scans the visible rows. Rows without an adapter position are skipped, a same-column
            // drop looks only at the dragged record's own row, and a drop into another column
            // ignores rows cut off at the top.
            for (i in 0 until childCount) {
                val child = toFragment!!.recyclerView!!.getChildAt(i)
                val recordPosition = toFragment!!.recyclerView!!.getChildAdapterPosition(child)
                if (recordPosition == RecyclerView.NO_POSITION) {
                    continue
                }
                if (isSameColumnDrop && recordPosition != fromFragment!!.draggedRecordPositon) {
                    continue
                }
                if (!isSameColumnDrop && child.top < 0) {
                    continue
                }
                // The first qualifying row fixes the drop position and the record index.
                if (newRecordPosition < 0) {
                    val movedPos = IntArray(2)
                    val frmPos = IntArray(2)
                    // Padded reports measure the inner swipe-menu view instead of the whole row.
                    if (viewModel.zcReport.isPadding) {
                        val viewWithSwipeMenu = child.findViewById<View>(R.id.swipemenu_parent)
                        viewWithSwipeMenu.getLocationInWindow(movedPos)
                    } else {
                        child.getLocationInWindow(movedPos)
                    }
                    val view = toFragment!!.view as ViewGroup?
                    val listContainer = toFragment!!.listContainer
                    val listPosition = Rect()

                    // Size of the page as drawn after both the page scale and the list scale, e.g.
                    // 1080 × 0.817 × 0.928 ≈ 819 px wide.
                    val effectedWidth = view!!.width * view.scaleX * listContainer.scaleX
                    val effectedHeight = view.height * view.scaleY * listContainer.scaleY
                    kanbanView.getLocationInWindow(frmPos)
                    kanbanView.offsetDescendantRectToMyCoords(listContainer, listPosition)
                    // x and y give the row's position relative to the KanbanView, with y corrected
                    // for the vertical space that the page scale leaves around the page.
                    val x = movedPos[0] - frmPos[0]
                    val y = (movedPos[1] - frmPos[1] - (view.height - effectedHeight) / 2).toInt()

                    // Subtracting half the horizontal shrink and then dividing by the
                    // drawn-to-real ratio, measured from the list's left edge, gives the row's x
                    // once the page is back at full size; with width 1080 and a drawn width of 819
                    // the ratio is about 0.758.
                    val xLoss = view.width - effectedWidth
                    val percentageForX = x - xLoss / 2
                    newRecordPosition = recordPosition
                    xPos = ((percentageForX.toInt() - listPosition.left) / (effectedWidth/view.width)).toInt()
                    xPos = xPos + listPosition.left
                    yPos = ((y - listPosition.top) / (effectedHeight/view.height)).toInt()
                    yPos = yPos + listPosition.top

                    // A same-column drop returns to its own row and moves no other rows.
                    if (isSameColumnDrop) {
                        break
                    }
                }

                // In another column, every qualifying row, the first included, slides down by the
                // bitmap height plus spacing, which opens a gap at the drop position. Padded
                // reports use the card margins as spacing, others the divider height.
                var heightOfParent: Int
                var bottomValue: Int
                if (viewModel.zcReport.isPadding) {
                    heightOfParent = dragBitmapParent.dragBitmapView!!.measuredHeight + mActivity.resources.getDimension(R.dimen.recordlist_cardview_top_margin).toInt()
                    bottomValue = mActivity.resources.getDimension(R.dimen.recordlist_cardview_bottom_margin).toInt()

                } else {
                    heightOfParent = dragBitmapParent.dragBitmapView!!.measuredHeight
                    bottomValue = toFragment!!.getDividerHeight()
                }
                child.animate().setDuration(200).translationY((heightOfParent + bottomValue).toFloat()).start()
            }
            // With no qualifying row, the record goes first in the list and is placed at the
            // list's top, plus the card margins in padded reports.
            if (newRecordPosition < 0) {
                val displayedChildLayout = toFragment!!.listContainer
                val listPosition = Rect()
                kanbanView.offsetDescendantRectToMyCoords(displayedChildLayout, listPosition)
                if (viewModel.zcReport.isPadding) {
                    xPos = mActivity.resources.getDimension(R.dimen.recordlist_cardview_left_margin).toInt()
                    yPos = (mActivity.resources.getDimension(R.dimen.recordlist_cardview_top_margin)
                            + mActivity.resources.getDimension(R.dimen.recordlist_cardview_firstitem_extra_top_padding)).toInt()
                }
                yPos = yPos + listPosition.top
                newRecordPosition = 0
            }
            // The bitmap returns to scale 1 at the computed spot over 300 ms, then
            // AnimateListForDropRunnable completes the drop with the chosen record position.
            ViewCompat.animate(kanbanView.dragBitmapView!!)
                    .translationX(xPos.toFloat())
                    .translationY(yPos.toFloat())
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(300)
                    .withEndAction(AnimateListForDropRunnable(isCancelled, this, selectedViewForDrag, dragBitmapParent, isSameColumnDrop, toFragment!!, fromFragment!!, newRecordPosition)).start()
        } else {
            // A cancelled drag into another column hides the bitmap at once; a drop refused by the
            // target column keeps the bitmap visible while it slides away.
            if (isCancelled) {
                dragBitmapParent.hideDragBitmap()
            }
            // The bitmap moves one screen width toward the source side: leftwards when the target
            // column lies to the right of the source, rightwards otherwise.
            val transitionXValue = if (toFragment!!.columnPosition > fromFragment!!.columnPosition) -screenWidth.toFloat() else screenWidth.toFloat()
            ViewCompat.animate(dragBitmapParent.dragBitmapView!!)
                    .setDuration(250)
                    .translationX(transitionXValue)
                    .withEndAction { onFinishOfDragEventCancelled(selectedViewForDrag, dragBitmapParent) }.start()
        }
    }

    override fun canStartDrag(): Boolean {
        return true
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The screen width changes with the configuration, so the drag-mode factors are worked out
        // again.
        calculateDragModeValues()
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Keeps the report's current column in step with the pager; getOrNull sets it to null for an
     * index with no column.
     */
    override fun onPageSelected(position: Int) {
        viewModel.zcReport.currentKanbanColumn = viewModel.zcReport.kanbanColumns.getOrNull(position)
    }

    override fun onToggleOfflineAndOnlineMode(isOffline: Boolean, isNetworkAvailable: Boolean) {

    }

    /**
     * Pager adapter over a mutable list of column fragments, whose getItem returns the same
     * fragment instances each time rather than new ones. It records instantiated fragments by
     * position for the drag animation and the transformer, can keep the drag origin page alive,
     * and can force all pages to be recreated after the column list changes.
     */
    private class KanbanPagerAdapter(private val fragmentManager: FragmentManager, private val kanbanColumnFragments: MutableList<KanbanColumnFragment>) : FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * While true, getItemPosition reports POSITION_NONE for every page, so
         * notifyDataSetChanged recreates them all.
         */
        var isNeedToClearFragments: Boolean = false
        /**
         * Fragments instantiated by the pager, keyed by page position; an entry is removed only
         * when destroyItem really destroys that page.
         */
        private val addedFragments = SparseArray<KanbanColumnFragment>()
        /**
         * Page the current drag started from, or -1 outside a drag; destroyItem keeps that page
         * alive.
         */
        var currentSelectedPositionForDragAndDrop = -1

        override fun getItem(position: Int): Fragment {
            return kanbanColumnFragments[position]
        }

        override fun getCount(): Int {
            return kanbanColumnFragments.size
        }

        /**
         * Removes every listed fragment from the fragment manager in one transaction that is
         * committed right away and allows state loss.
         */
        fun clearFragments() {
            //clearing existing fragment controller
            val numOfTabs = count
            val ft = fragmentManager.beginTransaction()
            for (i in 0 until numOfTabs) {
                ft.remove(getItem(i))
            }
            ft.commitNowAllowingStateLoss()
        }

        override fun getPageTitle(position: Int): CharSequence {
            return if (position >= 0 && position < kanbanColumnFragments.size) {
                kanbanColumnFragments[position].zcKanbanColumn.kanbanColumntitle
            } else {
                ""
            }
        }

        /**
         * Registers each fragment the pager creates or reattaches under its position.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val kanbanColumnFragment = super.instantiateItem(container, position) as KanbanColumnFragment
            addedFragments.put(position, kanbanColumnFragment)
            return kanbanColumnFragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Destruction is skipped for the page a drag started from, so the source column keeps
            // its fragment and view while the drag moves across other pages. With no drag the
            // saved position is -1, and every page is destroyed normally.
            if (position == -1 || position != currentSelectedPositionForDragAndDrop) {
                addedFragments.remove(position)
                super.destroyItem(container, position, `object`)
            }
        }

        /**
         * Returns the fragment at a position the pager currently has instantiated.
         */
        fun getRegisteredFragment(position: Int): KanbanColumnFragment {
            return addedFragments.get(position)
        }

        /**
         * Runs after a column load-more. It removes fragments whose column is no longer in the
         * report and flags a full reload, then tells every instantiated fragment that its records
         * were fetched.
         */
        fun notifyKanbanColumnLoadMore(updatedZCReport: ZCReport) {
            // Walking the indices backwards keeps removeAt from shifting entries that have not
            // been checked yet.
            for (index in kanbanColumnFragments.indices.reversed()) {
                val zcKanbanColumn = kanbanColumnFragments[index].zcKanbanColumn
                if (!updatedZCReport.kanbanColumns.contains(zcKanbanColumn)) {
                    kanbanColumnFragments.removeAt(index)
                    isNeedToClearFragments = true
                }
            }
            for (i in 0 until addedFragments.size()) {
                val position = addedFragments.keyAt(i)
                val fragment = addedFragments.get(position)
                fragment.onInitialRecordsFetchFinished()
            }

        }

        /**
         * Matches the fragment list to a new column list: surplus fragments are cut, the rest get
         * their new column and index, and missing ones are created. Any change in count flags a
         * full reload.
         */
        fun notifyKanbanColumnChangesToFragments(updatedKanbanColumnList: List<ZCKanbanColumn>) {
            // The cut keeps one fewer fragment than there are columns, so with 5 fragments and 3
            // columns, two fragments are updated below and one new fragment is appended after
            // them.
            if (kanbanColumnFragments.size > updatedKanbanColumnList.size) {
                isNeedToClearFragments = true
                kanbanColumnFragments.subList(updatedKanbanColumnList.size - 1, kanbanColumnFragments.size).clear()
            }

            for (i in kanbanColumnFragments.indices) {
                val kanbanColumnFragment = kanbanColumnFragments[i]
                kanbanColumnFragment.setUpdatedZCKanbanColumn(updatedKanbanColumnList[i], true, i)
            }

            if (kanbanColumnFragments.size < updatedKanbanColumnList.size) {
                isNeedToClearFragments = true
                for (i in kanbanColumnFragments.size until updatedKanbanColumnList.size) {
                    val kanbanColumnFragment = KanbanColumnFragment()
                    kanbanColumnFragment.setKanbanColumnData(updatedKanbanColumnList[i], i)
                    kanbanColumnFragments.add(kanbanColumnFragment)
                }
            }
        }


        /**
         * Outside a reload, each fragment refreshes its own state and keeps its position.
         */
        override fun getItemPosition(`object`: Any): Int {
            if (isNeedToClearFragments) {
                return POSITION_NONE
            } else {
                if (`object` is KanbanColumnFragment) {
                    `object`.updateFragmentStateOnReload()
                }
                return super.getItemPosition(`object`)
            }
        }

        /**
         * Total record count of the column at i, or 0 for an index outside the list.
         */
        fun getColumnTotalRecordCount(i: Int): Int {
            if (i >= 0 && i < kanbanColumnFragments.size) {
                return kanbanColumnFragments[i].zcKanbanColumn.kanbanColumnTotalRecordsCount
            }

            return 0
        }
    }

    /**
     * Entering shows the drag cancel layout with a 225 ms fade-in, after restoring the cancel
     * text's colour and full alpha, which a previous cancel hover may have dimmed. Leaving fades
     * the layout out and then removes it from the layout.
     */
    private fun updateFooterMenuLayoutInDragMode(isEntering: Boolean) {
        val cancelLayout = kanbanFragmentView.findViewById<View>(R.id.drag_cancel_layout)
        if (isEntering) {
            cancelLayout.visibility = View.VISIBLE
            dragCancelView.setTextColor(ContextCompat.getColor(mActivity!!, R.color.kanban_cancel_text_default_color))
            dragCancelView.alpha = 1f
            cancelLayout.alpha = 0f
            cancelLayout.animate().alpha(1f).setDuration(225).start()
        } else {
            ViewCompat.animate(cancelLayout).alpha(0f).withEndAction { cancelLayout.visibility = View.GONE }.setDuration(225).start()
        }
    }

    /**
     * Keeps every page's scale and offset matching drag mode while pages scroll. Each page's tag
     * holds its position as text; pages without a tag, and positions without a registered
     * fragment, are left alone.
     */
    private inner class DragModeTransformer : ViewPager.PageTransformer {
        override fun transformPage(page: View, position: Float) {
            if (page.tag == null) {
                return
            }
            val pagerTag = page.tag.toString().toInt()
            val children = kanbanPagerAdapter?.getRegisteredFragment(pagerTag) ?: return
            val dragLayerChild = children.dragLayerChild
            children.listContainer.scaleX = innerXscale
            children.listContainer.scaleY = innerYscale

            if (kanbanView.isInDragMode) {
                val txvDragAction = children.dragHereTextView
                // position is the page's offset from the current page, so the left neighbour at -1
                // moves right by translateValue and the right neighbour at +1 moves left.
                page.translationX = -translateValue * position
                page.scaleX = zoomFactorX
                page.scaleY = zoomFactorY
                if (dragLayerChild.alpha != 1f) {
                    dragLayerChild.alpha = 1f
                }
                // The drag-here label is counter-scaled so it stays full size: with zoomFactorX
                // 0.8 it gets a horizontal scale of 1.25.
                txvDragAction.scaleX = 1f / zoomFactorX
                txvDragAction.scaleY = 1f / zoomFactorY
            } else {
                if (dragLayerChild.alpha != 0f) {
                    dragLayerChild.alpha = 0f
                }
                page.translationX = 0f
                page.scaleX = 1f
                page.scaleY = 1f
            }
        }
    }

    /**
     * Refreshes the custom view of every tab.
     */
    private fun setCustomViewForTabLayout() {
        setCustomViewForTabLayout(0, kanbanTabLayout.tabCount)
    }

    /**
     * Sets the title and record count on tabs from startIndex up to lastIndex, exclusive. A tab
     * without a custom view gets one inflated and coloured once; later calls reuse it and only
     * update the text. The count is shown when non-negative, kept invisible but still taking space
     * when negative, and removed when counts are disabled for the report.
     */
    private fun setCustomViewForTabLayout(startIndex: Int, lastIndex: Int) {
        val inflater = LayoutInflater.from(mActivity)
        for (customViewIndex in startIndex until lastIndex) {
            val tabAtPosition = kanbanTabLayout.getTabAt(customViewIndex)
            if (tabAtPosition != null) {
                val tabView: TextView
                val tabRecordCountView: TextView
                if (tabAtPosition.customView != null) {
                    val tabViewLayout = tabAtPosition.customView!!
                    tabView = tabViewLayout.findViewById(R.id.kanban_tab_title_textview)
                    tabRecordCountView = tabViewLayout.findViewById(R.id.kanban_tab_record_count_textview)
                } else {
                    val tabViewRoot = inflater.inflate(R.layout.kanban_tab_layout, null)
                    tabView = tabViewRoot.findViewById(R.id.kanban_tab_title_textview)
                    tabRecordCountView = tabViewRoot.findViewById(R.id.kanban_tab_record_count_textview)
                    tabView.setTextColor(customProperties.tabTitleColor)
                    tabRecordCountView.setTextColor(customProperties.columnRecordCountTextColor)
                    // Each tab gets its own drawable made from the shared constant state, so the
                    // tabs do not share one drawable instance.
                    val recordCountBackground = customProperties.columnRecordCountTextBackground?.constantState?.newDrawable()
                    recordCountBackground.let { tabRecordCountView.background = it }
                    tabAtPosition.customView = tabViewRoot
                }
                tabView.text = kanbanPagerAdapter?.getPageTitle(customViewIndex)

                if (viewModel.zcReport.isKanbanColumnRecordCountEnabled) {
                    // With no adapter the count falls back to 0.
                    val totalRecordCountOfColumn = kanbanPagerAdapter?.getColumnTotalRecordCount(customViewIndex) ?: 0
                    if (totalRecordCountOfColumn >= 0) {
                        tabRecordCountView.text = totalRecordCountOfColumn.toString()
                        tabRecordCountView.visibility = View.VISIBLE
                    } else {
                        tabRecordCountView.visibility = View.INVISIBLE
                    }
                } else {
                    tabRecordCountView.visibility = View.GONE

                }
            }
        }
    }

    /**
     * Enables or disables report actions, the toolbar and the footer together; onStartDrag
     * disables them and onDragEnd enables them again.
     */
    private fun updateStateOfClickableViews(isEnable: Boolean) {
        if (isEnable) {
            enableActions()
            setEnabledPropertyForView(mToolbar, true)
            setEnabledPropertyForView(footerMenuLayout, true)
        } else {
            disableActions()
            setEnabledPropertyForView(footerMenuLayout, false)
            setEnabledPropertyForView(mToolbar, false)
        }
    }

    /**
     * Tab hover callback; switches to the hovered column with animation unless that column is
     * already shown.
     */
    override fun onLongHoverOnTab() {
        if (kanbanPagerAdapter != null && kanbanViewPager.currentItem != currentHoveredTabPosition) {
            kanbanViewPager.setCurrentItem(currentHoveredTabPosition, true)
        }
    }

    /**
     * Rebuilds the whole screen for a report: empty-state text, custom filter bar, footer menu,
     * record count and a new pager. It then enables actions and signals that the report was
     * updated.
     */
    override fun performReportUpdate(zcReport: ZCReport, zcComponent: ZCComponent) {
        noCategoriesView.text = ZCViewUtil.getMessage(mActivity, zcReport,
                R.string.commonerror_norecords)
        if (!zcReport.customFilters.isEmpty() && !zcReport.isShowingOfflineView) {
            val uiBuilderHelper = fragmentContainerUIBuilderImpl;
            // Choosing a custom filter stores it on the report and starts a refresh with action ID
            // 10; updateUIAfterReportRefresh answers that ID by returning to the first column.
            uiBuilderHelper?.setCustomFilterView(zcReport) { selectedCustomFilter ->
                zcReport.selectedCustomFilter = selectedCustomFilter
                val asyncProperties = getDefaultAsyncProperties()
                asyncProperties.actionID = 10
                asyncProperties.loaderType = 999
                initiateReportRefresh(asyncProperties)
            };
        } else {
            val uiBuilderHelper = fragmentContainerUIBuilderImpl;
            uiBuilderHelper?.removeCustomFilterView(zcReport)
        }


        val footerMenuAction = zcReport.headerMenuAction
        val reportFooterMenuLayoutHelper = object : ReportFooterMenuLayoutBuilder.Helper {
            override fun onRecordCountLayoutClicked() {
                getReportActionHandler().executeAction(ReportUIAction.VIEW_AGGREGATE_SUMMARY, object : ReportActionHandler.ActionCallback {})
            }
        }
        reportFooterMenuLayoutBuilder = ReportFooterMenuLayoutBuilder(mActivity, zcComponent, zcReport, footerMenuAction, getReportActionHandler(), footerMenuLayout, reportFooterMenuLayoutHelper)
        reportFooterMenuLayoutBuilder!!.initialize()
        reportFooterMenuLayoutBuilder!!.buildFromRecordAction()

        // If the count is already loading, only the loading animation starts; otherwise a new
        // count fetch is started.
        var recordCountResource = viewModel.getRecordCountLiveData().value
        if (recordCountResource?.status == ResourceStatus.LOADING) {
            reportFooterMenuLayoutBuilder!!.initiateRecordCountLoadAnimation()
        } else {
            viewModel.fetchRecordCount()
        }

        // Passing false forces a new adapter even if one already exists.
        buildKanbanViewPager(zcReport, false)

        footerMenuLayout.visibility = View.VISIBLE
        if (customProperties.isFooterShadowEnabled) {
            footerMenuShadow.visibility = View.VISIBLE
        } else {
            footerMenuShadow.visibility = View.GONE
        }
        reportFooterMenuLayoutBuilder!!.refreshLayout()
        enableActions()
        onReportUpdated()

    }

    /**
     * After a refresh the pager is updated in place rather than rebuilt.
     */
    override fun updateUIAfterReportRefresh(zcReport: ZCReport, changedRefreshActionID: Int) {
        // 10 is the action id set when a custom filter is selected
        buildKanbanViewPager(zcReport, true, (changedRefreshActionID == 10))
        afterRecordsUpdated()
    }

    /**
     * Refreshes the footer and the record count the same way performReportUpdate does, and
     * re-enables actions.
     */
    private fun afterRecordsUpdated() {
        reportFooterMenuLayoutBuilder?.also {
            it.refreshLayout()
        }
        val recordCountResource = viewModel.getRecordCountLiveData().value
        if(recordCountResource?.status == ResourceStatus.LOADING) {
            reportFooterMenuLayoutBuilder?.initiateRecordCountLoadAnimation()
        } else {
            viewModel.fetchRecordCount()
        }
        enableActions()
    }

    /**
     * Shows the empty-columns message when the report has no columns. Otherwise it builds a new
     * adapter when none exists or isFromFilterView is false, and in every other case updates the
     * existing adapter's fragments from the report's columns. Either way, the report's current
     * column is set to the page shown afterwards.
     */
    private fun buildKanbanViewPager(zcReport: ZCReport, isFromFilterView: Boolean, isApplyCustomFilter: Boolean = false) {
        val availableKanbanColumns = zcReport.kanbanColumns

        if (availableKanbanColumns.isEmpty()) {
            noCategoriesView.visibility = View.VISIBLE
            pagerContainer.visibility = View.GONE
        } else {
            // A rebuild first removes the old adapter's fragments from the child fragment manager,
            // then creates one fragment per column along with its index.
            if (kanbanPagerAdapter == null || !isFromFilterView) {
                // Padded reports draw their pages without a page margin.
                if (zcReport.isPadding) {
                    kanbanViewPager.pageMargin = 0
                } else {
                    kanbanViewPager.pageMargin = pageMargin
                }
                kanbanPagerAdapter?.also {
                    it.clearFragments()
                }
                val kanbanColumnFragmentList = ArrayList<KanbanColumnFragment>()
                val listCount = availableKanbanColumns.size
                for (i in 0 until listCount) {
                    val kanbanColumnFragment = KanbanColumnFragment()
                    kanbanColumnFragment.setKanbanColumnData(availableKanbanColumns[i], i)
                    kanbanColumnFragmentList.add(kanbanColumnFragment)
                }

                kanbanPagerAdapter = KanbanPagerAdapter(childFragmentManager, kanbanColumnFragmentList)
                kanbanViewPager.adapter = kanbanPagerAdapter
                setCustomViewForTabLayout()
                zcReport.currentKanbanColumn = zcReport.kanbanColumns.getOrNull(0)
                noCategoriesView.visibility = View.GONE
                pagerContainer.visibility = View.VISIBLE
            } else {
                kanbanPagerAdapter?.also {
                    it.notifyKanbanColumnChangesToFragments(zcReport.kanbanColumns)
                    it.notifyDataSetChanged()

                    // The reload flag is reset only after notifyDataSetChanged has recreated the
                    // pages.
                    if (it.isNeedToClearFragments) {
                        kanbanViewPager.post { it.isNeedToClearFragments = false }
                    }
                    setCustomViewForTabLayout()

                    // Applying a custom filter starts again from the first column.
                    if (isApplyCustomFilter) {
                        kanbanViewPager.setCurrentItem(0, false)
                    }

                    zcReport.currentKanbanColumn = zcReport.kanbanColumns.getOrNull(kanbanViewPager.currentItem)
                }
            }
        }
    }

    /**
     * Async properties built from the view model with no changes, used as the base for refresh
     * requests.
     */
    internal fun getDefaultAsyncProperties(): AsyncProperties {
        return asyncProperties(viewModel) {}
    }

    /**
     * Handles the result of saving a drop: on failure both columns revert, and on success the
     * pager is updated in place from the refreshed report. Drag state is cleared only afterwards,
     * because the failure branch still reads toFragment and fromFragment.
     */
    override fun onDroppedRecordUpdateCompleted(isErrorOccurredOnRecordUpdate: Boolean) {
        kanbanView.setDragRecordUpdating(false)
        if(isErrorOccurredOnRecordUpdate) {
            toFragment?.also {
                // When the move could not be saved, the record at the drop position in the target
                // column goes back to the source column.
                fromFragment?.updateStateOnDropFailed(false, it.zcKanbanColumn.records[it.droppedRecordPosition] as ZCRecord);
                it.updateStateOnDropFailed(true, null);
            }
        } else {
            // Once the move is saved, the pager is rebuilt from the report, whose two columns were
            // fetched again.
            buildKanbanViewPager(viewModel.zcReport, true, false);
        }
        clearStoredDragAndDropState();
        afterRecordsUpdated();
    }

    /**
     * Ends the drag state, drops both column references, and clears the record selected for update
     * along with the report's source and target columns.
     */
    internal fun clearStoredDragAndDropState() {
        kanbanView.setDragState(KanbanView.DragState.DRAG_ENDED)
        fromFragment = null
        toFragment = null
        val zcReport = viewModel.zcReport
        val fromColumn = zcReport.fromKanbanColumnForUpdate
        fromColumn?.setSelectedRecordForUpdate(null);
        zcReport.toKanbanColumnForUpdate = null
        zcReport.fromKanbanColumnForUpdate = null
    }

    /**
     * Starts a drag. Parent views are told not to intercept touches so they cannot take the
     * gesture, actions are disabled and the picked row is hidden. The source column and page are
     * then saved, after which the shrink animation starts the KanbanView drag and the cancel
     * footer appears.
     */
    override fun onStartDrag(selectedViewForDrag: View, fromKanbanColumnFragment: KanbanColumnFragment) {
        val mContainerFragment = kanbanFragmentView.getParent();

        if (mContainerFragment != null) {
            mContainerFragment.requestDisallowInterceptTouchEvent(true);
        }

        embeddableTouchActionHelper?.requestParentToDisallowInterceptTouchEvent(true)
        currentHoveredTabPosition = -1
        updateStateOfClickableViews(false)
        selectedViewForDrag.visibility = View.INVISIBLE
        fromFragment = fromKanbanColumnFragment
        // Saved before the animation, so destroyItem keeps this page while the user drags across
        // other columns.
        kanbanPagerAdapter?.also {
            it.currentSelectedPositionForDragAndDrop = kanbanViewPager.currentItem
        }
        runAnimationForDragAndDropMode(selectedViewForDrag, fromKanbanColumnFragment, true, false)
        updateFooterMenuLayoutInDragMode(true)
    }
}
