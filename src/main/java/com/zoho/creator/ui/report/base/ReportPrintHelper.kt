/*
 * Prints or exports a report within the component print flow. loadComponentForPrintPDFAction
 * fetches the report with all its records into zcReport, and doPrintPDFAction uses that report, so
 * the load must finish first; if it has not, doPrintPDFAction does nothing. A "print" action opens
 * the print settings dialog. Any other action string is used as the export type: the code builds
 * an export URL from the component's query string and downloads the file after an app permission
 * check.
 */
package com.zoho.creator.ui.report.base

import android.app.ProgressDialog

import androidx.fragment.app.Fragment

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.ComponentPrintHelper
import com.zoho.creator.ui.base.PrintPDFActionParams
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.report.base.detailview.DetailViewListFragment

internal class ReportPrintHelper(
    activity: ZCBaseActivity?,
    fragment: Fragment?
) : ComponentPrintHelper(
    activity!!,
    fragment
) {
    /**
     * Null until loadComponentForPrintPDFAction succeeds, and each load replaces the previous
     * value.
     */
    private var zcReport: ZCReport? = null
    override suspend fun loadComponentForPrintPDFAction(component: ZCComponent) {
        zcReport = ZOHOCreatorReportUtil.getReportWithAllRecords(
            report = component,
            isNetworkAvailable = ZCBaseUtil.isNetworkAvailable(activity)
        )
    }

    override fun doPrintPDFAction(
        zcComponent: ZCComponent,
        actionParams: PrintPDFActionParams?,
        dialog: ProgressDialog?
    ) {
        val report = zcReport ?: return

        val filename = actionParams!!.filename
        val action = actionParams.action

        // The match ignores case, so "PRINT" also opens the print dialog.
        if("print".equals(action,true)){
            val onPrintComplete = fragment
            // Only a DetailViewListFragment is flagged to refresh after printing; other fragments
            // are left unchanged.
            if (onPrintComplete is DetailViewListFragment) {
                onPrintComplete.refreshAfterPrint = true
            }
            val mediaSize = getMediaSize(actionParams.pdfSize,actionParams.orientation)
            ZCViewUtil.showPrintSettingsDialog(
                activity,
                report,
                ArrayList(), true,
                mediaSize,
                filename
            )
        } else {
            // "a=1&b=2" becomes pairs (a,1) and (b,2). Pieces without exactly one "=", such as "c"
            // or "d=1=2", are dropped, and values are passed on as they are. A null query string
            // gives null params.
            val queryString = zcComponent.getQueryString()
            val queryPairList = if (queryString != null) {
                val list = ArrayList<BasicNameValuePair>()
                val keyPairs = queryString.split("&")
                for (keyPair in keyPairs) {
                    val keyValues = keyPair.split("=")
                    if (keyValues.size == 2) {
                        list.add(BasicNameValuePair(keyValues[0], keyValues[1]))
                    }
                }
                list
            } else {
                null
            }
            // The export uses fixed sort column 0 and sort order 1, with no record ids, criteria
            // or export config, so it covers the report as the query string selects it.
            val reportURl = ZOHOCreatorReportUtil.getReportExportURL(
                zcApp = zcComponent.zcApp,
                exportType = action,
                reportLinkName = zcComponent.getComponentLinkName(),
                sortColumnIndex = 0,
                sortOrder = 1,
                recordIds = null,
                criteria = null,
                exportConfig = null,
                params = queryPairList
            )
            // With filename "sales" and action "pdf" the file is "sales.pdf"; a null or empty
            // filename falls back to the link name, giving e.g. "orders.pdf".
            val fileName = if (filename.isNullOrEmpty()) {
                "${zcComponent.getComponentLinkName()}.$action"
            } else {
                "$filename.$action"
            }
            val appPermissionRequestCallback =
                object : AppPermissionRequestCallback {
                    override fun onPermissionGranted() {
                        ZCViewUtil.downloadRecords(
                            activity,
                            fragment,
                            reportURl,
                            fileName,
                            null
                        )
                    }

                    override fun onPermissionRequestDenied() {}
                }
            // When the check returns true, the download starts at once; otherwise the download
            // depends on the callback passed in, and a denial does nothing.
            if (
                AppPermissionsUtil.checkAppPermission(
                    activity,
                    null,
                    103,
                    211,
                    true,
                    false,
                    null, appPermissionRequestCallback
                )
            ) {
                appPermissionRequestCallback.onPermissionGranted()
            }
            (fragment as? ZCFragment)?.reloadComponent()
        }
    }
}
