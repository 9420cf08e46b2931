/*
 * Holds the state of one form screen and runs its background work. extractIntentData first copies
 * the launching Intent into fields; startCoroutineTask then switches on the numeric state to a
 * load, submit, subform, offline, bulk-submission, open-url or scanning action. Most actions run
 * in viewModelScope through executeAsync, and their Boolean result is posted to
 * loadFormActionEvent for the fragment to observe. The action functions receive this instance and
 * read and write its public fields, so those fields are how fragment, view model and actions share
 * data. Offline editing rebuilds field values and hidden or disabled flags from the local record
 * database, and open-url navigation saves the global component, view and theme color so they can
 * be put back later.
 */
package com.zoho.creator.ui.form.model

import android.app.Application
import android.content.Intent
import android.location.Location
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.OpenUrlValueHolder
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.asyncProperties
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.viewmodel.BaseViewModel
import com.zoho.creator.ui.form.FormFragment
import com.zoho.creator.ui.form.VideoCompressionManager
import com.zoho.creator.ui.form.logs.LogMessage
import com.zoho.creator.ui.form.logs.LogsUtil
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Every executeAsync call gets applicationInstance as its Application. Fields with a private
 * setter change only inside this class, mostly in extractIntentData. The plain var fields are set
 * freely by the fragment and by the action functions that receive this instance.
 */
class FormViewModel(internal val applicationInstance: Application) : BaseViewModel(applicationInstance) {
    var calSelectedStartDate: String? = null
        private set
    var calSelectedEndDate: String? = null
        private set
    var calGroupedFieldParams: MutableList<BasicNameValuePair>? = null
        private set
    var queryString: String? = null
    /**
     * Defaults to 1. extractIntentData overwrites it from FORM_ENTRY_TYPE on every call, and
     * loadForm writes it to the log.
     */
    var formEntryType = 1
    var isUnsyncedEntries = false
        private set
    var bulkSubmitEntriesUnsyned = false
        private set
    /**
     * Chooses which branch startCoroutineTask runs. It starts at 100, which loads the form;
     * extractIntentData sets it to 334 for a bulk-submission record edit, and retryFormLoad sets
     * it back to 100. A value that no branch handles starts nothing.
     */
    var state = 100
    val userObjects = HashMap<String, Any>()
    var isOpenedAsPopup: Boolean = false
        private set
    var isFeedbackForm: Boolean = false
        private set
    var isShowCrouton: Boolean = false
    var onLoadInputScanningList: List<ZCField> = ArrayList()
    var subFormOnLoadInputScanningList: List<ZCField>? = ArrayList()
    var jsonArrayOnLoadInputScan = JSONArray()
    var subFormFieldName = ""
    var baseSubFormField: ZCField? = null
    var isRelatedViewAddRecord: Boolean = false
        private set
    var intent_isFailedEntry: Boolean = false
        private set
    var filesDirectoryFilePath = ""
    var exitFromForm: Boolean = false
    /**
     * Copied into AsyncProperties as networkErrorId by the single-argument startCoroutineTask, so
     * it must be set before that call. It stays 0 until set.
     */
    var reloadPageId = 0
    var isVideoCompressionRunning: Boolean = false
    var isFormContainsVideoField: Boolean = false
    val videoQueue: MutableList<VideoCompressionManager> = ArrayList()
    var isOfflineEntryEdit: Boolean = false
        private set
    /**
     * Copied into AsyncProperties as progressbarId each time the single-argument
     * startCoroutineTask builds properties. It stays 0 until set.
     */
    var progressBarId = 0

    var zc_nexturl_after_update = ""
        private set
    /**
     * Holds "-1" until the RECORDLINKID extra is present. It also falls back to "-1" when that
     * extra holds no string.
     */
    internal var recordID_fromIntent = "-1"
    var intent_zc_form_type = 1
        private set
    /**
     * Read from the same RECORDLINKID extra as recordID_fromIntent, but it falls back to "0" where
     * that one falls back to "-1".
     */
    var offlineRecordID_fromIntent = "0"
        private set
    var isSubFormEntry: Boolean = false
        private set
    /** The subform row this screen edits, counted from 0; -1 for a row added when it opens. */
    var subformRecordIndex = -1
    /** The row was added when this screen opened, and is dropped again when it is left unsaved. */
    var isNewSubFormEntry = false
    /** The row as it was when this screen opened it, put back when the screen is left unsaved. */
    var subFormEntryAtOpen: ZCRecord? = null

