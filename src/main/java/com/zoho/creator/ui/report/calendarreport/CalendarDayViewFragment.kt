/*
 * Shows one day of a calendar report: the records of the selected date for one chosen group are
 * laid out as timed events in a WeekView. The WeekView sits inside a vertical and a horizontal
 * scroll view. The day shown is the calendar held in the shared view model, and the previous/next
 * buttons step it by one day. Those buttons request records again when the new date leaves the
 * loaded month; otherwise they rebuild the view from memory. A group chooser slides a list open
 * and closed, and its pick is stored on the report as the group position. A long press on empty
 * time starts add-event mode: touch moves drag a selection that is drawn during the vertical
 * scroll view's dispatch-draw, a main-thread runnable auto-scrolls near the edges, and lifting the
 * finger sends an add-record action with the chosen start and end.
 */
package com.zoho.creator.ui.report.calendarreport

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import com.alamkanak.weekview.DateTimeInterpreter
import com.alamkanak.weekview.MonthLoader.MonthChangeListener
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekView.EmptyViewLongPressListener
import com.alamkanak.weekview.WeekView.EventClickListener
import com.alamkanak.weekview.WeekView.EventLongPressListener
import com.alamkanak.weekview.WeekViewEvent
import com.zoho.creator.customviews.CustomNestedScrollView
import com.zoho.creator.customviews.interfaces.OnDispatchDrawListener
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCGroup
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordActionType
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.FontScaleChangeHelper
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.report.base.CustomHorizontalScrollView
import com.zoho.creator.ui.report.base.CustomHorizontalScrollView.HorizontalScrollDispatchDrawListner
import com.zoho.creator.ui.report.base.CustomScrollView.DayviewAddEventListener
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.calendarreport.model.AddEventActionInfo
import com.zoho.creator.ui.report.calendarreport.model.CalendarReportUIAction
import com.zoho.creator.ui.report.calendarreport.model.ShowEventsListActionInfo
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Registers itself as the WeekView's click, long-press, empty-area long-press and month listener,
 * as the horizontal scroll view's draw and add-event listener, and as the font scale helper tagged
 * on its root view.
 */
