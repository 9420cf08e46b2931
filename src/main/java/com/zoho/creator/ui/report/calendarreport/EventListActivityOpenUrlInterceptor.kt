/*
 * Open-URL interceptor for the calendar event list screen. A same-window URL opened from
 * CalendarEventsListActivity is sent back as that activity's result, and the screen closes. Every
 * other URL goes to DefaultOpenUrlInterceptor.
 */
package com.zoho.creator.ui.report.calendarreport

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.openurl.DefaultOpenUrlInterceptor
import com.zoho.creator.ui.base.openurl.OpenUrlScriptActionClientHandler

class EventListActivityOpenUrlInterceptor internal constructor(
    private val activity: AppCompatActivity
) : DefaultOpenUrlInterceptor(activity, null) {

    override fun handleOpenURLIntentExecution(newIntent: Intent, windowType: ZCOpenUrl.WindowType, requestCode: Int): Boolean {
        if (activity is CalendarEventsListActivity && windowType === ZCOpenUrl.WindowType.SAME_WINDOW) {
            ZCBaseUtil.setResultForOpenUrlInPopupSameWindow(windowType, activity, newIntent)
            // Flags the returned intent so the activity that receives the result can tell that it
            // should open the URL.
            newIntent.putExtra("OPENURL_AND_FINISH_THIS", true)
            this.activity.setResult(Activity.RESULT_OK, newIntent)
            this.activity.finish()
        } else {
            return super.handleOpenURLIntentExecution(newIntent, windowType, requestCode)
        }
        // Returning true reports the URL as handled here.
        return true
    }

    override fun performReloadAction(isRefresh: Boolean, urls: List<ZCOpenUrl>?) {
        // Non-refresh reloads go to the activity's own script refresh handler; if the activity is
        // not an OpenUrlScriptActionClientHandler, nothing happens.
        if (!isRefresh) {
            if (activity is OpenUrlScriptActionClientHandler) {
                activity.handleScriptRefreshAction()
            }
        } else {
            super.performReloadAction(isRefresh, urls)
        }
    }
}
