/*
 * Base fragment for a map report: it checks location permission and Play Services, builds a map
 * screen with a location search bar, a map-type picker and a sliding panel of records, and leaves
 * the map engine itself to subclasses through abstract methods such as getMapView, addMarkers and
 * animateCameraToPosition. Data comes from MapReportViewModel through three observed streams: the
 * report LiveData, record updates and action results. performOnReportUpdate is the public entry
 * point for a loaded report; it centres the map and calls performActionsAfterRecordsUpdate, which
 * redraws markers, the list, the record count and the panel height. Map pans, marker taps and
 * address searches go back to the view model as a new latitude, longitude and radius, tagged with
 * action IDs that choose which loading indicator is shown. Shared flags such as
 * doNotConsiderMapMovement, markerClicked and callAfterHidden carry intent from a programmatic
 * change to the listener callback it later triggers.
 */
package com.zoho.creator.ui.report.map

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZCFileUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AddressAutoCompleteAdapter
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.MCLocation
import com.zoho.creator.ui.base.SearchedAddress
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCComponentViewContainer
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.common.observerEvent
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.interfaces.ApplicationUIHelper
import com.zoho.creator.ui.base.interfaces.ZCFragmentContainer
import com.zoho.creator.ui.report.base.ReportBaseFragment
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ListReportZCActionUIHolder
import com.zoho.creator.ui.report.base.actions.ReportActionClientUIHelper
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.detailview.DetailViewFragment
import com.zoho.creator.ui.report.base.detailview.LayoutBuilderHelper
import com.zoho.creator.ui.report.base.interfaces.ReportFragmentHelper
import com.zoho.creator.ui.report.base.listview.ListViewImplHelperForRecyclerView
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel

import java.io.File

abstract class MapReportFragment : ReportBaseFragment<MapReportCustomProperties>(), ReportActionClientUIHelper {

    /**
     * Handles taps on header or menu actions by forwarding them to reportActionHandler; it is
     * handed to the container UI builder in onCreateOptionsMenu.
     */
    private var fragmentHelper: ReportFragmentHelper

    /**
     * Display width in pixels, read once in onCreate; showRecordsAfterFetch subtracts it from the
     * map height to cap how far the record panel may rise.
     */
    var screenWidth = 0
        private set

    protected lateinit var slideupLayout: LinearLayout
    protected lateinit var slidingLayout: SlidingUpPanelLayout
    protected lateinit var locationText: ZCCustomEditText
    private lateinit var cacheRefreshView: View
    /**
     * Full width the search bar grows to when expanded. It is 0 until the header has been laid
     * out, so animateLocationSearchBar reads it again while it is still 0.
     */
    private var locationSearchLayoutWidth = 0
    /**
     * Visibility of the "search this area" button saved when the search bar expands, so it can be
     * restored when the bar collapses.
     */
    protected var searchThisAreaVisibility = View.GONE
    internal lateinit var mapTypeLayout: MotionLayout
    protected lateinit var mapViewContainer: LinearLayout
    private lateinit var slidingAnimLayout: LinearLayout
    /**
     * Height of the records-found bar, cached on first use; it bounds how far slidingAnimLayout is
     * translated upward to hide that bar.
     */
    private var recordsCountLayoutheight = 0
    /**
     * True while the records-found bar is slid out of view above the panel; set when a hide
     * animation finishes and cleared when a show animation finishes or the panel collapses.
     */
    private var isRecordsFoundLayoutHided = false
    internal lateinit var viewModel: MapReportViewModel
    protected lateinit var autoCompleteListLay: LinearLayout
    private lateinit var currentLocationLay: LinearLayout
    private lateinit var locationSearchLayout: RelativeLayout
    protected lateinit var searchCancelLay: LinearLayout
    private lateinit var searchIconImg: ZCCustomTextView
    private lateinit var searchCancelTxtView: ZCCustomTextView
    private lateinit var swipeMenuListView: CustomRecyclerView
    private lateinit var recordsFoundTextView: ZCCustomTextView
    private lateinit var searchProgress: ProgressBar
    private lateinit var recordsFoundLay: LinearLayout
    private lateinit var searchThisAreaTextView: ZCCustomTextView
    protected lateinit var searchThisArea: LinearLayout
    private lateinit var searchIconLay: LinearLayout
    private lateinit var recordsListLayout: LinearLayout
    private lateinit var recordListHeaderDividerView: View
    private lateinit var mapHeaderLayout: RelativeLayout

    /**
     * Records currently listed in the panel, either all of the report's records or only those at
     * the selected marker; null until the first report load.
     */
    protected var zcRecords: List<ZCRecord>? = null
        private set
    /**
     * Set when the search icon is tapped while the panel is visible: the panel is hidden first,
     * and the search bar expands only once onPanelStateChanged sees HIDDEN.
     */
    private var callAfterHidden = false
    /**
     * Set by the marker handling so that the ANCHORED state reached after a marker tap does not
     * zoom out to fit every marker.
     */
    var markerClicked = false
    protected var selectedMarkerLoc: String? = null
    /**
     * True between a tap on the records-found bar and the next anchored state, so that state
     * change skips its own fit-all-markers step.
     */
    private var dragViewclicked = false
    /**
     * One-shot flag: set before the camera is moved from code so the next camera-idle event does
     * not show the "search this area" button; cameraIdleListenerAction clears it.
     */
    private var doNotConsiderMapMovement = false
    /**
     * True while the search bar is expanded to full width; the text watcher shows the clear button
     * only in this state.
     */
    var islocationTextvisible = false
        private set
    /**
     * Blocks the current-location button for the second in which goToCurrentLocation is moving the
     * camera and reloading.
     */
    private var disableCurrentLoc = false
    private var locationListenerInterface: MCLocation.MCLocationListener? = null
    override var fragmentContainer: ZCFragmentContainer? = null
    private var fragmentContainerUIBuilderImpl: MapReportFragmentContainerUIBuilderHelper? = null
    /**
     * Location helper returned by the fragment container when updates are requested; the location
     * listener detaches itself from it after one fix or on failure.
     */
    var mLocation: MCLocation? = null
    private val listViewModelHelperImpl = ListViewModelImplForMapReport()
    private var listViewImplHelperForRecyclerView: ListViewImplHelperForRecyclerView? = null
    /**
     * Created on demand by the list helper through clientHelper.provideActionHandler; later code
     * that uses it with !! expects that call to have happened.
     */
    private var reportActionHandler: ReportActionHandler? = null
    /**
     * Enabled state applied to every menu item in onPrepareOptionsMenu when hosted in the default
     * activity container.
     */
    private var _menuEnableState = true

    init {
        this.fragmentHelper = MapReportFragmentHelperImpl()
    }

    /**
     * Lets a subclass mark its next camera move as programmatic so it does not reveal the "search
     * this area" button.
     */
    fun setDoNotConsiderMapMovement(doNotConsiderMapMovement: Boolean) {
        this.doNotConsiderMapMovement = doNotConsiderMapMovement
    }

