/*
 * Adapts open-URL handling to report screens. A same-window URL from a detail view that was opened
 * from a record listing is handed back to the listing as an activity result, and this activity
 * finishes. The component comes from the view model. An invalid open URL stores the parsed list on
 * that component and reloads the fragment.
 */
package com.zoho.creator.ui.report.base.openurl

import android.app.Activity
import android.content.Intent
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.openurl.AbstractOpenURLInterceptor
import com.zoho.creator.ui.report.base.detailview.DetailViewListActivity
import com.zoho.creator.ui.report.base.viewmodels.ReportBaseViewModel

class ReportOpenUrlInterceptor(
    private val activity: ZCBaseActivity,
    private val fragment: ZCFragment,
    private val viewModel: ReportBaseViewModel<*>
) : AbstractOpenURLInterceptor(activity, fragment) {
    override fun handleOpenURLIntentExecution(newIntent: Intent, windowType: ZCOpenUrl.WindowType, requestCode: Int): Boolean {
        // All three conditions must hold for the intent to go back to the caller. Any other
        // activity or window type falls through to the base handling.
        if (activity is DetailViewListActivity && activity.isOpenedFromRecordListing() && windowType == ZCOpenUrl.WindowType.SAME_WINDOW) {
            ZCBaseUtil.setResultForOpenUrlInPopupSameWindow(windowType, this.activity, newIntent)
            // The extra must be on the intent before setResult, so that the returned result
            // carries it.
            newIntent.putExtra("OPENURL_AND_FINISH_THIS", true)
            this.activity.setResult(Activity.RESULT_OK, newIntent)
            this.activity.finish()
            // On this path the base implementation is never called.
            return true
        }
        return super.handleOpenURLIntentExecution(newIntent, windowType, requestCode)
    }

    override fun getCurrentLoadedComponent(): ZCComponent? {
        return viewModel.zcComponent
    }

    /**
     * The component update is skipped when the view model has no component. The fragment still
     * reloads.
     */
    override fun performReloadAction(isValidOpenURL: Boolean, parsedOpenURLList: List<ZCOpenUrl>?) {
        if (isValidOpenURL) {
            super.performReloadAction(isValidOpenURL, parsedOpenURLList)
        } else {
            viewModel.zcComponent?.addOpenUrlList(parsedOpenURLList)
            fragment.reloadComponent()
        }
    }
}
