/*
 * ReportActionHandler turns report actions into screens, dialogs or async work for one report. It
 * handles report-level actions, record-level and bulk actions, and UI-only actions such as image
 * loading, URL opening and previews. Every ZCAction entry point first lets the optional
 * clientInterceptor claim the action, then switches on its type. Screen launches go through
 * startActivityCompact, which writes the report into the ZOHOCreator globals before starting the
 * activity. Confirmed work is handed to clientUIHelper.executeReportActionAsync. When that work
 * completes, the caller is expected to call handleReportLevelActionResult or
 * handleReportActionResult, which show the outcome and swap the toggle entry in the report's
 * navigation menu.
 */
package com.zoho.creator.ui.report.base.actions

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.zoho.creator.framework.interfaces.TaskStatusCallback
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.FilePreviewUtil
import com.zoho.creator.ui.base.OpenUrlUtil
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.interfaces.ApplicationUIHelper
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import com.zoho.creator.ui.report.base.R
import com.zoho.creator.ui.report.base.ReportARFieldHelper
import com.zoho.creator.ui.report.base.ReportAggregateSummaryActivity
import com.zoho.creator.ui.report.base.ZCReportUIUtil
import com.zoho.creator.ui.report.base.ZCViewUtil
import com.zoho.creator.ui.report.base.actions.ui.ReportActionContainerActivity
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.ReportUIActionType
import com.zoho.creator.ui.report.base.model.UIActionInfo
import com.zoho.creator.ui.report.base.model.uiactions.LoadImageUIActionInfo
import com.zoho.creator.ui.report.base.model.uiactions.LoadUrlUIActionInfo
import com.zoho.creator.ui.report.base.model.uiactions.OpenARFieldViewer
import com.zoho.creator.ui.report.base.model.uiactions.OpenFilePreviewInfo
import com.zoho.creator.ui.report.base.model.uiactions.OpenSubformSummaryInfo
import com.zoho.creator.ui.report.base.model.uiactions.OpenSummaryPreviewInfo
import com.zoho.creator.ui.base.print.PrintAdapterCallback
import com.zoho.creator.ui.base.print.PrintViewReadyCallback
import com.zoho.creator.ui.report.base.utils.PrintUtil
import java.text.DateFormat
import java.text.SimpleDateFormat

/**
 * The class is open so that subclasses can override the UI-action executeAction. The activity,
 * fragment and report are protected, which lets the nested ReportPrintSettingsCallback read them
 * through its handler reference.
 */