    /**
     * Sets up the view model before any view exists: the app and component come from the global
     * ZOHOCreator state unless a component was passed in, and the list helper is attached to the
     * same view model so list rows read the same report.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(this).get(MapReportViewModel::class.java)
        viewModel.zcApp = ZOHOCreator.currentApplication
        viewModel.zcComponent = componentToLoad ?: ZOHOCreator.currentComponent
        listViewModelHelperImpl.attachToViewModelReport(viewModel)

        // Records the display width in pixels, later used to bound the panel height in
        // showRecordsAfterFetch.
        val display = mActivity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        screenWidth = size.x
        initializeOpenUrlInterceptor(viewModel)
    }

    /**
     * Returns no view when map permissions are missing or Play Services are unavailable; with a
     * null view, onViewCreated is not called, so none of the map UI is wired.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        if (!ZCBaseUtil.isRequiredPermissionsForMapAvailable(mActivity)) {
            val alertDialog = ZCBaseUtil.showAlertDialog(mActivity,
                    mActivity.resources.getString(R.string.mapview_message_gpserror),
                    "")
            val neutralButton = ZCBaseUtil.getAlertDialogButton(alertDialog,
                    AlertDialog.BUTTON_NEUTRAL)
            // Leaves the screen on dismiss unless the host activity is the app dashboard, which
            // must stay open.
            neutralButton.setOnClickListener {
                if (ZCBaseDelegate.getHelper(ApplicationUIHelper::class.java).getAppDashboardClass()
                                .equals(mActivity.javaClass).not())
                    mActivity.finish()
                alertDialog.dismiss()
            }
            return null
        } else if (!ZCBaseUtil.isGooglePlayServicesAvailable(mActivity,
                        mActivity.resources.getString(R.string.mapview_message_unabletoload))) {
            return null
        }

        // The subclass map view is inflated and placed inside mapViewContainer; the rest of the
        // layout is wired in onViewCreated.
        val view = inflater.inflate(R.layout.activity_map_report_fragment, container, false)
        mapViewContainer = view.findViewById(R.id.mapViewContainer)
        val mapView = getMapView(inflater, container,savedInstanceState)
        mapViewContainer.addView(mapView)
        return view
    }

    /**
     * Binds every view, wires search, panel and map-type listeners, then starts loading. The
     * container builder must exist before getCustomProperties, which consults it, and the list
     * helper must exist before addObservers, whose report observer uses it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (viewModel.zcComponent != null) {
            fragmentContainerUIBuilderImpl = fragmentContainerUIBuilderImpl ?: provideFragmentContainerImpl()
        }

        val customProperties = getCustomProperties(reportProperties)
        this.customProperties = customProperties

        cacheRefreshView = view.findViewById(R.id.reportcache_refreshnow_layout)

        cacheRefreshView.isClickable = true
        cacheRefreshView.isEnabled = true
        slidingLayout = view.findViewById(R.id.sliding_layout)
        val headerLayout: RelativeLayout = view.findViewById(R.id.headerLayout)
        locationSearchLayout = view.findViewById(R.id.locationSearchLayout)
        locationText = view.findViewById(R.id.location_text)
        val currLocationText: TextView = view.findViewById(R.id.currentLocation)
        currentLocationLay = view.findViewById(R.id.linlayout2)
        autoCompleteListLay = view.findViewById(R.id.autoCompleteListLay)
        val historyAndSearchLayout: LinearLayout = view.findViewById(R.id.history_and_search_layout)
        val listViewLocation: ListView = view.findViewById(R.id.lstview_location)
        val listViewRecentSearches: ListView = view.findViewById(R.id.lstview_recent_searches)
        val recentSearchesText: ZCCustomTextView = view.findViewById(R.id.recent_searches)
        searchIconLay = view.findViewById(R.id.searchIconLay)
        searchCancelLay = view.findViewById(R.id.searchCancelLay)
        searchIconImg = view.findViewById(R.id.searchIconImg)
        recordsFoundTextView = view.findViewById(R.id.recordsFoundTextView)
        searchProgress = view.findViewById(R.id.search_progress)
        recordsFoundLay = view.findViewById(R.id.recordsFoundLay)
        recordsListLayout = view.findViewById(R.id.recordsListLayout)
        slidingAnimLayout = view.findViewById(R.id.slidingAnimLayout)
        searchCancelTxtView = view.findViewById(R.id.searchCancelTxtView)
        searchThisAreaTextView = view.findViewById(R.id.searchThisAreaTextView)
        searchThisArea = view.findViewById(R.id.searchThisArea)
        slideupLayout = view.findViewById(R.id.slideupLayout)
        recordListHeaderDividerView = view.findViewById(R.id.recordlist_header_divider_view)
        swipeMenuListView = view.findViewById(R.id.listview_slideupLayout)
        mapHeaderLayout = view.findViewById(R.id.mapHeaderLayout)
        val summaryFrameLayout: LinearLayout = view.findViewById(R.id.summary_fragment_layout)
        mapTypeLayout = view.findViewById(R.id.maptype_options_layout)

        // Usually 0 here because the header has not been measured yet; animateLocationSearchBar
        // re-reads the width later.
        locationSearchLayoutWidth = mapHeaderLayout.getWidth()
        var mapTypeIcon: ZCCustomTextView = mapTypeLayout.findViewById(R.id.maptype_icon)

        recordsFoundLay.setBackground(ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(mActivity, R.color.map_report_bottom_records_found_container_bg, R.color.nine_percent_white))
        recordListHeaderDividerView.setVisibility(View.GONE)
        recordListHeaderDividerView.setBackground(ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(mActivity, R.color.map_report_bottom_records_header_divider_color, R.color.twelve_percent_white))

        val themeTextColor = ZCBaseUtilKt.getThemeTextColor(mActivity)
        searchIconImg.setTextColor(themeTextColor)
        currLocationText.setTextColor(themeTextColor)
        headerLayout.bringToFront()
        slidingLayout.setTouchEnabled(true)
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN)
        locationText.setEnabled(true)
        // The field starts non-focusable so a tap is routed to its click listener, which checks
        // the network before letting the keyboard open.
        locationText.setFocusable(false)
        locationText.setImeOptions(EditorInfo.IME_ACTION_SEARCH)

        val autoCompleteAdapter = AddressAutoCompleteAdapter(context, 10, false, locationText)
        listViewLocation.adapter = autoCompleteAdapter

        // Recent searches are loaded from a JSON file in the user's private directory; with no
        // file, parseForSearchedAddress gets null.
        val userPrivateDirectory = ZCFileUtil.userPrivateDirectory
        val searchedAddressFile = File(userPrivateDirectory, "RecentSearchesFile.json")
        var previousData: String? = null
        if (searchedAddressFile.exists()) {
            previousData = ZOHOCreator.readResponseFromFile(searchedAddressFile)
        }
        // A var captured by the text watcher and the search icon listener; reassigning it in the
        // search icon listener is seen by the watcher as well.
        var searchedAddressList: MutableList<SearchedAddress> = ZCBaseUtil.parseForSearchedAddress(previousData)
        val recentSearchesAdapter = AdapterForMapViewRecentSearches(mActivity, searchedAddressList, true)
        listViewRecentSearches.adapter = recentSearchesAdapter
        // Map types: 100 basic, 101 satellite, 103 terrain
        viewModel.mapType = ZCViewUtil.getMapTypePreference(mActivity, 100)
        setMapType(viewModel.mapType)
        mapTypeIcon.setTextColor(themeTextColor)
        mapTypeIcon.setBackground(ZCBaseUtilKt.getRoundedSelector(mActivity.getResources().getColor(com.zoho.creator.ui.report.base.R.color.black_ripple_color), mActivity.resources.getDimension(R.dimen.map_actions_btncorner).toInt(), mapTypeIcon.getBackground()))

        // A tap on the records-found bar while collapsed fits all markers on screen and sets
        // dragViewclicked so the following anchored state does not fit them a second time.
        recordsFoundLay.setOnClickListener(View.OnClickListener {
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                dragViewclicked = true
                showAllMarkersInScreen()
            }
            slidingLayout.dragViewListener()
        })
        // Tracks the previous slide offset so each slide event knows the direction and size of the
        // move.
        slidingLayout.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            private var previousSlideOffset = 0f
            override fun onPanelSlide(panel: View, slideOffset: Float) {

                // Above the anchor point, a single remaining row whose tap action opens the record
                // summary is replaced by the summary frame, which then becomes the panel's
                // scrollable view.
                if (slideOffset > slidingLayout.getAnchorPoint() && swipeMenuListView.getChildCount() == 1 && isTapActionIsViewRecord) {
                    swipeMenuListView.setVisibility(View.GONE)
                    summaryFrameLayout.setVisibility(View.VISIBLE)
                    slidingLayout.setScrollableView(summaryFrameLayout)
                } else {
                    swipeMenuListView.setVisibility(View.VISIBLE)
                    summaryFrameLayout.setVisibility(View.GONE)
                    slidingLayout.setScrollableView(swipeMenuListView)
                }

                // Between collapsed and anchor, the hidden records-found bar follows the finger:
                // e.g. offset going from 0.30 to 0.25 gives +0.05, moving the bar down toward its
                // shown position.
                if (slideOffset < slidingLayout.getAnchorPoint() && slideOffset > 0) {
                    if (isRecordsFoundLayoutHided) changeTranslationYofSlidingLayout(previousSlideOffset - slideOffset)
                }
                previousSlideOffset = slideOffset
            }

            // Reacts to the panel settling: it fades the map header out when anchored, restores
            // markers and the records-found bar when collapsed or hidden, and records the previous
            // settled state for later checks.
            override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {
                slidingLayout.setTouchEnabled(true)
                if (newState == SlidingUpPanelLayout.PanelState.ANCHORED
                                || newState == SlidingUpPanelLayout.PanelState.BELOW_ANCHORED) {
                    // The header fades over 150 ms and only then becomes GONE, so it does not
                    // vanish abruptly.
                    val translationYAnimation = mapHeaderLayout.animate().alpha(0.0f).setDuration(150)
                    translationYAnimation.withEndAction { mapHeaderLayout.visibility = View.GONE }.start()
                    // Fits all markers only when the anchor was not caused by a records-bar tap or
                    // a marker tap, and the panel did not come down from EXPANDED.
                    if (!dragViewclicked && !markerClicked && slidingLayout.getPreviousSlideState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                        if (markerClicked.not()) showAllMarkersInScreen() else markerClicked = false
                    }
                    if (dragViewclicked) dragViewclicked = false
                } else {
                    mapHeaderLayout.visibility = View.VISIBLE
                    mapHeaderLayout.animate().alpha(1.0f).setDuration(150).start()
                }
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    revertSelectedMarker()
                    isRecordsFoundLayoutHided = false
                }
                setSlidingLayoutTouch()
                // Once hidden, the records-found bar is put back at full position, and a pending
                // search icon tap is completed by expanding the search bar.
                if (newState == SlidingUpPanelLayout.PanelState.HIDDEN) {
                    if (isRecordsFoundLayoutHided) {
                        recordsFoundLay.setVisibility(View.VISIBLE)
                        slidingAnimLayout.setTranslationY(0f)
                    }
                    if (callAfterHidden) {
                        expandLocSearchBar()
                    }
                }
                // DRAGGING is never stored, so getPreviousSlideState always holds the last settled
                // state.
                if (previousState != SlidingUpPanelLayout.PanelState.DRAGGING) {
                    slidingLayout.setPreviousSlideState(previousState)
                }

                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED && isRecordsFoundLayoutHided) {
                    recordsFoundLay.setVisibility(View.GONE)
                    slidingAnimLayout.setTranslationY(0f)
                }
            }
        })
        // Clears any selected marker and reloads with action ID 1004, which shows the
        // "Searching..." text while records load.
        searchThisAreaTextView.setOnClickListener{
            setSelectedMarkerAsNull()
            viewModel.requireReportFromLiveData().setRecInSpecificLocOFMap(false)
            setMapValuesAndReloadRecords(1004)
        }
        // Ignored while the search list covers the map or while a move to the current location is
        // still in progress.
        currentLocationLay.setOnClickListener {
            if (mapViewContainer.getVisibility() == View.VISIBLE && !disableCurrentLoc)
            {
                showPermissionDialogIfGeolocationEnabled(211, false)
            }
        }
        // With network, the field becomes focusable and takes focus, which opens the suggestion
        // list; it then stops being clickable so further taps go to text editing.
        locationText.setOnClickListener {
            if (ZCBaseUtil.isNetworkAvailable(mActivity)) {
                locationText.setFocusableInTouchMode(true)
                locationText.requestFocus()
                locationText.setClickable(false)
            } else {
                ZCToast.makeText(mActivity, mActivity.resources.getString(R.string.mapview_message_networkunavailable), Toast.LENGTH_SHORT).show()
            }
        }
         // Focus shows the suggestion list and makes the map INVISIBLE rather than GONE, so the
         // map keeps its layout size behind the list.
         locationText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                autoCompleteListLay.setVisibility(View.VISIBLE)
                mapViewContainer.setVisibility(View.INVISIBLE)
                val imm = mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(locationText, InputMethodManager.SHOW_IMPLICIT)
            } }
        locationText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // Text made only of whitespace counts as empty, e.g. "  " hides the clear button
                // and shows recent searches instead of suggestions.
                if (islocationTextvisible) {
                    if (editable.toString().trim { it <= ' ' }.length > 0) searchCancelLay.visibility = View.VISIBLE
                    else searchCancelLay.visibility = View.GONE
                }
                if (locationText.hasFocus()) {
                    if (autoCompleteListLay.visibility == View.GONE) {
                        autoCompleteListLay.visibility = View.VISIBLE
                        mapViewContainer.visibility = View.INVISIBLE
                    }
                    if (editable.toString().trim { it <= ' ' }.length > 0) {
                        listViewLocation.visibility = View.VISIBLE
                        historyAndSearchLayout.visibility = View.VISIBLE
                        listViewRecentSearches.visibility = View.GONE
                        recentSearchesText.visibility = View.GONE
                    } else {
                        listViewLocation.visibility = View.GONE
                        recentSearchesText.visibility = View.VISIBLE
                        // With no recent searches the "no recent search" message stays visible and
                        // the list container is hidden.
                        if (searchedAddressList.isEmpty()) {
                            listViewRecentSearches.visibility = View.GONE
                            recentSearchesText.setText(R.string.mapview_message_norecentsearch)
                            historyAndSearchLayout.visibility = View.GONE
                        } else {
                            historyAndSearchLayout.visibility = View.VISIBLE
                            recentSearchesText.setText(R.string.mapview_message_recentsearch)
                            listViewRecentSearches.visibility = View.VISIBLE
                        }
                    }

                    // Every edit re-filters the address suggestions with the full current text.
                    autoCompleteAdapter.getFilter().filter(editable.toString())
                    listViewLocation.setAdapter(autoCompleteAdapter)
                }
            }
        })
        searchCancelLay.setOnClickListener{
            locationText.setText("")
        }
        // Suggestions and recent searches share one handler because both lists hold
        // SearchedAddress items.
        val locationListClicked = AdapterView.OnItemClickListener { parent, _, position, _ -> showSelectedLocation(parent.getItemAtPosition(position) as SearchedAddress) }
        listViewLocation.setOnItemClickListener(locationListClicked)
        listViewRecentSearches.setOnItemClickListener(locationListClicked)
        autoCompleteListLay.setOnClickListener{
            hideKeyboard()
        }
        // Re-reads the recent searches file before showing the list, so addresses saved by
        // showSelectedLocation since the view was built appear.
        searchIconLay.setOnClickListener{
            recentSearchesText.visibility = View.VISIBLE
            listViewLocation.visibility = View.GONE
            if (searchedAddressFile.exists()) {
                searchedAddressList = ZCBaseUtil.parseForSearchedAddress(ZOHOCreator.readResponseFromFile(searchedAddressFile))
                recentSearchesAdapter.updateSearchedAddressList(searchedAddressList)
            }
            if (searchedAddressList.isEmpty()) {
                listViewRecentSearches.visibility = View.GONE
                recentSearchesText.setText(R.string.mapview_message_norecentsearch)
                historyAndSearchLayout.visibility = View.GONE
            } else {
                historyAndSearchLayout.visibility = View.VISIBLE
                recentSearchesText.setText(R.string.mapview_message_recentsearch)
                listViewRecentSearches.visibility = View.VISIBLE
            }
            // The search bar expands at once only if the panel is already hidden; otherwise the
            // panel is hidden and onPanelStateChanged finishes the job through callAfterHidden.
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                expandLocSearchBar()
            } else {
                callAfterHidden = true
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN)
            }
        }

        val mapTypeOptionsContainer = mapTypeLayout.findViewById<ViewGroup>(R.id.maptype_options_container)
        // Maps the tapped option to a type (100, 101 or 103); a tap on the current type, or a type
        // the subclass map refuses, changes nothing.
        val mapTypeOptionsClickListener = View.OnClickListener { view ->
            var mapTypeValue = viewModel.mapType

            val viewId = view.id
            if (viewId == R.id.maptype_option_basicview) {
                mapTypeValue = 100
            } else if (viewId == R.id.maptype_option_satelliteview) {
                mapTypeValue = 101
            } else if (viewId == R.id.maptype_option_terrainview) {
                mapTypeValue = 103
            }

            if (mapTypeValue != viewModel.mapType) {
                val isMapTypeSet = setMapType(mapTypeValue)
                // Only after the subclass applies the type is it stored in the view model and
                // saved as a user preference, and the option row's selection updated.
                if (isMapTypeSet) {
                    viewModel.mapType = mapTypeValue
                    ZCViewUtil.updateUserSpecificReportPreference(mActivity, "MapType", viewModel.mapType)
                    val childCount = mapTypeOptionsContainer.childCount
                    for (i in 0 until childCount) {
                        val childAt = mapTypeOptionsContainer.getChildAt(i)
                        childAt.isSelected = childAt.id == view.id
                    }
                    mapTypeLayout.transitionToStart()
                }
            }
        }
        // Marks the saved type's option as selected; an unknown type gives -1, so no option is
        // selected.
        val selectedMapViewId = getSelectedMapTypeViewId()
        val childCount = mapTypeOptionsContainer.childCount
        for (i in 0 until childCount) {
            val childAt = mapTypeOptionsContainer.getChildAt(i)
            childAt.setOnClickListener(mapTypeOptionsClickListener)
            // A fresh drawable is built per option so their selected states are independent.
            childAt.background = getMapTypeOptionsSelectorDrawable()
            childAt.isSelected = childAt.id == selectedMapViewId
        }

        mActivity.addOutsideTouchTarget(MapReportTouchTarget(mapTypeOptionsContainer, this))

        // The list helper asks for the action handler through this callback; the handler is kept
        // in reportActionHandler for summary loading and action results.
        val clientHelper = object : ListViewImplHelperForRecyclerView.ClientHelper {
            override fun provideActionHandler(report: ZCReport): ReportActionHandler {
                reportActionHandler = ReportActionHandler(mActivity, this@MapReportFragment, viewModel.zcComponent, report, this@MapReportFragment)
                return reportActionHandler!!
            }
        }
        listViewImplHelperForRecyclerView = ListViewImplHelperForRecyclerView(mActivity, this, viewLifecycleOwner, swipeMenuListView, listViewModelHelperImpl, clientHelper)

        // Observers are added before doInitialHandling so the first posted report value is
        // delivered to them.
        addObservers(view)
        doInitialHandling()
        initializeMap()

        fragmentContainerUIBuilderImpl?.let { impl ->
            view.parent.let { parent ->
                impl.onFragmentViewCreated(view, parent as? ViewGroup)
            }
        }

        // Requires a component here; onViewCreated only builds the container helper when one is
        // present.
        fragmentContainerUIBuilderImpl?.configureTitleView(viewModel.zcComponent!!.componentName)
    }

    /**
     * Menu items are delegated to the container builder and only built once a report, app and
     * component are all available.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val currentReport = viewModel.getReportFromLiveData()
        if (currentReport != null && viewModel.zcApp != null && viewModel.zcComponent != null) {
            fragmentContainerUIBuilderImpl?.onCreateOptionsMenu(menu, inflater, viewModel.zcApp!!, viewModel.zcComponent!!, currentReport, view!!, fragmentHelper)
        }
    }

    /**
     * In the activity container every item, and its action view if any, follows _menuEnableState.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (viewContainer.type == ZCComponentViewContainer.Type.DEFAULT_ACTIVITY_CONTAINER) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                item.isEnabled = _menuEnableState
                item.actionView?.isEnabled = _menuEnableState
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Picks the UI builder by container type: the activity builder for the default activity
     * container or when the IS_ACTIVITY_CONTAINER argument is true, the embed builder for the
     * embed container, otherwise null, in which case every builder call in this class is skipped.
     */
    protected open fun provideFragmentContainerImpl(): MapReportFragmentContainerUIBuilderHelper? {
        if (viewContainer.type == ZCComponentViewContainer.Type.DEFAULT_ACTIVITY_CONTAINER
                || arguments?.getBoolean("IS_ACTIVITY_CONTAINER", false) == true) {
            return MapReportActivityContainerUIBuilder(mActivity, this)
        }
        if (viewContainer.type == ZCComponentViewContainer.Type.DEFAULT_EMBED_CONTAINER) {
            return MapReportEmbedContainerUIBuilderImpl(mActivity, this, zcComponent!!)
        }
        return null
    }

