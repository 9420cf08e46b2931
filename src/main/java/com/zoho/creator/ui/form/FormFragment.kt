package com.zoho.creator.ui.form

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.media.ExifInterface
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZCFileUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.ComponentCustomProperties
import com.zoho.creator.ui.base.CoroutineTaskInvoker
import com.zoho.creator.ui.base.TaskCompleteListener
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCComponentBaseFragment
import com.zoho.creator.ui.base.ZCComponentUtil
import com.zoho.creator.ui.base.ZCComponentViewContainer
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCTaskInvoker
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.ar.ARUtil
import com.zoho.creator.ui.base.interfaces.EmbeddableComponentStateListener
import com.zoho.creator.framework.model.components.page.ZCHtmlTag
import com.zoho.creator.ui.form.model.FormViewModel
import com.zoho.creator.ui.form.model.loadSubFormEntry
import com.zoho.creator.ui.form.view.ZCButtonLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The form screen: loads the form through FormViewModel, lays its fields out with
 * ZCFieldlLayoutAndroid and its buttons with ZCButtonLayout, runs the fields' on-user-input
 * actions, checks the required fields on a button click and submits the form.
 */
class FormFragment : ZCComponentBaseFragment<ComponentCustomProperties>(), ZCFormMethodsInterface, ZCTaskInvoker,
    CoroutineTaskInvoker, TaskCompleteListener {

    lateinit var formVM: FormViewModel
        private set
    @get:JvmName("fragmentViewProp")
    var fragmentView: View? = null
        private set
    var fieldsLinearLayout: LinearLayout? = null
        private set
    var containerSubformEntries: LinearLayout? = null
        private set
    override var isRebuildingUI = false
    @set:JvmName("backButtonPressedProp")
    var isBackButtonPressed = false
    /** Leaving the form asks first once something was changed. */
    @set:JvmName("exitFormWithAlertProp")
    var isExitFormWithAlert = false
    var exitFormWithAlert: Boolean
        @JvmName("exitFormWithAlertGet") get() = isExitFormWithAlert
        @JvmName("exitFormWithAlertSet") set(value) {
            isExitFormWithAlert = value
        }
    var scale = 0f
        private set
    @get:JvmName("extraViewProp")
    var extraView: View? = null
        private set
    @set:JvmName("focusedFieldProp")
    var focusedField: ZCField? = null
    private var focusedFieldLocation = 0
    private var ignoreOnSoftKeyBoardHideFocusHandling = false
    private var tempChoices: MutableList<ZCChoice> = ArrayList()
    private var snackbar: Snackbar? = null
    private var submitAfterScan = false
    /** State asked for by the ui.base open-url handling when an app or component link name fails. */
    var state: String = ""
    private var pendingIntent: Intent? = null
    private var pendingRequestCode = -1
    private var openUrlList: List<ZCOpenUrl>? = null
    /** 108 or 109 when the form's load or submit failed for a link name the server no longer knows. */
    private var linkNameErrorState = -1
    private val bitmapCache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /** The payment page of a submit that asked for one. */
    private var paymentHandling: PaymentHandling? = null
    /** The form could not be loaded; the screen below is told so when this one is left. */
    private var isErrorOccured = false

    val isAsyncTaskRunning: Boolean
        get() = formVM.loadFormActionEvent.hasActiveObservers() && runningState != -1
    private var runningState = -1

    var isRulesRunning: Boolean
        @JvmName("rulesRunningProp") set(value) {
            formVM.isRulesRunning = value
        }
        get() = formVM.isRulesRunning

    val isVideoCompressionRunning: Boolean
        get() = formVM.isVideoCompressionRunning

    @get:JvmName("progressBarIdProp")
    val progressBarId: Int
        get() = formVM.progressBarId

    override fun getProgressBarId(): Int = formVM.progressBarId

    val zohoUser: ZOHOUser?
        get() = formVM.zohoUser

    val recordID: String
        get() = formVM.loadedForm?.viewForEditRecordID ?: "-1"

    val baseSubFormField: ZCField?
        get() = formVM.baseSubFormField

    val isSubmitAfterScan: Boolean
        get() = submitAfterScan

    override val isSubmitAfterScanEnabled: Boolean
        get() = submitAfterScan

    override val loadedForm: ZCForm?
        get() = formVM.loadedForm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        formVM = ViewModelProvider(this)[FormViewModel::class.java]
        if (fragmentContainer == null) {
            fragmentContainer = if (viewContainer.type == ZCComponentViewContainer.Type.DEFAULT_EMBED_CONTAINER) {
                FormFragmentEmbedContainerDefaultImpl(mActivity)
            } else {
                FormFragmentActivityContainerDefaultImpl(mActivity)
            }
        }
        if (formVM.zcComponent == null) {
            formVM.extractIntentData(requireActivity().intent, savedInstanceState != null)
            formVM.zcComponent = componentToLoad ?: ZOHOCreator.currentComponent
            formVM.filesDirectoryFilePath = ZCFileUtil.userPrivateDirectory.path
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.form_fragment_layout, container, false)
        fragmentView = view
        fieldsLinearLayout = view.findViewById(R.id.fieldsLinearLayout)
        containerSubformEntries = view.findViewById(R.id.containerSubformEntries)
        extraView = view.findViewById(R.id.suggestions_parent_layout)
        scale = resources.displayMetrics.density
        formVM.progressBarId = R.id.relativelayout_progressbar
        formVM.reloadPageId = R.id.networkerrorlayout
        formVM.loadFormActionEvent.observe(viewLifecycleOwner) { onActionCompleted(it) }
        if (formVM.loadedForm == null) {
            // an offline or failed entry (113), the unsynced records (112) or a bulk-submitted entry (334) fill the form
            runState(if (formVM.state == 334) 334 else if (formVM.isOfflineEntryEdit || formVM.intent_isFailedEntry) 113 else if (formVM.isUnsyncedEntries) 112 else 100)
        } else {
            buildFormUI()
        }
        return view
    }

    private fun runState(state: Int) {
        runningState = state
        formVM.state = state
        formVM.startCoroutineTask(this)
    }

    override fun onTaskComplete(exception: ZCException?) {
        if (exception != null) {
            isErrorOccured = isErrorOccured || runningState == 100
            // a form (or its application) whose link name the server no longer knows is looked
            // for again by its name among the application's sections
            linkNameErrorState = if (runningState != 100 && runningState != 101) -1 else if (exception.type == 7) 108 else if (exception.type == 8) 109 else -1
            if (runningState == 116) {
                keepEditedSubFormRow(false)
            } else if (runningState == 101) {
                ZCBaseUtil.dismissProgressBar(fragmentView?.findViewById(formVM.progressBarId))
            }
            runningState = -1
        }
    }

    private fun onActionCompleted(isCompleted: Boolean) {
        val completedState = runningState
        runningState = -1
        if (!isAdded) {
            return
        }
        if (!isCompleted) {
            if (linkNameErrorState != -1) {
                formVM.isZCComponentObtained = false
                runState(linkNameErrorState)
                linkNameErrorState = -1
            }
            return
        }
        when (completedState) {
            100, 112, 113, 334 -> {
                val form = formVM.loadedForm ?: return
                ZOHOCreator.currentForm = form
                buildFormUI()
                dispatchComponentLoadedState(requireContext(), formVM.zcComponent, null, false)
                if (formVM.isNewSubFormEntry) {
                    // the subform's on-add-row script for the row this screen added, after the
                    // fields that scan when the row opens are scanned
                    if (!startOnLoadInputScanning()) {
                        runState(105)
                    }
                } else if (openUrlList != null) {
                    // the open URLs of the answer that the form was loaded afresh after
                    runState(4003)
                } else {
                    startOnLoadInputScanning()
                }
            }
            // a failed entry sent again leaves the offline tables (400) before the screen closes
            101 -> if (formVM.intent_isFailedEntry && !formVM.bulkSubmission && formVM.response?.isError == false) runState(400) else onSubmitCompleted(formVM.response)
            400 -> onSubmitCompleted(formVM.response)
            4003 -> {
                val urls = openUrlList ?: return
                openUrlList = null
                ZCBaseUtil.openUrl("", mActivity, formVM.zohoUser, ZCOpenUrl.WindowType.NEW_WINDOW, "", 28, false, null, false, this, urls.toMutableList(), false)
            }
            108, 109 -> if (formVM.isZCComponentObtained && ZOHOCreator.currentComponent?.componentLinkName != formVM.zcComponent?.componentLinkName) {
                // found under its new link name: loaded from there (after a submit too, to be sent again)
                formVM.zcComponent = ZOHOCreator.currentComponent
                hideReloadLayout()
                runState(100)
            }
            else -> {
                if (completedState == 116) {
                    keepEditedSubFormRow(true)
                }
                reBuildUI()
                if (completedState == 116) {
                    buildSubFormRows()
                } else if (completedState == 118 && formVM.isButtonClickDone) {
                    // the click that waited for the address's coordinates
                    formVM.isButtonClickDone = false
                    doButtonClick(formVM.zcButton, false)
                }
            }
        }
    }

    /** Lays out every field of the loaded form, then its buttons. */
    private fun buildFormUI() {
        val form = formVM.loadedForm ?: return
        val fieldsLayout = fieldsLinearLayout ?: return
        fieldsLayout.removeAllViews()
        val formLayoutType = form.formLayoutType
        for (field in shownFields(form)) {
            val fieldLayout = ZCFieldlLayoutAndroid.getInstance(this, field, formLayoutType)
            fieldsLayout.addView(fieldLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val buttonLayout = LinearLayout(context)
        buttonLayout.orientation = LinearLayout.VERTICAL
        for (button in form.buttons) {
            if (button.isHidden) {
                continue
            }
            if (formVM.bulkSubmission) {
                ZCFormUtil.setBulkSubmitEntryEditSubmitBtn(button)
            }
            buttonLayout.addView(ZCButtonLayout(requireContext(), button, this))
        }
        fieldsLayout.addView(buttonLayout)
        if (formVM.isSubFormEntry && formVM.baseSubFormField?.isAutoSaveEnabled == true) {
            buildSubFormRows()
        }
    }

    /**
     * A subform whose rows run scripts lists its other rows below the row being edited, each with
     * a delete that runs the subform's on-delete-row script before the row goes (116). A row
     * tapped is the one edited from then on; the row edited before stays in the subform.
     */
    private fun buildSubFormRows() {
        val container = containerSubformEntries ?: return
        val field = formVM.baseSubFormField ?: return
        container.removeAllViews()
        for ((index, row) in field.getSubFormEntries().withIndex()) {
            if (index == formVM.subformRecordIndex) {
                continue
            }
            val rowView = layoutInflater.inflate(R.layout.form_subform_entry_row, container, false) as LinearLayout
            rowView.findViewById<ZCCustomTextView>(R.id.recordValuesTextView).text = getFormattedRecordValueSubform(row, rowView)
            rowView.findViewById<View>(R.id.deleteSubformEntryIcon).setOnClickListener {
                if (runningState == -1) {
                    field.subFormEntryPosition = index + 1
                    runState(116)
                }
            }
            rowView.setOnClickListener {
                if (runningState == -1) {
                    formVM.isNewSubFormEntry = false
                    formVM.subformRecordIndex = index
                    formVM.loadSubFormEntry()
                    buildFormUI()
                }
            }
            container.addView(rowView)
        }
    }

    /** After a row was deleted (or its script failed), the row being edited is the current one again. */
    private fun keepEditedSubFormRow(isDeleted: Boolean) {
        val field = formVM.baseSubFormField ?: return
        if (isDeleted && field.subFormEntryPosition <= formVM.subformRecordIndex) {
            formVM.subformRecordIndex -= 1
        }
        field.subFormEntryPosition = formVM.subformRecordIndex + 1
    }

    /** A bulk edit shows and checks only the fields picked for it. */
    private fun shownFields(form: ZCForm): List<ZCField> = if (form.viewForBulkEdit != null) form.bulkEditFields else form.fields

    /**
     * Replaces the layouts of the fields that ask for a rebuild. Text fields keep their view and
     * take the new value, so the keyboard stays on the field being typed in.
     */
    override fun reBuildUI(keyboard: Boolean) {
        val form = formVM.loadedForm ?: return
        isRebuildingUI = true
        for (field in form.fields) {
            if (field.isRebuildRequired) {
                replaceFieldLayout(field)
            }
            if (field.type == ZCFieldType.SECTION) {
                for (sectionField in field.sectionFieldsObject) {
                    if (sectionField.isRebuildRequired) {
                        replaceFieldLayout(sectionField)
                    }
                }
            }
        }
        isRebuildingUI = false
    }

    private fun replaceFieldLayout(field: ZCField) {
        field.isRebuildRequired = false
        val oldLayout = fieldsLinearLayout?.findViewWithTag<View>(field.fieldName) ?: return
        val newLayout = ZCFieldlLayoutAndroid.getInstance(this, field, formVM.loadedForm!!.formLayoutType)
        ZCFieldlLayoutAndroid.removeAndReplaceFieldLayout(oldLayout, newLayout)
        if (field.isUIDelugeExecutionRequired) {
            field.isUIDelugeExecutionRequired = false
            checkAndCallOnUserInput(field)
        }
    }

    /** Runs the field's on-user-input, formula and upload actions in the background. */
    override fun checkAndCallOnUserInput(field: ZCField, isChoiceRemoved: Boolean) {
        isExitFormWithAlert = true
        if (field.type == ZCFieldType.ADDRESS && field.isCaptureGeoCoordinates && field.previousRecordValue?.addressValueChange == true) {
            FieldDelugeTask.executeFieldDeluge(field, 118, formVM, this)
        } else if (field.isHasOnUserInput || field.isHasOnUserInputForFormula || field.isHasZiaField || field.isHasDynamicPickList) {
            FieldDelugeTask.executeFieldDeluge(field, 104, formVM, this)
        }
    }

    /** Starts uploading the field's picked file in the background; the submit waits for it. */
    fun checkAndDoUploadFile(field: ZCField, recordValue: ZCRecordValue) {
        recordValue.isFileSelected = true
        formVM.loadedForm?.let { ZCForm.initiateBackgroundFileUpload(recordValue, it, formVM.bulkSubmission) }
        checkAndCallOnUserInput(field)
    }

    fun startPendingOnUserInput() {
        val field = formVM.changedInputField ?: return
        formVM.changedInputField = null
        checkAndCallOnUserInput(field)
    }

    override fun delugeExectionThreadPoolSize(): Int = FieldDelugeTask.delugeExecutionThreadPool.size

    override fun isbuttonClickDone(): Boolean = formVM.isButtonClickDone

    override fun setButtonClickDone(buttonClickDone: Boolean) {
        formVM.isButtonClickDone = buttonClickDone
    }

    override fun getZCButton(): ZCButton? = formVM.zcButton

    override fun setZCButton(zcButton: ZCButton?) {
        formVM.zcButton = zcButton
    }

    fun setRetainActionLoader(retain: Boolean) {
        formVM.retainActionLoader = retain
    }

    override fun setTempChoices(mTempChoices: MutableList<ZCChoice>) {
        tempChoices = ArrayList(mTempChoices)
    }

    override fun keyboard() {
        val view = activity?.currentFocus
        if (view is ZCCustomEditText) {
            val inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun requestFocusToDummyView() {
        activity?.currentFocus?.clearFocus()
    }

    fun requestFocusToParent() {
        fieldsLinearLayout?.requestFocus()
    }

    override fun showSubmitProgressBar(showSubmitProgressBar: Boolean) {
        val progress = fragmentView?.findViewById<View>(formVM.progressBarId) ?: return
        progress.visibility = if (showSubmitProgressBar) View.VISIBLE else View.GONE
    }

    override fun submitAfterScan() {
        submitAfterScan = false
        val button = formVM.loadedForm?.buttons?.firstOrNull { it.buttonType == com.zoho.creator.framework.model.components.form.ZCButtonType.SUBMIT } ?: return
        doButtonClick(button, false)
    }

    fun setSubmitAfterScan(submitAfterScan: Boolean) {
        this.submitAfterScan = submitAfterScan
    }

    /**
     * Checks the required fields; when one is empty its alert is shown with the message and the
     * form is not sent. Otherwise the button is clicked in the background.
     */
    override fun doButtonClick(button: ZCButton?, formStateless: Boolean) {
        if (button == null) {
            return
        }
        formVM.isButtonClickDone = false
        val errors = mandatoryFieldsCheck()
        if (errors.isNotEmpty()) {
            showSubmitProgressBar(false)
            val first = errors[0]
            val alert = ZCBaseUtil.showAlertDialog(mActivity, first.mandatoryErrorMessage, "")
            val fieldLayout = fieldsLinearLayout?.findViewWithTag<View>(first.mandatoryErrorFeild?.fieldName)
            ZCBaseUtil.getAlertDialogButton(alert, DialogInterface.BUTTON_NEUTRAL)?.setOnClickListener {
                if (fieldLayout != null) {
                    fieldLayout.parent.requestChildFocus(fieldLayout, fieldLayout)
                }
                alert.dismiss()
            }
            return
        }
        // an address typed in gets its coordinates first (118), then the click is made again
        val address = formVM.loadedForm?.let { shownFields(it) }?.firstOrNull {
            it.type == ZCFieldType.ADDRESS && it.isCaptureGeoCoordinates && it.previousRecordValue?.addressValueChange == true
        }
        if (address != null) {
            formVM.changedInputField = address
            formVM.setChangedPrevRecordValue(address.previousRecordValue)
            formVM.setChangedRecordValue(address.recordValue)
            formVM.zcButton = button
            formVM.isButtonClickDone = true
            runState(118)
            return
        }
        if (formVM.isSubFormEntry) {
            // the row stays in its subform field, and goes to the server with the record
            formVM.isNewSubFormEntry = false
            mActivity.setResult(Activity.RESULT_OK)
            mActivity.finish()
            return
        }
        formVM.zcButton = button
        formVM.isShowCrouton = true
        runState(101)
    }

    /**
     * Every required field gets its alert shown or hidden, so alerts from an earlier attempt are
     * cleared; the result keeps field order.
     */
    internal fun mandatoryFieldsCheck(): List<MandatoryErrorFieldAndMessage> {
        val errors = ArrayList<MandatoryErrorFieldAndMessage>()
        val form = formVM.loadedForm ?: return errors
        for (field in shownFields(form)) {
            val fields = if (field.type == ZCFieldType.SECTION) field.sectionFieldsObject else listOf(field)
            for (zcField in fields) {
                val missing = zcField.isRequired && !zcField.isHidden && isValueEmpty(zcField)
                val message = if (missing) mandatoryFieldErrorMessage(zcField) else ""
                if (missing) {
                    errors.add(MandatoryErrorFieldAndMessage(zcField, message))
                }
                setMandatoryAlert(zcField, message, missing)
            }
        }
        return errors
    }

    private fun isValueEmpty(field: ZCField): Boolean {
        val recordValue = field.recordValue ?: return true
        return when {
            field.type == ZCFieldType.SUB_FORM -> field.subFormEntriesSize == 0
            ZCFieldType.isSingleChoiceField(field.type) -> recordValue.choiceValue == null
            ZCFieldType.isMultiChoiceField(field.type) -> recordValue.choiceValues.isEmpty()
            ZCFieldType.isMediaField(field.type) -> recordValue.fileValue == null && recordValue.value.isEmpty() && recordValue.filePath.isEmpty()
            else -> recordValue.value.trim().isEmpty()
        }
    }

    private fun mandatoryFieldErrorMessage(field: ZCField): String {
        return if (ZCFieldType.isSingleChoiceField(field.type)) {
            getString(R.string.form_label_selectvaluefor, field.displayName)
        } else if (ZCFieldType.isMultiChoiceField(field.type)) {
            getString(R.string.form_label_selectatleastonevaluefor, field.displayName)
        } else {
            getString(R.string.form_label_pleaseenteravaluefor, field.displayName)
        }
    }

    private fun setMandatoryAlert(field: ZCField, message: String, show: Boolean) {
        val fieldLayout = fieldsLinearLayout?.findViewWithTag<View>(field.fieldName) ?: return
        val alertView = fieldLayout.findViewById<View>(R.id.mandatoryAlertView) ?: return
        alertView.visibility = if (show) View.VISIBLE else View.GONE
        val alertText = fieldLayout.findViewById<ZCCustomTextView>(R.id.mandatoryAlertTextView)
        if (alertText != null) {
            alertText.visibility = alertView.visibility
            alertText.text = message
        }
        val valueText = fieldLayout.findViewById<ZCCustomEditText>(R.id.fieldValueEditText)
        val background = valueText?.background
        if (background != null) {
            background.mutate()
            if (show) {
                background.setColorFilter(resources.getColor(R.color.form_mandatory_fields_alert_color), PorterDuff.Mode.SRC_ATOP)
            } else {
                background.clearColorFilter()
            }
        }
    }

    /**
     * A refused submit shows the server's message; an accepted one tells the listeners and either
     * closes an edit or loads the form afresh for the next entry.
     */
    private fun onSubmitCompleted(result: ZCActionResult?) {
        if (result == null) {
            return
        }
        if (result.isError) {
            // the submit kept its loader for what follows a success
            ZCBaseUtil.dismissProgressBar(fragmentView?.findViewById(formVM.progressBarId))
            val message = result.mainErrorMessage.ifEmpty { result.status }
            ZCBaseUtil.showAlertDialog(mActivity, message, "")
            return
        }
        isExitFormWithAlert = false
        if (result.openUrlList.isNotEmpty()) {
            openUrlList = ArrayList(result.openUrlList)
        }
        val message = result.actionsSuccessMessage
        if (!message.isNullOrEmpty()) {
            ZCToast.makeText(requireContext(), message, android.widget.Toast.LENGTH_SHORT).show()
        }
        val component = formVM.zcComponent
        if (component != null) {
            for (listener in ZCFormDelegate.formEventListeners) {
                listener.onFormSubmitSuccess(mActivity, component)
            }
        }
        val paymentURL = result.paymentURL
        val form = formVM.loadedForm
        if (!paymentURL.isNullOrEmpty() && form != null) {
            // the record is paid for on its payment page, over the screen that shows the form (its own, a page or the
            // sections screen) below that screen's toolbar; the page loads the form afresh when it closes
            val toolbar = listOf(R.id.toolBar_activity, R.id.toolBarStartScreen, R.id.activityToolBar).firstNotNullOf { mActivity.findViewById<Toolbar>(it) }
            paymentHandling = PaymentHandling(mActivity, this, form.appOwner, form.appLinkName, form.componentLinkName, paymentURL, toolbar).also {
                it.initialize()
                it.show()
            }
            return
        }
        if (formVM.formEntryType == 5) {
            // a record added from a lookup field: the form below makes it the field's value
            mActivity.setResult(Activity.RESULT_OK, Intent().putExtra("RECORD_ID", result.successRecordID.toString()))
            mActivity.finish()
        } else if (formVM.formEntryType == 3 || formVM.formEntryType == 4 || formVM.formEntryType == 6 || formVM.isSubFormEntry) {
            mActivity.setResult(Activity.RESULT_OK)
            mActivity.finish()
        } else {
            reloadForm()
        }
    }

    /** Loads the form afresh, dropping what was typed. */
    fun reloadForm() {
        formVM.loadedForm = null
        fieldsLinearLayout?.removeAllViews()
        runState(100)
    }

    override fun reloadComponent() {
        reloadForm()
    }

    fun hideReloadLayout() {
        fragmentView?.findViewById<View>(formVM.reloadPageId)?.visibility = View.GONE
    }

    override fun getFragmentView(): View = fragmentView!!

    override fun interceptBackPressed(): Boolean {
        if (paymentHandling?.isVisible() == true) {
            paymentHandling!!.onBackPressed()
            return true
        }
        isBackButtonPressed = true
        if (isExitFormWithAlert) {
            val alert = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(mActivity, "",
                getString(R.string.form_message_discardchanges), getString(R.string.ui_label_discard))
            ZCBaseUtil.getAlertDialogButton(alert, DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                alert.dismiss()
                finishCancelled()
            }
        } else {
            finishCancelled()
        }
        return true
    }

    /**
     * Leaves the form without a submit: the screen below hears that the form (or the open-url that
     * opened it) was cancelled, and whether the form failed to load.
     */
    private fun finishCancelled() {
        discardNewSubFormRow()
        mActivity.setResult(Activity.RESULT_CANCELED, Intent().putExtra("isCancelledOpenUrl", true).putExtra("IS_ERROR_OCCURED", isErrorOccured))
        mActivity.finish()
    }

    /**
     * A subform row added when this screen opened is dropped when the screen is left without Done;
     * a row opened for editing gets back the values it had when it opened.
     */
    private fun discardNewSubFormRow() {
        val field = formVM.baseSubFormField
        if (formVM.isNewSubFormEntry && field != null) {
            field.removeSubFormEntry(field.subFormEntryPosition)
        } else if (field != null) {
            field.setSubFormEntry(formVM.subformRecordIndex, formVM.subFormEntryAtOpen!!)
        }
    }

    fun setExitFormWithAlert(exitFormWithAlert: Boolean) {
        isExitFormWithAlert = exitFormWithAlert
    }

    fun setRulesRunning(rulesRunning: Boolean) {
        isRulesRunning = rulesRunning
    }

    fun setBackButtonPressed(backButtonPressed: Boolean) {
        isBackButtonPressed = backButtonPressed
    }

    fun setIgnoreOnSoftKeyBoardHideFocusHandling(ignore: Boolean) {
        ignoreOnSoftKeyBoardHideFocusHandling = ignore
    }

    fun getExtraView(): View? = extraView

    fun setFocusedField(field: ZCField?) {
        focusedField = field
    }

    fun setfocusedFieldLocation(location: Int) {
        focusedFieldLocation = location
    }

    fun clearSuggestions() {
        extraView?.visibility = View.GONE
    }

    fun showSnackbar(view: View?) {
        val anchor = fragmentView ?: return
        snackbar = Snackbar.make(anchor, getString(R.string.form_message_fieldisdisabled), Snackbar.LENGTH_SHORT)
        snackbar!!.show()
    }

    fun dismissSnackbarIfShowing() {
        if (snackbar?.isShown == true) {
            snackbar!!.dismiss()
        }
    }

    /** Values scanned for a scan text field are offered as suggestions; none are kept here yet. */
    fun checkForScannedValuesList(field: ZCField, text: ZCCustomEditText, recValue: ZCRecordValue?, fieldLayout: ZCFieldlLayoutAndroid) {
        clearSuggestions()
    }

    /**
     * Starts scanning the fields that scan when the form (or a subform's new row) opens; an AR
     * field among them is offered its marker scan first, where the device supports AR. False when
     * the form has none.
     */
    private fun startOnLoadInputScanning(): Boolean {
        val fields = formVM.loadedForm?.onLoadInputScanningList.orEmpty().filter { !it.isHidden }
        val arField = fields.firstOrNull { it.type == ZCFieldType.AR_FIELD }
        formVM.onLoadInputScanningList = fields - listOfNotNull(arField)
        formVM.jsonArrayOnLoadInputScan = JSONArray()
        if (arField != null) {
            ARUtil.isDeviceSupportAR(mActivity, FormFragmentArStatusCallback(arField, this))
        } else if (fields.isNotEmpty()) {
            checkAndDoOnLoadInputScanning()
        }
        return fields.isNotEmpty()
    }

    /**
     * Opens the scanner of the next field that scans when the form opens. Once all are scanned the
     * values go into the form with their fields' on-user-input (110); on a subform's new row its
     * on-add-row script runs, with the on-user-input of the field scanned (117).
     */
    fun checkAndDoOnLoadInputScanning() {
        val field = formVM.onLoadInputScanningList.firstOrNull()
        if (field != null) {
            ZCFormUtil.callQRCodeBarCodeScannerActivity(field, mActivity, this)
        } else if (formVM.isNewSubFormEntry) {
            runState(if (formVM.subFormFieldName.isEmpty()) 105 else 117)
        } else if (formVM.jsonArrayOnLoadInputScan.length() > 0) {
            runState(110)
        }
    }

    /** The value scanned for the field that scans when the form opens; null when it was not scanned. */
    private fun onLoadInputScanned(value: String?) {
        val field = formVM.onLoadInputScanningList.first()
        formVM.onLoadInputScanningList = formVM.onLoadInputScanningList.drop(1)
        if (value != null && formVM.isSubFormEntry) {
            field.recordValue?.value = value
            field.isRebuildRequired = true
            formVM.subFormFieldName = field.fieldName
            formVM.userObjects[field.fieldName] = field.recordValue!!
        } else if (value != null) {
            formVM.jsonArrayOnLoadInputScan.put(JSONObject().put("task", "set_value").put("field", field.fieldName).put("value", value))
            field.isUIDelugeExecutionRequired = true
        }
        checkAndDoOnLoadInputScanning()
    }

    override fun onResume() {
        super.onResume()
        readNfcTag()
    }

    /**
     * A tag read while the form is open (FormActivity keeps the tag's intent as its own): its text
     * goes into the field that takes NFC input, with the field's on-user-input (119).
     */
    private fun readNfcTag() {
        val intent = activity?.intent ?: return
        val field = formVM.loadedForm?.fields?.firstOrNull { it.zcUserInput?.isNfcEnabled == true && !it.isHidden }
        if (intent.action != NfcAdapter.ACTION_NDEF_DISCOVERED || field == null) {
            return
        }
        intent.action = null
        val message = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)?.firstOrNull() as? NdefMessage ?: return
        val record = message.records.firstOrNull { it.tnf == NdefRecord.TNF_WELL_KNOWN && it.type.contentEquals(NdefRecord.RTD_TEXT) } ?: return
        // a text record: a status byte holding the length of the language code, the code, the text
        val payload = record.payload
        val start = 1 + (payload[0].toInt() and 0x3F)
        val text = String(payload, start, payload.size - start, Charsets.UTF_8)
        formVM.jsonArrayOnLoadInputScan = JSONArray().put(JSONObject().put("task", "set_value").put("field", field.fieldName).put("value", text))
        field.isUIDelugeExecutionRequired = true
        runState(119)
    }

    fun setUserObject(key: String, value: Any?) {
        if (value == null) {
            formVM.userObjects.remove(key)
        } else {
            formVM.userObjects[key] = value
        }
    }

    fun writeLog(occurredPlace: String, logMessage: String) {
        formVM.writeLog(occurredPlace, logMessage)
    }

    // Intents kept while a permission is asked, started again from onRequestPermissionsResult.
    private fun storePendingIntent(intent: Intent, requestCode: Int) {
        pendingIntent = intent
        pendingRequestCode = requestCode
    }

    fun storeCameraDetails(intent: Intent, requestCode: Int) = storePendingIntent(intent, requestCode)

    fun storeContactIntentDetails(intent: Intent, requestCode: Int) = storePendingIntent(intent, requestCode)

    fun storeGalleryIntentDetails(intent: Intent, requestCode: Int) = storePendingIntent(intent, requestCode)

    fun storeFileUploadPickerIntent(intent: Intent, requestCode: Int) = storePendingIntent(intent, requestCode)

    /** Picks a photo from the gallery for the image field whose record value is given. */
    fun pickImageFromGallery(recordValue: ZCRecordValue?) {
        setUserObject("CAMERA_FIELD", recordValue)
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        storeGalleryIntentDetails(intent, 6)
        if (AppPermissionsUtil.checkAppPermission(mActivity, this, 108, 50, true)) {
            startActivityForResult(intent, 6)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val intent = pendingIntent ?: return
        if (grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }) {
            pendingIntent = null
            startActivityForResult(intent, pendingRequestCode)
        }
    }

    /**
     * A scanned value goes into its field, a photo taken with the camera into its image field (and
     * is uploaded); a subform whose entries were edited is laid out again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (fragmentContainer?.interceptOnActivityResult(requestCode, resultCode, data) == true) {
            return
        }
        val form = formVM.loadedForm ?: return
        if (requestCode == ZCFormUtil.SCANNER_REQUEST_CODE && formVM.onLoadInputScanningList.isNotEmpty()) {
            onLoadInputScanned(if (resultCode == Activity.RESULT_OK) data?.getStringExtra("SCAN_RESULT") else null)
        } else if (requestCode == 28) {
            // back from the screen that a script's open URL opened
            formVM.restoreCurrentComponentAfterOpenUrl()
        } else if (requestCode == ZCFormUtil.SCANNER_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val field = form.getField(data.getStringExtra("FIELD_ID") ?: return) ?: return
            field.recordValue?.value = data.getStringExtra("SCAN_RESULT") ?: ""
            field.isRebuildRequired = true
            reBuildUI()
            checkAndCallOnUserInput(field)
        } else if (requestCode == 24 && resultCode == Activity.RESULT_OK && data != null) {
            val field = form.getField(data.getStringExtra("FIELD_ID") ?: return) ?: return
            val path = data.getStringExtra("CAPTURED_IMAGE_FILE_PATH")?.takeIf { it.isNotEmpty() } ?: return
            val bitmap = ZCFormUtil.decodeBitmapFromFile(path, 600, 600) ?: return
            val orientation = ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
            val recordValue = field.recordValue ?: return
            recordValue.filePath = path
            recordValue.value = ""
            setBitMapToImageField(ZCFormUtil.rotateBitmap(bitmap, orientation), field, false)
            checkAndDoUploadFile(field, recordValue)
        } else if (requestCode == 3) {
            for (field in form.fields) {
                if (field.type == ZCFieldType.SUB_FORM) {
                    field.isRebuildRequired = true
                }
            }
            reBuildUI()
        } else if ((requestCode == 6 && data?.data != null || requestCode == 32) && resultCode == Activity.RESULT_OK) {
            // a picture chosen for an image field, or its crop (32, read from cropedImageFile): loaded into it, and annotated first where the field asks for it
            val recordValue = formVM.userObjects["CAMERA_FIELD"] as? ZCRecordValue ?: return
            GalleryImageLoaderTask(recordValue, requestCode, data?.data, mActivity, this, fieldsLinearLayout).execute()
        } else if (requestCode == 12 && resultCode == Activity.RESULT_OK && data != null) {
            // the annotation screen's picture, with the marks drawn there when there are any, goes into the field and is uploaded
            val recordValue = ZCBaseUtil.getUserObject("CAMERA_FIELD") as? ZCRecordValue ?: return
            recordValue.fileValue = ZCBaseUtil.getUserObject("BITMAPIMAGE")
            val annotated = data.getBooleanExtra("DONE", false)
            setBitMapToImageField((if (annotated) ZCBaseUtil.getUserObject("ANNOTATED_IMAGE") else recordValue.fileValue) as? Bitmap, recordValue.field, annotated)
            recordValue.value = ""
            checkAndDoUploadFile(recordValue.field, recordValue)
        } else if (requestCode == 8 && resultCode == Activity.RESULT_OK && data != null) {
            // a record added from a lookup field's list becomes the field's value, shown as the list shows it
            val recordValue = (ZCBaseUtil.getUserObject("LOOKUP_FIELD") as? ZCField)?.recordValue ?: return
            val recordId = data.getStringExtra("RECORD_ID") ?: return
            val network = ZCBaseUtil.isNetworkAvailable(requireContext())
            viewLifecycleOwner.lifecycleScope.launch {
                val choices = withContext(Dispatchers.IO) { runCatching { recordValue.loadChoices(false, network) }.getOrDefault(emptyList()) }
                recordValue.choiceValue = choices.firstOrNull { it.key == recordId } ?: ZCChoice(recordId, recordId)
                recordValue.value = recordId
                singleSelectChoiceValuesCallBack(recordValue)
            }
        } else if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            // the signature drawn (kept on its record value) shows in its field and is uploaded
            val recordValue = ZCBaseUtil.getUserObject("SIGNATURERECVALUE") as? ZCRecordValue ?: return
            recordValue.value = ""
            showChangedValue(recordValue.field)
            if (recordValue.fileValue != null) {
                checkAndDoUploadFile(recordValue.field, recordValue)
            }
        } else if (requestCode == 15 && resultCode == Activity.RESULT_OK && data?.data != null) {
            // a file picked for a file upload field is read, shown and uploaded
            val recordValue = formVM.userObjects["UPLOADFILE"] as? ZCRecordValue ?: return
            FileUploadTask(data.data!!, recordValue, mActivity, this, fieldsLinearLayout).execute()
        } else if ((requestCode == 30 || requestCode == 31) && resultCode == Activity.RESULT_OK && data?.data != null) {
            // a video recorded or picked is kept as a file, shown in its field and uploaded
            val recordValue = ZCBaseUtil.getUserObject("VIDEO_FIELD_RECORD_VALUE_OBJ") as? ZCRecordValue ?: return
            val path = ZCFormUtil.getPath(requireContext(), data.data!!) ?: return
            recordValue.filePath = path
            recordValue.fileName = File(path).name
            recordValue.value = ""
            showChangedValue(recordValue.field)
            checkAndDoUploadFile(recordValue.field, recordValue)
        } else if (requestCode == 42 && resultCode == Activity.RESULT_OK && data?.data != null) {
            // the number of the contact picked becomes the phone field's value
            val recordValue = ZCBaseUtil.getUserObject("choiceValue") as? ZCRecordValue ?: return
            val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            val number = requireContext().contentResolver.query(phone, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(data.data!!.lastPathSegment), null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: return
            recordValue.value = number
            showChangedValue(recordValue.field)
            checkAndCallOnUserInput(recordValue.field)
        } else if (requestCode == 53 && resultCode == Activity.RESULT_OK && data != null) {
            // the recorder has shown the recording in its field and uploads it; what it was handed is let go
            val fieldName = data.getStringExtra("AUDIO_FIELD_ID") ?: return
            ZCBaseUtil.removeUserObject("AUDIO_FIELD_OBJECT$fieldName")
            ZCBaseUtil.removeUserObject("AUDIO_FIELD_LAYOUT$fieldName")
        } else if (requestCode == 997 && resultCode == Activity.RESULT_OK) {
            // the point chosen on the map becomes the address's coordinates
            val recordValue = ZCBaseUtil.getUserObject("choiceValue") as? ZCRecordValue ?: return
            val latLng = data?.getStringExtra("LAT_LONG")?.split(", ") ?: return
            recordValue.latitude = latLng[0]
            recordValue.longitude = latLng[1]
            showChangedValue(recordValue.field)
            checkAndCallOnUserInput(recordValue.field)
        } else if ((requestCode == 9 || requestCode == 16 || requestCode == 17) && resultCode == Activity.RESULT_OK) {
            // an integration field's choice, made or cleared on its screen, shows in the field
            val recordValue = ZCBaseUtil.getUserObject("choiceValue") as? ZCRecordValue ?: return
            singleSelectChoiceValuesCallBack(recordValue)
        }
    }

    /** Lays the field out again with its record value, as changed on another screen. */
    private fun showChangedValue(field: ZCField) {
        isExitFormWithAlert = true
        field.isRebuildRequired = true
        reBuildUI()
    }

    fun doCrop(uri: Uri, dimension: Int, requestCode: Int) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("outputX", dimension)
        intent.putExtra("outputY", dimension)
        cropedImageFile = java.io.File(requireContext().cacheDir, "crop_" + System.currentTimeMillis() + ".jpg")
        // the crop screen writes into the cache folder through the FileProvider; the clip carries the write grant to the output
        val output = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".provider", cropedImageFile!!)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output)
        intent.clipData = ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, output)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Shows the bitmap in the image field's preview and keeps it on the record value: an annotated
     * one beside the picked image, which stays the field's file value.
     */
    fun setBitMapToImageField(bitmap: Bitmap?, field: ZCField, isAnnotated: Boolean) {
        val recordValue = field.recordValue ?: return
        recordValue.annotatedFileValue = if (isAnnotated) bitmap else null
        if (!isAnnotated) {
            recordValue.fileValue = bitmap
        }
        recordValue.isFileSelected = true
        getCacheKeyForBitmap(field)?.let { key -> if (bitmap != null) addBitmapToCache(key, bitmap) }
        field.isRebuildRequired = true
        reBuildUI()
    }

    fun getCacheKeyForBitmap(field: ZCField): String? {
        val recordValue = field.recordValue ?: return null
        return field.fieldName + "_" + recordValue.filePath
    }

    fun getBitmapFromCache(key: String?): Bitmap? = if (key == null) null else bitmapCache.get(key)

    fun addBitmapToCache(key: String, bitmap: Bitmap) {
        bitmapCache.put(key, bitmap)
    }

    private fun updateChoiceText(recordValue: ZCRecordValue, text: String) {
        val field = recordValue.field
        val fieldLayout = fieldsLinearLayout?.findViewWithTag<View>(field.fieldName) ?: return
        fieldLayout.findViewById<ZCCustomEditText>(R.id.fieldValueEditText)?.setText(text)
    }

    private fun afterChoiceChanged(field: ZCField) {
        if (field.isFieldActionsExists && field.isConditionField && !isRulesRunning) {
            isRulesRunning = true
            field.executeFieldActions()
            reBuildUI()
            isRulesRunning = false
        }
        checkAndCallOnUserInput(field)
    }

    fun singleSelectChoiceValuesCallBack(recordValue: ZCRecordValue) {
        val choice = recordValue.choiceValue
        updateChoiceText(recordValue, if (choice?.key == ZCRecordValue.allowOtherChoiceKey) recordValue.otherChoiceValue ?: "" else choice?.displayValue ?: "")
        afterChoiceChanged(recordValue.field)
    }

    fun multiSelectChoiceValuesCallBack(recordValue: ZCRecordValue) {
        updateChoiceText(recordValue, recordValue.choiceValues.joinToString(", ") { it.displayValue })
        val changed = tempChoices.map { it.key }.toSet() != recordValue.choiceValues.map { it.key }.toSet()
        if (changed) {
            afterChoiceChanged(recordValue.field)
        }
    }

    fun countrySelectedCallBack(recordValue: ZCRecordValue) {
        recordValue.field.isRebuildRequired = true
        reBuildUI()
        checkAndCallOnUserInput(recordValue.field)
    }

    fun prefixSelectedCallBack(recordValue: ZCRecordValue) = countrySelectedCallBack(recordValue)

    fun dialCodeSelectedCallBack(recordValue: ZCRecordValue) = countrySelectedCallBack(recordValue)

    fun setOpenUrlListInComp(openUrlList: List<ZCOpenUrl>) {
        this.openUrlList = openUrlList
    }

    fun storeCurrentComponentForOpenUrl() {
        formVM.storeCurrentComponentForOpenUrl()
    }

    /** An open url of this form, while its payment page shows, closes the page instead. */
    fun checkWhetherOpenURLShouldBlockForPaymentCallback(component: ZCComponent?): Boolean {
        val payment = paymentHandling
        return component != null && payment != null && payment.isVisible() && payment.blockOpenURLForComponent(component)
    }

    companion object {
        /** Videos of the open form waiting for or going through compression. */
        val videoQueue: MutableList<VideoCompressionManager> = ArrayList()

        /** Where the crop screen writes the cropped photo. */
        var cropedImageFile: java.io.File? = null

        fun getFormFragmentToEmbedForm(zcComponent: ZCComponent, tag: ZCHtmlTag?, container: ZCComponentViewContainer?, listener: EmbeddableComponentStateListener?): FormFragment {
            val fragment = FormFragment()
            ZCComponentUtil.configureComponentFragmentToEmbed(fragment, zcComponent, tag, container, listener)
            return fragment
        }

        /** A subform row in the listing: its values as typed or chosen, joined by commas. */
        fun getFormattedRecordValueSubform(subformEntry: ZCRecord, layout: LinearLayout): String {
            return subformEntry.getValues().map { value ->
                if (value.choiceValues.isNotEmpty()) value.choiceValues.joinToString(", ") { it.displayValue } else value.choiceValue?.displayValue ?: value.value
            }.filter { it.isNotEmpty() }.joinToString(", ")
        }

        /** The address in an image field's <img src="..."> value; the value itself when it has none. */
        fun getSrcFromImageTag(imageTag: String): String {
            val match = Regex("<img[^>]*\\ssrc\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE).find(imageTag)
            return match?.groupValues?.get(1) ?: imageTag
        }
    }
}
