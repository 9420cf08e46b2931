/*
 * Declares, beyond ComponentUIHelper, the report-module calls: reading a report's records,
 * refreshing an embedded report, intents for record summary and detail screens, Fragments for
 * embedding a report or one record's summary, floating-button visibility, and print or PDF output
 * for a record.
 */
package com.zoho.creator.ui.base.interfaces;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.framework.model.components.page.ZCHtmlTag;
import com.zoho.creator.framework.model.components.report.ReportProperties;
import com.zoho.creator.framework.model.components.report.ZCRecord;
import com.zoho.creator.framework.model.components.report.ZCReport;
import com.zoho.creator.ui.base.ZCComponentViewContainer;

import java.util.List;

public interface ReportModuleUIHelper extends ComponentUIHelper {

    List<ZCRecord> getRecords(ZCReport report);

    void refreshReportOnRelatedElementChangeInPage(Fragment reportFragment, ZCEmbeddableComponent zcEmbeddableComponent);

    Intent getIntentToOpenRecordSummary(AppCompatActivity appCompatActivity, ZCComponent component);

    Intent getDetailViewActivityIntent(AppCompatActivity appCompatActivity);

    void showHideFloatingButton(boolean isShouldShow);

    Fragment getFragmentForEmbedReport(ZCComponent zcComponent, ZCHtmlTag zcHtmlTag, ReportProperties reportProperties, ZCComponentViewContainer zcComponentViewContainer, EmbeddableComponentStateListener embeddableComponentStateListener);

    /**
     * Unlike the report variant above, this one takes a recordId String in place of
     * ReportProperties, selecting a single record's summary.
     */
    Fragment getFragmentForEmbedRecordSummary(ZCComponent zcComponent, ZCHtmlTag zcHtmlTag, String recordId, ZCComponentViewContainer zcComponentViewContainer, EmbeddableComponentStateListener embeddableComponentStateListener);

    /**
     * isPrint picks between the print and PDF actions; the String str is unnamed and its meaning
     * rests with implementers.
     */
    void doPrintOrPDFActionForRecord(AppCompatActivity appCompatActivity, ZCComponent zcComponent, String str, boolean isPrint);

}
