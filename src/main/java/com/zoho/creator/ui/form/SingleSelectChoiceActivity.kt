/*
 * Shows a full-screen list of choices for one single-select form field, lets the user search it,
 * and writes the picked choice back into the ZCRecordValue that is shared through ZCBaseUtil's
 * user-object store, then finishes with RESULT_OK. onCreate reads that record value and the field.
 * It builds the search header and the list, and it either binds the choices the record value
 * already holds or starts a background load. Background work runs in a ZCAsyncTask held in
 * lookUpTask: the integer state is set before each execute, doInBackground works on recordValue
 * for that state, and onPostExecute rebinds SingleSelectChoiceAdapter and the footer for the same
 * state. Typing in the search box reaches performSearchChoiceAction, which either filters fully
 * loaded choices on the spot or schedules a delayed search task; scrolling to the bottom loads
 * more choices, and cancelling a search restores the choices obtained with the field's metadata.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.form.CombinedFieldForIntegration
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.ZCAsyncTask
import com.zoho.creator.ui.base.ZCAsyncTaskHelper
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCTaskInvokerExtended
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper

import java.text.Normalizer
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.RejectedExecutionException

/**
 * The activity is the task invoker for every ZCAsyncTask it creates, and it is also the scroll
 * listener, attached only while the load-more footer is in the list.
 */
class SingleSelectChoiceActivity : ZCBaseActivity(), ZCTaskInvokerExtended, AbsListView.OnScrollListener {

    /**
     * The current selection, first taken from recordValue in getSelectedChoice. It is shown in the
     * toolbar title and passed with the choices to each SingleSelectChoiceAdapter built here, and
     * the click handler reads it again after toggleChecked.
     */
    var searchedSelectedChoices: ZCChoice? = null
    /**
     * The field value being edited, taken from the user object "choiceValue". Every load, search
     * and the final selection act on this shared object, so changes made here are what the caller
     * sees.
     */
    private var recordValue: ZCRecordValue? = null
    private var editTxtLookUp: EditText? = null
    private var adapLookUp: SingleSelectChoiceAdapter? = null
    /**
     * First visible row as last reported by onScroll; onPostExecute scrolls back to it after a
     * load-more rebuilds the adapter.
     */
    private var currentListSelection: Int = 0
    private var listLookUp: ListView? = null
    private var footer: RelativeLayout? = null
    /**
     * The list the adapter is built from; each background state replaces it, and cancel-search
     * resets it to recordValue.choices.
     */
    private var zcChoices: MutableList<ZCChoice> = ArrayList()
    /**
     * Selects the branch of doInBackground and onPostExecute: 999 load more, 997 load, 994
     * filtered subform lookup, 998 search, 996 search within loaded choices. It is set right
     * before each execute; 994 and 996 rewrite it inside doInBackground so that onPostExecute
     * handles their results as 997 and 998.
     */
    private var state: Int = 0
    private var isAddNewEntriesAllowed: Boolean = false
    var lookUpAddLayoutFooter: LinearLayout? = null
        private set
    private var lookupFilterField: ZCField? = null
    var titleTextView: ZCCustomTextView? = null
        private set
    private var subFormRecord: ZCRecord? = null
    private var isCRM: Boolean = false
    private var softKeyboardHandledLinearLayout: SoftKeyboardHandledLinearLayout? = null
    /**
     * True for ZOHOCRM external fields whose module is not "Users"; passed unchanged to every
     * adapter created here.
     */
    private var hideSelection: Boolean = false
    /**
     * Only the latest task is kept. Earlier ones are cancelled before a new one is stored, and
     * onScroll starts a load-more only when this is null or finished.
     */
    private var lookUpTask: ZCAsyncTask<*>? = null
    /**
     * Set by the cancel-search button just before it clears the text, so the watcher treats that
     * one change as a reset rather than a new query.
     */
    private var isTextChangedFromCancelSearch: Boolean = false
    /**
     * JvmName renames the generated accessors so they do not clash with the getProgressBarId
     * override below, which reports this id to the task framework; the -1 checks elsewhere skip
     * the loader.
     */
    @get:JvmName("progressBarIdValue") @set:JvmName("progressBarIdValue")
    var progressBarId: Int = 0
    /**
     * Renamed for the same reason as progressBarId; getReloadPageId returns it.
     */
    @get:JvmName("reloadPageIdValue") @set:JvmName("reloadPageIdValue")
    var reloadPageId: Int = 0
    /**
     * Screen density, used to turn dp into pixels with +0.5 rounding, e.g. 1dp at density 2.75
     * gives (2.75 + 0.5).toInt() = 3.
     */
    private var scale: Float = 0f
    /**
     * The text last taken from the search box in performSearchChoiceAction. Unlike
     * recordValue.searchString it is not cleared by the 996 search, so it feeds the "search
     * results for" label.
     */
    private var searchString: String = ""
    private var formLayoutType: Int = 0
    private var searchHeaderLayout: View? = null
    private var searchLinLayout: LinearLayout? = null
    private var searchCountTextView: TextView? = null
    /**
     * True while the search box is in use; the focus listener takes focus back when the box loses
     * it while this is set. Keyboard hide, the search key and cancel-search reset it.
     */
    private var isSearchInListViewFocused: Boolean = false
    private var cancelSearchLayout: LinearLayout? = null
    private var otherChoiceValueLayout: LinearLayout? = null
    private var otherChoiceValueEditText: ZCCustomEditText? = null
    private var noChoiceAvailableLayout: LinearLayout? = null
    /**
     * The integration field's combined fields; each non-empty searchValue is one search criterion,
     * counted by getSearchCount.
     */
    private var combinedFieldsForIntegration: List<CombinedFieldForIntegration>? = null
    /**
     * Decides whether typed text searches directly (exactly one combined field) or the box opens
     * IntegrationFieldSearchActivity (any other count).
     */
    private var isIntegrationFieldHasOnlyOneCombinedField: Boolean = false


