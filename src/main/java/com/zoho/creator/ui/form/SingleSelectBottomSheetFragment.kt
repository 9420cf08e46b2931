/*
 * Shows a bottom sheet listing the choices of one single-select form field and writes the picked
 * choice back into the field's record value. onCreateView looks at the field and the record state
 * and either lists the choices already held or starts a ZCAsyncTask. That task's doInBackground
 * and onPostExecute both branch on the shared state value, which is set just before execute.
 * Typing in the search box either filters the loaded choices at once or starts a search task after
 * a one-second delay, and scrolling to the footer loads the next page. On dismiss, a running task
 * is cancelled and the owning form fragment is called back with the record value.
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
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.form.CombinedFieldForIntegration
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
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.ZCAsyncTask
import com.zoho.creator.ui.base.ZCAsyncTaskHelper
import com.zoho.creator.ui.base.ZCAsyncTaskInterface
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ZCTaskInvokerExtended
import com.zoho.creator.ui.form.view.BottomSheetChoiceListView

import java.text.Normalizer
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.RejectedExecutionException

/**
 * Acts as its own task invoker, scroll listener and task interface, so every ZCAsyncTask built
 * here calls back into this instance. lookUpTask holds the latest task, and starting a new one
 * replaces it, which is how the text watcher, onScroll and onDismiss find the task to check or
 * cancel.
 */
