/*
 * Calendar report contract whose reloadComponent result is treated by callers as "refresh
 * handled", so a true return stops any further fragment refresh.
 */
package com.zoho.creator.ui.report.base.interfaces;

import androidx.appcompat.app.AppCompatActivity;

import com.zoho.creator.framework.model.components.report.ZCRecord;
import com.zoho.creator.framework.model.components.report.ZCReport;

import java.util.List;

public interface CalendarReportInterface extends ReportBaseInterface {


    boolean reloadComponent(AppCompatActivity baseActivity);
    List<ZCRecord> getRecords(ZCReport currentReport);

}