open class ReportActionHandler(
    protected val activity: ZCBaseActivity,
    protected val fragment: ZCFragment?,
    private val component: ZCComponent?,
    protected val report: ZCReport,
    private val clientUIHelper: ReportActionClientUIHelper,
) {
    /**
     * Only openSummaryPreview reads this flag. The edit flow instead reads the OFFLINE_ENTRIES
     * extra from the hosting activity's intent.
     */
    var isOfflineEntriesFlow = false
    /**
     * Every ZCAction entry point asks this interceptor first, and a true result from handleAction
     * skips all default handling. On the record-summary path it can also adjust the intent before
     * launch.
     */
    var clientInterceptor: ReportActionClientInterceptor? = null
    /**
     *  If runAsyncTaskSerially is set to false, then loadBitmap will not wait for get() method
     */
    var runAsyncTaskSerially = false

    /**
     * This constructor is the same as using the primary constructor and then assigning
     * clientInterceptor.
     */
    constructor(
        activity: ZCBaseActivity,
        fragment: ZCFragment?,
        component: ZCComponent?,
        report: ZCReport,
        clientUIHelper: ReportActionClientUIHelper,
        clientInterceptor: ReportActionClientInterceptor
    ) : this(activity, fragment, component, report, clientUIHelper) {
        this.clientInterceptor = clientInterceptor
    }

    /**
     * Publishes the report to the ZOHOCreator globals that the launched screen reads, then starts
     * it for a result. currentComponent is replaced only when this handler has a component;
     * otherwise the previous value stays. currentForm is captured first and written back
     * afterwards, so it is left as it was before the two assignments in between.
     */
    protected fun startActivityCompact(intent: Intent, requestCode: Int) {
        val currentForm = ZOHOCreator.currentForm
        if (component != null) {
            ZOHOCreator.currentComponent = component
        }
        // The launched screen sees the base report resolved from this report, which is not
        // necessarily this report object.
        val baseReportFromCurrentReport = ZOHOCreator.getBaseReportFromCurrentReport(report)
        ZOHOCreator.currentView = baseReportFromCurrentReport.report
        ZOHOCreator.currentForm = currentForm
        // Launching through the fragment when one exists makes the result arrive in that
        // fragment's onActivityResult instead of the activity's.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode)
        } else {
            activity.startActivityForResult(intent, requestCode)
        }
    }


    /**
     * just check whether the criteria is satisfied or not
     * for other actions answer will be true
     */
    fun canExecuteActionForRecord(
        action: ZCAction,
        record: ZCRecord,
    ): Boolean {
        // Only a custom action whose matching report custom action has criteria set can return
        // false. For example, if the criteria rejects this record, the action is reported as not
        // executable for it. Every other case, including a custom action with no match, returns
        // true.
        if (action.type == ZCActionType.CUSTOM_ACTION) {
            val customAction = report.getRelatedCustomActionForAction(action)
            return if (customAction != null && customAction.isCriteriaSet) {
                record.isRecordSatisfyCriteriaForCustomActionsWithCriteria(customAction)
            } else true
        }
        return true
    }

    /**
     * Runs report-level actions that need no records. Types not listed explicitly fall to the else
     * branch, which puts the list into bulk selection.
     */
    fun executeAction(action: ZCAction) {
        // A true result from the interceptor ends the call before any default handling.
        if (clientInterceptor?.handleAction(action) == true) return
        when (action.type) {
            ZCActionType.ADD -> executeAddRecord()

            // Search, filter, group-by and sort all open the same container screen on the
            // apply-criteria page. The actionType extra selects which page is shown, and the
            // request codes 11, 13, 14 and 22 let the result handler tell the four results apart.
            ZCActionType.SEARCH -> {
                val searchIntent = Intent(
                    activity,
                    ReportActionContainerActivity::class.java
                )
                searchIntent.putExtra(
                    "REPORT_ACTION_SCREEN",
                    "REPORT_ACTION_APPLY_CRITERIA"
                )
                searchIntent.putExtra("actionType", ZCActionType.SEARCH)
                startActivityCompact(searchIntent, 11)
            }
            ZCActionType.FILTER -> {
                val filterIntent = Intent(
                    activity,
                    ReportActionContainerActivity::class.java
                )
                filterIntent.putExtra(
                    "REPORT_ACTION_SCREEN",
                    "REPORT_ACTION_APPLY_CRITERIA"
                )
                filterIntent.putExtra("actionType", ZCActionType.FILTER)
                startActivityCompact(filterIntent, 13)
            }
            ZCActionType.GROUP_BY -> {
                val groupByIntent = Intent(
                    activity,
                    ReportActionContainerActivity::class.java
                )
                groupByIntent.putExtra(
                    "REPORT_ACTION_SCREEN",
                    "REPORT_ACTION_APPLY_CRITERIA"
                )
                groupByIntent.putExtra("actionType", ZCActionType.GROUP_BY)
                startActivityCompact(groupByIntent, 14)
            }
            ZCActionType.SORT -> {
                val sortIntent = Intent(
                    activity,
                    ReportActionContainerActivity::class.java
                )
                sortIntent.putExtra(
                    "REPORT_ACTION_SCREEN",
                    "REPORT_ACTION_APPLY_CRITERIA"
                )
                sortIntent.putExtra("actionType", ZCActionType.SORT)
                startActivityCompact(sortIntent, 22)
            }
            // The push-notification toggles run asynchronously. Their outcome dialog comes later
            // from handleReportLevelActionResult.
            ZCActionType.ENABLE_PUSH_NOTIFICATION -> {
                clientUIHelper.executeReportActionAsync(action)
            }
            ZCActionType.DISABLE_PUSH_NOTIFICATION -> {
                clientUIHelper.executeReportActionAsync(action)
            }
            // Passing null instead of a record ID list exports the whole report.
            // EXPORT_SELECTED_RECORD in the bulk overload passes explicit IDs instead.
            ZCActionType.EXPORT_WHOLE_REPORT -> {
                ZCViewUtil.ExportRecords(
                    null,
                    activity,
                    fragment,
                    report
                )
            }
            ZCActionType.SAVE_OFFLINE -> {
                executeSaveOfflineAction(action)
            }
            ZCActionType.REMOVE_OFFLINE -> {
                executeRemoveOfflineAction(action)
            }
            // Both online/offline switches throw here, so callers must not route them to this
            // method.
            ZCActionType.GO_ONLINE -> {
                throw UnsupportedOperationException()
            }
            ZCActionType.GO_OFFLINE -> {
                throw UnsupportedOperationException()
            }
            // Copies the report's URL to the clipboard, labelled with the component name, then
            // shows a notice whose neutral button only closes it.
            ZCActionType.SEND_AS_LINK -> {
                val url = OpenUrlUtil.constructURLForComponent(report)
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(report.componentName, url)
                clipboard.setPrimaryClip(clip)
                val commonErrorDialog = ZCBaseUtil.showAlertDialog(
                    activity,
                    activity.resources
                        .getString(R.string.ui_label_linkcopied), ""
                )
                val commonCloseBtn =
                    ZCBaseUtil.getAlertDialogButton(commonErrorDialog, Dialog.BUTTON_NEUTRAL)
                commonCloseBtn.setOnClickListener {
                    commonErrorDialog.dismiss()
                }
            }
            // The action is looked up in report.customActions by customActionId, and the report's
            // own entry is used from then on. An ID with no match returns silently and does
            // nothing.
            ZCActionType.CUSTOM_ACTION -> {
                var customAction: ZCAction? = null
                for (reportAction in report.customActions) {
                    if (action.customActionId == reportAction.customActionId) {
                        customAction = reportAction
                        break
                    }
                }
                if (customAction == null) return
                clientUIHelper.showOptionForBulkSelection(customAction)
            }

            else -> {
                clientUIHelper.showOptionForBulkSelection(action)
            }
        }
    }


    /**
     * Wraps the single record in a list, so single and bulk calls follow the same path.
     */
    fun executeAction(action: ZCAction, record: ZCRecord) {
        executeAction(action, arrayListOf(record))
    }

    /**
     * Runs record-level actions on one or more records. The interceptor is asked twice: first
     * without the records, then with them. Either check can stop the call.
     */
    fun executeAction(action: ZCAction, records: List<ZCRecord>) {
        if (clientInterceptor?.handleAction(action) == true) return

        if (clientInterceptor?.handleAction(action, records) == true) return

        // An empty list shows a non-cancelable "no records" dialog and returns. This is what keeps
        // the records[0] reads below from failing.
        if (records.isEmpty()) {
            val commonErrorDialog = ZCBaseUtil.showAlertDialog(
                activity,
                ZCViewUtil.getMessage(
                    activity,
                    report,
                    R.string.commonerror_norecords
                ), ""
            )
            commonErrorDialog.setCancelable(false)
            val commonCloseBtn =
                ZCBaseUtil.getAlertDialogButton(commonErrorDialog, Dialog.BUTTON_NEUTRAL)
            commonCloseBtn.setOnClickListener {
                commonErrorDialog.dismiss()
            }
            return
        }
        // This menu-close flag is set for every non-empty call before dispatch, including calls
        // whose type then throws.
        ZCViewUtil.doCloseMenu = true
        // Types listed with a throw are explicitly rejected for record-level use. Types not listed
        // at all fall into the empty else and do nothing.
        when (action.type) {
            ZCActionType.CUSTOM_ACTION -> {
                var customAction: ZCAction? = null
                for (reportAction in report.customActions) {
                    if (action.customActionId == reportAction.customActionId) {
                        customAction = reportAction
                        break
                    }
                }
                if (customAction == null) return

                executeCustomAction(customAction, records)
            }

            ZCActionType.GO_OFFLINE -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.GO_ONLINE -> throw IllegalStateException("Bulk action is not supported for this action")

            ZCActionType.ENABLE_PUSH_NOTIFICATION -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.DISABLE_PUSH_NOTIFICATION -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.SAVE_OFFLINE -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.REMOVE_OFFLINE -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.ADD -> throw IllegalStateException("Bulk action is not supported for this action")
            // Duplicate and delete share the same confirmation dialog. Only the wording differs.
            ZCActionType.DUPLICATE -> executeDeleteOrDuplicateRecordAction(action, records)


            // Bulk edit first runs asynchronously. handleReportActionResult then opens the
            // bulk-edit screen.
            ZCActionType.BULK_EDIT -> clientUIHelper.executeReportActionAsync(action, records)
            ZCActionType.IMPORT -> throw IllegalStateException("Bulk action is not supported for this action")

            ZCActionType.SORT -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.SEARCH -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.FILTER -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.GROUP_BY -> throw IllegalStateException("Bulk action is not supported for this action")

            ZCActionType.SHOW_NATIVE_SHARE_WIDGET -> throw IllegalStateException("Bulk action is not supported for this action")

            ZCActionType.PRINT -> executePrintAction(records)

            // Only the first record is used; the rest of the list is ignored. The PDF download
            // below works the same way.
            ZCActionType.EDIT -> executeEditRecordAction(records[0])

            ZCActionType.DELETE -> executeDeleteOrDuplicateRecordAction(action, records)

            ZCActionType.DOWNLOAD_RECORD_AS_PDF -> executeDownloadAsPDFAction(records[0])
            ZCActionType.EXPORT_SELECTED_RECORD -> {
                ZCViewUtil.ExportRecords(
                    ZCReportUIUtil.getRecordIDListFromRecords(records),
                    activity,
                    fragment,
                    report
                )
            }
            ZCActionType.EXPORT_WHOLE_REPORT -> throw IllegalStateException("Bulk action is not supported for this action")

            ZCActionType.SEND_AS_LINK -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.DOWNLOAD -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.COPY -> throw IllegalStateException("Bulk action is not supported for this action")
            // Opens the detail list at the first record's position. The popup extras are copied
            // from the hosting activity's intent so that popup mode carries over to the new
            // screen. The interceptor gets the final say on the intent before launch.
            ZCActionType.RECORD_SUMMARY -> {
                val summaryIntent = Intent(
                    activity,
                    DetailViewListActivity::class.java
                )
                summaryIntent.putExtra("IS_FROM_RECORDLISTING", true)
                val recordPosition: Int = clientUIHelper.getCurrentRecordPositionInDetailView(
                    report, records[0]
                )
                summaryIntent.putExtra("POSITION", recordPosition)
                summaryIntent.putExtra(
                    "LIST_VIEW_MODEL_HELPER",
                    clientUIHelper.getListViewModelHelperClass()
                )
                summaryIntent.putExtra(
                    "IFRAME_HELPER_OBJECT_KEY_FOR_POPUP",
                    activity.intent.getStringExtra("IFRAME_HELPER_OBJECT_KEY_FOR_POPUP")
                )
                summaryIntent.putExtra(
                    "openAsPopup",
                    activity.intent.getBooleanExtra("openAsPopup", false)
                )
                clientInterceptor?.customizeIntentDataForAction(summaryIntent, action)
                startActivityCompact(summaryIntent, 10)
            }
            ZCActionType.CUSTOM_FUNCTION -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.SIGNATURE -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.SHOW_HIDE_COLUMN -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.OPEN_RECORD -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.NOTIFY -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.CUSTOM_FILTER -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.APPROVE -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.REJECT -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.UNKNOWN -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.NAVIGATE_TO -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.OPEN_URL_IN_BROWSER -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.SHARE_ON_WHATSAPP -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.SEND_AS_MESSAGE -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.SEND_AS_MAIL -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.REPORT -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.SUBFORM_REPORT -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.LOOK_UP_FIELD2 -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.LOOK_UP_FIELD1 -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.CREATE_EVENT -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.ADD_TO_CONTACT -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.LOCATED_ON_A_MAP -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.MAKE_A_PHONE_CALL -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.SEND_MAIL_TO -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.SEND_MESSAGE_TO -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.SWITCH -> throw IllegalStateException("Bulk action is not supported for this action")
            ZCActionType.PHOTO_FIELD -> throw IllegalStateException("Bulk action is not supported for this action")
            else -> {
            }
        }
    }

    /**
     * Called once an async report-level action finishes. Success is judged from the report's state
     * afterwards: enabling succeeded only if notifications are now enabled, and disabling
     * succeeded only if they are now off. The dialog is non-cancelable, so the callback runs only
     * when the neutral button is pressed, and it receives that success flag.
     */
    fun handleReportLevelActionResult(action: ZCAction, callback: ((Boolean) -> Unit)?) {
        if (action.type == ZCActionType.ENABLE_PUSH_NOTIFICATION || action.type == ZCActionType.DISABLE_PUSH_NOTIFICATION) {
            val alertMessage: String
            var success = false
            if (action.type == ZCActionType.ENABLE_PUSH_NOTIFICATION) {
                if (report.isNotificationEnabled) {
                    success = true
                    alertMessage = activity.resources
                        .getString(R.string.recordlisting_pushnotification_message_enabled)
                } else {
                    success = false
                    alertMessage = activity.resources
                        .getString(R.string.recordlisting_pushnotification_alert_cannotbeenabled)
                }
            } else if (action.type == ZCActionType.DISABLE_PUSH_NOTIFICATION) {
                if (!report.isNotificationEnabled) {
                    success = true
                    alertMessage = activity.resources
                        .getString(R.string.recordlisting_pushnotification_message_disabled)
                } else {
                    success = false
                    alertMessage = activity.resources
                        .getString(R.string.recordlisting_pushnotification_alert_cannotbedisabled)
                }
            } else {
                throw UnsupportedOperationException("")
            }
            val notificationAlertDialog = ZCBaseUtil.showAlertDialog(activity, alertMessage, "")
            notificationAlertDialog.setCancelable(false)
            val okayButton =
                ZCBaseUtil.getAlertDialogButton(notificationAlertDialog, Dialog.BUTTON_NEUTRAL)
            okayButton.setOnClickListener {
                callback?.invoke(success)
                notificationAlertDialog.dismiss()
            }
            // This local variable shadows the parameter. The navigation menu must be non-null or
            // the !! throws. The menu entry with this fixed id is swapped whichever of the two
            // push types it currently holds.
            val action = report.navigationMenuAction!!.actions.find {
                it.id == "78900000000105"
            }
            if (action != null) {
                if (action.type == ZCActionType.ENABLE_PUSH_NOTIFICATION) {
                    report.changeAppSpecificZCAction(action)
                } else if (action.type == ZCActionType.DISABLE_PUSH_NOTIFICATION) {
                    report.changeAppSpecificZCAction(action)
                }
            }
        } else if (action.type == ZCActionType.SAVE_OFFLINE || action.type == ZCActionType.REMOVE_OFFLINE) {
            // Offline save and remove results go through the offline handler. Any other action
            // type does nothing here.
            handleZCViewOfflineAction(action.type, callback)
        }
    }

    /**
     * Brings the navigation menu's offline toggle in line with the actual stored state. If the
     * report is saved but the entry still shows SAVE_OFFLINE, it is swapped. If the report is not
     * saved but the entry shows REMOVE_OFFLINE, it is swapped too. Otherwise the entry is left
     * alone. The callback always receives true for these two types.
     */
    fun handleZCViewOfflineAction(type: ZCActionType, callback: ((Boolean) -> Unit)?) {
        if (type == ZCActionType.SAVE_OFFLINE || type == ZCActionType.REMOVE_OFFLINE) {

            val isReportSavedOffline = ZCOfflineUtil.isZCViewSavedOffline(report)

            val appSpecificAction = report.navigationMenuAction!!.actions.find {
                it.id == "1234567890"
            }
            if (appSpecificAction != null) {
                if (isReportSavedOffline && appSpecificAction.type == ZCActionType.SAVE_OFFLINE) {
                    report.changeAppSpecificZCAction(appSpecificAction)
                } else if (!isReportSavedOffline && appSpecificAction.type == ZCActionType.REMOVE_OFFLINE) {
                    report.changeAppSpecificZCAction(appSpecificAction)
                }
            }
            callback?.invoke(true)
        }
    }

    /**
     * Returns true only for bulk edit, after opening the bulk-edit screen with request code 7.
     * Every other type returns false, which leaves the result to the caller.
     */
    fun handleReportActionResult(uiHolder: ZCActionUIHolder): Boolean {
        if (uiHolder.action.type == ZCActionType.BULK_EDIT) {
            val requestOptionsMenuActivity = Intent(
                activity,
                ZCBaseDelegate.getHelper(
                    UIProjectHelper::class.java
                ).getBulkEditActivityClass()
            )
            startActivityCompact(requestOptionsMenuActivity, 7)
            return true
        }
        return false
    }


    /**
     * Chooses between the bulk and single confirmation settings of the custom action. When the
     * chosen message is empty, the action runs at once. Otherwise it runs only from the dialog's
     * positive button, which also dismisses the dialog.
     */
    private fun executeCustomAction(action: ZCAction, records: List<ZCRecord>) {
        val confirmationMessage: String
        val positiveButtonLabel: String
        val negativeButtonLabel: String
        if (records.size > 1) {
            confirmationMessage = action.bulkRecordConfirmMessage
            var updatedConfirmMessage: String = confirmationMessage
            // The record-count placeholder is replaced by the list size. For example, "Approve
            // ${zc-recordcount} records?" with 3 records becomes "Approve 3 records?".
            if (confirmationMessage.contains("\${zc-recordcount}")) {
                updatedConfirmMessage = confirmationMessage.replace(
                    "\${zc-recordcount}",
                    records.size.toString()
                )
            }
            positiveButtonLabel = action.bulkRecordPositiveButtonLabel
            negativeButtonLabel = action.bulkRecordNegativeButtonLabel
            if (updatedConfirmMessage.isNotEmpty()) {
                val customActionConfirmationAlertDialog =
                    ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(activity, "",
                        updatedConfirmMessage, positiveButtonLabel, negativeButtonLabel)


                val okayButton = ZCBaseUtil.getAlertDialogButton(
                    customActionConfirmationAlertDialog,
                    Dialog.BUTTON_POSITIVE
                )
                okayButton.setOnClickListener {
                    clientUIHelper.executeReportActionAsync(action, records)
                    customActionConfirmationAlertDialog.dismiss()
                }
            } else {
                clientUIHelper.executeReportActionAsync(action, records)
            }
        } else {
            // For one record, ZCViewUtil.changeFieldValueInMessage fills field values from that
            // record into the message. An empty configured message skips the dialog.
            val confirmationForSingle = action.singleRecordConfirmMessage
            positiveButtonLabel = action.singleRecordPositiveButtonLabel
            negativeButtonLabel = action.singleRecordNegativeButtonLabel
            confirmationMessage = if (confirmationForSingle.isNotEmpty()) {
                ZCViewUtil.changeFieldValueInMessage(records[0], confirmationForSingle)
            } else {
                ""
            }

            if (confirmationMessage.isNotEmpty()) {
                val customActionConfirmationAlertDialog =
                    ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(activity, "",
                        confirmationMessage, positiveButtonLabel, negativeButtonLabel)

                val okayButton = ZCBaseUtil.getAlertDialogButton(
                    customActionConfirmationAlertDialog,
                    Dialog.BUTTON_POSITIVE
                )
                okayButton.setOnClickListener {
                    clientUIHelper.executeReportActionAsync(action, records)
                    customActionConfirmationAlertDialog.dismiss()
                }
            } else {
                clientUIHelper.executeReportActionAsync(action, records)
            }
        }
    }

    /**
     * AppPermissionsUtil.checkAppPermission returning true means the grant path is run here
     * directly. When it returns false, this method does nothing more, and the callback object is
     * the only route to opening the form.
     */
    private fun executeEditRecordAction(record: ZCRecord) {
        val editAppPermissionCallback = object : AppPermissionRequestCallback {
            override fun onPermissionGranted() {
                val editActivity =
                    ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java)
                        .getIntentClass(ZCComponentType.FORM)
                val editIntent = Intent(
                    activity,
                    editActivity
                )
                editIntent.putExtra(
                    "RECORDLINKID", record
                        .recordId
                )
                editIntent.putExtra(
                    "FORM_ENTRY_TYPE",
                    3
                )
                // The offline-entries mode is read from the hosting activity's intent. In that
                // mode the record's sync status and the unsynced flag are passed on to the form.
                if (activity.intent.getBooleanExtra(
                        "OFFLINE_ENTRIES",
                        false
                    )
                ) {
                    editIntent.putExtra("OFFLINE_ENTRY_EDIT", true)
                    editIntent.putExtra(
                        "RECORDSTATUS", record
                            .syncStatus
                    )
                    editIntent.putExtra(
                        "IS_OFFLINE_ENTRIES_UNSYNCED",
                        activity.intent.getBooleanExtra("IS_OFFLINE_ENTRIES_UNSYNCED", false)
                    )
                }
                startActivityCompact(editIntent, 16)
            }

            override fun onPermissionRequestDenied() {}
        }

        if (AppPermissionsUtil.checkAppPermission(
                activity,
                fragment,
                103,
                211,
                true,
                false,
                null,
                editAppPermissionCallback
            )
        ) {
            editAppPermissionCallback.onPermissionGranted()
        }
    }

    /**
     * The dialog text depends on the record count and the action type, starting from "delete one
     * record". For example, 3 records with DUPLICATE use the "duplicate selected records" string,
     * filled with the count 3. OK runs the action asynchronously and dismisses the dialog; cancel
     * only dismisses it.
     */
    private fun executeDeleteOrDuplicateRecordAction(
        action: ZCAction,
        records: List<ZCRecord>
    ) {
        var messageToBeDisplayed = R.string.recordlisting_message_confirmation_deleteselectedonerecord
        if (records.size == 1) {
            if (action.type == ZCActionType.DELETE) {
                messageToBeDisplayed = R.string.recordlisting_message_confirmation_deleteselectedonerecord
            } else if (action.type == ZCActionType.DUPLICATE) {
                messageToBeDisplayed = R.string.recordlisting_message_confirmation_duplicateselectedonerecord
            }
        } else {
            if (action.type == ZCActionType.DELETE) {
                messageToBeDisplayed =
                    R.string.recordlisting_message_confirmation_deleteselectedrecords
            } else if (action.type == ZCActionType.DUPLICATE) {
                messageToBeDisplayed =
                    R.string.recordlisting_message_confirmation_duplicateselectedrecords
            }
        }

        val message = ZCViewUtil.getMessage(activity, report, messageToBeDisplayed, records.size)
        val deleteAlertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(
            activity, "",
            message, activity.resources.getString(R.string.ui_label_ok)
        )

        deleteAlertDialog.setOnDismissListener { }
        val okayButton = ZCBaseUtil.getAlertDialogButton(deleteAlertDialog, Dialog.BUTTON_POSITIVE)
        okayButton.setOnClickListener {
            clientUIHelper.executeReportActionAsync(action, records)
            deleteAlertDialog.dismiss()
        }
        val cancelButton = ZCBaseUtil.getAlertDialogButton(deleteAlertDialog, Dialog.BUTTON_NEGATIVE)
        cancelButton.setOnClickListener { deleteAlertDialog.dismiss() }
    }


    /**
     * Opens the form in add mode. For calendar reports it pre-fills the start and end date extras
     * from the report's calendar instance.
     */
    private fun executeAddRecord() {
        val formIntent = Intent(
            activity,
            ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java).getIntentClass(
                ZCComponentType.FORM
            )
        )
        formIntent.putExtra("FORM_ENTRY_TYPE", 2)
        // Report type 2 is the calendar report
        if (report.reportType == 2) {
            val currentCalendarReport = report
            // DATE fields use the report's date pattern. DATE_TIME fields append " HH:mm:ss" to
            // it, so a pattern "dd-MM-yyyy" becomes "dd-MM-yyyy HH:mm:ss".
            val dateSimpleDateFormat: DateFormat = SimpleDateFormat(currentCalendarReport.dateFormat)
            val dateTimeSimpleDateFormat: DateFormat =
                SimpleDateFormat(currentCalendarReport.dateFormat + " HH:mm:ss")

            val startDateFieldInfo = currentCalendarReport.startDateField
            val endDateFieldInfo = currentCalendarReport.startDateField
            val clickedCalendar = currentCalendarReport.calendarInstance

            formIntent.putExtra("START_DATE_FIELD", startDateFieldInfo?.fieldName)
            formIntent.putExtra("END_DATE_FIELD", endDateFieldInfo?.fieldName)
            // The date extras are added only when a calendar instance exists. Field types other
            // than DATE and DATE_TIME add no date extra.
            if (clickedCalendar != null) {
                if (startDateFieldInfo != null) {
                    if (startDateFieldInfo.type == ZCFieldType.DATE) {
                        formIntent.putExtra(
                            "CAL_SELECTED_STARTDATE",
                            dateSimpleDateFormat.format(clickedCalendar.time)
                        )
                    } else if (startDateFieldInfo.type == ZCFieldType.DATE_TIME) {
                        formIntent.putExtra(
                            "CAL_SELECTED_STARTDATE",
                            dateTimeSimpleDateFormat.format(clickedCalendar.time)
                        )
                    }
                }
                if (endDateFieldInfo != null) {
                    if (endDateFieldInfo.type == ZCFieldType.DATE) {
                        formIntent.putExtra(
                            "CAL_SELECTED_ENDDATE",
                            dateSimpleDateFormat.format(clickedCalendar.time)
                        )
                    } else if (endDateFieldInfo.type == ZCFieldType.DATE_TIME) {
                        formIntent.putExtra(
                            "CAL_SELECTED_ENDDATE",
                            dateTimeSimpleDateFormat.format(clickedCalendar.time)
                        )
                    }
                }
            }
            // The form opens without a transition animation, except under the bookings service.
            if (!ZOHOCreator.isBookingsService) {
                formIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
        }
        startActivityCompact(formIntent, 15)
    }

    /**
     * More than one record goes to the print settings dialog. A single record is fetched as a PDF
     * when the report has a print template or a custom record summary. Otherwise it is printed
     * through the Android print framework after an audit log.
     */
    private fun executePrintAction(records: List<ZCRecord>) {
        if (records.size > 1) {
            ZOHOCreator.addJAnalyticsEvent(15030)
            ZCViewUtil.showPrintSettingsDialog(activity, report, records, false, null, null)
        } else {
            val record = records[0]
            if (report.isPrintTemplate || report.isCustomRecordSummary) {
                var customActionAlertDialog: AlertDialog? = null
                // Each call to this callback first dismisses any progress dialog it is showing. It
                // shows a new "Preparing..." dialog only when the status is true. For example,
                // true followed by false shows the dialog and then closes it.
                val printReportCallback: ZCViewUtil.PrintNetworkCallback = ZCViewUtil
                    .PrintNetworkCallback { status ->
                        ZCViewUtil.dismissActionProgressBar(customActionAlertDialog)
                        if (status) {
                            customActionAlertDialog = ZCViewUtil.showActionProgressBar(
                                activity.resources
                                    .getString(R.string.downloadsoffline_label_preparing) + "...",
                                activity
                            )
                        }
                    }
                ZCViewUtil.fetchPdfFileAndShowPrintScreen(
                    activity,
                    report,
                    record.recordId,
                    printReportCallback,
                    null
                )
            } else {
                // Printing starts only when the audit log succeeds. On failure nothing is shown.
                ZCViewUtil.performAuditLog(activity, report,
                    1, object : TaskStatusCallback {
                        override fun onSuccess() {
                            ZCReportUIUtil.setSettingsToZCAndroidViewPrintDocumentAdapter(
                                activity, null, report.componentName, false,
                                ReportPrintSettingsCallback(this@ReportActionHandler, records)
                            )
                        }

                        override fun onFailure() {
                        }
                    })
            }
        }
    }


    /**
     * Needs network access; without it only a notice is shown. The URL is built for the first
     * record with the EXPORT type, and the file is named after the component, for example
     * "Orders.pdf". The permission handling is the same as in the edit flow.
     */
    private fun executeDownloadAsPDFAction(record: ZCRecord) {
        if (ZCBaseUtil.isNetworkAvailable(activity)) {
            val linkWithParams = ZOHOCreatorReportUtil.getRecordPDFDownloadURL(
                report.zcApp,
                report.componentLinkName,
                report.isPrintTemplate,
                record.recordId,
                ZCActionType.EXPORT
            )
            val fileName = report.componentName + ".pdf"
            val downloadapppermissioncallback: AppPermissionRequestCallback = object :
                AppPermissionRequestCallback {
                override fun onPermissionGranted() {
                    ZCViewUtil.downloadRecords(
                        activity,
                        fragment,
                        linkWithParams,
                        fileName,
                        null
                    )
                }

                override fun onPermissionRequestDenied() {}
            }
            if (AppPermissionsUtil.checkAppPermission(
                    activity,
                    fragment,
                    103,
                    211,
                    true,
                    false,
                    null,
                    downloadapppermissioncallback
                )
            ) {
                downloadapppermissioncallback.onPermissionGranted()
            }
        } else {
            ZCBaseUtil.showAlertDialog(
                activity,
                activity.resources.getString(R.string.mapview_message_networkunavailable), ""
            )
        }
    }

    /**
     * onPermissionGranted is called straight away, so the offline save of the current
     * application's report starts without any permission check.
     */
    private fun executeSaveOfflineAction(action: ZCAction) {
        val offlinePermissionCallback: AppPermissionRequestCallback =
            object : AppPermissionRequestCallback {
                override fun onPermissionGranted() {
                    val applicationUIHelper =
                        ZCBaseDelegate.getHelper(
                            ApplicationUIHelper::class.java
                        )
                    val creatorApp = ZOHOCreator.currentApplication

                    applicationUIHelper.saveComponentOfflineInNewOfflineFlow(activity,
                        creatorApp, report)
                }

                override fun onPermissionRequestDenied() {}
            }
        offlinePermissionCallback.onPermissionGranted()
    }

    /**
     * Asks for confirmation first. Remove then deletes the saved copy and clears isStoredInOffline
     * on both the global current component and the report. It also swaps the menu entry for the
     * passed action, closes the dialog and shows a success notice.
     */
    private fun executeRemoveOfflineAction(action: ZCAction) {
        val removeofflineDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(activity, "",
            activity.resources
                .getString(R.string.downloadsoffline_message_removeofflineconfirmation),
            activity.resources.getString(R.string.ui_label_remove))
        val removeButton = ZCBaseUtil.getAlertDialogButton(removeofflineDialog, Dialog.BUTTON_POSITIVE)
        removeButton.setOnClickListener {
            ZOHOCreator.addJAnalyticsEvent(15042)
            ZCViewUtil.removeSavedZCView(activity, report)
            if (ZOHOCreator.currentComponent != null) {
                ZOHOCreator.currentComponent!!.isStoredInOffline = false
            }
            report.isStoredInOffline = false
            report.changeAppSpecificZCAction(action)

            removeofflineDialog.dismiss()
            val successdialog = ZCBaseUtil.showAlertDialog(activity,
                activity.resources
                    .getString(R.string.downloadsoffline_message_removeofflinesuccess), "")
            val okButton = ZCBaseUtil.getAlertDialogButton(successdialog, Dialog.BUTTON_NEUTRAL)
            okButton.setOnClickListener { successdialog.dismiss() }
        }
    }


    /**
     * Dispatches UI-only actions that carry an action-specific info payload. A type that is not a
     * ReportUIAction is only logged. Values of ReportUIAction not listed here are ignored. Each
     * helper returns early when the payload has the wrong class.
     */
    open fun executeAction(action: ReportUIActionType, actionInfo: UIActionInfo) {
        if (action is ReportUIAction) {
            when (action) {
                ReportUIAction.BLUEPRINT_TRANSITION -> {
                    clientUIHelper.executeReportUIActionAsync(action, actionInfo)
                }

                ReportUIAction.VIEW_AGGREGATE_SUMMARY -> {
                    val aggregateIntent = Intent(
                        activity,
                        ReportAggregateSummaryActivity::class.java
                    )
                    startActivityCompact(aggregateIntent, 26)
                }

                ReportUIAction.LOAD_IMAGE -> {
                    loadImage(actionInfo)
                }

                ReportUIAction.LOAD_URL -> {
                    loadUrl(actionInfo)
                }

                ReportUIAction.OPEN_SUBFORM_SUMMARY -> {
                    if (actionInfo is OpenSubformSummaryInfo) {
                        ZCViewUtil.openSubformSummaryActivity(
                            activity, actionInfo.index, actionInfo.field,
                            actionInfo.baseReport, actionInfo.record,
                            actionInfo.subFormValues
                        )
                    }
                }
                ReportUIAction.OPEN_AR_FIELD_VIEWER -> {
                    openArFieldViewer(actionInfo)
                }

                ReportUIAction.OPEN_SUMMARY_PREVIEW -> {
                    openSummaryPreview(actionInfo)
                }

                ReportUIAction.OPEN_FILE_PREVIEW -> {
                    openFilePreview(actionInfo)
                }

                else -> {

                }
            }
        } else {
            Log.w("ReportActionHandler", "Unknown ReportUIActionType")
        }
    }

    /**
     * The loader task is started by ZCReportUIUtil.loadBitmap. With runAsyncTaskSerially set,
     * get() blocks the calling thread until the image task finishes.
     */
    private fun loadImage(info: UIActionInfo) {

        if (info !is LoadImageUIActionInfo) return
        val mcImageDownloaderTask = ZCReportUIUtil.loadBitmap(
            activity,
            fragment,
            info.imageName,
            info.imageView,
            info.recordId,
            info.recordValue,
            info.progressBarLayout,
            info.videoFieldLayout,
            info.mcImageDownloaderTaskHolder,
            info.imgPos
        )
        if (runAsyncTaskSerially && mcImageDownloaderTask != null) {
            mcImageDownloaderTask.get()
        }
    }

    /**
     * A link that ZCViewUtil.handleSchemeIntentLinks handles stops here. Any other URL is opened
     * on the UI thread with the user taken from the ZOHOUSER intent extra, which may be null, and
     * request code 27.
     */
    private fun loadUrl(info: UIActionInfo) {
        if (info !is LoadUrlUIActionInfo) return

        if (ZCViewUtil.handleSchemeIntentLinks(activity, info.urlString)) return

        activity.runOnUiThread {
            ZCBaseUtil.openUrl(
                info.urlString,
                activity,
                fragment,
                activity.intent.getParcelableExtra("ZOHOUSER") as ZOHOUser?,
                info.windowType,
                "",
                27,
                null
            )
        }
    }

    /**
     * Requires a fragment; with a null fragment the !! throws.
     */
    private fun openArFieldViewer (info: UIActionInfo) {
        if (info !is OpenARFieldViewer) return
        val arFieldHelper = ReportARFieldHelper(
            activity, fragment!!, info.baseReport,
            info.recordId, info.field, info.arModel,
        )
        arFieldHelper.getAnnotationDetailsAndNavigateToARViewer()
    }

    /**
     * The preview URL and the image position are both taken from the same download data holder.
     * The current offline-entries flag is passed along with them.
     */
    private fun openSummaryPreview(info: UIActionInfo) {
        if (info !is OpenSummaryPreviewInfo) return

        ZCReportUIUtil.callSummaryPreviewActivity(
            activity,
            isOfflineEntriesFlow,
            info.fileDownloadDataHolderForReport,
            info.fileDownloadDataHolderForReport.urlString,
            info.fileDownloadDataHolderForReport.imgPosition
        )
    }

    /**
     * Hands the whole payload, including its UI callback, to FilePreviewUtil.
     */
    private fun openFilePreview(info: UIActionInfo) {
        if (info !is OpenFilePreviewInfo) return
        FilePreviewUtil.openFilePreviewActivity(
            activity,
            info.report,
            info.recordId,
            info.dataBlock,
            info.subformProperties,
            info.recordValue,
            info.uiCallback
        )
    }

    /**
     * The payload of report UI actions that need nothing but the report (the aggregate summary).
     */
    interface ActionCallback : UIActionInfo

    /**
     * Prints the records from their summary views once the system's print screen asks for the
     * pages; after printing the list leaves bulk selection (isPrintFromViewFragment).
     */
    class ReportPrintSettingsCallback(private val handler: ReportActionHandler, private val records: List<ZCRecord>) : PrintAdapterCallback {
        /**
         * No preparation is needed before printing.
         */
        override fun onPrintStart() {
        }

        /**
         * Building the printable view is left to PrintUtil, using the handler's activity, fragment
         * and report.
         */
        override fun getPrintView(callback: PrintViewReadyCallback) {
            PrintUtil.getPrintView(handler.activity, handler.fragment, handler.report, records, callback)
        }

        /**
         * Sets the flag to true only when the report is a list report component.
         */
        override fun onPrintFinish() {
            ZCViewUtil.isPrintFromViewFragment = handler.report.isListReportComponent
        }
    }
}