    var intent_isBulkSubmission = false
        private set
    /**
     * Becomes true only when the BULK_SUBMISSION extra is true, and nothing in this class sets it
     * back to false. intent_isBulkSubmission, by contrast, copies whatever that extra holds.
     */
    var bulkSubmission = false
        private set
    var openurl_edit_record_id = "-1"
    var openurleditRecord = false
    /**
     * Saved by storeCurrentComponentForOpenUrl and written back to the current application by
     * restoreCurrentComponentAfterOpenUrl.
     */
    private var themeColorBeforeOpenUrl: Int = 0
    var openUrlOtherAppRequestCode: Int = -1
        private set

    var isButtonClickDone = false
    var isRulesRunning = false

    var logUtil: LogsUtil? = null
    /**
     * constructFormForOfflineEdit dereferences this without a null check, so a form must be loaded
     * before that call.
     */
    var loadedForm: ZCForm? = null
    var zcComponent: ZCComponent? = null
    var zohoUser: ZOHOUser? = null
        private set
    var zcSections: List<ZCSection>? = null
    var zcButton: ZCButton? = null
    var isZCComponentObtained: Boolean = false
    var changedInputField: ZCField? = null

    //values which are required while updating the field rules.
    private var changedPrevRecordValue: ZCRecordValue? = null
    private var changedRecordValue: ZCRecordValue? = null

    /**
     * A non-null value is what lets restoreCurrentComponentAfterOpenUrl act. It is never cleared
     * here, so a later restore puts back the same snapshot again.
     */
    var zcComponentBeforeOpenUrl: ZCComponent? = null
        private set
    private var zcCurrentViewBeforeOpenUrl: ZCReport? = null
    var openUrlValueHolder: OpenUrlValueHolder? = null
    var onLoadDelugeExectionFields: List<ZCField>? = null
    var response: ZCActionResult? = null
    var isAccessedComponent = false
        private set
    /**
     * Receives the result of each action that runs through executeAsync. postValue is used so the
     * result can be published from any thread, and observers see only the latest value.
     */
    val loadFormActionEvent = MutableLiveData<Boolean>()

    /**
     * The values set here stand in for the field's own previous and current record values when
     * setGeoCoordinates handles a subform field. Set them before that call.
     */
    fun setChangedPrevRecordValue(changedPrevRecordValue: ZCRecordValue?) {
        this.changedPrevRecordValue = changedPrevRecordValue
    }

    fun setChangedRecordValue(changedRecordValue: ZCRecordValue?) {
        this.changedRecordValue = changedRecordValue
    }

