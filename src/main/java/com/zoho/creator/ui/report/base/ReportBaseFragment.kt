/*
 * Base for report fragments that wires up hosting and report events. On attach it picks a default
 * fragment container: one for a report hosted straight on an activity page, another for a report
 * nested inside a parent fragment. Report load, load failure and data-change events are passed to
 * any registered ZCReportEventListeners, and load state is then also forwarded to
 * dispatchComponentLoadedState. The open-URL interceptor is built from a view model, so
 * initializeOpenUrlInterceptor has to run before getOpenUrlInterceptor is called.
 */
package com.zoho.creator.ui.report.base

import android.content.Context
import androidx.annotation.CallSuper
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.framework.model.components.report.ZCBaseReport
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCComponentBaseFragment
import com.zoho.creator.ui.base.interfaces.ZCEmbeddableReport
import com.zoho.creator.ui.base.interfaces.ZCReportEventListener
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptor
import com.zoho.creator.ui.base.openurl.OpenUrlInterceptorProvider
import com.zoho.creator.ui.report.base.container.ReportFragmentContainerDefaultImplForActivity
import com.zoho.creator.ui.report.base.container.ReportFragmentContainerDefaultImplForEmbeddedCase
import com.zoho.creator.ui.report.base.openurl.ReportOpenUrlInterceptor
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel

abstract class ReportBaseFragment<customProperties : ReportCustomProperties> : ZCComponentBaseFragment<customProperties>(), ReportInterface, ZCEmbeddableReport, OpenUrlInterceptorProvider {

    private var mOpenUrlInterceptor: OpenUrlInterceptor? = null
    var reportToLoad: ZCReport? = null
    var reportProperties: ReportProperties? = null
    /**
     * Every dispatch below uses ?., so while this is null no listener is notified.
     */
    private var reportEventListeners: ArrayList<ZCReportEventListener>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val activity = requireActivity()
        // A container that is already set is kept; a host that is not a ZCBaseActivity leaves the
        // container null.
        if (fragmentContainer == null && activity is ZCBaseActivity) {
            fragmentContainer =
                    when {
                        // Case: Report directly hosted on app page/section
                        parentFragment == null -> ReportFragmentContainerDefaultImplForActivity(activity)

                        // Case: Report embedded on any component which in turn is hosted on app page/section
                        else -> ReportFragmentContainerDefaultImplForEmbeddedCase(activity)
                    }
        }
    }

    @CallSuper
    open fun dispatchReportLoadedState(context: Context, zcReport: ZCBaseReport?, zcException: ZCException?, isInOfflineMode : Boolean) {

        if (zcReport != null) {
            reportEventListeners?.forEach { it.onReportLoaded(context, zcReport, isInOfflineMode) }
        } else if (zcException != null) {
            reportEventListeners?.forEach { it.onReportLoadFailed(context, zcException, isInOfflineMode) }
        }
        dispatchComponentLoadedState(context, zcReport, zcException, isInOfflineMode)
    }

    @CallSuper
    protected open fun dispatchReportDataChangeActionEvent(context: Context, zcReport: ZCBaseReport) {
        reportEventListeners?.forEach { it.onReportDataChangeActionPerformed(context, zcReport) }
    }

    /**
     * Needs an attached activity, since requireActivity throws otherwise, and that activity must
     * be a ZCBaseActivity for the cast to succeed.
     */
    fun initializeOpenUrlInterceptor(viewModel: ReportBaseViewModel<*>) {
        mOpenUrlInterceptor = ReportOpenUrlInterceptor(requireActivity() as ZCBaseActivity, this, viewModel)
    }

    override fun getOpenUrlInterceptor(): OpenUrlInterceptor {
        // Throws NullPointerException if initializeOpenUrlInterceptor has not been called yet.
        return mOpenUrlInterceptor!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