    /**
     * Safe to read before onCreate because it checks whether the lateinit viewModel is initialized
     * and returns null otherwise.
     */
    protected val zcComponent: ZCComponent?
        get() = if (::viewModel.isInitialized) viewModel.zcComponent else null

    /**
     * Chooses the first load from the arguments: a report already fetched from cache is posted
     * directly, a report configured for the current location waits for a location fix, and
     * otherwise the view model loads from cache with the current network state. Without arguments
     * nothing is loaded here.
     */
    private fun doInitialHandling() {
        val bundle = arguments
        if (bundle != null) {
            val isFetchedFromCache = bundle.getBoolean("IS_FETCHED_VIEW_FROM_CACHE", false)
            val isCurrentLocationConfiguredForMapReport = bundle.getBoolean("IS_CURRENT_LOCATION_CONFIGURED_FOR_MAP_REPORT", false)
            val asyncProperties = asyncProperties(viewModel) {}
            if (isFetchedFromCache) {
                // Offline data already shown
                asyncProperties.actionID = 1003
            }

            if (isFetchedFromCache) {
                // Uses the passed report or the global current view; the 1003 action ID tells the
                // report observer that a network refresh is still needed.
                viewModel.reportLiveData.postValue(Resource.success(ReportBaseViewModel.ReportObjectHolder(reportToLoad ?: ZOHOCreator.currentView!!, false, false), asyncProperties))
            } else if (isCurrentLocationConfiguredForMapReport) {
                showPermissionDialogIfGeolocationEnabled(211, true)
            } else {
                viewModel.fetchReportFromCache(viewModel.zcComponent!!, ZCBaseUtil.isNetworkAvailable(mActivity), asyncProperties)
            }
        }
    }