    /**
     * Copies the launching Intent into this view model. Call it before startCoroutineTask, because
     * the state and the flags set here choose and steer the action that runs. Extras guarded by
     * hasExtra leave the field unchanged when they are absent. Extras read without a guard, such
     * as FORM_ENTRY_TYPE, isSubFormEntry and subformRecordIndex, are reset to their fallback on
     * every call.
     */
    fun extractIntentData(intent: Intent, isRestoredState: Boolean) {
        zohoUser = intent.getParcelableExtra("ZOHOUSER")
        formEntryType = intent.getIntExtra("FORM_ENTRY_TYPE", 1)
        // On a restored state the value already held in the view model is kept instead of being
        // read again from the Intent.
        if (!isRestoredState) {
            isAccessedComponent = intent.getBooleanExtra("isAccessedComponent", false)
        }
        // An explicit zc_NextUrl extra wins, and a null value in it becomes "". Without the extra,
        // the current component's formZCNextUrl is used. If neither exists, the field keeps its
        // previous value.
        if (intent.hasExtra("zc_NextUrl")) {
            zc_nexturl_after_update = intent.getStringExtra("zc_NextUrl") ?: ""
        } else if (ZOHOCreator.currentComponent != null) {
            zc_nexturl_after_update = ZOHOCreator.currentComponent!!.formZCNextUrl ?: ""
        }
        if (intent.hasExtra("ISFAILEDENTRY")) {
            intent_isFailedEntry = intent.getBooleanExtra("ISFAILEDENTRY", false)
        }
        if (intent.hasExtra("BULK_SUBMISSION")) {
            intent_isBulkSubmission = intent.getBooleanExtra("BULK_SUBMISSION", false)
        }
        if (intent.hasExtra("recordposition")) {
            intent.extras!!.getInt("recordposition")
            intent.getIntExtra("recordposition", -1)
        }
        if (intent.hasExtra("RECORDLINKID")) {
            recordID_fromIntent = intent.extras!!.getString("RECORDLINKID", "-1")
            offlineRecordID_fromIntent = intent.extras!!.getString("RECORDLINKID", "0")
        }
        if (intent.hasExtra("VIEW_LINK_NAME")) {
            intent.getStringExtra("VIEW_LINK_NAME")
        }
        if (intent.hasExtra("FORM_LINK_NAME")) {
            intent.getStringExtra("FORM_LINK_NAME")
        }
        if (intent.hasExtra("ZC_FORM_TYPE")) {
            intent_zc_form_type = intent.getIntExtra("ZC_FORM_TYPE", 1)
        }
        if (intent.hasExtra("openAsPopup")) {
            isOpenedAsPopup = intent.getBooleanExtra("openAsPopup", false)
        }
        intent.getBooleanExtra("ISFROMHTMLVIEW", false)
        if (intent.hasExtra("ISFROMSECTION")) {
            intent.extras!!.getBoolean("ISFROMSECTION", false)
        }
        isOfflineEntryEdit = intent.getBooleanExtra("OFFLINE_ENTRY_EDIT", false)
        isUnsyncedEntries = intent.getBooleanExtra("UNSYNCED_ENTRIES", false)
        // This can only switch the global offline-record-edit flag on; nothing here switches it
        // off.
        if (intent.hasExtra("IS_OFFLINE_ENTRIES_UNSYNCED")) {
            if (intent.extras!!.getBoolean("IS_OFFLINE_ENTRIES_UNSYNCED", false)) {
                ZCBaseUtil.setinOfflineRecordEdit(true)
            }
        }
        // Bulk submission turns on bulkSubmission and reads its unsynced flag. When
        // BULK_SUBMISSION_RECORD_EDIT is also true, state becomes 334, which makes
        // startCoroutineTask run bulkSubmissionRecordEditAction instead of a normal load.
        if (intent.hasExtra("BULK_SUBMISSION")) {
            if (intent.extras!!.getBoolean("BULK_SUBMISSION", false)) {
                bulkSubmission = true
                bulkSubmitEntriesUnsyned = intent.getBooleanExtra("BULK_SUBMIT_ENTRIES_UNSYNCED", false)
                if (intent.getBooleanExtra("BULK_SUBMISSION_RECORD_EDIT", false)) {
                    state = 334
                }
            }
        }
        calSelectedStartDate = intent.getStringExtra("CAL_SELECTED_STARTDATE")
        calSelectedEndDate = intent.getStringExtra("CAL_SELECTED_ENDDATE")
        val calGroupedFieldLinkNames = intent.getStringArrayExtra("CAL_GROUPED_FIELD_LINK_NAMES")
        val calGroupedFieldValues = intent.getStringArrayExtra("CAL_GROUPED_FIELD_VALUES")
        // Pairs are built only when both arrays are present and have the same length, matched by
        // index. For example, names [a, b] with values [1, 2] give a=1 and b=2. If the check
        // fails, calGroupedFieldParams keeps whatever it held before.
        if (calGroupedFieldLinkNames != null && calGroupedFieldValues != null && calGroupedFieldLinkNames.size == calGroupedFieldValues.size) {
            calGroupedFieldParams = ArrayList()
            for (i in calGroupedFieldLinkNames.indices) {
                calGroupedFieldParams!!.add(BasicNameValuePair(calGroupedFieldLinkNames[i], calGroupedFieldValues[i]))
            }
        }
        intent.getStringExtra("START_DATE_FIELD")
        intent.getStringExtra("END_DATE_FIELD")
        isSubFormEntry = intent.getBooleanExtra("isSubFormEntry", false)
        // The fallback -1 matches this field's default.
        subformRecordIndex = intent.getIntExtra("subformRecordIndex", -1)
        isRelatedViewAddRecord = intent.getBooleanExtra("RELATED_VIEW_ADD_RECORD", false)
    }

