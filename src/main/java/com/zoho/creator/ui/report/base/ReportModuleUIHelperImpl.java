/*
 * Implements the report module's helper contract for the rest of the app. It maps component types
 * to activity classes through helpers looked up in ZCReportUIDelegate, and builds intents and
 * embeddable fragments for reports and record summaries. Refresh, print and PDF requests go to the
 * fragment hosted in R.id.fragment_place. Both refresh paths ask the calendar helper first, and
 * when it reports a reload, the fragment is not touched.
 */
package com.zoho.creator.ui.report.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.framework.model.components.ZCComponentType;
import com.zoho.creator.framework.model.components.ZCOpenUrl;
import com.zoho.creator.framework.model.components.page.ZCHtmlTag;
import com.zoho.creator.framework.model.components.report.ReportProperties;
import com.zoho.creator.framework.model.components.report.ZCRecord;
import com.zoho.creator.framework.model.components.report.ZCReport;
import com.zoho.creator.ui.base.ComponentPrintHelper;
import com.zoho.creator.ui.base.ZCBaseActivity;
import com.zoho.creator.ui.base.ZCComponentUtil;
import com.zoho.creator.ui.base.ZCComponentViewContainer;
import com.zoho.creator.ui.base.ZCFragment;
import com.zoho.creator.ui.base.ZCTaskInvoker;
import com.zoho.creator.ui.base.interfaces.EmbeddableComponentStateListener;
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper;
import com.zoho.creator.ui.base.interfaces.SignOutCallbackForModule;
import com.zoho.creator.ui.base.interfaces.ZCEmbeddableComponent;
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity;
import com.zoho.creator.ui.report.base.detailview.DetailViewListFragment;
import com.zoho.creator.ui.report.base.interfaces.CalendarReportInterface;
import com.zoho.creator.ui.report.base.interfaces.KanbanReportInterface;
import com.zoho.creator.ui.report.base.interfaces.ListReportInterface;
import com.zoho.creator.ui.report.base.interfaces.MapReportInterface;
import com.zoho.creator.ui.report.base.interfaces.PivotReportInterface;

import java.util.List;

public class ReportModuleUIHelperImpl implements ReportModuleUIHelper {

    @Override
    public Class getIntentClass(ZCComponentType componentType) {

        // Types are checked group by group; for example TIMELINE falls through the list group and
        // is served by the calendar helper, while a type in no group ends at the null return.
        if ((componentType.equals(ZCComponentType.REPORT))
                || (componentType.equals(ZCComponentType.GRID))
                || (componentType.equals(ZCComponentType.SPREADSHEET))
                || (componentType.equals(ZCComponentType.SUMMARY))
                || (componentType.equals(ZCComponentType.RECORD_SUMMARY))) {
            return ZCReportUIDelegate.getHelper(ListReportInterface.class).getIntentClass();
        } else if ((componentType.equals(ZCComponentType.CALENDAR))
                || (componentType.equals(ZCComponentType.TIMELINE))) {
            return ZCReportUIDelegate.getHelper(CalendarReportInterface.class).getIntentClass();
        } else if ((componentType.equals(ZCComponentType.PIVOT_CHART))
                || (componentType.equals(ZCComponentType.PIVOT_TABLE))) {
            return ZCReportUIDelegate.getHelper(PivotReportInterface.class).getIntentClass();
        } else if (componentType.equals(ZCComponentType.MAP)) {

            return ZCReportUIDelegate.getHelper(MapReportInterface.class).getIntentClass();
        } else if (componentType.equals(ZCComponentType.KANBAN)) {
            return ZCReportUIDelegate.getHelper(KanbanReportInterface.class).getIntentClass();
        }

        return null;
    }

    @Override
    public Intent getIntent(Activity activity, ZCApplication currentApplication, ZCComponent zc_component) {

        // The activity class depends only on the component's type; currentApplication is not used.
        return new Intent(activity, getIntentClass(zc_component.getType()));
    }

    /*
     * This will handle to reload component on scripts like
     * refreshComponent("reportname");
     */
    @Override
    public boolean handleScriptRefresh(AppCompatActivity activity, List<ZCOpenUrl> zcOpenUrlList) {

        // If the calendar helper reports that it reloaded the activity, the refresh counts as
        // handled and the hosted fragment is never examined.
        if (ZCReportUIDelegate.getHelper(CalendarReportInterface.class).reloadComponent(activity)) {
            return true;
        }
        // May be null when nothing is in the placeholder; the instanceof test in the overload then
        // yields false.
        Fragment componentFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        return handleScriptRefresh(activity, zcOpenUrlList, componentFragment);
    }

    @Override
    public boolean handleScriptRefresh(AppCompatActivity activity, List<ZCOpenUrl> zcOpenUrlList, Fragment componentFragment) {

        // Only fragments implementing ReportInterface can take a script refresh, and their own
        // result decides whether the caller treats it as handled.
        if (componentFragment instanceof ReportInterface) {
            return ((ReportInterface) componentFragment).handleScriptRefresh(zcOpenUrlList);
        }
        return false;
    }