    /**
     * Registers the view model observers on the view lifecycle so they stop when the view is
     * destroyed.
     */
    private fun addObservers(view: View) {
        val reportLiveObserver = Observer<Resource<ReportBaseViewModel.ReportObjectHolder<ZCReport>>> {
            // A network refresh is needed when the result came tagged 1003 or the holder says it
            // came from cache.
            val isNetworkRefreshNeeded: Boolean
            if (it.asyncProperties.actionID == 1003) {
                isNetworkRefreshNeeded = true
            } else {
                val holder = it.data
                isNetworkRefreshNeeded = holder?.isFetchedFromCache ?: false
            }
            if (it.status == ResourceStatus.SUCCESS) {
                // A loaded report is handed to the list helper together with
                // MapReportLoadedAction, which receives this fragment and the refresh flag.
                listViewImplHelperForRecyclerView?.updateReportAsync(it.data!!, MapReportLoadedAction(this, isNetworkRefreshNeeded))
            } else if (it.status == ResourceStatus.ERROR) {
                // 3300: location not set for the report
                if (it.zcException != null && it.zcException!!.type == 3300) {
                    // Clearing isCustomLocation makes later loads take their centre from the
                    // device location.
                    viewModel.zcComponent?.isCustomLocation = false
                    showPermissionDialogIfGeolocationEnabled(211, true)
                } else {
                    val zcException = it.zcException!!
                    val networkErrorLayout: RelativeLayout = view.findViewById(R.id.networkerrorlayout)
                    ZCBaseUtilKt.doDefaultHandlingForError(mActivity, view, zcException, networkErrorLayout, it.asyncProperties)
                    // The loaded state is dispatched as initial only for a failure that needs no
                    // further refresh and happens before the first fetch completed.
                    dispatchReportLoadedState(mActivity, null, it.zcException, (isNetworkRefreshNeeded.not() && viewModel.isInitialFetchCompleted.not()))
                    viewModel.isInitialFetchCompleted = isNetworkRefreshNeeded.not()
                }
            }
        }
        viewModel.reportLiveData.observe(viewLifecycleOwner, reportLiveObserver)

        // For each record update, the loading UI is switched first, and markers and list are
        // redrawn only for a success that carries records.
        viewModel.recordsUpdated.observerEvent(viewLifecycleOwner) {
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, it)
            val records = it.data
            handleRecordsRefreshUILogic(it)
            if (it.status == ResourceStatus.SUCCESS && records != null) {
                performActionsAfterRecordsUpdate()
            }
        }