    /**
     * Refetches the section list into ZOHOCreator.currentSectionList, but only when
     * isAccessedComponent is set and a current application exists. The call suspends for the
     * fetch, and a ZCException from getSectionList propagates to the caller.
     */
    @Throws(ZCException::class)
    suspend fun checkIsAccessedComponent() {
        if (isAccessedComponent) {
            val currentApplication = ZOHOCreator.currentApplication
            if (currentApplication != null) {
                ZOHOCreator.currentSectionList = ZOHOCreator.getSectionList(currentApplication, false)
            }
        }
    }

    /**
     * Read by submitForm. When true, the next submit starts without showing its loader and the
     * flag is cleared, so it affects one submit only.
     */
    var retainActionLoader = false

    /**
     * Builds AsyncProperties from this view model's ids and crouton flag and sets the fragment as
     * the completion listener, then dispatches through the two-argument overload.
     */
    fun startCoroutineTask(fragmentContext: FormFragment) {
        var retryFun: (() -> Unit)? = null
        // Only a form load gets a retry callback. For every other state, retryFun stays null.
        if (state == 100){
            retryFun = { retryFormLoad(fragmentContext) }
        }
        startCoroutineTask(asyncProperties(fragmentContext) {
            this.progressbarId = this@FormViewModel.progressBarId
            this.networkErrorId = this@FormViewModel.reloadPageId
            this.isShowCrouton = this@FormViewModel.isShowCrouton
            this.retryFun = retryFun
            this.taskCompleteListener = fragmentContext
        }, fragmentContext)
    }

    /**
     * Runs the action for the current state. Each branch logs its name first; apart from loadForm
     * and submitForm, every action launches in viewModelScope.
     */
    fun startCoroutineTask(asyncProperties: AsyncProperties, fragmentContext: FormFragment) {
        when (state) {
            100 -> loadForm(asyncProperties, fragmentContext)
            101 -> submitForm(asyncProperties, fragmentContext)
            // The subform add-row action is launched directly rather than through executeAsync, so
            // this branch posts nothing to loadFormActionEvent. Its loader type and text are set
            // before the launch so the action receives them.
            105 -> {
                writeLog("FormViewModel.SUBFORM_ONADD_ROW", "SubFormOnAddRow action")
                asyncProperties.loaderType = 999
                asyncProperties.loaderText = ZCBaseUtil.getLoaderText()
                viewModelScope.launch {
                    subFormAddRowAction(fragmentContext, asyncProperties, this@FormViewModel)
                }
            }
            334 -> {
                writeLog("FormViewModel.BULK_SUBMISSION_RECORD_EDIT", "")
                viewModelScope.launch {
                    val actionEvent = executeAsync(applicationInstance,asyncProperties, function = bulkSubmissionRecordEditAction(this@FormViewModel))
                    postValueActionEvent(actionEvent)
                }
            }
            400 -> {
                writeLog("FormViewModel.DELETE_BULK_SUBMIT_ENTRY", "")
                viewModelScope.launch {

                    val actionEvent = executeAsync(applicationInstance,asyncProperties, function = deleteBulkSubmitEntryAction())
                    postValueActionEvent(actionEvent)
                }
            }
            4003 -> {
                writeLog("FormViewModel.OPEN_URL_SECTION_FETCH", "")
                viewModelScope.launch {
                    val actionEvent = executeAsync(applicationInstance,asyncProperties, function = openUrlSectionAction(this@FormViewModel))
                    postValueActionEvent(actionEvent)
                }
            }
            112 -> {
                writeLog("FormViewModel.LOAD_FORM_FOR_UNSYNCED_RECORD", "")
                loadFormForUnSyncedRecords(asyncProperties)
            }
            113 -> {
                writeLog("FormViewModel.LOAD_FORM_FOR_OFFLINE_RECORD_EDIT", "")
                loadFormForOfflineRecordEdit(asyncProperties)
            }
            108 -> {
                writeLog("FormViewModel.LINK_NAME_ERROR", "")
                viewModelScope.launch {
                    val actionEvent = executeAsync(applicationInstance,asyncProperties, function = linkNameErrorAction(this@FormViewModel))
                    postValueActionEvent(actionEvent)
                }
            }
            109 -> {
                writeLog("FormViewModel.APP_LINK_NAME_ERROR", "")
                viewModelScope.launch {
                    val actionEvent = executeAsync(applicationInstance,asyncProperties, function = appLinkNameErrorAction(this@FormViewModel))
                    postValueActionEvent(actionEvent)
                }
            }
            116 -> {
                writeLog("FormViewModel.SUBFORM_ON_DELETE_ROW_NEW", "SubFormOnDeleteRow action")
                viewModelScope.launch {

                    val actionEvent = executeAsync(applicationInstance,asyncProperties, function = subFormOnDeleteRowAction(this@FormViewModel))
                    postValueActionEvent(actionEvent)
                }
            }
            117 -> {
                writeLog("FormViewModel.SUBFORM_ONADD_ROW_AND_ON_USER_INPUT", "SubFormOnAddRow OnnUserInput action")
                subFormOnAddRowAndOnUserInput(asyncProperties)
            }
            118 -> {
                writeLog("FormViewModel.ADDRESS_COORDINATES", "GeoCordinate fetch")
                viewModelScope.launch {

                    val actionEvent = executeAsync(applicationInstance,asyncProperties, function = addressCoordinatesAction(this@FormViewModel))
                    postValueActionEvent(actionEvent)
                }
            }
            // States 110 and 119 share the same scanning action.
            110,
            119 -> {
                writeLog("FormViewModel.ONUSER_INPUT_FOR_ONLOAD_INPUT_SCANNING, NFC_SCANNING_AFTER_FORM_LOAD", "after scan parseAndCallFormEvents")
                viewModelScope.launch {
                    val actionEvent = executeAsync(applicationInstance,asyncProperties, function = nfcScanningAction(this@FormViewModel))
                    postValueActionEvent(actionEvent)
                }
            }
        }
    }

