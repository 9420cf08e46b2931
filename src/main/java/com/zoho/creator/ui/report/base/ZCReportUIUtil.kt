/*
 * Gathers report-screen helpers in one object: image loading for record fields with a shared
 * in-memory bitmap LRU cache, action dialogs and popups, turning action results into alerts and
 * queued follow-up tasks, printing, and batched offline download of a report. An image load wraps
 * an ImageDownloadUtil task in a placeholder drawable on the target view and gives it a
 * ReportImageUICallback that holds weak view references. setImageToBitmap later shows the picture
 * and wires a tap to the summary preview. handleActionResponse fills a task list that
 * DialogSuccessBtnClickListener already holds. saveReportOffline is suspending and stores records
 * in 200-record batches until the last one or a cancel.
 */
package com.zoho.creator.ui.report.base

import kotlinx.coroutines.withContext
import com.bumptech.glide.load.model.GlideUrl
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.AsyncTask
import android.print.PrintAttributes
import android.print.PrintAttributes.MediaSize
import android.print.PrintManager
import android.util.Log
import android.util.LruCache
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordAction
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.model.workflow.ActionCancelTask
import com.zoho.creator.framework.model.workflow.AlertTask
import com.zoho.creator.framework.model.workflow.InfoTask
import com.zoho.creator.framework.model.workflow.OpenURLTask
import com.zoho.creator.framework.model.workflow.SuccessMessageTask
import com.zoho.creator.framework.model.workflow.Task
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.CustomLinearLayout
import com.zoho.creator.ui.base.ImageDownloadUtil
import com.zoho.creator.ui.base.OfflineHelper
import com.zoho.creator.ui.base.TypefaceManager
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerType
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper
import com.zoho.creator.ui.base.print.AndroidViewPrintAdapter
import com.zoho.creator.ui.base.print.PrintAdapterCallback
import com.zoho.creator.ui.base.theme.getZCAndroidTheme
import com.zoho.creator.ui.report.base.actions.ReportActionHandler
import com.zoho.creator.ui.report.base.detailview.DetailViewFragment
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.uiactions.OpenSummaryPreviewInfo
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel
import com.zoho.creator.zml.android.model.FontInfo
import com.zoho.creator.zml.android.model.FontStyle
import com.zoho.creator.zml.android.ui.ZMLElementLayout

import java.lang.ref.WeakReference

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Process-wide singleton, so every caller shares the one bitmap cache below, which is built once
 * by init on first access to the object.
 */
object ZCReportUIUtil {

    /**
     * Cache budget in kilobytes, set to a quarter of the VM's maximum heap. Example: a 256 MB max
     * heap is 262144 KB, giving 65536 KB.
     */
    private val cacheSize: Long
    /**
     * Bitmap cache keyed by caller-chosen strings. Entries are weighed in kilobytes through
     * sizeOf, so the least recently used bitmaps are evicted once the total passes cacheSize. It
     * is read and written only through addBitmapToMemoryCache and getBitmapFromMemCache.
     */
    private val mMemoryCache: LruCache<String, Bitmap>

    /**
     * Receives the action picked from a navigation popup. showPopupNavigationMenu calls it before
     * dismissing the popup.
     */
    fun interface NavigationActionsPopupCallback {
        fun onActionClick(action: ZCAction)
    }

    /**
     * Carries the views an image download will touch, each behind a weak reference so a pending
     * download does not keep them alive. Every get() may return null once a view or fragment has
     * been collected.
     */
    class UIHolderObject {
        /**
         * Target view for the image. It is set only in the constructor and never replaced.
         */
        val imageViewRef: WeakReference<View>
        /**
         * The setters are private, so these references change only through the set methods below.
         * Each of those wraps its argument in a new WeakReference, even when the argument is null.
         */
        var progressBarLayoutRef: WeakReference<View>? = null
            private set
        var fieldLayoutRef: WeakReference<LinearLayout>? = null
            private set
        var viewHoldingFragment: WeakReference<Fragment>? = null
            private set

        constructor(view: View?) {
            this.imageViewRef = WeakReference(view)
        }

        fun setProgressBarLayout(view: View?) {
            progressBarLayoutRef = WeakReference(view)
        }

        fun setFieldLayout(fieldLayout: LinearLayout?) {
            fieldLayoutRef = WeakReference(fieldLayout)
        }

        fun setViewHoldingFragment(fragment: Fragment?) {
            viewHoldingFragment = WeakReference(fragment)
        }
    }

    /**
     * Runs once before any cache use. maxMemory is converted to kilobytes so that the cache limit
     * and sizeOf use the same unit.
     */
    init {

        val maxMemory = Runtime.getRuntime().maxMemory() / 1024
        cacheSize = maxMemory / 4
        mMemoryCache = object : LruCache<String, Bitmap>(cacheSize.toInt()) {
            // Weighs each bitmap in whole kilobytes, truncating, so a bitmap under 1024 bytes
            // counts as 0. Example: a 500x400 ARGB_8888 bitmap has 800000 bytes and is counted as
            // 781.
            override fun sizeOf(key: String, bitmap: Bitmap): Int = bitmap.byteCount / 1024
        }
    }

    /**
     * Builds the holder used by loadBitmap. The fragment argument becomes the view-holding
     * fragment.
     */
    fun constructImageUIHolderObject(fragment: ZCFragment?, view: View?, progressBarLayout: View?, fieldLayout: LinearLayout?): UIHolderObject {
        return UIHolderObject(view).apply {
            setProgressBarLayout(progressBarLayout)
            setFieldLayout(fieldLayout)
            setViewHoldingFragment(fragment)
        }
    }

    /**
     * Uses the same sequence as loadBitmap, but the pixel ratio and callback come from the caller
     * and the task is not returned. Nothing starts when ZCViewUtil.cancelPotentialWork returns
     * false for this URL and view.
     */
    internal fun downloadImage(context: AppCompatActivity, fragment: ZCFragment?,
                               report: ImageDownloadUtil.FileDownloadDataHolderForReport,
                               uiHolder: UIHolderObject, pixelRatio: String,
                               isOfflineFlow: Boolean, uiCallback: ImageDownloadUtil.UICallback) {

        if (ZCViewUtil.cancelPotentialWork(report.urlString, uiHolder.imageViewRef.get())) {
            val downloadTask = ImageDownloadUtil.downloadImageUsingAsyncTask(context, report, pixelRatio, isOfflineFlow, uiCallback)
            setImageHolderForImageView(context, uiHolder.imageViewRef.get(), downloadTask)
        }
    }