        // Successful action results go to handleActionAfterExecutingZCAction with no network
        // refresh requested.
        viewModel.actionResultLiveData.observerEvent(viewLifecycleOwner) {
            ZCBaseUtilKt.doDefaultScreenHandlingForResource(mActivity, view, it)
            if (it.status == ResourceStatus.SUCCESS) {
                handleActionAfterExecutingZCAction(it.data!!, false, it.asyncProperties)
            }
        }
    }

    /**
     * Applies a newly loaded report: it collapses the panel, resets the search progress UI, copies
     * the component's location into the report when the component does not use a custom location,
     * styles the list by padding mode, prunes actions, sets up custom filters, then centres the
     * map and redraws records.
     */
    fun performOnReportUpdate() {
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
        searchCancelLay.visibility = View.GONE
        searchProgress.visibility = View.GONE
        searchCancelTxtView.visibility = View.VISIBLE
        doNotConsiderMapMovement = false
        val report = viewModel.requireReportFromLiveData()
        val component = viewModel.zcComponent
        if (component != null && !component.isCustomLocation) {
            report.latitude = component.latitude
            report.longitude = component.longitude
        }
        zcRecords = report.records
        // Padded reports get card-style backgrounds without the header divider; others get the
        // list background with the divider.
        if (report.isPadding) {
            recordListHeaderDividerView.visibility = View.GONE
            val lightModeColor = ContextCompat.getColor(mActivity, R.color.map_report_recordlisting_cardview_bgcolor)
            val darkModeColor = ContextCompat.getColor(mActivity, R.color.five_percent_white)
            recordsListLayout.background = ZCBaseUtilKt.getColorDrawableWithDarkModeSupportUsingColorInt(lightModeColor, darkModeColor)
        } else {
            recordListHeaderDividerView.visibility = View.VISIBLE
            val background = ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(
                    mActivity,
                    R.color.map_report_bottom_records_container_bg_for_list_type,
                    R.color.five_percent_white
            )
            recordsListLayout.background = background
        }
        filterUnSupportedNavigationActions(report)

        if (report.customFilters.isNullOrEmpty()) {
            fragmentContainerUIBuilderImpl?.removeCustomFilterView(report)
        } else {
            // Picking a custom filter stores it on the report and reloads records with the same
            // map bounds.
            fragmentContainerUIBuilderImpl?.setCustomFilterView(report) { customFilter ->
                report.selectedCustomFilter = customFilter
                initiateRecordsRefresh()
            }
        }
        loadMapNew()
        performActionsAfterRecordsUpdate()
    }

    /**
     * While loading the panel is hidden; on any other status it collapses. Action 1005 toggles the
     * spinner in the clear-button slot, 1004 toggles the "Searching..." text on the search-area
     * button.
     */
    private fun handleRecordsRefreshUILogic(recordsResource: Resource<List<ZCRecord>>) {
        val asyncProperties = recordsResource.asyncProperties
        // 1005: show pointers in map, 1004: search this area
        if (recordsResource.status == ResourceStatus.LOADING) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN)
            if (asyncProperties.actionID == 1005) {
                searchCancelLay.visibility = View.VISIBLE
                searchProgress.visibility = View.VISIBLE
                searchCancelTxtView.visibility = View.GONE
            } else if (asyncProperties.actionID == 1004) {
                searchingTextAnim()
            }
        } else {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
            if (asyncProperties.actionID == 1005) {
                searchCancelLay.visibility = View.GONE
                searchProgress.visibility = View.GONE
                searchCancelTxtView.visibility = View.VISIBLE
            } else if (asyncProperties.actionID == 1004) {
                searchingFadeOutAnim()
            }
        }
    }

    /**
     * Redraws everything that depends on the records. Old markers are removed before new ones are
     * added, and zcRecords is refreshed before the adapter, count text, panel height and touch
     * state read it.
     */
    private fun performActionsAfterRecordsUpdate() {
        val report = viewModel.requireReportFromLiveData()
        removeMarkers()
        zcRecords = ZCViewUtil.getRecords(report)
        addMarkers()
        updateAdapter(zcRecords)
        setRecordsFoundText()
        showRecordsAfterFetch()
        setSlidingLayoutTouch()
        loadSummaryIfRequired()
        mActivity.invalidateOptionsMenu()
    }

    protected open fun showPointersClickedAction() {
        setMapValuesAndReloadRecords()
    }

    /**
     * Sends the current visible centre and radius to the view model and reloads; the default
     * action ID 1005 shows the search spinner.
     */
    private fun setMapValuesAndReloadRecords(actionId: Int = 1005) {
        val properties = asyncProperties(viewModel) { actionID = actionId }
        viewModel.setMapValuesAndReload(radius, mapLatitude, mapLongitude, properties)
    }


    abstract fun getMapView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    abstract fun setMapListeners()
    abstract val mapLatitude: Double
    abstract val mapLongitude: Double
    abstract val radius: Double
    abstract fun plotLocationOnMap(latitude: Double, longitude: Double, isAnimationRequired: Boolean)
    abstract fun revertMarkerIcon()
    abstract fun showAllMarkersInScreen()

    private fun initiateRecordsRefresh() {
        val properties = asyncProperties(viewModel) {}
        viewModel.reloadRecords(properties)
    }

    abstract fun addMarkers()

    abstract fun removeMarkers()

    /**
     * Turns the component's map radius into a zoom level: e.g. "5" kilometres is 5000 m, giving 16
     * - log2(10) + 1, about 13.68. The camera then moves to the component's location over 1500 ms
     * before the map listeners are attached.
     */
    private fun loadMapNew() {
        val component = viewModel.zcComponent!!
        // Distance unit 1 is miles
        val zoom = if (component.distanceUnit == 1) getZoomLevel(convertMilesToMeters(component.mapRadius))
        else getZoomLevel(convertKmsToMeters(component.mapRadius))

        if (component.isCustomLocation.not()) {
            plotLocationOnMap(component.latitude, component.longitude, true)
        }
        animateCameraToPosition(component.latitude, component.longitude, zoom.toDouble(), 1500)
        setMapListeners()
    }

    /**
     * Centres the map and, when no report is loaded yet, fetches one from cache after 1500 ms, the
     * same length as the camera animation.
     */
    fun loadMap() {
        loadMapNew()
        val component = viewModel.zcComponent!!
        if (viewModel.getReportFromLiveData() == null) {
            Handler().postDelayed({
                val properties = asyncProperties(viewModel) {}
                viewModel.fetchReportFromCache(component, ZCBaseUtil.isNetworkAvailable(mActivity), properties)
            }, 1500)
        }
    }

    /**
     * Handles a picked address: it saves it to recent searches, collapses the bar, hides the list
     * and keyboard, shows the map, and when a report is loaded moves the camera there and reloads
     * records around that point. The field text becomes the display address in every case.
     */
    private fun showSelectedLocation(address: SearchedAddress) {
        ZCBaseUtil.updateRecentSearchedAddressesInMapView(address.getJSONValueOfAddress(), 10)
        searchThisAreaVisibility = View.GONE
        animateLocationSearchBar(true)
        hideKeyboard()
        autoCompleteListLay.visibility = View.GONE
        mapViewContainer.visibility = View.VISIBLE
        locationText.setFocusable(false)
        locationText.setClickable(true)
        locationText.clearFocus()
        // The camera move that follows is programmatic, so the idle event after it must not reveal
        // "search this area".
        doNotConsiderMapMovement = true
        val currentReport = viewModel.getReportFromLiveData()
        if (currentReport != null) {
            viewModel.setMapValues(radius, address.getLat(), address.getLon())
            animateCameraToPosition(address.getLat(), address.getLon(), -1.0, 1500)
            initiateRecordsRefresh()
        }
        locationText.setText(address.getDisplayAddress())
    }

    /**
     * Slides slidingAnimLayout by the records-found bar's height over 300 ms: up to hide it, down
     * from -height to 0 to show it. Calls that match the current state return at once, and the
     * hidden flag changes only when the animation ends.
     */
    private fun objectAnimateRecordsFoundLayout(show: Boolean) {
        if (recordsCountLayoutheight == 0) {
            recordsCountLayoutheight = recordsFoundLay.getHeight()
        }
        if (show) {
            if (!isRecordsFoundLayoutHided) return
            val objectAnimator = ObjectAnimator.ofFloat(slidingAnimLayout, "translationY",
                    -(recordsCountLayoutheight.toFloat()), 0f)
            val animatorSet = AnimatorSet()
            animatorSet.play(objectAnimator)
            animatorSet.setDuration(300)
            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    recordsFoundLay.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    isRecordsFoundLayoutHided = false
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            objectAnimator.start()
            animatorSet.start()
        } else {
            if (isRecordsFoundLayoutHided) return
            val objectAnimator = ObjectAnimator.ofFloat(slidingAnimLayout, "translationY", 0f,
                    -(recordsCountLayoutheight.toFloat()))
            val animatorSet = AnimatorSet()
            animatorSet.play(objectAnimator)
            animatorSet.setDuration(300)
            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    isRecordsFoundLayoutHided = true
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            objectAnimator.start()
            animatorSet.start()
        }
    }

    open fun changeRecordsFoundLayoutVisibility(show: Boolean) {
        objectAnimateRecordsFoundLayout(show)
    }

    /**
     * Returns the option view ID for the stored map type, or -1 when the type is none of the three
     * known values.
     */
    private fun getSelectedMapTypeViewId(): Int {
        return when (viewModel.mapType) {
            100 -> R.id.maptype_option_basicview
            101 -> R.id.maptype_option_satelliteview
            103 -> R.id.maptype_option_terrainview
            else -> -1
        }
    }

    /**
     * Selected options get the theme text colour at alpha 30 of 255 behind a square ripple;
     * unselected options show only the ripple.
     */
    private fun getMapTypeOptionsSelectorDrawable(): Drawable {
        val themeTextColor = ZCBaseUtilKt.getThemeTextColor(mActivity)
        val backgroundDrawable: GradientDrawable = ZCBaseUtilKt.getGradientDrawable(themeTextColor, 0, 0)
        backgroundDrawable.setAlpha(30)
        val stateListDrawable = StateListDrawable()
        stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), backgroundDrawable)
        return ZCBaseUtilKt.getRoundedSelector(mActivity.getResources().getColor(com.zoho.creator.ui.report.base.R.color.black_ripple_color), 0, stateListDrawable)
    }

    /**
     * Moves the records-found bar by the pixel height of an offset change, clamped between
     * -recordsCountLayoutheight and 0. E.g. with height 60, translation -50 and a change of -18
     * px, the result -68 is clamped to -60.
     */
    private fun changeTranslationYofSlidingLayout(translationValue: Float) {
        recordsFoundLay.setVisibility(View.VISIBLE)
        var translationY = slidingAnimLayout.getTranslationY() + getHeightFromOffset(translationValue)
        if (translationY > 0) {
            translationY = 0f
        }
        if (translationY < -recordsCountLayoutheight) {
            translationY = (-recordsCountLayoutheight).toFloat()
        }
        if (translationY <= 0) {
            slidingAnimLayout.setTranslationY(translationY)
        }
    }

    /**
     * Converts a panel offset fraction to pixels using the map container's bottom: e.g. 0.05 of
     * 1800 is 90 px.
     */
    private fun getHeightFromOffset(offset: Float): Float {
        return mapViewContainer.getBottom() * offset
    }

    /**
     * Dragging is disabled only when the panel is collapsed and the record list exists but is
     * empty; a null list leaves dragging enabled.
     */
    private fun setSlidingLayoutTouch() {
        slidingLayout.setTouchEnabled(true)
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            if (zcRecords != null && zcRecords!!.size == 0) {
                slidingLayout.setTouchEnabled(false)
            }
        }
    }

    /**
     * Clears callAfterHidden so later HIDDEN states do not expand the bar again; the focus request
     * is delayed 100 ms to run after the expand animation has begun.
     */
    private fun expandLocSearchBar() {
        callAfterHidden = false
        animateLocationSearchBar(false)
        if (!locationText.hasFocus()) {
            locationText.setFocusableInTouchMode(true)
            locationText.postDelayed({
                locationText.requestFocus()
                locationText.setClickable(false)
                autoCompleteListLay.visibility = View.VISIBLE
                mapViewContainer.visibility = View.INVISIBLE
            }, 100)
        }
    }

    /**
     * Ends the "Searching..." state by fading the button out over 300 ms, then hiding it and
     * restoring its label for the next pan.
     */
    private fun searchingFadeOutAnim() {
        if (searchThisArea.getVisibility() == View.VISIBLE) {

            val animation1: Animation = AlphaAnimation(1.0f, 0.0f)
            animation1.setInterpolator(AccelerateInterpolator())
            animation1.setDuration(300)
            animation1.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    searchThisArea.visibility = View.GONE
                    searchThisAreaTextView.setText(R.string.mapview_message_searchthisarea)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            searchThisArea.startAnimation(animation1)
        }
    }

    /**
     * Collapses the search bar to the width of its search icon or expands it to the header's full
     * width over 300 ms, skipping either move when the bar already has that width. The side
     * buttons and the "search this area" button are hidden while expanded and restored on
     * collapse.
     */
    protected open fun animateLocationSearchBar(collapse: Boolean) {
        if (locationSearchLayoutWidth == 0) {
            locationSearchLayoutWidth = mapHeaderLayout.getWidth()
        }

        var anim: Animation
        if (collapse) {
            if (searchIconLay.getWidth() != locationSearchLayout.getWidth()) {
                islocationTextvisible = false
                if (searchCancelLay.getVisibility() == View.VISIBLE) searchCancelLay.visibility = View.GONE
                currentLocationLay.setVisibility(View.VISIBLE)
                mapTypeLayout.setVisibility(View.VISIBLE)
                searchIconImg.setTextColor(ZCBaseUtilKt.getThemeTextColor(mActivity))

                // The saved visibility of "search this area" is restored as the collapse starts,
                // and the typed text is cleared once it ends.
                anim = ResizeWidthAnimation(locationSearchLayout, searchIconLay.getWidth())
                anim.setDuration(300)
                locationSearchLayout.startAnimation(anim)
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        searchThisArea.setVisibility(searchThisAreaVisibility)
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        locationText.setText("")
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }
        } else {
            if (locationSearchLayoutWidth != locationSearchLayout.getWidth()) {
                islocationTextvisible = true
                currentLocationLay.setVisibility(View.GONE)
                mapTypeLayout.setVisibility(View.GONE)
                // The clear button reappears on expand only when the field still holds text.
                if (searchCancelLay.getVisibility() == View.GONE && locationText.getText()!!.length > 0) searchCancelLay.visibility = View.VISIBLE
                searchIconImg.setTextColor(
                        ContextCompat.getColor(mActivity, R.color.map_report_location_search_close_icon_color)
                )

                anim = ResizeWidthAnimation(locationSearchLayout, locationSearchLayoutWidth)
                anim.setDuration(300)
                locationSearchLayout.startAnimation(anim)
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        // The button's visibility is saved before hiding so collapsing the bar can
                        // restore it.
                        searchThisAreaVisibility = searchThisArea.getVisibility()
                        searchThisArea.visibility = View.INVISIBLE
                    }

                    override fun onAnimationEnd(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }
        }
    }
    abstract fun animateCameraToPosition(latitude: Double, longitude: Double, zoom: Double, duration: Int)
    abstract fun getZoomForSelectedMarker(): Float
    abstract fun getMarkersSize(): Int
    /**
     * A tap on the map clears the selected marker and lowers an anchored panel to collapsed.
     */
    protected open fun mapClickAction() {
        revertSelectedMarker()
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED ||
                slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.BELOW_ANCHORED) slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
    }

    /**
     * Only when a marker is selected: restores its icon, leaves specific-location mode and lists
     * all the report's records again with an updated count.
     */
    protected open fun revertSelectedMarker() {
        if (selectedMarkerLoc != null) {
            val report = viewModel.requireReportFromLiveData()
            revertMarkerIcon()
            report.setRecInSpecificLocOFMap(false)
            setSelectedMarkerAsNull()
            zcRecords = ZCViewUtil.getRecords(report)
            updateAdapter(zcRecords)
            setRecordsFoundText()
        }
    }

    /**
     * Fades the button's text out in 100 ms, swaps it to "Searching..." and fades it back in over
     * 200 ms; searchingFadeOutAnim restores the label.
     */
    private fun searchingTextAnim() {
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.setDuration(100)
        val anim1 = AlphaAnimation(0.0f, 1.0f)
        anim1.setDuration(200)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                searchThisAreaTextView.text = mActivity.resources.getString(R.string.mapview_message_searching) + "..."
                searchThisAreaTextView.startAnimation(anim1)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        searchThisAreaTextView.startAnimation(anim)
    }

    /**
     * True only when the report's quick-view tap action has at least one action and the first is
     * RECORD_SUMMARY.
     */
    private val isTapActionIsViewRecord: Boolean
        get() {
            val currentReport = viewModel.getReportFromLiveData()
            if (currentReport != null) {
                val tapAction = currentReport.quickViewOnTapRecordAction
                if (tapAction != null && tapAction.actions.size > 0) {
                    val action = tapAction.actions[0]
                    if (action.type == ZCActionType.RECORD_SUMMARY) {
                        return true
                    }
                }
            }
            return false
        }

    /**
     * Hides the soft keyboard using the focused view's window token; with no focused view it does
     * nothing.
     */
    protected open fun hideKeyboard() {
        val view = mActivity.currentFocus
        if (view != null) {
            val inputMethodManager = mActivity.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Builds the count text from the report's records and the number of markers. Without a
     * selected marker: 1 record is singular, equal counts give the plain count, and e.g. 5 records
     * on 1 marker or 5 on 3 markers name the locations too. With a selected marker only the
     * singular or plural "in this location" text is used.
     */
    protected open fun setRecordsFoundText() {
        val currentReport = viewModel.getReportFromLiveData()
        val records = currentReport?.records

        records?.let {
            val markersSize = getMarkersSize()
            var recordsSize = it.size
            if (recordsSize == 0) {
                recordsFoundTextView.setText(mActivity.resources.getString(R.string.mapview_message_noresults))
            } else if (selectedMarkerLoc == null) {
                if (recordsSize == 1) {
                    recordsFoundTextView.setText(mActivity.resources.getString(R.string.mapview_message_resultfound, "" + recordsSize as Any?))
                } else if (markersSize == recordsSize) {
                    recordsFoundTextView.setText(mActivity.resources.getString(R.string.mapview_message_results, "" + recordsSize as Any?))
                } else if (markersSize == 1) {
                    recordsFoundTextView.setText(mActivity.resources.getString(R.string.mapview_message_resultsfoundinlocation, "" + recordsSize as Any?, "" + markersSize as Any?))
                } else {
                    recordsFoundTextView.setText(mActivity.resources.getString(R.string.mapview_message_resultsfoundinlocations, "" + recordsSize as Any?, "" + markersSize as Any?))
                }
            } else {
                if (recordsSize == 1) {
                    recordsFoundTextView.setText(mActivity.resources.getString(R.string.mapview_message_resultfoundinthislocation, "" + recordsSize as Any?))
                } else {
                    recordsFoundTextView.setText(mActivity.resources.getString(R.string.mapview_message_resultsfoundinthislocation, "" + recordsSize as Any?))
                }
            }
        }
    }

    /**
     * Sizes the panel from one measured row: the first row is bound off-screen and measured
     * unconstrained, then scaled to 2.5 rows for more than two records or 2 rows for two. E.g. a
     * 100 px row and 3 records gives 250 px.
     */
    private fun showRecordsAfterFetch() {
        zcRecords?.let {
            if (it.size != 0) {
                val adapter = listViewImplHelperForRecyclerView!!.getAdapter()!!
                val itemViewType = adapter.getItemViewType(0)
                val viewHolder = adapter.onCreateViewHolder(swipeMenuListView, itemViewType)
                adapter.onBindViewHolder(viewHolder, 0)
                viewHolder.itemView.measure(0, 0)
                var slideLayoutHeight = viewHolder.itemView.measuredHeight
                if (zcRecords!!.size > 2) {
                    slideLayoutHeight = (2.5 * slideLayoutHeight).toInt()
                } else if (zcRecords!!.size == 2) {
                    slideLayoutHeight = slideLayoutHeight * 2
                }
                val anchorHeight: Int
                // In the activity container the panel is capped by the map height minus screen
                // width and panel height: e.g. 1800 - 1080 - 120 = 600, so the anchor point
                // becomes 600 / (1800 - 120), about 0.36.
                if (viewContainer.type == ZCComponentViewContainer.Type.DEFAULT_ACTIVITY_CONTAINER) {
                    val maxHeight = mapViewContainer.bottom - screenWidth - slidingLayout.getPanelHeight()
                    if (slideLayoutHeight > maxHeight) {
                        slideLayoutHeight = maxHeight
                    }
                    anchorHeight = maxHeight
                } else {
                    slideLayoutHeight = viewHolder.itemView.measuredHeight + slidingLayout.getPanelHeight()
                    anchorHeight = slideLayoutHeight
                }
                slidingLayout.setParallaxOffset(mapViewContainer.bottom / 2 + slidingLayout.getPanelHeight() * 2)
                slidingLayout.moveSlideUpLayout(mapViewContainer.bottom, slideLayoutHeight)
                slidingLayout.setAnchorPoint(anchorHeight.toFloat() / (mapViewContainer.bottom - slidingLayout.getPanelHeight()))
            }
        }
    }

    /**
     * With exactly one record and a summary tap action, the record's detail view is placed in the
     * summary frame; commitAllowingStateLoss lets this run from delayed callbacks after state has
     * been saved.
     */
    private fun loadSummaryIfRequired() {
        zcRecords?.let {
            if (it.size == 1) {
                if (isTapActionIsViewRecord) {
                    val currentReport = viewModel.requireReportFromLiveData()
                    val currentRecord = it[0]
                    val layoutBuilderHelper: LayoutBuilderHelper = LayoutBuilderHelper(mActivity, this)
                    val fragment = DetailViewFragment(viewModel, currentReport, null, currentRecord, reportActionHandler!!, layoutBuilderHelper)
                    val transaction = mActivity.supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.summary_fragment_layout, fragment)
                    transaction.commitAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Refreshes the report from the network while the cached copy is shown: the refresh bar
     * appears while loading, and the result is pushed into reportLiveData so the report observer
     * applies it. The observer is bound to the fragment's lifecycle, not the view's.
     */
    fun initiateBackgroundRefresh() {
        viewModel.zcComponent!!
        viewModel.updatedReport.observerEvent(this@MapReportFragment) {
            val properties = asyncProperties(viewModel) {}
            when (it.status) {
                ResourceStatus.LOADING -> this@MapReportFragment.cacheRefreshView.visibility = View.VISIBLE;
                ResourceStatus.SUCCESS -> {
                    if (this@MapReportFragment.activity != null) {
                        val updatedReport = it.data
                        ZCViewUtil.dismissRefreshBar(mActivity, cacheRefreshView)
                        // The new report is applied only while the fragment is still added, and
                        // other report observers are notified of it.
                        if (updatedReport != null && this@MapReportFragment.isAdded) {
                            viewModel.reportLiveData.value = Resource.success(ReportBaseViewModel.ReportObjectHolder(updatedReport, false, false), properties)
                            ZCViewUtil.notifyReportUpdateObservers(updatedReport)
                        }
                    }
                }
                ResourceStatus.ERROR -> {
                    ZCViewUtil.dismissRefreshBar(mActivity, cacheRefreshView)
                    viewModel.reportLiveData.value = Resource.failure(it.zcException!!, properties)
                }
            }
        }
        viewModel.executeReportFetchTask()
    }

    /**
     * Rebinds the list after zcRecords changes; an empty or null list collapses the panel. The
     * summary check is repeated 400 ms later on the main thread's handler.
     */
    protected open fun updateAdapter(records: List<ZCRecord>?) {
        listViewImplHelperForRecyclerView?.let { helper ->
            helper.updateRecordsInAdapter()
            val adapter = helper.getAdapter()
            adapter?.notifyDataSetChanged()
            if (records.isNullOrEmpty()) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
            }
            val mHandler = Handler()
            mHandler.postDelayed({ loadSummaryIfRequired() }, 400)
        }
    }

    /**
     * Consumes the one-shot programmatic-move flag; any other camera idle, i.e. a user pan, shows
     * "search this area".
     */
    protected open fun cameraIdleListenerAction() {
        if (doNotConsiderMapMovement) {
            doNotConsiderMapMovement = false
        } else {
            searchThisArea.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Centres on the first record of the tapped marker, stores its position on the report and
     * switches the report into specific-location mode before re-reading records, then anchors the
     * panel and slides the records-found bar away.
     */
    protected open fun markerClickAction(recordList: List<ZCRecord>?) {
        val report = viewModel.getReportFromLiveData()
        if (report != null) {
            if (recordList != null && recordList.isNotEmpty()) {
                val record = recordList[0]
                doNotConsiderMapMovement = true
                animateCameraToPosition(record.latitude, record.getLongitude()!!, getZoomForSelectedMarker().toDouble(), 500)
                report.latitude = record.latitude
                report.longitude = record.getLongitude()!!
                report.setRecInSpecificLocOFMap(true)
                zcRecords = ZCViewUtil.getRecords(report)
                updateAdapter(zcRecords)
                setRecordsFoundText()
                if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.ANCHORED) slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED)
                changeRecordsFoundLayoutVisibility(false)
            }
        }
    }
    abstract fun setSelectedMarkerAsNull()
    override fun executeReportActionAsync(action: ZCAction) {
        val properties = asyncProperties(viewModel) {}
        viewModel.executeAction(action, properties, ZCBaseUtil.isNetworkAvailable(mActivity))
    }
    abstract fun setMapType(mapType: Int): Boolean
    abstract fun initializeMap()
    /**
     * Runs an action on chosen records; the current network state is passed so the view model can
     * choose how to run it.
     */
    override fun executeReportActionAsync(action: ZCAction, records: List<ZCRecord>) {
        val properties = asyncProperties(viewModel) {}
        viewModel.executeAction(action, records, properties, ZCBaseUtil.isNetworkAvailable(mActivity))
    }
    /**
     * Map reports offer no bulk selection; any call throws.
     */
    override fun showOptionForBulkSelection(action: ZCAction) {
        throw UnsupportedOperationException("Bulk Action is not supported for Map Report")
    }
    override fun getListViewModelHelperClass(): String = ListViewModelImplForMapReport::class.qualifiedName!!
    /**
     * Requests location and then current-location updates. On load the fragment container may take
     * over the request, in which case this returns; otherwise a permission check that already
     * passes calls the grant callback directly. The location listener is created once and reused.
     */
    private fun showPermissionDialogIfGeolocationEnabled(requestCodeForApp: Int, isActionOnLoad: Boolean) {
        val permissionCallback = object : AppPermissionRequestCallback {
            override fun onPermissionGranted() {
                if (locationListenerInterface == null) initializeLocationListener()
                mLocation = fragmentContainer?.requestLocationUpdates(locationListenerInterface!!, isActionOnLoad)
            }

            override fun onPermissionRequestDenied() {
            }
        }
        // 102: location access permission request
        if (isActionOnLoad) {
            val request = fragmentContainer?.interceptAppPermissionRequest(
                102,
                requestCodeForApp,
                permissionCallback);
            if (request == true) {
                return
            }
        }
        if (AppPermissionsUtil.checkAppPermission(mActivity, this, 102, requestCodeForApp, true, false, null, permissionCallback)) {
            permissionCallback.onPermissionGranted()
        }
    }

    /**
     * Moves to a location fix: shows the spinner, plots the point, zooms to 13 over 1000 ms, then
     * after 1000 ms reloads records around the new centre with action 1005 and re-enables the
     * current-location button. A null location does nothing.
     */
    open fun goToCurrentLocation(location: Location?) {
        location?.let {
            searchThisArea.setVisibility(View.GONE)
            doNotConsiderMapMovement = true
            disableCurrentLoc = true
            searchCancelLay.visibility = View.VISIBLE
            searchProgress.visibility = View.VISIBLE
            searchCancelTxtView.visibility = View.GONE
            plotLocationOnMap(it.latitude, it.longitude, true)
            animateCameraToPosition(it.latitude, it.longitude, 13.0, 1000)
            Handler().postDelayed({
                showPointersClickedAction()
                disableCurrentLoc = false
            }, 1000)
        }
    }

    /**
     * The listener handles a single fix: on the first location it detaches itself and moves the
     * map. Failures and stops detach it, and lost availability offers a retry dialog.
     */
    private fun initializeLocationListener() {
        locationListenerInterface = object : MCLocation.MCLocationListener {
            override fun onLocationChanged(location: Location?) {
                if (mLocation != null) {
                    mLocation?.removeLocationListener(this)
                    if (location != null) {
                        goToCurrentLocation(location)
                    }
                }
            }

            override fun onLocationRequestStart() {}
            override fun onGPSEnableRequestCanceled() {
                mLocation?.removeLocationListener(this)
            }

            override fun onStopLocationUpdates() {
                removeListener()
                mActivity.destroyMCLocation(false)
            }

            override fun onConnectionFailed() {
                removeListener()
                mActivity.destroyMCLocation(false)
            }

            override fun onMockLocationEnabled() {
                removeListener()
                MCLocation.showAlertDialogForDisablingMockLocation(mActivity, -1)
            }

            override fun onLocationUnAvailable() {
                val alertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(mActivity, "",
                        mActivity.getString(R.string.mapview_message_retrylocationupdates), mActivity.getString(R.string.ui_label_tryagain))
                val buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                buttonPositive.setOnClickListener {
                    mLocation?.startLocationUpdates(this, false)
                    alertDialog.dismiss()
                }
                val buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                buttonNegative.setOnClickListener {
                    removeListener()
                    alertDialog.dismiss()
                }
            }

            private fun removeListener() {
                mLocation?.removeLocationListener(this)
            }
        }
    }

    /**
     * Results go first to the fragment container, then to script action handling; only unclaimed
     * request codes reach the switch below.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        fragmentContainer?.let {
            if (it.interceptOnActivityResult(requestCode, resultCode, data)) {
                return
            }
        }

        if (ZCReportUIUtil.handleScriptActionsInReport(mActivity, this, requestCode, resultCode,
                        data, viewModel)) {
            return
        }

        when (requestCode) {
            10 -> {
                if (resultCode == Activity.RESULT_OK) {
                    onReportDataChangeActionCompleted()
                    performActionsAfterRecordsUpdate()
                }
            }
            13 -> {
                if (resultCode == Activity.RESULT_OK) initiateRecordsRefresh()
            }
            // These codes restore the global application, component and view from this fragment,
            // then reload unless the opened URL was cancelled, whatever the result code.
            21, 25 -> {
                ZOHOCreator.currentApplication = viewModel.zcApp
                ZOHOCreator.currentComponent = viewModel.zcComponent
                ZOHOCreator.currentView = viewModel.requireReportFromLiveData()
                val isOpenUrlCanceled = data?.getBooleanExtra("isCancelledOpenUrl", false) ?: false
                if (!isOpenUrlCanceled) {
                    onReportDataChangeActionCompleted()
                    setMapValuesAndReloadRecords()
                }
            }
            15, 16, 54, 55 -> {
                if (resultCode == Activity.RESULT_OK) {
                    onReportDataChangeActionCompleted()
                    setMapValuesAndReloadRecords()
                }
            }
        }
    }

    private fun enableActions() {
        _menuEnableState = true
        mActivity.invalidateOptionsMenu()
    }

    /**
     * Lets the action handler consume the result first; otherwise the shared response handling
     * runs, with a selected-record count only when more than one record was involved, e.g. 1
     * record gives 0 and 3 records give 3.
     */
    private fun handleActionAfterExecutingZCAction(actionUIHolder: ListReportZCActionUIHolder, isNetworkRefreshNeeded: Boolean, asyncProperties: AsyncProperties) {
        if (reportActionHandler!!.handleReportActionResult(actionUIHolder)) {
            return
        }
        val reportFromLiveData = viewModel.getReportFromLiveData()!!
        var selectedRecordsCount: Int = 0
        if (actionUIHolder.recordIds.size > 1) {
            selectedRecordsCount = actionUIHolder.recordIds.size
        }
        ZCReportUIUtil.handleActionResponse(mActivity, this@MapReportFragment, reportFromLiveData, actionUIHolder.action.type, selectedRecordsCount,
                actionUIHolder.actionResult!!, object : ZCReportUIUtil.HandleActionHandlingCallback {
            override fun beforeExecutingOpenUrl() {}
            // With showLoading the menu is re-enabled; otherwise a data change is announced and,
            // unless a URL was opened, records are refetched through the view model (action 1000)
            // or replaced with the refreshed ones and redrawn.
            override fun onSuccessBtnClick(showLoading: Boolean, isOpenUrlExecuted: Boolean) {
                if (showLoading) {
                    enableActions()
                } else {
                    onReportDataChangeActionCompleted()
                    if (isOpenUrlExecuted) return
                    if (isNetworkRefreshNeeded) {
                        asyncProperties.actionID = 1000
                        asyncProperties.dismissLoading = true
                        viewModel.onReportActionsExecuted(asyncProperties)
                    } else {
                        if (actionUIHolder.refreshedRecords != null) {
                            viewModel.clearRecords()
                            reportFromLiveData.addRecords(actionUIHolder.refreshedRecords!!)
                        }
                        performActionsAfterRecordsUpdate()
                    }
                }
            }

            override fun isFromHtmlView(): Boolean {
                return false
            }
        })
    }

    /**
     * Takes custom properties from the container builder when it returns
     * MapReportCustomProperties; otherwise builds a default set for the activity.
     */
    open fun getCustomProperties(properties: ReportProperties?): MapReportCustomProperties {
        return fragmentContainerUIBuilderImpl?.getReportCustomProperties(reportProperties) as? MapReportCustomProperties
                ?: MapReportCustomProperties(mActivity)
    }

    override fun getFragmentView(): View? {
        return null
    }

    protected open fun onReportDataChangeActionCompleted() {
        viewModel.getReportFromLiveData()?.let {
            dispatchReportDataChangeActionEvent(mActivity, it)
        }
    }

    /**
     * Back first lowers an open panel, then closes the address search and returns to the map; only
     * when neither applies does the base class handle it.
     */
    override fun interceptBackPressed(): Boolean {
        if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED && slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
            return true
        }
        if (autoCompleteListLay.getVisibility() == View.VISIBLE) {
            if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
            }
            hideKeyboard()
            locationText.setFocusable(false)
            locationText.setClickable(true)
            locationText.clearFocus()
            autoCompleteListLay.visibility = View.GONE
            mapViewContainer.visibility = View.VISIBLE
            animateLocationSearchBar(true)
            return true
        }
        return super.interceptBackPressed()
    }

    override fun reloadComponent() {
        setMapValuesAndReloadRecords()
    }

    /**
     * Adds the URLs to the component, reloads the records with the current map bounds, and always
     * reports the refresh as handled.
     */
    override fun handleScriptRefresh(openUrlList: List<ZCOpenUrl>?): Boolean {
        viewModel.zcComponent?.addOpenUrlList(openUrlList)
        reloadComponent()
        return true
    }

    /**
     * Forwards menu action taps to the action handler; before the handler exists, taps do nothing.
     */
    private inner class MapReportFragmentHelperImpl : ReportFragmentHelper {
        override fun onClickForActionExecution(zcAction: ZCAction) {
            reportActionHandler?.executeAction(zcAction)
        }
    }

    companion object {
        /**
         * Parses the radius string as kilometres: "2" gives 2000.0 m; a non-numeric string throws
         * NumberFormatException.
         */
        fun convertKmsToMeters(radiusKm: String): Double {
            return 1000 * radiusKm.toDouble()
        }

        /**
         * Parses the radius string as miles at 1609.344 m each: "2" gives 3218.688 m.
         */
        fun convertMilesToMeters(radiusKms: String): Double {
            return 1609.344 * radiusKms.toDouble()
        }

        /**
         * A zoom of 17 fits a 500 m radius and each doubling of the radius lowers it by one:
         * 3218.688 m gives 16 - log2(6.437) + 1, about 14.31.
         */
        fun getZoomLevel(radiusInMeters: Double): Float {
            return (16 - Math.log(radiusInMeters / 500) / Math.log(2.0)).toFloat() + 1
        }
        /**
         * Haversine great-circle distance in kilometres: e.g. (0, 0) to (0, 1) gives about 111.19.
         */
        fun CalculationByDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double):
                Double {
            val Radius = 6371 // radius of earth in Km
            val lat1rad = Math.toRadians(lat1)
            val lat2rad = Math.toRadians(lat2)
            val deltaLat = Math.toRadians(lat2 - lat1)
            val deltaLng = Math.toRadians(lng2 - lng1)
            val a = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2) + Math.cos(lat1rad) * Math.cos(lat2rad) * Math.sin(deltaLng / 2) * Math.sin(deltaLng / 2)
            val c = 2 * Math.asin(Math.sqrt(a))
            return Radius * c
        }

        /**
         * Keeps only ADD actions in the navigation menu and, when the report has filters, copies
         * each FILTER header action to the front of that menu; with several, the last one ends up
         * first.
         */
        private fun filterUnSupportedNavigationActions(report: ZCReport) {
            val navigationMenuAction = report.navigationMenuAction
            if (navigationMenuAction != null) {
                val navMenuActions = navigationMenuAction.actions
                if (navMenuActions != null && !navMenuActions.isEmpty()) {
                    val iterator = navigationMenuAction.actions.iterator()
                    while (iterator.hasNext()) {
                        val action = iterator.next()
                        if (action.type != ZCActionType.ADD) {
                            iterator.remove()
                        }
                    }
                }
            }
            val headerMenuAction = report.headerMenuAction
            val reportFilters = report.filters
            if (reportFilters != null && !reportFilters.isEmpty() && headerMenuAction != null) {
                val headerActions = headerMenuAction.actions
                if (headerActions != null && !headerActions.isEmpty()) {
                    for (headerAction in headerMenuAction.actions) {
                        if (headerAction.type == ZCActionType.FILTER) {
                            report.navigationMenuAction?.actions?.add(0, headerAction)
                        }
                    }
                }
            }
        }
    }
}