class CalendarDayViewFragment : CalendarChildFragmentKt(),
    EventClickListener,
    MonthChangeListener,
    EventLongPressListener,
    EmptyViewLongPressListener,
    HorizontalScrollDispatchDrawListner,
    DayviewAddEventListener,
    FontScaleChangeHelper {

    private lateinit var mActivity: ZCBaseActivity
    private lateinit var mFragmentView: View
    private lateinit var previousDay : RelativeLayout
    private lateinit var currentDayTitleTextView: ZCCustomTextView
    private lateinit var nextDay: RelativeLayout
    private lateinit var calendarNavigationHeaderLayout: LinearLayout
    private lateinit var currentDayTitleLayout: RelativeLayout
    private lateinit var verticalScrollView: CustomNestedScrollView
    private lateinit var horizontalScrollView: CustomHorizontalScrollView
    /**
     * Set when the group changes so that buildScrollView passes a refresh flag to the WeekView
     * once and then clears it.
     */
    private var isRefresh : Boolean = false
    private lateinit var chooseGroupParentLinearLayout : LinearLayout
    private lateinit var chooseGroupButton : RelativeLayout
    /**
     * Group whose records are shown and which is sent with a new-record action; null until
     * setEventsForSelectedDate or the chooser assigns one.
     */
    private var selectedGroup : ZCGroup ?= null
    private var spinnerGroupList : MutableList<ZCGroup> = ArrayList()
    /**
     * Index into report.getGroups() of the shown group; onViewCreated sets it to 0 and later code
     * may overwrite it from the report's stored group position.
     */
    private var selectedPosition = -1
    private lateinit var chooseGroupTextView : ZCCustomTextView
    /**
     * Height the chooser list is animated to when opening and from when closing, after being
     * capped in onClickOfGroupChooser.
     */
    private var lstViewHeight = 0
    private var spinnerLayout : LinearLayout?= null
    private lateinit var mWeekView: WeekView
    /**
     * Guards the one-time setup of paints, paddings, thresholds, handler and runnable in
     * initializeAddEventPaintObjects.
     */
    private var isAddEventObjectsInitialized = false
    /**
     * True from an allowed empty-area long press until the finger lifts; the touch listener and
     * the selection drawing act only while it is set.
     */
    private var isInAddEventMode = false
    /**
     * Main-looper handler that drives edge auto-scrolling; it is lateinit and exists only after
     * initializeAddEventPaintObjects.
     */
    private lateinit var addEventHandler : Handler
    private lateinit var addEventRunnable : Runnable
    private var addEventRectCornerRadius = 0f
    private var addEventTimeTextHeight = 0
    private var addEventTimeLimitTextLeftPadding = 0f
    private var addEventTimeLimitTextBottomPadding = 0f
    /**
     * Anchor of the drag, placed a quarter hour below the snapped start. A finger below it moves
     * the bottom edge of the selection, and a finger above it moves the top edge.
     */
    private var downY = 0f
    /**
     * Clones of viewModel.cal whose time of day is rewritten on every selection draw, so they
     * always hold the last drawn range.
     */
    private lateinit var addEventStartDate : Calendar
    private lateinit var addEventEndDate : Calendar
    private val addEventDateFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
    /**
     * Finger y in WeekView coordinates; during auto-scroll it is derived from the scroll position
     * instead of the touch.
     */
    private var currentTouchY = 0f
    /**
     * Edge margins for auto-scroll: [0] is a small 3dp margin and [1] leaves room for the time
     * label. The drag direction decides which margin applies to the top and which to the bottom.
     */
    private var dateSelectionTopBottomThresHoldValue = floatArrayOf(0f, 0f)
    /**
     * 900 stops auto-scroll; 901 and 902 make the runnable scroll down or up.
     */
    private var dateSelectionScrollState = 900 // 900 : SCROLL_NONE, 901 : SCROLL_DOWN, 902 : SCROLL_UP
    /**
     * Pixels scrolled per auto-scroll step, 2dp once initialized.
     */
    private var mFreeScrollDistance = 0f
    private var addEventRightPadding = 1.0f

    /**
     * Parent passed to onCreateView, kept only to read its measured width.
     */
    private var mFragmentContainer: View? = null
    private val addEventPaint by lazy {
        Paint()
    }
    private val addEventTimeTextPaint by lazy {
        Paint()
    }
    /**
     * [0] is the top and [1] the bottom y of the selection, in WeekView coordinates.
     */
    private val selectedTimeYAxis by lazy {
        FloatArray(2)
    }
    private val addEventRectF by lazy {
        RectF()
    }
    /**
     * Reused buffer for the vertical scroll view's on-screen bounds, so touch and draw code do not
     * allocate.
     */
    private val visibleRect by lazy {
        Rect()
    }

    /**
     * The view model is scoped to the parent fragment, so its calendar and report are shared with
     * other users of that scope; it must be set here before onViewCreated reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireParentFragment())[CalendarReportViewModel::class.java]
        mActivity = requireActivity() as ZCBaseActivity
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The container is kept only for its measured width in onViewCreated, which falls back to
        // the device width.
        mFragmentContainer = container
        mFragmentView = inflater.inflate(R.layout.calendar_fragment_group_day_layout, container, false)
        return mFragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val report = viewModel.reportFromLiveData
        if (report != null) {
            // The view starts at the report's date on its own copy; a day step later writes this
            // copy back to the report.
            viewModel.cal = report.calendarInstance!!.clone() as GregorianCalendar
        }
        // Lets a font scale change find this fragment through its root view; onDestroyView removes
        // the tag.
        mFragmentView.setTag(R.id.fontScaleHelper, this)
        calendarNavigationHeaderLayout = mFragmentView.findViewById(R.id.headerMenuLayout_groupDay)
        previousDay = calendarNavigationHeaderLayout.findViewById(R.id.previousMnth)
        nextDay = calendarNavigationHeaderLayout.findViewById(R.id.nextMnth)
        currentDayTitleTextView = calendarNavigationHeaderLayout.findViewById(R.id.titleCal)
        currentDayTitleLayout = calendarNavigationHeaderLayout.findViewById(R.id.titleCalDisp)
        chooseGroupParentLinearLayout = mFragmentView.findViewById(R.id.chooser_parent_linlayout)
        chooseGroupButton = mFragmentView.findViewById(R.id.day_chooser_button_layout)
        chooseGroupTextView = mFragmentView.findViewById(R.id.day_chooser_button_textview)
        val allDayLayout = mFragmentView.findViewById<LinearLayout>(R.id.allDayLayout)
        val listViewEmptyDay = mFragmentView.findViewById<ZCCustomTextView>(R.id.cal_listemptyday)
        val titleCalDisplay = mFragmentView.findViewById<RelativeLayout>(R.id.titleCalDisp)

        verticalScrollView = mFragmentView.findViewById(R.id.dayview_vertical_scrollview)
        // The selection rectangle is drawn in the vertical scroll view's dispatch-draw, so it
        // paints over the WeekView in scroll-view coordinates.
        verticalScrollView.setOnDispatchDrawListener(object :
            OnDispatchDrawListener {
            override fun onDispatchDraw(view: ViewGroup, canvas: Canvas) {
                onVerticalScrollDispatchDraw(canvas)
            }
        })

        horizontalScrollView = mFragmentView.findViewById(R.id.dayview_horizontal_scrollview)
        horizontalScrollView.setHorizontalScrollDispatchDrawListener(this)
        horizontalScrollView.setDayviewAddEventListener(this)
        mWeekView = mFragmentView.findViewById(R.id.weekView)
        mWeekView.setOnEventClickListener(this)
        mWeekView.setEmptyViewLongPressListener(this)
        mWeekView.setEventLongPressListener(this)
        mWeekView.setMonthChangeListener(this)
        mWeekView.setShowNowLine(true)
        mWeekView.setNowLineColor(ZCBaseUtilKt.getThemeTextColor(mActivity))
        mWeekView.setDefaultEventColor(ContextCompat.getColor(mActivity, R.color.calendar_dayview_event_default_bg))
        // For example, a measured width of 1080 px at 3 px per dp gives 1080 / (180 - 1) = 6
        // columns through integer division, and a minimum width of 1080 - 48 = 1032 px.
        val width = mFragmentContainer?.measuredWidth?.takeIf { it > 0 } ?: ZCBaseUtil.getDeviceSize(mActivity).x
        // About one event column fits per 60dp (less one pixel) of the container width. The device
        // width is used when the container is missing or not measured yet.
        mWeekView.setHorizontalMaxEventCount(
            width / (ZCBaseUtil.dp2px(
                60,
                mActivity
            ) - 1)
            , false
        )
        mWeekView.setMinimumWidth(
            width
                    - ZCBaseUtil.dp2px(16, mActivity))
        // The touch listener must be installed before any long press can set add-event mode.
        handleDayViewTouchEvents()
        setupDateTimeInterpreter(false)
        customizeHeaderLayout(calendarNavigationHeaderLayout)
        chooseGroupParentLinearLayout.elevation = customProperties.dayViewContentElevation
        chooseGroupParentLinearLayout.clipToOutline = true
        // Starts on the first group; setEventsForSelectedDate replaces this when the report
        // already stores a group position.
        selectedPosition = 0
        chooseGroupButton.setOnClickListener(View.OnClickListener {
            onClickOfGroupChooser()
        })
        currentDayTitleLayout.setOnClickListener {
            showSwitchDateTimePickerDialog()
        }
        // The day moves first, so the month and year checks below test the new date.
        previousDay.setOnClickListener {
            setPreviousOrNextDay(true)
            val report = viewModel.requireReportFromLiveData()
            if (report.recordsMonthYear != null) {
                // The new date's month and year are compared with recordsMonthYear's one and two.
                // If either is earlier, records are requested with loading shown and the previous
                // flag set, and no refresh happens here.
                if (viewModel.cal.get(Calendar.MONTH) < report.recordsMonthYear!!.one!!
                    || viewModel.cal.get(Calendar.YEAR) < report.recordsMonthYear!!.two!!
                ) {
                    val properties = viewModel.asyncProperties {
                        isPrevButtonClick = true
                        showLoading = true
                    }
                    viewModel.fetchRecords(ZCBaseUtil.isNetworkAvailable(getActivity()), properties)
                    return@setOnClickListener
                }
                // The new date is still within the loaded records, so the view is rebuilt from
                // memory.
                refreshUI()
                return@setOnClickListener
            }
            refreshUI()
        }
        nextDay.setOnClickListener {
            setPreviousOrNextDay(false)
            val report = viewModel.requireReportFromLiveData()
            if (report.recordsMonthYear != null) {
                // Mirror of the previous button: a later month or year requests records with the
                // previous flag cleared.
                if (viewModel.cal.get(Calendar.MONTH) > report.recordsMonthYear!!.one!!
                    || viewModel.cal.get(Calendar.YEAR) > report.recordsMonthYear!!.two!!
                ) {
                    val properties = viewModel.asyncProperties {
                        isPrevButtonClick = false
                        showLoading = true
                    }
                    viewModel.fetchRecords(ZCBaseUtil.isNetworkAvailable(getActivity()), properties)
                    return@setOnClickListener
                }
                refreshUI()
                return@setOnClickListener
            }
            refreshUI()
        }

        // Without a loaded report, nothing is drawn here.
        if (report != null) {
            refreshUI()
        }
    }

    /**
     * Builds every group's title, lists all groups except the current one, and measures each row
     * to size the list. It then slides the list open, or closes it if it is already visible.
     */
    private fun onClickOfGroupChooser() {
        val report = viewModel.reportFromLiveData ?: return
        spinnerLayout = mFragmentView.findViewById(R.id.listview_parent_layout)
        val listView = mFragmentView.findViewById<ListView>(R.id.listView)
        val groupList = ArrayList<CharSequence>()
        val showGroupHeaderList = ArrayList<String>()
        // groupList keeps every title at its report index, so the click handler can map a tapped
        // title back to a group index.
        for (i in 0 until report.getGroups().size) {
            groupList.add(
                ZCBaseUtilKt.stringFromHtml(
                    getTitle(
                        report.getGroups()[i].groupHeaderValues
                    )
                )!!
            )
            if (i != selectedPosition) {
                showGroupHeaderList.add(groupList[i].toString())
                spinnerGroupList.add(report.getGroups()[i])
            }
        }
        val adapter = ArrayAdapter(
            mActivity,
            R.layout.calendar_dayview_group_item_layout,
            showGroupHeaderList
        )

        listView.adapter = adapter
        lstViewHeight = 0
        // Rows add up until the next would reach the fragment height minus 160dp, after which the
        // height is pinned there. With 48 px rows and a 500 px cap, ten rows give 480, and the
        // eleventh sets 500.
        val deviceHeight = mFragmentView.measuredHeight
        val maxHeight  = deviceHeight - ZCBaseUtil.dp2px(160, mActivity)
        for (i in 0 until adapter.count) {
            val view = adapter.getView(i, null, listView)
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            if(lstViewHeight + view.measuredHeight < maxHeight)
                lstViewHeight += view.measuredHeight
            else
                lstViewHeight = maxHeight
        }

        listView.onItemClickListener =
            AdapterView.OnItemClickListener { av, _, position, _ ->
                for (i in 0 until report.getGroups().size) {
                    // Tapped text is matched against all titles, and the first group with an equal
                    // title is selected.
                    if (av.getItemAtPosition(position) == groupList[i].toString()) {
                        selectedPosition = i
                        selectedGroup = report.getGroups()[selectedPosition]
                        // Storing the position on the report makes later refreshUI calls and event
                        // taps keep this group.
                        report.calendarReportGroupPosition = i
                        break
                    }
                }
                if (report.getGroups().size > selectedPosition){
                    chooseGroupTextView.text = groupList[selectedPosition]
                }
                // Events for the current date are rebuilt from the new group's map, and the
                // refresh flag makes buildScrollView tell the WeekView to reload them.
                val selectedDateOnlyDateFormat = viewModel.cal.time
                val selectedDateEventsNew = if(selectedGroup != null)
                    CalendarReportUtils.getRecordsFromMonthEvents(selectedGroup!!.eventRecordsMap, selectedDateOnlyDateFormat)
                else null
                val eventsList = CalendarReportUtils.getEventsForSelectedDate(selectedDateOnlyDateFormat, selectedDateEventsNew, mActivity, report)
                isRefresh = true
                mWeekView.setEventsList(eventsList)
                buildScrollView()
                // The list closes from the same height it opened to.
                hideListView(spinnerLayout!!,lstViewHeight)
            }
        spinnerLayout?.measure(0, 0)
        listView.measure(0,0)
        // Opening animates from 0 to lstViewHeight; a second tap while it is visible closes it
        // instead.
        if(spinnerLayout?.visibility != View.VISIBLE){
            spinnerLayout?.visibility = View.VISIBLE
            val animation = ZCViewUtil.slideAnimatorVertical(spinnerLayout!!,0,lstViewHeight)
            animation.start()
        }
        else
            hideListView(spinnerLayout!!,lstViewHeight)
    }
    /**
     * for clicking on the previous and the forward button for changing the
     * date based on the calendar requirement
     */
    private fun setPreviousOrNextDay(isPreviousDay: Boolean) {
        // DAY_OF_MONTH is set to one less or one more; a lenient calendar normalizes day 0 or 32
        // into the neighbouring month.
        val report = viewModel.requireReportFromLiveData()
        val cal = viewModel.cal
        if (isPreviousDay) {
            cal[Calendar.DAY_OF_MONTH] = cal[Calendar.DAY_OF_MONTH] - 1
        } else {
            cal[Calendar.DAY_OF_MONTH] = cal[Calendar.DAY_OF_MONTH] + 1
        }
        // After this, the report and the view model hold the same calendar object.
        report.calendarInstance = cal
    }

    /**
     * The refresh flag reaches the WeekView at most once per change. Scroll positions are reset,
     * and the WeekView gets the current date before it redraws.
     */
    private fun buildScrollView() {
        if (isRefresh) {
            mWeekView.setRefreshEvents(isRefresh)
            isRefresh =  false
        }
        mWeekView.resetScrollPositions()
        mWeekView.setCal(viewModel.cal)
        mWeekView.invalidate()
    }

    /**
     * The layout becomes GONE only when the collapse animation ends, so it stays visible while
     * shrinking.
     */
    private fun hideListView(layout: LinearLayout,height:Int) {
        val animation = ZCViewUtil.slideAnimatorVertical(layout,height,0)
        animation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                layout.visibility = View.GONE
            }
        })
        animation.start()
    }

    /**
     * The chooser is hidden for an empty-grouped report. Otherwise it is shown with the list
     * collapsed.
     */
    private fun updateGroupChooserHeader() {
        val report = viewModel.requireReportFromLiveData()
        if (report.isEmptyGrouped) {
            chooseGroupParentLinearLayout.visibility = View.GONE
        } else {
            chooseGroupParentLinearLayout.visibility = View.VISIBLE
            spinnerLayout?.visibility = View.GONE
        }
    }

    /**
     * Joins header values with " - " and turns blank values or the empty marker string into "", so
     * ["A", marker, "B"] gives "A -  - B". The list must hold at least one value.
     */
    private fun getTitle(list: List<String>): String {
        var title = list[0]

        if(title.isEmpty() || title == "\$\$zc\$\$empty\$\$")
            title = ""

        for (i in 1 until list.size) {
            var value = list[i]
            if(value.isEmpty() || value == "\$\$zc\$\$empty\$\$")
                value = ""
            title += " - " + value
        }
        return title
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun handleDayViewTouchEvents() {
        mWeekView.setOnTouchListener { _, event ->
            if (isInAddEventMode) {
                if (event.actionMasked == MotionEvent.ACTION_MOVE) {
                    verticalScrollView.getGlobalVisibleRect(visibleRect)
                    // Finger y is shifted by the top padding so it can be compared with the scroll
                    // window, which spans scrollY to scrollY plus the visible height.
                    val scrolledY = (event.y + verticalScrollView.paddingTop).toInt()
                    val verticalScrollViewHeight =
                        (visibleRect.bottom - visibleRect.top).toFloat()
                    val topValue: Float
                    val bottomValue: Float
                    // Dragging upward puts the small 3dp margin at the top and the label-sized
                    // margin at the bottom; dragging downward swaps them.
                    if (downY > currentTouchY) {
                        topValue = dateSelectionTopBottomThresHoldValue[0]
                        bottomValue = dateSelectionTopBottomThresHoldValue[1]
                    } else {
                        topValue = dateSelectionTopBottomThresHoldValue[1]
                        bottomValue = dateSelectionTopBottomThresHoldValue[0]
                    }
                    // With scrollY 400, visible height 1000 and a 9 px bottom margin, auto-scroll
                    // down starts once scrolledY passes 1391. The runnable is posted only on
                    // entering the state, because it re-posts itself.
                    if (verticalScrollView.scrollY + verticalScrollViewHeight - bottomValue < scrolledY) {
                        if (dateSelectionScrollState != 901) {
                            dateSelectionScrollState = 901
                            addEventHandler.postDelayed(addEventRunnable, 8)
                        }
                    } else if (verticalScrollView.scrollY + topValue > scrolledY) {
                        if (dateSelectionScrollState != 902) {
                            dateSelectionScrollState = 902
                            addEventHandler.postDelayed(addEventRunnable, 8)
                        }
                    } else {
                        // Inside the band, auto-scroll stops, the finger position is taken
                        // directly, and the selection is redrawn.
                        dateSelectionScrollState = 900
                        currentTouchY = event.y
                        verticalScrollView.invalidate()
                    }
                    return@setOnTouchListener true
                } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                    dateSelectionScrollState = 900
                    if (isInAddEventMode) {
                        // Mode is cleared before the redraw, so the selection disappears. The
                        // action carries the start and end computed in the last draw.
                        onAddEventModeFinished()
                        verticalScrollView.invalidate()
                        actionHandler?.executeAction(CalendarReportUIAction.ADD_RECORD_ON_SELECTED_DATE,
                            AddEventActionInfo(addEventStartDate.time, addEventEndDate.time, selectedGroup))
                    }
                }
            }
            false
        }
    }


    /**
     * Day headers use "EEE" when short or "EEE, MMM d" otherwise. Hour labels use "h a", so hour
     * 15 shows as 3 with the PM marker in the default locale.
     */
    private fun setupDateTimeInterpreter(shortDate: Boolean) {
        mWeekView.setDateTimeInterpreter(object : DateTimeInterpreter {
            override fun interpretDate(date: Calendar): String {
                val pattern = if (shortDate) "EEE" else "EEE, MMM d"
                return SimpleDateFormat(pattern, Locale.getDefault()).format(date.time)
            }

            override fun interpretTime(hour: Int): String {
                val calendar = Calendar.getInstance()
                calendar[Calendar.HOUR_OF_DAY] = hour
                calendar[Calendar.MINUTE] = 0
                return SimpleDateFormat("h a", Locale.getDefault()).format(calendar.time)
            }
        })
    }

    /**
     * Order matters: events are set first, which also resolves selectedGroup. The header, scroll
     * view and title follow, and the listener is told last.
     */
    override fun refreshUI() {
        setEventsForSelectedDate()
        updateGroupChooserHeader()
        buildScrollView()
        setTitle()
        calenderViewEventListener?.onRecordsListUpdatedInUI()
    }

    private fun setTitle() {
        currentDayTitleTextView.text =
            DateFormat.format("EEE, MMM d, yyyy", viewModel.cal)
    }

    /**
     * Picks records from one of three sources: the group at selectedPosition for this date when no
     * position is stored; the stored group when its position is valid; or the first group when the
     * stored position is out of range and the report is grouped. An out-of-range position on an
     * empty-grouped report leaves an empty list.
     */
    private fun setEventsForSelectedDate() {
        val time = viewModel.cal.time
        val report = viewModel.requireReportFromLiveData()
        var selectedDateEvents: List<ZCRecord>? = ArrayList()
        // A group position of -1 means none was chosen yet, so the events of this date come from
        // the group at selectedPosition.
        if (report.calendarReportGroupPosition == -1) {
            selectedGroup = report.getGroups()[selectedPosition]
            selectedDateEvents = CalendarReportUtils.getRecordsFromMonthEvents(selectedGroup!!.eventRecordsMap, time)
        } else {
            // With a valid stored position, the chooser label, selectedPosition and selectedGroup
            // follow it, unless the report is empty-grouped.
            if (report.getGroups().size > report.calendarReportGroupPosition) {
                val eventRecordsMap = report.getGroups()[report.calendarReportGroupPosition].eventRecordsMap
                if (!report.isEmptyGrouped) {
                    chooseGroupTextView.text =
                        ZCBaseUtilKt.stringFromHtml(getTitle(report.getGroups()[report.calendarReportGroupPosition].groupHeaderValues))
                    selectedPosition = report.calendarReportGroupPosition
                    selectedGroup = report.getGroups()[report.calendarReportGroupPosition]
                }
                selectedDateEvents = ArrayList(
                    CalendarReportUtils.getRecordsFromMonthEvents(
                        report,
                        eventRecordsMap
                    )
                )
            } else if (!report.isEmptyGrouped) {
                selectedPosition = 0
                selectedGroup = report.getGroups()[selectedPosition]
                report.calendarReportGroupPosition = selectedPosition
                chooseGroupTextView.text =
                    ZCBaseUtilKt.stringFromHtml(getTitle(selectedGroup!!.groupHeaderValues))
                selectedDateEvents = ArrayList(
                    CalendarReportUtils.getRecordsFromMonthEvents(
                        report,
                        selectedGroup!!.eventRecordsMap
                    )
                )
            }
        }
        val eventsList = CalendarReportUtils.getEventsForSelectedDate(time,
            selectedDateEvents, mActivity, report)
        mWeekView.setEventsList(eventsList)
    }

    override fun getFragmentView(): View{
        return mFragmentView
    }

    /**
     * Reloads the report with default async properties.
     */
    override fun reloadComponent() {
        initiateReportReport(viewModel.asyncProperties { })
    }

    /**
     * Acts only on events that carry grouped records. The event is stored as a user object and the
     * group position is saved on the report. A single record runs its on-tap action, or does
     * nothing if it has none, is DO_NOTHING or is empty. Several records open the events list for
     * this date, group and event id.
     */
    override fun onEventClick(event: WeekViewEvent, eventRect: RectF?) {
        if (event.groupRecords != null) {
            val report = viewModel.reportFromLiveData ?: return
            ZCBaseUtil.setUserObject("CALENDER_DAYVIEW_MOREEVENTS", event)
            report.calendarReportGroupPosition = selectedPosition
            if (event.groupRecords.size == 1) {
                if (event.groupRecords[0] == null)
                    return
                else {
                    val zcRecord = event.groupRecords[0]
                    if (zcRecord.onTapRecordAction != null && zcRecord.onTapRecordAction!!.recordActionType != ZCRecordActionType.DO_NOTHING && zcRecord.onTapRecordAction!!.actions.isNotEmpty()) {
                        // The actions dialog opens unless the type is
                        // SHOW_HEADER_OR_PERFORM_ACTION or the only action is a custom action; in
                        // those cases the first action runs directly.
                        if (zcRecord.onTapRecordAction!!.recordActionType != ZCRecordActionType.SHOW_HEADER_OR_PERFORM_ACTION
                            && (zcRecord.onTapRecordAction!!.actions.size != 1
                            || (zcRecord.onTapRecordAction!!.actions[0] as ZCAction).type != ZCActionType.CUSTOM_ACTION)
                        ) {
                            ZCReportUIUtil.setMoreActionsDialog(
                                mActivity, viewModel.requireReportFromLiveData(), actionHandler!!,
                                zcRecord.onTapRecordAction!!, zcRecord, 0
                            )
                        } else {
                            actionHandler?.executeAction(
                                zcRecord.onTapRecordAction!!.actions[0] as ZCAction,
                                zcRecord
                            )
                        }
                    } else {
                        return
                    }
                }
            } else if (event.groupRecords.size > 1) {
                actionHandler?.executeAction(CalendarReportUIAction.SHOW_EVENTS_LIST,
                    ShowEventsListActionInfo(viewModel.zcComponent, viewModel.cal.time, selectedPosition, event.id))
            }

        }
    }

    /**
     * When editing is allowed, a long press on an event that holds exactly one record runs an edit
     * action on it.
     */
    override fun onEventLongPress(event: WeekViewEvent?, eventRect: RectF?) {
        val report = viewModel.reportFromLiveData ?: return
        if (report.isEditAllowed && event != null && event.groupRecords.size == 1) {
            report.calendarReportGroupPosition = selectedPosition
            actionHandler?.executeAction(ZCAction(ZCActionType.EDIT, mActivity.getString(R.string.ui_label_edit), ""), event.groupRecords[0])
        }
    }

    /**
     * With an hour height of 120 px, the start snaps to the nearest start time, the end goes 60 px
     * lower (half an hour), and the anchor goes 30 px lower. If adding is not allowed, the mode is
     * switched off instead.
     */
    override fun onEmptyViewLongPress(time: Calendar?, y: Float) {
        val report = (viewModel.requireReportFromLiveData())
        if(report.isAddAllowed) {
            initializeAddEventPaintObjects()
            selectedTimeYAxis[0] = mWeekView.getNearestStartTime(y)
            currentTouchY = selectedTimeYAxis[0]
            downY = selectedTimeYAxis[0] + mWeekView.getHourHeight() / 4
            dateSelectionScrollState = 900 // Setting SCROLL_NONE
            selectedTimeYAxis[1] = selectedTimeYAxis[0] + mWeekView.getHourHeight() / 2
            addEventEndDate = viewModel.cal.clone() as Calendar
            addEventStartDate = viewModel.cal.clone() as Calendar
            verticalScrollView.invalidate()
            onAddEventModeStarted()
        }
        else
            onAddEventModeFinished()
    }

    /**
     * Stops the vertical scroll view from intercepting touches, so drags reach the WeekView
     * listener instead of scrolling.
     */
    private fun onAddEventModeStarted(){
        isInAddEventMode = true
        verticalScrollView.requestDisallowInterceptTouchEvent(true)
    }

    private fun onAddEventModeFinished(){
        isInAddEventMode = false
        verticalScrollView.requestDisallowInterceptTouchEvent(false)
    }

    /**
     * Runs once; later long presses reuse these objects. At 3 px per dp, threshold [0] is 9 px and
     * [1] is 60 px plus the label height.
     */
    private fun initializeAddEventPaintObjects(){
        if (isAddEventObjectsInitialized) return
        isAddEventObjectsInitialized = true
        selectedTimeYAxis[0] = 0f
        selectedTimeYAxis[1] = 0f
        addEventPaint.color =
            ContextCompat.getColor(mActivity, R.color.calendar_dayview_addevent_selector_color)
        mFreeScrollDistance = ZCBaseUtil.dp2px(2, mActivity).toFloat()
        addEventRectCornerRadius = ZCBaseUtil.dp2px(2, mActivity).toFloat()
        addEventTimeLimitTextLeftPadding = ZCBaseUtil.dp2px(15, mActivity).toFloat()
        addEventTimeLimitTextBottomPadding = ZCBaseUtil.dp2px(10, mActivity).toFloat()
        with(addEventTimeTextPaint) {
            this.color = Color.WHITE
            textSize =
                mActivity.resources.getDimension(R.dimen.dayview_addevent_timelimit_textsize)
            typeface = TypefaceManager.getInstance().getTypeface(
                mActivity,
                ZCCustomTextStyle.SEMI_BOLD
            )
            val metrics = fontMetrics
            addEventTimeTextHeight = (metrics.descent - metrics.ascent).toInt()
            addEventTimeTextHeight = textSize.toInt()
        }
        dateSelectionTopBottomThresHoldValue = FloatArray(2)
        dateSelectionTopBottomThresHoldValue[0] = ZCBaseUtil.dp2px(3, mActivity).toFloat()
        dateSelectionTopBottomThresHoldValue[1] =
            2 * addEventTimeLimitTextBottomPadding + addEventTimeTextHeight
        addEventRightPadding = ZCBaseUtil.dp2px(1, mActivity).toFloat()
        addEventHandler = Handler(Looper.getMainLooper())
        // Every 8 ms while auto-scroll is active, it requests a redraw and scrolls 2dp up or down.
        // The redraw recomputes the selection edge from the new scroll position. The loop stops at
        // the top, where scrollY is 0, or at the bottom.
        addEventRunnable = object : Runnable {
            override fun run() {
                try {
                    if(dateSelectionScrollState == 902) {
                                if(verticalScrollView.scrollY == 0){
                                    dateSelectionScrollState = 900
                                    return
                                }
                                ViewCompat.postInvalidateOnAnimation(verticalScrollView)
                                addEventHandler.postDelayed(this, 8)
                                verticalScrollView.smoothScrollBy(0,(-mFreeScrollDistance).toInt())
                    } else if(dateSelectionScrollState == 901) {
                        // The bottom is reached when scrollY plus the view height equals the
                        // WeekView height plus both paddings.
                        if(verticalScrollView.scrollY + verticalScrollView.measuredHeight == mWeekView.measuredHeight + verticalScrollView.paddingBottom + verticalScrollView.paddingTop){
                            dateSelectionScrollState = 900
                            return
                        }
                                ViewCompat.postInvalidateOnAnimation(verticalScrollView)
                                addEventHandler.postDelayed(this, 8)
                                verticalScrollView.smoothScrollBy(0,mFreeScrollDistance.toInt())
                    }
                }catch(e: Exception){
                e.printStackTrace()
                }
            }
        }
    }

    /**
     * Clipping to the horizontal view and shifting by scrollX keeps the time column and axes fixed
     * while the event area scrolls sideways; save and restore undo both.
     */
    override fun onHorizontalScrollDispatchDraw(canvas: Canvas) {
        val save = canvas.save()
        canvas.clipRect(0, 0, horizontalScrollView.width, horizontalScrollView.height)
        canvas.translate(horizontalScrollView.scrollX.toFloat(), 0f)
        mWeekView.drawTimeColumnAndAxes(canvas)
        canvas.restoreToCount(save)
    }

    /**
     * Draws the add-event selection: it updates the moving edge, keeps a half-hour minimum, clamps
     * to the timeline, turns both edges into times and paints the rectangle with its label.
     */
    private fun onVerticalScrollDispatchDraw(canvas: Canvas) {
        if (!isAddEventMode()) return
        // If top or bottom scroll
        if (dateSelectionScrollState != 900) { // 900 : SCROLL_NONE
            verticalScrollView.getGlobalVisibleRect(visibleRect)
            val verticalScrollViewHeight = (visibleRect.bottom - visibleRect.top).toFloat()
            val topValue: Float
            val bottomValue: Float
            if (downY > currentTouchY) {
                topValue = dateSelectionTopBottomThresHoldValue[0]
                bottomValue = dateSelectionTopBottomThresHoldValue[1]
            } else {
                topValue = dateSelectionTopBottomThresHoldValue[1]
                bottomValue = dateSelectionTopBottomThresHoldValue[0]
            }
            if (dateSelectionScrollState == 901) { // 901 : SCROLL_DOWN
                // currentTouchY is pinned to the threshold line in WeekView coordinates, so the
                // selection edge follows the scroll.
                currentTouchY =
                    verticalScrollView.scrollY + verticalScrollViewHeight - bottomValue - verticalScrollView.paddingTop
            } else if (dateSelectionScrollState == 902) { // 902 : SCROLL_UP
                    currentTouchY = verticalScrollView.scrollY + topValue - verticalScrollView.paddingTop
            }
        }
        // The selection never drops below half an hour: with a 120 px hour, a top of 600 and a
        // finger at 620, the bottom becomes 660.
        if (downY < currentTouchY) {
            selectedTimeYAxis[1] = currentTouchY
            if (selectedTimeYAxis[1] - selectedTimeYAxis[0] < mWeekView.getHourHeight() / 2) {
                selectedTimeYAxis[1] =
                    selectedTimeYAxis[0] + mWeekView.getHourHeight() / 2
            }
        } else {
            selectedTimeYAxis[0] = currentTouchY
            if (selectedTimeYAxis[1] - selectedTimeYAxis[0] < mWeekView.getHourHeight() / 2) {
                selectedTimeYAxis[0] =
                    selectedTimeYAxis[1] - mWeekView.getHourHeight() / 2
            }
        }
        // Both edges are clamped inside the WeekView's timeline.
        val topTimeLineY = mWeekView.getTopTimeLineY()
        val bottomTimeLineY = mWeekView.getBottomTimeLineY()
        if (selectedTimeYAxis[0] < topTimeLineY) {
            selectedTimeYAxis[0] = topTimeLineY
        }
        if (selectedTimeYAxis[1] > bottomTimeLineY) {
            selectedTimeYAxis[1] = bottomTimeLineY
        }
        // The rectangle starts after the time column plus the scroll view's left margin and spans
        // the visible event width less 1dp.
        val layoutParams = horizontalScrollView.layoutParams as FrameLayout.LayoutParams
        addEventRectF.left =
            layoutParams.leftMargin.toFloat() + mWeekView.getHeaderColumnWidth()
        addEventRectF.top = selectedTimeYAxis[0] + verticalScrollView.paddingTop
        addEventRectF.right =
            addEventRectF.left + mWeekView.getEventVisibleWidth() - addEventRightPadding
        addEventRectF.bottom = selectedTimeYAxis[1] + verticalScrollView.paddingTop
        // Minutes are clamped to 0 through 1439, so a bottom edge at 1440 ends at 11:59 PM on the
        // same day.
        var minutes = mWeekView.getMinutesFromY(selectedTimeYAxis[0])
        if (minutes <= 0) minutes = 0
        setTimeFromMinutes(addEventStartDate, minutes)
        minutes = mWeekView.getMinutesFromY(selectedTimeYAxis[1])
        if (minutes >= 1440) minutes = 1439
        setTimeFromMinutes(addEventEndDate, minutes)
        (canvas).drawRoundRect(
            addEventRectF,
            addEventRectCornerRadius,
            addEventRectCornerRadius,
            addEventPaint
        )
        // The label sits near the moving edge: the bottom when dragging down, the top when
        // dragging up. A rectangle shorter than the label plus two paddings centres it, for
        // example at top plus half the height plus half the label height.
        if (downY < currentTouchY) {
            var timeLimitTextYAxis = addEventRectF.bottom - addEventTimeLimitTextBottomPadding
            if (addEventRectF.bottom - addEventRectF.top < addEventTimeTextHeight + 2 * addEventTimeLimitTextBottomPadding) {
                timeLimitTextYAxis =
                    addEventRectF.top + (addEventRectF.bottom - addEventRectF.top) / 2 + addEventTimeTextHeight / 2
            }
            (canvas).drawText(
                addEventDateFormat.format(addEventStartDate.time)
                        + " - " + addEventDateFormat.format(addEventEndDate.time),
                addEventRectF.left + addEventTimeLimitTextLeftPadding,
                timeLimitTextYAxis,
                addEventTimeTextPaint
            )
        } else {
            var timeLimitTextYAxis =
                addEventRectF.top + addEventTimeTextHeight + addEventTimeLimitTextBottomPadding
            if (addEventRectF.bottom - addEventRectF.top < addEventTimeTextHeight + 2 * addEventTimeLimitTextBottomPadding) {
                timeLimitTextYAxis =
                    addEventRectF.top + (addEventRectF.bottom - addEventRectF.top) / 2 + addEventTimeTextHeight / 2
            }
            (canvas).drawText(
                addEventDateFormat.format(addEventStartDate.time)
                        + " - " + addEventDateFormat.format(addEventEndDate.time),
                addEventRectF.left + addEventTimeLimitTextLeftPadding,
                timeLimitTextYAxis,
                addEventTimeTextPaint
            )
        }
    }

    /**
     * 810 minutes gives hour 13 % 12 = 1, minute 30 and PM, so 1:30 PM; 0 gives hour 0 AM. Seconds
     * are zeroed and date fields are left untouched.
     */
    private fun setTimeFromMinutes(time: Calendar, minutes: Int) {
        val hour = minutes / 60 % 12
        time[Calendar.HOUR] = hour
        time[Calendar.MINUTE] = minutes % 60
        time[Calendar.SECOND] = 0
        time[Calendar.AM_PM] = if (minutes < 720) Calendar.AM else Calendar.PM
    }

    override fun isAddEventMode(): Boolean {
        return isInAddEventMode
    }

    /**
     * Removing the tag means font scale changes no longer reach this fragment through its
     * destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mFragmentView.setTag(R.id.fontScaleHelper,null)
    }

    /**
     * The title size is reapplied in pixels from the dimension resource, and the day view is
     * rebuilt.
     */
    override fun onFontScaleChanged(view: View, oldFontScale: Float, newFontScale: Float) {
        currentDayTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.resources.getDimension(R.dimen.calendar_header_title_textsize))
        buildScrollView()
    }

    override fun getCurrentTotalRecordCount(): Int {
        val report = viewModel.requireReportFromLiveData()
        return getTotalRecordsCountOfCurrentDay(report)
    }

    /**
     * Counts records from the start to the end of the report calendar's day. Copying the time into
     * fresh calendars keeps the report's own calendar unchanged.
     */
    private fun getTotalRecordsCountOfCurrentDay(report: ZCReport): Int {
        // For Day the current major grouped records count will be
        // the range from the starting of the day to end of the day
        val startOfMajorGroup = GregorianCalendar.getInstance()
        startOfMajorGroup.time = report.calendarInstance!!.time
        CalendarReportUtils.setHourToStartOfDay(startOfMajorGroup)
        val endOfMajorGroup = GregorianCalendar.getInstance()
        endOfMajorGroup.time = report.calendarInstance!!.time
        CalendarReportUtils.setHourToEndOfDay(endOfMajorGroup)
        return CalendarReportUtils.getTotalRecordsCount(
            startOfMajorGroup.time,
            endOfMajorGroup.time,
            report
        )
    }
}