    /**
     * Puts a placeholder drawable on the view, built from the bundled imagedrawable resource and
     * tied to the download task. An ImageView gets it as its image, while a LinearLayout or
     * ZMLElementLayout gets it as its background. Any other view type, or a collected (null) view,
     * gets nothing.
     */
    private fun setImageHolderForImageView(context: Context, imageView: View?, ati: ImageDownloadUtil.AsyncTaskInterface) {
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.imagedrawable)
        val asyncDrawable = ZCViewUtil.AsyncDrawable(context.resources, bitmap, ati)
        if (imageView is ImageView) imageView.setImageDrawable(asyncDrawable) else if (imageView is LinearLayout || imageView is ZMLElementLayout) imageView.background = asyncDrawable
    }

    fun loadBitmap(
        activity: AppCompatActivity, fragment: ZCFragment?, urlString: String?,
        imageView: View, recordId: String, recValue: ZCRecordValue,
        progressBarLayout: View?, fieldLayout: LinearLayout?,
        reportHolderObject: ZCBaseUtil.MCImageDownloaderTaskHolder?, imagePosInField: Int
    ): AsyncTask<*, *, *>? {
        // When cancelPotentialWork returns false, no task or placeholder is created and null is
        // returned. Otherwise the started task is returned. The offline flag is read only from a
        // DetailViewFragment and is false for any other host.
        return if (ZCViewUtil.cancelPotentialWork(urlString, imageView)) {
            val isOfflineFlow = if (fragment is DetailViewFragment) fragment.isOfflineFlow else false
            val report = ImageDownloadUtil.constructFileMappingHolder(
                recordId, recValue,
                null, reportHolderObject, urlString, imagePosInField
            )
            val uiHolder = constructImageUIHolderObject(fragment, imageView, progressBarLayout, fieldLayout)
            // The size string depends only on the host: a detail view fragment gets "1310" and any
            // other caller gets "710". The same value goes to both the callback and the task.
            val size = if (fragment is DetailViewFragment) "1310" else "710"
            val uiCallback = getUICallback(activity, fragment, report, uiHolder, isOfflineFlow, size)
            val downloadTask = ImageDownloadUtil.downloadImageUsingAsyncTask(activity, report, size, isOfflineFlow, uiCallback)
            setImageHolderForImageView(activity, uiHolder.imageViewRef.get(), downloadTask)
            downloadTask
        } else null
    }

    /**
     * Packages the download context into a ReportImageUICallback. The record value is read from
     * the holder instead of being passed separately.
     */
    fun getUICallback(context: AppCompatActivity, fragment: ZCFragment?, fileDownloadDataHolderForReport: ImageDownloadUtil.FileDownloadDataHolderForReport,
                      uiHolderObject: UIHolderObject, isOfflineFlow: Boolean, size: String): ImageDownloadUtil.UICallback {
        return ReportImageUICallback(
            uiHolderObject,
            fileDownloadDataHolderForReport,
            context,
            fileDownloadDataHolderForReport.recordValue,
            isOfflineFlow,
            fragment,
            size
        )
    }

    /**
     * Shows a decoded bitmap using the same view-type split as setImageHolderForImageView. It then
     * attaches a tap handler that opens the summary preview through the action handler.
     */
    internal fun setImageToBitmap(
        context: Context, imageView: View, bitmap: Bitmap,
        record: ZCRecord,
        recValue: ZCRecordValue, singleMediaValue: String,
        imagePosInField: Int, actionHandler: ReportActionHandler
    ) {
        if (imageView is ImageView) {
            imageView.setImageBitmap(bitmap)
        } else if (imageView is LinearLayout || imageView is ZMLElementLayout) {
            imageView.background = BitmapDrawable(context.resources, bitmap)
        }
        // Views tagged with imgview_customlayout_tag keep whatever click behaviour they already
        // have. Untagged views have their click listener replaced on every call.
        if (imageView.getTag(R.id.imgview_customlayout_tag) == null) {
            imageView.setOnClickListener {
                // A new holder is built on each tap from this single media value and its position
                // in the field, with no report holder object. It is sent as an
                // OPEN_SUMMARY_PREVIEW action.
                val fileDownloadDataHolderForReport = ImageDownloadUtil.constructFileMappingHolder(
                    record.recordId,
                    recValue,
                    null,
                    null,
                    singleMediaValue,
                    imagePosInField
                )
                val summaryPreviewInfo = OpenSummaryPreviewInfo(fileDownloadDataHolderForReport)
                actionHandler.executeAction(ReportUIAction.OPEN_SUMMARY_PREVIEW, summaryPreviewInfo)
            }
        }
    }

    /**
     * Opens SummaryImagePreviewActivity for one image of a record field, passing everything as
     * intent extras. The activity argument must be a ZCBaseActivity, because its intent is read
     * after a cast that throws for any other type.
     */
    internal fun callSummaryPreviewActivity(
        activity: AppCompatActivity, isOfflineFlow: Boolean, fileDownloadDataHolderForReport:
        ImageDownloadUtil.FileDownloadDataHolderForReport, bitmapkey: String?,
        imagePosInField: Int
    ) {
        val recValue = fileDownloadDataHolderForReport.recordValue
        val formField = recValue.field
        // The holder's report object is cast to MCImageDownloaderTaskHolder and may be null, which
        // skips the related-data-block extras. The field's base view is then stored under
        // SUBFORM_VIEW as a user object before the intent is built.
        val mcImageDownloaderTaskHolder = fileDownloadDataHolderForReport.reportHolderObject as ZCBaseUtil.MCImageDownloaderTaskHolder?
        ZCBaseUtil.setUserObject("SUBFORM_VIEW", fileDownloadDataHolderForReport.recordValue.field.baseView)
        val intent = Intent(activity, SummaryImagePreviewActivity::class.java).apply {
            putExtra("BITMAP_KEY", bitmapkey)
            putExtra("SUMMARY_CURRENT_RECORD_ID", fileDownloadDataHolderForReport.recordId)
            putExtra("IS_OFFLINE_FLOW", isOfflineFlow)
            putExtra("SUMMARY_FIELD_TO_SHOW", recValue.field.fieldName)
            putExtra("IMAGE_POS_IN_FIELD", imagePosInField)
            // IS_SUBFORM copies the calling screen's IS_SUBFORM_RECORD_SUMMAR flag and is false
            // when that flag is absent.
            putExtra("IS_SUBFORM", activity.intent.getBooleanExtra("IS_SUBFORM_RECORD_SUMMAR", false))
        }

        val activityIntent = (activity as ZCBaseActivity).intent

        // The linked-view ids and link names are forwarded only when the calling screen is itself
        // a subform record summary. The base app and view link names come from the holder's
        // report, and a missing SUBFORM_REC_ID becomes "-1".
        if (activityIntent.getBooleanExtra("IS_SUBFORM_RECORD_SUMMAR", false)) {

            intent.apply {
                putExtra("LINK_SUB_VIEW_COMPONENT_ID", activityIntent.getLongExtra("LINK_SUB_VIEW_COMPONENT_ID", -1))
                putExtra("SUBFORM_REC_ID", activityIntent.getStringExtra("SUBFORM_REC_ID") ?: "-1")
                putExtra("IS_SUBFORM_RECORD_SUMMAR", activityIntent.getBooleanExtra("IS_SUBFORM_RECORD_SUMMAR", false))
                putExtra("IS_INLINE_SUBFORM", activityIntent.getBooleanExtra("IS_INLINE_SUBFORM", false))
                putExtra("BASE_APP_LINK_NAME", fileDownloadDataHolderForReport.zcReport.appLinkName)
                putExtra("BASE_VIEW_LINK_NAME", fileDownloadDataHolderForReport.zcReport.componentLinkName)
                putExtra("SUBFORM_APP_LINK_NAME", activityIntent.getStringExtra("LINKED_VIEW_APP_LINKNAME"))
                putExtra("SUBFORM_VIEW_LINK_NAME", activityIntent.getStringExtra("LINKED_VIEW_LINK_NAME"))
            }
        }

        // The id "-1" means the holder has no related data block. Any other id adds the block's
        // view id, its image field name and the base record id.
        if (mcImageDownloaderTaskHolder != null && mcImageDownloaderTaskHolder.viewIDOfRelatedDataBlock != "-1") {
            intent.putExtra("VIEW_ID_OF_RELATED_DATA_BLOCK", mcImageDownloaderTaskHolder.viewIDOfRelatedDataBlock)
            intent.putExtra("FIELD_NAME_IN_RELATED_DATA_BLOCK", mcImageDownloaderTaskHolder.imageFieldNameInRelatedDatablock)
            intent.putExtra("BASE_RECORD_ID_FOR_RELATED_BLOCK", mcImageDownloaderTaskHolder.baseRecordId)
        }

        // Only signature fields add IS_SIGNATURE, set to true. Other field types send no such
        // extra.
        if (formField.type == ZCFieldType.SIGNATURE) intent.putExtra("IS_SIGNATURE", true)
        activity.startActivity(intent)
    }

    /**
     * Hooks that handleActionResponse passes into DialogSuccessBtnClickListener together with the
     * queued tasks.
     */
    interface HandleActionHandlingCallback {
        fun onSuccessBtnClick(isDismiss: Boolean, isFormSubmissionFail: Boolean)

        fun isFromHtmlView(): Boolean

        fun beforeExecutingOpenUrl()
    }

    /**
     * Overload for callers without a record count. The value -1 keeps the single-record message
     * unless the result holds more than one record result.
     */
    fun handleActionResponse(
        activity: ZCBaseActivity,
        reportFragment: ZCFragment?,
        report: ZCReport?,
        actionType: ZCActionType,
        actionResult: ZCActionResult,
        methodCallback: HandleActionHandlingCallback
    ) {
        handleActionResponse(activity, reportFragment, report, actionType, -1, actionResult, methodCallback)
    }

    /**
     * Turns an action result into at most one message dialog plus a list of queued follow-up
     * tasks. Every record result is scanned, and the final step always goes through the listener,
     * either at once or from the dialog's button.
     */
    fun handleActionResponse(
        activity: ZCBaseActivity,
        reportFragment: ZCFragment?,
        report: ZCReport?,
        actionType: ZCActionType,
        recordsCount: Int,
        actionResult: ZCActionResult,
        methodCallback: HandleActionHandlingCallback
    ) {
        val successMessage: String?
        val actionResults = actionResult.recordActionResults
        // Chooses the default message: the single-record wording when there is at most one record
        // result and recordsCount is at most 1, and the bulk wording otherwise. Only DELETE and
        // DUPLICATE have defaults. Example: deleting 3 records with recordsCount 3 picks
        // recordlisting_bulkdelete_successmessage.
        successMessage = if (actionResults.size <= 1 && recordsCount <= 1)
            when (actionType) {
                ZCActionType.DELETE -> ZCViewUtil.getMessage(activity, report, R.string.recordsummary_delete_successmessage)
                ZCActionType.DUPLICATE -> ZCViewUtil.getMessage(activity, report, R.string.recordsummary_duplicate_successmessage)
                else -> null
            }
        else
            when (actionType) {
                ZCActionType.DELETE -> ZCViewUtil.getMessage(activity, report, R.string.recordlisting_bulkdelete_successmessage)
                ZCActionType.DUPLICATE -> ZCViewUtil.getMessage(activity, report, R.string.recordlisting_bulkduplicate_successmessage)

                else -> null
            }

        val dialogClickListener: DialogSuccessBtnClickListener
        var actionResultMessage: String? = null
        var successMsg: String? = null
        // Ref.ObjectRef lets the listener share a list that is created only when the first
        // OpenURLTask arrives. It stays null when no such task appears.
        val actionClickListenerRef = Ref.ObjectRef<MutableList<ZCOpenUrl>?>() //openUrls
        val isErrorMessage = actionResult.isError
        val tasksList = ArrayList<Task>()

        // Built before the loop, yet it holds the same tasksList and ref that the loop fills
        // afterwards. By the time it is clicked, it therefore sees every task and URL that was
        // collected.
        dialogClickListener = DialogSuccessBtnClickListener(
            tasksList, activity,
            reportFragment, methodCallback, actionClickListenerRef, isErrorMessage
        )

        for (recordActionResult in actionResults) {
            val actionResultsTasks = recordActionResult.taskActions

            // The last non-empty record message wins, because later record results overwrite
            // earlier ones.
            val actionResultMessag = recordActionResult.message
            if (!actionResultMessag.isNullOrEmpty()) {
                actionResultMessage = recordActionResult.message
            }

            // Alert tasks with no messages are dropped, while info and cancel tasks are always
            // queued. A success-message task only updates successMsg, and the last non-empty one
            // wins. Open-URL tasks go into the shared list, and any other task type is ignored.
            for (task in actionResultsTasks) {

                if (task is AlertTask) {
                    val messageList = task.messageList

                    if (!messageList.isNullOrEmpty()) tasksList.add(task)

                } else if (task is InfoTask) {

                    tasksList.add(task)
                } else if (task is ActionCancelTask) {

                    tasksList.add(task)

                } else if (task is SuccessMessageTask) {

                    val smsg = task.message

                    if (smsg.isNullOrEmpty().not()) successMsg = task.message
                }
                else if(task is OpenURLTask){
                    if (actionClickListenerRef.element == null) {
                        actionClickListenerRef.element = ArrayList()
                    }
                        (actionClickListenerRef.element as ArrayList<ZCOpenUrl>).add(
                            task.zcOpenUrl
                    )
                }
            }
        }

        // Message precedence: on error, the record message replaces any success-task message. On
        // success, the record message is used only when no success-task message exists. An error
        // still left without a message falls back to the result's main error message.
        if (isErrorMessage || successMsg.isNullOrEmpty()) successMsg = actionResultMessage

        if (isErrorMessage && successMsg.isNullOrEmpty())
            successMsg = actionResult.mainErrorMessage

        // No dialog is shown when there is no specific message and either no default exists or the
        // result is an error. In that case the listener runs immediately. Example: a failed custom
        // action with no messages goes straight to the listener.
        if (successMsg.isNullOrEmpty() && (successMessage.isNullOrEmpty() || isErrorMessage))

            dialogClickListener.onClick(null)

        else {
            // Shows the specific message if there is one, otherwise the default. The dialog is
            // made non-cancelable, so only its neutral button continues, and that button runs the
            // listener before dismissing.
            val alert = ZCBaseUtil.showAlertDialog(
                activity,
                if (successMsg.isNullOrEmpty().not()) successMsg else successMessage, ""
            )
            alert.setCancelable(false)

            ZCBaseUtil.getAlertDialogButton(
                alert, AlertDialog.BUTTON_NEUTRAL

            ).setOnClickListener {
                dialogClickListener.onClick(null)
                alert.dismiss()
            }
        }
    }

    /**
     * Shows the UI for one queued task and calls actionClickListener with null once the user
     * acknowledges it. Any other task type, and an alert with an empty message list, never calls
     * the listener.
     */
    internal fun handleUIForTaskAction(
        activity: ZCBaseActivity, fragment: ZCFragment?, task: Task,
        actionClickListener: View.OnClickListener
    ) {
        when (task) {

            is AlertTask -> {
                val messageList = task.messageList

                if (messageList.isNullOrEmpty().not()) {
                    // Only the first message of the list is shown. Unlike the ActionCancelTask
                    // branch, this branch does not call setCancelable(false).
                    val alert = ZCBaseUtil.showAlertDialog(activity, task.messageList[0], "")

                    ZCBaseUtil.getAlertDialogButton(
                        alert,
                        AlertDialog.BUTTON_NEUTRAL
                    ).setOnClickListener {
                        actionClickListener.onClick(null)
                        alert.dismiss()
                    }
                }
            }

            is InfoTask -> {
                // The info values are displayed by ZCBaseUtil.handleInfoValues, and its completion
                // lambda continues to the listener.
                ZCBaseUtil.handleInfoValues(activity, task.getInfoValues()) {
                    actionClickListener.onClick(null)
                }
            }

            is ActionCancelTask -> {
                // Non-cancelable, so the listener is reached only through the neutral button,
                // which runs it and then dismisses.
                val alert = ZCBaseUtil.showAlertDialog(
                    activity, task.message, "",
                )
                alert.setCancelable(false)

                ZCBaseUtil.getAlertDialogButton(
                    alert, AlertDialog.BUTTON_NEUTRAL
                ).setOnClickListener {
                    actionClickListener.onClick(null)
                    alert.dismiss()
                }
            }

            else -> {}
        }
    }

    /**
     * True for action types that may appear as a toolbar icon. The six types listed here (custom
     * action, save and remove offline, go offline and online, send as link) never qualify.
     */
    fun isNavigationActionCanBeShownAsIcon(actionType: ZCActionType): Boolean {
        return actionType != ZCActionType.CUSTOM_ACTION && actionType != ZCActionType.SAVE_OFFLINE &&
        actionType != ZCActionType.REMOVE_OFFLINE && actionType != ZCActionType.GO_OFFLINE &&
        actionType != ZCActionType.GO_ONLINE && actionType != ZCActionType.SEND_AS_LINK
    }

    /**
     * Returns the first menu action to show as an icon, or null. It applies only when reveal-first
     * is on and the list is not empty, and the first action's type must pass
     * isNavigationActionCanBeShownAsIcon. That action is returned if it is ADD, if
     * canExcludeAddAction is true, or if there are at most two actions. Example: three actions
     * starting with SEARCH and canExcludeAddAction false give null.
     */
    fun getFirstVisibleNavigationAction(navigationMenuAction: ZCRecordAction, canExcludeAddAction: Boolean = false): ZCAction? {

        var actionType:ZCActionType?
        if (navigationMenuAction.isRevealFirstAction && navigationMenuAction.actions.size > 0) {
            val actions = navigationMenuAction.actions
            actionType = actions[0].type

            if (!isNavigationActionCanBeShownAsIcon(actionType)) {
                return null
            }

            if (actionType == ZCActionType.ADD || canExcludeAddAction || navigationMenuAction.actions.size <= 2) {
                return actions[0]
            }
        }
        return null
    }

    /**
     * Badge count for a toolbar action. Search, filter, group-by and sort counts come from
     * ZCViewUtil, show/hide columns gives 0, and every other type gives -1.
     * setNavigationMenuIconView hides the badge for both 0 and -1.
     */
    fun getCountForReportAction(report : ZCReport, action : ZCAction):Int {
        when (action.type) {
            ZCActionType.SEARCH -> {
                return ZCViewUtil.getSearchCount(report)

            }
            ZCActionType.FILTER -> {
                return ZCViewUtil.getFilteredCount(report)
            }
            ZCActionType.GROUP_BY -> {
                return ZCViewUtil.getGroupedColumnsCount(report)
            }
            ZCActionType.SORT -> {
                return ZCViewUtil.getSortedColumnsCount(report)
            }
            ZCActionType.SHOW_HIDE_COLUMN ->
                return 0
            else ->
                return -1
        }
    }

    /**
     * Lists the actions from offset onward in a dialog and runs the chosen one for the record.
     * Print actions show the localized print label instead of their display name.
     */
    fun setMoreActionsDialog(activity: Activity, report: ZCReport, actionHandler: ReportActionHandler,
                             recordAction: ZCRecordAction, record: ZCRecord, offset : Int) : Dialog{
        val actions = recordAction.actions
        val itemsList = ArrayList<String>(actions.size)
        val filteredActionsList = ArrayList<ZCAction>()

        val dialogBox = AlertDialog.Builder(activity)
        var actionValueToshow: String

        for(pos in offset until actions.size) {
            actionValueToshow = actions[pos].actionDisplayName
            if(actions[pos].type == ZCActionType.PRINT) {
                actionValueToshow = activity.resources.getString(R.string.ui_label_print)
            }
            filteredActionsList.add(actions[pos])
            itemsList.add(actionValueToshow)
        }

        val adapter = ZCViewUtil.ActionsListViewAdapter(activity,itemsList.toList(), true, report, filteredActionsList)
        // Row i of the adapter maps back to actions[i + offset], because the filtered list starts
        // at offset. Example: with offset 2, tapping the first row runs actions[2].
        dialogBox.setAdapter(adapter,DialogInterface.OnClickListener{
                dialog, i ->
            actionHandler.executeAction(actions[i + offset], record)
            dialog.dismiss()
        })

        // The dialog is created and shown here, and only then passed to
        // customizeTextInAlertDialog. The caller receives the dialog already visible.
        val dialog = dialogBox.create()
        dialog.show()

        ZCBaseUtil.customizeTextInAlertDialog(dialog, activity)

        return dialog
    }

    /**
     * Replaces the menu item's action view with layout_for_menu_icon, writes the icon glyph string
     * and the badge into it, and returns the inflated view.
     */
    fun setNavigationMenuIconView(mActivity : ZCBaseActivity, menuItem: MenuItem, iconId: String, count: Int,
                                  iconTextColor: Int, countTextColor: Int, countBgColor: Int) : View{
        menuItem.setActionView(R.layout.layout_for_menu_icon)
        val relativeLayout = menuItem.actionView

        val country : ZCCustomTextView = relativeLayout.findViewById(R.id.actionbar_notifcation_textview)
        country.setIsFixedFontSize(true)
        val icon : ZCCustomTextView =relativeLayout.findViewById(R.id.actionbar_menu_image)
        icon.gravity = Gravity.CENTER
        icon.text = iconId
        icon.setTextColor(iconTextColor)
        country.setTextColor(countTextColor)


        // A count of 0 or below, including the -1 from getCountForReportAction, hides the badge.
        if (count <= 0) {
            country.visibility = View.GONE
        } else {
            country.visibility = View.VISIBLE
            // The badge's background in the layout must be a GradientDrawable, or this cast
            // throws.
            val bg = country.background as GradientDrawable
            bg.setColor(countBgColor)

            country.text = count.toString()

            if (country.layoutParams is ViewGroup.MarginLayoutParams) {
                val p = country.layoutParams as ViewGroup.MarginLayoutParams
                // The margins are density-scaled: 7 dp at the top and 9 dp on the right. Example:
                // at density 2.0 they are 14 px and 18 px.
                val scale = mActivity.resources.displayMetrics.density

                p.setMargins(
                    0, (7 * scale).toInt(), (9 * scale).toInt(), 0
                )
            }
        }
        return relativeLayout
    }

    /**
     * Shows a popup of the menu actions that follow the first offset entries. An offset of 0 or
     * below uses the whole list.
     */
    fun showPopupNavigationMenu(
        mActivity: ZCBaseActivity, fragmentView: View, zcReport: ZCReport,
        offset: Int, navigationMenuAction: ZCRecordAction, anchorView : View,
        callback: NavigationActionsPopupCallback
    ) {
        val menuActionList: List<ZCAction> = if (offset > 0) navigationMenuAction.actions.subList(offset, navigationMenuAction.actions.size) else navigationMenuAction.actions
        showPopupNavigationMenu(mActivity, fragmentView, zcReport, menuActionList, anchorView, callback)
    }

    /**
     * Builds a fixed two-entry export menu (whole report, then selected records) with fixed ids
     * and shows it through the shared popup.
     */
    fun showExportPopupNavigationMenu(mActivity: ZCBaseActivity, fragmentView: View, zcReport: ZCReport, anchorView: View, callback: NavigationActionsPopupCallback) {
        val defaultNavigationActionsList = ArrayList<ZCAction>()

        var actionType = ZCActionType.EXPORT_WHOLE_REPORT
        var exportAllRecordsDisplayName = ZCViewUtil.getMessage(mActivity, zcReport, R.string.recordlisting_action_export_label_exportallrecords)
        var entryObj = ZCAction(actionType, exportAllRecordsDisplayName, "78900000000107")
        defaultNavigationActionsList.add(entryObj)

        actionType = ZCActionType.EXPORT_SELECTED_RECORD
        val exportSelectedRecordsDisplayName = ZCViewUtil.getMessage(mActivity, zcReport, R.string.recordlisting_action_export_label_exportselectedrecords)
        entryObj = ZCAction(actionType, exportSelectedRecordsDisplayName, "78900000000108")
        defaultNavigationActionsList.add(entryObj)

        showPopupNavigationMenu(mActivity, fragmentView, zcReport, defaultNavigationActionsList, anchorView, callback)
    }

    /**
     * Shows a list popup next to anchorView. Its height is capped by the fragment view, and its
     * width is a share of the screen: 40% on tablets and 50% otherwise.
     */
    fun showPopupNavigationMenu(
        mActivity: ZCBaseActivity, fragmentView: View, zcReport: ZCReport,
        zcActions: List<ZCAction>, anchorView: View,
        callback: NavigationActionsPopupCallback) {

        val drawerMaxWidth = if (ZOHOCreator.isTablet(mActivity)) 0.4f else 0.5f
        val popUp = PopupWindow(mActivity)
        val inflater: LayoutInflater = mActivity.layoutInflater
        val layout = inflater.inflate(R.layout.action_more_popup, null)
        val customLinearLayout: CustomLinearLayout = layout as CustomLinearLayout

        // Uses measuredHeight, so fragmentView must already be measured. Before measuring, the cap
        // would be 0 minus 4 dp.
        val popupLayoutMaxLimit = fragmentView.measuredHeight - ZCBaseUtil.dp2px(4, mActivity)
            customLinearLayout.setMaxHeight(popupLayoutMaxLimit)
        val listView: ListView = customLinearLayout.
        findViewById(R.id.action_more_popup_window) as ListView

        val titleView: ZCCustomTextView = customLinearLayout.
        findViewById(R.id.action_more_titleView) as ZCCustomTextView
        titleView.visibility = View.GONE

        val actionTypeStrings = ArrayList<String>()
        for (zcAction in zcActions) {
            actionTypeStrings.add(zcAction.actionDisplayName)
        }
            val adapter = ZCViewUtil.ActionsListViewAdapter(mActivity, actionTypeStrings, true, zcReport, zcActions)

        listView.divider = null
        listView.adapter = adapter
        // The row position indexes zcActions directly, because the adapter was built from that
        // same list in the same order.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            callback.onActionClick(zcActions[i])
            popUp.dismiss()
        }
        // In landscape the share is applied to the display height, usually the shorter side, so
        // the width stays similar in both orientations. Example: a 1080x2340 screen gives 540 px
        // in portrait and, with a height of 1080 in landscape, 540 px again.
        popUp.width = if (mActivity.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE) (mActivity.windowManager.defaultDisplay.height * drawerMaxWidth).toInt() else
            (mActivity.windowManager.defaultDisplay.width * drawerMaxWidth).toInt()
        popUp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popUp.isOutsideTouchable = true
        popUp.isFocusable = true
        popUp.contentView = customLinearLayout
        if (ZCBaseUtil.isRTL(mActivity)) {
            popUp.animationStyle = R.style.popup_overflow_animation_rtl
        } else {
            popUp.animationStyle = R.style.popup_overflow_animation
        }

        val bgDrawable = ContextCompat.getDrawable(mActivity, R.drawable.action_menu_popup_default_bg)
        popUp.setBackgroundDrawable(bgDrawable)
        popUp.elevation = ZCBaseUtil.dp2pxFloat(7, mActivity)

        val offsetX = ZCBaseUtil.dp2px(4, mActivity)

        val location = IntArray(2)
        anchorView.getLocationOnScreen(location)

        // In RTL the popup's left edge sits at the anchor's left edge. In LTR its right edge lines
        // up with the anchor's right edge minus 4 dp, and it is shifted down 4 dp. Example: anchor
        // x 1000, width 100, popup width 540 and 4 dp = 12 px give x = 1000 - 540 + 100 - 12 =
        // 548.
        if(ZCBaseUtil.isRTL(mActivity))
            popUp.showAtLocation(
                anchorView, Gravity.NO_GRAVITY,
                location[0], location[1]
                )
          else {
            popUp.showAtLocation(
                anchorView, Gravity.NO_GRAVITY,
                location[0] - popUp.width + anchorView.measuredWidth - offsetX,
                location[1] + (offsetX)
            )
        }
    }

    /**
     * Keeps input order and duplicates, and an empty list gives an empty list.
     */
    fun getRecordIDListFromRecords(records: List<ZCRecord>): List<String> {
        val recordIDList: MutableList<String> = ArrayList()
        for (zcRecord in records) {
            recordIDList.add(zcRecord.recordId)
        }
        return recordIDList
    }

    /**
     * Progress text shown while an action runs. Duplicate and delete use report-aware messages,
     * and push-notification changes get "..." appended. Offline save shows the preparing label,
     * and every other type shows the generic loading label with "...".
     */
    fun getLoaderMessageForAction(activity: ZCBaseActivity, report: ZCReport, actionType: ZCActionType) : String {
        when (actionType) {
            ZCActionType.DUPLICATE -> return ZCViewUtil.getMessage(activity, report,
                R.string.recordsummary_label_duplicating)
            ZCActionType.DELETE -> return ZCViewUtil.getMessage(activity, report,
                R.string.recordsummary_label_deleting)
            ZCActionType.ENABLE_PUSH_NOTIFICATION -> return activity.resources
                .getString(R.string.recordlisting_pushnotification_message_enableforthisreport) + "..."
            ZCActionType.DISABLE_PUSH_NOTIFICATION -> return activity.resources
                .getString(R.string.recordlisting_pushnotification_message_disableforthisreport) + "..."
            ZCActionType.SAVE_OFFLINE -> return activity.resources.getString(R.string.downloadsoffline_label_preparing)
            else -> return activity.resources.getString(R.string.ui_label_loading) + "..."
        }
    }

    /**
     * Opens the form screen registered by FormModuleUIHelper with RELATED_VIEW_ADD_RECORD set. The
     * component travels through ZOHOCreator.currentComponent instead of the intent, so it is
     * assigned before the launch. Request code 54 is used in both branches. When a fragment is
     * given it starts the activity, so the result is delivered to that fragment.
     */
    fun relatedViewAddRecordAction(activity: ZCBaseActivity, fragment: Fragment?, component: ZCComponent) {
        val addRecordIntent = Intent(
            activity,
            ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java).getIntentClass(ZCComponentType.FORM)
        )
        addRecordIntent.putExtra("RELATED_VIEW_ADD_RECORD", true)
        ZOHOCreator.currentComponent = component
        if (fragment != null) {
            fragment.startActivityForResult(addRecordIntent, 54)
        } else {
            activity.startActivityForResult(addRecordIntent, 54)
        }
    }

    /**
     * Sends a print job named after the app label, and A4 is used when no media size is given. The
     * print key and the page-number setting go to AndroidViewPrintAdapter, and the print service
     * is taken from the activity's primaryBaseContext.
     */
    fun setSettingsToZCAndroidViewPrintDocumentAdapter(mActivity: ZCBaseActivity, mediaSize : MediaSize?, printKey : String?,
                                                       isPageSettingEnabled : Boolean, printCallback : PrintAdapterCallback) {
        val printService = mActivity.primaryBaseContext.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = mActivity.getString(R.string.ui_label_appname).trimIndent()
        val printBuilder = PrintAttributes.Builder()
        if (mediaSize == null) {
            printBuilder.setMediaSize(MediaSize.ISO_A4)
        } else {
            printBuilder.setMediaSize(mediaSize)
        }
        val adapter = AndroidViewPrintAdapter(mActivity, printCallback, printKey)
        adapter.setPageNumberShown(isPageSettingEnabled)
        printService.print(jobName, adapter, printBuilder.build())
    }


    /**
     * A null bitmap removes the key instead of storing it, so the same call also clears an entry.
     */
    fun addBitmapToMemoryCache(key: String, bitmap: Bitmap?) {
        if (bitmap == null) {
            mMemoryCache.remove(key)
        } else {
            mMemoryCache.put(key, bitmap)
        }
    }

    /**
     * A null key returns null without touching the cache, and a cache miss also returns null.
     */
    fun getBitmapFromMemCache(key: String?): Bitmap? {
        if (key == null) return null
        return mMemoryCache.get(key)
    }

    /**
     * Returns the first action of the given type in list order. It returns null when there is no
     * record action or no action of that type.
     */
    fun getActionFromRecordAction(recordAction: ZCRecordAction?, actionType: ZCActionType) : ZCAction? {
        if(recordAction == null) {
            return null
        }

        for(action in recordAction.actions) {
            if(action.type == actionType) {
                return action
            }
        }
        return null
    }

    internal fun configureEmbedPageFragmentContainerHeightIfUnavailable(
        context: Context,
        fragmentView: View,
        parentContainer: ViewGroup?,
    ) {
        // Calculate available height for containerView
        val containerLayoutParams = parentContainer?.layoutParams
        // Returns early when there is no container or it has no layout params.
        val parentContainerHeight = containerLayoutParams?.height ?: return
        // Acts only when the parent container's height is WRAP_CONTENT. The fragment view then
        // gets a fixed height of 70% of ZCBaseUtil.getDeviceLargeSize, so fragmentView must
        // already have layout params. Example: a large size of 2000 px gives 1400 px.
        val shouldAddCustomHeightToContainerView = parentContainerHeight == ViewGroup.LayoutParams.WRAP_CONTENT

        if (shouldAddCustomHeightToContainerView) {
            val fragmentContainerViewLP = fragmentView.layoutParams
            fragmentContainerViewLP.height =
                (ZCBaseUtil.getDeviceLargeSize(context) * 0.70f).toInt()
            fragmentView.layoutParams = fragmentContainerViewLP
        }
    }

    /**
     * Passes an activity result to ZCBaseUtilKt.handleScriptActionsInComponent with a report
     * handler that wraps the view model, and returns its Boolean unchanged.
     */
    fun handleScriptActionsInReport(
        activity: ZCBaseActivity,
        parentFragment: Fragment?,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        viewModel: ReportBaseViewModel<*>
    ): Boolean {
        return ZCBaseUtilKt.handleScriptActionsInComponent(
            activity,
            parentFragment,
            requestCode,
            resultCode,
            data,
            HandleScriptActionsInReport(viewModel)
        )
    }

    /**
     * When other views are still downloading offline, asks the user before this report's download
     * starts. A null or empty list does nothing. The dialog can be neither cancelled nor dismissed
     * by an outside touch, so one of its two buttons must be used.
     */
    fun checkAndPromptUserActionsForDownloadedViews(zcViewsInProgressOfflineDownload: MutableList<String>?,
                                                    mActivity: Activity, fragment: ZCFragment, report: ZCReport, actionHandler: ReportActionHandler) {
        if (zcViewsInProgressOfflineDownload != null && zcViewsInProgressOfflineDownload.size > 0) {
            val message = mActivity.resources.getString(R.string.downloadsoffline_message_oldviewdownloadsaction)

            val dialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(mActivity, "", message,
                mActivity.resources.getString(R.string.downloadsoffline_label_oldviewdownloadsactionpositivebutton))


            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)

            val alertDialogButton = ZCBaseUtil.getAlertDialogButton(
                dialog, AlertDialog
                    .BUTTON_NEGATIVE)
            // The negative button may be a plain Button or a custom ViewGroup with its own text
            // view, and each gets a different label. Any other view type keeps its default text.
            if (alertDialogButton is Button) {
                alertDialogButton.setText(R.string.downloadsoffline_label_oldviewdownloadsactionnegativebutton)
            } else if (alertDialogButton is ViewGroup) {
                (alertDialogButton.findViewById<View>(R.id.dialogMessageNegativeBtnTxt) as TextView)
                    .setText(mActivity.resources.getString(R.string.ui_label_close))
            }

            ZCBaseUtil.getAlertDialogButton(
                dialog, AlertDialog
                    .BUTTON_NEGATIVE
            ).setOnClickListener {
                // Negative choice: removes every listed in-progress download, empties the caller's
                // list in place, and then closes the dialog.
                for (i in zcViewsInProgressOfflineDownload.indices) {
                    ZCOfflineUtil.removeDownloadedZCView(zcViewsInProgressOfflineDownload[i])
                }
                zcViewsInProgressOfflineDownload.clear()
                dialog.dismiss()
            }


            ZCBaseUtil.getAlertDialogButton(
                dialog, AlertDialog
                    .BUTTON_POSITIVE
            ).setOnClickListener {
                // Positive choice continues only when checkDrawOverOtherAppsPermission returns
                // true, and otherwise the dialog stays open. It then removes the other downloads
                // as the negative button does, runs the report's SAVE_OFFLINE navigation action if
                // one exists, and closes.
                if (AppPermissionsUtil.checkDrawOverOtherAppsPermission(
                        mActivity, fragment, 1, 104, true
                    )
                ) {
                    //removeing other zcviews in download if any in other zcviews
                    for (i in zcViewsInProgressOfflineDownload.indices) {
                        ZCOfflineUtil.removeDownloadedZCView(zcViewsInProgressOfflineDownload[i])
                    }
                    zcViewsInProgressOfflineDownload.clear()

                    val reportSaveOfflineAction = report.navigationMenuAction?.actions?.find {
                          it.type == ZCActionType.SAVE_OFFLINE
                    }

                    if(reportSaveOfflineAction != null) {
                        actionHandler.executeAction(reportSaveOfflineAction)
                    }
                    dialog.dismiss()
                }

            }

        }
    }

    /**
     * Builds the thumbnail URL for the record's AR model, and loads nothing when there is no URL.
     * When isAsyncTaskAllowed is true, the load runs on Dispatchers.Default in a scope of its own.
     * Otherwise Glide loads it straight into the view.
     */
    fun loadARModelThumbnailImage(context: Context, zcReport: ZCReport, recordId: String,
                                          zcField: ZCField, arModel : ARModel,
                                          imageView: ImageView, isAsyncTaskAllowed : Boolean) {
        val zoomedUrl = ZOHOCreatorReportUtil.getARModelThumbnailDownloadUrl(zcReport, recordId, zcField, arModel)
        val glideUrl = zoomedUrl?.let { ZCBaseUtilKt.getGlideUrl(it) }
        if (glideUrl != null) {
            if (isAsyncTaskAllowed) {
                CoroutineScope(Dispatchers.Default).launch {
                    loadArModelThumbnailImageAsync(context, glideUrl, imageView)
                }
            } else {
                ZCBaseUtilKt.getGlideRequestManager(context).load(glideUrl).into(imageView)
            }
        }
    }

    // The thumbnail is fetched off the main thread and set on the main thread; a failed fetch leaves
    // the view as it was.
    private suspend fun loadArModelThumbnailImageAsync(context: Context, glideUrl: GlideUrl, imageView: ImageView) {
        // submit().get() blocks the current worker thread until Glide delivers the drawable, and
        // every Exception type is caught here.
        val drawable = try {
            ZCBaseUtilKt.getGlideRequestManager(context).load(glideUrl).submit().get()
        } catch (e: Exception) {
            return
        }
        // Views may only be changed on the main thread, so the call switches there before setting
        // the drawable.
        withContext(Dispatchers.Main) { imageView.setImageDrawable(drawable) }
    }

    /**
     * Default AR viewer setup for reports: model annotations and the done action are turned off,
     * and the type is passed through.
     */
    fun getARViewerDefaultConfig(type: ARViewerType) : ARViewerConfig {
        val config = ARViewerConfig(type)
        config.isModelAnnotationAllowed = false
        config.isDoneActionEnabled = false
        return config
    }

    /**
     * Downloads a report's records into a local table in batches and reports progress through
     * offlineIndexUpdateCallback. It throws ZCException when no records DB helper exists, or on a
     * retry when reloading the stored report raises CloneNotSupportedException. Failures inside
     * the batch loop are marked and reported through setErrorOccurred. Only exceptions outside
     * ZCException, NumberFormatException and CloneNotSupportedException are then rethrown.
     */
    @Throws(ZCException::class)
    suspend fun saveReportOffline(mActivity: Context, zcApplication: ZCApplication?, component: ZCComponent,
                                  recordsCount: Int, isDownloadInProgress: Boolean,
                                  zcViewTableName: String?, isOfflineSyncRequired: Boolean,
                                  offlineIndexUpdateCallback: OfflineHelper) {
        var zcViewTableName = zcViewTableName
        var currentReport: ZCReport? = null
        var zcRecordsDBHelper: ZCRecordsDBHelper? = null
        zcRecordsDBHelper = ZOHOCreator.recordDBHelper
        if (zcRecordsDBHelper == null) {
            val zcException = ZCException(
                mActivity.getString(R.string.commonerror_erroroccured),
                2, "DB Helper is null"
            )

            throw zcException
        }
        val appName = component.appLinkName
        val appOwner = component.appOwner
        val viewName = component.componentLinkName
        var errorOccurred = false
        // A fresh download starts at record position 1, and maxLimitDownload is the batch size
        // asked of each storeRecordsOffline call.
        var startingRecordsIndex = 1
        val maxLimitDownload = 200
        var downloadException: Exception? = null
        var needToRespond = false

        var isCancelledByUserDuringDownload = false
        // A retry must receive the existing table name, while a fresh download derives it from the
        // owner, app and view link names. Example: owner o, app a and view v give
        // zcViewOffline_o_a_v.
        if (isDownloadInProgress) {
            zcViewTableName = zcViewTableName!!
        } else {
            zcViewTableName = "zcViewOffline_" + appOwner + "_" + appName + "_" + viewName
        }
        var totalRecordsCount = recordsCount
        //The below if block is used for retrying download.
        if (isDownloadInProgress) {
            // On a retry, TOTAL_RECORDS_COUNT must be stored for the table, and its value becomes
            // the total. The report is rebuilt from the offline table and its in-memory records
            // are cleared before the batches resume.
            try {
                val recordsCountCurrentIndex = zcRecordsDBHelper.
                getValueOfColumnFromViewDetails(
                    "TOTAL_RECORDS_COUNT",
                    zcViewTableName
                )
                totalRecordsCount = recordsCountCurrentIndex!!.toInt()


                component.setOfflineStoredTableName(zcViewTableName)
                currentReport = ZOHOCreatorReportUtil.getReport(false, component)
                currentReport.clearRecords()
            } catch (e: CloneNotSupportedException) {
                Log.e("ZC Report UI Util", e.message!!)
                throw ZCException(mActivity.getString(R.string.commonerror_erroroccured), 2, e.message)
            }
        }

        // A count of -1 means the caller has none, so it is fetched with getRecordsCountForReport.
        if (totalRecordsCount == -1) {
            totalRecordsCount = ZOHOCreatorReportUtil.getRecordsCountForReport(component, null)
        }

        if (isDownloadInProgress) {
            val downloadedRowsCount = zcRecordsDBHelper.getRowsCount(zcViewTableName)
            zcRecordsDBHelper.getValueOfColumnFromViewDetails("TOTAL_RECORDS_COUNT", zcViewTableName)
            // START_INDEX must be stored for the view. Together with the rows already saved, it
            // decides where the retry resumes.
            val startIndex = zcRecordsDBHelper.
            getValueOfColumnFromViewDetails(
                "START_INDEX", zcViewTableName
            )!!.toInt()

            val recordSizeToStart: Int
            // On a retry the next batch starts one past the stored start index plus the rows
            // already saved. Example: the stored start 0 with 400 rows saved resumes at 401. With
            // no saved rows it restarts at the stored start index.
            recordSizeToStart = if (downloadedRowsCount > 0) {
                startIndex + downloadedRowsCount + 1
            } else {
                startIndex
            }

            startingRecordsIndex = recordSizeToStart
        }

        // Called before the first batch, with a flag that tells the callback whether this is a
        // resumed download.
        offlineIndexUpdateCallback.initialDownloadStarted(zcViewTableName, totalRecordsCount, isDownloadInProgress)


        // responseCallbackFlag is true only for the first batch of a fresh download, because it is
        // cleared after every batch and retries never set it. The batch time is saved through
        // setOneDownloadRequestTime only while it is true.
        val needToResponseCallBacks = !isDownloadInProgress
        var responseCallbackFlag = needToResponseCallBacks

        try {
            val addToBatchList: MutableList<ZCRecord> = ArrayList()
            var timeTookForRecordsResposne: Long
            val requiredRecordsLimit = totalRecordsCount
            // Each pass stores up to 200 records from startingRecordsIndex and then advances it by
            // 200. Example: a fresh download asks for 1, 201, 401 and so on, until the returned
            // report has isLastReached or the callback reports the view cancelled.
            do {
                val offlineStoreStartTime = System.currentTimeMillis()

                // The returned report replaces currentReport and is passed into the next call, so
                // state carries across batches. zcApplication must not be null here.
                currentReport = ZCOfflineUtil.storeRecordsOffline(
                    zcApplication!!,
                    component,
                    currentReport,
                    startingRecordsIndex,
                    maxLimitDownload,
                    totalRecordsCount,
                    zcViewTableName!!,
                    responseCallbackFlag,
                    false,
                    requiredRecordsLimit,
                    isOfflineSyncRequired
                )

                timeTookForRecordsResposne = System.currentTimeMillis() - offlineStoreStartTime
                startingRecordsIndex += maxLimitDownload
                if (responseCallbackFlag) {
                    zcRecordsDBHelper.setOneDownloadRequestTime(zcViewTableName, timeTookForRecordsResposne)
                }

                offlineIndexUpdateCallback.
                setProgress(zcViewTableName, timeTookForRecordsResposne, false)

                // Cancellation is checked only between batches, so a batch that has started always
                // completes first.
                isCancelledByUserDuringDownload = offlineIndexUpdateCallback.isCancelled(zcViewTableName)
                responseCallbackFlag = false
            } while (!currentReport!!.isLastReached && !isCancelledByUserDuringDownload)
            // Only a finished, uncancelled download gets status 1, its final row count, and the
            // completion-viewed flag, followed by setFinished(false).
            if (!isCancelledByUserDuringDownload) {
                zcRecordsDBHelper.updateValuesInOfflineViewsDetailTable(
                    "view_details", "1", "STATUS", zcViewTableName
                )

                val downloadedRecordsCount = zcRecordsDBHelper.getRowsCount(zcViewTableName)
                zcRecordsDBHelper.updateValuesInOfflineViewsDetailTable(
                    "view_details",
                    downloadedRecordsCount.toString() + "",
                    "DOWNLOADED_COUNT",
                    zcViewTableName
                )


                zcRecordsDBHelper.setIsDownloadCompletionViewedByUserInViewTable(zcViewTableName, true)
                offlineIndexUpdateCallback.setFinished(zcViewTableName, false)
            }
        } catch (e: ZCException) {
            Log.e("", e.toString())
            downloadException = e
            errorOccurred = true
        } catch (e: NumberFormatException) {
            Log.e("", e.toString())
            downloadException = e
            errorOccurred = true
        } catch (e: CloneNotSupportedException) {
            Log.e("", e.toString())
            downloadException = e
            errorOccurred = true
        } catch (e: Exception) {
            Log.e("", e.toString())
            downloadException = e
            errorOccurred = true
            needToRespond = true
        }
        // Cancellation takes priority over an error. A cancelled download logs an analytics event,
        // deletes the view's stored data and reports setFinished(true). An error marks status 2
        // and passes the exception to setErrorOccurred.
        if (errorOccurred || isCancelledByUserDuringDownload) {
            if (isCancelledByUserDuringDownload) {
                ZOHOCreator.addJAnalyticsEvent(15050)

                //also removing the view details table....
                ZCOfflineUtil.removeDownloadedZCView(zcViewTableName)
            } else if (errorOccurred) {
                zcRecordsDBHelper.updateValuesInOfflineViewsDetailTable(
                    "view_details",
                    "2",
                    "STATUS",
                    zcViewTableName
                )
            }





            if (isCancelledByUserDuringDownload) {
                offlineIndexUpdateCallback.setFinished(zcViewTableName, true)
            } else {
                offlineIndexUpdateCallback.setErrorOccurred(zcViewTableName, downloadException!!)
            }
        }


        // Rethrown only after the status and callbacks are updated, so the caller learns of the
        // failure after cleanup. The exception message is empty.
        if (needToRespond) {
            throw RuntimeException("")
        }
    }

    /**
     * Maps a ZML font style to the matching custom text style and gets the typeface from
     * TypefaceManager. REGULAR and any other style give NORMAL.
     */
    fun getTypeface(context: Context, fontInfo: FontInfo): Typeface {

        val customTextStyle = when (fontInfo.fontStyle) {
            FontStyle.BOLD -> {
                ZCCustomTextStyle.BOLD
            }

            FontStyle.ITALIC -> {
                ZCCustomTextStyle.ITALIC
            }

            FontStyle.BOLD_ITALIC -> {
                ZCCustomTextStyle.BOLD_ITALIC
            }

            FontStyle.REGULAR -> {
                ZCCustomTextStyle.NORMAL
            }
            else -> ZCCustomTextStyle.NORMAL
        }
        return TypefaceManager.getInstance().getTypeface(context, customTextStyle)
    }

    /**
     * Builds a ripple button background with rounded, stroked shapes for the enabled and disabled
     * states and a mask shape of the same radius. In dark mode the stroke and ripple colour follow
     * the theme's primary text colour, falling back to the theme text colour. In light mode a
     * fixed resource colour is used.
     */
    fun getCustomActionButtonBackground(context: Context): Drawable {

        val strokeColor : Int
        if(ZCBaseUtilKt.isDarkModeApplied(context)) {
            strokeColor = context.getZCAndroidTheme()?.colorPrimaryForText?:
            ZCBaseUtilKt.getThemeTextColor(context)
        } else
        strokeColor = ContextCompat.getColor(context,R.color.detail_view_table_layout_action_btn_stroke_color)

        val drawable = StateListDrawable()
        // The disabled entry uses the negated attribute, which StateListDrawable matches when the
        // view is not enabled. The two state sets can never match together, so the HashMap's
        // unordered iteration does not change which drawable is picked.
        val stateDrawableMap: MutableMap<Int?, GradientDrawable?> = hashMapOf(
            android.R.attr.state_enabled to ZCBaseUtilKt.getGradientDrawable(
               ContextCompat.getColor(context, R.color.detail_view_table_layout_action_btn_bg_1),
                0,
                context.resources.getDimension(R.dimen.report_custom_action_button_corner_radius).toInt(),
                context.resources.getDimension(R.dimen.report_custom_action_button_stroke_width).toInt(),
                strokeColor
            ),
            -android.R.attr.state_enabled to ZCBaseUtilKt.getGradientDrawable(
               ContextCompat.getColor(context, R.color.detail_view_table_layout_action_btn_bg_1),
                0,
                context.resources.getDimension(R.dimen.report_custom_action_button_corner_radius).toInt(),
                context.resources.getDimension(R.dimen.report_custom_action_button_stroke_width).toInt(),
                ContextCompat.getColor(context, R.color.detail_view_table_layout_action_disabled_btn_stroke_color)
            ),
        )
        // A null key would fall back to 0, but both keys here are non-null.
        stateDrawableMap.forEach { (key, value) -> drawable.addState(intArrayOf(key ?: 0), value) }


        val bgColor = ContextCompat.getColor(context, R.color.detail_view_table_layout_action_btn_bg)
        val shape = ZCBaseUtilKt.getGradientDrawable(
            bgColor,
            0,
            context.resources.getDimension(R.dimen.report_custom_action_button_corner_radius).toInt()
        )

        // The state drawable is the ripple's content and the shape is its mask, which keeps the
        // ripple inside the rounded outline.
        return RippleDrawable(ColorStateList.valueOf(strokeColor), drawable, shape)
    }
}
