/*
 * Report views hand out their non-null ZCReport and update the bulk-action record count;
 * ViewInterfaceMethodParam has no members.
 */
package com.zoho.creator.ui.base.interfaces.report;

import androidx.annotation.NonNull;

import com.zoho.creator.framework.model.components.report.ZCReport;

public interface ZCViewInterface {
    void updateRecordCountForBulkAction(boolean updateAfterView);
    @NonNull
    ZCReport getZCView();
    class ViewInterfaceMethodParam {
    }
}
