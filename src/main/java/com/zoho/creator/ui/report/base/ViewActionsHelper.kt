/*
 * Prints, or downloads as a PDF, one record of a report, where the caller's component carries the
 * record's link id in its query string. The public entry point stores the request in fields and
 * checks whether the component matches the view already open. If it does, it reuses that report.
 * If not, loadZCViewForPrint fetches the report and re-enters the private overload. That overload
 * takes one of three routes: a permission-checked PDF download, a server-rendered PDF print, or a
 * search for the record followed by an audit log and a local print adapter. Later asynchronous
 * steps read those fields, so the entry point must run first.
 */
package com.zoho.creator.ui.report.base

import android.annotation.SuppressLint
import android.print.PrintAttributes
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.zoho.creator.framework.interfaces.TaskStatusCallback
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.report.ZCActionType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.CoroutineTaskInvoker
import com.zoho.creator.ui.base.ZCAsyncTaskInterface
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.base.print.PrintAdapterCallback
import com.zoho.creator.ui.base.print.PrintViewReadyCallback
import com.zoho.creator.ui.report.base.utils.PrintUtil
import com.zoho.creator.zml.android.util.PrintCallback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class ViewActionsHelper(activity: AppCompatActivity,fragment : Fragment?) :
    CoroutineTaskInvoker, ZCAsyncTaskInterface {

    private val mainThreadCoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Always assigned in init, which throws before assignment unless a ZCBaseActivity was passed.
     */
    internal lateinit var activity: ZCBaseActivity

    /**
     * Set only when the fragment is a ZCFragment; getContentView uses !! and so throws when it is
     * null.
     */
    private var contentView: View? = null

    private var zcFragment: ZCFragment? = null

    internal var zcComponent: ZCComponent? = null
    private var pdfFileName: String? = null
    private var isPDFUrl = false
    internal var zcReport: ZCReport? = null
    private var selectedRecordToPrint: ZCRecord? = null
    private var printCallback: PrintCallback? = null

    /**
     * Moved here from the component's query string; a null value is read as "-1", meaning no
     * record.
     */
    internal var recLinkID: String? = null

    /**
     * Both ids are looked up in the activity's layout to show progress and network-error screens
     * during the fetch.
     */
    val progressBarId: Int = R.id.relativelayout_progressbar
    val reloadPageId: Int = R.id.networkerrorlayout
    // The print loader, as the PDF fetch for a print shows it.
    private val loaderTypeForPrint = 998

    /**
     * The non-null contract of getContentView holds only when a ZCFragment was given.
     */
    override fun getContentView(): View {
        return contentView!!
    }

    override fun getFragmentView(): View? {
        return contentView
    }

    init {
        if (activity !is ZCBaseActivity) {
            throw IllegalArgumentException("ZCBaseActivity needed for ViewActionsHelper.. ")
        }
        this.activity = activity

        if (fragment != null && fragment is ZCFragment) {
            contentView = fragment.getFragmentView()
            zcFragment = fragment
        }
    }

    /**
     * Stores the print request in fields, then either prints from the report already on screen or
     * fetches the report first.
     */
    fun doPrintorPdfActionForRecord(zcComponent: ZCComponent, pdfFileName: String?, isPDFUrl: Boolean, printCallback: PrintCallback?) {
        this.printCallback = printCallback
        this.zcComponent = zcComponent
        // The query string is cleared on the component and kept apart, so getReport later receives
        // the link id as its own argument.
        recLinkID = zcComponent.queryString
        zcComponent.queryString = null
        this.pdfFileName = pdfFileName
        this.isPDFUrl = isPDFUrl
        // A match means the record's report is already loaded as the current view, so no fetch is
        // needed.
        val equals = isComponentsEqual(zcComponent, ZOHOCreator.currentView)
        if(equals){
            // Passing false makes the overload collect records with getAllRecords rather than
            // trusting report.records.
            doPrintorPdfActionForRecord(ZOHOCreator.currentView as ZCReport, zcComponent, pdfFileName, false)
        } else {
            val properties = AsyncProperties(this)
            properties.isShowAlertDialogForErrorOccurredCase = true
            properties.progressbarId = progressBarId
            properties.networkErrorId = reloadPageId

            properties.loaderType = loaderTypeForPrint
            loadZCViewForPrint(properties)
        }

    }

    /**
     * The isCurrentViewExecuted flag is true only after loadZCViewForPrint has fetched the report;
     * it decides whether a missing record triggers one more fetch.
     */
    private fun doPrintorPdfActionForRecord(report: ZCReport, component: ZCComponent?, fileName: String?, isCurrentViewExecuted: Boolean) {
        zcReport = report
        // The direct download applies only to PDF URLs of custom record summaries or print
        // templates; other reports fall through to printing.
        if ((isPDFUrl && (report.isCustomRecordSummary || report.isPrintTemplate))) {
            val recId = getRecIdFromString(recLinkID)
            val downloadURL = ZOHOCreatorReportUtil.getRecordPDFDownloadURL(
                report.zCApp,
                report.componentLinkName,
                report.isPrintTemplate,
                recId,
                ZCActionType.EXPORT
            )
            // Falls back to the report's name, so a report named "Orders" saves as "Orders.pdf".
            if (pdfFileName == null || pdfFileName!!.length == 0) pdfFileName = report.componentName + ".pdf"
            val appPermissionRequestCallback : AppPermissionRequestCallback= object : AppPermissionRequestCallback {
                 override fun onPermissionGranted() {
                    if (zcFragment != null) {
                        zcFragment!!.reloadComponent()
                    }
                    if (printCallback != null) printCallback!!.onPrintFinish()
                    ZCViewUtil.downloadRecords(activity, null, downloadURL, pdfFileName!!, null)
                }

                // A denial leaves the download undone and sends no callback.
                override fun onPermissionRequestDenied() {}
            }
            val permissionRequired = AppPermissionsUtil.checkAppPermission(
                activity, zcFragment,
                103,
                211,
                true, false, null,
                appPermissionRequestCallback
            )
            // A true result lets the grant path run at once: the fragment reloads, the print
            // callback finishes, and the download starts.
            if (permissionRequired) {
                appPermissionRequestCallback.onPermissionGranted()
            }
            return
        } else if (zcFragment != null) {
            // Marks the fragment for the print paths below, which show a print screen rather than
            // downloading.
            zcFragment!!.finishAfterPrint = true
        }

        // For these reports the server renders the PDF; the LoaderInfo lambda shows the progress
        // bar when doShow is true and dismisses it otherwise.
        if (report.isCustomRecordSummary || report.isPrintTemplate) {
            val recId = getRecIdFromString(recLinkID)
            ZCBaseUtil.setLoaderType(loaderTypeForPrint)
            ZCViewUtil.fetchPdfFileAndShowPrintScreen(activity, report, recId, ZCViewUtil.LoaderInfo { doShow ->
                if (doShow) ZCBaseUtil.showProgressBar(activity, activity.findViewById<RelativeLayout>(progressBarId)) else ZCBaseUtil.dismissProgressBar(activity.findViewById(progressBarId))
            }, printCallback)
            return
        }

        // For a report taken from the current view, getAllRecords must get a known type, because
        // it returns null for a null or UNKNOWN type and the !! then throws.
        val allRecords: List<ZCRecord?>? =
            if (isCurrentViewExecuted) report.records else this.getAllRecords(report)!!
        val recId = getRecIdFromString(recLinkID)
        // With no link id, recId is "-1", no branch runs and nothing is printed.
        if (recId != "-1") {
            selectedRecordToPrint = null
            // A linear scan keeps the first record whose id equals recId.
            for (record in allRecords!!) {
                if (record!!.recordId == recId) {
                    selectedRecordToPrint = record
                    break
                }
            }
            // A record missing from the current view's data triggers one fresh fetch by link id.
            // If a fetched report still lacks it, the method stops, so there is never a second
            // fetch.
            if (selectedRecordToPrint == null) {
                if (!isCurrentViewExecuted) {
                    val properties = AsyncProperties(this)
                    properties.isShowAlertDialogForErrorOccurredCase = true
                    properties.progressbarId = progressBarId
                    properties.networkErrorId = reloadPageId
                    loadZCViewForPrint(properties)
                }
                return
            }
            val selectedRecords = java.util.ArrayList<ZCRecord>()
            selectedRecords.add(selectedRecordToPrint!!)
            // The audit log is told one record; printing starts only when it reports success, and
            // a failure ends silently.
            ZCViewUtil.performAuditLog(
                activity,
                report,
                selectedRecords.size,
                object :
                    TaskStatusCallback {
                    @SuppressLint("NewApi")
                    override fun onSuccess() {
                        this@ViewActionsHelper.performPrint(
                            report,
                            fileName,
                            selectedRecords,
                            printCallback
                        )
                    }

                    override fun onFailure() {}
                })
            return
        }
    }

    /**
     * Prepares a data to print.
     */
    private fun performPrint(report: ZCReport, fileName: String?, selectedRecordForPrint: List<ZCRecord>, printCallback: PrintCallback?) {
        // Sets up an A4 print adapter. Its getPrintView renders only the selected records, and its
        // start and finish events are passed on to the optional callback.
        ZCReportUIUtil.setSettingsToZCAndroidViewPrintDocumentAdapter(
            activity,
            PrintAttributes.MediaSize.ISO_A4,
            fileName,
            false, object : PrintAdapterCallback {
                override fun onPrintStart() {
                    if (printCallback != null) printCallback.onPrintStart()
                }

                override fun getPrintView(callback: PrintViewReadyCallback) {
                    PrintUtil.getPrintView(activity, null, report, selectedRecordForPrint, callback)
                }

                override fun onPrintFinish() {
                    // Records whether the print came from a list report before the caller's finish
                    // handler runs.
                    ZCViewUtil.isPrintFromViewFragment = report.isListReportComponent

                    if (printCallback != null) printCallback.onPrintFinish()
                }
            }
        )
    }

    /**
     * Runs on the main scope. executeAsync applies the given progress and error settings while
     * getReport runs, and the code after it uses the resulting zcReport.
     */
    fun loadZCViewForPrint(asyncProperties: AsyncProperties) {
        mainThreadCoroutineScope.launch {
            activity.executeAsync(asyncProperties) {
                zcReport = ZOHOCreatorReportUtil.getReport(
                    zcComponent!!,
                    true, recLinkID, true
                )
            }
            // A report that forbids printing closes the whole activity instead of printing.
            if (zcReport != null && !zcReport!!.isPrintAllowed) {
                activity.finish()
                return@launch
            }
            // Re-enters with isCurrentViewExecuted true, so a record that is still missing does
            // not cause another fetch.
            if (zcReport != null) {
                doPrintorPdfActionForRecord(zcReport!!, zcComponent, pdfFileName, true)
            }
        }
    }


    /**
     * Returns null for an unknown or null type, or for a Kanban report without columns. Kanban
     * records are joined column by column, skipping columns whose record list is null, and other
     * types use ZCViewUtil.getRecords.
     */
    private fun getAllRecords(report: ZCReport): List<ZCRecord?>? {
        var dataList: MutableList<ZCRecord?>? = null
        if (report.type == null || report.type == ZCComponentType.UNKNOWN) {
            return null
        } else if (report.type == ZCComponentType.KANBAN) {
            if (report.kanbanColumns != null) {
                dataList = java.util.ArrayList()
                for (column in report.kanbanColumns) {
                    if (column.records != null) {
                        dataList.addAll(column.records)
                    }
                }
            }
        } else {
            dataList = ZCViewUtil.getRecords(report).toMutableList<ZCRecord?>()
        }
        return dataList
    }

    /**
     * "-1" is the marker for no record; the print overload tests for it.
     */
    private fun getRecIdFromString(recId: String?): String {
        return recId ?: "-1"
    }

    open fun getLoaderTypeForPrint(): Int {
        return 999
    }

    companion object {
        fun isComponentsEqual(
            component: ZCComponent?,
            otherComponent: ZCComponent?
        ): Boolean {
            // Two components match only if both exist, the first has a non-null type, and type,
            // app owner, app link name and component link name are all equal; components with a
            // null type never match.
            return component != null && otherComponent != null && component.type != null && component.type == otherComponent.type && component.appOwner == otherComponent.appOwner && component.appLinkName == otherComponent.appLinkName && component.componentLinkName == otherComponent.componentLinkName
        }
    }
}
