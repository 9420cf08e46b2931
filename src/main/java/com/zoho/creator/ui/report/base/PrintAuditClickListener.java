/*
 * Records an audit log entry for the selected records when the dialog button is clicked, and sets
 * up printing only if that logging succeeds. On success, the print document adapter is given the
 * chosen media size, file name and page-number flag. Later the adapter asks for the printable
 * view, which is built from the report and the selected records. When printing finishes, a static
 * flag on ZCViewUtil is set from the report type. If logging fails, no print starts.
 */
package com.zoho.creator.ui.report.base;

import android.content.DialogInterface;
import android.print.PrintAttributes;

import com.zoho.creator.framework.interfaces.TaskStatusCallback;
import com.zoho.creator.framework.model.components.report.ZCReport;
import com.zoho.creator.ui.base.ZCBaseActivity;
import com.zoho.creator.ui.base.print.PrintAdapterCallback;
import com.zoho.creator.ui.base.print.PrintViewReadyCallback;
import com.zoho.creator.ui.report.base.utils.PrintUtil;

import java.util.List;

class PrintAuditClickListener implements DialogInterface.OnClickListener {

    final PrintAttributes.MediaSize mediaSize;
    final String filename;
    /**
     * Only element 0 is read, and only at the moment logging succeeds, so a change written into
     * the shared array after construction is still picked up.
     */
    final boolean[] isPageNumberShown;

    final List selectedRecords;
    final ZCBaseActivity mActivity;
    final ZCReport zcReport;

    PrintAuditClickListener(ZCBaseActivity baseActivity, ZCReport zcReport, List selectedRecords, PrintAttributes.MediaSize mediaSize, String filename, boolean[] isPageNumberShown) {
        mActivity = baseActivity;
        this.zcReport = zcReport;
        this.selectedRecords = selectedRecords;
        this.mediaSize = mediaSize;
        this.filename = filename;
        this.isPageNumberShown = isPageNumberShown;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The dialog and button index are ignored; the audit count is selectedRecords.size(), so
        // selectedRecords must be non-null when the button is clicked.
        ZCViewUtil.performAuditLog(mActivity, zcReport, selectedRecords.size(), new TaskStatusCallback() {

            @Override
            public void onSuccess() {

                ZCReportUIUtil.INSTANCE.setSettingsToZCAndroidViewPrintDocumentAdapter(mActivity, mediaSize, filename, isPageNumberShown[0], new PrintAdapterCallback() {
                    @Override
                    public void onPrintStart() {
                    }

                    @Override
                    public void getPrintView(PrintViewReadyCallback printMainViewReadyCallback) {

                        PrintUtil.INSTANCE.getPrintView(mActivity, null, zcReport, selectedRecords, printMainViewReadyCallback);
                    }

                    @Override
                    public void onPrintFinish() {
                        // Set only after the print job finishes, so code reading this static flag
                        // during printing still sees the earlier value.
                        ZCViewUtil.isPrintFromViewFragment = zcReport.isListReportComponent();
                    }
                });
            }

            @Override
            public void onFailure() {
                /*
                 * Print will not start
                 */
            }
        });
    }

}
