/*
 * Lets the user edit the single search value of one integration field under a fixed criteria
 * operator. onCreate reads a CombinedFieldForIntegration from the ZCBaseUtil user-object store and
 * builds a working copy. Tapping the value card opens a dialog whose positive button writes into
 * that copy through setSearchValue, which also refreshes the Done button. Only onDoneClick copies
 * the value back into the stored object and sets RESULT_OK, so leaving by the back action leaves
 * the stored object as it was. setListenerForToolbarButtons must run before
 * updateEnableStateOfDoneBtn, because the latter dereferences doneActionView.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.zoho.creator.framework.model.components.form.CombinedFieldForIntegration
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.MultiSearchInputEditText
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView

import java.util.Locale

class IntegrationFieldSearchConditionSelectActivity : ZCBaseActivity() {

    /**
     * Holds this instance; getInputForSearch uses it as the context for the dp-to-pixel
     * conversion.
     */
    private var activity: AppCompatActivity? = null

    /**
     * Working copy that the dialog edits, kept apart from orgCombinedFieldForIntegration so that a
     * value entered and then abandoned never reaches the stored object.
     */
    private var combinedFieldForIntegration: CombinedFieldForIntegration? = null

    private var valueContainer: CardView? = null
    private var secondaryValueContaier: CardView? = null
    private var searchString: MultiSearchInputEditText? = null
    private var operatorString: ZCCustomTextView? = null
    private var listLayout: LinearLayout? = null
    private var doneActionView: View? = null
    /**
     * The object taken from the user-object store, written only in onDoneClick.
     */
    private var orgCombinedFieldForIntegration: CombinedFieldForIntegration? = null
    private var mToolbar: Toolbar? = null
    private var imm: InputMethodManager? = null
    private var fieldNameTextview: ZCCustomTextView? = null
    /**
     * Stays -1 unless a current application exists, and is used as the hint colour; as an ARGB
     * int, -1 is opaque white.
     */
    private var themeColor = -1
    /**
     * Empty override, so switching between offline and online mode changes nothing on this screen.
     */
    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {

    }

    /**
     * True when the field arrived with a non-empty value; it keeps Done enabled even after the
     * user clears the value, so clearing can be submitted.
     */
    private var isConditionExists = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Settings.System.getFloat(contentResolver, Settings.System.FONT_SCALE, 1f);
        // When this helper returns true, onCreate returns before any field or view is set up.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
            return
        }
        activity = this
        ZCBaseUtil.createSearchOperatorMap(this)
        LayoutInflater.from(this@IntegrationFieldSearchConditionSelectActivity)
        // Unchecked cast, so an absent stored object or one of another type throws here.
        val combinedFieldForIntegrationTmp =
            ZCBaseUtil.getUserObject("SEARCH_COMBINED_FIELD") as CombinedFieldForIntegration
        orgCombinedFieldForIntegration = combinedFieldForIntegrationTmp
        // The copy takes label, display name and operator; the search value is copied on the next
        // statement.
        combinedFieldForIntegration = CombinedFieldForIntegration(
            combinedFieldForIntegrationTmp.getLabelName(),
            combinedFieldForIntegrationTmp.getDisplayName(),
            combinedFieldForIntegrationTmp.getCriteriaOperator()
        )
        combinedFieldForIntegration?.setSearchValue(
            orgCombinedFieldForIntegration?.getSearchValue()
        )// copying rather than taking reference

        // For example, an incoming value "abc" sets the flag, while null or "" leaves it false.
        if (combinedFieldForIntegration?.getSearchValue() != null && (combinedFieldForIntegration!!.getSearchValue()?.length != 0)) {
            isConditionExists = true
        }

        val creatorApp = ZOHOCreator.currentApplication
        if (creatorApp != null) {
            themeColor = ZCBaseUtil.getThemeColor(this)
            ZCBaseUtil.setTheme(creatorApp.getThemeColor(), this)
        }
        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        setContentView(R.layout.activity_search_condition_select)
        mToolbar = findViewById(R.id.search_condition_activity_toolbar) as Toolbar
        setSupportActionBar(mToolbar)
        ZCBaseUtil.setTitleBarFromTheme(this, mToolbar, 3, "")
        setListenerForToolbarButtons(mToolbar)
        // Keeps the activity layout from resizing; the value dialog sets its own soft-input mode
        // on its own window.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        val fieldTitle = findViewById(R.id.selectedColumn) as ZCCustomTextView
        fieldTitle.text = combinedFieldForIntegration?.getDisplayName()
        valueContainer = findViewById(R.id.search_value_container) as CardView
        secondaryValueContaier = findViewById(R.id.secondary_search_value_container) as CardView
        operatorString = findViewById(R.id.operator_value_textview) as ZCCustomTextView
        searchString =
            findViewById(R.id.search_value_textview) as MultiSearchInputEditText
        setHintWithColor(searchString!!, getString(R.string.multisearch_hint_addvalue), true)
        // The visible value field is read-only, so the value changes only through the dialog
        // opened from the card.
        searchString!!.setEditable(false)
        searchString!!.setFocusable(false)
        searchString!!.setOnClickListener(null)
        listLayout = findViewById(R.id.dateValuesList) as LinearLayout
        fieldNameTextview = findViewById(R.id.fieldname_textview) as ZCCustomTextView
        fieldNameTextview!!.setText(combinedFieldForIntegration?.getDisplayName())
        // The secondary value card is hidden here and never shown again, so only one value is
        // edited.
        secondaryValueContaier!!.visibility = View.GONE
        // Runs after the views are looked up, since it dereferences listLayout, operatorString and
        // searchString.
        updateLayoutVisibiltyForOperator()
        // Each tap inflates and shows a new dialog.
        valueContainer!!.setOnClickListener {
            getInputForSearch(false, searchString!!.getText().toString())
        }
        // Depends on doneActionView, which setListenerForToolbarButtons assigned above.
        updateEnableStateOfDoneBtn()
    }

    fun setListenerForToolbarButtons(toolbar: Toolbar?) {
        if (toolbar != null) {
            val backActionLayout = (toolbar.findViewById(R.id.backCancelActionLayout)) as RelativeLayout
            // Going back this way neither copies the value nor sets a result.
            backActionLayout.setOnClickListener { onBackPressed() }
            doneActionView = toolbar.findViewById(R.id.doneActionLayout)
            val doneActionButton =
                (doneActionView!!.findViewById(R.id.doneActionTextView)) as ZCCustomTextView
            ZCBaseUtil.setTextAllCaps(
                doneActionButton,
                getResources().getString(R.string.ui_label_done),
                true
            )
            doneActionView!!.setOnClickListener { onDoneClick() }
        }
    }

    /**
     * Copies the working value into the stored object, reports RESULT_OK and closes the screen
     * through the superclass back handling.
     */
    private fun onDoneClick() {
        orgCombinedFieldForIntegration?.setSearchValue(combinedFieldForIntegration?.getSearchValue())
        setResult(Activity.RESULT_OK)
        super@IntegrationFieldSearchConditionSelectActivity.onBackPressed()
    }

    /**
     * Hides the date-related views and shows the plain text value field.
     */
    private fun updateLayoutVisibiltyForOperator() {
        listLayout!!.visibility = View.GONE
        findViewById<View>(R.id.datefield_N_value_textview).visibility = View.GONE
        searchString =
            findViewById(R.id.search_value_textview) as MultiSearchInputEditText
        searchString!!.visibility = View.VISIBLE
        setHintWithColor(searchString!!, getString(R.string.multisearch_hint_addvalue), true)
        val operator = combinedFieldForIntegration?.getCriteriaOperator()
        if (operator != null && operator.length != 0) {
            // capitalise only the first letter of the operator name
            val lowerOperator = operator.lowercase(Locale.getDefault())
            operatorString!!.text = lowerOperator.substring(0, 1).uppercase(Locale.getDefault()) +
                    lowerOperator.substring(1)
        }
        // With a null value the field keeps no text, so the coloured hint shows.
        if (combinedFieldForIntegration!!.getSearchValue() != null) {
            searchString!!.setText(combinedFieldForIntegration?.getSearchValue())
        }

    }

    /**
     * Keeps the model, the visible field and the Done state in step; the dialog's positive button
     * is its only caller.
     */
    private fun setSearchValue(searchString: String?) {
        this.combinedFieldForIntegration?.setSearchValue(searchString)
        this.searchString!!.setText(searchString)
        updateEnableStateOfDoneBtn()
    }

    private fun getSearchValueForView(isForEditView: Boolean): SpannableStringBuilder {

        // A null value gives an empty builder, so the dialog opens blank.
        val value = combinedFieldForIntegration!!.getSearchValue() ?: ""
        return SpannableStringBuilder(value)
    }

    private fun getInputForSearch(isForFrom: Boolean, defVal: String) {

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.multisearch_value_inputlayout, null)
        val inputedText =
            view.findViewById(R.id.searchvalue_edittext) as MultiSearchInputEditText
        val title = (view.findViewById(R.id.title_textview) as ZCCustomTextView)
        val maxCountLimitErrorView =
            (view.findViewById(R.id.maxcount_error_textview) as ZCCustomTextView)
        // Below API 21 the error text gets a 10 dp bottom margin.
        if (Build.VERSION.SDK_INT < 21) {
            val textViewParams = maxCountLimitErrorView.layoutParams as LinearLayout.LayoutParams
            textViewParams.bottomMargin = ZCBaseUtil.dp2px(10, activity)
        }
        maxCountLimitErrorView.visibility = View.GONE
        title.text = getString(R.string.multisearch_label_value)
        title.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.multi_search_condition_dialog_title_text_color
            )
        )
        inputedText.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.multi_search_condition_dialog_value_text_color
            )
        )
        inputedText.setIsMultipleValueInput(false)
        inputedText.setHorizontallyScrolling(false)
        inputedText.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS)
        inputedText.setLineSpacing(1f, 1f)
        inputedText.setGravity(Gravity.TOP)
        inputedText.setVerticalScrollBarEnabled(true)
        inputedText.setCursorVisible(true)
        inputedText.setMaxLines(2)
        inputedText.setMaxCountLimit(6)

        val eachConfigAlertDialog =
            ZCBaseUtil.getCustomViewDialogWithTwoButton(this, view, "")
        setInputType(inputedText)
        eachConfigAlertDialog.setCanceledOnTouchOutside(false)
        title.visibility = View.VISIBLE
        inputedText.visibility = View.VISIBLE
        val dialogWindow = eachConfigAlertDialog.window
        // Inside the dialog the layout resizes for the keyboard, and the keyboard is requested as
        // always visible.
        dialogWindow!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        showKeyboard(inputedText, eachConfigAlertDialog)

        val multiSearch = view as SoftKeyboardHandledLinearLayout
        // Back while the input has focus only clears focus and hides the keyboard.
        multiSearch.setOnBackPressedListener {
            if (inputedText.hasFocus()) {
                inputedText.clearFocus();hideKeyboard(inputedText, eachConfigAlertDialog)
            }
        }
        eachConfigAlertDialog.setOnDismissListener { hideKeyboard(inputedText, eachConfigAlertDialog) }
        // The click listener is replaced, so the value is saved first and then the dialog is
        // dismissed by hand; the dismiss listener then hides the keyboard.
        eachConfigAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            setSearchValue(inputedText.getText().toString())
            eachConfigAlertDialog.dismiss()
        }
        // The keyboard Done action goes through the same positive-button path, and returning true
        // marks the action as handled.
        inputedText.setOnDonePressedListener {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                eachConfigAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .callOnClick()
            }else{
                eachConfigAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .performClick()
            }

            true
        }
        // Prefills from the working copy rather than from defVal, then places the cursor at the
        // end.
        inputedText.setText(getSearchValueForView(true))
        if (inputedText.visibility == View.VISIBLE) {
            inputedText.setSelection(inputedText.text.length)
            inputedText.requestFocus()
        }
    }


    private fun setInputType(inputedText: MultiSearchInputEditText) {
        // Text class with multi-line and sentence-capitalisation flags, paired with the Done IME
        // action that setOnDonePressedListener reacts to.
        inputedText.setInputType(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    or InputType.TYPE_TEXT_VARIATION_FILTER
        )
        inputedText.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onResume() {
        super.onResume()
    }

    private fun hideKeyboard(inputText: View, dialog: AlertDialog) {
        // Uses the input view's window token, so it hides the keyboard shown for the dialog's
        // input.
        imm!!.hideSoftInputFromWindow(inputText.getWindowToken(), 0)
    }

    private fun showKeyboard(inputText: View, dialog: AlertDialog) {
        imm!!.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun setHintWithColor(
        inputText: TextView, hint: String,
        isHavingColor: Boolean
    ) {
        // The colour span covers the whole hint, from 0 to hint.length.
        if (isHavingColor) {
            val hintSpanndable = SpannableString(hint)
            hintSpanndable.setSpan(
                ForegroundColorSpan(themeColor),
                0, hint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            inputText.hint = hintSpanndable
        } else
            inputText.hint = hint
    }

    /**
     * Example: value "" with isConditionExists true leaves Done enabled; value "" with the flag
     * false dims the label to 0.4 and disables the view.
     */
    private fun updateEnableStateOfDoneBtn() {

        var isConditionEnabled = false
        if (combinedFieldForIntegration?.getSearchValue() != null && (combinedFieldForIntegration!!.getSearchValue()?.length != 0)) {
            isConditionEnabled = true
        } else {
            isConditionEnabled = isConditionExists
        }
        if (isConditionEnabled) {
            doneActionView!!.findViewById<View>(R.id.doneActionTextView)
                .alpha = 1.0f
            doneActionView!!.isEnabled = true
        } else {
            doneActionView!!.findViewById<View>(R.id.doneActionTextView)
                .alpha = 0.4f
            doneActionView!!.isEnabled = false
        }
    }
}