    /**
     * A null result is logged and posted as false, so observers always receive a Boolean.
     */
    fun postValueActionEvent(actionEvent: Boolean?) {
        if (actionEvent != null)
        loadFormActionEvent.postValue(actionEvent)
        else{
            writeLog("FormViewModel.postValueActionEvent","isActionCompleted null or false")
            loadFormActionEvent.postValue(false)
        }
    }

    /**
     * Hides the reload layout, returns to the form-load state with the crouton off, and starts
     * again. Calling startCoroutineTask installs this method as the retry callback once more, so
     * the user can retry repeatedly.
     */
    fun retryFormLoad(fragmentContext: FormFragment) {
        fragmentContext.hideReloadLayout()
        state = 100
        isShowCrouton = false
        ZCBaseUtil.setLoaderType(998)
        startCoroutineTask(fragmentContext)
    }

    fun loadForm(asyncProperties: AsyncProperties, fragmentContext: FormFragment) {
        writeLog("FormViewModel.LoadForm", "FormEntry type: $formEntryType")
        viewModelScope.launch {
            val actionEvent = executeAsync(applicationInstance,asyncProperties,function = loadFormAction(this@FormViewModel))
            postValueActionEvent(actionEvent)
        }
    }

    /**
     * dismissLoading is set to false on every submit, while showLoading is cleared only when
     * retainActionLoader was set. submitFormAction receives these properties and is launched
     * directly, so nothing is posted to loadFormActionEvent from here.
     */
    fun submitForm(asyncProperties: AsyncProperties, fragmentContext: FormFragment) {
        writeLog("FormViewModel.submitForm", "submit action")

        if (retainActionLoader) {
            retainActionLoader = false
            asyncProperties.showLoading = false
        }
        asyncProperties.dismissLoading = false
        asyncProperties.loaderType = 997
        asyncProperties.loaderText = ZCBaseUtil.getLoaderText()
        viewModelScope.launch {
            submitFormAction(fragmentContext, asyncProperties, this@FormViewModel)
        }
    }

    /**
     * Used for state 117. It runs subFormOnAddRowAction through executeAsync and posts the result.
     */
    fun subFormOnAddRowAndOnUserInput(asyncProperties: AsyncProperties) {
        viewModelScope.launch {
            val actionEvent = executeAsync(applicationInstance,asyncProperties, function = subFormOnAddRowAction(this@FormViewModel))
            postValueActionEvent(actionEvent)
        }
    }

