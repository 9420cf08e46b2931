/*
 * Shows a bottom-sheet dialog in which the user picks several choices for one form field, and
 * writes the picks back to that field's record value when the sheet closes. onCreateView decides
 * from the field kind and the record-value flags whether to show the choices already held or to
 * start a ZCAsyncTask. The task's doInBackground and onPostExecute both branch on the shared state
 * code. A selection lives in three places: the adapter's checked items, the selectedChoices list,
 * and selChoiceList, which points at selectedChoices after the first toggle. A "selected only"
 * toggle swaps in an adapter over the picked items, and onDismiss copies the adapter's selection
 * back and notifies the owning form fragment.
 */
package com.zoho.creator.ui.form

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionForm
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.CustomTooltipArrowView
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.ZCAsyncTask
import com.zoho.creator.ui.base.ZCAsyncTaskHelper
import com.zoho.creator.ui.base.ZCAsyncTaskInterface
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ZCTaskInvokerExtended
import com.zoho.creator.ui.form.view.BottomSheetChoiceListView

import java.text.Normalizer
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.RejectedExecutionException

/**
 * It implements the task and scroll interfaces so that it can hand itself to each ZCAsyncTask it
 * creates and act as the list's scroll listener for paging. The overridden
 * doInBackground(asyncState, helper) and onPostExecute(asyncState) ignore asyncState and branch
 * only on the state field. state must therefore be set before each execute().
 */
class MultiSelectBottomSheetFragment : BottomSheetDialogFragment, ZCTaskInvokerExtended, AbsListView.OnScrollListener, ZCAsyncTaskInterface {

    /**
     * Field value being edited; it is set only by the constructors. When it is null, onCreateView
     * returns no view, and none of the setup below runs.
     */
    var recordValue: ZCRecordValue? = null
        private set
    /**
     * The one background task in flight, replaced each time new work starts. Text changes and
     * onDismiss cancel it when it is not FINISHED. onScroll starts a page load only when it is
     * null or FINISHED, so two page loads never overlap.
     */
    private var lookUpTask: ZCAsyncTask<*>? = null

    // Task states: 993 connection choices, 994 filtered subform choices, 996 accent-insensitive local search,
    // 997 choice fetch, 998 search, 999 load more.
    private var state: Int = 0
    /**
     * Set in onCreateView to the progress layout id; every show or dismiss of the loader first
     * checks it against -1.
     */
    private var progressBarId: Int = 0
    private var reloadPageId: Int = 0
    private var mActivity: Activity? = null
    lateinit var bottomSheetDialog: Dialog
    /**
     * The list treated as the full choice set. The "x of y" count uses its size. Background steps
     * replace it through setZcChoices by reference, not by copy.
     */
    private var zcChoices: MutableList<ZCChoice> = ArrayList()
    /**
     * Selection handed to the adapter. It starts as recordValue.choiceValues; after an item or
     * select-all toggle it is the selectedChoices list itself, so both names refer to the same
     * list.
     */
    var selChoiceList: List<ZCChoice>? = null
    private var behavior: BottomSheetBehavior<*>? = null
    private var bottomSheet: FrameLayout? = null
    /**
     * Display density used to turn dp into pixels; with density 2.0, the 500 dp offset gives a
     * peek height of 1000 px.
     */
    private var scale: Float = 0f
    private lateinit var fragmentView: View
    private var contentLayout: RelativeLayout? = null
    private var extraView: View? = null
    private var footer: RelativeLayout? = null
    private var multiChoiceAdapter: MultiChoiceAdapter? = null
    private var subFormRecord: ZCRecord? = null
    private var field: ZCField? = null
    private var fieldType: ZCFieldType? = null
    private var lookupFilterField: ZCField? = null
    /**
     * The JVM getter is renamed because the explicit getSelected_choices_count_layout() further
     * down would otherwise clash with the getter Kotlin generates for this property.
     */
    @get:JvmName("selected_choices_count_layoutProp")
    var selected_choices_count_layout: FrameLayout? = null
    private var selected_choices_count_text_view: ZCCustomTextView? = null
    /**
     * False when the sheet holds 10 or fewer choices; while it is false, the floating "n selected"
     * bar stays hidden.
     */
    private var canShowSelectedCount: Boolean = true
    private var bottomSheetListView: BottomSheetChoiceListView? = null
    /**
     * Renamed JVM getter, for the same clash with getNoChoiceAvailableLayout().
     */
    @get:JvmName("noChoiceAvailableLayoutProp")
    var noChoiceAvailableLayout: LinearLayout? = null
    private var searchEditText: ZCCustomEditText? = null
    private var searchLayout: LinearLayout? = null
    private var softKeyboardHandledLinearLayout: SoftKeyboardHandledLinearLayout? = null
    private var selectAllCheckBox: CheckBox? = null
    private var selectedChoicesHeader: ZCCustomTextView? = null
    /**
     * Renamed JVM getter, for the same clash with getProgressBarLayout().
     */
    @get:JvmName("progressBarLayoutProp")
    var progressBarLayout: RelativeLayout? = null

    // Peek height of the sheet in dp
    private var offset: Int = 500

    /**
     * One-shot flag set just before the selected-choices toggle calls setText. onTextChanged
     * clears it and returns, so that programmatic text change starts no search.
     */
    private var textChangedForSelectedChoices: Boolean = false
    /**
     * Search text saved on entering the selected-only view and put back into the search box on
     * leaving it.
     */
    private var previousSearchString: String = ""
    /**
     * When true, the next onTextChanged clears it, hides the progress layout and returns without
     * searching.
     */
    private var isTextChangedFromCancelSearch: Boolean = false
    private var isShowingSelectedChoices: Boolean = false
    private var isSearchInListViewFocused: Boolean = false
    /**
     * Snapshot of the search box taken by performSearchChoiceAction; the state 996 step reads it
     * instead of the view.
     */
    private var searchString: String = ""
    /**
     * Renamed JVM getter, for the same clash with getSelectAllChoicesFrameLayout().
     */
    @get:JvmName("selectAllChoicesFrameLayoutProp")
    var selectAllChoicesFrameLayout: FrameLayout? = null
    private var selectAllLayout: LinearLayout? = null
    private var choiceCount: ZCCustomTextView? = null
    private var cancelSheetTextView: ZCCustomTextView? = null
    private var lookupAddIcon: ZCCustomTextView? = null
    private var titleTextView: ZCCustomTextView? = null

    /**
     * Set only by the add-lookup icon. When true, onDismiss still saves the selection but skips
     * the multiSelectChoiceValuesCallBack on the owning fragment.
     */
    private var dialogCancelled: Boolean = false
    private var fragment: ZCFragment? = null
    private var formLayoutType: Int = 0
    /**
     * True only when the view was created for a non-lookup field that is not USERS_MULTISELECT and
     * has at least one choice. It switches the count UI from the floating bar to the "x of y" text
     * beside the select-all box.
     */
    private var isSelectAllEnabled: Boolean = false


    /**
     * These three are assigned only by the six-argument constructor and are read only by the state
     * 993 step. Reading them on an instance built by another constructor throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var zcApplication: ZCApplication
    private lateinit var connection: ZCConnection
    private lateinit var zcConnectionForm: ZCConnectionForm


    /**
     * Stays -1 until onCreateView reads the theme colors; the arrow and bar colors use these
     * values.
     */
    private var themeColor: Int = -1
    private var themeTextColor: Int = -1


    /**
     * The framework re-creates fragments through a no-argument constructor. An instance made this
     * way has recordValue null, so onCreateView returns no view.
     */
    constructor()

    /**
     * field and fieldType are copied from recordValue only when it is non-null; later code reaches
     * field with !! and so expects a non-null recordValue.
     */
    constructor(fragment: ZCFragment?, recordValue: ZCRecordValue?, formLayoutType: Int) {
        this.fragment = fragment
        this.recordValue = recordValue

        if (recordValue != null) {
            field = recordValue.field
            fieldType = recordValue.field.type
        }

        this.formLayoutType = formLayoutType
    }