    /**
     * Reads the record value and field, builds the screen and all listeners, and then picks one of
     * three ways to get the choices: bind them at once, run a 997 load, or run a 994 filtered
     * load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Settings.System.getFloat(contentResolver, Settings.System.FONT_SCALE, 1f)
        var themeColor = 1
        val application = ZOHOCreator.currentApplication
        // When the app process had been killed, this sends the user back through the splash
        // screen, and the rest of the setup is skipped.
        if(ZCBaseUtil.startAppFromSplashIfAppKilled(this)){
            return
        }
        if (application != null) {
            themeColor = application.themeColor
        }
        // The theme is applied before setContentView, so the views inflated from the layout pick
        // it up.
        ZCBaseUtil.setTheme(themeColor, this)
        setContentView(R.layout.activity_look_up_spinner)

        val toolbar = findViewById<Toolbar>(R.id.toolBar)
        toolbar.title = ""
        setSupportActionBar(toolbar)

        setListenerForToolbarButtons(toolbar)
        ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 1, "")
        ZCBaseUtil.changeToolbarDrawable(this, toolbar, false, true)
        // These ids are reported through getProgressBarId and getReloadPageId, so the task
        // framework can find its loader view and its network-error view.
        progressBarId = R.id.relativelayout_progressbar
        findViewById<View>(R.id.relativelayout_progressbar)
        reloadPageId = R.id.networkerrorlayout

        val actionBar = getSupportActionBar()
        actionBar!!.setDisplayHomeAsUpEnabled(false)
        actionBar.setDisplayShowHomeEnabled(false)
        actionBar.setDisplayShowCustomEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayUseLogoEnabled(false)
        actionBar.setDisplayShowHomeEnabled(false)

        titleTextView = findViewById<ZCCustomTextView>(R.id.actionBarTitle)
        val addNewEntry = findViewById<ZCCustomTextView>(R.id.lookup_add_newentry_textview)
        addNewEntry.setIsFixedFontSize(true)

        isCRM = intent.getBooleanExtra("ISCRM", false)

        // getSelectedChoice also fills recordValue, and it finishes the activity when no value was
        // stored; the null check below then stops the setup.
        searchedSelectedChoices = getSelectedChoice()

        if (recordValue == null) {
            return
        }

        intent.getBooleanExtra("ISSALESFORCE", false)
        ZCBaseUtil.setLoaderType(998)

        if (intent.hasExtra("formLayout")) {
            formLayoutType = intent.getIntExtra("formLayout", -1)
        }

        // The toolbar title shows the selected choice's display value. With no selection it is
        // blank, or shows a fixed message for feedback screens.
        if (searchedSelectedChoices == null || searchedSelectedChoices!!.value.isEmpty()) {
            if (intent.getBooleanExtra("ISFEEDBACK", false)) {
                titleTextView!!.setText(getString(R.string.noselectedapplication_in_lookupspinneractivity))
            } else {
                titleTextView!!.setText("")
            }
        } else {
            titleTextView!!.setText(searchedSelectedChoices!!.displayValue)
        }

        softKeyboardHandledLinearLayout = findViewById<SoftKeyboardHandledLinearLayout>(R.id.layoutForListViewLookUpSingleSelect)

        listLookUp = findViewById<ListView>(R.id.listViewLookUpSpinner)

        noChoiceAvailableLayout = findViewById<LinearLayout>(R.id.singleSelOptionsEmpty)
        otherChoiceValueLayout = findViewById<LinearLayout>(R.id.otherChoiceValueLayout)
        otherChoiceValueEditText = findViewById<ZCCustomEditText>(R.id.otherChoiceValueEditText)


        // Layout type 1 gets its own search header, tinted with the theme colour or black when
        // offline, with a dark-mode drawable when the dark theme is on;
        // onToggleOfflineAndOnlineMode repeats the colouring when connectivity changes.
        if (formLayoutType == 1) {
            searchHeaderLayout = layoutInflater.inflate(R.layout.android_lookup_search_header_layout, null)
            var color = ZCBaseUtil.getThemeColorId(themeColor)
            if (!ZCBaseUtil.isNetworkAvailable(this)) {
                color = R.color.black
            }
            val searchLayout = searchHeaderLayout!!.findViewById<RelativeLayout>(R.id.btnSearchReportList)
            val footerLayout = findViewById<LinearLayout>(R.id.lookUpAddLayoutFooter)
            if (ZCTheme.isDarkThemeApplied) {
                val drawable = ZCBaseUtilKt.getColorDrawableWithDarkModeSupport(this, R.color.dark_mode_black_color_code,R.color.twelve_percent_white)
                searchLayout.background = drawable
            } else {
                searchLayout.setBackgroundColor(ContextCompat.getColor(context, color))
            }
            footerLayout.setBackgroundColor(ContextCompat.getColor(context, color))

            val editTextSearch = searchHeaderLayout!!.findViewById<ZCCustomEditText>(R.id.edittextSearch)
            editTextSearch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        } else
            searchHeaderLayout = layoutInflater.inflate(R.layout.search_textview, null)

        val listDivider = findViewById<View>(R.id.dividerView)
        // An invisible header view takes list position 0. This is why item clicks subtract one to
        // reach the adapter index.
        val headerSpace = View(this)
        headerSpace.visibility = View.INVISIBLE
        listLookUp!!.addHeaderView(headerSpace)
        // The search header stays hidden until choices are known to exist, and it is placed above
        // the list at index 0 of the container.
        searchHeaderLayout!!.visibility = View.GONE
        softKeyboardHandledLinearLayout!!.addView(searchHeaderLayout, 0)

        listLookUp!!.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS)
        // The field stored under "LOOKUP_FIELD" is compared with recordValue.field below; the CRM
        // and add-new behaviour apply only when they match.
        val field = ZCBaseUtil.getUserObject("LOOKUP_FIELD") as ZCField

        if (intent.getIntExtra("TOOLTIP_TYPE", 0) == 1) {
            val tooltip = findViewById<ZCCustomTextView>(R.id.ToolTipTextViewLookUp)
            tooltip.visibility = View.VISIBLE
            tooltip.setText(intent.getStringExtra("TOOLTIP_MESSAGE"))
            tooltip.setBackgroundColor(resources.getColor(R.color.crm_tooltip_bg_color))
            tooltip.setTextColor(resources.getColor(R.color.crm_tooltip_text_color))
        }

        if (recordValue!!.field == field && field.type == ZCFieldType.EXTERNAL_FIELD && field.externalFieldType == "ZOHOCRM") {
            hideSelection = field.moduleType != "Users"
        }

        // Lookup fields that allow new entries get an add-new footer. The container is padded by
        // 48dp (e.g. 144px at density 3) so the footer does not cover the last rows.
        if (recordValue!!.field == field && field.isLookup && field.isNewEntriesAllowed) {
            lookUpAddLayoutFooter = findViewById<LinearLayout>(R.id.lookUpAddLayoutFooter)
            lookUpAddLayoutFooter!!.visibility = View.VISIBLE
            isAddNewEntriesAllowed = true
            softKeyboardHandledLinearLayout!!.setPadding(0, 0, 0, (48 * resources.displayMetrics.density).toInt())
            // FormActivity is started from the form fragment rather than this activity, so the
            // fragment gets the result of request 8; this screen then closes with RESULT_CANCELED.
            lookUpAddLayoutFooter!!.setOnClickListener {
                val formFragmentObject = ZCBaseUtil.getUserObject("FORM_FRAGMENT_OBJ") as FormFragment
                formFragmentObject.setExitFormWithAlert(true)
                val intent = Intent(context, FormActivity::class.java)
                intent.putExtra("FORM_ENTRY_TYPE", 5)
                formFragmentObject.startActivityForResult(intent, 8)
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }

        if (formLayoutType == 1) {
            listDivider.visibility = View.GONE
            listLookUp!!.setDivider(null)
            listLookUp!!.setDividerHeight(0)
        }

        searchLinLayout = searchHeaderLayout!!.findViewById<LinearLayout>(R.id.searchLinLayout)

        searchCountTextView = searchHeaderLayout!!.findViewById<TextView>(R.id.search_count_textview)

        searchCountTextView!!.setTextColor(ZCBaseUtil.getThemeColor(themeColor, this))

        editTxtLookUp = searchHeaderLayout!!.findViewById<EditText>(R.id.edittextSearch)

        editTxtLookUp!!.setImeOptions(EditorInfo.IME_ACTION_SEARCH)

        cancelSearchLayout = searchHeaderLayout!!.findViewById<LinearLayout>(R.id.cancelSearchLayout)
        val density = resources.displayMetrics.density
        scale = density

        // While the keyboard is up, the add-new footer is hidden and the bottom padding removed;
        // when the keyboard hides, both come back and the search box shows either its text with
        // the cancel button or a centred hint.
        softKeyboardHandledLinearLayout!!.setOnSoftKeyboardVisibilityChangeListener(object : SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener {
            override fun onSoftKeyboardHide() {
                findViewById<View>(R.id.listViewLookUpSpinner).requestFocus()
                isSearchInListViewFocused = false
                if (editTxtLookUp!!.getText().length > 0) {
                    editTxtLookUp!!.setHintTextColor(resources.getColor(R.color.search_hint_color))
                    editTxtLookUp!!.setGravity(Gravity.CENTER_VERTICAL or Gravity.LEFT)
                    cancelSearchLayout!!.visibility = View.VISIBLE
                } else {
                    cancelSearchLayout!!.visibility = View.GONE
                    editTxtLookUp!!.setHintTextColor(resources.getColor(R.color.search_color))
                    editTxtLookUp!!.setGravity(Gravity.CENTER)
                }
                editTxtLookUp!!.clearFocus()
                if (isAddNewEntriesAllowed) {
                    if (softKeyboardHandledLinearLayout != null) {
                        softKeyboardHandledLinearLayout!!.setPadding(0, 0, 0, (48 * resources.displayMetrics.density).toInt())
                    }
                    if (lookUpAddLayoutFooter != null) {
                        // The footer reappears after 300 ms only if the padding is still set. A
                        // keyboard shown again within that delay clears the padding and so keeps
                        // the footer hidden.
                        Handler().postDelayed({
                            if (lookUpAddLayoutFooter != null) {
                                if (softKeyboardHandledLinearLayout != null && softKeyboardHandledLinearLayout!!.paddingBottom != 0)
                                    lookUpAddLayoutFooter!!.setVisibility(View.VISIBLE)
                            }
                        },  300)
                    }
                }
            }

            override fun onSoftKeyboardShow() {
                if (isAddNewEntriesAllowed) {
                    if (softKeyboardHandledLinearLayout != null) {
                        softKeyboardHandledLinearLayout!!.setPadding(0, 0, 0, 0)
                    }
                    if (lookUpAddLayoutFooter != null) {
                        lookUpAddLayoutFooter!!.setVisibility(View.GONE)
                    }
                }
            }
        })
        // The footer row is in the list only while more choices can be loaded. It is always added
        // or removed together with this activity as scroll listener, so load-more fires only when
        // the footer is present.
        footer = layoutInflater.inflate(R.layout.footer, null) as RelativeLayout
        // Layout type 3 uses inset dividers 1dp high, and the top divider is indented by 15dp,
        // e.g. (15 × 3 + 0.5).toInt() = 45px at density 3.
        if (formLayoutType == 3) {
            listLookUp!!.setHeaderDividersEnabled(false)
            listLookUp!!.setDivider(resources.getDrawable(R.drawable.divider_with_margin))
            listLookUp!!.setDividerHeight((1 * scale + 0.5f).toInt())
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (1 * scale + 0.5f).toInt())
            layoutParams.setMargins((15 * scale + 0.5f).toInt(), 0, 0, 0)
            listDivider.layoutParams = layoutParams
        }

        // A search left on the record value from an earlier visit is undone first, so the list
        // opens on the choices obtained with the metadata.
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
        // Integration fields start with no search criteria: the text and every combined field's
        // searchValue are cleared before the search box is set up.
        if(field.type == ZCFieldType.INTEGRATION) {
            combinedFieldsForIntegration = field.combinedFieldsForIntegration
            recordValue!!.searchString = ""
            removeCombinedFieldsSearchValue()
            isIntegrationFieldHasOnlyOneCombinedField = isIntegrationFieldHasOnlyOneCombinedField()
            // With several combined fields the box cannot be typed in; tapping it or its row opens
            // IntegrationFieldSearchActivity with request code 13, which onActivityResult handles.
            if (!isIntegrationFieldHasOnlyOneCombinedField) {
                editTxtLookUp!!.setClickable(true)
                editTxtLookUp!!.setCursorVisible(false)
                editTxtLookUp!!.setFocusable(false)
                (editTxtLookUp!!.layoutParams as LinearLayout.LayoutParams).weight= 0F
                setSearchCountLayout()
                val onClickListener = View.OnClickListener {
                    val intent = Intent(this, IntegrationFieldSearchActivity::class.java)
                    ZCBaseUtil.setUserObject("SEARCH_ZCFIELD", field)
                    startActivityForResult(intent, 13)
                }
                searchLinLayout!!.setOnClickListener(onClickListener)
                editTxtLookUp!!.setOnClickListener(onClickListener)
                if (getSearchCount() > 0) {
                    searchHeaderLayout!!.visibility = View.VISIBLE
                }
            }else if(getSearchCount() > 0){
                editTxtLookUp!!.setGravity(Gravity.CENTER_VERTICAL or Gravity.LEFT)
                cancelSearchLayout!!.visibility = View.VISIBLE
                editTxtLookUp!!.setText(recordValue!!.searchString)
                val searchResultTextView = searchHeaderLayout!!.findViewById<TextView>(R.id.searchResultTextView)
                searchResultTextView.setText(resources.getString(R.string.ui_label_searchresultsfor))
                val searchResultValue = searchHeaderLayout!!.findViewById<TextView>(R.id.searchResultValue)
                searchResultValue.setText(" \"" + recordValue!!.searchString + "\"")
                searchHeaderLayout!!.visibility = View.VISIBLE
            }
        }

        // For a subform field the row being edited is fetched. subFormRecordEntryPosition is one
        // more than the index getSubFormEntry takes, e.g. position 1 reads entry 0.
        if (recordValue!!.isNeedToFetchFilteredChoices && field.isSubformField) {
            val baseForm = field.baseForm!!
            val subFormField = baseForm.baseSubFormField
            if (subFormField != null) {
                subFormRecord = subFormField.getSubFormEntry(recordValue!!.subFormRecordEntryPosition - 1)
            }
        }
        // Three paths follow. Non-lookup, non-users fields whose choices are not all fetched, and
        // every integration field, load in the background (997); subform lookups needing filtered
        // choices run 994; all other cases bind the choices already held.
        if ((!recordValue!!.isLastReachedForChoices && field.type != ZCFieldType.USERS && !field.isLookup)
                || field.type == ZCFieldType.INTEGRATION) {
            // Choices have to be loaded before they can be shown
            val params = findViewById<View>(R.id.emptyChoicesInfo_And_ProgressBarLayout).layoutParams as ViewGroup.MarginLayoutParams
            // The empty-state and loader area sits at the top while loading; a 997 result with
            // choices moves it down by 45dp.
            params.topMargin = 0
            lookUpTask = ZCAsyncTask<Any>(this)
            state = 997
            lookUpTask!!.execute()
        } else if (recordValue!!.isNeedToFetchFilteredChoices && field.isLookup && subFormRecord != null && field.lookupFilterFields.size > 0) {
            val lookupFilterColumnName = field.lookupFilterFields[0] as String
            for (subFormVT in subFormRecord!!.values) {
                if (subFormVT.field.fieldName == lookupFilterColumnName) {
                    lookupFilterField = subFormVT.field
                    break
                }
            }
            val params = findViewById<View>(R.id.emptyChoicesInfo_And_ProgressBarLayout).layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = 0
            lookUpTask = ZCAsyncTask<Any>(this)
            state = 994
            lookUpTask!!.execute()
        } else {
            // The choices already held by the record value are bound at once, without a task.
            zcChoices = recordValue!!.choices

            if (formLayoutType == 2) {
                adapLookUp = SingleSelectChoiceAdapter(this, zcChoices, searchedSelectedChoices, formLayoutType, hideSelection)
                listLookUp!!.setAdapter(adapLookUp)
            } else {
                adapLookUp = SingleSelectChoiceAdapter(this, zcChoices, searchedSelectedChoices, formLayoutType, hideSelection)
                listLookUp!!.setAdapter(adapLookUp)
                // When the stored selection is the allow-other entry, its text box is shown again
                // with the saved other value; layout type 2 skips this.
                if (searchedSelectedChoices != null) {
                    if (searchedSelectedChoices!!.key == ZCRecordValue.allowOtherChoiceKey) {
                        otherChoiceValueLayout!!.visibility = View.VISIBLE
                        otherChoiceValueEditText!!.setText(recordValue!!.otherChoiceValue)
                    }
                }
            }

            // With choices present, the footer and scroll listener follow
            // isLoadMoreRequiredForChoices; the footer count check keeps the footer from being
            // added twice.
            if (zcChoices.size > 0) {
                noChoiceAvailableLayout!!.visibility = View.GONE
                searchHeaderLayout!!.visibility = View.VISIBLE
                if (!recordValue!!.isLoadMoreRequiredForChoices) {
                    listLookUp!!.removeFooterView(footer)
                    listLookUp!!.setOnScrollListener(null)
                } else {
                    if (listLookUp!!.getFooterViewsCount() == 0) {
                        listLookUp!!.addFooterView(footer)
                        listLookUp!!.setOnScrollListener(this)
                    }
                }
            } else {
                // An empty list still gets a background load when not all choices were fetched and
                // the V2 API is in use; otherwise the empty-state layout is shown.
                if (!recordValue!!.isLastReachedForChoices && ZOHOCreator.isV2API) {
                    lookUpTask = ZCAsyncTask<Any>(this)
                    state = 997
                    lookUpTask!!.execute()
                } else {
                    noChoiceAvailableLayout!!.visibility = View.VISIBLE
                }
            }
            // A field with a filter applied drops any stored search text, so the block below does
            // not restore it.
            if (recordValue!!.field != null && recordValue!!.field.hasFilterApplied()) {
                recordValue!!.searchString = ""
            }

            // A stored search is put back into the box and the results label. Because the text
            // equals recordValue.searchString, the watcher does not start another search.
            if ((recordValue!!.searchString?.length ?: 0) > 0) {
                editTxtLookUp!!.setGravity(Gravity.CENTER_VERTICAL or Gravity.LEFT)
                cancelSearchLayout!!.visibility = View.VISIBLE
                editTxtLookUp!!.setText(recordValue!!.searchString)
                val searchResultTextView = searchHeaderLayout!!.findViewById<TextView>(R.id.searchResultTextView)
                searchResultTextView.setText(resources.getString(R.string.ui_label_searchresultsfor))
                val searchResultValue = searchHeaderLayout!!.findViewById<TextView>(R.id.searchResultValue)
                searchResultValue.setText(" \"" + recordValue!!.searchString + "\"")
                searchHeaderLayout!!.visibility = View.VISIBLE
            }
        }

        listLookUp!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {

                // The form fragment is flagged on every click, including clicks that are ignored
                // below.
                val formFragmentObject = ZCBaseUtil.getUserObject("FORM_FRAGMENT_OBJ") as FormFragment
                formFragmentObject.setExitFormWithAlert(true)

                // The list has an empty header view at position 0
                if (position - 1 < adapLookUp!!.getCount()) {
                    // For CRM choices other than users, picking opens the detail view with the
                    // adapter position, and recordValue is shared under "ZCRECORDVALUE". The
                    // choice is completed there, and a RESULT_OK for request 12 closes this screen
                    // too.
                    if (isCRM && !intent.getBooleanExtra("ISUSERS", false)) {
                        ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java)
                        val reportUIHelper = ZCBaseDelegate.getHelper(ReportModuleUIHelper::class.java)
                        if(reportUIHelper != null) {
                            val recordDetailIntent = reportUIHelper.getDetailViewActivityIntent(this@SingleSelectChoiceActivity)
                                recordDetailIntent.putExtra("ISCRMCHOICES", true)
                                recordDetailIntent.putExtra("POSITION", position - 1)
                                ZCBaseUtil.setUserObject("ZCRECORDVALUE", recordValue)
                                startActivityForResult(recordDetailIntent, 12)
                        }

                    } else {
                        val baseForm = recordValue!!.field.baseForm!!

                        // On feedback forms, clicking an Email entry with the same key as the
                        // current selection returns early; nothing is written and the screen stays
                        // open.
                        if (baseForm.isFeedbackForm) {
                            if (recordValue!!.field.fieldName == "Email") {
                                val previouslySelChoice = adapLookUp!!.getItem(position - 1)
                                if (searchedSelectedChoices != null && previouslySelChoice != null) {
                                    if (searchedSelectedChoices!!.key == previouslySelChoice.key) {
                                        return
                                    }
                                }
                            }
                        }
                        // Users fields drop any search first, so the record value holds its
                        // metadata choices again before the selection is stored.
                        if (recordValue!!.field.type == ZCFieldType.USERS) {
                            recordValue!!.searchString = ""
                            recordValue!!.setChoiceAfterCancelSearchIntegField(recordValue!!.choiceObtainedInMeta)
                        }
                        // After the toggle, a null searchedSelectedChoices is treated as no
                        // selection: the title is reset and the other-value box is hidden and
                        // emptied.
                        adapLookUp!!.toggleChecked(position - 1)
                        if (searchedSelectedChoices != null) {
                            titleTextView!!.setText(searchedSelectedChoices!!.displayValue)
                            // The other-value box is shown only for the allow-other entry; picking
                            // any other entry clears its text, so the old text is not saved.
                            if (searchedSelectedChoices!!.key == ZCRecordValue.allowOtherChoiceKey) {
                                otherChoiceValueLayout!!.visibility = View.VISIBLE
                            } else {
                                otherChoiceValueLayout!!.visibility = View.GONE
                                otherChoiceValueEditText!!.setText("")
                            }
                        } else {
                            otherChoiceValueLayout!!.visibility = View.GONE
                            otherChoiceValueEditText!!.setText("")
                            if (intent.getBooleanExtra("ISFEEDBACK", false)) {
                                titleTextView!!.setText(getString(R.string.noselectedapplication_in_lookupspinneractivity))
                            } else {
                                titleTextView!!.setText("")
                            }
                        }

                        // The result carries no extras. The choice and the other-value text are
                        // written into recordValue, the object shared with the caller through the
                        // user-object store.
                        val returnIntent = Intent()
                        if (searchedSelectedChoices != null && searchedSelectedChoices!!.key == ZCRecordValue.allowOtherChoiceKey) {
                            recordValue!!.choiceValue = searchedSelectedChoices
                            recordValue!!.otherChoiceValue = otherChoiceValueEditText!!.getText().toString()
                        } else {
                            recordValue!!.choiceValue = searchedSelectedChoices
                            recordValue!!.otherChoiceValue = ""
                        }
                        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        manager.hideSoftInputFromWindow(editTxtLookUp!!.getWindowToken(), 0)
                        setResult(Activity.RESULT_OK, returnIntent)
                        // A running load or search is cancelled, so it does not update the list of
                        // an activity that is finishing.
                        if (lookUpTask != null && lookUpTask!!.status != AsyncTask.Status.FINISHED) {
                            lookUpTask!!.cancel(true)
                        }
                        finish()
                    }
                }
            }
        })
        cancelSearchLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A non-empty recordValue.searchString means a task-based search was applied, and
                // its result is replaced by the metadata choices. An empty one means the list came
                // from the local filter or a 996 search, which leave it empty, so only the adapter
                // is rebound.
                if(recordValue!!.searchString!!.length > 0) {
                    if(lookUpTask != null && lookUpTask!!.status != AsyncTask.Status.FINISHED) {
                        lookUpTask!!.cancel(true)
                    }
                    if(!recordValue!!.field.isLookup) {
                        recordValue!!.searchString = ""
                        recordValue!!.setChoiceAfterCancelSearchIntegField(recordValue!!.choiceObtainedInMeta)
                        zcChoices = recordValue!!.choices
                        adapLookUp!!.setZCChoicesAndSelChoice(zcChoices, searchedSelectedChoices)
                        adapLookUp!!.notifyDataSetChanged()
                        // Restored choices that are not all loaded need the footer and scroll
                        // listener again for load-more.
                        if (!recordValue!!.isLastReachedForChoices) {
                            if (listLookUp!!.getFooterViewsCount() == 0) {
                                listLookUp!!.addFooterView(footer)
                                listLookUp!!.setOnScrollListener(this@SingleSelectChoiceActivity)
                            }
                        }
                    }else {
                        recordValue!!.searchString = ""
                        if (recordValue!!.field.type == ZCFieldType.INTEGRATION) {
                            // With exactly one combined field, the typed text was also that
                            // field's searchValue, so it is cleared as well.
                            if(isIntegrationFieldHasOnlyOneCombinedField) {
                                combinedFieldsForIntegration!![0].searchValue = ""
                            }
                            recordValue!!.setChoiceAfterCancelSearchIntegField(recordValue!!.choiceObtainedInMeta)
                        } else {
                            recordValue!!.setChoiceAfterCancelSearch(recordValue!!.choiceObtainedInMeta)
                        }
                        zcChoices = recordValue!!.choices
                        adapLookUp!!.setZCChoicesAndSelChoice(zcChoices, searchedSelectedChoices)
                        adapLookUp!!.notifyDataSetChanged()
                        if(!recordValue!!.isLastReachedForChoices) {
                            if (listLookUp!!.getFooterViewsCount() == 0) {
                                listLookUp!!.addFooterView(footer)
                                listLookUp!!.setOnScrollListener(this@SingleSelectChoiceActivity)
                            }
                        }
                    }
                } else {
                    // For lookups other than integration fields, setChoiceAfterCancelSearchInline
                    // resets the record value's choices before rebinding.
                    if (recordValue!!.field.isLookup) {
                        if (recordValue!!.field.type != ZCFieldType.INTEGRATION) {
                            recordValue!!.setChoiceAfterCancelSearchInline(recordValue!!.choiceObtainedInMeta)
                        }
                    }
                    zcChoices = recordValue!!.choices
                    adapLookUp!!.setZCChoicesAndSelChoice(zcChoices, searchedSelectedChoices)
                    adapLookUp!!.notifyDataSetChanged()
                }
                searchString = ""
                noChoiceAvailableLayout!!.visibility = View.GONE
                isSearchInListViewFocused = false
                cancelSearchLayout!!.visibility = View.GONE
                val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(editTxtLookUp!!.getWindowToken(), 0)
                // This must be set before setText(""), which calls the watcher straight away; the
                // watcher then only dismisses the loader instead of searching with empty text.
                isTextChangedFromCancelSearch = true
                editTxtLookUp!!.setText("")
                editTxtLookUp!!.setHintTextColor(resources.getColor(R.color.search_color))
                editTxtLookUp!!.setGravity(Gravity.CENTER)
                editTxtLookUp!!.clearFocus()
                // The add-new footer comes back as it does on keyboard hide;
                // setKeyboardShown(false) keeps the layout's keyboard state in line with the
                // hidden keyboard.
                if (isAddNewEntriesAllowed) {
                    if (softKeyboardHandledLinearLayout != null) {
                        softKeyboardHandledLinearLayout!!.setPadding(0, 0, 0, (48 * resources.displayMetrics.density).toInt())
                        softKeyboardHandledLinearLayout!!.setKeyboardShown(false)
                    }
                    if (lookUpAddLayoutFooter != null) {
                        Handler().postDelayed({
                            if (lookUpAddLayoutFooter != null) {
                                if (softKeyboardHandledLinearLayout != null && softKeyboardHandledLinearLayout!!.paddingBottom != 0)
                                    lookUpAddLayoutFooter!!.setVisibility(View.VISIBLE)
                            }
                        },  300)
                    }
                }
            }
        })
        editTxtLookUp!!.setOnFocusChangeListener(object : View.OnFocusChangeListener{
            override fun onFocusChange(view: View?, isFocused: Boolean) {
                // Posted to the list so it runs after the current focus change. If the box loses
                // focus while the flag still marks it as in use, focus is requested back.
                listLookUp!!.post {
                    if (isFocused) {
                        isSearchInListViewFocused = true
                    }
                    if (!isFocused && isSearchInListViewFocused) {
                        editTxtLookUp!!.requestFocus()
                    }
                }
                // A focused box shows its hint colour, left-aligned text and the cancel button, so
                // cancel-search is always reachable while typing.
                if (isFocused) {
                    editTxtLookUp!!.setHintTextColor(resources.getColor(R.color.search_hint_color))
                    editTxtLookUp!!.setGravity(Gravity.CENTER_VERTICAL or Gravity.LEFT)
                    cancelSearchLayout!!.visibility = View.VISIBLE
                }
            }
        })

        // The keyboard's search action only hides the keyboard, clears focus and restores the
        // footer, because searching is driven by the text watcher. Returning true consumes the
        // action.
        editTxtLookUp!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
                isSearchInListViewFocused = false
                val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(editTxtLookUp!!.getWindowToken(), 0)
                editTxtLookUp!!.clearFocus()
                if (isAddNewEntriesAllowed) {
                    if (softKeyboardHandledLinearLayout != null) {
                        softKeyboardHandledLinearLayout!!.setPadding(0, 0, 0, (48 * resources.displayMetrics.density).toInt())
                    }
                    if (lookUpAddLayoutFooter != null) {
                        Handler().postDelayed({
                            if (lookUpAddLayoutFooter != null) {
                                if (softKeyboardHandledLinearLayout != null && softKeyboardHandledLinearLayout!!.paddingBottom != 0)
                                    lookUpAddLayoutFooter!!.setVisibility(View.VISIBLE)
                            }

                        }, 300)
                    }
                }
                return true
            }
        })

        editTxtLookUp!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (isTextChangedFromCancelSearch) {
                    isTextChangedFromCancelSearch = false
                    // A reset from cancel-search dismisses any loader that a pending search left
                    // visible; integration fields leave it alone.
                    if (progressBarId != -1 && recordValue!!.field.type != ZCFieldType.INTEGRATION) {
                        val relativeLayout = findViewById<RelativeLayout>(progressBarId)
                        ZCBaseUtil.dismissProgressBar(relativeLayout)
                    }
                } else {
                    // Skip when the text equals the search already applied
                    if ((recordValue!!.searchString?.length ?: 0) == 0 || recordValue!!.searchString != charSequence.toString()) {
                        // A pending or running task is cancelled first, so fast typing leaves only
                        // the newest search; the delayed start in performSearchChoiceAction sees
                        // the cancelled task and skips it.
                        if (lookUpTask != null && lookUpTask!!.status != AsyncTask.Status.FINISHED) {
                            lookUpTask!!.cancel(true)
                        }
                        if(recordValue!!.field.type == ZCFieldType.INTEGRATION){
                            if(isIntegrationFieldHasOnlyOneCombinedField){
                                // With exactly one combined field, the typed text is that field's
                                // search criterion.
                                combinedFieldsForIntegration!![0].searchValue = charSequence.toString()
                            }
                        }

                        performSearchChoiceAction()
                    }
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
    }

    /**
     * Returns true without adding items, so the options menu stays empty.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        menuItem.itemId
        return super.onOptionsItemSelected(menuItem)
    }


    /**
     * Runs off the main thread for the task started with the current state. It updates recordValue
     * and leaves in zcChoices the list that onPostExecute binds.
     */
    override suspend fun doInBackground(taskId: Int, helper: ZCAsyncTaskHelper) {
        when (state) {
            // load more
            999 -> {
                recordValue!!.loadMoreChoices(false, ZCBaseUtil.isNetworkAvailable(this))
                zcChoices = recordValue!!.choices
            }
            // load choices
            997 -> {
                // An empty choice list resets the started flag, so a load that yielded nothing
                // runs again; otherwise loadChoices runs only once per record value.
                if (recordValue!!.choices.size == 0) {
                    recordValue!!.isLookupLoadingStarted = false
                }
                if (!recordValue!!.isLookupLoadingStarted) {
                    recordValue!!.loadChoices(false, ZCBaseUtil.isNetworkAvailable(this))
                    recordValue!!.isLookupLoadingStarted = true
                }
                zcChoices = recordValue!!.choices
            }
            // filtered choices of a subform lookup
            994 -> {
                // Points the subform field at this row's position and reruns
                // onUserInputForSubFormFieldForFormula for the filter field; recordValue.choices
                // is read after that.
                if (lookupFilterField != null) {
                    val baseForm = lookupFilterField!!.baseForm
                    val subFormField = lookupFilterField!!.baseForm!!.baseSubFormField!!
                    subFormField.subFormEntryPosition = recordValue!!.subFormRecordEntryPosition
                    baseForm!!.onUserInputForSubFormFieldForFormula(lookupFilterField!!, false, false, false)
                }
                zcChoices = recordValue!!.choices
                // The flag is cleared and state switched to 997, so onPostExecute binds the result
                // as it would a normal load.
                recordValue!!.isNeedToFetchFilteredChoices = false
                state = 997
            }
            // search
            998 -> {
                // With empty search text, an offline lookup table and a non-integration field:
                // when online the search is cleared and the metadata choices are used, and when
                // offline the table is read with loadChoices(true, false). Every other case loads
                // search results with the current network state.
                val loadedChoices = if (recordValue!!.searchString.length == 0
                        && ZCOfflineUtil.isLookupTableAvailable(recordValue!!.field.baseForm!!, recordValue!!.field)
                        && recordValue!!.field.type != ZCFieldType.INTEGRATION) {
                    if (ZCBaseUtil.isNetworkAvailable(this)) {
                        recordValue!!.clearChoicesForSearch()
                        recordValue!!.choiceObtainedInMeta
                    } else {
                        recordValue!!.loadChoices(true, false)
                    }
                } else {
                    recordValue!!.loadChoices(true, ZCBaseUtil.isNetworkAvailable(this))
                }
                // A search cancelled by later typing stops here, before its result is applied to
                // recordValue.
                if(helper.isCancelled()){
                    return
                }
                recordValue!!.actionsToDoneAfterLoadChoices(loadedChoices)
                zcChoices = recordValue!!.choices
            }
            // search within the already loaded choices
            996 -> {
                // Filters the full loaded list by substring, ignoring case and diacritics on both
                // sides, e.g. "ecole" matches "École", which becomes "ecole".
                val choicesWithSameReference = recordValue!!.choicesWithSameReference
                zcChoices.clear()
                val matchedChoices = ArrayList<ZCChoice>()
                val refToLowerCase = stripDiacriticasForNormalizedString(recordValue!!.searchString).lowercase()
                for (choice in choicesWithSameReference) {
                    val choiceValue = stripDiacriticasForNormalizedString(choice.value).lowercase()
                    if (choiceValue.contains(refToLowerCase)) {
                        matchedChoices.add(choice)
                    }
                }
                zcChoices = matchedChoices
                // The record's search text is cleared and state moved to 998, so onPostExecute
                // updates the adapter in place, and the label shows the activity's searchString.
                recordValue!!.searchString = ""
                state = 998
            }
        }
    }