    /**
     * Fills in latitude and longitude for an address field that captures geo coordinates, but only
     * when the previous value is flagged as changed. It geocodes the display value of the previous
     * record value and splits the result on ", ". For example, "12.5, 77.25" sets latitude "12.5"
     * and longitude "77.25", while an empty result clears both. Both change flags are then
     * cleared, so the lookup runs again only after another change.
     */
    fun setGeoCoordinates(field: ZCField?) {
        var zcRecordValue: ZCRecordValue? = null
        var zcPrevRecordValue: ZCRecordValue? = null
        if (field != null && field.type == ZCFieldType.ADDRESS && field.isCaptureGeoCoordinates) {
            zcPrevRecordValue = field.previousRecordValue
            zcRecordValue = field.recordValue
            // A subform field uses the values passed to setChangedPrevRecordValue and
            // setChangedRecordValue instead of its own. If either is null, nothing is updated.
            if (field.isSubformField) {
                zcPrevRecordValue = changedPrevRecordValue
                zcRecordValue = changedRecordValue
            }

            if (zcRecordValue != null && zcPrevRecordValue != null && zcPrevRecordValue.addressValueChange) {
                val latLang =
                    ZCBaseUtil.getLatLongFromGeocoder(zcPrevRecordValue.getDisplayValue())
                // The field is marked for rebuild whenever it allows location adjustment, whether
                // or not the lookup returned coordinates.
                if(field.isAdjustLocation){
                    field.setRebuildRequired(true)
                }
                if (latLang.isNotEmpty()) {
                    val ll: Array<String> = latLang.split(", ").toTypedArray()
                    zcRecordValue.setLatitude(ll[0])
                    zcRecordValue.setLongitude(ll[1])
                } else {
                    zcRecordValue.setLatitude("")
                    zcRecordValue.setLongitude("")
                }
                zcPrevRecordValue.setAddressValueChange(false)
                zcRecordValue.setAddressValueChange(false)
            }
        }
    }

    /**
     * Used for state 113. It runs offlineRecordEditAction through executeAsync and posts the
     * result.
     */
    fun loadFormForOfflineRecordEdit(properties: AsyncProperties) {
        viewModelScope.launch {
            val actionEvent = executeAsync(applicationInstance,properties, function = offlineRecordEditAction(this@FormViewModel))
            postValueActionEvent(actionEvent)
        }
    }