    /**
     * Used for connection forms; it also supplies the application, connection and connection form
     * that the state 993 fetch needs.
     */
    constructor(fragment: ZCFragment?, recordValue: ZCRecordValue?, formLayoutType: Int, zcApplication: ZCApplication, connection: ZCConnection, zcConnectionForm: ZCConnectionForm) {
        this.fragment = fragment
        this.recordValue = recordValue
        if (recordValue != null) {
            field = recordValue.field
            fieldType = recordValue.field.type
        }
        this.formLayoutType = formLayoutType
        this.zcApplication = zcApplication
        this.connection = connection
        this.zcConnectionForm = zcConnectionForm
    }

    /**
     * setStyle has to run before the dialog is built, and onCreate is called before
     * onCreateDialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    /**
     * Inflates the sheet, binds its views, then chooses among three paths: show the choices
     * already held, start a background fetch (states 993, 994 or 997), or, for plain fields, show
     * recordValue.choices directly. The fetch paths show the loader; onPostExecute later rebinds
     * the adapter and hides it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.bottom_sheet_layout, container, false)
        mActivity = getActivity()
        Settings.System.getFloat(mActivity!!.getContentResolver(), Settings.System.FONT_SCALE, 1f)
        scale = mActivity!!.getResources().getDisplayMetrics().density
        // The task framework reads these ids back through getProgressBarId and getReloadPageId.
        setProgressBarId(R.id.relativelayout_progressbar)
        setReloadPageId(R.id.networkerrorlayout)

        contentLayout = fragmentView.findViewById<View>(R.id.content_layout) as RelativeLayout
        searchEditText = fragmentView.findViewById<View>(R.id.search_edit_Text) as ZCCustomEditText
        searchLayout = fragmentView.findViewById<View>(R.id.search_layout) as LinearLayout
        fragmentView.findViewById<View>(R.id.cancel_icon) as ZCCustomTextView
        lookupAddIcon = fragmentView.findViewById<View>(R.id.lookup_add_icon) as ZCCustomTextView
        noChoiceAvailableLayout = fragmentView.findViewById<View>(R.id.no_choice_available_layout) as LinearLayout
        bottomSheetListView = fragmentView.findViewById<View>(R.id.bottom_sheet_list_view) as BottomSheetChoiceListView
        cancelSheetTextView = fragmentView.findViewById<View>(R.id.cancel_text_view) as ZCCustomTextView
        titleTextView = fragmentView.findViewById<View>(R.id.titleTextView) as ZCCustomTextView
        softKeyboardHandledLinearLayout = fragmentView.findViewById<View>(R.id.layoutForListViewLookUpSingleSelect) as SoftKeyboardHandledLinearLayout
        selected_choices_count_layout = fragmentView.findViewById<View>(R.id.selected_choices_count_layout) as FrameLayout
        selected_choices_count_text_view = fragmentView.findViewById<View>(R.id.selected_choices_count_text_view) as ZCCustomTextView
        selectedChoicesHeader = fragmentView.findViewById<View>(R.id.selected_choices_header) as ZCCustomTextView
        progressBarLayout = fragmentView.findViewById<View>(R.id.relativelayout_progressbar) as RelativeLayout
        // The footer row is inflated without a parent so it can be added to or removed from the
        // list as paging turns on or off.
        footer = layoutInflater.inflate(R.layout.footer, null) as RelativeLayout
        extraView = fragmentView.findViewById<View>(R.id.keyboardView) as View

        // The view references are bound before this return. Everything after it relies on a
        // non-null recordValue and field.
        if (recordValue == null) {
            return null
        }

        themeColor = ZCBaseUtil.getThemeColor(mActivity)
        themeTextColor = ZCBaseUtilKt.getThemeTextColor(mActivity!!)

        // The add icon appears only for lookups that accept new entries. Its color comes from a
        // fixed resource in the dark theme and from the app theme color otherwise.
        if (field != null && field!!.isLookup && field!!.isNewEntriesAllowed) {
            lookupAddIcon!!.setVisibility(View.VISIBLE)
            if (ZCTheme.isDarkThemeApplied) {
                lookupAddIcon!!.setTextColor(mActivity!!.getResources().getColor(R.color.lookup_add_icon_color))
            } else {
                lookupAddIcon!!.setTextColor(themeColor)
            }
        }

        if (field != null) {
            titleTextView!!.setText(field!!.getDisplayName())
        }

        // A lookup left with an earlier search is reset to an empty search, and its choices are
        // restored from the ones obtained in meta, so the sheet opens unfiltered.
        if (recordValue!!.isSearchValueAvailable() && recordValue!!.field.isLookup) {
            recordValue!!.setSearchString("")
            recordValue!!.setChoiceAfterCancelSearch(recordValue!!.choiceObtainedInMeta)
        }


        zcChoices = recordValue!!.choices
        selChoiceList = recordValue!!.choiceValues
        // An adapter is built before any branch so the listeners always have one; most branches
        // below replace it.
        multiChoiceAdapter = MultiChoiceAdapter.getInstance(this, mActivity, zcChoices, selChoiceList, fieldType, false, formLayoutType)
        // Example: a non-lookup field with 8 choices hides the search bar, while a lookup with 8
        // choices keeps it visible.
        if (zcChoices.size <= 10 && !field!!.isLookup) {
            searchLayout!!.setVisibility(View.GONE)
        } else {
            searchLayout!!.setVisibility(View.VISIBLE)
        }

        if (zcChoices.size <= 10) {
            canShowSelectedCount = false
        }
        // The select-all bar comes from a ViewStub, and only eligible fields inflate it. It is
        // measured unconstrained to get its natural height, and the list gets that much bottom
        // padding. Example: a 48 px bar gives the list 48 px of bottom padding.
        if (!field!!.isLookup && field!!.type != ZCFieldType.USERS_MULTISELECT) {
            if (zcChoices.size > 0) {
                isSelectAllEnabled = true
                val selectAllChoicesStub = fragmentView.findViewById<View>(R.id.select_all_choices_view_stub) as ViewStub
                selectAllChoicesStub.inflate()
                selectAllChoicesFrameLayout = fragmentView.findViewById<View>(R.id.select_all_choices_frameLayout) as FrameLayout
                selectAllLayout = fragmentView.findViewById<View>(R.id.select_all_layout) as LinearLayout
                selectAllCheckBox = fragmentView.findViewById<View>(R.id.select_all_checkBox) as CheckBox
                fragmentView.findViewById<View>(R.id.select_all_choices_text_view) as ZCCustomTextView
                choiceCount = fragmentView.findViewById<View>(R.id.choice_count) as ZCCustomTextView
                choiceCount!!.setTextColor(resources.getColor(R.color.choice_field_choices_count_text_color))
                selectAllChoicesFrameLayout!!.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                bottomSheetListView!!.setPadding(0, 0, 0, selectAllChoicesFrameLayout!!.measuredHeight)
            }
        }

        // setListeners must run after the stub is inflated, because it wires selectAllLayout and
        // choiceCount only when isSelectAllEnabled is true.
        setListeners()
        ZCBaseUtil.setLoaderType(998)

        // The user object stored under "LOOKUP_FIELD" must be a ZCField, or the cast throws. The
        // branches below test lookupField, not field, for the subform, lookup and
        // USERS_MULTISELECT checks.
        val userObject = ZCBaseUtil.getUserObject("LOOKUP_FIELD")
        val lookupField = userObject as ZCField
        // Connection forms fetch through state 993 when there are no choices yet or filtered
        // choices are needed. Otherwise the held choices are shown with paging turned off.
        if (fragment is ConnectionFormFragment) {
            if (zcChoices.size == 0 || recordValue!!.isNeedToFetchFilteredChoices) {
                recordValue!!.clearChoices()
                lookUpTask = ZCAsyncTask<Any?>(this)
                state = 993
                if (getProgressBarId() != -1) {
                    ZCBaseUtil.setLoaderType(998)
                    ZCBaseUtil.showProgressBar(mActivity, fragmentView.findViewById<View>(getProgressBarId()) as RelativeLayout)
                }

                ZCBaseUtil.setShowLoading(false)
                lookUpTask!!.execute()
            } else {
                zcChoices = recordValue!!.choices
                selChoiceList = recordValue!!.choiceValues
                // The cast requires choiceValues to be an ArrayList. Seeding selectedChoices here
                // keeps existing picks when selChoiceList is later re-pointed at it.
                selectedChoices.addAll(selChoiceList as ArrayList<ZCChoice>)
                multiChoiceAdapter = MultiChoiceAdapter.getInstance(this, mActivity, zcChoices, selChoiceList, fieldType, false, formLayoutType)
                bottomSheetListView!!.adapter = multiChoiceAdapter
                bottomSheetListView!!.removeFooterView(footer)
                bottomSheetListView!!.setOnScrollListener(null)
            }

        } else if (field!!.isLookup) {
            // getSubFormEntry receives subFormRecordEntryPosition - 1. Example: position 3 reads
            // entry index 2, while the subform field is told position 3.
            if (lookupField.isSubformField) {
                val formValues = lookupField.baseForm
                val subFormField = formValues!!.getBaseSubFormField()
                if (subFormField != null) {
                    if (recordValue!!.isNeedToFetchFilteredChoices) {
                        subFormRecord = subFormField.getSubFormEntry(recordValue!!.subFormRecordEntryPosition - 1)
                    }
                    subFormField.setSubFormEntryPosition(recordValue!!.subFormRecordEntryPosition)
                }
            }
            // A V2 lookup that needs filtered choices drops its current choices and fetches again
            // through state 997.
            if (lookupField.isLookup && recordValue!!.isNeedToFetchFilteredChoices && ZOHOCreator.isV2API) {
                recordValue!!.clearChoices()
                lookUpTask = ZCAsyncTask<Any?>(this)
                state = 997
                if (getProgressBarId() != -1) {
                    ZCBaseUtil.setLoaderType(998)
                    ZCBaseUtil.showProgressBar(mActivity, fragmentView.findViewById<View>(getProgressBarId()) as RelativeLayout)
                }
                ZCBaseUtil.setShowLoading(false)
                lookUpTask!!.execute()
            } else if ((ZCBaseUtil.isNetworkAvailable(context) || !lookupField.isLookup) && (recordValue!!.isLastReachedForChoices || recordValue!!.isInitialChoiceFetchDone || !lookupField.isLookup || !ZOHOCreator.isV2API)) {

                // For a filtered subform lookup, it finds the subform record value whose field
                // name equals the first lookup filter field. State 994 then re-runs the form's
                // subform formula handling for that field. No loader is shown on this path.
                if (recordValue!!.isNeedToFetchFilteredChoices && lookupField.isLookup && subFormRecord != null && lookupField.lookupFilterFields.size > 0) {
                    val fieldName = lookupField.lookupFilterFields[0]
                    for (value in subFormRecord!!.values) {
                        if (value.field.getFieldName() == fieldName) {
                            lookupFilterField = value.field
                            break
                        }
                    }
                    lookUpTask = ZCAsyncTask<Any?>(this)
                    state = 994
                    ZCBaseUtil.setShowLoading(false)
                    lookUpTask!!.execute()
                } else {
                    zcChoices = recordValue!!.choices
                    selChoiceList = recordValue!!.choiceValues
                    multiChoiceAdapter = MultiChoiceAdapter.getInstance(this, mActivity, zcChoices, selChoiceList, fieldType, false, formLayoutType)
                    selectedChoices.addAll(selChoiceList as ArrayList<ZCChoice>)
                    bottomSheetListView!!.adapter = multiChoiceAdapter
                    if (zcChoices.size > 0) {
                        noChoiceAvailableLayout!!.setVisibility(View.GONE)
                    } else {
                        noChoiceAvailableLayout!!.setVisibility(View.VISIBLE)
                    }

                    // A field with a filter applied has its search string cleared, so the check
                    // below puts no old search back into the box.
                    if (recordValue!!.field != null && recordValue!!.field.hasFilterApplied()) {
                        recordValue!!.setSearchString("")
                    }

                    // setText fires onTextChanged. Because the stored search string now equals the
                    // new text and is not empty, the watcher only clears selectedChoicesWithSearch
                    // and starts no search.
                    if (recordValue!!.searchString.length > 0) {
                        searchEditText!!.setText(recordValue!!.searchString)
                    }

                    // The footer and scroll listener are present only while more pages remain. The
                    // footerViewsCount check stops the footer from being added twice.
                    if (!recordValue!!.isLoadMoreRequiredForChoices) {
                        bottomSheetListView!!.removeFooterView(footer)
                        bottomSheetListView!!.setOnScrollListener(null)
                    } else {
                        if (bottomSheetListView!!.footerViewsCount == 0) {
                            bottomSheetListView!!.addFooterView(footer)
                            bottomSheetListView!!.setOnScrollListener(this)
                        }
                    }

                }

            } else {
                lookUpTask = ZCAsyncTask<Any?>(this)
                state = 997
                if (getProgressBarId() != -1) {
                    ZCBaseUtil.setLoaderType(998)
                    ZCBaseUtil.showProgressBar(mActivity, fragmentView.findViewById<View>(getProgressBarId()) as RelativeLayout)
                }
                ZCBaseUtil.setShowLoading(false)
                lookUpTask!!.execute()
            }
        } else if (lookupField.type == ZCFieldType.USERS_MULTISELECT && ZOHOCreator.isV2API) {
            lookUpTask = ZCAsyncTask<Any?>(this)
            state = 997
            if (getProgressBarId() != -1) {
                ZCBaseUtil.setLoaderType(998)
                ZCBaseUtil.showProgressBar(mActivity, fragmentView.findViewById<View>(getProgressBarId()) as RelativeLayout)
            }
            ZCBaseUtil.setShowLoading(false)
            lookUpTask!!.execute()
        } else {
            zcChoices = recordValue!!.choices
            selChoiceList = recordValue!!.choiceValues
            selectedChoices.addAll(selChoiceList as ArrayList<ZCChoice>)
            multiChoiceAdapter = MultiChoiceAdapter.getInstance(this, mActivity, zcChoices, selChoiceList, fieldType, false, formLayoutType)
            bottomSheetListView!!.adapter = multiChoiceAdapter
            if (zcChoices.size > 0) {
                noChoiceAvailableLayout!!.setVisibility(View.GONE)
            } else {
                noChoiceAvailableLayout!!.setVisibility(View.VISIBLE)
            }
            footer = layoutInflater.inflate(R.layout.footer, null) as RelativeLayout
            // Only USERS_MULTISELECT pages here; other plain fields show their full list without a
            // footer.
            if (field!!.type == ZCFieldType.USERS_MULTISELECT) {
                if (!recordValue!!.isLoadMoreRequiredForChoices) {
                    bottomSheetListView!!.removeFooterView(footer)
                    bottomSheetListView!!.setOnScrollListener(null)
                } else {
                    if (bottomSheetListView!!.footerViewsCount == 0) {
                        bottomSheetListView!!.addFooterView(footer)
                        bottomSheetListView!!.setOnScrollListener(this)
                    }
                }
            }
        }

        // On the fetch paths these reflect the choices from before the fetch; onPostExecute
        // refreshes the count once state 997 finishes.
        changeChoiceCountValue()
        changeChoiceCountLayoutColor()

        // When getDescriptiontype() returns 1, the description tooltip opens after 200 ms and is
        // closed at 3000 ms.
        if (field != null) {
            if (field!!.getDescriptiontype() == 1) {
                val handler = Handler()
                handler.postDelayed({ showToolTip(titleTextView) }, 200)
                Handler().postDelayed({ toolTipPopUpWindow?.dismiss() }, 3000)
            }
        }

        // Marks the first fetch done, so a later opening of the same value can take the cached
        // branch.
        recordValue!!.isInitialChoiceFetchDone = true

        return fragmentView
    }

    /**
     * Wires search, the add icon, the keyboard spacer, item clicks, the selected-only toggle and
     * select-all. All handlers share the flags above, so the order of flag changes and setText
     * calls inside them matters.
     */
    private fun setListeners() {

        // Focusing the search box expands the sheet 100 ms later. behavior is null if the sheet
        // view was not found, and then nothing happens.
        searchEditText!!.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val handler = android.os.Handler()
                handler.postDelayed({ behavior?.setState(BottomSheetBehavior.STATE_EXPANDED) }, 100)
            }
        }

        searchEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Checks run in order: the cancel-search skip, then the selected-choices skip, then
            // the unchanged-search skip, then a new search. A pending task is cancelled so only
            // the newest text produces results.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (isTextChangedFromCancelSearch) {
                    isTextChangedFromCancelSearch = false
                    if (getProgressBarId() != -1) {
                        ZCBaseUtil.dismissProgressBar(fragmentView.findViewById<View>(getProgressBarId()) as RelativeLayout)
                    }
                    return
                }
                if (textChangedForSelectedChoices) {
                    textChangedForSelectedChoices = false
                    return
                }
                // The handler returns only when the stored search string is non-empty and equal to
                // the new text. Example: stored "ab" with text "ab" returns; stored "" or text
                // "abc" goes on to search.
                if (recordValue!!.searchString.length == 0 || recordValue!!.searchString == s.toString()) {
                    if (recordValue!!.searchString.length != 0) {
                        selectedChoicesWithSearch.clear()
                        return
                    }
                }
                if (lookUpTask != null && lookUpTask!!.status != AsyncTask.Status.FINISHED) {
                    lookUpTask!!.cancel(true)
                }

                performSearchChoiceAction()
            }

            override fun afterTextChanged(s: Editable) {
            }


        })
        // The IME search key hides the keyboard and drops focus. The listener returns true, so it
        // consumes every editor action.
        searchEditText!!.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                isSearchInListViewFocused = false
                val inputManager = mActivity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(searchEditText!!.windowToken, 0)
                searchEditText!!.clearFocus()
            }
            true
        }

        // Marks the owning form to exit with an alert and launches FormActivity for a result on
        // that fragment. It then cancels the sheet with dialogCancelled set, so onDismiss does not
        // report back.
        lookupAddIcon!!.setOnClickListener(View.OnClickListener {
            if (fragment != null) {
                if (fragment is FormFragment) {
                    (fragment as FormFragment).setExitFormWithAlert(true)
                } else if (fragment is ConnectionFormFragment) {
                    (fragment as ConnectionFormFragment).setExitFormWithAlert(true)
                }

                val addLookupValueIntent = Intent(context, FormActivity::class.java)
                addLookupValueIntent.putExtra("FORM_ENTRY_TYPE", 5)
                fragment!!.startActivityForResult(addLookupValueIntent, 8)
            }

            if (bottomSheetDialog != null) {
                dialogCancelled = true
                bottomSheetDialog.cancel()
            }
        })

        cancelSheetTextView!!.setOnClickListener { dismiss() }
        // While the keyboard is up and search has focus, a spacer the height of the keyboard is
        // shown. When the keyboard hides, focus moves to the list and the spacer goes away.
        softKeyboardHandledLinearLayout!!.setOnSoftKeyboardVisibilityChangeListener(object : SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener {
            override fun onSoftKeyboardShow() {
                if (searchEditText!!.hasFocus())
                    showExtraView(true)
            }

            override fun onSoftKeyboardHide() {

                bottomSheetListView!!.requestFocus()
                isSearchInListViewFocused = false
                if (searchEditText!!.hasFocus()) {
                    searchEditText!!.clearFocus()
                }
                showExtraView(false)
            }
        })

        // After the adapter toggles the row, selChoiceList is re-pointed at selectedChoices. In
        // the selected-only view the adapter is refilled from a copy of the search-matched or full
        // selection. If nothing is left selected, a click on the count leaves that view.
        bottomSheetListView!!.setOnItemClickListener { _, _, position, _ ->

            if (fragment != null) {
                if (fragment is FormFragment) {
                    (fragment as FormFragment).setExitFormWithAlert(true)
                } else if (fragment is ConnectionFormFragment) {
                    (fragment as ConnectionFormFragment).setExitFormWithAlert(true)
                }
            }
            multiChoiceAdapter!!.toggleChecked(position)
            selChoiceList = getSearchedSelectedChoices()
            if (this.isShowingSelectedChoices) {
                if (selChoiceList != null && !(selChoiceList!!.isEmpty())) {
                    if (!selectedChoicesWithSearch.isEmpty())
                        multiChoiceAdapter!!.setZCChoicesAndSelChoice(getSelectedChoicesWithSearchInNewRef(), selChoiceList)
                    else
                        multiChoiceAdapter!!.setZCChoicesAndSelChoice(getSelectedChoicesInNewRef(), selChoiceList)
                    multiChoiceAdapter!!.notifyDataSetChanged()
                    changeChoiceCountValue()
                    return@setOnItemClickListener
                } else {
                    selectedChoicesWithSearch.clear()
                    selected_choices_count_text_view!!.callOnClick()
                }
            }
            changeChoiceCountValue()
        }
        // Toggles the selected-only view. Leaving restores the full list, the saved search text
        // and paging. Entering saves and clears the search text and shows a copy of
        // selectedChoices with no footer.
        val selectedChoicesClickListener = View.OnClickListener {
            if (isShowingSelectedChoices) {
                isShowingSelectedChoices = false
                textChangedForSelectedChoices = true
                selectedChoicesHeader!!.setVisibility(View.GONE)
                searchEditText!!.setText(previousSearchString)
                multiChoiceAdapter = MultiChoiceAdapter.getInstance(this, mActivity, zcChoices, selChoiceList, fieldType, false, formLayoutType)
                bottomSheetListView!!.adapter = multiChoiceAdapter
                if (!recordValue!!.isLoadMoreRequiredForChoices) {
                    bottomSheetListView!!.removeFooterView(footer)
                    bottomSheetListView!!.setOnScrollListener(null)
                } else {
                    if (bottomSheetListView!!.footerViewsCount == 0) {
                        bottomSheetListView!!.addFooterView(footer)
                        bottomSheetListView!!.setOnScrollListener(this)
                    }
                }

                if (zcChoices.size > 0) {
                    noChoiceAvailableLayout!!.setVisibility(View.GONE)
                } else {
                    noChoiceAvailableLayout!!.setVisibility(View.VISIBLE)
                }

            } else if (selChoiceList != null && !(selChoiceList!!.isEmpty())) {
                // With select-all enabled, the view switches only when some choices are
                // unselected. Example: 5 of 5 selected stays put, while 3 of 5 switches.
                if ((isSelectAllEnabled && selChoiceList!!.size < zcChoices.size) || !isSelectAllEnabled) {
                    isShowingSelectedChoices = true
                    selectedChoicesHeader!!.setVisibility(View.VISIBLE)
                    previousSearchString = searchEditText!!.text.toString()
                    textChangedForSelectedChoices = true
                    searchEditText!!.setText("")
                    selectedChoicesWithSearch.clear()
                    val newChoiceList = getSelectedChoicesInNewRef()
                    multiChoiceAdapter = MultiChoiceAdapter.getInstance(this, mActivity, newChoiceList, selChoiceList, fieldType, false, formLayoutType)
                    bottomSheetListView!!.adapter = multiChoiceAdapter

                    bottomSheetListView!!.removeFooterView(footer)
                    bottomSheetListView!!.setOnScrollListener(null)

                    if (newChoiceList.size > 0) {
                        noChoiceAvailableLayout!!.setVisibility(View.GONE)
                    } else {
                        noChoiceAvailableLayout!!.setVisibility(View.VISIBLE)
                    }
                }

            }
            changeChoiceCountLayoutColor()

        }
        selected_choices_count_text_view!!.setOnClickListener(selectedChoicesClickListener)

        // Select-all acts only on the rows the adapter currently shows, which may be a search
        // result. The follow-up mirrors an item click, but it always refills from the full
        // selectedChoices copy.
        if (isSelectAllEnabled) {
            selectAllLayout!!.setOnClickListener(View.OnClickListener {
                if (selectAllCheckBox!!.isChecked) {
                    selectAllCheckBox!!.isChecked = false
                    multiChoiceAdapter!!.deSelectAllChoices(getDisplayingChoiceList())
                } else {
                    selectAllCheckBox!!.isChecked = true
                    multiChoiceAdapter!!.selectAllChoices(getDisplayingChoiceList())
                }
                selChoiceList = getSearchedSelectedChoices()
                if (this.isShowingSelectedChoices) {
                    if (selChoiceList != null && !(selChoiceList!!.isEmpty())) {
                        multiChoiceAdapter!!.setZCChoicesAndSelChoice(getSelectedChoicesInNewRef(), selChoiceList)
                        multiChoiceAdapter!!.notifyDataSetChanged()
                        changeChoiceCountValue()
                        return@OnClickListener
                    } else {
                        selectedChoicesWithSearch.clear()
                        // choiceCount carries the same toggle listener, so this click leaves the
                        // selected-only view.
                        choiceCount!!.callOnClick()
                    }
                }
                changeChoiceCountValue()
            })

            choiceCount!!.setOnClickListener(selectedChoicesClickListener)

        }
    }


    /**
     * Returns the adapter's current rows, which can be the full list, a search result or the
     * selected subset.
     */
    fun getDisplayingChoiceList(): List<ZCChoice> {
        return multiChoiceAdapter!!.zcChoices
    }


    /**
     * Keeps the dialog so other code can cancel it. When it shows, it sets the peek height and
     * sizes the empty-state and loader layouts to the visible part of the list. It also shifts the
     * bottom bars up to the peek edge and swaps these values on expand and collapse.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)
        bottomSheetDialog = dialog
        bottomSheetDialog.setOnShowListener { dialogInterface ->
            bottomSheet = (dialogInterface as BottomSheetDialog)
                    .findViewById<View>(R.id.design_bottom_sheet) as FrameLayout?

            if (bottomSheet != null) {
                behavior = BottomSheetBehavior.from<View>(bottomSheet!!)

                behavior!!.setPeekHeight((offset * scale).toInt())

                val measuredHeight = fragmentView.measuredHeight
                val measuredHeightOfContentLayout = contentLayout!!.measuredHeight

                // Example: with scale 2, peek = 1000 px. A fragment 1600 px tall with a 1200 px
                // content area has 400 px of chrome, so listLayoutHeight = 600. totalheight = 1600
                // - 1000 = 600, so the bars shift up by 600 px.
                val listLayoutHeight = (offset * scale).toInt() - (measuredHeight - measuredHeightOfContentLayout)
                val totalheight = measuredHeight - ((offset * scale).toInt())
                noChoiceAvailableLayout!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listLayoutHeight)
                progressBarLayout!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listLayoutHeight)
                selected_choices_count_layout!!.translationY = -totalheight.toFloat()
                if (selectAllChoicesFrameLayout != null) {
                    selectAllChoicesFrameLayout!!.translationY = -totalheight.toFloat()
                }

                // Hiding the sheet dismisses it. Expanding gives the placeholders the full content
                // height and returns the bars to their place. Collapsing restores the peek sizes.
                behavior!!.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        when (newState) {
                            BottomSheetBehavior.STATE_HIDDEN -> {
                                dismiss()
                            }
                            BottomSheetBehavior.STATE_EXPANDED -> {
                                noChoiceAvailableLayout!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, measuredHeightOfContentLayout)
                                progressBarLayout!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, measuredHeightOfContentLayout)
                                selected_choices_count_layout!!.translationY = 0f
                                if (selectAllChoicesFrameLayout != null) {
                                    selectAllChoicesFrameLayout!!.translationY = 0f
                                }
                            }
                            BottomSheetBehavior.STATE_COLLAPSED -> {
                                noChoiceAvailableLayout!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listLayoutHeight)
                                progressBarLayout!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listLayoutHeight)
                                selected_choices_count_layout!!.translationY = -totalheight.toFloat()
                                if (selectAllChoicesFrameLayout != null) {
                                    selectAllChoicesFrameLayout!!.translationY = -totalheight.toFloat()
                                }
                            }
                        }
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    }
                })
            } else {
                // If the sheet frame is missing, an analytics event is sent, behavior stays null
                // and no resizing takes place.
                val infoMap = HashMap<String, String>(2)
                infoMap.put("Error Message", "Multi Select design_bottom_sheet is null")
                infoMap.put("Module", "Form")
                ZOHOCreator.addJAnalyticsEvent(12006, infoMap)
            }
        }
        return bottomSheetDialog
    }


    /**
     * Both save branches store the adapter's selected items; for lookups with no adapter, an empty
     * list is stored. A running task is cancelled and USERS_MULTISELECT search state is reset. The
     * fragment is called back only when the sheet was not cancelled through the add icon.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (field != null && field!!.isLookup) {
            saveChoiceValue()
        } else if (multiChoiceAdapter != null && recordValue != null) {
            recordValue!!.setChoiceValues(multiChoiceAdapter!!.getSelectedItems())

        }
        if (lookUpTask != null && lookUpTask!!.status != AsyncTask.Status.FINISHED) {
            lookUpTask!!.cancel(true)
        }
        if (recordValue?.field?.type == ZCFieldType.USERS_MULTISELECT) {
            recordValue!!.setSearchString("")
            recordValue!!.setChoiceAfterCancelSearchIntegField(recordValue!!.choiceObtainedInMeta)
        }

        if (!dialogCancelled) {
            if (fragment != null && fragment is FormFragment) {
                (fragment as FormFragment).multiSelectChoiceValuesCallBack(recordValue!!)
            } else if (fragment != null && fragment is ConnectionFormFragment) {
                (fragment as ConnectionFormFragment).multiSelectChoiceValuesCallBack()
            }
        }
    }


    /**
     * Does the task's work for the current state and leaves the results in zcChoices and
     * selChoiceList for onPostExecute. States 993 and 994 end by setting 997, and 996 sets 998, so
     * onPostExecute handles them as a first load or as a search result.
     */
    @Throws(ZCException::class, CloneNotSupportedException::class)
    override suspend fun doInBackground(asyncState: Int, helper: ZCAsyncTaskHelper) {
        if (state == 997) {
            // An empty choice list clears the loading-started flag, so choices are loaded again.
            // They are also reloaded whenever the device is offline.
            if (recordValue!!.choices.size == 0) {
                recordValue!!.setLookupLoadingStarted(false)
            }
            if (!recordValue!!.isLookupLoadingStarted || !ZCBaseUtil.isNetworkAvailable(context)) {
                recordValue!!.loadChoices(false, ZCBaseUtil.isNetworkAvailable(context))
                recordValue!!.setLookupLoadingStarted(true)
            }

            // selChoiceList is overwritten only when the record value holds picks, so a selection
            // made in the sheet is not replaced by an empty list.
            if (recordValue!!.choiceValues.size > 0) {
                selChoiceList = recordValue!!.choiceValues
            }
            if (selChoiceList != null) {
                selectedChoices.addAll(selChoiceList!!)
            }
            setZcChoices(recordValue!!.choices)
            recordValue!!.setNeedToFetchFilteredChoices(false)
        } else if (state == 999) {
            recordValue!!.loadMoreChoices(false, ZCBaseUtil.isNetworkAvailable(context))
            setZcChoices(recordValue!!.choices)
        } else if (state == 994) {
            val baseForm = lookupFilterField!!.baseForm
            val subFormField = lookupFilterField!!.baseForm!!.baseSubFormField
            subFormField!!.setSubFormEntryPosition(recordValue!!.subFormRecordEntryPosition)
            baseForm!!.onUserInputForSubFormFieldForFormula(lookupFilterField!!, false, false, false)
            if (recordValue!!.choiceValues.size > 0) {
                selChoiceList = recordValue!!.choiceValues
            }
            if (selChoiceList != null) {
                selectedChoices.addAll(selChoiceList!!)
            }
            setZcChoices(recordValue!!.choices)
            recordValue!!.setNeedToFetchFilteredChoices(false)
            state = 997
        } else if (state == 998) {
            if (recordValue!!.searchString.length == 0) {
                val baseForm = recordValue!!.getField().baseForm
                if (ZCOfflineUtil.isLookupTableAvailable(baseForm!!, recordValue!!.getField())) {
                    /* If search string is empty then choices are shown from the choices obtained in Record value meta. */
                    val result = if (ZCBaseUtil.isNetworkAvailable(context)) {
                        recordValue!!.clearChoicesForSearch()
                        recordValue!!.getChoiceObtainedInMeta()
                    } else {
                        recordValue!!.loadChoices(true, false)
                    }
                    if (!helper.isCancelled) {
                        recordValue!!.actionsToDoneAfterLoadChoices(result)
                        setZcChoices(recordValue!!.choices)
                    }
                    return
                }
            }
            // All other searches go through loadChoices with search on; as above, a cancelled task
            // leaves the current choices untouched.
            val result = recordValue!!.loadChoices(true, ZCBaseUtil.isNetworkAvailable(context))
            if (!helper.isCancelled) {
                recordValue!!.actionsToDoneAfterLoadChoices(result)
                setZcChoices(recordValue!!.choices)
            }
        } else if (state == 996) {
            val choicesWithSearchString = recordValue!!.choicesWithSameReference
            zcChoices.clear()
            val newSubforms = ArrayList<ZCChoice>()
            val query = stripDiacriticasForNormalizedString(searchString).lowercase(Locale.getDefault())
            for (choice in choicesWithSearchString) {
                val valueString = choice.value
                val formattedString = stripDiacriticasForNormalizedString(valueString).lowercase(Locale.getDefault())
                if (formattedString.contains(query)) {
                    newSubforms.add(choice)
                }
            }
            setZcChoices(newSubforms)
            state = 998
        } else if (state == 993) {
            val connectionChoices = ZOHOCreator.optionsForConnection(zcApplication, connection, recordValue!!.field, zcConnectionForm) as ArrayList<ZCChoice>
            recordValue!!.addChoices(connectionChoices)
            recordValue!!.isLastReachedForChoices = true
            if (recordValue!!.choiceValues.size > 0) {
                selChoiceList = recordValue!!.getChoiceValues()
            }
            if (selChoiceList != null) {
                selectedChoices.addAll(selChoiceList!!)
            }


            setZcChoices(recordValue!!.choices)
            recordValue!!.setNeedToFetchFilteredChoices(false)
            state = 997
        }
    }


    /**
     * States 997 and 999 get a new adapter, while 998 refills the existing one. An empty result
     * clears the adapter and shows the no-choice layout. The paging footer is synced, loading is
     * turned back on and the loader is dismissed.
     */
    override fun onPostExecute(asyncState: Int) {
        if (state == 997 || state == 999) {
            multiChoiceAdapter = MultiChoiceAdapter.getInstance(this, mActivity, zcChoices, selChoiceList, fieldType, false, formLayoutType)
            bottomSheetListView!!.adapter = multiChoiceAdapter
        }
        if (zcChoices.size > 0) {
            noChoiceAvailableLayout!!.visibility = View.GONE
        } else {
            if (multiChoiceAdapter != null) {
                multiChoiceAdapter!!.clear()
                multiChoiceAdapter!!.notifyDataSetChanged()
            }
            noChoiceAvailableLayout!!.visibility = View.VISIBLE
        }

        if (state == 997) {
            if (zcChoices.size == 0 && recordValue!!.searchString.length != 0) {
                multiChoiceAdapter = MultiChoiceAdapter.getInstance(this, mActivity, zcChoices, selChoiceList, fieldType, false, formLayoutType)
                bottomSheetListView!!.adapter = multiChoiceAdapter
                // An empty search result with fewer than 50 rows drops the footer and scroll
                // listener at once.
                if (multiChoiceAdapter != null && multiChoiceAdapter!!.count < 50) {
                    bottomSheetListView!!.removeFooterView(footer)
                    bottomSheetListView!!.setOnScrollListener(null)
                }
            }

            // This uses the same threshold of 10 as onCreateView, now applied to the fetched list.
            if (zcChoices.size > 10) {
                searchLayout!!.visibility = View.VISIBLE
                canShowSelectedCount = true
            } else {
                if (!field!!.isLookup) {
                    searchLayout!!.visibility = View.GONE
                } else {
                    searchLayout!!.visibility = View.VISIBLE
                }
                canShowSelectedCount = false
            }
            changeChoiceCountValue()
        } else if (state == 999) {
            // Returns to the first visible row recorded by onScroll before the page load, so the
            // list does not jump.
            bottomSheetListView!!.setSelection(currentListSelection)
        } else if (state == 998) {
            if (multiChoiceAdapter != null) {
                multiChoiceAdapter!!.setZCChoicesAndSelChoice(zcChoices, selChoiceList)
                multiChoiceAdapter!!.notifyDataSetChanged()
            }
            changeSelectAllLayout()
        }

        if (!recordValue!!.isLoadMoreRequiredForChoices) {
            bottomSheetListView!!.removeFooterView(footer)
            bottomSheetListView!!.setOnScrollListener(null)
        } else {
            if (bottomSheetListView!!.footerViewsCount == 0) {
                bottomSheetListView!!.addFooterView(footer)
                bottomSheetListView!!.setOnScrollListener(this)
            }
        }

        ZCBaseUtil.setShowLoading(true)

        if (getProgressBarId() != -1) {
            val progressBarlayout = fragmentView.findViewById<View>(getProgressBarId()) as RelativeLayout
            ZCBaseUtil.dismissProgressBar(progressBarlayout)
        }
    }

    override fun getContentView(): View {
        return fragmentView
    }

    override fun getShowCrouton(): Boolean {
        return false
    }

    override fun onPostExecute() {
    }

    /**
     * Stores the adapter's current picks, or an empty list when no adapter exists.
     */
    private fun saveChoiceValue() {

        if (multiChoiceAdapter != null) {
            recordValue!!.setChoiceValues(multiChoiceAdapter!!.getSelectedItems())
        } else {
            recordValue!!.setChoiceValues(ArrayList())
        }
    }

    /**
     * The box is checked only when the displayed list is non-empty and every displayed row is
     * selected; an empty list leaves it unchecked.
     */
    private fun changeSelectAllLayout() {
        if (isSelectAllEnabled) {
            selectAllCheckBox!!.isChecked = getDisplayingChoiceList().isNotEmpty() && multiChoiceAdapter!!.isAllDisplayedChoicesSelected()
        }
    }

    /**
     * In select-all mode it shows "picked of total", for example "3 of 12". Otherwise it shows the
     * floating bar when the selection is non-empty and canShowSelectedCount is true, measuring it
     * and padding the list the first time. In all other cases it hides the bar and removes the
     * padding.
     */
    private fun changeChoiceCountValue() {

        if (isSelectAllEnabled) {
            choiceCount!!.text = selChoiceList!!.size.toString() + " of " + zcChoices.size
            setArrow()
            changeSelectAllLayout()
        } else if (selChoiceList != null && selChoiceList!!.size > 0 && canShowSelectedCount) {

            if (selected_choices_count_layout!!.visibility != View.VISIBLE) {
                selected_choices_count_layout!!.visibility = View.VISIBLE
                selected_choices_count_layout!!.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                bottomSheetListView!!.setPadding(0, 0, 0, selected_choices_count_layout!!.measuredHeight)
            }
            selected_choices_count_text_view!!.setText(selChoiceList!!.size.toString() + " " + resources.getString(R.string.form_multiselect_message_selected))
        } else {
            selected_choices_count_layout!!.visibility = View.GONE
            bottomSheetListView!!.setPadding(0, 0, 0, 0)
        }
    }


    /**
     * mutate() makes the bar background's GradientDrawable its own, so setColor does not reach
     * other views that share the drawable. The bar is theme-colored with a down arrow in the
     * selected-only view, and otherwise uses a fixed color with an up arrow.
     */
    @SuppressLint("NewApi")
    fun changeChoiceCountLayoutColor() {
        if (isSelectAllEnabled) {
            setArrow()
            changeSelectAllLayout()
        } else {
            val shapeDrawable = selected_choices_count_layout!!.getBackground() as LayerDrawable
            shapeDrawable.mutate()
            val set_rect_shape = shapeDrawable
                    .findDrawableByLayerId(R.id.item_for_selected_choices_count_bg)
            val gradientDrawable = set_rect_shape as GradientDrawable
            if (isShowingSelectedChoices) {
                gradientDrawable.setColor(themeColor)
                selected_choices_count_text_view!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, downIconDrawable, null)
            } else {
                gradientDrawable.setColor(resources
                        .getColor(R.color.selected_choices_bg_color))
                selected_choices_count_text_view!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, upIconDrawable, null)
            }
        }
    }

    /**
     * For the "x of y" text the arrow points up in the selected-only view and down otherwise; with
     * nothing picked there is no arrow.
     */
    @SuppressLint("NewApi")
    fun setArrow() {
        if (!selChoiceList!!.isEmpty()) {
            if (isShowingSelectedChoices) {
                choiceCount!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, upIconDrawable, null)
                choiceCount!!.setTextColor(themeTextColor)
            } else {
                choiceCount!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, downIconDrawable, null)
                choiceCount!!.setTextColor(resources.getColor(R.color.choice_field_choices_count_text_color))
            }
        } else {
            choiceCount!!.setTextColor(resources.getColor(R.color.choice_field_choices_count_text_color))
            choiceCount!!.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        }
    }

    /**
     * A new icon is built on each access, so its color follows the mode at that moment. It has
     * size 20 and 5 dp of left padding.
     */
    private val upIconDrawable: FontIconDrawable
        get() {
            val selectChoiceIcon = FontIconDrawable(context, context!!.getResources().getString(R.string.icon_upArrow), 20,
                    getArrowIconColor())
            val singlePadding = ZCBaseUtil.dp2px(5, context)
            selectChoiceIcon.setPadding(singlePadding, 0, 0, 0)
            return selectChoiceIcon
        }

    private val downIconDrawable: FontIconDrawable
        get() {
            val selectChoiceIcon = FontIconDrawable(context, context!!.getResources().getString(R.string.icon_downArrow), 20,
                    getArrowIconColor())
            val singlePadding = ZCBaseUtil.dp2px(5, context)
            selectChoiceIcon.setPadding(singlePadding, 0, 0, 0)
            return selectChoiceIcon
        }

    /**
     * The floating bar's arrow is always white. In select-all mode the arrow color follows the
     * count text color.
     */
    fun getArrowIconColor(): Int {
        if (isSelectAllEnabled) {
            return if (isShowingSelectedChoices) themeTextColor else resources.getColor(R.color.choice_field_choices_count_text_color)
        } else {
            return Color.parseColor("#FFFFFF")
        }
    }

    /**
     * Adds only if an equal choice is not already in the list, using equals rather than the key
     * match that the removal method uses.
     */
    fun setSearchedSelectedChoices(selectedChoice: ZCChoice) {
        if (!selectedChoices.contains(selectedChoice)) {
            selectedChoices.add(selectedChoice)
        }
    }

    /**
     * Picks collected across searches. After a toggle, selChoiceList refers to this same list, so
     * changes here show up there.
     */
    private val selectedChoices = ArrayList<ZCChoice>()
    fun getSearchedSelectedChoices(): MutableList<ZCChoice> {
        return selectedChoices
    }

    /**
     * Removes the first entry with a matching key from each list; choices with no match leave the
     * lists unchanged.
     */
    fun removeSelectedSearchedChoice(selectedChoice: ZCChoice) {
        for (i in selectedChoices.indices) {
            if (selectedChoices[i].key == selectedChoice.key) {
                selectedChoices.removeAt(i)
                break
            }
        }
        for (i in selectedChoicesWithSearch.indices) {
            if (selectedChoicesWithSearch[i].key == selectedChoice.key) {
                selectedChoicesWithSearch.removeAt(i)
                break
            }
        }

    }

    /**
     * Picks that match the current search in the selected-only view. Only
     * performSearchChoiceAction fills it, and only when the search text is non-empty.
     */
    private val selectedChoicesWithSearch = ArrayList<ZCChoice>()
    fun getSelectedChoicesWithSearchInNewRef(): List<ZCChoice> {
        return java.util.ArrayList(selectedChoicesWithSearch)
    }

    fun getSelectedChoicesInNewRef(): List<ZCChoice> {
        return java.util.ArrayList(selectedChoices)
    }

    /**
     * Stores the given list by reference; later changes to that list show up in zcChoices.
     */
    fun setZcChoices(zcChoices: MutableList<ZCChoice>) {
        this.zcChoices = zcChoices
    }

    fun getZcChoices(): MutableList<ZCChoice> {
        return zcChoices
    }

    /**
     * First visible row from the last scroll event, used to restore position after a page load.
     */
    private var currentListSelection: Int = 0


    /**
     * The end is reached when the first visible row plus the visible rows equals the total, footer
     * included. Example: 40 + 10 = 50 starts a state 999 load if no task is running and more pages
     * remain.
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        currentListSelection = firstVisibleItem
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            if (lookUpTask == null || lookUpTask!!.status == AsyncTask.Status.FINISHED) {
                if (recordValue!!.isLoadMoreRequiredForChoices) {
                    lookUpTask = ZCAsyncTask<Any?>(this)
                    ZCBaseUtil.setShowLoading(false)
                    setShowCrouton(true)
                    state = 999
                    lookUpTask!!.execute()
                }
            }
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

    }

    fun setProgressBarId(progressBarId: Int) {
        this.progressBarId = progressBarId
    }

    override fun getProgressBarId(): Int {
        return progressBarId
    }

    fun setReloadPageId(reloadPageId: Int) {
        this.reloadPageId = reloadPageId
    }

    override fun getReloadPageId(): Int {
        return reloadPageId
    }

    fun getBottomSheetListView(): BottomSheetChoiceListView? {
        return bottomSheetListView
    }

    fun getNoChoiceAvailableLayout(): LinearLayout? {
        return noChoiceAvailableLayout
    }

    fun getSelected_choices_count_layout(): FrameLayout? {
        return selected_choices_count_layout
    }

    fun getSelectAllChoicesFrameLayout(): FrameLayout? {
        return selectAllChoicesFrameLayout
    }

    fun getSearchEditText(): ZCCustomEditText? {
        return searchEditText
    }

    fun getProgressBarLayout(): RelativeLayout? {
        return progressBarLayout
    }


    /**
     * Remote or heavy searches go through a task; the rest are filtered in memory. The task state
     * is 998 when choices are incomplete, or 996 when they are complete but contain accents or
     * exceed 6000. Example: 7000 complete choices without accents use 996.
     */
    fun performSearchChoiceAction() {
        searchString = searchEditText!!.text.toString()
        if (!isShowingSelectedChoices && (!recordValue!!.isLastReachedForChoices || recordValue!!.field.isChoiceListContainsAccentChar || recordValue!!.choicesWithSameReference.size > 6000)) {
            bottomSheetListView!!.removeFooterView(footer)
            recordValue!!.setSearchString(searchString)
            lookUpTask = ZCAsyncTask<Any?>(this)
            if (!recordValue!!.isLastReachedForChoices) {
                state = 998
            } else {
                if (!recordValue!!.field.isChoiceListContainsAccentChar && recordValue!!.getChoices().size <= 6000) {
                    state = 998
                } else {
                    recordValue!!.setLastReachedForChoicesInSearch(true)
                    state = 996
                }
            }

            val choiceFetchAsyncTask = lookUpTask as ZCAsyncTask<Any?>
            if (getProgressBarId() != -1) {
                ZCBaseUtil.setLoaderType(998)
                ZCBaseUtil.showProgressBar(mActivity, fragmentView.findViewById<View>(getProgressBarId()) as RelativeLayout)
            }
            ZCBaseUtil.setShowLoading(false)
            // Waiting 1000 ms lets typing settle. Each keystroke cancels the previous task in
            // onTextChanged, and a cancelled task is skipped here, so only the last one runs. If
            // the thread pool refuses the task, it is run through execute() instead and the
            // rejection is logged.
            Handler().postDelayed({
                if (choiceFetchAsyncTask.isCancelled()) {
                    return@postDelayed
                }
                try {
                    choiceFetchAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } catch (e: RejectedExecutionException) {
                    choiceFetchAsyncTask.execute()

                    val infoMap = java.util.HashMap<String, String>(2)
                    infoMap.put("Action Name", "Multiselect Async Task Rejected")
                    var message = e.message
                    message = if (message == null) "" else message
                    infoMap.put("Error Message", message)
                    infoMap.put("Module", "Form")
                    ZOHOCreator.addJAnalyticsEvent(12006, infoMap)
                }
            }, 1000)
            // The adapter is cleared while the search runs, so old rows do not stay on screen
            // under the loader.
            noChoiceAvailableLayout!!.visibility = View.GONE
            if (multiChoiceAdapter == null) {
                return
            }
            multiChoiceAdapter!!.clear()
        } else {
            // In the selected-only view it filters selChoiceList and records matches in
            // selectedChoicesWithSearch; otherwise it filters choicesWithSameReference. An empty
            // query matches every choice, since contains("") is always true.
            val newSearchChoices = ArrayList<ZCChoice>()
            val query = stripDiacriticasForNormalizedString(searchString).lowercase(Locale.getDefault())
            selectedChoicesWithSearch.clear()
            if (isShowingSelectedChoices) {
                for (zcChoc in selChoiceList!!) {
                    val choiceValue = zcChoc.value
                    val newChoiceValue = choiceValue.lowercase(Locale.getDefault())
                    // Check if query string is in the choice
                    if (newChoiceValue.contains(query)) {
                        newSearchChoices.add(zcChoc)
                        if (searchString.length > 0) {
                            selectedChoicesWithSearch.add(zcChoc)
                        }
                    }

                }
            } else {
                for (zcChoc in recordValue!!.choicesWithSameReference) {
                    val choiceValue = zcChoc.value
                    val newChoiceValue = choiceValue.lowercase(Locale.getDefault())
                    // Check if query string is in the choice
                    if (newChoiceValue.contains(query)) {
                        newSearchChoices.add(zcChoc)
                    }
                }
            }
            if (multiChoiceAdapter != null) {
                multiChoiceAdapter!!.setZCChoicesAndSelChoice(newSearchChoices, selChoiceList)
                multiChoiceAdapter!!.notifyDataSetChanged()
            }
            if (newSearchChoices.size == 0) {
                noChoiceAvailableLayout!!.visibility = View.VISIBLE
            } else {
                noChoiceAvailableLayout!!.visibility = View.GONE
            }
            changeSelectAllLayout()
        }
    }

    /**
     * Example: "Café" written with a precomposed é is not in NFD form, so it is decomposed and
     * returned as "Cafe". ASCII-only text is already in NFD form and is returned unchanged.
     */
    fun stripDiacriticasForNormalizedString(stringWithDiacriticas: String): String {
        var stringWithDiacriticas = stringWithDiacriticas
        // Decompose to NFD and drop the combining diacritical marks.
        if (!Normalizer.isNormalized(stringWithDiacriticas, Normalizer.Form.NFD)) {
            val decomposedString = Normalizer.normalize(stringWithDiacriticas, Normalizer.Form.NFD)
            stringWithDiacriticas = decomposedString.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        }
        return stringWithDiacriticas
    }

    override fun onResume() {
        super.onResume()

    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    @Throws(ZCException::class, CloneNotSupportedException::class)
    override fun doInBackground() {

    }


    /**
     * Shows a spacer below the list at the keyboard's height, or hides it.
     */
    fun showExtraView(show: Boolean) {
        if (show) {
            setHeightForExtraView()
            extraView!!.visibility = View.VISIBLE
        } else
            extraView!!.visibility = View.GONE
    }

    /**
     * Keyboard height is the root height minus the bottom of the visible frame minus the
     * navigation bar. Example: 2000 - 1200 - 100 = 700 px.
     */
    fun setHeightForExtraView() {
        val r = Rect()
        val extraViewLayoutParams: RelativeLayout.LayoutParams
        fragmentView.getWindowVisibleDisplayFrame(r)
        val screenHeight = fragmentView.rootView.height
        val keypadHeight = screenHeight - r.bottom - ZCBaseUtil.getNavigationBarHeight(mActivity)
        extraViewLayoutParams = extraView!!.layoutParams as RelativeLayout.LayoutParams
        extraViewLayoutParams.height = keypadHeight
        extraView!!.layoutParams = extraViewLayoutParams
    }

    /**
     * Builds the description popup with an up arrow and places it under the given view, centered
     * horizontally. On SDK 20 and above it uses a drop-down anchor; below that it is placed at a
     * position computed from scale. The popup is kept in the companion so the delayed dismiss can
     * reach it.
     */
    fun showToolTip(view: View?) {
        toolTipPopUpWindow = PopupWindow(context)
        val location = IntArray(2)
        view!!.getLocationOnScreen(location)
        val getxy_reports_listview = location[1]
        val activity = context as Activity
        val layoutInflater = activity.layoutInflater
        val popupView = layoutInflater.inflate(R.layout.tooltip_message_with_arrowup_popup, null) as View
        val otpMessage = popupView.findViewById<View>(R.id.toolTip_Text_message) as ZCCustomTextView
        otpMessage.text = field!!.descriptionMessage
        otpMessage.setTextColor(Color.WHITE)
        toolTipPopUpWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val backgroundDrawable = resources.getDrawable(R.drawable.tooltip_popup)
        otpMessage.setBackgroundDrawable(backgroundDrawable)
        val tooltipArrowView = popupView.findViewById<View>(R.id.TooltipArrow_Up) as CustomTooltipArrowView
        tooltipArrowView.setFillColorArrow(Color.parseColor("#616161"))
        tooltipArrowView.setStrokeWidth(0.0)
        tooltipArrowView.setDisableArrowShadowLayer(true)
        toolTipPopUpWindow!!.contentView = popupView
        toolTipPopUpWindow!!.isOutsideTouchable = true
        if (Build.VERSION.SDK_INT >= 21) {
            otpMessage.elevation = (3 * scale)
        }
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val yLocationOfTool_Tip = getxy_reports_listview + popupView.measuredHeight
        tooltipArrowView.visibility = View.VISIBLE
        if (Build.VERSION.SDK_INT > 19) {
            toolTipPopUpWindow!!.showAsDropDown(view, view.width / 2 - popupView.measuredWidth / 2, view.scrollY, Gravity.TOP or Gravity.LEFT)
        } else {
            toolTipPopUpWindow!!.width = ViewGroup.LayoutParams.WRAP_CONTENT
            toolTipPopUpWindow!!.height = ViewGroup.LayoutParams.WRAP_CONTENT
            otpMessage.setPadding((10 * scale).toInt(), (5 * scale).toInt(), (10 * scale).toInt(), (5 * scale).toInt())
            toolTipPopUpWindow!!.showAtLocation(view, 0, view.width / 2 - popupView.measuredWidth / 2 + (4 * scale).toInt(), yLocationOfTool_Tip + (10 * scale).toInt())
        }
    }

    override fun onAsyncTaskFinished(status: Int, e: ZCException?) {
    }

    /**
     * Rebuilds the list and selection from recordValue and resets selectedChoices to the stored
     * picks. It applies the same threshold of 10 and the same footer rules as a finished state 997
     * load.
     */
    fun refreshChoices() {
        zcChoices = recordValue!!.choices
        selChoiceList = recordValue!!.choiceValues
        selectedChoices.clear()
        selectedChoices.addAll(selChoiceList as ArrayList<ZCChoice>)
        multiChoiceAdapter = MultiChoiceAdapter.getInstance(this, mActivity, zcChoices, selChoiceList, fieldType, false, formLayoutType)
        bottomSheetListView!!.adapter = multiChoiceAdapter
        if (zcChoices.size > 0) {
            noChoiceAvailableLayout!!.setVisibility(View.GONE)
        } else {
            noChoiceAvailableLayout!!.setVisibility(View.VISIBLE)
        }

        if (zcChoices.size > 10) {
            searchLayout!!.visibility = View.VISIBLE
            canShowSelectedCount = true
        } else {
            if (!field!!.isLookup) {
                searchLayout!!.visibility = View.GONE
            } else {
                searchLayout!!.visibility = View.VISIBLE
            }
            canShowSelectedCount = false
        }

        changeChoiceCountValue()

        if (!recordValue!!.isLoadMoreRequiredForChoices) {
            bottomSheetListView!!.removeFooterView(footer)
            bottomSheetListView!!.setOnScrollListener(null)
        } else {
            if (bottomSheetListView!!.footerViewsCount == 0) {
                bottomSheetListView!!.addFooterView(footer)
                bottomSheetListView!!.setOnScrollListener(this)
            }
        }
    }

    fun setShowCrouton(showCrouton: Boolean) {

    }

    /**
     * The popup is held in a companion object, so all instances share it, and a tooltip opened by
     * one sheet can be dismissed by another.
     */
    companion object {
        private var toolTipPopUpWindow: PopupWindow? = null
    }
}