    /**
     * Always reads false, and getShowCrouton reports that value to the task framework; the setter
     * keeps nothing.
     */
    @get:JvmName("showCroutonValue") @set:JvmName("showCroutonValue")
    var showCrouton: Boolean
        get() = false
        set(showCrouton) {}

    override fun onPostExecute() {

    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        currentListSelection = firstVisibleItem
        // Fires when the last row is visible, e.g. first row 40 plus 10 visible rows equals 50
        // total. A load-more starts only if no task is running and more choices exist; the loader
        // is turned off for it and back on at the end of onPostExecute.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            if ((lookUpTask == null || lookUpTask!!.status == AsyncTask.Status.FINISHED) && recordValue!!.isLoadMoreRequiredForChoices) {
                lookUpTask = ZCAsyncTask<Any>(this)
                ZCBaseUtil.setShowLoading(false)
                showCrouton = true
                state = 999
                lookUpTask!!.execute()
            }
        }
    }

    override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {

    }

    override fun onAsyncTaskFinished(taskId: Int, zce: ZCException?) {

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // An OK result for request 11 reruns the search with the footer removed; a cancel only
        // redraws the current rows.
        if (resultCode == Activity.RESULT_OK && requestCode == 11) {
            listLookUp!!.removeFooterView(footer)
            lookUpTask = ZCAsyncTask<Any>(this)
            state = 998
            lookUpTask!!.execute()
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == 11) {
            adapLookUp!!.notifyDataSetChanged()
        } else if (resultCode == Activity.RESULT_OK && requestCode == 12) {
            // The detail view opened for CRM choices completed the pick, so this screen also
            // closes with RESULT_OK.
            setResult(Activity.RESULT_OK)
            finish()
        } else if (resultCode == Activity.RESULT_OK && requestCode == 13) {
            // IntegrationFieldSearchActivity has updated the combined fields' search values. With
            // any criteria the choices are cleared and a 998 search runs under a loader; with
            // none, the metadata choices are restored and the empty state follows their count.
            setSearchCountLayout()
            if (getSearchCount() > 0) {
                listLookUp!!.removeFooterView(footer)
                recordValue!!.clearChoices()
                noChoiceAvailableLayout!!.visibility = View.GONE
                lookUpTask = ZCAsyncTask<Any>(this)
                state = 998
                if (progressBarId != -1) {
                    ZCBaseUtil.setLoaderType(998)
                    val relativeLayout = findViewById<RelativeLayout>(progressBarId)
                    ZCBaseUtil.showProgressBar(this, relativeLayout)
                }
                lookUpTask!!.execute()
                // The adapter is emptied right after the task starts; the results arrive in
                // onPostExecute.
                adapLookUp!!.clear()
            } else {
                recordValue!!.setChoiceAfterCancelSearchIntegField(recordValue!!.choiceObtainedInMeta)
                zcChoices = recordValue!!.choices
                adapLookUp!!.setZCChoicesAndSelChoice(zcChoices, searchedSelectedChoices)
                adapLookUp!!.notifyDataSetChanged()
                if (!recordValue!!.isLastReachedForChoices) {
                    if (listLookUp!!.getFooterViewsCount() == 0) {
                        listLookUp!!.addFooterView(footer)
                        listLookUp!!.setOnScrollListener(this@SingleSelectChoiceActivity)
                    }
                }
                if(zcChoices.size > 0){
                    noChoiceAvailableLayout!!.visibility = View.GONE
                }else {
                    noChoiceAvailableLayout!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Shows how many combined fields have search text as a badge, e.g. "2", and hides the badge at
     * zero.
     */
    fun setSearchCountLayout() {
        val count = getSearchCount()
        if (count > 0) {
            searchCountTextView!!.setText("" + count)
            searchCountTextView!!.visibility = View.VISIBLE
        } else {
            searchCountTextView!!.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Loads recordValue from the user object "choiceValue" and returns its selected choice; with
     * no stored value the activity is finished with RESULT_CANCELED and null is returned.
     */
    private fun getSelectedChoice(): ZCChoice? {
        recordValue = ZCBaseUtil.getUserObject("choiceValue") as ZCRecordValue
        if (recordValue == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        } else {
            searchedSelectedChoices = recordValue!!.choiceValue
            if (searchedSelectedChoices != null && recordValue!!.isAllowotherchoice) {
                // For the allow-other entry with saved text, the selection is swapped for the
                // entry with the same key in recordValue.choices, so the selection is the same
                // object the list holds.
                if (searchedSelectedChoices!!.key == ZCRecordValue.allowOtherChoiceKey) {
                    if (recordValue!!.otherChoiceValue != null) {
                        zcChoices = recordValue!!.choices
                        for (i in zcChoices.indices) {
                            if (zcChoices.get(i).key == ZCRecordValue.allowOtherChoiceKey) {
                                searchedSelectedChoices = zcChoices.get(i)
                                break
                            }
                        }
                    }
                }
            }
        }
        return searchedSelectedChoices
    }

    private fun setListenerForToolbarButtons(toolbar: Toolbar?) {
        if (toolbar != null) {
            // The toolbar's back/cancel control hides the keyboard and leaves through
            // onBackPressedActions, skipping the search-cancel step of onBackPressed.
            val backCancelActionLayout = toolbar.findViewById<RelativeLayout>(R.id.backCancelActionLayout)
            backCancelActionLayout.findViewById<View>(R.id.backCancelActionTextView) as ZCCustomTextView
            backCancelActionLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    manager.hideSoftInputFromWindow(editTxtLookUp!!.getWindowToken(), 0)
                    onBackPressedActions()
                }
            })
        }
    }

    /**
     * Leaves without touching the selection; no result is set, so the caller gets RESULT_CANCELED.
     * The running task is cancelled, and a users field has its search reset so that recordValue
     * holds the metadata choices again.
     */
    fun onBackPressedActions() {
        if (lookUpTask != null && lookUpTask!!.status != AsyncTask.Status.FINISHED) {
            lookUpTask!!.cancel(true)
        }
        if (recordValue!!.field.type == ZCFieldType.USERS) {
            recordValue!!.searchString = ""
            recordValue!!.setChoiceAfterCancelSearchIntegField(recordValue!!.choiceObtainedInMeta)
        }
        super.onBackPressed()
    }

    override fun onBackPressed() {
        // Back first closes an active search through the cancel button's handler; only a back
        // press with no search showing leaves the screen.
        if (cancelSearchLayout != null && cancelSearchLayout!!.visibility == View.VISIBLE) {
            // callOnClick runs the listener without the click sound or accessibility event and
            // exists from API 15 on; older devices use performClick.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                cancelSearchLayout!!.callOnClick()
            } else {
                cancelSearchLayout!!.performClick()
            }
        } else {
            onBackPressedActions()
        }
    }

    /**
     * Renamed so the property's getter does not clash with the getContext override below; both
     * return this activity.
     */
    @get:JvmName("contextValue")
    val context: Context
        get() = this

    override fun getContext(): Context = this

    override fun getProgressBarId(): Int = progressBarId

    override fun getReloadPageId(): Int = reloadPageId

    override fun getShowCrouton(): Boolean = showCrouton

    override fun doInBackground() {
    }

    /**
     * Runs on the main thread after a task, for the state its doInBackground ended with. The
     * shared part at the end then syncs the footer with isLoadMoreRequiredForChoices.
     */
    override fun onPostExecute(taskId: Int) {
        when (state) {
            999 -> {
                // The adapter is rebuilt with the larger list, and the list scrolls back to the
                // first row that was visible before.
                adapLookUp = SingleSelectChoiceAdapter(this, zcChoices, searchedSelectedChoices, formLayoutType, hideSelection)
                listLookUp!!.setAdapter(adapLookUp)
                listLookUp!!.setSelection(currentListSelection)
            }
            997 -> {
                val backActionButtonView = findViewById<Toolbar>(R.id.toolBar)
                backActionButtonView.findViewById<RelativeLayout>(R.id.doneActionLayout)

                // With choices the list is shown below a 45dp top margin (e.g. 135px at density
                // 3), with the search header; without choices the list container is hidden and the
                // empty state shown.
                if (zcChoices.size > 0) {
                    noChoiceAvailableLayout!!.visibility = View.GONE
                    findViewById<View>(R.id.layoutForListViewLookUpSingleSelect).visibility = View.VISIBLE
                    adapLookUp = SingleSelectChoiceAdapter(this, zcChoices, searchedSelectedChoices, formLayoutType, hideSelection)
                    listLookUp!!.setAdapter(adapLookUp)
                    val params = findViewById<View>(R.id.emptyChoicesInfo_And_ProgressBarLayout).layoutParams as ViewGroup.MarginLayoutParams
                    params.topMargin = (45 * resources.displayMetrics.density).toInt()
                    searchHeaderLayout!!.visibility = View.VISIBLE

                } else {
                    noChoiceAvailableLayout!!.visibility = View.VISIBLE
                    findViewById<View>(R.id.layoutForListViewLookUpSingleSelect).visibility = View.GONE
                }
                if (zcChoices.size == 0) {
                    // An empty result of an active search, or of integration criteria, still shows
                    // the list and search header so the user can change or cancel the search;
                    // below 50 rows the footer is dropped.
                    if (recordValue!!.searchString.length != 0 || (recordValue!!.field.type == ZCFieldType.INTEGRATION && getSearchCount() > 0)) {
                        adapLookUp = SingleSelectChoiceAdapter(this, zcChoices, searchedSelectedChoices, formLayoutType, hideSelection)
                        listLookUp!!.setAdapter(adapLookUp)
                        val params = findViewById<View>(R.id.emptyChoicesInfo_And_ProgressBarLayout).layoutParams as ViewGroup.MarginLayoutParams
                        params.topMargin = (45 * resources.displayMetrics.density).toInt()
                        findViewById<View>(R.id.layoutForListViewLookUpSingleSelect).visibility = View.VISIBLE
                        searchHeaderLayout!!.visibility = View.VISIBLE
                        if (adapLookUp!!.getCount() < 50) {
                            listLookUp!!.removeFooterView(footer)
                            listLookUp!!.setOnScrollListener(null)

                        }
                    }
                }

                if (recordValue!!.searchString.length != 0) {
                    // Putting the record's search text back into the box does not start a new
                    // search, because the watcher skips text equal to recordValue.searchString.
                    editTxtLookUp!!.setText(recordValue!!.searchString)
                }
            }
            998 -> {
                if (recordValue!!.searchString != null) {
                    val searchResultTextView = searchHeaderLayout!!.findViewById<TextView>(R.id.searchResultTextView)
                    searchResultTextView.setText(resources.getString(R.string.ui_label_searchresultsfor))
                    val searchResultValue = searchHeaderLayout!!.findViewById<TextView>(R.id.searchResultValue)
                    // The typed query, which a search of the loaded choices (996) keeps here only.
                    searchResultValue.setText(" \"" + searchString + "\"")
                }

                // The empty state follows the result count, and the adapter is updated in place
                // rather than rebuilt.
                if (zcChoices.size == 0) {
                    noChoiceAvailableLayout!!.visibility = View.VISIBLE
                } else {
                    noChoiceAvailableLayout!!.visibility = View.GONE
                }

                adapLookUp!!.setZCChoicesAndSelChoice(zcChoices, searchedSelectedChoices)
                adapLookUp!!.notifyDataSetChanged()
                // Fewer than 50 rows drops the footer, but the shared part below runs afterwards
                // and adds it back when isLoadMoreRequiredForChoices is true.
                if (adapLookUp!!.getCount() < 50) {
                    listLookUp!!.removeFooterView(footer)
                    listLookUp!!.setOnScrollListener(null)
                }
                if (editTxtLookUp!!.getText().length != 0) {
                    editTxtLookUp!!.setGravity(Gravity.CENTER_VERTICAL or Gravity.LEFT)
                }
            }
        }
        // Every state ends by matching the footer and scroll listener to
        // isLoadMoreRequiredForChoices, so load-more stays possible exactly when more choices
        // remain.
        if (!recordValue!!.isLoadMoreRequiredForChoices) {
            listLookUp!!.removeFooterView(footer)
            listLookUp!!.setOnScrollListener(null)
        } else {
            if (listLookUp!!.getFooterViewsCount() == 0) {
                listLookUp!!.addFooterView(footer)
                listLookUp!!.setOnScrollListener(this)
            }
        }
        // Turns the loader back on after onScroll turned it off for a load-more.
        ZCBaseUtil.setShowLoading(true)
    }

    /**
     * Called for each text change that is not a reset. It takes the typed text into searchString
     * and either filters locally at once or starts a delayed background search.
     */
    fun performSearchChoiceAction() {
        searchString = editTxtLookUp!!.getText().toString()

        // Plain choice fields with all choices loaded are filtered locally
        if (!isCRM && recordValue!!.field.type != ZCFieldType.INTEGRATION && recordValue!!.isLastReachedForChoices
                && !recordValue!!.field.isChoiceListContainsAccentChar && recordValue!!.choicesWithSameReference.size <= 6000) {
            // A choice matches when its lowercased value contains the lowercased query with
            // diacritics stripped, e.g. "Re" matches "Green" and "Red". recordValue.searchString
            // is not touched, so cancel-search takes its rebind-only branch.
            val allChoices = ArrayList<ZCChoice>()
            val refToLowerCase = stripDiacriticasForNormalizedString(searchString).lowercase()
            for (choice in recordValue!!.choicesWithSameReference) {
                val choiceValue = choice.value.lowercase()
                if (choiceValue.contains(refToLowerCase)) {
                    allChoices.add(choice)
                }
            }
            adapLookUp!!.setZCChoicesAndSelChoice(allChoices, searchedSelectedChoices)
            adapLookUp!!.notifyDataSetChanged()
            editTxtLookUp!!.setGravity(Gravity.CENTER_VERTICAL or Gravity.LEFT)
            if(allChoices.size == 0){
                noChoiceAvailableLayout!!.visibility = View.VISIBLE
            }else{
                noChoiceAvailableLayout!!.visibility = View.GONE

            }
            val searchResultTextView = searchHeaderLayout!!.findViewById<TextView>(R.id.searchResultTextView)
            searchResultTextView.setText(resources.getString(R.string.ui_label_searchresultsfor))
            val searchResultValue = searchHeaderLayout!!.findViewById<TextView>(R.id.searchResultValue)
            searchResultValue.setText(" \"" + searchString + "\"")
            return
        }
        // For CRM and integration fields a one-character text does not search. With no applied
        // search it returns; with one applied, the text is sent as empty, e.g. deleting "ab" down
        // to "a" searches with "".
        if (isCRM || recordValue!!.field.type == ZCFieldType.INTEGRATION) {
            if (searchString.length == 1) {
                if (recordValue!!.searchString.length == 0) {
                    searchString = ""
                    return
                } else if (recordValue!!.searchString.length >= 1) {
                    searchString = ""
                }
            }
        }
        // The footer is removed while searching; onPostExecute adds it back if more choices
        // remain.
        listLookUp!!.removeFooterView(footer)
        recordValue!!.searchString = searchString
        if(recordValue!!.field.type == ZCFieldType.INTEGRATION){
            if(isIntegrationFieldHasOnlyOneCombinedField){
                combinedFieldsForIntegration!![0].searchValue = searchString
            }
        }
        lookUpTask = ZCAsyncTask<Any>(this)
        // Fully loaded lists with accent characters or more than 6000 choices are searched in the
        // background among the loaded choices (996), with the record marked as complete for this
        // search; every other case goes through 998. E.g. 7000 loaded choices take 996.
        state = if (recordValue!!.isLastReachedForChoices) {
            if (recordValue!!.field.isChoiceListContainsAccentChar || recordValue!!.choices.size > 6000) {
                recordValue!!.setLastReachedForChoicesInSearch(true)
                996
            } else {
                998
            }
        } else {
            998
        }
        // The task starts after one second. If later typing cancelled it in the meantime it is
        // skipped, so only the last change within that second runs a search.
        val choiceFetchAsyncTask = lookUpTask!!
        if (progressBarId != -1) {
            ZCBaseUtil.setLoaderType(998)
            val relativeLayout = findViewById<RelativeLayout>(progressBarId)
            ZCBaseUtil.showProgressBar(this, relativeLayout)
        }
        Handler().postDelayed({
            if (!choiceFetchAsyncTask.isCancelled) {
                try {
                    // Runs on the thread pool; if the pool rejects it, execute() is used instead
                    // and the rejection is logged as an analytics event.
                    choiceFetchAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } catch (e: RejectedExecutionException) {
                    choiceFetchAsyncTask.execute()
                    val eventInfo = HashMap<String, String>(2)
                    eventInfo["Action Name"] = "Lookup Async Task Rejected"
                    eventInfo["Error Message"] = e.message ?: ""
                    eventInfo["Module"] = "Form"
                    ZOHOCreator.addJAnalyticsEvent(12006, eventInfo)
                }

            }
        },  1000)


        // Until the task finishes the list is emptied, the empty state hidden and the label set to
        // the query.
        noChoiceAvailableLayout!!.visibility = View.GONE
        adapLookUp!!.clear()
        val searchResultTextView = searchHeaderLayout!!.findViewById<TextView>(R.id.searchResultTextView)
        searchResultTextView.setText(resources.getString(R.string.ui_label_searchresultsfor))
        val searchResultValue = searchHeaderLayout!!.findViewById<TextView>(R.id.searchResultValue)
        searchResultValue.setText(" \"" + searchString + "\"")
    }


    /**
     * Decomposes the text to NFD and removes combining marks, e.g. "Café" becomes "Cafe" and "ñ"
     * becomes "n". Text that is already in NFD form is returned unchanged.
     */
    fun stripDiacriticasForNormalizedString(stringWithDiacriticas: String): String {
        var stringWithDiacriticas = stringWithDiacriticas
        if (!Normalizer.isNormalized(stringWithDiacriticas, Normalizer.Form.NFD)) {
            stringWithDiacriticas = Normalizer.normalize(stringWithDiacriticas, Normalizer.Form.NFD)
            stringWithDiacriticas = stringWithDiacriticas.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        }
        return stringWithDiacriticas

    }



    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
        // Only layout type 1 has themed header and footer colours; they switch between the theme
        // colour and black as the network comes and goes.
        if (formLayoutType == 1) {
            var themeColor = 1
            if (ZOHOCreator.currentApplication != null) {
                val application = ZOHOCreator.currentApplication
                themeColor = application!!.themeColor
            }
            var color = ZCBaseUtil.getThemeColorId(themeColor)
            if (!ZCBaseUtil.isNetworkAvailable(this)) {
                color = R.color.black
            }
            val footerLayout = findViewById<LinearLayout>(R.id.lookUpAddLayoutFooter)
            footerLayout.setBackgroundColor(ContextCompat.getColor(context, color))

            if (searchHeaderLayout != null) {
                val searchLayout = searchHeaderLayout!!.findViewById<RelativeLayout>(R.id.btnSearchReportList)
                searchLayout.setBackgroundColor(ContextCompat.getColor(context, color))
            }
        }
    }

    /**
     * Counts combined fields whose searchValue is non-empty, e.g. values "a", null and "" give 1;
     * it returns 0 when there are no combined fields.
     */
    fun getSearchCount(): Int {
        val combinedFieldsForIntegrationList = combinedFieldsForIntegration
        var count = 0
        if (combinedFieldsForIntegrationList != null) {
            for (combinedFieldForIntegration in combinedFieldsForIntegrationList) {
                if ((combinedFieldForIntegration.searchValue?.length ?: 0) > 0) {
                    count++
                }
            }
        }
        return count
    }

    /**
     * True only when the list exists and has exactly one entry; an empty or missing list gives
     * false.
     */
    fun isIntegrationFieldHasOnlyOneCombinedField(): Boolean{
        if(combinedFieldsForIntegration != null){
            if(combinedFieldsForIntegration!!.size == 1) {
                return true
            }
        }
        return false
    }

    /**
     * Sets every combined field's searchValue to null, so getSearchCount returns 0 afterwards.
     */
    fun removeCombinedFieldsSearchValue(){
        if(combinedFieldsForIntegration != null){
            for(combinedField in combinedFieldsForIntegration!!){
                combinedField.searchValue = null
            }
        }
    }
}
