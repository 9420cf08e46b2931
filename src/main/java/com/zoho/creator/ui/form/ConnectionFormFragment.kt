/*
 * Shows a connection's authorisation parameter fields as a form with one Authorize button, checks
 * required values and submits them through ConnectionFormViewModel. The view model is made in
 * onCreate and holds the form, button state and loader flags, so they outlive the view.
 * onCreateView wires the layout and registers observers, and the connectionForm observer stores
 * the field list and builds the UI. doButtonClick either alerts on the first empty required field
 * or submits. The result arrives on authParamSubmitEvent and postCoroutineTask shows an error,
 * hands an OAuth task to ConnectionFormClientHelper, or plays a success tick and then reports
 * success.
 */
package com.zoho.creator.ui.form

import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.components.form.ZCButtonType
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.connection.OAuthConnectionAuthorizationTask
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionForm
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.CircleProgressView
import com.zoho.creator.ui.base.CoroutineTaskInvoker
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ZCTaskInvoker
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.connection.ConnectionFormClientHelper
import com.zoho.creator.ui.base.connection.ConnectionFormHelper
import com.zoho.creator.ui.base.connection.OAuthAuthorizationResult
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import com.zoho.creator.ui.form.model.ConnectionFormViewModel
import com.zoho.creator.ui.form.view.ZCButtonLayout

import java.util.ArrayList

/**
 * Receives the connection, its application and its form at construction; zcConnectionForm seeds
 * the view model once, and connectionFormClientHelper is called for an OAuth step and for final
 * success.
 */
class ConnectionFormFragment(val zcConnection: ZCConnection, val zcApplication: ZCApplication, val zcConnectionForm: ZCConnectionForm, private val connectionFormClientHelper: ConnectionFormClientHelper)  : ZCFragment(), ZCFormMethodsInterface, ConnectionFormHelper, ZCTaskInvoker, CoroutineTaskInvoker {
    /**
     * Root layout that reports soft keyboard show and hide; interceptBackPressed also reads its
     * keyboardState.
     */
    private lateinit var softlinLay : SoftKeyboardHandledLinearLayout
    private lateinit var fragmentView: View
    /**
     * Set to true for the whole run of reBuildUI and back to false at its end.
     */
    override var isRebuildingUI = false
    /**
     * Field whose next keyboard opening should be measured; set through setFocusedField and
     * cleared on every keyboard show.
     */
    private var focusedField: ZCField? = null
    var mActivity : ZCBaseActivity? = null
        private set
    var fieldsLinearLayout: LinearLayout? = null
        private set
    private var isSubmitting = false
    /**
     * Display density, read in onCreateView; buildFormUI multiplies dp margins by it, so it must
     * run after onCreateView.
     */
    private var scale = 0f
    /**
     * Top-level fields of the loaded form, set by the connectionForm observer;
     * mandatoryFieldsCheck and resetBorderForAllFields dereference it with !!, so they need the
     * form to have loaded first.
     */
    private var authParamfieldsList: ArrayList<ZCField>? = null
    val extraView: View? = null
    var isBackButtonPressed: Boolean = false
    /**
     * Assigned in onCreate, so every property that delegates to it throws if read before onCreate.
     */
    private lateinit var viewModel: ConnectionFormViewModel
    // Temp variables or values to store data based on requirement Start
    private var focusedFieldLocation: Int = 0
    /**
     * Selection of a multi-select field before its picker opened, set through setTempChoices;
     * multiSelectChoiceValuesCallBack compares the new pick against it to decide whether anything
     * changed.
     */
    private var tempChoices: ArrayList<ZCChoice> = ArrayList()

    // Temp variables or values to store data based on requirement End
    var isRulesRunning: Boolean
        get() {
            // Stored in the view model, so the flag survives view recreation.
            return viewModel.isRulesRunning
        }
        set(value) {
            viewModel.isRulesRunning = value
        }