    /**
     * Fills loadedForm's fields from an offline record. It needs loadedForm,
     * ZOHOCreator.currentForm and recordDBHelper to be non-null. Each form field is matched to the
     * first record value with the same fieldName; that value is rebound to the field and becomes
     * the field's recordValue. Fields with no matching value keep their old recordValue.
     */
    internal fun  constructFormForOfflineEdit(collectFailedUploads: Boolean, recordObj: ZCRecord) {
        val recordValues = recordObj.values
        val mainFieldsList = loadedForm!!.fields
        val db = ZOHOCreator.recordDBHelper
        val currentForm = ZOHOCreator.currentForm
        // The stored geo location is read only when loadedForm has the same app owner, app link
        // name and component link name as the current form. The table name is built as
        // zc_app_owner_component, for example "zc_app_owner_form".
        if (loadedForm!!.appOwner == currentForm!!.appOwner && loadedForm!!.appLinkName ==
                currentForm.appLinkName && loadedForm!!.componentLinkName == currentForm.componentLinkName
        ) {
            val mainFormTableName =
                "zc_" + loadedForm!!.appLinkName + "_" + loadedForm!!.appOwner + "_" + loadedForm!!.componentLinkName
            val geoLocationStr = db!!.readValueFromTableBasedOnColumnValue(
                "[$mainFormTableName]",
                "REC_ID", recordObj.recordId,
                "ZC_GEO_LOCATION"
            )
            // The stored string is "lat,lng", split on the comma. For example, "12.5,77.25" gives
            // latitude 12.5 and longitude 77.25.
            if (geoLocationStr != null && !geoLocationStr.isEmpty()) {
                val coordinate = geoLocationStr.split(",").toTypedArray()
                val location = Location("")
                location.latitude = coordinate[0].toDouble()
                location.longitude = coordinate[1].toDouble()
                loadedForm!!.geoLocation = location
            }
        }
        // Hidden and disabled flags for the main fields are applied before any values are matched.
        setFieldPropertiesForOfflineEdit(
            ZOHOCreator.currentForm,
            false,
            ZOHOCreator.currentForm,
            recordObj.recordId,
            mainFieldsList
        )
        var i = 0
        val mainFieldsListSize = mainFieldsList.size
        while (i < mainFieldsListSize) {
            val mainFields = mainFieldsList[i]
            var j = 0
            val dataSize = recordValues.size
            while (j < dataSize) {
                val zcFieldValue: ZCRecordValue = recordValues.get(j)
                if (mainFields.fieldName == zcFieldValue.field.fieldName) {
                    zcFieldValue.field = mainFields
                    // When failed uploads are being collected, a media value that still holds a
                    // selected file is added to the form's failed file upload list.
                    if (collectFailedUploads && ZCFieldType.isMediaField(
                            mainFields.type
                        ) && zcFieldValue.isFileSelected
                    ) {
                        loadedForm!!.addToFailedFileuploadFields(zcFieldValue)
                    }
                    //Update recordValue to subform fields if available
                    if (mainFields.type == ZCFieldType.SUB_FORM) {
                        // The subform value is a comma-separated list of record ids. For each id,
                        // a row is read from the table named
                        // zc_app_owner_component_subformcomponent. One ZCRecord with id "-1",
                        // holding a value for every subform field, is then added as a subform
                        // entry.
                        val value = zcFieldValue.value
                        if (value != null && !value.isEmpty()) {
                            val formRecordIdArray = value.split(",").toTypedArray()
                            if (formRecordIdArray.size > 0) {
                                val form = mainFields.subForm
                                for (recordId in formRecordIdArray) {
                                    val subFormTableName =
                                        "zc_" + ZOHOCreator.currentForm!!.appLinkName + "_" + ZOHOCreator.currentForm!!.appOwner + "_" + ZOHOCreator.currentForm!!.componentLinkName + "_" + form!!.componentLinkName
                                    val subNameValueHashMap = db!!.readValueFromTableWithRecId(subFormTableName, recordId)
                                    val subRecordValues: MutableList<ZCRecordValue> = ArrayList()
                                    val subFormFieldsList = form.fields
                                    setFieldPropertiesForOfflineEdit(
                                        form,
                                        true,
                                        ZOHOCreator.currentForm,
                                        recordId,
                                        subFormFieldsList
                                    )
                                    for (subFields in subFormFieldsList) {
                                        var `val` =
                                            subNameValueHashMap[subFields.fieldName]
                                        // A column missing from the stored row becomes "" before
                                        // it is converted to a record value.
                                        if (`val` == null) {
                                            `val` = ""
                                        }
                                        val subFormfieldValue =
                                            ZCOfflineUtil.getRecordValueForOfflineValue(
                                                `val`, form,
                                                subFields
                                            )
                                        // Choices are copied from the subform field's current
                                        // recordValue, which must be non-null for choice fields.
                                        if (ZCFieldType.isChoiceField(subFields.type)) {
                                            subFormfieldValue.addChoices(subFields.recordValue!!.choices)
                                        }
                                        if (collectFailedUploads && ZCFieldType.isMediaField(
                                                subFields.type
                                            ) && subFormfieldValue.isFileSelected
                                        ) {
                                            loadedForm!!.addToFailedFileuploadFields(subFormfieldValue)

                                        }
                                        subRecordValues.add(subFormfieldValue)
                                        // A lookup field inside the subform gets the subform as
                                        // its base form, and the subform records the main field as
                                        // its base subform field.
                                        if (subFields.isLookup) {
                                            form.baseSubFormField = mainFields
                                            subFormfieldValue.getField().setBaseForm(form)
                                            subFields.setBaseForm(form)
                                        }
                                    }
                                    val subForm =
                                        ZCRecord("-1", subRecordValues)
                                    mainFields.addSubFormEntry(subForm)
                                }
                            }
                        }
                    }
                    // For choice fields, the choices, the last-reached flag and the
                    // allow-other-choice setting are copied from the field's existing recordValue.
                    // This must happen before that recordValue is replaced below. External and
                    // lookup fields also have their lookup-loading flag reset to not started.
                    if (ZCFieldType.isChoiceField(mainFields.type)) {
                        zcFieldValue.addChoices(mainFields.recordValue!!.choices)
                        zcFieldValue.setLastReachedForChoices(mainFields.recordValue!!.isLastReachedForChoices)
                        zcFieldValue.isAllowotherchoice =
                            mainFields.recordValue!!.isAllowotherchoice
                        if (mainFields.type == ZCFieldType.EXTERNAL_FIELD || mainFields.isLookup) {
                            zcFieldValue.setLookupLoadingStarted(false)
                        }
                    }
                    if (mainFields.isLookup) {
                        zcFieldValue.getField().setBaseForm(loadedForm)
                        mainFields.setBaseForm(loadedForm)
                    }
                    // The break stops the search after the first match, so a duplicate field name
                    // in the record values is ignored.
                    mainFields.recordValue = zcFieldValue
                    break
                }
                j++
            }
            i++
        }
    }

