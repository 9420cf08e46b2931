/*
 * Edits one search condition for a single report column. The user picks an operator and enters no
 * value, one value, a from/to pair, or a list of values, and the result is written back to the
 * column when the container's positive button is pressed. The column and the condition come from
 * SearchConditionSelectViewModel, which onCreate initialises with a column read from the
 * SEARCH_ZC_COLUMN user object, and every edit changes that shared ZCCondition in place. Grid-view
 * reports (isTabletView) edit values inline in listLayout rows and pick operators in a pushed
 * OptionsListingFragment. Other reports use alert dialogs and a date-time picker. After each
 * change, handleValuesList rebuilds the rows and updateEnableStateOfDoneBtn re-evaluates the
 * positive button.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCCondition
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.MultiSearchInputEditText
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.base.MultiSearchConditionSelectAdapter
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.viewmodels.SearchConditionSelectViewModel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Acts as the action fragment inside a ReportActionFragmentContainerHelper. It also listens for
 * focus and editor actions, and registers itself on inline edit texts only when isTabletView is
 * true.
 */
class SearchConditionSelectFragment : Fragment(), ReportActionFragmentContainerHelper.ActionFragmentListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
    private lateinit var msgTextview: ZCCustomTextView
    private lateinit var mActivity: ZCBaseActivity
    /**
     * Theme colours stay at -1 when no current application is set in onCreate. -1 also serves as
     * the "not computed yet" marker for themeColorWithAlpha.
     */
    private var themeColor = -1
    /**
     * Cached half-transparent variant of themeColor, filled lazily by getThemeColorWithAlpha.
     */
    private var themeColorWithAlpha = -1
    private lateinit var viewModel: SearchConditionSelectViewModel
    private lateinit var rootLayout: SoftKeyboardHandledLinearLayout
    private lateinit var primaryValueContainer: CardView
    private lateinit var secondaryValueContainer: CardView
    private lateinit var operatorString: ZCCustomTextView
    private lateinit var secondarySearchString: ZCCustomEditText
    /**
     * Holds one row per entered value plus an optional trailing input row. Rows are reused by
     * index and carry a ViewHolder as their tag.
     */
    private lateinit var listLayout: LinearLayout
    private lateinit var primarySearchValueLabel: ZCCustomTextView
    private var themeTextColor = -1
    /**
     * Null until the container injects itself. Every positive-button update goes through this
     * reference and is skipped while it is null.
     */
    private var fragmentContainerHelper: ReportActionFragmentContainerHelper? = null
    /**
     * Taken from the report's grid-view flag. It switches between inline editing with an operator
     * fragment and dialog-based editing.
     */
    private var isTabletView = false


    fun getFragmentContainerHelper(): ReportActionFragmentContainerHelper? {
        return fragmentContainerHelper;
    }

    override fun setFragmentContainerHelper(helper: ReportActionFragmentContainerHelper?) {
        fragmentContainerHelper = helper;
    }

    /**
     * Column, condition and initial-condition flag all delegate to the view model, so they survive
     * configuration changes together with it.
     */
    private val zcColumn: ZCColumn
        get() = viewModel.zcColumn

    /**
     * Exposed so callers can read the condition being edited. It is the same instance that the
     * edits in this class mutate.
     */
    val zcCondition: ZCCondition
        get() = viewModel.zcCondition

    /**
     * True when the condition existed before this screen opened. In that case the positive button
     * stays enabled whatever the current values are.
     */
    private val isConditionExists: Boolean
        get() = viewModel.isInitialConditionExists

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast requires the hosting activity to be a ZCBaseActivity.
        mActivity = requireActivity() as ZCBaseActivity

        if(ZOHOCreator.currentApplication != null){
            themeColor = ZCBaseUtil.getThemeColor(mActivity)
            themeTextColor = ZCBaseUtilKt.getThemeTextColor(mActivity)
        }

        // Reads the column handed over through ZCBaseUtil's user-object store. The cast fails if
        // nothing of type ZCColumn was stored under this key.
        val selectedZcColumn = ZCBaseUtil.getUserObject("SEARCH_ZC_COLUMN") as ZCColumn
        viewModel = ViewModelProvider(this).get(SearchConditionSelectViewModel::class.java)
        // Requires ZOHOCreator.currentView to be set; the non-null assertion throws otherwise.
        viewModel.init(ZOHOCreator.currentView!!, selectedZcColumn);

        isTabletView = viewModel.report.isGridView;
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.search_condition_select_layout, container, false)
        return view
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        rootLayout = v.findViewById(R.id.search_condition_layout_container)

        msgTextview = v.findViewById<ZCCustomTextView>(R.id.search_alert_txt)
        primaryValueContainer = v.findViewById(R.id.search_value_container)
        secondaryValueContainer = v.findViewById(R.id.secondary_search_value_container)
        operatorString = v.findViewById<ZCCustomTextView>(R.id.operator_value_textview)
        secondarySearchString = v.findViewById<ZCCustomEditText>(R.id.secondary_search_value_textview)
        primarySearchValueLabel = v.findViewById<ZCCustomTextView>(R.id.searchvalue_label_textview)
        listLayout = v.findViewById(R.id.searchValuesList)

        // The second value box only shows the "add value" hint until
        // updateLayoutVisibiltyForOperator replaces it for the between operator.
        var hint: String = resources.getString(R.string.multisearch_hint_addvalue)
        secondarySearchString.setHintWithColor(hint, true)


        //Composite Field Label Text Changes in MultiSearchDialog
        if(viewModel.isSubFieldSearch) {
            val compositeFieldName = v.findViewById<TextView>(R.id.fieldname_label_textview)
            compositeFieldName.text = resources.getString(R.string.recordlisting_customsearch_compositefield_label_subfield)
        }

        val selectedFieldName = v.findViewById<ZCCustomTextView>(R.id.selectedColumn)
        selectedFieldName.text = zcColumn.displayName
        v.findViewById<ZCCustomTextView>(R.id.fieldname_textview).text = zcColumn.displayName

        // Sets the operator text and shows or hides the value areas before any listener is
        // attached, so the first frame matches the current operator.
        updateLayoutVisibiltyForOperator(zcCondition)

        val operatorContainer = v.findViewById<CardView>(R.id.operator_container)

        // Foreground drawables on CardView are only applied from Lollipop onward.
        if (ZCViewUtil.IS_ABOVE_LOLLIPOP) {
            operatorContainer.foreground = ZCViewUtil.getSelectorDrawableForRecordListing(null)
        }

        operatorString.setOnClickListener { doActionOnClickingOperatorChooseView() }

        // Tapping the second ("to") box opens an editor chosen by field type. Date fields (unless
        // the operator counts values) and time fields open the picker. Number and auto-number
        // fields open the text dialog. Any other type ignores the tap.
        secondaryValueContainer.setOnClickListener(View.OnClickListener {
            val zcField = zcColumn.getSearchFieldType()
            if ((ZCFieldType.isDateField(zcField!!) && (!ZCCondition.isNvalueBasedCondition(zcCondition.operator)))
                    || zcField == ZCFieldType.TIME) {
                // The current end text is passed as the initial value only for single-value
                // operators. For multi-value operators the picker starts from now.
                createSwitchDateTimePickerDialog(if (!ZCCondition.isMultipleValueSupportedOperator(zcCondition.operator)) secondarySearchString.text.toString() else null, true, zcColumn)
            } else if (ZCFieldType.isNumberField(zcField) || zcField == ZCFieldType.AUTO_NUMBER) {
                getInputForSearch(true, secondarySearchString.text.toString())
            }
        })

        // To Update Container layout configuration
        updateContainerConfiguration();

        // The hardware back key first clears focus from any focused child, which collapses inline
        // editing before the fragment itself handles back.
        rootLayout.setOnBackPressedListener(object : SoftKeyboardHandledLinearLayout.OnBackPressedListener {
            override fun onBackKeyPressed() {
                if (rootLayout.focusedChild != null) {
                    rootLayout.clearFocus()
                }
            }

        })

        // Applies the initial enabled state of the positive button from the restored or fresh
        // condition.
        updateEnableStateOfDoneBtn()

    }

    /**
     * Shows the operator choices. Grid-view reports push a full fragment, while other reports show
     * a single-choice list in an AlertDialog.
     */
    private fun doActionOnClickingOperatorChooseView() {
        if (isTabletView) {
            if (rootLayout.focusedChild != null) {
                // When an inline edit text still holds focus, the keyboard is closed and focus is
                // cleared first. This also commits the typed text through onFocusChange before the
                // operator list replaces the view.
                hideKeyboardForTabletDialog()
                // Navigate to the operator list in a posted runnable, after the keyboard has been dismissed.
                rootLayout.post(object : Runnable {
                    override fun run() {
                        navigateToOperatorList()
                    }
                })
            } else {
                navigateToOperatorList()
            }
        } else {
            val conditionArray = ZCViewUtil.getsearchConditionList(zcColumn, mActivity)
            val operatorSting = ZCViewUtil.getSearchOperatorString(mActivity, zcCondition.operator, zcColumn.searchFieldType)
            val inflater = mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.multisearch_listview_withheader, null)
            val listView = view.findViewById<ListView>(R.id.alert_listview)
            listView.setPadding(0, 0, 0, ZCBaseUtil.dp2px(10, mActivity))
            listView.clipToPadding = false
            val title = view.findViewById<ZCCustomTextView>(R.id.title_textview)
            title.text = resources.getString(R.string.multisearch_label_operator)
            // The adapter receives the current operator's display string so that it starts as the
            // checked item.
            val conditionListAdapter = MultiSearchConditionSelectAdapter(mActivity, conditionArray, operatorSting, true)
            val builder = AlertDialog.Builder(mActivity)
            builder.setView(view)
            val alert = builder.show()
            ZCBaseUtil.customizeTextInAlertDialog(alert, mActivity)
            listView.adapter = conditionListAdapter
            // Each tap toggles the tapped row. When toggling leaves nothing checked, the dialog
            // stays open. Otherwise the chosen operator is applied and the dialog closes.
            listView.setOnItemClickListener { parent, view, position, id ->
                conditionListAdapter.toggleChecked(position)
                val checkedString = conditionListAdapter.checkedItem
                if (checkedString == null) {
                    return@setOnItemClickListener
                }
                handleOperatorSelection(checkedString)
                alert.dismiss()
            }
        }
    }

    /**
     * Opens, or reuses, the date-time picker for one value. isSecondarySearchValueSelected tells
     * setSearchValue whether the result is the "to" part of a between condition. A non-empty
     * initialDateTime means an existing value is being edited, which turns the negative button
     * into a clear action.
     */
    private fun createSwitchDateTimePickerDialog(initialDateTime: String?, isSecondarySearchValueSelected: Boolean, zcColumn: ZCColumn) {
        val isDateField = zcColumn.getSearchFieldType() == ZCFieldType.DATE
        val isTimeField = zcColumn.getSearchFieldType() == ZCFieldType.TIME

        // This is the condition's live list, so additions, replacements and removals in the button
        // callbacks change the condition directly.
        val searchValues = zcCondition.values
        var cancelBtn = getString(R.string.ui_label_cancel).uppercase(Locale.getDefault())
        var nextBtn = getString(R.string.ui_label_next).uppercase(Locale.getDefault())

        // Date-only and time-only fields finish in one step, so the positive label becomes "set".
        // Date-time fields keep "next".
        if (isDateField || isTimeField) {
            nextBtn = getString(R.string.ui_label_set).uppercase(Locale.getDefault())
        }

        if (initialDateTime != null && initialDateTime.isNotEmpty()) {
            cancelBtn = getString(R.string.ui_label_clear).uppercase(Locale.getDefault())
        }

        // A picker already registered under TAG_DATETIME_FRAGMENT is reused, so repeated taps
        // reconfigure one dialog instead of stacking new ones.
        val dateTimeFragment = (mActivity.getSupportFragmentManager().findFragmentByTag("TAG_DATETIME_FRAGMENT") as SwitchDateTimeDialogFragment?
                ?: SwitchDateTimeDialogFragment.newInstance(
                        "",
                        nextBtn,
                        cancelBtn,
                        themeTextColor
                ))!!

        dateTimeFragment.setTimeField(isTimeField)
        dateTimeFragment.setShowError(true)

        // Any capital H in the column's time format, for example "HH:mm", switches the picker to
        // 24-hour mode.
        val is24HourFormat = zcColumn.getTimeFormat().contains("H")
        dateTimeFragment.set24HoursMode(is24HourFormat)
        val isShowSeconds = zcColumn.isShowSeconds()
        dateTimeFragment.setSecondsNeeded(isShowSeconds)
        dateTimeFragment.setAlertStyle(R.style.DialogThemeForDateTimePicker)
        dateTimeFragment.startAtCalendarView()

        dateTimeFragment.setDateField(isDateField)
        // Picks the pattern used both to parse the incoming text and to format the chosen date.
        // Date-time columns use the report date format followed by " HH:mm:ss", so "dd-MMM-yyyy"
        // becomes "dd-MMM-yyyy HH:mm:ss".
        val dateTimeFormat: String
        if (isDateField) {
            dateTimeFormat = viewModel.report.getDateFormat()!!
        } else if (isTimeField) {
            dateTimeFormat = zcColumn.getTimeFormat()
        } else {
            dateTimeFormat = viewModel.report.getDateFormat() + " HH:mm:ss"
        }

        // Locale.US keeps month names and digits in a fixed form, independent of the device
        // locale.
        val simpleDateFormat = SimpleDateFormat(dateTimeFormat, Locale.US)
        val defaultDateTime = Calendar.getInstance()

        // A null, empty or unparsable initial value leaves defaultDateTime at the current moment,
        // and the parse error is only printed.
        try {
            if (initialDateTime != null) {
                defaultDateTime.time = simpleDateFormat.parse(initialDateTime)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val year = defaultDateTime[Calendar.YEAR]
        val month = defaultDateTime[Calendar.MONTH]
        val date = defaultDateTime[Calendar.DATE]
        val hour = defaultDateTime[Calendar.HOUR_OF_DAY]
        val min = defaultDateTime[Calendar.MINUTE]
        val sec = defaultDateTime[Calendar.SECOND]

        // Rebuilds the date from its fields. This drops the milliseconds of the current time
        // before the value becomes the picker's default.
        val calendar = GregorianCalendar(year, month, date, hour, min, sec)
        dateTimeFragment.setDefaultDateTime(calendar.getTime())

        // Two-digit-year patterns ("yy" without "yyyy") limit the picker to a 100-year window.
        // When the current year is Y, the window runs from January 1 of Y-79 to December 31 of
        // Y+20; month 11 is December because Calendar months start at 0.
        if (dateTimeFormat.contains("yy") && (!dateTimeFormat.contains("yyyy"))) {
            val max20to = GregorianCalendar(Calendar.getInstance()[Calendar.YEAR] + 20, 11, 31);
            dateTimeFragment.setMaximumDateTime(max20to.getTime());

            val min80to = GregorianCalendar(Calendar.getInstance()[Calendar.YEAR] - 79, 0, 1);
            dateTimeFragment.setMinimumDateTime(min80to.getTime());
        }

        try {
            dateTimeFragment.setSimpleDateMonthAndDayFormat(simpleDateFormat)
        } catch (e: SwitchDateTimeDialogFragment.SimpleDateMonthAndDayFormatException) {
            e.printStackTrace()
        }

        // The dialog is only shown when the reused fragment has no dialog yet. An instance that is
        // already showing is only reconfigured.
        if (dateTimeFragment.getDialog() == null) {
            dateTimeFragment.show(mActivity.supportFragmentManager, "TAG_DATETIME_FRAGMENT")
        }

        dateTimeFragment.setShowError(true)
        dateTimeFragment.setOnButtonClickListener(object : SwitchDateTimeDialogFragment.OnButtonClickListener {
            // For multi-value operators, an edited value replaces its old entry, and a new value
            // is appended only if it is not already in the list. The list is then stored again.
            // Single-value operators store the formatted date directly.
            override fun onPositiveButtonClick(date: Date?) {
                val selectedValue = simpleDateFormat.format(date)
                if (ZCCondition.isMultipleValueSupportedOperator(zcCondition.operator)) {
                    if (initialDateTime != null && initialDateTime.isNotEmpty()) {
                        replaceValueInList(initialDateTime, selectedValue, searchValues)
                    } else if (!isValueAlreadyAdded(selectedValue, searchValues)) {
                        searchValues.add(selectedValue)
                    }
                    setSearchValue(null, searchValues, isSecondarySearchValueSelected)
                } else {
                    setSearchValue(selectedValue, null, isSecondarySearchValueSelected)
                }
            }

            override fun onNegativeButtonClick(date: Date?) {
                // The negative button clears an already selected value
                if (initialDateTime != null && initialDateTime.isNotEmpty()) {
                    if (ZCCondition.isMultipleValueSupportedOperator(zcCondition.operator)) {
                        removeValueFromList(initialDateTime, searchValues)
                        setSearchValue(null, searchValues, isSecondarySearchValueSelected)
                    } else {
                        // Storing an empty string clears a single value. For the between operator
                        // the other end is kept by setSearchValue.
                        setSearchValue("", null, isSecondarySearchValueSelected)
                    }
                }
            }
        })
    }

    /**
     * Stores a picked or typed value. Exactly one of searchValue or searchValueArray is expected,
     * depending on the operator. For the between operator, the primary path writes the start and
     * keeps the end, and the secondary path writes the end and keeps the start. For every other
     * operator the secondary path only refreshes the positive button.
     */
    internal fun setSearchValue(searchValue: String?, searchValueArray: MutableList<String>?, isSecondarySearchValueSelected: Boolean) {
        if (isSecondarySearchValueSelected == false) {
            // 58 is the "between" operator
            if (zcCondition.operator == 58) {
                // A null start becomes an empty string so that the pair can still be stored. The
                // end value must already be non-null.
                zcCondition.setValue(searchValue ?: "", zcCondition.endValueForBetween!!)
            } else if (ZCCondition.isMultipleValueSupportedOperator(zcCondition.operator)) {
                // A null list is replaced by a new empty list, so the condition never holds a null
                // value list here.
                val searchVauesArray = searchValueArray ?: ArrayList<String>()
                zcCondition.values = searchVauesArray
            } else {
                zcCondition.setValue(searchValue)
            }
            // Rebuilds the value rows from the updated condition. That also re-evaluates the
            // positive button.
            handleValuesList(false)
        } else {
            if (zcCondition.operator == 58) {
                zcCondition.setValue(zcCondition.startValueForBetweenOperator!!, searchValue ?: "")
                // The end value lives in the separate secondary box, so it is written back to that
                // view here; handleValuesList only redraws the list rows.
                secondarySearchString.setText(searchValue)
            }
            updateEnableStateOfDoneBtn()
        }

    }

    /**
     * Sets a hint, optionally tinted through a ForegroundColorSpan over the whole text. Calls with
     * the same hint text as the current one are ignored, so redrawing rows does not re-create
     * spans. The tint is the half-transparent theme colour in grid view and the theme text colour
     * otherwise.
     */
    private fun TextView?.setHintWithColor(hint: String, animate: Boolean) {
        if (this == null) {
            return
        }
        if (this.hint != null && this.hint.toString() == hint) {
            return
        }

        if (animate) {
            val spannableString = SpannableString(hint)
            val span = ForegroundColorSpan(if (isTabletView) getThemeColorWithAlpha() else themeTextColor)
            spannableString.setSpan(span, 0, hint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.hint = spannableString
        } else {
            this.hint = hint
        }
    }

    /**
     * Applies an operator chosen in the dialog or in the operator fragment. Values are reset only
     * when the operator type changes, so switching between operators of the same type keeps the
     * entered values.
     */
    private fun handleOperatorSelection(checkedString: String) {
        val currentOperator = zcCondition.operator
        val selectedOperator = ZCBaseUtil.getSearchOperatorFromKey(checkedString)
        if (currentOperator != selectedOperator) {
            resetValuesInZCCondition(zcCondition.operator, selectedOperator)
            zcCondition.operator = selectedOperator
            updateLayoutVisibiltyForOperator(zcCondition)
        }

        // Runs even when the same operator is chosen again, because the dialog path reaches here
        // after any check.
        updateEnableStateOfDoneBtn()

        // Refresh the input type for the selected operator
        setInputType(secondarySearchString)
    }

    /**
     * Updates the operator label and value areas for the current operator. Operators without a
     * value hide every value area and the message. Value-based operators show the primary area and
     * the list, and only the between operator shows the second box.
     */
    private fun updateLayoutVisibiltyForOperator(zcCondition: ZCCondition) {
        val zcField = zcColumn.getSearchFieldType()!!

        operatorString.text = ZCViewUtil.getSearchOperatorString(mActivity, zcCondition.operator, zcField)

        if (!ZCCondition.isSearchValueBasedCondition(zcCondition.operator)) {
            primarySearchValueLabel.visibility = View.GONE
            primaryValueContainer.visibility = View.GONE
            secondaryValueContainer.visibility = View.GONE
            msgTextview.visibility = View.GONE
        } else {
            primarySearchValueLabel.visibility = View.VISIBLE
            primaryValueContainer.visibility = View.VISIBLE

            if (zcCondition.operator == 58) {
                // In grid view the second box is edited inline and commits through onFocusChange
                // and onEditorAction. Elsewhere TYPE_NULL keeps the keyboard away, and taps on the
                // container open the picker or dialog instead.
                if (isTabletView) {
                    secondarySearchString.onFocusChangeListener = this
                    secondarySearchString.setOnEditorActionListener(this)
                    setInputType(secondarySearchString)
                } else {
                    secondarySearchString.setInputType(InputType.TYPE_NULL);
                }

                // Date and time ends are never typed, even in grid view, because they always go
                // through the picker.
                val isDateTimeField = ZCFieldType.isDateField(zcField) || zcField == ZCFieldType.TIME;
                secondarySearchString.setFocusable(isTabletView && (!isDateTimeField))
                secondarySearchString.setFocusableInTouchMode(isTabletView && (!isDateTimeField))
                secondarySearchString.setEditable(isTabletView && !isDateTimeField)
                secondarySearchString.setText(zcCondition.endValueForBetween)
                val hint = getString(R.string.multisearch_label_to)
                secondarySearchString.setHintWithColor(hint, true)
                secondaryValueContainer.visibility = View.VISIBLE
            } else {
                secondaryValueContainer.visibility = View.GONE
            }

            listLayout.visibility = View.VISIBLE

            handleValuesList(false)
        }
    }

    /**
     * Opens the dialog that types one value. isSecondaryValueSet routes the result to the "to" end
     * of a between condition. initialValue is the text of the row being edited, or null or empty
     * when a new value is added.
     */
    private fun getInputForSearch(isSecondaryValueSet: Boolean, initialValue: String?) {
        val isMulipleInputOperator = ZCCondition.isMultipleValueSupportedOperator(zcCondition.operator)

        val inflater = mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val searchValueView = inflater.inflate(R.layout.multisearch_value_inputlayout, null)
        val searchValueInput = searchValueView.findViewById<MultiSearchInputEditText>(R.id.searchvalue_edittext)
        val title = searchValueView.findViewById<ZCCustomTextView>(R.id.title_textview)
        val errormsgTextview = searchValueView.findViewById<ZCCustomTextView>(R.id.maxcount_error_textview)
        // Before Lollipop, the error text gets a 10dp bottom margin added in code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val params = errormsgTextview.layoutParams as LinearLayout.LayoutParams
            params.bottomMargin = ZCBaseUtil.dp2px(10, mActivity)
        }
        errormsgTextview.visibility = View.GONE
        // The input always takes a single value; lists are built one dialog entry at a time.
        searchValueInput.setIsMultipleValueInput(false)
        searchValueInput.setTextColor(ContextCompat.getColor(mActivity, R.color.multi_search_condition_dialog_value_text_color))

        searchValueInput.setHorizontallyScrolling(false);
        searchValueInput.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        searchValueInput.setLineSpacing(1f, 1f);
        searchValueInput.setGravity(Gravity.TOP);
        searchValueInput.setVerticalScrollBarEnabled(true);
        searchValueInput.setCursorVisible(true)
        searchValueInput.setMaxLines(2);
        // Passes a limit of 6, matching the six-row cap that handleValuesList enforces on the
        // list.
        searchValueInput.setMaxCountLimit(6);

        title.setTextColor(ContextCompat.getColor(mActivity, R.color.multi_search_condition_dialog_title_text_color))
        title.text = getString(R.string.multisearch_label_value)
        title.visibility = View.VISIBLE
        searchValueInput.visibility = View.VISIBLE
        setInputType(searchValueInput);

        val alertDialog = ZCBaseUtil.getCustomViewDialogWithTwoButton(mActivity, searchValueView, "");

        // Touching outside does not dismiss the dialog, so typed text is only dropped through the
        // dialog's own buttons.
        alertDialog.setCanceledOnTouchOutside(false)

        val window = alertDialog.window!!;
        // Asks for the keyboard to be visible and for the window to resize around it while the
        // dialog is open.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        showKeyboard(searchValueInput, alertDialog);

        (searchValueView as SoftKeyboardHandledLinearLayout).setOnBackPressedListener(object : SoftKeyboardHandledLinearLayout.OnBackPressedListener {
            override fun onBackKeyPressed() {
                // Back first closes the keyboard and removes focus from the input instead of
                // closing the dialog at once.
                if (searchValueInput.hasFocus()) {
                    searchValueInput.clearFocus()
                    hideKeyboard(searchValueInput, alertDialog);
                }
            }

        })

        // This positive-button handler replaces the default one, so the dialog closes only after
        // the value is accepted.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val searchString = searchValueInput.getText()

                // Rejects a duplicate in multi-value mode unless the text is unchanged from the
                // value being edited. With values [10, 20], changing 10 to 20 shows the "already
                // added" error, while confirming 10 unchanged replaces it with itself. The dialog
                // stays open with the error shown.
                if (isMulipleInputOperator && (initialValue == null || initialValue != searchString.toString()) && isValueAlreadyAdded(searchString.toString(), zcCondition.values)) {
                    errormsgTextview.setText(getString(R.string.multisearch_alreadyadded))
                    animateEditText(searchValueInput, errormsgTextview)
                    searchValueInput.setIsErrorDisplayed(true)
                    return
                } else if (!isMulipleInputOperator) {
                    setSearchValue(searchValueInput.getText().toString(), null, isSecondaryValueSet)
                } else if (initialValue != null && initialValue.isNotEmpty()) {
                    if (searchValueInput.getText().toString().length == 0) {
                        removeValueFromList(initialValue, zcCondition.values);
                    } else {
                        replaceValueInList(initialValue, searchValueInput.getText().toString(), zcCondition.values);
                    }
                    setSearchValue(null, zcCondition.values, isSecondaryValueSet)
                } else if (searchValueInput.getText().toString().length > 0) {
                    zcCondition.values.add(searchValueInput.getText().toString());
                    setSearchValue(null, zcCondition.values, isSecondaryValueSet)
                } else {
                    setSearchValue(null, zcCondition.values, isSecondaryValueSet)
                }

                alertDialog.dismiss();
            }
        })

        if (isMulipleInputOperator) {
            searchValueInput.setOnLimitExceedListener(object : MultiSearchInputEditText.OnLimitExceedListener {

                // Shows the max-count error with a shake when the input reports the limit as
                // exceeded, and hides it otherwise.
                override fun onMaxCountLimitExceed(isExceeded: Boolean) {
                    if (isExceeded) {
                        errormsgTextview.setText(getString(R.string.multisearch_maxcount_error))
                        animateEditText(searchValueInput, errormsgTextview)
                        searchValueInput.setIsErrorDisplayed(true)
                    } else {
                        errormsgTextview.visibility = View.GONE
                        searchValueInput.setIsErrorDisplayed(false)
                    }
                }

                // The positive button checks for values already added, and any value is taken;
                // typing again clears a shown error.
                override fun onValueAlreadyAdded() {
                }

                override fun isValidValue(value: String, valueList: List<String>) = true

                // Any new interaction hides the max-count error again.
                override fun onUserInteractionStarted() {
                    onMaxCountLimitExceed(false)
                }
            });
        }

        searchValueInput.setOnDonePressedListener(object : MultiSearchInputEditText.OnDonePressedListener {
            // The keyboard's done key runs the same handler as the positive button, including the
            // duplicate check.
            override fun onDonePressed(): Boolean {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick()
                return true;
            }
        });

        // Seeds the input with the current value. For the between operator, the stored "start;end"
        // text is split and the start is used unless the "to" end is being edited. Multi-value
        // operators show the entry being edited, and all other operators show the whole value.
        if (zcCondition.operator == 58) {
            searchValueInput.setText(getValuesForBetweenOperator(zcCondition.getValue(), !isSecondaryValueSet))
        } else if (isMulipleInputOperator) {
            searchValueInput.setIsMultipleValueInput(false)
            searchValueInput.setText(initialValue);
        } else {
            searchValueInput.setText(getSearchValueForView(true))
        }

        // Puts the cursor after the seeded text, so typing continues at the end.
        if (searchValueInput.getVisibility() == View.VISIBLE) {
            searchValueInput.setSelection(searchValueInput.text.length)
            searchValueInput.requestFocus()
        }
    }

    /**
     * Chooses the keyboard for the column and operator. Operators that count values accept plain
     * digits only. Number and auto-number fields allow a sign and decimals. Email and URL fields
     * get their own variations, and everything else gets filtered sentence-case text. Every branch
     * finishes with a done action.
     */
    private fun setInputType(searchValueInput: ZCCustomEditText?) {
        if (searchValueInput == null) {
            return;
        }

        val fieldType = zcColumn.getSearchFieldType()
        if (ZCCondition.isNvalueBasedCondition(zcCondition.operator)) {
            searchValueInput.setInputType(InputType.TYPE_CLASS_NUMBER
                    or InputType.TYPE_TEXT_VARIATION_FILTER)
        } else if (fieldType != null && ZCFieldType.isNumberField(fieldType) || fieldType == ZCFieldType.AUTO_NUMBER) {
            searchValueInput.setInputType(InputType.TYPE_CLASS_NUMBER
                    or InputType.TYPE_NUMBER_FLAG_SIGNED
                    or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    or InputType.TYPE_TEXT_VARIATION_FILTER)
        } else if (fieldType == ZCFieldType.EMAIL) {
            searchValueInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        } else if (fieldType == ZCFieldType.URL) {
            searchValueInput.setInputType(InputType.TYPE_CLASS_TEXT
                    or InputType.TYPE_TEXT_VARIATION_URI
                    or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        } else {
            searchValueInput.setInputType(InputType.TYPE_CLASS_TEXT
                    or InputType.TYPE_TEXT_VARIATION_FILTER
                    or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        }

        searchValueInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Clears the stored values only when the new operator belongs to a different operator type.
     * For example, moving between two operators of the same type keeps what was typed.
     */
    private fun resetValuesInZCCondition(currentOperator: Int, selectedOperator: Int) {
        if (ZCCondition.getOperatorType(currentOperator) != ZCCondition.getOperatorType(selectedOperator)) {
            zcCondition.resetCondition(selectedOperator)
        }
    }

    /**
     * With themeColor 0xFF3366CC the cached value is 0x7F3366CC, the same RGB at alpha 127. The
     * result never equals -1, so it is computed only once.
     */
    private fun getThemeColorWithAlpha(): Int {
        if (themeColorWithAlpha == -1) {
            themeColorWithAlpha = Color.argb(0x7f, Color.red(themeColor), Color.green(themeColor), Color.blue(themeColor))
        }
        return themeColorWithAlpha
    }

    /**
     * Multi-value operators get the joined, punctuated list. Other operators get their single
     * value, with an empty builder when the value is null.
     */
    private fun getSearchValueForView(boolean: Boolean): SpannableStringBuilder? {
        return if (ZCCondition.isMultipleValueSupportedOperator(zcCondition.operator)) {
            getFormattedSearchString(zcCondition, boolean)
        } else {
            SpannableStringBuilder(zcCondition.getValue() ?: "")
        }
    }

    /**
     * Splits a between value stored as "start;end" at the first semicolon. "5;10" gives "5" when
     * from is true and "10" when from is false, and null gives an empty string.
     */
    private fun getValuesForBetweenOperator(values: String?, from: Boolean): String {
        if (values == null) {
            return ""
        }

        if (from) {
            return values.substring(0, values.indexOf(";"))
        } else {
            return values.substring(values.indexOf(";") + 1)
        }
    }

    private fun getFormattedSearchString(zcCon: ZCCondition?, enableMultiLine: Boolean): SpannableStringBuilder? {
        return if (zcCon == null) {
            SpannableStringBuilder("")
        } else {
            getFormattedSearchString(zcCon.values, enableMultiLine)
        }
    }

    /**
     * Joins the values with ", ", switching to ". " from the sixth item on when there are six or
     * more. The separator character (not its trailing space) is tinted black. With enableMultiLine
     * false, ["a", "b"] becomes "a, b", with the comma at index 1 spanned. With enableMultiLine
     * true, the last item also gets a separator.
     */
    private fun getFormattedSearchString(searchValues: MutableList<String>?, enableMultiLine: Boolean): SpannableStringBuilder? {
        val spannableString = SpannableStringBuilder("")
        if (searchValues != null && searchValues.isNotEmpty()) {
            for (i in searchValues.indices) {
                var seperator = ", "
                val itemNumber = i + 1
                val isSeperatorNeeded = enableMultiLine || i != (searchValues.size - 1)
                if (searchValues.size >= 6 && itemNumber >= 6) {
                    seperator = ". "
                }
                spannableString.append(if (isSeperatorNeeded) searchValues[i] + seperator else searchValues[i])

                // With 6 or more items, a full stop followed by a space (. ) is the seperator from the sixth item on.
                val appendedPosition = spannableString.length

                if (isSeperatorNeeded) {
                    val fullStopSpan = ForegroundColorSpan(Color.BLACK)
                    spannableString.setSpan(fullStopSpan, appendedPosition - seperator.length, appendedPosition - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return spannableString
    }

    /**
     * Decides whether the current condition has a usable value. Multi-value operators need at
     * least one entry. The between operator needs non-empty text on both sides of the semicolon,
     * so "5;" is invalid. Other operators need a non-empty value.
     */
    private fun isSearchValueValid(): Boolean {
        val isValid: Boolean
        val isMultipleValueSupported = ZCCondition.isMultipleValueSupportedOperator(zcCondition.operator)
        if (isMultipleValueSupported) {
            if (zcCondition.values.isEmpty()) {
                isValid = false
            } else {
                isValid = true
            }
        } else if (zcCondition.operator == 58) {
            val field1 = zcCondition.getValue()!!
            val value1 = field1.substring(0, field1.indexOf(";"))
            val value2 = field1.substring(field1.indexOf(";") + 1)

            if (value1.length == 0 || value2.length == 0) {    //To restrict empty search value enabling Search button
                isValid = false
            } else {
                isValid = true
            }
        } else {
            if (zcCondition.getValue() == null || zcCondition.getValue()!!.length <= 0) {     //To restrict empty search value enabling Search button
                isValid = false
            } else {
                isValid = true
            }
        }
        return isValid
    }

    /**
     * Redraws the value rows without first clearing focus from the list.
     */
    private fun handleValuesList(skipFocus: Boolean) {
        handleValuesList(skipFocus, false)
    }

    /**
     * Syncs listLayout with the condition by reusing rows by index. Multi-value operators show one
     * row per value with a delete icon, followed by an empty input row while fewer than six values
     * exist. Other operators use a single row. Extra rows are removed at the end. handleFocusLoss
     * clears list focus first. skipFocus moves focus to the new input row, or closes the keyboard
     * once six values are filled.
     */
    private fun handleValuesList(skipFocus: Boolean, handleFocusLoss: Boolean) {
        if (!ZCCondition.isSearchValueBasedCondition(zcCondition.operator)) {
            primarySearchValueLabel.visibility = View.GONE
            primaryValueContainer.visibility = View.GONE
        } else {
            primarySearchValueLabel.visibility = View.VISIBLE
            primaryValueContainer.visibility = View.VISIBLE

            var isViewAddedFromList = false
            val isMultipleInputOperator = ZCCondition.isMultipleValueSupportedOperator(zcCondition.operator)
            // In grid view, rows are editable in place unless the field is a date (outside N-value
            // operators) or a time.
            val getsRemovedOnEndEditing = canEditSearchValueInInline();
            if (isMultipleInputOperator) {
                if (handleFocusLoss) {
                    clearFocusFromListLayout()
                }


                val valuesArray = zcCondition.values
                for (i in valuesArray.indices) {
                    isViewAddedFromList = true
                    var viewItem: View? = listLayout.getChildAt(i)
                    if (viewItem == null) {
                        viewItem = getViewToAddValues().itemView
                        listLayout.addView(viewItem)
                    }

                    // Every row is created by getViewToAddValues, so its tag is always a
                    // ViewHolder.
                    val viewholder = viewItem.tag as ViewHolder
                    viewholder.position = i
                    viewholder.deleteIcon.visibility = View.VISIBLE
                    viewholder.textview.setHintWithColor(getString(R.string.multisearch_hint_addvalue), true)
                    viewholder.textview.setText(valuesArray[i])
                    viewholder.textview.setEditable(getsRemovedOnEndEditing);

                    // The first five rows move to the next row on the keyboard action. The sixth
                    // finishes with done and has no separator below it.
                    if (i < 5) {
                        viewholder.textview.setImeOptions(EditorInfo.IME_ACTION_NEXT)
                        viewholder.seperatorView.visibility = View.VISIBLE;
                    } else {
                        viewholder.textview.setImeOptions(EditorInfo.IME_ACTION_DONE)
                        viewholder.seperatorView.visibility = View.GONE;
                    }
                }
            }

            // Six values fill the list, so no input row is added. When focus was being moved
            // forward, the keyboard is closed and the empty message view is shown instead.
            if (isMultipleInputOperator && (isViewAddedFromList && zcCondition.values.size >= 6)) {
                if (skipFocus) {
                    msgTextview.text = ""
                    msgTextview.visibility = View.VISIBLE
                    hideKeyboardForTabletDialog();
                }
            } else {
                // The input row follows the listed values; without a value list it is the only row
                val addItemIndex = if (isMultipleInputOperator) zcCondition.values.size else 0
                var viewItem: View? = listLayout.getChildAt(addItemIndex)
                if (viewItem == null) {
                    viewItem = getViewToAddValues().itemView
                    listLayout.addView(viewItem)
                }

                val viewholder = viewItem.tag as ViewHolder
                viewholder.position = addItemIndex
                viewholder.seperatorView.visibility = View.GONE;
                viewholder.deleteIcon.visibility = View.GONE
                viewholder.textview.setEditable(getsRemovedOnEndEditing);

                if (isMultipleInputOperator) {
                    viewholder.textview.setHintWithColor(getString(R.string.multisearch_hint_addvalue), true)
                    if (addItemIndex < 5) {
                        viewholder.textview.setImeOptions(EditorInfo.IME_ACTION_NEXT)
                    } else {
                        viewholder.textview.setImeOptions(EditorInfo.IME_ACTION_DONE)
                    }
                    if (skipFocus) {
                        viewholder.textview.requestFocus();
                    }
                    // The input row always starts empty; its text is only committed on focus loss
                    // or the editor action.
                    viewholder.textview.setText("")
                } else if (zcCondition.operator == 58) {
                    viewholder.textview.setImeOptions(EditorInfo.IME_ACTION_NEXT)
                    viewholder.textview.setText(zcCondition.startValueForBetweenOperator)
                    viewholder.textview.setHintWithColor(getString(R.string.multisearch_label_from), true)
                } else {
                    viewholder.textview.setImeOptions(EditorInfo.IME_ACTION_DONE)
                    viewholder.textview.setText(zcCondition.getValue())
                    viewholder.textview.setHintWithColor(getString(R.string.multisearch_hint_addvalue), true)
                }
                msgTextview.visibility = View.GONE
            }

            // Trims rows past the last one needed. With three values, rows 0 to 2 hold values, row
            // 3 is input, and anything from row 4 up is removed. Single-value operators keep only
            // row 0.
            for (i in listLayout.childCount - 1 downTo (if (isMultipleInputOperator) zcCondition.values.size + 1 else 1)) {
                val viewitem = listLayout.getChildAt(i)
                if (viewitem != null) {
                    listLayout.removeViewAt(i)
                }
            }

            updateEnableStateOfDoneBtn()
        }
    }

    /**
     * The loop range includes childCount itself. getChildAt returns null there, which ends the
     * loop through the break.
     */
    private fun clearFocusFromListLayout() {
        for (i in 0..listLayout.getChildCount()) {
            val childAt = listLayout.getChildAt(i) ?: break;
            val holder = childAt.tag as ViewHolder;
            if (holder.textview.hasFocus()) {
                hideKeyboard(holder.textview)
                holder.textview.clearFocus();
            }
        }
    }

    /**
     * Works on the fragment's root view, hiding the keyboard for whichever direct child holds
     * focus and clearing that focus. Clearing it triggers onFocusChange, which commits inline
     * text.
     */
    private fun hideKeyboardForTabletDialog() {
        val view = view;
        if (view != null && view is SoftKeyboardHandledLinearLayout) {
            val holder = view.focusedChild
            if (holder != null) {
                hideKeyboard(view.focusedChild)
                view.focusedChild.clearFocus();
            }
        }
    }

    private fun hideKeyboard(view: View?) {
        if (view != null) {
            val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * SHOW_IMPLICIT asks the input method to show the keyboard without forcing it.
     */
    private fun showKeyboard(view: View?, dialog: AlertDialog) {
        if (view != null) {
            val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Holds one list row. Taps on the delete-icon container are forwarded to the listener with the
     * row view. position is the value index the row represents, reassigned by handleValuesList on
     * every redraw.
     */
    private class ViewHolder(val itemView: View, private val isTabletView: Boolean, clickListener: DeleteIconClickListener?) {
        val textview: ZCCustomEditText
        val seperatorView: View
        val deleteIcon: ZCCustomTextView
        var position = 0;
        init {
            textview = itemView.findViewById<ZCCustomEditText>(R.id.date_value_textview)

            // In grid view, each inline value stays on one line and scrolls sideways.
            if (isTabletView) {
                textview.setMaxLines(1)
                textview.setHorizontallyScrolling(true);
            }

            seperatorView = itemView.findViewById<View>(R.id.seperatorView);
            deleteIcon = itemView.findViewById(R.id.delete_Icon)
            if (clickListener != null) {
                itemView.findViewById<View>(R.id.delete_icon_container).setOnClickListener(View.OnClickListener {
                    clickListener.onDeleteIconClick(itemView, deleteIcon)
                })
            }
        }
    }

    /**
     * Titles the container with the parent column's display name (empty when there is none) and
     * sets its positive and negative actions. The positive action starts enabled and is later
     * toggled through updateEnableStateOfDoneBtn.
     */
    override fun updateContainerConfiguration() {

        val containerHelper = getFragmentContainerHelper() ?: return

        val parent = zcColumn.getParentZCColumn()
        val displayName = parent?.displayName ?: ""
        containerHelper.setTitle(displayName)
        containerHelper.setPositiveButtonAction(3, true)
        containerHelper.setNegativeButtonAction(2, true)
    }

    /**
     * Closes the keyboard in grid view first, so focus loss commits any text still being typed
     * before validation runs.
     */
    override fun onPositiveButtonClicked(): ReportActionFragmentContainerHelper.ResultHolder {
        if (isTabletView) {
            hideKeyboardForTabletDialog();
        }

        if (!ZCCondition.isSearchValueBasedCondition(zcCondition.operator) || isSearchValueValid()) {
            // Set zccondition only if selected condition's search value is valid or condition doesn't have search value.
            zcColumn.setCondition(zcCondition)
        } else {
            // Discard current condition by passing null value
            zcColumn.setCondition(null)
        }

        return ReportActionFragmentContainerHelper.ResultHolder.RESULT_OK
    }

    /**
     * List helpers that compare with String.equals, so matching is exact and case-sensitive. Each
     * changes the given list in place.
     */
    companion object {
        internal fun isValueAlreadyAdded(searchValue: String, searchValuesArray: MutableList<String>?): Boolean {
            if (searchValuesArray != null) {
                for (i in searchValuesArray.indices) {
                    if (searchValuesArray[i].equals(searchValue)) {
                        return true;
                    }
                }
            }
            return false
        }

        /**
         * Replaces every entry equal to oldString; for example ["a", "b", "a"] with a to c becomes
         * ["c", "b", "c"]. Returns the same list.
         */
        internal fun replaceValueInList(oldString: String, newString: String, searchValuesArray: MutableList<String>): MutableList<String> {
            for (i in searchValuesArray.indices) {
                if (searchValuesArray[i].equals(oldString)) {
                    searchValuesArray[i] = newString
                }
            }
            return searchValuesArray
        }

        /**
         * Removes only the first matching entry; for example ["a", "b", "a"] without "a" becomes
         * ["b", "a"]. The break also stops iteration right after the list shrinks.
         */
        internal fun removeValueFromList(searchValue: String, searchValues: MutableList<String>): MutableList<String> {
            for (i in searchValues.indices) {
                if (searchValues[i].equals(searchValue)) {
                    searchValues.removeAt(i)
                    break
                }
            }
            return searchValues;
        }
    }

    /**
     * Makes the error text visible and plays the shake animation on the input. The error text
     * itself is set by the caller.
     */
    internal fun animateEditText(editTextView: MultiSearchInputEditText, errormsgTextview: ZCCustomTextView) {
        val shakeAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.shake_animation)
        errormsgTextview.visibility = View.VISIBLE
        // start the animation
        editTextView.startAnimation(shakeAnimation)
    }

    /**
     * Inflates one list row and wires it up. The delete icon animates the row away and then
     * removes its value. Taps open the picker for date and time fields, or the value dialog
     * outside grid view. In grid view, the row commits through the fragment's focus and editor
     * listeners, and typing toggles the positive button.
     */
    private fun getViewToAddValues(): ViewHolder {
        val inflater = LayoutInflater.from(mActivity)
        val newViewItem = inflater.inflate(R.layout.datevaluelist_singleitem, listLayout, false)

        val isMultipleInputOperator = ZCCondition.isMultipleValueSupportedOperator(zcCondition.operator);
        val viewHolder = ViewHolder(newViewItem, isTabletView, object: DeleteIconClickListener{
            override fun onDeleteIconClick(itemView: View?, deleteIcon: View?) {
                // Reads the row's ViewHolder from its tag and does nothing if there is none.
                val holder = itemView?.tag as ViewHolder? ?: return;
                if (holder.textview.hasFocus()) {
                    hideKeyboard(holder.textview)
                    holder.textview.clearFocus()
                }
                // The removal is posted so that the focus clearing above, and any commit it
                // triggers, finish before positions are checked.
                rootLayout.post(object : Runnable {
                    override fun run() {

                        // Acts only when the row still points at an existing value, ignoring the
                        // trailing input row, whose position equals the list size.
                        if (zcCondition.values.size > holder.position && holder.position > -1) {

                            // With six values no input row exists yet. A new input row is added at
                            // height 0 and grows while the deleted row shrinks, so the list height
                            // stays steady.
                            if (zcCondition.values.size == 6) {
                                val viewHolder = getViewToAddValues()
                                val lastItemView = viewHolder.itemView

                                // Measuring with UNSPECIFIED specs gives the new row's natural
                                // height, which is the growth target.
                                lastItemView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                                val animator = ValueAnimator.ofInt(holder.itemView.measuredHeight, 0)

                                val newHeight = lastItemView.measuredHeight

                                holder.textview.setAlpha(0f)
                                holder.deleteIcon.setAlpha(0f)
                                holder.seperatorView.setAlpha(0f)

                                lastItemView.layoutParams.height = 0;
                                lastItemView.visibility = View.VISIBLE

                                // The new input row takes index 5, the slot left after removing
                                // one of six values.
                                viewHolder.position = 5
                                viewHolder.deleteIcon.visibility = View.GONE
                                viewHolder.seperatorView.visibility = View.GONE;

                                listLayout.addView(lastItemView);

                                animator.setDuration(250);
                                animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                                    override fun onAnimationUpdate(animation: ValueAnimator) {
                                        val animatedValue = animation.animatedValue as Int

                                        val oldHeightLayoutParams = holder.itemView.layoutParams
                                        oldHeightLayoutParams.height = animatedValue;
                                        holder.itemView.setLayoutParams(oldHeightLayoutParams)

                                        // The new row grows only once the shrinking height falls
                                        // below its target. With a deleted row of 120px and a new
                                        // row of 100px, at 60 the new row is 40px, and at 0 it is
                                        // 100px.
                                        if (animatedValue <= newHeight) {
                                            val newHeightLayoutParams = lastItemView.layoutParams
                                            newHeightLayoutParams.height = newHeight - animatedValue;
                                            lastItemView.setLayoutParams(newHeightLayoutParams)
                                        }
                                    }
                                });

                                // When the animation ends, the value is deleted from the condition
                                // and the rows are rebuilt.
                                animator.addListener(getAnimatorListener(holder))
                                animator.start();
                            } else {
                                // With fewer than six values, the row simply slides to height 0
                                // before deletion.
                                val animator = ZCViewUtil.slideAnimatorVertical(holder.itemView, holder.itemView.measuredHeight,0);

                                holder.textview.setAlpha(0F)
                                holder.deleteIcon.setAlpha(0f)
                                holder.seperatorView.setAlpha(0f)

                                animator.setDuration(250)
                                animator.addListener(getAnimatorListener(holder))
                                animator.start()
                            }
                        }
                    }
                })
            }
        })
        if (isTabletView) {
            setInputType(viewHolder.textview)
            viewHolder.textview.setOnEditorActionListener(this)
            viewHolder.textview.setOnFocusChangeListener(this)
            // While no value has been committed, this enables the positive button as soon as text
            // is typed. count is the number of characters just inserted, so typing enables the
            // button and a pure deletion disables it. Conditions that existed before this screen
            // opened are skipped, because their button stays enabled.
            viewHolder.textview.addTextChangedListener(object : TextWatcher{
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (isConditionExists) {
                        return;
                    }
                    if ((isMultipleInputOperator && (zcCondition.values.size == 0))) {
                        updateEnableStateOfDoneBtn(count > 0);
                    } else if (!isMultipleInputOperator && TextUtils.isEmpty(zcCondition.getValue())) {
                        updateEnableStateOfDoneBtn(count > 0);
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun afterTextChanged(s: Editable) {
                }
            })
        }

        viewHolder.deleteIcon.setTextColor(themeColor)

        val zcField = zcColumn.getSearchFieldType()
        // Date and time rows never show a delete icon; their values are changed through the picker
        // instead.
        if ((!ZCFieldType.isDateField(zcField!!)) && zcColumn.getSearchFieldType() != ZCFieldType.TIME) {
            viewHolder.deleteIcon.visibility = View.VISIBLE
        } else {
            viewHolder.deleteIcon.visibility = View.GONE
        }

        // The tag is set on both the row and its text field. The delete and focus handlers start
        // from different views and both read the holder through the tag.
        newViewItem.tag = viewHolder
        viewHolder.textview.tag = viewHolder;

        newViewItem.setOnClickListener(View.OnClickListener { view ->
            val value = (view.tag as ViewHolder).textview.text.toString()

            val zcField = zcColumn.getSearchFieldType()
            if ((ZCFieldType.isDateField(zcField!!) && (!ZCCondition.isNvalueBasedCondition(zcCondition.operator)))
                    || zcField == ZCFieldType.TIME) {
                // The row's current text seeds the picker, which makes it edit that value instead
                // of adding a new one.
                createSwitchDateTimePickerDialog(value, false, zcColumn)
            } else if (!isTabletView) {
                getInputForSearch(false, value)
            }
        })

        return viewHolder
    }

    /**
     * Only the end of the animation matters; it deletes the value the animated row stood for.
     */
    private fun getAnimatorListener(clickedHolder: ViewHolder): Animator.AnimatorListener {
        return object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                handleSearchValueDeletion(clickedHolder);
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        }
    }

    /**
     * Removes the value at the row's position together with its row, then rebuilds the list while
     * clearing focus. A position past the list end, such as the input row, is ignored.
     */
    private fun handleSearchValueDeletion(holder: ViewHolder) {
        if (zcCondition.values.size <= holder.position) {
            return
        }
        zcCondition.values.removeAt(holder.position)

        updateEnableStateOfDoneBtn()

        if (listLayout.getChildAt(holder.position) != null) {
            listLayout.removeViewAt(holder.position)
        }
        handleValuesList(false, true)
    }

    /**
     * Inline editing applies only in grid view, and never to time fields or to date fields outside
     * operators that count values.
     */
    private fun canEditSearchValueInInline(): Boolean {
        if (!isTabletView) {
            return false
        } else {
            val zcField = zcColumn.getSearchFieldType()
            return ((!ZCFieldType.isDateField(zcField!!)) || ZCCondition.isNvalueBasedCondition(zcCondition.operator))
                    && zcColumn.getSearchFieldType() != ZCFieldType.TIME
        }
    }

    /**
     * The button is enabled when the condition existed before, when the operator takes no value,
     * or when the entered value passes isSearchValueValid.
     */
    private fun updateEnableStateOfDoneBtn() {
        updateEnableStateOfDoneBtn(isConditionExists || !ZCCondition.isSearchValueBasedCondition(zcCondition.operator) || isSearchValueValid())
    }

    interface DeleteIconClickListener {
        fun onDeleteIconClick(itemView: View?, deleteIcon: View?);
    }

    /**
     * Any focus change, gained or lost, on one of the custom edit texts commits that text into the
     * condition.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (view is ZCCustomEditText) {
            setValueForTabletView(view, false);
        }
    }

    /**
     * Writes inline text into the condition. For multi-value operators, the row's ViewHolder
     * position selects the entry: empty text removes an existing entry, while non-empty text
     * replaces it, or is appended when the row is the input row. For the between operator, a view
     * tagged "secondary_value" sets the end and other views set the start. Anything else sets the
     * single value.
     */
    private fun setValueForTabletView(editTextView: TextView, isDeletingValueOnEditorAction: Boolean) {

        val value = editTextView.text.toString();
        if (ZCCondition.isMultipleValueSupportedOperator(zcCondition.operator)) {
            val viewHolder = editTextView.tag as? ViewHolder ?: return;
            if (value != null && (value.length) == 0) {
                if (viewHolder.position >= 0 && viewHolder.position < zcCondition.values.size) {
                    if (value.length == 0) {
                        zcCondition.values.removeAt(viewHolder.position)
                    } else {

                        zcCondition.values.set(viewHolder.position, value);
                    }
                    // isDeletingValueOnEditorAction is passed as skipFocus, so the editor action
                    // also moves focus to the input row.
                    handleValuesList(isDeletingValueOnEditorAction)
                }
            } else {
                if (viewHolder.position >= 0 && viewHolder.position < zcCondition.values.size) {
                    zcCondition.values.set(viewHolder.position, value);
                    handleValuesList(isDeletingValueOnEditorAction)
                } else {
                    zcCondition.values.add(value)
                    handleValuesList(isDeletingValueOnEditorAction)
                }
            }
        } else if (zcCondition.operator == 58) {
            if (editTextView.tag == "secondary_value") {
                zcCondition.setValue(zcCondition.startValueForBetweenOperator!!, value)
            } else {
                zcCondition.setValue(value, zcCondition.endValueForBetween!!)
            }
        } else {
            zcCondition.setValue(value);
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Done, next and the Enter key all count as finishing an entry.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
            if (ZCCondition.isMultipleValueSupportedOperator(zcCondition.operator)) {
                // Multi-value entries are committed immediately and the action is consumed, which
                // keeps the keyboard from moving focus on its own.
                setValueForTabletView(v!!, true);
                return true;
            } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboardForTabletDialog();
            }
        }
        // Returning false lets the default editor handling continue for the other cases.
        return false;
    }

    /**
     * Enables or disables the container's positive action. Nothing happens while no container is
     * attached.
     */
    private fun updateEnableStateOfDoneBtn(apply: Boolean) {
        fragmentContainerHelper?.setPositiveButtonAction(3, apply)
    }

    /**
     * Pushes the operator list on top of this fragment in the same container. Back returns to this
     * screen. A result with request code 1000 is handled in onActivityResult.
     */
    private fun navigateToOperatorList() {
        val operatorSelectFragment = OptionsListingFragment();
        operatorSelectFragment.setZcColumn(zcColumn);
        operatorSelectFragment.setZCCondition(zcCondition);
        operatorSelectFragment.setTargetFragment(this, 1000);
        val args = Bundle();
        args.putInt("Options_state", 101);
        operatorSelectFragment.setArguments(args);

        val transaction = parentFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_right, R.anim.slide_in_from_right, R.anim.slide_out_to_right);
        transaction.add(id, operatorSelectFragment, "Options_Select_Fragment")
        transaction.addToBackStack("Options_Select_Fragment")
        transaction.commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result with request code 1000 that carries a SELECTED_STRING extra changes
        // the operator; any other result is ignored.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {

                val checkedString = data?.getStringExtra("SELECTED_STRING") ?: return

                handleOperatorSelection(checkedString)
            }
        }
    }

    private fun hideKeyboard(view: View?, dialog: AlertDialog){}

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