    /**
     * Kept in the view model; showSubmitProgressBar sets it, and a failed validation or the end of
     * the success tick clears it.
     */
    var isRetainActionLoader: Boolean
        get() {
            return viewModel.retainActionLoader
        }
        set(value) {
            viewModel.retainActionLoader = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ConnectionFormViewModel::class.java)
        // initWithData runs only the first time; on recreation the retained view model keeps its
        // form and flags.
        if (!viewModel.isInitialized) {
            viewModel.initWithData(zcConnectionForm)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.connection_form_layout, container, false)
        mActivity = activity as ZCBaseActivity
        ZCBaseUtilKt.initViewModel(mActivity as androidx.appcompat.app.AppCompatActivity, viewModel, fragmentView)
        fieldsLinearLayout = fragmentView.findViewById(R.id.authParamsFieldsContainer)
        scale = resources.displayMetrics.density
        // The progress and network-error view ids are kept in the view model and read back through
        // getProgressBarId and getReloadPageId.
        viewModel.progressBarId = R.id.relativelayout_progressbar
        viewModel.reloadPageId = R.id.networkerrorlayout
        softlinLay = fragmentView.findViewById(R.id.softKeyboardLinLayout)
        configureSoftKeyBoardHandler(softlinLay)
        // Registered on each view creation; LiveData redelivers its current value, so a recreated
        // view is rebuilt from the retained form.
        registerObservers()
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Appends one full-width ConnectionZCFieldLayout per field, then a single Authorize button of
     * type SUBMIT; a null list still gets the button. Nothing is cleared first, so reloadComponent
     * empties the container before calling it.
     */
    fun buildFormUI(zcFields: ArrayList<ZCField>?) {
        if (zcFields != null) {
            for (zcField in zcFields) {
                var zcFieldLayout = ConnectionZCFieldLayout.getInstance(this, zcField, 1)
                zcFieldLayout.isFocusable = true
                zcFieldLayout.isFocusableInTouchMode = true
                zcFieldLayout.isClickable = true
                fieldsLinearLayout!!.addView(zcFieldLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
        var zcButtons: ArrayList<ZCButton> = ArrayList()
        zcButtons.add(ZCButton(resources.getString(R.string.ui_label_authorize), resources.getString(R.string.ui_label_authorize), ZCButtonType.SUBMIT))
        val buttonLayout = LinearLayout(mActivity)
        buttonLayout.orientation = LinearLayout.VERTICAL
        val buttonLinLayParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Margins are dp scaled to pixels: with density 2.0 this gives 40, 40, 20 and 0 px for
        // left, top, right and bottom.
        buttonLinLayParam.setMargins((20 * scale).toInt(), (20 * scale).toInt(), (10 * scale).toInt(), (0 * scale).toInt())
        buttonLayout.layoutParams = buttonLinLayParam
        val flexboxLayout = FlexboxLayout(mActivity)
        flexboxLayout.flexDirection = FlexDirection.ROW
        flexboxLayout.flexWrap = FlexWrap.WRAP
        flexboxLayout.justifyContent = JustifyContent.CENTER
        for (zcButton in zcButtons) {
            // ZCTheme.buttonWidth is shared static state, set here before ZCButtonLayout is built
            // so the new button is made with the tablet or phone value.
            if (ZOHOCreator.isTablet(context!!)) {
                ZCTheme.buttonWidth = 25
            } else {
                ZCTheme.buttonWidth = 0
            }
            val layout: ZCButtonLayout = ZCButtonLayout(context!!, zcButton, this)
            // On tablets buttons go into a centred, wrapping flexbox; the flexbox is detached from
            // any parent before being added again, because adding a view that already has a parent
            // throws IllegalStateException.
            if (ZOHOCreator.isTablet(context!!)) {
                flexboxLayout.addView(layout)
                if (flexboxLayout.parent != null) {
                    val buttonLayoutParent = flexboxLayout.parent
                    if (buttonLayoutParent is ViewGroup) {
                        buttonLayoutParent.removeView(flexboxLayout)
                    }
                }
                buttonLayout.addView(flexboxLayout)
            } else {
                buttonLayout.addView(layout)
            }
        }
        fieldsLinearLayout!!.addView(buttonLayout)
    }

    /**
     * Applies a single-choice pick stored under "choiceValue" to the field's view, found by its
     * fieldName tag. An empty value clears the text, the allow-other key shows the typed other
     * value with no hint, and any other choice shows its display value under the dashed select
     * hint; the other-choice box is hidden in every case.
     */
    fun singleSelectChoiceValuesCallBack() {
        val recordValue = ZCBaseUtil.getUserObject("choiceValue") as ZCRecordValue
        val zcField: ZCField = recordValue.getField()
        val fieldViewLayout: LinearLayout = fieldsLinearLayout!!.findViewWithTag(zcField!!.fieldName)
        // The tagged layout wraps the field view as its first child, where the edit text and the
        // other-choice box live.
        val fieldLayout = fieldViewLayout.getChildAt(0) as LinearLayout
        val tv = fieldLayout.findViewById(R.id.fieldValueEditText) as TextView
        val choice: ZCChoice? = recordValue.getChoiceValue()
        val allowOtherChoiceEdittextLayout = fieldLayout.findViewById(R.id.allowOtherChoiceEdittextContainer) as LinearLayout
        val allowOtherChoiceEdittext = fieldLayout.findViewById(R.id.allowOtherChoiceEdittext) as ZCCustomEditText
        if (choice != null) {
            if (choice?.value == "") {
                tv.text = ""
                allowOtherChoiceEdittextLayout.visibility = View.GONE
                allowOtherChoiceEdittext.setText("")
            } else if (choice?.key == ZCRecordValue.getAllowOtherChoiceKey()) {
                tv.setHint("")
                tv.text = recordValue.getOtherChoiceValue()
                allowOtherChoiceEdittextLayout.visibility = View.GONE
                allowOtherChoiceEdittext.setText(recordValue.getOtherChoiceValue())
            } else {
                tv.setHint("-" + mActivity!!.resources.getString(R.string.ui_label_select) + "-")
                tv.text = choice!!.displayValue
                allowOtherChoiceEdittextLayout.visibility = View.GONE
                allowOtherChoiceEdittext.setText("")
            }
        } else {
            tv.setHint("-" + mActivity!!.resources.getString(R.string.ui_label_select) + "-")
            tv.text = ""
            allowOtherChoiceEdittextLayout.visibility = View.GONE
            allowOtherChoiceEdittext.setText("")
        }

        // An allow-other pick skips the rest; for any other pick, a condition field with actions
        // runs them and rebuilds, a field with dynamic lookups only rebuilds, and
        // checkAndCallOnUserInput is called.
        if (recordValue.getChoiceValue() == null || recordValue.getChoiceValue()!!.key != ZCRecordValue.getAllowOtherChoiceKey()) {
            if (zcField!!.isFieldActionsExists && zcField!!.isConditionField) {
                zcField!!.executeFieldActions()
                reBuildUI()
            } else if (zcField!!.dynamicLookupFields.size > 0) {
                reBuildUI()
            }

            checkAndCallOnUserInput(zcField)
        }
    }

    /**
     * Shows a multi-select pick as display values joined with ", ", so Red then Blue becomes "Red,
     * Blue"; an empty selection clears the text.
     */
    fun multiSelectChoiceValuesCallBack() {
        val recordValue = ZCBaseUtil.getUserObject("choiceValue") as ZCRecordValue
        val zcField: ZCField = recordValue.getField()
        val fieldViewLayout: LinearLayout = fieldsLinearLayout!!.findViewWithTag(zcField!!.fieldName)
        val fieldLayout = fieldViewLayout.getChildAt(0) as LinearLayout
        val zcChoices: List<ZCChoice> = recordValue.getChoiceValues()
        val tv = fieldLayout.findViewById(R.id.fieldValueEditText) as TextView
        if (zcChoices.size == 0) {
            tv.text = ""
        } else {
            var values: String? = null
            for (i in zcChoices.indices) {
                if (i == 0) {
                    values = zcChoices[i].displayValue
                } else {
                    values = values + ", " + zcChoices[i].displayValue
                }
            }
            tv.text = values
        }

        // Actions, rebuild and checkAndCallOnUserInput run only when the keys differ from
        // tempChoices, so closing the picker without a change does nothing.
        if (!compareLists(tempChoices, zcChoices)) {
            if (zcField!!.isFieldActionsExists && zcField!!.isConditionField) {
                zcField.executeFieldActions()
                reBuildUI()
            } else if (zcField!!.dynamicLookupFields.size > 0) {
                reBuildUI()
            }

            checkAndCallOnUserInput(zcField)
        }
    }

    /**
     * Returns true when both lists have the same size and every key in previousList occurs
     * somewhere in currentList, ignoring order: [a, b] against [b, a] is true, [a] against [a, b]
     * is false. Only previous keys are looked up, so [a, a] against [a, b] is also true.
     */
    fun compareLists(previousList: List<ZCChoice>, currentList: List<ZCChoice>): Boolean {
        if (previousList.size == currentList.size) {
            for (i in previousList.indices) {
                var isAlreadyAvaliable = false
                for (j in currentList.indices) {
                    if (previousList.get(i).key == currentList.get(j).key) {
                        isAlreadyAvaliable = true
                    }
                }
                if (!isAlreadyAvaliable) {
                    return false
                }
            }
        } else {
            return false
        }
        return true
    }

    /**
     * Walks the top-level fields and, for each section, the section itself and its child fields
     * one level down, replacing the layout of each one flagged isRebuildRequired.
     */
    override fun reBuildUI(isOnLoad: Boolean) {
        isRebuildingUI = true
        if (authParamfieldsList != null) {
            for (zcField in authParamfieldsList!!) {
                if (zcField.type == ZCFieldType.SECTION) {
                    if (zcField.isRebuildRequired) {
                        replaceFieldLayout(zcField, fieldsLinearLayout)
                    }
                    for (field in zcField.sectionFieldsObject) {
                        if (field.isRebuildRequired) {
                            replaceFieldLayout(field, fieldsLinearLayout)
                        }
                    }
                } else if (zcField.isRebuildRequired) {
                    replaceFieldLayout(zcField, fieldsLinearLayout)
                }
            }
        }
        isRebuildingUI = false
    }

    /**
     * Clears the rebuild flag first, then updates the existing edit text in place for single-line,
     * number and password fields, or builds a fresh layout and swaps it in for any other type.
     */
    private fun replaceFieldLayout(zcField: ZCField, fieldsLinearLayout: LinearLayout?) {
        val type = zcField.type
        zcField.isRebuildRequired = false
        val recordValue = zcField.recordValue
        if (type == ZCFieldType.SINGLE_LINE || type == ZCFieldType.NUMBER || type == ZCFieldType.PASSWORD) {
            val fieldViewLayout: LinearLayout = fieldsLinearLayout!!.findViewWithTag(zcField.fieldName)
            val fieldLayout = fieldViewLayout as LinearLayout
            val fieldValueEditText = fieldLayout.findViewById(R.id.fieldValueEditText) as ZCCustomEditText
            // For these types the hint is blank when the dependant fields are empty and -NA-
            // otherwise.
            if (ZCFieldType.isZiaField(type)) {
                if (recordValue!!.isDependantFieldsEmpty) {
                    fieldValueEditText.hint = ""
                } else {
                    fieldValueEditText.hint = "-NA-"
                }
            }
            // Filters are removed before setText because Android applies input filters to set text
            // too, which would cut a stored value longer than the limit; the length filter is put
            // back once the text is in.
            if (ZCFieldType.isNumberField(zcField.type) || type == ZCFieldType.SINGLE_LINE || type == ZCFieldType.EMAIL) {
                fieldValueEditText.filters = arrayOf()
            }
            fieldValueEditText.setText(recordValue!!.getValue())
            // Moves the cursor to the end of a non-empty value.
            if (recordValue.getValue().length > 0) {
                fieldValueEditText.setSelection(fieldValueEditText.text.length)
            }
            if (ZCFieldType.isNumberField(zcField.type) || type == ZCFieldType.SINGLE_LINE || type == ZCFieldType.EMAIL) {
                (fieldLayout as ConnectionZCFieldLayout).setMaxCharInputFilter(fieldValueEditText)
            }
            // Reapplies visibility and isDisabled from the field so the reused view matches the
            // field's current state.
            setFieldVisiblity(zcField, fieldLayout)
            setFieldEnable(zcField, fieldLayout)
        } else {
            val fieldViewLayout: LinearLayout = fieldsLinearLayout!!.findViewWithTag(zcField.fieldName)
            val fieldLayout = fieldViewLayout as LinearLayout
            // ConnectionZCFieldLayout.removeAndReplaceFieldLayout puts the newly built layout in
            // the old one's place.
            val zcFieldLayout: ConnectionZCFieldLayout = ConnectionZCFieldLayout.getInstance(this, zcField, 1)
            ConnectionZCFieldLayout.removeAndReplaceFieldLayout(fieldLayout, zcFieldLayout)
        }
        // The flag is cleared before the call, so one request leads to one call of
        // checkAndCallOnUserInput.
        if (zcField.isUIDelugeExecutionRequired) {
            zcField.isUIDelugeExecutionRequired = false
            checkAndCallOnUserInput(zcField)
        }
    }

    private fun setFieldVisiblity(zcField: ZCField, fieldLayout: LinearLayout) {
        val zcFieldLayout: ConnectionZCFieldLayout = fieldLayout as ConnectionZCFieldLayout
        zcFieldLayout.setFieldVisiblity(zcField)
    }

    private fun setFieldEnable(zcField: ZCField, fieldLayout: LinearLayout) {
        if (zcField.isDisabled) {
            val zcFieldLayout: ConnectionZCFieldLayout = fieldLayout as ConnectionZCFieldLayout
            zcFieldLayout.setFieldEnabled(false)
        } else {
            val zcFieldLayout: ConnectionZCFieldLayout = fieldLayout as ConnectionZCFieldLayout
            zcFieldLayout.setFieldEnabled(true)
        }
    }

    /**
     * Button-click state and the current ZCButton live in the view model, so they survive view
     * recreation.
     */
    override fun isbuttonClickDone(): Boolean {
        return viewModel.isButtonClickDone
    }

    /**
     * The list must be an ArrayList, or the cast throws ClassCastException; it becomes the
     * baseline for compareLists.
     */
    override fun setTempChoices(choices: MutableList<ZCChoice>) {
        tempChoices = choices as ArrayList<ZCChoice>
    }

    /**
     * Updates the dashboard bottom bar when hosted there, then hides the soft keyboard only if the
     * focused view is a ZCCustomEditText.
     */
    override fun keyboard() {
        val projectHelper = ZCBaseDelegate.getHelper(UIProjectHelper::class.java)
        if (projectHelper.isApplicationDashBoardActivity(mActivity)) {
            projectHelper.showOrHideBottomBarForApplicationDashBoard(mActivity, 2)
        }
        val view = mActivity!!.currentFocus
        if (view != null && view is ZCCustomEditText) {
            val inputMethodManager = mActivity!!.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun setButtonClickDone(flag: Boolean) {
        viewModel.isButtonClickDone = flag
    }

    override fun setZCButton(zcButton: ZCButton?) {
        viewModel.zcButton = zcButton
    }

    override fun getZCButton(): ZCButton? {
        return viewModel.zcButton
    }

    /**
     * Drops focus from whatever view holds it, then updates the dashboard bottom bar when hosted
     * there.
     */
    override fun requestFocusToDummyView() {
        if (mActivity!!.currentFocus != null) {
            mActivity!!.currentFocus!!.clearFocus()
        }
        val projectHelper = ZCBaseDelegate.getHelper(UIProjectHelper::class.java)
        if (projectHelper.isApplicationDashBoardActivity(mActivity)) {
            projectHelper.showOrHideBottomBarForApplicationDashBoard(mActivity, 1)
        }
    }

    /**
     * Clears the alert tint and hides the mandatory message on each top-level field; children of
     * sections are not reset here.
     */
    fun resetBorderForAllFields() {
        for (field in authParamfieldsList!!) {
            val fieldLayout = fieldsLinearLayout!!.getChildAt(0) as LinearLayout
            getTextViewTosetVisibility(field, fieldsLinearLayout,
                    "", View.GONE, false, false)
        }
    }

    /**
     * Shows or hides a field's mandatory alert with its message, tinting the input background with
     * the alert colour when shown. The old colour filter is always cleared first, so hiding
     * restores the plain background; showing also sets isExitFromForm in the view model.
     */
    private fun getTextViewTosetVisibility(zcField: ZCField?, fieldsLinearLayout: LinearLayout?, message: String?, visibility: Int, isExitForm: Boolean, isIgnoreFormExitParam: Boolean) {
        val fieldTag = zcField?.fieldName
        if (visibility == View.VISIBLE) {
            setExitFormWithAlert(true)
        }
        val fieldLayout = fieldsLinearLayout!!.findViewWithTag(fieldTag) as LinearLayout
        val fieldValueTxtView = fieldLayout.findViewById<View>(R.id.fieldValueEditText) as ZCCustomEditText?

        if (fieldValueTxtView != null) {
            clearColorFiter(fieldValueTxtView)
        }

        if (fieldValueTxtView != null && visibility == View.VISIBLE) {
            val bgDrawable = fieldValueTxtView.background
            // mutate gives this view its own drawable state, so the tint does not spread to other
            // views sharing the same background drawable.
            bgDrawable.mutate()
            bgDrawable.setColorFilter(resources.getColor(R.color.form_mandatory_fields_alert_color), PorterDuff.Mode.SRC_ATOP)
        }

        val mandatoryAlertLayout = fieldLayout.findViewById<View>(R.id.mandatoryAlertView) as LinearLayout?
        if (mandatoryAlertLayout != null) {
            mandatoryAlertLayout.visibility = visibility
            val mandatoryAlertTextView = fieldLayout.findViewById<View>(R.id.mandatoryAlertTextView) as ZCCustomTextView?
            if (mandatoryAlertTextView != null) {
                mandatoryAlertTextView.visibility = visibility
                mandatoryAlertTextView.text = message
            }
        }
    }

    /**
     * Removes any tint and reassigns the background so the view redraws with it.
     */
    fun clearColorFiter(view: ZCCustomEditText?) {
        val background = view!!.background
        background.clearColorFilter()
        view.setBackgroundDrawable(background)
    }

    /**
     * Checks each top-level field and each child of a section, showing or hiding its alert on the
     * way, and returns the missing fields in form order; a section field itself is not checked. An
     * empty list lets the submit go ahead.
     */
    private fun mandatoryFieldsCheck(): List<MandatoryErrorFieldAndMessage> {
        var mandatoryErrorFieldAndMsgs: MutableList<MandatoryErrorFieldAndMessage> = ArrayList<MandatoryErrorFieldAndMessage>()
        for (field in authParamfieldsList!!) {
            if (field.type == ZCFieldType.SECTION) {
                for (zcField in field.sectionFieldsObject) {
                    var isMandatoryAlert = false
                    var errorMessage: String? = ""
                    if (isMandatoryFieldValueExists(zcField)) {
                        isMandatoryAlert = true
                        errorMessage = mandatoryFieldErrorMessage(zcField)
                        mandatoryErrorFieldAndMsgs.add(MandatoryErrorFieldAndMessage(zcField, errorMessage))
                    }
                    getTextViewTosetVisibility(zcField, fieldsLinearLayout, errorMessage, if (isMandatoryAlert) View.VISIBLE else View.GONE, isMandatoryAlert,false)
                }
            } else {
                var isMandatoryAlert = false
                var errorMessage: String? = ""
                if (isMandatoryFieldValueExists(field)) {
                    isMandatoryAlert = true
                    errorMessage = mandatoryFieldErrorMessage(field)
                    mandatoryErrorFieldAndMsgs.add(MandatoryErrorFieldAndMessage(field, errorMessage))
                }
                getTextViewTosetVisibility(field, fieldsLinearLayout, errorMessage, if (isMandatoryAlert) View.VISIBLE else View.GONE, isMandatoryAlert,false)
            }
        }
        return mandatoryErrorFieldAndMsgs
    }

    /**
     * Picks the message by type: select-a-value for single choice, select-at-least-one for multi
     * choice, enter-a-value for every other type, each filled with the display name.
     */
    private fun mandatoryFieldErrorMessage(field: ZCField): String? {
        val fieldLayout = fieldsLinearLayout!!.findViewWithTag(field.fieldName) as LinearLayout
        return if (ZCFieldType.isSingleChoiceField(field.type)) {
            getString(R.string.form_label_selectvaluefor, field.displayName)
        } else if (ZCFieldType.isMultiChoiceField(field.type)) {
            getString(R.string.form_label_selectatleastonevaluefor, field.displayName)
        } else {
            getString(R.string.form_label_pleaseenteravaluefor, field.displayName)
        }
    }

    /**
     * Returns true when a required field has no value: empty text for single-line, number and
     * password, no choice for single choice, no choices for multi choice. Other types, and fields
     * that are not required, give false.
     */
    private fun isMandatoryFieldValueExists(zcField: ZCField): Boolean {
        var isMandatoryFieldValueExists = false
        val fieldLayout = fieldsLinearLayout!!.findViewWithTag(zcField.fieldName) as LinearLayout
        if (zcField.isRequired) {
            val fieldType = zcField.type
            if (fieldType == ZCFieldType.SINGLE_LINE || fieldType == ZCFieldType.NUMBER || fieldType == ZCFieldType.PASSWORD) {
                // The edit text is looked up in the first child of the tagged layout.
                val fieldLayoutInstance = fieldLayout.getChildAt(0) as LinearLayout
                val edittext = fieldLayoutInstance.findViewById<View>(R.id.fieldValueEditText) as ZCCustomEditText
                if (edittext.text.length == 0) {
                    isMandatoryFieldValueExists = true
                }
            } else if (ZCFieldType.isSingleChoiceField(fieldType)) {
                val recordValue = zcField.recordValue
                if (recordValue!!.getChoiceValue() == null) {
                    isMandatoryFieldValueExists = true
                }
            } else if (ZCFieldType.isMultiChoiceField(fieldType)) {
                val recordValue = zcField.recordValue
                if (recordValue!!.getChoiceValues().size == 0) {
                    isMandatoryFieldValueExists = true
                }
            }
        }

        return isMandatoryFieldValueExists
    }

    /**
     * Ignores the button and flag and submits with no OAuth result.
     */
    override fun doButtonClick(zcButton: ZCButton?, fromCoroutine: Boolean) {
        doButtonClick(oAuthAuthorizationResult = null)
    }

    /**
     * Validates, then either submits the fields or alerts on the first missing one. A first submit
     * passes null; onOAuthConnectionAuthorizationTaskCompleted calls this again with the
     * authorisation result, so the same fields are sent with it.
     */
    fun doButtonClick(oAuthAuthorizationResult: OAuthAuthorizationResult?) {
        val zcFormDashboardValueList = ArrayList<DashBoardValueForAction>()
        val mandatoryErrorFieldAndMsgs = mandatoryFieldsCheck()
        if (mandatoryErrorFieldAndMsgs.size <= 0) {
            isSubmitting = true
            resetBorderForAllFields()
            viewModel.isShowCrouton = true
            // Loader type and text are set in the async properties block before the view model
            // starts the submit.
            val asyncProperties = asyncProperties(viewModel) {
                loaderType = 997
                ZCBaseUtil.setLoaderText(resources.getString(R.string.connection_form_label_Authorizing)+"...")
            }
            viewModel.submitAuthParamFields(zcApplication,zcConnection,asyncProperties,oAuthAuthorizationResult)
        } else {
            // Only the first missing field gets the dialog; the others already show inline alerts
            // from mandatoryFieldsCheck.
            val mandatoryErrorFeild = mandatoryErrorFieldAndMsgs[0].mandatoryErrorFeild
            val message = mandatoryErrorFieldAndMsgs[0].mandatoryErrorMessage
            val fieldLayout = fieldsLinearLayout!!.findViewWithTag(mandatoryErrorFeild!!.fieldName) as LinearLayout
            // A loader still open from showSubmitProgressBar is closed before the alert; a failed
            // dismiss is ignored.
            val progressBar = ZCBaseUtil.getAsyncTaskProgressBar()
            if (progressBar != null && progressBar.isShowing) {
                try {
                    progressBar.dismiss()
                } catch (e: Exception) {
                }

            }
            if (isRetainActionLoader == true) {
                isRetainActionLoader = false
            }
            val builder = ZCBaseUtil.showAlertDialog(mActivity, message, "")
            val button = ZCBaseUtil.getAlertDialogButton(builder, DialogInterface.BUTTON_NEUTRAL)
            // OK asks the field's parent to bring the field into view, then closes the dialog.
            button.setOnClickListener {
                fieldLayout.getParent().requestChildFocus(fieldLayout, fieldLayout)
                builder.dismiss()
            }

        }
    }

    /**
     * connectionForm stores the field list and builds the UI; authParamSubmitEvent passes each
     * result to postCoroutineTask, then re-enables the button and clears isSubmitting.
     */
    private fun registerObservers(){
        viewModel.connectionForm.observe(viewLifecycleOwner, Observer{
            authParamfieldsList = it.zcFields
            buildFormUI(it.zcFields)
        })
        viewModel.authParamSubmitEvent.observe(viewLifecycleOwner, Observer {
            postCoroutineTask(it)
            if(isSubmitting){
                isSubmitting = false
            }
            if (viewModel.zcButton != null) {
                viewModel.zcButton!!.isButtonClickDisabled = false

            }
            isSubmitting = false
        })
    }

    /**
     * Handles a submit result: an error closes the loader and shows the message with HTML markup
     * stripped; a success carrying an OAuth task closes the loader and hands the task to
     * connectionFormClientHelper; any other success shows the tick and then reports success. A
     * null result does nothing.
     */
    private fun postCoroutineTask(zcActionResult : ZCActionResult?){
        if(zcActionResult != null){
            if(zcActionResult.isError){
                ZCBaseUtil.dismissProgressBar(fragmentView.findViewById(viewModel.progressBarId))
                val alertDialog = ZCBaseUtil.showAlertDialog(this.mActivity, Html.fromHtml(zcActionResult.mainErrorMessage).toString(), "")
                val okButton = ZCBaseUtil.getAlertDialogButton(alertDialog, DialogInterface.BUTTON_NEUTRAL)
                okButton.setOnClickListener {
                    alertDialog.dismiss()
                }
            }else {
                val oAuthConnectionAuthorizationTask =
                        getOauthAuthorizationTaskIfAvailable(zcActionResult)
                if (oAuthConnectionAuthorizationTask != null) {
                    ZCBaseUtil.dismissProgressBar(fragmentView.findViewById(viewModel.progressBarId))
                    connectionFormClientHelper.handleOAuthAuthorizationTask(oAuthConnectionAuthorizationTask)
                } else {
                    // Reuses the open loader dialog: hides the spinner, shows and starts the
                    // animated tick, and changes its text to the success label.
                    val progressBar = ZCBaseUtil.getAsyncTaskProgressBar()
                    progressBar.findViewById<CircleProgressView>(R.id.customdialog_progressbarview)?.visibility = View.GONE
                    val tickIcon = progressBar.findViewById<ImageView>(R.id.tickIconImageView)!!
                    tickIcon.visibility = View.VISIBLE
                    val bitmap = tickIcon.drawable
                    (bitmap as Animatable).start()
                    (progressBar.findViewById<View>(R.id.textViewLoadingProgressBar) as TextView).text = resources.getString(R.string.connection_form_label_Authorized_Successfully)
                    // The Handler binds to the current thread's looper, the main one since
                    // observers run there; after 800 ms the dialog closes, the loader type is
                    // reset, the retain flag cleared and onAuthorizationSuccess called.
                    Handler().postDelayed({
                        progressBar.dismiss()
                        ZCBaseUtil.setLoaderType(998)
                        if (isRetainActionLoader == true) {
                            isRetainActionLoader = false
                        }
                        connectionFormClientHelper.onAuthorizationSuccess()
                    }, 800)
                }
            }
        }
    }

    /**
     * Returns the first OAuthConnectionAuthorizationTask in the result's connection task list, or
     * null for an error, a missing list or no such task.
     */
    private fun getOauthAuthorizationTaskIfAvailable(zcActionResult: ZCActionResult): OAuthConnectionAuthorizationTask?{
        if(!zcActionResult.isError){
            val connectionTaskList = zcActionResult.connectionsTaskActions
            if(connectionTaskList != null){
                for(task in connectionTaskList){
                    if(task is OAuthConnectionAuthorizationTask){
                        return task
                    }
                }
            }
        }
        return null
    }

    /**
     * Opens the shared submitting loader only when none is showing and sets isRetainActionLoader;
     * when asked, also registers this fragment as FieldDelugeTask.baseFragmentMethodInterface.
     */
    override fun showSubmitProgressBar(showAlertDialogOnFailedToExecuteUIDeluge: Boolean) {
        if (ZCBaseUtil.getAsyncTaskProgressBar() == null || !ZCBaseUtil.getAsyncTaskProgressBar().isShowing()) {
            ZCBaseUtil.setLoaderType(997)
            ZCBaseUtil.setLoaderText(resources.getString(R.string.form_label_submitting) + "...")
            ZCBaseUtil.showProgressBar(mActivity, null)
            isRetainActionLoader = true
            if (showAlertDialogOnFailedToExecuteUIDeluge) {
                FieldDelugeTask.baseFragmentMethodInterface = this
            }
        }
    }

    /**
     * Measures and caches keyboard heights when the keyboard opens and clears focus when it
     * closes.
     */
    private fun configureSoftKeyBoardHandler(softlinLay: SoftKeyboardHandledLinearLayout?) {

        softlinLay!!.setOnSoftKeyboardVisibilityChangeListener(object : SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener {
            override fun onSoftKeyboardShow() {
                val helper = ZCBaseDelegate.getHelper<UIProjectHelper>(UIProjectHelper::class.java)
                if (helper.isApplicationDashBoardActivity(mActivity)) {
                    helper.showOrHideBottomBarForApplicationDashBoard(mActivity, 3)
                }
                if (focusedField != null) {
                    // Once both heights are cached nothing more is measured, and the focused field
                    // is dropped.
                    if (ZCFormUtil.getKeyboardHeight(mActivity!!) > 0 && ZCFormUtil.getKeyboardHeightForNumberPad(mActivity!!) > 0) {
                        focusedField = null
                        focusedFieldLocation = 0
                        return
                    }
                    val r = Rect()
                    softlinLay.getWindowVisibleDisplayFrame(r)
                    val root = fieldsLinearLayout!!.rootView
                    // Height is root height minus visible frame height: a 2000 px root with a
                    // frame from 0 to 1200 gives 800.
                    val keyboardHeight = root.height - (r.bottom - r.top)
                    val keyBoardPrefEdit = mActivity!!.getSharedPreferences("Keyboard", 0).edit()
                    // Number and phone fields store under the number-pad key, all others under the
                    // general key, in the Keyboard preferences; commit writes synchronously.
                    if (ZCFieldType.isNumberField(focusedField!!.type)
                        || ZCFieldType.PHONE_NUMBER === focusedField!!.type) {
                        keyBoardPrefEdit.putInt("KEYBOARDHEIGHTFORNUMBERPAD", keyboardHeight)
                        keyBoardPrefEdit.commit()
                    } else {
                        keyBoardPrefEdit.putInt("KEYBOARDHEIGHT", keyboardHeight)
                        keyBoardPrefEdit.commit()
                    }
                }
                // The focused field is used by only one keyboard show.
                focusedField = null
                focusedFieldLocation = 0
            }

            override fun onSoftKeyboardHide() {
                val helper = ZCBaseDelegate.getHelper<UIProjectHelper>(UIProjectHelper::class.java)
                if (helper.isApplicationDashBoardActivity(mActivity)) {
                    helper.showOrHideBottomBarForApplicationDashBoard(mActivity, 2)
                }
                // Every hide sets isBackButtonPressed, and focus is cleared from the whole view
                // tree.
                isBackButtonPressed = true
                val linearlayout = fragmentView.rootView
                linearlayout.clearFocus()
            }
        })
    }

    /**
     * Hides the keyboard when it is shown; returns true either way.
     */
    override fun interceptBackPressed(): Boolean {
        if (softlinLay!!.keyboardState == true) {
            val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(softlinLay!!.windowToken, 0)
        }
        return true
    }

    /**
     * Reports how many entries FieldDelugeTask.delugeExecutionThreadPool holds.
     */
    override fun delugeExectionThreadPoolSize(): Int {
        val threadMap = FieldDelugeTask.delugeExecutionThreadPool
        return threadMap.size
    }

    // A connection's authorisation fields have no scanner, so nothing submits on its own after
    // a scan; a submit asked for all the same goes through the form's one action.
    override val isSubmitAfterScanEnabled: Boolean
        get() = false

    override fun submitAfterScan() {
        doButtonClick(oAuthAuthorizationResult = null)
    }

    fun setfocusedFieldLocation(location: Int) {
    }

    /**
     * Marks the field whose next keyboard show should be measured.
     */
    fun setFocusedField(zcField: ZCField?) {
        focusedField = zcField
    }

    /**
     * Sets the view model's isExitFromForm flag; getTextViewTosetVisibility sets it to true
     * whenever an alert is shown.
     */
    fun setExitFormWithAlert(exitFormWithAlert: Boolean) {
        viewModel.isExitFromForm = exitFormWithAlert
    }

    fun setIgnoreOnSoftKeyBoardHideFocusHandling(value: Boolean) {
    }

    override fun getFragmentView(): View {
        return fragmentView
    }

    /**
     * Empties the container and rebuilds from the view model's current form; with no form loaded,
     * only the Authorize button is added.
     */
    override fun reloadComponent() {
        fieldsLinearLayout?.removeAllViews()
        buildFormUI(viewModel.connectionForm.value?.zcFields)
    }

    override fun onOAuthConnectionAuthorizationTaskCompleted(oAuthAuthorizationResult: OAuthAuthorizationResult) {
        doButtonClick(oAuthAuthorizationResult)
    }

    override fun getReloadPageId(): Int {
        return viewModel.reloadPageId
    }

    override fun getShowCrouton(): Boolean {
        return viewModel.isShowCrouton
    }

    // No ZCAsyncTask runs on this fragment: its work goes through the view model's coroutines.
    override fun doInBackground() {
    }

    override fun onPostExecute() {
    }

    override fun getProgressBarId(): Int {
        return viewModel.progressBarId
    }

    override fun getConnectionFormFragment(): Fragment {
        return this
    }

    /**
     * Always null here.
     */
    override val loadedForm: ZCForm?
        get() = null

    override fun checkAndCallOnUserInput(zcField: ZCField, fromCoroutine: Boolean) {

    }
}