    @Override
    public boolean setAndExecuteLinkNameError(ZCTaskInvoker zcTaskInvoker, String errorString) {
        return ZCReportUIDelegate.getHelper(ListReportInterface.class).setAndExecuteLinkNameError(zcTaskInvoker, errorString);
    }

    @Override
    public Intent getIntentToOpenRecordSummary(AppCompatActivity baseActivity, ZCComponent recordSummaryComponent) {

        Intent intent = new Intent(baseActivity, DetailViewListActivity.class);
        // The component and a true FROM_LINK_URL flag travel as extras, so the activity that opens
        // must read these same keys.
        intent.putExtra("ZCComponentForRecordSummary", recordSummaryComponent);
        intent.putExtra("FROM_LINK_URL", true);
        return intent;
    }

    @Override
    public Fragment getFragmentForEmbedReport(ZCComponent component, ZCHtmlTag tagObject, ReportProperties reportProperty, ZCComponentViewContainer componentViewContainer, EmbeddableComponentStateListener embeddableStateListener) {

        ReportFragment reportFragment = new ReportFragment();
        // Embedding is configured first and the report properties are applied afterwards on the
        // same fragment.
        ZCComponentUtil.INSTANCE.configureComponentFragmentToEmbed(reportFragment, component, tagObject, componentViewContainer, embeddableStateListener);
        reportFragment.setReportProperties(reportProperty);

        return reportFragment;
    }

    @Override
    public Fragment getFragmentForEmbedRecordSummary(ZCComponent zcRecordSummaryComponent, ZCHtmlTag tagObject, String recordId, ZCComponentViewContainer componentViewContainer, EmbeddableComponentStateListener stateListener) {
        DetailViewListFragment detailViewListFragment = new DetailViewListFragment();
        ZCComponentUtil.INSTANCE.configureComponentFragmentToEmbed(detailViewListFragment, zcRecordSummaryComponent, tagObject, componentViewContainer, stateListener);
        Bundle bundle = new Bundle();
        // The record to show is passed only through this RECORD_ID argument.
        bundle.putString("RECORD_ID", recordId);
        detailViewListFragment.setArguments(bundle);
        return detailViewListFragment;
    }

    @Override
    public void refreshReportOnRelatedElementChangeInPage(Fragment fragment, ZCEmbeddableComponent embeddableComponent) {

        // The component whose change triggered the refresh is skipped so it does not reload
        // itself; any other embeddable fragment reloads.
        if (fragment instanceof ZCEmbeddableComponent && fragment != embeddableComponent) {
            ((ZCEmbeddableComponent) fragment).reloadComponent();
        }
    }

    @Override
    public boolean refreshComponent(AppCompatActivity activity, Fragment componentFragment) {

        if (ZCReportUIDelegate.getHelper(CalendarReportInterface.class).reloadComponent(activity)) {
            return true;
        }
        // Unlike the script-refresh path, any ZCFragment qualifies here, not just one implementing
        // ReportInterface.
        if (componentFragment instanceof ZCFragment) {
            ((ZCFragment) componentFragment).reloadComponent();
            return true;
        }
        return false;
    }

    @Override
    public List<ZCRecord> getRecords(ZCReport zcReport) {
        return ZCViewUtil.getRecords(zcReport);
    }

    @Override
    public Intent getDetailViewActivityIntent(AppCompatActivity activity) {

        return new Intent(activity, DetailViewListActivity.class);
    }

    @Override
    public void doPrintOrPDFActionForRecord(AppCompatActivity activity, ZCComponent component, String criteria, boolean isPDFAction) {

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
        // The fallback and refresh flag apply only to printing. With an empty placeholder and
        // exactly one fragment, that fragment is used; with two or more, fragment stays null.
        if (isPDFAction == false) {
            if (fragment == null) {
                List<Fragment> fragmentsList = activity.getSupportFragmentManager().getFragments();
                if (fragmentsList.size() == 1) {
                    fragment = fragmentsList.get(0);
                }
            }
            if (fragment instanceof ZCFragment) {
                ((ZCFragment) fragment).setRefreshAfterPrint(true);
            }
        }
        // Runs even when fragment is still null, so ViewActionsHelper receives whatever lookup
        // produced.
        new ViewActionsHelper(activity, fragment).doPrintorPdfActionForRecord(component, criteria, isPDFAction, null);
    }

    @Override
    public void showHideFloatingButton(boolean isVisible) {
    }

    @Override
    public ComponentPrintHelper getComponentPrintHelper(ZCBaseActivity zcBaseActivity, Fragment componentFragment) {
        // A new print helper is created on each call, bound to the given activity and fragment.
        return new ReportPrintHelper(zcBaseActivity, componentFragment);
    }

    @Override
    public void handleUnableToOpenUrl(AppCompatActivity activity) {

    }

    @Override
    public SignOutCallbackForModule getModuleSignOutHelper() {
        return null;
    }

}