    /**
     * Clears the hidden flag on every non-section field and the disabled flag on every field. It
     * then applies two comma-separated lists of field names read from the record database: "a,b"
     * hides, or disables, the fields named a and b. Names that match no field are ignored.
     */
    private fun setFieldPropertiesForOfflineEdit(
        record: ZCForm?,
        isSubForm: Boolean,
        currentForm: ZCForm?,
        recordId: String,
        dataList: List<ZCField>
    ) {
        val db = ZOHOCreator.recordDBHelper

        val formHiddenFieldList =
            db!!.getFormHiddenFieldsInRecord(record!!, isSubForm, currentForm, recordId)
        val formDisabledFieldList =
            db.getFormDisabledFieldsInRecord(record, isSubForm, currentForm, recordId)

        // The flag is false only for an empty list. Combined with the null check before each apply
        // step, both a null list and an empty list leave every field unhidden or enabled after the
        // reset.
        val isHiddenFlds = !(formHiddenFieldList != null && formHiddenFieldList!!.isEmpty())

        val isDisabledFlds =
            !(formDisabledFieldList != null && formDisabledFieldList!!.isEmpty())

        val fieldListSize = dataList.size

        for (i in 0 until fieldListSize) {
            // Section fields keep whatever hidden state they already had.
            if (dataList[i].type != ZCFieldType.SECTION) {
                dataList[i].setHidden(false)
            }
            dataList[i].setDisabled(false)
        }
        if (isHiddenFlds && formHiddenFieldList != null) {
            val fieldArray = formHiddenFieldList!!.split(",").toTypedArray()
            for (field in fieldArray) {
                for (dataField in dataList) {
                    if (dataField.getFieldName() == field) {
                        dataField.setHidden(true)
                        break
                    }
                }
            }
        }

        if (isDisabledFlds && formDisabledFieldList != null) {
            val fieldArray = formDisabledFieldList!!.split(",").toTypedArray()
            for (field in fieldArray) {
                for (dataField in dataList) {
                    if (dataField.getFieldName() == field) {
                        dataField.setDisabled(true)
                        break
                    }
                }
            }
        }
    }


    /**
     * Used for state 112. It runs unSyncedRecordsAction through executeAsync and posts the result.
     */
    fun loadFormForUnSyncedRecords(properties: AsyncProperties) {
        viewModelScope.launch {
            val actionEvent = executeAsync(applicationInstance,properties, function = unSyncedRecordsAction(this@FormViewModel))
            postValueActionEvent(actionEvent)
        }
    }

    /**
     * Takes a snapshot only when a current application exists. Otherwise any earlier snapshot
     * stays in place.
     */
    fun storeCurrentComponentForOpenUrl() {
        val zohoCreatorApplication = ZOHOCreator.currentApplication
        if (zohoCreatorApplication != null) {
            zcComponentBeforeOpenUrl = zcComponent
            zcCurrentViewBeforeOpenUrl = ZOHOCreator.currentView
            themeColorBeforeOpenUrl = zohoCreatorApplication.themeColor
        }
    }

    /**
     * Acts only after a snapshot was stored, and then needs ZOHOCreator.currentApplication to be
     * non-null. The saved view is put back only if one was saved, so a null view at snapshot time
     * leaves the current view unchanged.
     */
    fun restoreCurrentComponentAfterOpenUrl() {
        if (zcComponentBeforeOpenUrl != null) {
            ZOHOCreator.currentComponent = zcComponentBeforeOpenUrl!!

            ZOHOCreator.currentApplication!!.themeColor = themeColorBeforeOpenUrl
            if (zcCurrentViewBeforeOpenUrl != null) {
                ZOHOCreator.currentView = zcCurrentViewBeforeOpenUrl!!
            }
        }
    }

    fun setOnUserInputRunning(isRulesRunning: Boolean) {
    }

    /**
     * Does nothing while logUtil is null.
     */
    fun writeLog(occurredPlace: String, logMessage: String) {
        logUtil?.writeLogMessage(LogMessage(occurredPlace, logMessage))
    }
}