class SingleSelectBottomSheetFragment : BottomSheetDialogFragment, ZCTaskInvokerExtended,
    AbsListView.OnScrollListener, ZCAsyncTaskInterface {

    /**
     * No-argument constructor for re-creation by the framework. Nothing is set here, so
     * recordValue stays null and onCreateView then returns no view.
     */
    constructor() : super()

    /**
     * Used by form screens. field and fieldType are copied from recordValue when it is given and
     * stay null otherwise.
     */
    constructor(
        fragment: ZCFragment?,
        recordValue: ZCRecordValue?,
        formLayoutType: Int
    ) {
        this.fragment = fragment
        this.recordValue = recordValue
        if (recordValue != null) {
            this.field = recordValue.field
            this.fieldType = recordValue.field.type
        }

        this.formLayoutType = formLayoutType
    }

    /**
     * Variant for connection forms. zcApplication, connection and zcConnectionForm are lateinit
     * and set only here, so the state 993 branch of doInBackground, which reads all three, needs
     * an instance built this way.
     */
    constructor(
        fragment: ZCFragment?,
        recordValue: ZCRecordValue?,
        formLayoutType: Int,
        zcApplication: ZCApplication,
        connection: ZCConnection,
        zcConnectionForm: ZCConnectionForm
    ) {
        this.fragment = fragment
        this.recordValue = recordValue
        if (recordValue != null) {
            this.field = recordValue.field
            this.fieldType = recordValue.field.type
        }

        this.formLayoutType = formLayoutType
        this.zcApplication = zcApplication
        this.connection = connection
        this.zcConnectionForm = zcConnectionForm
    }

    /**
     * Inflated in onCreateView and read by the task callbacks, the dialog show listener and
     * getContentView. Since it is lateinit, reading it before onCreateView throws.
     */
    private lateinit var fragmentView: View
    /**
     * Material sheet container, looked up when the dialog is shown; it stays null if the lookup
     * finds nothing.
     */
    private var bottomSheet: FrameLayout? = null


    private var mActivity: Activity? = null
    /**
     * Null until the dialog's show listener runs. The focus listeners reach it with a safe call,
     * so a focus that comes too early, or a missing container, leaves the sheet's state unchanged.
     */
    private var behavior: BottomSheetBehavior<*>? = null

    private var field: ZCField? = null

    private var fieldType: ZCFieldType? = null



    /**
     * Choice currently checked in the list. It is seeded from recordValue through selectedChoice
     * and updated on item click, and it is passed to every new adapter so the check mark survives
     * a rebuild.
     */
    private var selChoice: ZCChoice? = null

    /**
     * JvmName renames the property accessors so they do not clash with the getProgressBarId
     * override below. onCreateView sets the value to the loader layout id, and every loader call
     * is skipped when it is -1.
     */
    @get:JvmName("progressBarIdValue") @set:JvmName("progressBarIdValue")
    var progressBarId: Int = 0


    /**
     * Renamed for the same reason as progressBarId. It holds the network error layout id and is
     * handed out through getReloadPageId.
     */
    @get:JvmName("reloadPageIdValue") @set:JvmName("reloadPageIdValue")
    var reloadPageId: Int = 0

    /**
     * Chooses the branch that doInBackground and onPostExecute take, and is set right before each
     * execute. Branches 994 and 993 end by setting it to 997, and 996 sets it to 998, so
     * onPostExecute handles them as 997, 997 and 998.
     */
    private var state = 0
    /**
     * Replaced by a new instance whenever the whole list changes, and updated in place through
     * setZCChoicesAndSelChoice for search results.
     */
    private var singleSelectAdapter: SingleSelectAdapter? = null
    /**
     * Set in onCreateDialog; the add-entry click cancels it.
     */
    lateinit var bottomSheetDialog: Dialog

    private var searchCountBadge: ZCCustomTextView? = null

    private var bottomSheetListView: BottomSheetChoiceListView? = null
    private var contentLayout: RelativeLayout? = null
    var progressBarLayout: RelativeLayout? = null
        private set
    private var extraView: View? = null
    private var searchLayout: LinearLayout? = null


    private var isSearchInListViewFocused = false
    var searchEditText: ZCCustomEditText? = null
        private set
    var noChoiceAvailableLayout: LinearLayout? = null
        private set
    private var cancelSheetTextView: ZCCustomTextView? = null
    private var lookupAddIcon: ZCCustomTextView? = null
    /**
     * First visible row, saved by onScroll and restored after a page load rebuilds the adapter, so
     * the list does not jump back to the top.
     */
    private var currentListSelection = 0
    /**
     * Latest task started. The text watcher, onScroll and onDismiss read its status before
     * cancelling it or starting another.
     */
    var lookUpTask: ZCAsyncTask<Any?>? = null
        private set

    private var softKeyboardHandledLinearLayout: SoftKeyboardHandledLinearLayout? = null
    private var footer: RelativeLayout? = null
    private var otherChoiceFooterLayout: LinearLayout? = null
    private var otherChoiceLayout: LinearLayout? = null
    var otherChoiceValueEditText: ZCCustomEditText? = null
        private set
    private var cancelOtherIcon: ZCCustomTextView? = null
    private var otherRadioButton: RadioButton? = null
    private var isAllowChoice = false
    /**
     * Display density, used to turn dp values such as offset and the tooltip padding into pixels.
     */
    private var scale = 0f
    private var titleTextView: ZCCustomTextView? = null
    /**
     * Working list shown by the adapter. Background branches replace it with the record value's
     * choices or with a filtered copy, and onPostExecute hands it to the adapter.
     */
    var zcChoices: MutableList<ZCChoice> = ArrayList()
    /**
     * When set, the next search-box change only consumes the flag and hides the loader instead of
     * starting a search.
     */
    private var isTextChangedFromCancelSearch = false
    private var integSearchLayout: RelativeLayout? = null
    /**
     * Search fields of an integration lookup. Each one with a non-empty searchValue counts toward
     * getSearchCount.
     */
    private var combinedFieldsForIntegration: List<CombinedFieldForIntegration>? = null
    /**
     * True when the integration has exactly one combined field. In that case the sheet's own
     * search box writes into that field instead of the separate search screen being used.
     */
    private var isIntegrationFieldHasOnlyOneCombinedField = false
    /**
     * Text read from the search box by performSearchChoiceAction. It may be emptied there before
     * it is stored in recordValue.
     */
    private var searchString = ""
    private var isCRM = false
    /**
     * Peek height in dp; onCreateDialog multiplies it by scale.
     */
    private var offset = 500
    /**
     * Subform entry whose values hold the lookup filter field. onCreateView sets it only when
     * filtered choices must be fetched.
     */
    private var subFormRecord: ZCRecord? = null
    var fragment: ZCFragment? = null
        private set
    var recordValue: ZCRecordValue? = null
        private set
    /**
     * Field in subFormRecord named by the first lookup filter key. The state 994 branch reruns its
     * formula handling before the list is shown.
     */
    private var lookupFilterField: ZCField? = null
    private var formLayoutType = 0
    private lateinit var zcApplication: ZCApplication
    private lateinit var connection: ZCConnection
    private lateinit var zcConnectionForm: ZCConnectionForm

    /**
     * The style is set here, before the dialog is built, so the custom bottom sheet theme applies
     * to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }


    /**
     * Binds the views and then takes one of three paths. Connection forms load their options,
     * other forms either list the choices they already hold or start a load, and the loader stays
     * visible while a task runs. Returns null when no record value was given.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.bottom_sheet_layout, container, false)
        mActivity = activity


        Settings.System.getFloat(
            mActivity!!.getContentResolver(),
            Settings.System.FONT_SCALE, 1f
        )
        scale = mActivity!!.getResources().getDisplayMetrics().density
        progressBarId = R.id.relativelayout_progressbar
        reloadPageId = R.id.networkerrorlayout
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
        // The footer and the other-choice layout are inflated without a parent because they are
        // added to and removed from the list as footer views later.
        footer = layoutInflater.inflate(R.layout.footer, null) as RelativeLayout
        otherChoiceFooterLayout = layoutInflater.inflate(R.layout.other_choice_footer_layout,null) as LinearLayout
        otherChoiceLayout = otherChoiceFooterLayout!!.findViewById<View>(R.id.other_choice_layout) as LinearLayout
        otherChoiceValueEditText = otherChoiceFooterLayout!!.findViewById<View>(R.id.other_choice_value_edit_text) as ZCCustomEditText
        cancelOtherIcon = otherChoiceFooterLayout!!.findViewById<View>(R.id.cancel_other_icon) as ZCCustomTextView
        otherRadioButton = otherChoiceFooterLayout!!.findViewById<View>(R.id.other_radio_button) as RadioButton
        val N: Int
        integSearchLayout = fragmentView.findViewById<View>(R.id.integ_search_layout) as RelativeLayout
        searchCountBadge = fragmentView.findViewById<View>(R.id.search_count_badge) as ZCCustomTextView
        progressBarLayout = fragmentView.findViewById<View>(R.id.relativelayout_progressbar) as RelativeLayout
        extraView = fragmentView.findViewById<View>(R.id.keyboardView)
        // An instance made with the no-argument constructor never has recordValue set, so no view
        // is returned for it.
        if (recordValue == null) {
          return null
        }

        // The add icon is shown only for lookup fields that allow new entries. In dark theme its
        // color comes from a fixed resource, otherwise from the app theme color.
        if (field != null) {
          if (field!!.isLookup) {
            if (field!!.isNewEntriesAllowed) {
              lookupAddIcon!!.setVisibility(View.VISIBLE)
              if (ZCTheme.isDarkThemeApplied) {
                lookupAddIcon!!.setTextColor(
                  mActivity!!.getResources().getColor(R.color.lookup_add_icon_color)
                )
              } else {
                lookupAddIcon!!.setTextColor(ZCBaseUtil.getThemeColor(mActivity))
              }
            }
          }
        }
        if (field != null) {
            titleTextView!!.text = field!!.displayName
        }

        // selectedChoice reads recordValue and may reassign zcChoices to the same record list.
        // Assigning zcChoices first therefore leaves both pointing at recordValue's choices.
        zcChoices = recordValue!!.choices
        selChoice = selectedChoice
        isAllowChoice = recordValue!!.isAllowotherchoice
        // The shared LOOKUP_FIELD user object is cast without a null check, so it must be set
        // before this view is created. Its type and lookup flags drive the branches below,
        // separately from this.field.
        val lookUpField = ZCBaseUtil.getUserObject("LOOKUP_FIELD") as ZCField
        otherChoiceLayout!!.setVisibility(View.GONE)
        // The adapter is built now, so the search listeners have one to update even if a task
        // later replaces the list.
        singleSelectAdapter = SingleSelectAdapter.getInstance(
            mActivity,
            zcChoices,
            selChoice,
            false,
            this.fieldType,
            false, formLayoutType
        )
        // Search box rule: with up to 10 choices it shows only for non-integration lookups, and
        // with more than 10 it always shows. For example, a dropdown with 8 choices hides it and
        // one with 12 shows it.
        if (zcChoices.size <= 10) {
            if (recordValue!!.field.isLookup) {
                if (recordValue!!.field.type != ZCFieldType.INTEGRATION) {
                    searchLayout!!.setVisibility(View.VISIBLE)
                } else {
                    searchLayout!!.setVisibility(View.GONE)
                }
            } else {
                searchLayout!!.setVisibility(View.GONE)
            }
        } else {
            searchLayout!!.setVisibility(View.VISIBLE)
        }
        // Listeners are attached before any setText below. Restoring recordValue.searchString into
        // the box therefore passes through the text watcher, which ignores text equal to the
        // stored non-empty search.
        setListeners()
        ZCBaseUtil.setLoaderType(998)
        // A search left over from an earlier opening is undone. The metadata choices are restored
        // and, except for integration lookups, the stored search text is cleared, so the sheet
        // opens on the full list.
        if (recordValue!!.isSearchValueAvailable) {
            if (recordValue!!.field.isLookup) {
                if (recordValue!!.field.type == ZCFieldType.INTEGRATION) {
                    recordValue!!.setChoiceAfterCancelSearchIntegField(recordValue!!.choiceObtainedInMeta)
                } else {
                    recordValue!!.searchString = ""
                    recordValue!!.setChoiceAfterCancelSearch(recordValue!!.choiceObtainedInMeta)
                }
            } else {
                recordValue!!.searchString = ""
                recordValue!!.setChoiceAfterCancelSearchIntegField(recordValue!!.choiceObtainedInMeta)
            }
        }
        // Connection forms fetch their options through state 993 when nothing is loaded yet or a
        // filtered fetch is pending. Otherwise the held choices are listed with no paging footer.
        if(fragment is ConnectionFormFragment){
            if (zcChoices.size == 0 || recordValue!!.isNeedToFetchFilteredChoices) {
                recordValue!!.clearChoices()
                lookUpTask = ZCAsyncTask(this)
                state = 993
                if (progressBarId != -1) {
                    ZCBaseUtil.setLoaderType(998)
                    ZCBaseUtil.showProgressBar(
                        mActivity,
                        fragmentView.findViewById<View>(progressBarId) as RelativeLayout
                    )
                }
                ZCBaseUtil.setShowLoading(false)

                lookUpTask!!.execute()
            }else{
                zcChoices = recordValue!!.choices
                singleSelectAdapter = SingleSelectAdapter.getInstance(
                    context,
                    zcChoices,
                    selChoice,
                    false,
                    this.fieldType,
                    false, formLayoutType
                )
                bottomSheetListView!!.adapter = singleSelectAdapter
                bottomSheetListView!!.removeFooterView(footer)
                bottomSheetListView!!.setOnScrollListener(null)
            }

        } else {
            // Other-choice styling: dropdowns hide the radio and tint the row with the theme color
            // at 15% alpha, while radio fields show a checked radio on a transparent row. In both
            // cases the text box is made editable.
            if (isAllowChoice) {
                if (fieldType == ZCFieldType.DROPDOWN) {
                    otherRadioButton!!.setVisibility(View.GONE)
                    otherChoiceLayout!!.setBackgroundColor(
                        ZCBaseUtil.getColorWithAlpha(
                            ZCBaseUtil.getThemeColor(
                                mActivity
                            ), 0.15f
                        )
                    )
                } else if (fieldType == ZCFieldType.RADIO) {
                    otherRadioButton!!.setVisibility(View.VISIBLE)
                    otherRadioButton!!.setChecked(true)
                    otherChoiceLayout!!.setBackgroundColor(
                        mActivity!!.getResources().getColor(R.color.transparent)
                    )
                }
                otherChoiceValueEditText!!.setClickable(true)
                otherChoiceValueEditText!!.setFocusable(true)
                otherChoiceValueEditText!!.setFocusableInTouchMode(true)
            }

            // An integration lookup starts with no search values. With more than one combined
            // field, the search icon opens a separate search screen with request code 13 and hands
            // over the field through the SEARCH_ZCFIELD user object. The result comes back in
            // onActivityResult.
            if (lookUpField.type == ZCFieldType.INTEGRATION) {
                combinedFieldsForIntegration = lookUpField.combinedFieldsForIntegration
                recordValue!!.searchString = ""
                removeCombinedFieldsSearchValue()
              isIntegrationFieldHasOnlyOneCombinedField = isIntegrationFieldHasOnlyOneCombinedField()
                if (!isIntegrationFieldHasOnlyOneCombinedField) {
                    integSearchLayout!!.setVisibility(View.VISIBLE)
                    val params = titleTextView!!.layoutParams as LinearLayout.LayoutParams
                    params.rightMargin = 0
                    setSearchCountLayout()
                    integSearchLayout!!.setOnClickListener {
                        val recordActivity = Intent(
                            context,
                            IntegrationFieldSearchActivity::class.java
                        )
                        ZCBaseUtil.setUserObject(
                            "SEARCH_ZCFIELD",
                            lookUpField
                        )
                        startActivityForResult(recordActivity, 13)
                    }
                }
            }
            // For a subform lookup, the entry position is copied into the subform. When filtered
            // choices are needed, the entry is read at that position minus one, so position 3
            // reads entry index 2.
            if (lookUpField.isSubformField) {
                val baseForm = lookUpField.baseForm!!
                val subForm = baseForm.baseSubFormField
                if (subForm != null) {
                    if (recordValue!!.isNeedToFetchFilteredChoices) {
                        subFormRecord = subForm.getSubFormEntry(
                            recordValue!!.subFormRecordEntryPosition - 1
                        )
                    }
                    subForm.subFormEntryPosition = recordValue!!.subFormRecordEntryPosition
                }
            }

            // A V2 lookup with a pending filtered fetch clears its choices and reloads through
            // state 997. Otherwise the held choices are used only when all of these hold: the
            // device is online, the field is not a lookup or is an integration; the list is
            // complete, fetched once, not a lookup, or not V2; the field is not a V2 users field;
            // and it is not an integration. Every other case loads through state 997.
            if (lookUpField.isLookup && recordValue!!.isNeedToFetchFilteredChoices && ZOHOCreator.isV2API) {
                recordValue!!.clearChoices()
                lookUpTask = ZCAsyncTask(this)
                state = 997
                if (progressBarId != -1) {
                    ZCBaseUtil.setLoaderType(998)
                    ZCBaseUtil.showProgressBar(
                        mActivity,
                        fragmentView.findViewById<View>(progressBarId) as RelativeLayout
                    )
                }
                ZCBaseUtil.setShowLoading(false)
                lookUpTask!!.execute()
            } else if ((ZCBaseUtil.isNetworkAvailable(context) || !lookUpField.isLookup
                        || lookUpField.type == ZCFieldType.INTEGRATION)
                && (recordValue!!.isLastReachedForChoices || recordValue!!.isInitialChoiceFetchDone
                        || !lookUpField.isLookup || !ZOHOCreator.isV2API)
                && (lookUpField.type != ZCFieldType.USERS || !ZOHOCreator.isV2API)
                && lookUpField.type != ZCFieldType.INTEGRATION
            ) {
                // A filtered subform lookup with filter keys first searches the entry's values for
                // the field named by the first filter key, then runs state 994. If no name
                // matches, lookupFilterField stays null and 994 only reuses the held choices.
                if (recordValue!!.isNeedToFetchFilteredChoices && lookUpField.isLookup && subFormRecord != null && lookUpField.lookupFilterFields.size > 0) {
                    val firstKey =
                        lookUpField.lookupFilterFields[0]
                    val fieldList = subFormRecord!!.values
                    N = fieldList.size
                    var i = 0
                    while (i < N) {
                        val value = fieldList[i]
                        if (value.field.fieldName == firstKey) {
                            lookupFilterField =
                                value.field
                            break
                        }
                        i++
                    }
                    lookUpTask = ZCAsyncTask(this)
                    state = 994
                    if (progressBarId != -1) {
                        ZCBaseUtil.setLoaderType(998)
                        ZCBaseUtil.showProgressBar(
                            mActivity,
                            fragmentView.findViewById<View>(progressBarId) as RelativeLayout
                        )
                    }
                    ZCBaseUtil.setShowLoading(false)
                    lookUpTask!!.execute()
                } else {
                    // Lists the held choices directly. A stored other choice reopens with its
                    // footer visible and its typed text filled in.
                    zcChoices = recordValue!!.choices
                    singleSelectAdapter = SingleSelectAdapter.getInstance(
                        context,
                        zcChoices,
                        selChoice,
                        false,
                        fieldType,
                        false , formLayoutType
                    )
                    bottomSheetListView!!.adapter = singleSelectAdapter
                    if (selChoice != null) {
                        if (selChoice!!.key == ZCRecordValue.allowOtherChoiceKey) {
                            bottomSheetListView!!.addFooterView(otherChoiceFooterLayout)
                            otherChoiceValueEditText!!.setText(recordValue!!.otherChoiceValue)
                            otherChoiceLayout!!.setVisibility(View.VISIBLE)
                        }
                    }
                    if (zcChoices.size > 0) {
                        noChoiceAvailableLayout!!.setVisibility(View.GONE)
                    } else {
                        noChoiceAvailableLayout!!.setVisibility(View.VISIBLE)
                    }
                    // A field with a filter applied drops its stored search text, so the box is
                    // not refilled with it below.
                    if (recordValue!!.field != null) {
                        if (recordValue!!.field.hasFilterApplied()) {
                            recordValue!!.searchString = ""
                        }
                    }
                    if (recordValue!!.searchString.length > 0) {
                        searchEditText!!.setText(recordValue!!.searchString)
                    }
                    // The paging footer and the scroll listener are always set together: both are
                    // present only while more choices can be loaded. The footer-count check keeps
                    // a second footer from being added.
                    if (!recordValue!!.isLoadMoreRequiredForChoices) {
                        bottomSheetListView!!.removeFooterView(footer)
                        bottomSheetListView!!.setOnScrollListener(null)
                    } else {
                        if (bottomSheetListView!!.getFooterViewsCount() == 0) {
                            bottomSheetListView!!.addFooterView(footer)
                            bottomSheetListView!!.setOnScrollListener(this)
                        }
                    }
                }
            } else {
                // Every case not served from the held choices loads them in the background through
                // state 997.
                lookUpTask = ZCAsyncTask(this)
                state = 997
                if (progressBarId != -1) {
                    ZCBaseUtil.setLoaderType(998)
                    ZCBaseUtil.showProgressBar(
                        mActivity,
                        fragmentView.findViewById<View>(progressBarId) as RelativeLayout
                    )
                }
                ZCBaseUtil.setShowLoading(false)
                lookUpTask!!.execute()
            }
        }
        // For description type 1, the field description appears as a tooltip under the title 200
        // ms after creation and is dismissed 3000 ms later.
        if (field != null) {
            if (field!!.descriptiontype == 1) {
                Handler().postDelayed(Runnable { showToolTip(titleTextView) }, 200)
                Handler().postDelayed(Runnable {
                    if (toolTipPopUpWindow != null) {
                        toolTipPopUpWindow!!.dismiss()
                    }
                }, 3000)
            }
        }
        // Marking the first fetch as done lets a later opening of the same field take the
        // held-choices branch above.
        recordValue!!.isInitialChoiceFetchDone = true
        return fragmentView
    }

    /**
     * Wires the search box, add icon, cancel text, other-choice editor and radio, keyboard
     * visibility and item clicks. onCreateView calls it once, before starting any task.
     */
    private fun setListeners() {
        // Focusing the search box expands the sheet after 100 ms. Because behavior is null until
        // the dialog is shown, an earlier focus changes nothing.
        searchEditText!!.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    Handler().postDelayed(Runnable { behavior?.state = BottomSheetBehavior.STATE_EXPANDED }, 100)
                }
            }
        searchEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            // A text change starts a search in two cases: a stored search exists and differs from
            // the new text, or no search is stored. Text equal to a non-empty stored search, such
            // as the value restored by setText, does nothing. Before searching, an unfinished task
            // is cancelled, and a single-field integration copies the text into its one combined
            // field.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (isTextChangedFromCancelSearch) {
                    isTextChangedFromCancelSearch = false
                    if (progressBarId != -1) {
                        ZCBaseUtil.dismissProgressBar(
                            fragmentView.findViewById<View>(progressBarId) as RelativeLayout
                        )
                    }
                } else {
                    if (recordValue!!.searchString.length != 0) {
                        if (!recordValue!!.searchString.equals(
                                charSequence.toString()
                            )
                        ) {
                            if (lookUpTask != null) {
                                if (lookUpTask!!.status !=
                                    AsyncTask.Status.FINISHED
                                ) {
                                    lookUpTask!!.cancel(true)
                                }
                            }
                            if (recordValue!!.field.type ==
                                ZCFieldType.INTEGRATION && isIntegrationFieldHasOnlyOneCombinedField
                            ) {
                                combinedFieldsForIntegration!![0].searchValue =
                                    charSequence.toString() + ""
                            }
                            performSearchChoiceAction()
                            return
                        }
                    }
                    if (recordValue!!.searchString.length == 0) {
                        if (lookUpTask != null) {
                            if (lookUpTask!!.status !=
                                AsyncTask.Status.FINISHED
                            ) {
                                lookUpTask!!.cancel(true)
                            }
                        }
                        if (recordValue!!.field.type ==
                            ZCFieldType.INTEGRATION && isIntegrationFieldHasOnlyOneCombinedField
                        ) {
                            combinedFieldsForIntegration!![0].searchValue =
                                charSequence.toString() + ""
                        }
                        performSearchChoiceAction()
                    }
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        // The owning fragment, whichever form type it is, starts the entry form after the
        // exit-alert flag is set. Request code 8 with entry
        // type 5 opens a new lookup entry form, and the sheet closes either way.
        lookupAddIcon!!.setOnClickListener { view: View? ->
            if (fragment != null) {
                if (fragment is FormFragment) {
                    (fragment as FormFragment).setExitFormWithAlert(true)
                    (fragment as FormFragment).writeLog("SingleSelectBottomSheetFragmennt", "Lookup add choice click")
                } else if (fragment is ConnectionFormFragment) {
                    (fragment as ConnectionFormFragment).setExitFormWithAlert(true)
                }
                val intent = Intent(context, FormActivity::class.java)
                intent.putExtra("FORM_ENTRY_TYPE", 5)
                fragment!!.startActivityForResult(intent, 8)
            }
            bottomSheetDialog.cancel()
        }
        // Dismissing goes through onDismiss, which reports the current record value to the owning
        // fragment.
        cancelSheetTextView!!.setOnClickListener { view: View? -> dismiss() }
        otherChoiceValueEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Any typing in the other-choice box sets the owner's exit-with-alert flag.
            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                if (fragment != null) {
                    if (fragment is FormFragment) {
                        (fragment as FormFragment).setExitFormWithAlert(true)
                    } else if (fragment is ConnectionFormFragment) {
                        (fragment as ConnectionFormFragment).setExitFormWithAlert(true)
                    }
                }
            }

            // The typed text is copied into the record value on every change, so it is kept
            // however the sheet is closed.
            override fun afterTextChanged(editable: Editable) {
                recordValue!!.otherChoiceValue = editable.toString()
            }
        })
        otherChoiceValueEditText!!.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    behavior?.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        // Done on the keyboard hides the keyboard and closes the sheet. Returning true marks every
        // editor action as handled.
        otherChoiceValueEditText!!.setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(
                v: TextView,
                actionId: Int,
                event: KeyEvent?
            ): Boolean {
                if (actionId ==
                    EditorInfo.IME_ACTION_DONE
                ) {
                    val imm =
                        mActivity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(otherChoiceValueEditText!!.windowToken, 0)
                    dismiss()
                }
                return true
            }
        })
        // When the keyboard hides, focus is cleared from both boxes and the spacer view is
        // removed. When it shows, a spacer sized to the keyboard is added, but only while the
        // search box has focus.
        softKeyboardHandledLinearLayout!!.setOnSoftKeyboardVisibilityChangeListener(object :
            SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener {
            override fun onSoftKeyboardHide() {
                isSearchInListViewFocused = false
                if (otherChoiceValueEditText!!.hasFocus()) {
                    otherChoiceValueEditText!!.clearFocus()
                }
                if (searchEditText!!.hasFocus()) {
                    searchEditText!!.clearFocus()
                }
                showExtraView(false)
            }

            override fun onSoftKeyboardShow() {
                if (searchEditText!!.hasFocus()) {
                    showExtraView(true)
                }
            }
        })
        // Picking a row toggles it in the adapter and reads back the checked item. The other
        // choice keeps the sheet open, adds its footer and, 100 ms later, checks the radio,
        // focuses the text box and asks for the keyboard. Any other row, or no row left checked,
        // is stored with an empty other value and the sheet closes.
        bottomSheetListView!!.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            if (fragment != null) {
                if (fragment is FormFragment) {
                    (fragment as FormFragment).setExitFormWithAlert(true)
                } else if (fragment is ConnectionFormFragment) {
                    (fragment as ConnectionFormFragment).setExitFormWithAlert(true)
                }
            }
            singleSelectAdapter!!.toggleChecked(position)
            selChoice = singleSelectAdapter!!.getCheckedItem()
            if (selChoice != null) {
                if (selChoice!!.key == ZCRecordValue.allowOtherChoiceKey) {
                    bottomSheetListView!!.addFooterView(otherChoiceFooterLayout)
                    recordValue!!.choiceValue = selChoice
                    recordValue!!.otherChoiceValue = otherChoiceValueEditText!!.text.toString()
                    otherChoiceLayout!!.setVisibility(View.VISIBLE)
                    val imm =
                        mActivity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    otherChoiceValueEditText!!.postDelayed(
                        Runnable {
                            otherRadioButton!!.setChecked(true)
                            otherChoiceValueEditText!!.requestFocus()
                            imm.showSoftInput(
                                otherChoiceValueEditText,
                                InputMethodManager.SHOW_IMPLICIT
                            )
                        },
                        100
                    )
                    return@setOnItemClickListener
                }
            }
            recordValue!!.choiceValue = selChoice
            recordValue!!.otherChoiceValue = ""
            dismiss()
        }
        // Clicking the radio flips it; unchecking is handled by the checked-change listener below.
        otherRadioButton!!.setOnClickListener { view: View? ->
            otherRadioButton!!.setChecked(
                !otherRadioButton!!.isChecked()
            )
        }
        // Unchecking the other radio acts like the cancel icon: it clears the other choice and
        // closes the sheet.
        otherRadioButton!!.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            if (!isChecked) {
                cancelOtherIcon!!.callOnClick()
            }
        }
        // Clears the other choice. The keyboard is hidden, the typed text emptied, the adapter
        // deselects the entry and the footer is removed. The record value is left with no choice,
        // and then the sheet closes.
        cancelOtherIcon!!.setOnClickListener { view: View? ->
            val imm =
                mActivity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(otherChoiceValueEditText!!.windowToken, 0)
            otherChoiceValueEditText!!.setText("")
            singleSelectAdapter!!.deselectOtherChoice()
            selChoice = null
            bottomSheetListView!!.removeFooterView(otherChoiceFooterLayout)
            recordValue!!.choiceValue = selChoice
            recordValue!!.otherChoiceValue = ""
            dismiss()
        }
    }

    /**
     * The show listener sizes the sheet once it is on screen and measured. Example: offset 500 at
     * density 2 gives a 1000 px peek. With fragmentView at 1200 px and contentLayout at 900 px,
     * the empty-state and loader views get 1000 - (1200 - 900) = 700 px, the peek minus the space
     * outside contentLayout.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        bottomSheetDialog = super.onCreateDialog(savedInstanceState)
        bottomSheetDialog.setOnShowListener { dialogInterface: DialogInterface ->
            try {
                val d = dialogInterface as BottomSheetDialog

                val bottomSheetDialog = d
                bottomSheet =
                    bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                // Without the container there is nothing to size, so an analytics event is logged
                // and behavior stays null.
                if (bottomSheet == null) {
                    val eventMap = HashMap<String, String>(2)
                    eventMap["Error Message"] = "Single Select design_bottom_sheet is null"
                    eventMap["Module"] = "Form"
                    ZOHOCreator.addJAnalyticsEvent(12006, eventMap)
                    return@setOnShowListener
                }
                behavior = BottomSheetBehavior.from<View>(bottomSheet!!)
                behavior!!.peekHeight = (offset * scale).toInt()
                val parentHeight = fragmentView.getMeasuredHeight()
                val contentHeight = contentLayout!!.getMeasuredHeight()
                val noSearchPeekHeight =
                    ((offset * scale).toInt() - (parentHeight - contentHeight))
                noChoiceAvailableLayout!!.setLayoutParams(
                    RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        noSearchPeekHeight
                    )
                )
                progressBarLayout!!.setLayoutParams(
                    RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        noSearchPeekHeight
                    )
                )
                behavior!!.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        // The empty-state and loader views follow the visible height of the sheet
                        val height = if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            contentHeight
                        } else {
                            noSearchPeekHeight
                        }
                        noChoiceAvailableLayout!!.setLayoutParams(
                            RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                height
                            )
                        )
                        progressBarLayout!!.setLayoutParams(
                            RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                height
                            )
                        )
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                })
            } catch (e: Exception) {
                // Any failure while sizing is caught here and logged as non-fatal.
                ZOHOCreator.addJAnalyticsNonFatelException(
                    "SingleSelectBottomSheetFragment.onCreateDialog OnShowlistener onShow",
                    e
                )
            }
        }
        return bottomSheetDialog
    }

    /**
     * Cancels an unfinished task and resets a users field's search to the metadata choices. It
     * then hands the record value back to a FormFragment owner, or notifies a
     * ConnectionFormFragment owner.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (lookUpTask != null) {
            if (lookUpTask!!.status != AsyncTask.Status.FINISHED) {
                lookUpTask!!.cancel(true)
            }
        }
        if (recordValue != null) {
            if (recordValue!!.field.type == ZCFieldType.USERS) {
                recordValue!!.searchString = ""
                recordValue!!.setChoiceAfterCancelSearchIntegField(recordValue!!.choiceObtainedInMeta)
            }
        }
        if (fragment is FormFragment) {
            (fragment as FormFragment).singleSelectChoiceValuesCallBack(recordValue!!)
        } else if (fragment is ConnectionFormFragment) {
            (fragment as ConnectionFormFragment).singleSelectChoiceValuesCallBack()
        }
    }

    /**
     * Reads the stored choice and, as a side effect, writes it to selChoice. When other choices
     * are allowed and the stored choice is the other choice with a value, the matching entry from
     * the record's choice list is taken instead, which also reassigns zcChoices. If no entry
     * matches, the stored choice is returned.
     */
    private val selectedChoice: ZCChoice?
        get() {
            selChoice = recordValue!!.choiceValue
            if (selChoice != null) {
                if (recordValue!!.isAllowotherchoice) {
                    if (selChoice!!.key == ZCRecordValue.allowOtherChoiceKey && recordValue!!.otherChoiceValue != null) {
                        zcChoices = recordValue!!.choices
                        val n = zcChoices.size
                        var i = 0
                        while (i < n) {
                            if (zcChoices[i].key == ZCRecordValue.allowOtherChoiceKey) {
                                selChoice = zcChoices[i]
                                break
                            }
                            i++
                        }
                    }
                }
            }
            return selChoice
        }

    @SuppressLint("DefaultLocale")
    @Throws(ZCException::class, CloneNotSupportedException::class)
    override suspend fun doInBackground(taskId: Int, task: ZCAsyncTaskHelper) {
        // 999 appends the next page of choices.
        if (state == 999) {

            recordValue!!.loadMoreChoices(false,ZCBaseUtil.isNetworkAvailable(context))
            zcChoices = recordValue!!.choices


        } else if (state == 997) {
            // 997: an empty list resets the loading-started flag so the load runs again, and the
            // load also runs whenever the device is offline. The pending filtered fetch is marked
            // done afterwards.
            if (recordValue!!.choices.size == 0) {
                recordValue!!.isLookupLoadingStarted = false
            }
            if (!recordValue!!.isLookupLoadingStarted || !ZCBaseUtil.isNetworkAvailable(
                    context
                )
            ) {
                recordValue!!.loadChoices(
                    false,
                    ZCBaseUtil.isNetworkAvailable(context)
                )
                recordValue!!.isLookupLoadingStarted = true
            }
            zcChoices = recordValue!!.choices
            recordValue!!.isNeedToFetchFilteredChoices = false
        } else if (state == 994) {
            // 994 puts the filter field's subform on the same entry and reruns its formula
            // handling with all three flags false, then reports as 997.
            if (lookupFilterField != null) {
                val filterBaseForm = lookupFilterField!!.baseForm
                val subForm = lookupFilterField!!.baseForm!!.baseSubFormField
                subForm!!.subFormEntryPosition =
                    recordValue!!.subFormRecordEntryPosition
                filterBaseForm!!.onUserInputForSubFormFieldForFormula(lookupFilterField!!, false, false, false)
            }
            zcChoices = recordValue!!.choices
            recordValue!!.isNeedToFetchFilteredChoices = false
            state = 997
        } else if (state == 998) {
            // 998 search: a remote load runs when there is search text, when the field has no
            // offline lookup table, or when it is an integration. With no search text and a lookup
            // table, an online device clears the search results and reuses the metadata choice,
            // while an offline one loads from the table. A cancelled task skips applying the
            // result.
            val zcChoiceList: MutableList<ZCChoice> =
                ArrayList()
            val choiceObtainedInMeta = if (recordValue!!.searchString.length != 0 || !ZCOfflineUtil.isLookupTableAvailable(
                    recordValue!!.field.baseForm!!,
                    recordValue!!.field
                ) ||
                recordValue!!.field.type == ZCFieldType.INTEGRATION
            ) {
                recordValue!!.loadChoices(
                    true,
                    (ZCBaseUtil.isNetworkAvailable(
                        context
                    ))
                )
            } else {
                if ((ZCBaseUtil.isNetworkAvailable(context))) {
                    recordValue!!.clearChoicesForSearch()
                    recordValue!!.choiceObtainedInMeta
                } else {
                    recordValue!!.loadChoices(true, false)
                }
            }
            if (!task.isCancelled()) {
                recordValue!!.actionsToDoneAfterLoadChoices(choiceObtainedInMeta)
                zcChoices = recordValue!!.choices
            }
        } else if (state == 996) {
            // 996 filters the full reference list without regard to accents or case. For example,
            // searching "Cafe" matches a choice "Café" because both become "cafe". It then reports
            // as 998.
            val zcChoicesSearch: ArrayList<ZCChoice> = recordValue!!.choicesWithSameReference
            zcChoices.clear()
            val zcChoiceForSearchString: MutableList<ZCChoice> = ArrayList()
            val searchString = recordValue!!.searchString
            var strippedSearchString = stripDiacriticasForNormalizedString(searchString)
            strippedSearchString = strippedSearchString.lowercase()
            for (zcChoice in zcChoicesSearch) {
                var eachLookUpValue = zcChoice.value
                eachLookUpValue = stripDiacriticasForNormalizedString(
                    eachLookUpValue
                )
                eachLookUpValue = eachLookUpValue.lowercase()
                if (eachLookUpValue.contains(strippedSearchString)
                ) {
                    zcChoiceForSearchString.add(zcChoice)
                }
            }
            zcChoices = zcChoiceForSearchString
            state = 998
        }else if(state == 993){
            // 993 fetches the connection options in one call, adds them and marks the list as
            // complete, then reports as 997.
            val options = ZOHOCreator.optionsForConnection(
                zcApplication,
                connection,
                recordValue!!.field,
                zcConnectionForm
            )
            recordValue!!.addChoices(options as java.util.ArrayList<ZCChoice>)
            recordValue!!.isLastReachedForChoices = true
            zcChoices = recordValue!!.choices
            recordValue!!.isNeedToFetchFilteredChoices = false
            state = 997
        }
    }

    @SuppressLint("DefaultLocale", "SetTextI18n")
    override fun onPostExecute(taskId: Int) {
        // After a page load, the adapter is rebuilt and the list scrolled back to the row saved by
        // onScroll.
        if (state == 999) {
            singleSelectAdapter = SingleSelectAdapter.getInstance(
                mActivity,
                zcChoices,
                selChoice,
                false,
                this.fieldType,
                false , formLayoutType
            )
            bottomSheetListView!!.adapter = singleSelectAdapter
            bottomSheetListView!!.setSelection(currentListSelection)
        } else if (state == 997) {
            // Search box rule for loaded results: with up to 10 choices, non-lookups hide it. In
            // every other case, integration fields show it only when they have a single combined
            // field.
            if (zcChoices.size > 0) {
                if (zcChoices.size <= 10) {
                    if (!recordValue!!.field.isLookup) {
                        searchLayout!!.setVisibility(View.GONE)
                    } else {
                        if (recordValue!!.field.type != ZCFieldType.INTEGRATION ||
                            isIntegrationFieldHasOnlyOneCombinedField
                        ) {
                            searchLayout!!.setVisibility(View.VISIBLE)
                        } else {
                            searchLayout!!.setVisibility(View.GONE)
                        }
                    }
                } else {
                    if (recordValue!!.field.type != ZCFieldType.INTEGRATION ||
                        isIntegrationFieldHasOnlyOneCombinedField
                    ) {
                        searchLayout!!.setVisibility(View.VISIBLE)
                    } else {
                        searchLayout!!.setVisibility(View.GONE)
                    }
                }
                noChoiceAvailableLayout!!.setVisibility(View.GONE)
                singleSelectAdapter = SingleSelectAdapter.getInstance(
                    mActivity,
                    zcChoices,
                    selChoice,
                    false,
                    this.fieldType,
                    false, formLayoutType
                )
                bottomSheetListView!!.adapter = singleSelectAdapter
            } else {
                noChoiceAvailableLayout!!.setVisibility(View.VISIBLE)
                if (recordValue!!.field.isLookup) {
                    if (recordValue!!.field.type != ZCFieldType.INTEGRATION) {
                        searchLayout!!.setVisibility(View.VISIBLE)
                    }
                }
            }
            // An empty result for an active search, or for an integration search with values set,
            // still gets a fresh adapter. Its footer is removed when the count is under
            // ZOHOCreator.choiceLimit.
            if (zcChoices.size == 0) {
                if (recordValue!!.searchString.length != 0 ||
                    recordValue!!.field.type == ZCFieldType.INTEGRATION && getSearchCount() > 0
                ) {
                    singleSelectAdapter = SingleSelectAdapter.getInstance(
                        mActivity,
                        zcChoices,
                        selChoice,
                        false,
                        this.fieldType,
                        false, formLayoutType
                    )
                    bottomSheetListView!!.adapter = singleSelectAdapter
                    if (singleSelectAdapter!!.count <
                        ZOHOCreator.choiceLimit
                    ) {
                        bottomSheetListView!!.removeFooterView(footer)
                        bottomSheetListView!!.setOnScrollListener(null)
                    }
                }
            }
            if (recordValue!!.searchString.length != 0) {
                searchEditText!!.setText(recordValue!!.searchString)
            }
        }else if(state == 998){
            // Search results update the existing adapter in place. Fewer than 50 rows removes the
            // footer, so 12 matches show none, though the check below adds it back while more
            // choices can be loaded.
            if (zcChoices.size == 0) {
                noChoiceAvailableLayout!!.setVisibility(View.VISIBLE)
            } else {
                noChoiceAvailableLayout!!.setVisibility(View.GONE)
            }
            if (singleSelectAdapter != null) {
                singleSelectAdapter!!.setZCChoicesAndSelChoice(zcChoices, selChoice)
                singleSelectAdapter!!.notifyDataSetChanged()
                if (singleSelectAdapter!!.count <
                    50
                ) {
                    bottomSheetListView!!.removeFooterView(footer)
                    bottomSheetListView!!.setOnScrollListener(null)
                }

            }
        }
        // This final check decides the footer after every state and overrides the removals above
        // whenever more choices remain.
        if (!recordValue!!.isLoadMoreRequiredForChoices) {
            bottomSheetListView!!.removeFooterView(footer)
            bottomSheetListView!!.setOnScrollListener(null)
        } else {
            if (bottomSheetListView!!.getFooterViewsCount() == 0) {
                bottomSheetListView!!.addFooterView(footer)
                bottomSheetListView!!.setOnScrollListener(this)
            }
        }
        // Loading is turned back on here, matching the setShowLoading(false) made before each
        // execute.
        ZCBaseUtil.setShowLoading(true)
        if (progressBarId != -1) {
            ZCBaseUtil.dismissProgressBar(
                fragmentView.findViewById<View>(progressBarId) as RelativeLayout
            )
        }
    }

    override fun onAsyncTaskFinished(taskId: Int, e: ZCException?) {}
    override fun getContentView() :View {
        return fragmentView
    }

    override fun getShowCrouton(): Boolean = false

    override fun getProgressBarId(): Int = progressBarId

    override fun getReloadPageId(): Int = reloadPageId

    /**
     * Empty callbacks required by the task interfaces; the overloads that take a task id do the
     * work.
     */
    @Throws(ZCException::class, CloneNotSupportedException::class)
    override fun doInBackground() {}
    override fun onPostExecute() {}
    /**
     * Handles the integration search screen (request code 13). With at least one search value, the
     * choices are cleared and a state 998 search starts, and the adapter is emptied after execute
     * is called. With none, the metadata choices come back, and the footer returns if the list is
     * not complete.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 13) {
                setSearchCountLayout()
                if (getSearchCount() > 0) {
                    bottomSheetListView!!.removeFooterView(footer)
                    recordValue!!.clearChoices()
                    noChoiceAvailableLayout!!.setVisibility(View.GONE)
                    lookUpTask = ZCAsyncTask(this)
                    state = 998
                    if (progressBarId != -1) {
                        ZCBaseUtil.setLoaderType(998)
                        ZCBaseUtil.showProgressBar(
                            mActivity,
                            fragmentView.findViewById<View>(progressBarId) as RelativeLayout
                        )
                    }
                    ZCBaseUtil.setShowLoading(false)
                    lookUpTask!!.execute()
                    singleSelectAdapter!!.clear()
                } else {
                    recordValue!!.setChoiceAfterCancelSearchIntegField(recordValue!!.choiceObtainedInMeta)
                    zcChoices = recordValue!!.choices
                    singleSelectAdapter!!.setZCChoicesAndSelChoice(zcChoices, selChoice)
                    singleSelectAdapter!!.notifyDataSetChanged()
                    if (!recordValue!!.isLastReachedForChoices) {
                        if (bottomSheetListView!!.getFooterViewsCount() == 0) {
                            bottomSheetListView!!.addFooterView(footer)
                            bottomSheetListView!!.setOnScrollListener(this)
                        }
                    }
                    if (zcChoices.size > 0) {
                        noChoiceAvailableLayout!!.setVisibility(View.GONE)
                    } else {
                        noChoiceAvailableLayout!!.setVisibility(View.VISIBLE)
                    }
                }
            }
        }
    }

    /**
     * Saves the first visible row. When the last row is visible, no task is running and more
     * choices exist, it starts a state 999 page load. Example: rows 40 to 49 visible out of 50
     * gives 40 + 10 = 50, so the load starts. No loader is shown for this load.
     */
    override fun onScroll(
        view: AbsListView,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
        currentListSelection = firstVisibleItem
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            if (lookUpTask == null || lookUpTask!!.status == AsyncTask.Status.FINISHED) {
                if (recordValue!!.isLoadMoreRequiredForChoices) {
                    lookUpTask = ZCAsyncTask(this)
                    ZCBaseUtil.setShowLoading(false)
                    setShowCrouton(true)
                    state = 999
                    lookUpTask!!.execute()
                }
            }
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    /**
     * Searches with the current box text. A complete, non-integration list of at most 6000
     * reference choices with no accented values is filtered at once on the main thread. Otherwise
     * a task is scheduled.
     */
    fun performSearchChoiceAction() {
        searchString = searchEditText!!.text.toString()

        // Search within the choices already loaded when the whole list is available
        if (!isCRM && recordValue!!.field.type != ZCFieldType.INTEGRATION &&
            recordValue!!.isLastReachedForChoices &&
            !recordValue!!.field.isChoiceListContainsAccentChar &&
            recordValue!!.choicesWithSameReference.size <= 6000
        ) {
            // Each value is matched after accent stripping and lowercasing. The other-choice entry
            // is always kept, and when it is selected its footer shows only if the typed other
            // value contains the search text.
            val zcChoiceForSearchString: MutableList<ZCChoice> = ArrayList()
            var strippedSearchString = stripDiacriticasForNormalizedString(searchString)
            strippedSearchString = strippedSearchString.lowercase()
            try {
                for (zcChoice in recordValue!!.choicesWithSameReference) {
                    var eachLookUpValue = zcChoice.value
                    eachLookUpValue = stripDiacriticasForNormalizedString(
                        eachLookUpValue
                    )
                    eachLookUpValue = eachLookUpValue.lowercase()
                    if (eachLookUpValue.contains(strippedSearchString) && zcChoice.key != ZCRecordValue.allowOtherChoiceKey) {
                        zcChoiceForSearchString.add(zcChoice)
                    }
                    if (zcChoice.key == ZCRecordValue.allowOtherChoiceKey) {
                        zcChoiceForSearchString.add(zcChoice)
                        if (selChoice != null) {
                            if (selChoice!!.key == ZCRecordValue.allowOtherChoiceKey) {
                                val otherChoiceValue = recordValue!!.otherChoiceValue
                                otherChoiceValue!!.lowercase().run {
                                    if (contains(strippedSearchString)) {
                                        otherChoiceFooterLayout!!.setVisibility(View.VISIBLE)
                                    } else {
                                        otherChoiceFooterLayout!!.setVisibility(View.GONE)
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure in the loop is logged with the search text and list size. The matches
                // found up to that point are still shown.
                ZOHOCreator.addJAnalyticsNonFatelException(
                    "Single select choice search - " + strippedSearchString + " size " + recordValue?.choicesWithSameReference?.size,
                    e
                )
            }
            if (singleSelectAdapter != null) {
                singleSelectAdapter!!.setZCChoicesAndSelChoice(
                    zcChoiceForSearchString,
                    selChoice
                )
                singleSelectAdapter!!.notifyDataSetChanged()
            }
            if (zcChoiceForSearchString.size == 0) {
                noChoiceAvailableLayout!!.setVisibility(View.VISIBLE)
            } else {
                noChoiceAvailableLayout!!.setVisibility(View.GONE)
            }
            return
        }
        // CRM and integration fields skip one-letter searches. With no stored search, typing one
        // letter does nothing. With a stored search, shrinking to one letter searches with empty
        // text: deleting from "ab" to "a" reloads the unsearched list.
        if ((isCRM || recordValue!!.field.type == ZCFieldType.INTEGRATION) &&
            searchString.length == 1
        ) {
            if (recordValue!!.searchString.length == 0) {
                searchString = ""
                return
            } else if (recordValue!!.searchString.length >= 1) {
                searchString = ""
            }
        }
        bottomSheetListView!!.removeFooterView(footer)
        recordValue!!.searchString = searchString
        if (recordValue!!.field.type ==
            ZCFieldType.INTEGRATION && isIntegrationFieldHasOnlyOneCombinedField
        ) {
            combinedFieldsForIntegration!![0].searchValue = searchString
        }
        lookUpTask = ZCAsyncTask(this)
        // A complete list goes to 996 when it has accented values or more than 6000 choices. Every
        // other case searches through 998.
        if (recordValue!!.isLastReachedForChoices) {
            if (recordValue!!.field.isChoiceListContainsAccentChar ||
                recordValue!!.choices.size > 6000
            ) {
                // Filter the full list of choices in the background
                recordValue!!.isLastReachedForChoicesInSearch = true
                state = 996
            } else {
                state = 998
            }
        } else {
            state = 998
        }
        // The task is captured here so the delayed runnable starts the one built now, even if
        // lookUpTask is replaced in the meantime.
        val task = lookUpTask!!
        if (progressBarId != -1) {
            ZCBaseUtil.setLoaderType(998)
            ZCBaseUtil.showProgressBar(
                mActivity,
                fragmentView.findViewById<View>(progressBarId) as RelativeLayout
            )
        }
        ZCBaseUtil.setShowLoading(false)
        val handler = Handler()
        // Execution waits 1000 ms. A keystroke during that time cancels this task through the text
        // watcher, so the runnable skips it and only the last task runs. The thread pool executor
        // is tried first; if it rejects the task, plain execute is used and an event is logged.
        handler.postDelayed(Runnable {
            if (task.isCancelled) {
                return@Runnable
            }
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } catch (ex: RejectedExecutionException) {
                task.execute()


                val eventMap = HashMap<String, String>(2)
                eventMap["Action Name"] = "Lookup Async Task Rejected"
                eventMap["Error Message"] = ex.message ?: ""
                eventMap["Module"] = "Form"
                ZOHOCreator.addJAnalyticsEvent(12006, eventMap)
            }
        }, 1000)
        // The empty state and the list are cleared now, before the delayed task runs.
        noChoiceAvailableLayout!!.setVisibility(View.GONE)
        if (singleSelectAdapter != null) {
            singleSelectAdapter!!.clear()
        }
    }

    /* @param stringWithDiacriticas
     * @return The string after removing all diacritical marks in it*/
    fun stripDiacriticasForNormalizedString(stringWithDiacriticas: String): String {
        var tempString = stringWithDiacriticas
        // A string not in NFD is decomposed first. For example, a precomposed "é" becomes "e"
        // followed by a combining acute, which the replacement below removes, leaving "e".
        if (!Normalizer.isNormalized(
                stringWithDiacriticas,
                Normalizer.Form.NFD
            )
        ) {
            tempString = Normalizer.normalize(stringWithDiacriticas, Normalizer.Form.NFD)
            // \p{InCombiningDiacriticalMarks}+ means at least one or more occurrence of
            // \p{InCombiningDiacriticalMarks} where \p{InCombiningDiacriticalMarks} represents
            // the Diacritical Markers Unicode block
            tempString = tempString.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        }
        return tempString
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Shows or hides the spacer below the list. It is sized before being shown so that it matches
     * the current keyboard.
     */
    fun showExtraView(isShow: Boolean) {
        if (isShow) {
            setHeightForExtraView()
            extraView!!.setVisibility(View.VISIBLE)
        } else {
            extraView!!.setVisibility(View.GONE)
        }
    }

    /**
     * Spacer height is the root view height minus the bottom of the visible frame minus the
     * navigation bar. Example: a 2000 px root, a visible bottom at 1200 px and a 100 px bar give
     * 700 px.
     */
    fun setHeightForExtraView() {
        val r = Rect()
        fragmentView.getWindowVisibleDisplayFrame(r)
        var screenHeight = fragmentView.getRootView().height
        screenHeight -= r.bottom
        screenHeight -= ZCBaseUtil.getNavigationBarHeight(
            mActivity
        )
        val params =
            extraView!!.layoutParams as RelativeLayout.LayoutParams
        params.height = screenHeight
        extraView!!.layoutParams = params
    }

    fun setShowCrouton(isShow: Boolean) {}
    /**
     * Builds a popup with the field description in white on the tooltip drawable, with an up
     * arrow. Above API 19 it drops below the anchor, centered: a 300 px anchor and a 200 px popup
     * give an x offset of 50. Otherwise it is padded and placed at an absolute point centered on
     * fragmentView, nudged by 4 and 10 dp. context is cast to an Activity to get its inflater.
     */
    fun showToolTip(anchor: View?) {
        toolTipPopUpWindow = PopupWindow(context)
        val location = IntArray(2)
        anchor!!.getLocationOnScreen(location)
        val layoutInflater = context as Activity?
        val toolTipInflater = layoutInflater!!.layoutInflater
        val view =
            toolTipInflater.inflate(R.layout.tooltip_message_with_arrowup_popup, null)
        val textTitle =
            view.findViewById(R.id.toolTip_Text_message) as ZCCustomTextView
        textTitle.text = field!!.descriptionMessage
        textTitle.setTextColor(Color.WHITE)
        toolTipPopUpWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        textTitle.background = resources.getDrawable(R.drawable.tooltip_popup)
        val arrowTooltipView =
            view.findViewById(R.id.TooltipArrow_Up) as CustomTooltipArrowView
        arrowTooltipView.setFillColorArrow(Color.parseColor("#616161"))
        arrowTooltipView.setStrokeWidth(0.0)
        arrowTooltipView.setDisableArrowShadowLayer(true)
        toolTipPopUpWindow!!.setContentView(view)
        toolTipPopUpWindow!!.setOutsideTouchable(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textTitle.elevation = 3 * scale
        }
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val popHeight = view.measuredHeight
        var rawX = location[0]
        val rawY = location[1]
        val popupY = rawY + popHeight
        arrowTooltipView.visibility = View.VISIBLE
        if (Build.VERSION.SDK_INT > 19) {
            val xPos =
                anchor.width / 2 - view.measuredWidth / 2 // Centers the PopupWindow to the View
            val yPos =
                anchor.scrollY
            // Use this to display the PopupWindow as if it is a tooltip
            toolTipPopUpWindow!!.showAsDropDown(anchor, xPos, yPos, Gravity.TOP or Gravity.LEFT)
        } else {
            val width =
                ViewGroup.LayoutParams.WRAP_CONTENT
            val height =
                ViewGroup.LayoutParams.WRAP_CONTENT
            toolTipPopUpWindow!!.width = width
            toolTipPopUpWindow!!.height = height
            textTitle.setPadding(
                (10 * scale).toInt(),
                (5 * scale).toInt(),
                (10 * scale).toInt(),
                (5 * scale).toInt()
            )
            rawX = fragmentView.width / 2 - view.measuredWidth / 2
            toolTipPopUpWindow!!.showAtLocation(
                anchor, Gravity.NO_GRAVITY, rawX + (4 * scale).toInt(),
                popupY + (10 * scale).toInt()
            )
        }
    }

    /**
     * The badge shows how many integration search fields are filled and is hidden at zero.
     */
    fun setSearchCountLayout() {
        val searchCount = getSearchCount()
        if (searchCount > 0) {
            searchCountBadge!!.setText(searchCount.toString() + "")
            searchCountBadge!!.setVisibility(View.VISIBLE)
        } else {
            searchCountBadge!!.setVisibility(View.GONE)
        }
    }

    /**
     * Counts the combined fields whose searchValue is neither null nor empty, and returns 0 when
     * the list is null. Values null, "" and "x" give a count of 1.
     */
    fun getSearchCount(): Int {
        var searchCount = 0
        if (combinedFieldsForIntegration != null) {
            for (combinedFieldForIntegration in combinedFieldsForIntegration!!) {
                if (combinedFieldForIntegration.searchValue != null &&
                    combinedFieldForIntegration.searchValue!!.length != 0
                ) {
                    searchCount++
                }
            }
        }
        return searchCount
    }

    /**
     * True only for a non-null list of exactly one combined field.
     */
    fun isIntegrationFieldHasOnlyOneCombinedField(): Boolean {
        return combinedFieldsForIntegration != null &&
                combinedFieldsForIntegration!!.size == 1
    }

    /**
     * Sets every combined field's searchValue to null, after which getSearchCount returns 0.
     */
    fun removeCombinedFieldsSearchValue() {
        if (combinedFieldsForIntegration != null) {
            for (combinedFieldForIntegration in combinedFieldsForIntegration!!) {
                combinedFieldForIntegration.searchValue = null
            }
        }
    }

    /**
     * Rebuilds the sheet from the record value's current choices and selection. It applies the
     * same search-box, empty-state and footer rules as onPostExecute does for state 997, but uses
     * 50 as the footer threshold.
     */
    fun refreshChoices() {
        zcChoices = recordValue!!.choices
        selChoice = selectedChoice
        if (zcChoices.size > 0) {
            if (zcChoices.size <= 10) {
                if (!recordValue!!.field.isLookup) {
                    searchLayout!!.setVisibility(View.GONE)
                } else {
                    if (recordValue!!.field.type !=
                        ZCFieldType.INTEGRATION || isIntegrationFieldHasOnlyOneCombinedField
                    ) {
                        searchLayout!!.setVisibility(View.VISIBLE)
                    } else {
                        searchLayout!!.setVisibility(View.GONE)
                    }
                }
            } else {
                if (recordValue!!.field.type !=
                    ZCFieldType.INTEGRATION ||
                    isIntegrationFieldHasOnlyOneCombinedField
                ) {
                    searchLayout!!.setVisibility(View.VISIBLE)
                } else {
                    searchLayout!!.setVisibility(View.GONE)
                }
            }
            noChoiceAvailableLayout!!.setVisibility(View.GONE)
            singleSelectAdapter = SingleSelectAdapter.getInstance(
                mActivity,
                zcChoices,
                selChoice,
                false,
                fieldType,
                false, formLayoutType
            )
            bottomSheetListView!!.adapter = singleSelectAdapter
        } else {
            noChoiceAvailableLayout!!.setVisibility(View.VISIBLE)
            if (recordValue!!.field.isLookup) {
                if (recordValue!!.field.type !=
                    ZCFieldType.INTEGRATION
                ) {
                    searchLayout!!.setVisibility(View.VISIBLE)
                }
            }
        }
        if (zcChoices.size == 0) {
            if (recordValue!!.searchString.length != 0 ||
                recordValue!!.field.type == ZCFieldType.INTEGRATION && getSearchCount() > 0
            ) {
                singleSelectAdapter = SingleSelectAdapter.getInstance(
                    mActivity,
                    zcChoices,
                    selChoice,
                    false,
                    fieldType,
                    false, formLayoutType
                )
                bottomSheetListView!!.adapter = singleSelectAdapter
                if (singleSelectAdapter!!.count < 50) {
                    bottomSheetListView!!.removeFooterView(footer)
                    bottomSheetListView!!.setOnScrollListener(null)
                }
            }
        }
        if (recordValue!!.searchString.length != 0) {
            searchEditText!!.setText(recordValue!!.searchString)
        }
        if (!recordValue!!.isLoadMoreRequiredForChoices) {
            bottomSheetListView!!.removeFooterView(footer)
            bottomSheetListView!!.setOnScrollListener(null)
        } else {
            if (bottomSheetListView!!.getFooterViewsCount() == 0) {
                bottomSheetListView!!.addFooterView(footer)
                bottomSheetListView!!.setOnScrollListener(this)
            }
        }
    }

    /**
     * The tooltip popup is held per class, not per instance, so the delayed dismiss in
     * onCreateView closes whichever tooltip was shown last.
     */
    companion object {
        private var toolTipPopUpWindow: PopupWindow? = null
    }
}
