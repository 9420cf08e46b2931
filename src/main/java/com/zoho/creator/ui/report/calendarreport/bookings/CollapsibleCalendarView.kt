/*
 * Stacks a header with a month title, a ViewPager2 of calendar pages and a content panel, and
 * switches between a full month grid (mode 200) and a single-week strip (mode 201) by sliding the
 * pager and panel together. dragHelper captures finger drags on the pager, and its callback moves
 * the content panel along in onDrag. contentDragHelper only runs programmatic slides of the panel,
 * and its idle callback decides when a transition has finished and flips the mode. onLayout
 * records the resting tops that every slide target is computed from. setDateCellProperties
 * attaches the adapter, and onFinishInflate must run before setHeaderTitleColor because monthTitle
 * is lateinit.
 */
package com.zoho.creator.ui.report.calendarreport.bookings

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zoho.creator.ui.report.calendarreport.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import kotlin.math.abs

class CollapsibleCalendarView @JvmOverloads constructor(private val mContext: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ViewGroup(mContext, attrs, defStyle), CalendarGridAdapter.OnDateCellClickListener, ViewPager2.PageTransformer {

    private val contentLayout = FrameLayout(context)

    /**
     * Its callback clamps the pager's travel and, from onDrag, shifts contentLayout by the same
     * dy.
     */
    private val dragHelper =
            CalendarDragHelper.create(this, 1.0f, CalendarDragHelperCallback())

    /**
     * ContentDragHelperCallback refuses every capture, so this helper moves contentLayout only
     * through smoothSlideViewTo; with settling callbacks on, onScrollSettling can report progress
     * while a slide runs.
     */
    private val contentDragHelper =
            CalendarDragHelper.create(this, 1.0f, ContentDragHelperCallback()).apply {
                setSettlingCallbackEnabled(true)
            }

    private var calendarProperties = CalendarProperties()
    private val calendarPager = ViewPager2(context)
    private val calendarPagerAdapter = CalendarPagerAdapter(context, calendarProperties)
    // 200: month view, 201: week view
    private var mCalendarMode = 200
    private lateinit var monthTitle: TextView
    private val header: View = LayoutInflater.from(context).inflate(R.layout.collapsible_calendar_header_layout, this, false)
    /**
     * Formats the header as the full month name followed by the year, in the default locale.
     */
    private val sdf = SimpleDateFormat("MMMM y")
    /**
     * The resting tops of the pager and content, recorded in onLayout; all slide and snap targets
     * are measured from these two values.
     */
    private var calendarPagerYOffset = 0
    private var contentLayoutYOffset = 0
    /**
     * -1 means no page has been seen yet, so the first selection only sets the title and reports
     * no month change.
     */
    private var lastPagerItemPosition = -1
    /**
     * Holds the new page index after a real page change; it is cleared once the pager is idle on
     * that page, so the settle work runs once per change.
     */
    private var pagerItemPositionToSettle = -1
    /**
     * One sixth of the pager height, which gives six rows per month page.
     */
    private var calendarRowHeight = 0
    var calendarIntegrationHelper: CalendarIntegrationHelper? = null
    /**
     * Date tapped in month mode, held until the slide-up ends so onDateSelected is sent only after
     * the collapse.
     */
    private var selectedDateForSlide: Calendar? = null

    init {
        calendarPagerAdapter.onDateCellClickListener = this
    }

    override fun onFinishInflate() {
        monthTitle = header.findViewById<TextView>(R.id.month_title)
        addView(header)

        calendarPager.id = R.id.calendar_view_pager
        calendarPager.overScrollMode = View.OVER_SCROLL_NEVER
        calendarPager.setPageTransformer(this)
        calendarPager.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        calendarPager.registerOnPageChangeCallback(CalendarPageChangeCallback())
        addView(calendarPager)

        contentLayout.id = R.id.calendar_content_layout
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1500)
        contentLayout.layoutParams = params
        // Clickable, so touches on the panel are consumed there instead of reaching the pager
        // underneath.
        contentLayout.isClickable = true
        addView(contentLayout)
        super.onFinishInflate()
    }

    fun setHeaderTitleColor(color: Int) {
        monthTitle.setTextColor(color)
    }


    fun setHeaderBackgroundColor(color: Int) {
        header.setBackgroundColor(color)
    }

    fun setContentBackgroundColor(color: Int) {
        contentLayout.setBackgroundColor(color)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setDateCellProperties(dateCellProperties: CollapsibleCalendarDateCellProperties) {
        calendarProperties.setDateCellProperties(dateCellProperties)
        if (calendarPager.adapter == null) {
            calendarPager.adapter = calendarPagerAdapter
        } else {
            calendarPager.adapter?.notifyDataSetChanged()
        }
    }

    fun setDefaultMonth(defaultMonth: Calendar) {
        calendarProperties.setSelectedDate(defaultMonth)
        calendarPagerAdapter.setDefaultMonth(defaultMonth)
        calendarPager.setCurrentItem(calendarPagerAdapter.getDefaultItemPosition(), false)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun <T> setEventsCount(eventsMap: HashMap<Date, List<T>>, withAnimation: Boolean) {
        calendarProperties.setEventsCount(eventsMap)
        if (withAnimation) {
            calendarPagerAdapter.notifyItemRangeChanged(calendarPager.currentItem - 2, 4, Pair("UPDATE_EVENT_COUNT_WITH_ANIMATION", calendarPager.currentItem))
        } else {
            calendarPagerAdapter.notifyDataSetChanged()
        }
    }

    fun setDateCellAnimationListener(dateCellAnimationListener: DateCellAnimator.DateCellAnimationListener) {
        calendarProperties.setDateCellAnimationListener(dateCellAnimationListener)
    }

    /**
     * The header is measured first, the pager gets what remains after top padding and header, and
     * the content height follows from the pager height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var childHeightMeasureSpec: Int
        var childWidthMeasureSpec: Int

        val topPadding = getPaddingTop()
        measureChildWithMargins(header, widthMeasureSpec, 0, heightMeasureSpec, topPadding)

        val heightUsed = topPadding + header.measuredHeight
        measureChildWithMargins(calendarPager, widthMeasureSpec, 0, heightMeasureSpec, heightUsed)
        calendarRowHeight = calendarPager.measuredHeight / 6

        childWidthMeasureSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, 0, contentLayout.layoutParams.width)
        // Content height is one row less than the pager plus the divider height. With a 600 px
        // pager (row 100) and a 1 px divider that is 501, so when collapsed its top is pager
        // bottom minus 501, leaving one row visible above it.
        childHeightMeasureSpec = ViewGroup.getChildMeasureSpec( MeasureSpec.EXACTLY, 0, (calendarPager.measuredHeight - calendarRowHeight + mContext.resources.getDimension(R.dimen.collapsible_calendar_divider_height)).toInt())
        contentLayout.measure(childWidthMeasureSpec, childHeightMeasureSpec)
        // The base measurement sizes this view from the incoming specs, not from its children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // With unchanged bounds, children are laid out again at their current positions, so
        // offsets applied during a drag survive the layout pass.
        if (!changed) {
            calendarPager.layout(calendarPager.left, calendarPager.top, calendarPager.right, calendarPager.bottom )
            header.layout(header.left, header.top, header.right, header.bottom)
            contentLayout.layout(contentLayout.left, contentLayout.top, contentLayout.right, contentLayout.bottom)
            return
        }

        val topPadding = getPaddingTop()
        header.layout(0, topPadding, header.measuredWidth, topPadding + header.measuredHeight)

        val pagerTop = topPadding + header.measuredHeight
        calendarPager.layout(0, pagerTop, calendarPager.measuredWidth, pagerTop+ calendarPager.measuredHeight)

        val contentTop = pagerTop + calendarPager.measuredHeight
        contentLayout.layout(0, contentTop, contentLayout.measuredWidth, contentTop + contentLayout.measuredHeight)

        // Captured only after the children are placed at rest, so they stay the reference for
        // every later slide.
        calendarPagerYOffset = calendarPager.top
        contentLayoutYOffset = contentLayout.top

        // In week mode the panel is raised by its full height, the same collapsed position that
        // setCalendarMode and the slide-up use.
        if (mCalendarMode == 201) {
            ViewCompat.offsetTopAndBottom(contentLayout, contentLayoutYOffset - contentLayout.measuredHeight - contentLayout.top)
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        // Intercepts when the default handling does or when the drag helper sees a drag start on
        // the pager.
        val interceptForDrag = event != null && dragHelper.shouldInterceptTouchEvent(event)
        return super.onInterceptTouchEvent(event) || interceptForDrag
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let { dragHelper.processTouchEvent(it) }
        return super.onTouchEvent(event)
    }

    override fun computeScroll() {
        // Stored first so that both helpers advance every frame; inlining it after the || would
        // skip it whenever the content helper returned true.
        val continueSettling = dragHelper.continueSettling(true)
        if (contentDragHelper.continueSettling(true) || continueSettling) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * Updates the properties and adapter for the new mode, snaps the pager back to rest and puts
     * the panel at its collapsed or expanded top, then notifies the integration helper.
     */
    fun setCalendarMode(calendarMode: Int) {
        // Only execute this block if there is actually a change
        if (calendarMode == mCalendarMode) return
        mCalendarMode = calendarMode

        calendarProperties.setHighlightSelectedDate(calendarMode == 201)
        calendarPagerAdapter.setCalendarRowHeight(calendarRowHeight)
        calendarProperties.setCalendarMode(calendarMode)
        calendarPagerAdapter.setCalendarMode(calendarPager.currentItem, mCalendarMode)

        // The pager returns to its resting top in both modes, which undoes the upward shift of a
        // slide-up.
        ViewCompat.offsetTopAndBottom(calendarPager, calendarPagerYOffset - calendarPager.top)
        if (calendarMode == 201) {
            ViewCompat.offsetTopAndBottom(contentLayout, contentLayoutYOffset - contentLayout.height - contentLayout.top)
        } else {
            ViewCompat.offsetTopAndBottom(contentLayout, contentLayoutYOffset - contentLayout.top)
        }

        calendarIntegrationHelper?.onCalendarModeChanged(mCalendarMode)
    }

    fun getCurrentCalendarMode() = mCalendarMode

    /**
     * Called only from onSlideCompleted, once a slide has reached its end.
     */
    private fun toggleCalendarMode() {
        setCalendarMode(if (mCalendarMode == 201) 200 else 201)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
        return LayoutParams(p.width, p.height)
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams {
        return LayoutParams(mContext, attrs)
    }

    /**
     * Views added with any other params fail this check and are converted by
     * generateLayoutParams(p), which keeps only width and height; measureChildWithMargins needs
     * margin-aware params.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    inner class LayoutParams: ViewGroup.MarginLayoutParams {
        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs)
        constructor(width: Int, height: Int) : super(width, height)
    }

    /**
     * Reached from onPageSelected and from every return to idle. Swiping from page 10 to 11 first
     * sees page 11 as new, updates the title, may send onMonthChanging and marks 11 to settle; the
     * later idle call then selects the period's first day and reports it.
     */
    private fun onCalendarPageSelected() {
        // This method will be invoked only once the scroll state or selected item has changed
        val pageHasChanged = lastPagerItemPosition != calendarPager.currentItem

        if (pageHasChanged) {
            updateMonthTitle()

            // setDefaultMonth's first setCurrentItem lands here with -1, so the initial page sets
            // no pending settle and sends no change callbacks.
            if (lastPagerItemPosition != -1) {
                if (mCalendarMode == 200) {
                    calendarIntegrationHelper?.onMonthChanging(calendarPagerAdapter.getMonth(calendarPager.currentItem))
                }

                pagerItemPositionToSettle = calendarPager.currentItem
            }
            lastPagerItemPosition = calendarPager.currentItem
        }

        if (pagerItemPositionToSettle == lastPagerItemPosition && calendarPager.scrollState == ViewPager2.SCROLL_STATE_IDLE) {
            pagerItemPositionToSettle = -1
            val month = calendarPagerAdapter.getMonth(calendarPager.currentItem)
            if (mCalendarMode == 200) {
                month.set(Calendar.DAY_OF_MONTH, 1)
                setSelectedDateToPagerAdapter(month)
                calendarIntegrationHelper?.onMonthChanged(month)
            } else if (mCalendarMode == 201) {
                // DAY_OF_WEEK runs from Sunday = 1, so a Wednesday (4) moves back 3 days; the
                // result is always a Sunday whatever the locale's first weekday.
                month.add(Calendar.DATE, ((month[Calendar.DAY_OF_WEEK] - 1) * -1))
                setSelectedDateToPagerAdapter(month)
                calendarIntegrationHelper?.onWeekChanged(month)
            }
        }
    }

    override fun transformPage(page: View, position: Float) {
    }

    fun getCurrentMonth() = calendarPagerAdapter.getMonth(calendarPager.currentItem)

    fun isCurrentMonth(month: Calendar): Boolean {
        val currentMonth = getCurrentMonth()
        return currentMonth.get(Calendar.MONTH) == month.get(Calendar.MONTH) && currentMonth.get(Calendar.YEAR) == month.get(Calendar.YEAR)
    }

    /**
     * Returns early when today is the same day as the current page's month value; otherwise it
     * selects today at midnight on the current page without changing pages.
     */
    fun moveToToday(animate: Boolean) {
        val month = calendarPagerAdapter.getMonth(calendarPager.currentItem)
        val today = calendarProperties.getToday()
        if (calendarProperties.isSameDay(today, month)) {
            return
        }

        today[Calendar.HOUR_OF_DAY] = 0
        today[Calendar.MINUTE] = 0
        today[Calendar.SECOND] = 0
        today[Calendar.MILLISECOND] = 0
        setSelectedDateToPagerAdapter(today)
        if (animate) {
            calendarPager.alpha = 0.0f
            calendarPager.animate().alpha(1.0f).setDuration(250).start()
        }
        if (mCalendarMode == 201) {
            // In week mode the helper gets today's date itself, not the start of its week.
            calendarIntegrationHelper?.onWeekChanged(today)
        }
    }

    /**
     * The properties get the date first, then the adapter updates the current page, then the title
     * is read back from the adapter.
     */
    private fun setSelectedDateToPagerAdapter(calendar: Calendar) {
        calendarProperties.setSelectedDate(calendar)
        calendarPagerAdapter.updateDate(calendarPager.currentItem, calendar)
        updateMonthTitle()
    }

    /**
     * In month mode highlighting is turned on before the date is stored, so the tapped cell shows
     * as selected during the slide.
     */
    override fun onDateCellClick(holder: RecyclerView.ViewHolder, date: Calendar) {
        if (mCalendarMode == 200) {
            calendarProperties.setHighlightSelectedDate(true)
        }
        setSelectedDateToPagerAdapter(date)
        // Posted, so the slide and callbacks start after the current click handling has returned.
        calendarPager.post {
            if (mCalendarMode == 200) {
                selectedDateForSlide = date
                calendarIntegrationHelper?.onPreSlideUpTransition(date)
                slideUpContent()
            } else {
                calendarIntegrationHelper?.onDateSelected(date)
            }
        }
    }

    private fun slideUpContent() {
        // The pager rises by rows above the selected week: with 100 px rows and the third week
        // selected it moves up 200 px, which places that row right under the header while the
        // panel rises by its full height.
        val slideUpDistance = calendarRowHeight * (calendarPagerAdapter.getSelectedWeekOfMonth(calendarPager.currentItem) - 1)
        calendarPagerAdapter.captureCurrentMonthAdapter(calendarPager.currentItem)
        dragHelper.smoothSlideViewTo(calendarPager, calendarPager.left, calendarPagerYOffset - slideUpDistance)
        contentDragHelper.smoothSlideViewTo(contentLayout, contentLayout.left,  contentLayoutYOffset - contentLayout.height)
    }
    
    /**
     * Reports the held date once and clears it; a week-to-month drag leaves it null, so that path
     * only toggles the mode.
     */
    private fun onSlideCompleted() {
        selectedDateForSlide?.let {
            calendarIntegrationHelper?.onDateSelected(it)
            selectedDateForSlide = null
        }
        toggleCalendarMode()
    }

    private fun updateMonthTitle() {
        val month = calendarPagerAdapter.getMonth(calendarPager.currentItem)
        monthTitle.text = sdf.format(month.time)
    }

    /**
     * Month mode means the next transition collapses toward the week strip.
     */
    private fun isSlidingUp() = mCalendarMode == 200

    /**
     * Ratio is 0 with the panel at rest and 1 when it has moved by its full height; a 500 px panel
     * moved 250 px gives 0.5.
     */
    private fun onTransitionOffsetChange() {
        val currentTopOffset = abs(contentLayoutYOffset - contentLayout.top)
        val transitionOffsetRatio = currentTopOffset / contentLayout.height.toFloat()
        calendarPagerAdapter.onCalendarViewOffsetChanged(transitionOffsetRatio)
    }

    /**
     * Handles drags of the pager; targetOffset is how far the pager may rise, and
     * contentStartOffset is the panel top when the drag began.
     */
    inner class CalendarDragHelperCallback: CalendarDragHelper.Callback() {

        private var targetOffset = 0
        private var dragState = 0
        private var initialTranslateY = 0
        private var contentStartOffset = 0

        override fun onViewDragStateChanged(state: Int) {
            dragState = state
        }

        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            // Only the pager can be captured, and only while this helper is idle (state 0).
            return dragState == 0 && child.id == R.id.calendar_view_pager
        }

        override fun onViewCaptured(capturedChild: View, activePointerId: Int) {
            contentStartOffset = contentLayout.top
            // In week mode the pager is placed at rest plus the page's Y offset, and targetOffset
            // below is that offset negated, so the clamp's upper limit equals where the pager now
            // sits.
            initialTranslateY = calendarPagerAdapter.getViewYOffset(calendarPager.currentItem).toInt()
            if (!isSlidingUp()) {
                ViewCompat.offsetTopAndBottom(calendarPager, calendarPagerYOffset + initialTranslateY - calendarPager.top)
            } else {
                //Update pager view position to track the content layout pos
                ViewCompat.offsetTopAndBottom(calendarPager, calendarPagerYOffset - calendarPager.top)
            }

            val top = calendarPager.top
            // The page is redrawn with a TRANSITION_Y payload of 0 while the pager itself carries
            // the offset.
            calendarPagerAdapter.notifyItemChanged(calendarPager.currentItem,Pair("TRANSITION_Y", 0.0f))

            targetOffset = if (!isSlidingUp()) {
                initialTranslateY * -1
            } else {
                (calendarPagerAdapter.getSelectedWeekOfMonth(calendarPager.currentItem) - 1) * calendarRowHeight
            }
            calendarPagerAdapter.captureCurrentMonthAdapter(calendarPager.currentItem)

            contentLayout.height
        }

        override fun getViewVerticalDragRange(child: View): Int {
            return if (isSlidingUp()) 0 else contentLayout.height
        }

        /**
         * Keeps the pager top between rest minus targetOffset and rest; with rest 200 and target
         * 200 it stays within 0 to 200.
         */
        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
            val topBound = calendarPagerYOffset - targetOffset
            val bottomBound = calendarPagerYOffset

            return maxOf(kotlin.math.min(bottomBound, top), topBound)
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // Progress is measured from the panel's top at capture time, not from its resting top.
            val currentTopOffset = abs(contentStartOffset - contentLayout.top)
            val transitionOffsetRatio = currentTopOffset / contentLayout.height.toFloat()
            // The transition completes when the panel has moved past 35% with no fling, or when
            // flung in the transition's direction; a 500 px panel moved 200 px (0.4) and released
            // still completes, while a fling the other way always reverts.
            var settle = transitionOffsetRatio > 0.35f && yvel == 0f
            settle = if (isSlidingUp()) // if sliding up
                yvel < 0 || settle
            else // if sliding down
                yvel > 0 || settle
            var finalTopMonthView: Int
            var finalTopContentView: Int
            if (settle) {
                if (isSlidingUp()) { // Slide up
                    finalTopMonthView = calendarPagerYOffset - targetOffset
                    finalTopContentView = contentLayoutYOffset - contentLayout.height
                } else { // slide down
                    finalTopMonthView = calendarPagerYOffset
                    finalTopContentView = contentLayoutYOffset
                }
                // The pager and panel are sent to matching targets, so contentDragHelper's idle
                // callback sees 0% or 100% and decides the mode.
                dragHelper.settleCapturedViewAt(calendarPager.left, finalTopMonthView, true)
                contentDragHelper.smoothSlideViewTo(contentLayout, contentLayout.left, finalTopContentView)
            } else {
                if (isSlidingUp()) { // Slide down
                    finalTopMonthView = calendarPagerYOffset
                    finalTopContentView = contentLayoutYOffset
                } else { // slide up
                    finalTopMonthView = calendarPagerYOffset - targetOffset
                    finalTopContentView = contentLayoutYOffset - contentLayout.height
                }
                dragHelper.settleCapturedViewAt(calendarPager.left, finalTopMonthView, true)
                contentDragHelper.smoothSlideViewTo(contentLayout, contentLayout.left, finalTopContentView)
            }
            invalidate()
        }

        override fun onDrag(dx: Int, dy: Int) {
            // Moves the panel by the same dy, but never above its collapsed top of rest minus its
            // height.
            val heightToDrag = maxOf(contentLayoutYOffset - contentLayout.height, contentLayout.top + dy)
            if ((heightToDrag - contentLayout.top) != 0) {
                ViewCompat.offsetTopAndBottom(contentLayout, heightToDrag - contentLayout.top)
            }
            onTransitionOffsetChange()
        }

        override fun isDependentViewInDragging(): Boolean {
            return true
        }
    }

    inner class CalendarPageChangeCallback : ViewPager2.OnPageChangeCallback() {

        /**
         * Both callbacks go to one handler, whose own checks separate page changes from settling.
         */
        override fun onPageSelected(position: Int) {
            onCalendarPageSelected()
        }

        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                onCalendarPageSelected()
            }
        }
    }

    inner class ContentDragHelperCallback : CalendarDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            return false
        }

        /**
         * On idle the panel's travel is turned into a whole percentage; truncation means 99.6%
         * counts as 99, so only exact ends finish a transition.
         */
        override fun onViewDragStateChanged(state: Int) {
            if (state == 0) {
                val currentTopOffset = abs(contentLayoutYOffset - contentLayout.top)
                val animationState = (currentTopOffset / contentLayout.height.toFloat() * 100).toInt()

                if (animationState == 0 || animationState == 100) {
                    calendarPagerAdapter.onCapturedCalendarViewReleased()
                }

                // In month mode only a full collapse counts; in week mode 0 means the panel is
                // back at rest, so the view switches to month mode.
                if (isSlidingUp()) {
                    if (animationState == 100) {
                        onSlideCompleted()
                    }
                } else {
                    when (animationState) {
                        0 -> {
                            onSlideCompleted()
                        }
                        // A week-mode drag that fell back to collapsed returns the pager to rest
                        // and gives the page back its Y offset through the TRANSITION_Y payload.
                        100 -> {
                            //Reset calendar view to initial pos
                            ViewCompat.offsetTopAndBottom(calendarPager, calendarPagerYOffset - calendarPager.top)
                            calendarPagerAdapter.notifyItemChanged(calendarPager.currentItem, Pair("TRANSITION_Y", calendarPagerAdapter.getViewYOffset(calendarPager.currentItem)))
                        }
                    }
                }
            }
        }

        /**
         * Runs while a programmatic slide settles, so page animations follow taps and released
         * drags as they do finger drags.
         */
        override fun onScrollSettling() {
            onTransitionOffsetChange()
        }
    }
}
