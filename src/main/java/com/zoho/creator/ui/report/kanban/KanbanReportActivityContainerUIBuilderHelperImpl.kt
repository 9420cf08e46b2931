/*
 * Container builder for a Kanban report hosted in an activity. It lifts the start-screen toolbar
 * while one loader type is shown and supplies the default Kanban styling properties.
 */
package com.zoho.creator.ui.report.kanban

import android.view.View

import androidx.core.view.ViewCompat

import com.zoho.creator.framework.model.components.report.ReportProperties
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.common.ResourceStatus
import com.zoho.creator.ui.base.interfaces.ZCFragmentListenerForContainer
import com.zoho.creator.ui.report.base.container.AbstractActivityContainerUIBuilderForReport

internal class KanbanReportActivityContainerUIBuilderHelperImpl(
    private val activity: ZCBaseActivity,
    fragmentListener: ZCFragmentListenerForContainer
) : AbstractActivityContainerUIBuilderForReport<KanbanReportCustomProperties>(
    activity,
    fragmentListener
),
    KanbanReportFragmentContainerUIBuilderHelper {
    override fun onResourceStatusUpdate(resource: Resource<*>) {
        // Returns without effect if the activity has no toolBarStartScreen view.
        val viewToAnimate: View = activity.findViewById(R.id.toolBarStartScreen) ?: return
        // The elevation is 4 dp only when loading is shown, the status is LOADING or ERROR, and
        // the loader type is 998. Any other update, SUCCESS included, resets it to 0.
        if (resource.asyncProperties.showLoading
            && (resource.status == ResourceStatus.LOADING
                    || resource.status == ResourceStatus.ERROR)
            && resource.asyncProperties.loaderType == 998
        ) {
            ViewCompat.setElevation(viewToAnimate, ZCBaseUtil.dp2px(4, activity).toFloat())
        } else {
            ViewCompat.setElevation(viewToAnimate, 0.0f)
        }
    }

    override fun getReportCustomProperties(reportProperties: ReportProperties?): KanbanReportCustomProperties {
        // Ignores reportProperties and returns properties with the theme-based default
        // configuration applied.
        return KanbanReportCustomProperties(activity)
    }

    override fun toggleOfflineAndOnlineMode(offlineModeView: Boolean, onlineModeView: Boolean) {

    }
}
