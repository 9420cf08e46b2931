/*
 * Keeps report and form components available offline and runs a daily background sync. Reports and
 * forms take separate paths: reports are checked against saved view tables in the record database,
 * while forms are saved and deleted through the form and offline utilities. Auto sync is switched
 * on or off by a boolean in the "Login" shared preferences. scheduleAutoSync sets an inexact
 * repeating daily alarm near 2 AM and, when a stored due time shows a run was missed, enqueues a
 * WorkManager job under the unique name "Offline_Auto_Sync_Task". The alarm's PendingIntent also
 * serves as the sign that scheduling exists, and removeSyncTaskInWorkManager clears the alarm, the
 * stored time and the queued work together.
 */
package com.zoho.creator.a

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.zoho.bookings.a.R
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.OfflineHelper
import com.zoho.creator.ui.form.ZCFormUtil
import com.zoho.creator.ui.report.base.ZCReportUIUtil

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

object OfflineSyncingUtil {

    /**
     * Returns false when the record database helper is not set up and for every non-report
     * component, forms included. A report counts as stored only once its saved view table name
     * exists and its download is marked complete.
     */
    fun isComponentStoredInOffline(zcApp: ZCApplication, zcComp: ZCComponent): Boolean {
        val dbHelper = ZOHOCreator.recordDBHelper
        if (dbHelper == null) {
            return false
        }
        if (zcComp.isReportComponent) {
            // The lookup uses the app link name, the app owner and the component link name. Both
            // app fields are asserted non-null, so an application missing either one throws here
            // instead of returning false.
            val viewName = dbHelper.getSavedViewTableName(zcApp.appLinkName!!, zcApp.appOwner!!, zcComp.componentLinkName)
            return if (viewName == null) {
                false
            } else dbHelper.isDownloadCompletedForView(viewName)
        }
        return false
    }

    /**
     * Saves a report or form for offline use and ignores other component types. With
     * verifyStoredInOffline set, an existing report copy is deleted first and the result is
     * checked afterwards. The record database helper must already be set, or the non-null
     * assertion throws.
     */
    suspend fun storeComponentOffline(context: Context, application: ZCApplication, component: ZCComponent,
                                      offlineSetupHelper: OfflineHelper, verifyStoredInOffline: Boolean) {
        val dbHelper = ZOHOCreator.recordDBHelper!!
        if (component.isReportComponent) {
            val zcView = ZCOfflineUtil.getSavedViewTableName(component)
            // A view counts as new when a saved table name exists but its download has not
            // completed. A null table name gives false.
            val isNewView = zcView != null && !dbHelper.isDownloadCompletedForView(zcView)
            // Only a view that is absent or fully downloaded is deleted before saving again. A
            // view whose download is still incomplete is passed on with isNewView true instead of
            // being removed.
            if (verifyStoredInOffline && !isNewView) {
                deleteStoredComponent(application, component)
            }
            ZCReportUIUtil.saveReportOffline(context, application, component, -1, isNewView, zcView, false,
                    offlineSetupHelper)
            // Verification reuses isComponentStoredInOffline. If the report is still not stored
            // after the save, ZCException is thrown with code 5 and the localized try-again
            // message.
            if (verifyStoredInOffline && !isComponentStoredInOffline(application, component)) {
                val errMsg = context.getString(R.string.error_occured_try_again_later)
                throw ZCException(errMsg, 5, "")
            }
        } else if (component.type === ZCComponentType.FORM) {
            ZCFormUtil.saveFormOffline(context, application, component, offlineSetupHelper, verifyStoredInOffline)
        }
    }

    fun deleteStoredComponent(zcApp: ZCApplication, zcComp: ZCComponent) {
        if (zcComp.isReportComponent) {
            ZCOfflineUtil.removeSavedZCView(zcComp)
        } else if (zcComp.type === ZCComponentType.FORM) {
            ZCOfflineUtil.deleteOfflineForm(zcComp)
        }
    }

    /**
     * Returns the stored offline copy from the record database helper, which must be set. Any
     * component that is neither a report nor a form throws RuntimeException instead of returning
     * null.
     */
    fun getOfflineComponentForComponent(zcComp: ZCComponent): ZCComponent? {
        if (zcComp.isReportComponent) {
            val dbHelper = ZOHOCreator.recordDBHelper!!
            return dbHelper.getOfflineComponentForReport(zcComp)
        } else if (zcComp.type === ZCComponentType.FORM) {
            val dbHelper = ZOHOCreator.recordDBHelper!!
            return dbHelper.getOfflineComponentForForm(zcComp)
        }
        throw RuntimeException("Unsupported component")
    }

    /**
     * The same key is read by isAutoSyncEnabledByUser, which treats a missing value as enabled.
     */
    fun enableDisableAutoSync(context: Context, enableAutoSync: Boolean) {
        val sharedPreferences = context.getSharedPreferences("Login", Context.MODE_PRIVATE)
        sharedPreferences.edit().putBoolean("IS_AUTO_SYNC_ENABLED_IN_OFFLINE_SETUP", enableAutoSync).apply()
    }


    /**
     * Schedule autoSyncTask if it is enabled by the user and scheduling is not done already (or a reschedule is requested).
     */
    @JvmOverloads
    fun scheduleAutoSyncIfEnabledByUser(context: Context, reschedule: Boolean = false) {
        // Nothing happens when the user has turned auto sync off. Otherwise the alarm is set when
        // no matching PendingIntent exists yet, or when reschedule is true.
        if (isAutoSyncEnabledByUser(context)) {
            if (!isAutoSyncScheduled(context) || reschedule) {
                scheduleAutoSync(context)
            }
        }
    }

    /**
     * Schedule the daily auto sync task at 2 AM
     */
    fun scheduleAutoSync(context: Context) {
        // Calling this directly also turns the auto sync preference on.
        enableDisableAutoSync(context, true)
        // The calendar is moved to today at 2:00:00.000 in the device's default time zone.
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = 2
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        val loginSharedPref = context.getSharedPreferences("Login", Context.MODE_PRIVATE)
        val lastExecuted = loginSharedPref.getLong("LAST_AUTO_SYNC_TASK_EXECUTED_TIME", -1)
        // nextDueTime is captured before the calendar may move to tomorrow. Both the stored value
        // and the missed-run check below therefore use today's 2 AM.
        val nextDueTime = calendar.timeInMillis

        //We are storing the task scheduled time in this shared preference,
        // so that it will come to know when the task was last executed.
        // And the code can use this info to execute the autofetch task if its missed.
        loginSharedPref.edit().putLong("LAST_AUTO_SYNC_TASK_EXECUTED_TIME", nextDueTime).apply()
        // If 2 AM today has already passed, the first alarm goes to 2 AM tomorrow. At 09:30 the
        // alarm starts at 02:00 the next day; at 01:00 it starts at 02:00 today.
        if (System.currentTimeMillis() >= nextDueTime) {
            calendar.add(Calendar.DATE, 1)
        }
        //Schedule the task using AlarmManager.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From Android 12 (API S) a PendingIntent must declare its mutability, so FLAG_MUTABLE is
        // added there. FLAG_UPDATE_CURRENT reuses a matching intent instead of creating a second
        // one.
        val pendingIntentFlag =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
        // Because the repeat is inexact, the OS may shift delivery away from 2 AM. RTC_WAKEUP lets
        // the alarm wake the device.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY, getPendingIntentForAutoSync(context, pendingIntentFlag))

        //If the last executed time is before the current scheduled time,
        // then we need to execute the task now.
        //Example: Last executed time is October 5th and the new scheduled time is October 6th,
        // In this case we need to execute the task now itself.

        //lastExecuted != -1 refers that, the task was scheduled atleast once before.

        if (lastExecuted != -1L && lastExecuted < nextDueTime) {
            // KEEP leaves an already queued sync job in place instead of starting another one.
            scheduleSyncTaskToWorkManager(context, keepExisting = true, false)
        }
    }

    /**
     * WorkManager based auto sync scheduling code
     */
    fun scheduleSyncTaskToWorkManager(context: Context, keepExisting: Boolean = false, isRescheduled: Boolean = false) {
        // The job runs only while a network is connected and the battery is not low.
        val constraintBuilder = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
        constraintBuilder.setRequiresBatteryNotLow(true)
        val constraints = constraintBuilder.build()

        //Update the last executed time.
        val loginSharedPref = context.getSharedPreferences("Login", Context.MODE_PRIVATE)
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = 2
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        // This stores today's 2 AM, the same value scheduleAutoSync stores. A later
        // scheduleAutoSync on the same day then finds lastExecuted equal to nextDueTime and does
        // not enqueue again.
        loginSharedPref.edit().putLong("LAST_AUTO_SYNC_TASK_EXECUTED_TIME", calendar.timeInMillis).apply()


        //Pass the rescheduled flag to the worker as input data.
        val offlineSyncWorkInput = Data.Builder()
        offlineSyncWorkInput.putBoolean("EXECUTE_FOR_OLD_ENTRIES", isRescheduled)
        val workInput = offlineSyncWorkInput.build()


        //With keepExisting an already queued task is left as it is, otherwise it is replaced.

        val offlineworkbuilder: OneTimeWorkRequest.Builder = OneTimeWorkRequest.Builder(AutoSyncWorker::class.java)
        offlineworkbuilder.setInputData(workInput)
        val offlineWorkRequest = offlineworkbuilder.setConstraints(constraints).build()

        // The unique name keeps at most one pending job under this name. REPLACE cancels a queued
        // job and enqueues the new request.
        WorkManager.getInstance(context).enqueueUniqueWork("Offline_Auto_Sync_Task",
                if (keepExisting) ExistingWorkPolicy.KEEP else ExistingWorkPolicy.REPLACE, offlineWorkRequest)
    }

    /**
     * Removes the alarm, the stored run time and the queued work, but leaves the user's auto sync
     * preference as it is.
     */
    fun removeSyncTaskInWorkManager(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_NO_CREATE returns the existing PendingIntent or null, so nothing new is created
        // just to cancel it.
        val pendingIntentFlag =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE
                } else {
                    PendingIntent.FLAG_NO_CREATE
                }
        val pendingIntent = getPendingIntentForAutoSync(context, pendingIntentFlag)
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            // The PendingIntent itself is cancelled as well as the alarm. Later FLAG_NO_CREATE
            // lookups then return null, which is what isAutoSyncScheduled relies on.
            pendingIntent.cancel()
        }
        context.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().remove("LAST_AUTO_SYNC_TASK_EXECUTED_TIME")
                .apply()

        WorkManager.getInstance(context).cancelUniqueWork("Offline_Auto_Sync_Task")

    }


    /**
     * Scheduled here means only that the alarm PendingIntent exists. The WorkManager queue is not
     * checked.
     */
    fun isAutoSyncScheduled(context: Context): Boolean {
        val pendingIntentFlag =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_NO_CREATE
                } else {
                    PendingIntent.FLAG_NO_CREATE
                }
        return getPendingIntentForAutoSync(context, pendingIntentFlag) != null
    }

    /**
     * Request code 1 and the package-scoped action must match in every place that creates, checks
     * or cancels this intent, because they decide which PendingIntent is found.
     */
    private fun getPendingIntentForAutoSync(context: Context, flag: Int): PendingIntent? {
        val intent = Intent(AutoSyncTaskScheduleBroadcastReceiver.getActionString(context))
        intent.setPackage(context.packageName)
        return PendingIntent.getBroadcast(context,
                1, intent, flag)
    }

    fun isAutoSyncEnabledByUser(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("Login", Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean("IS_AUTO_SYNC_ENABLED_IN_OFFLINE_SETUP", true)
    }

    /**
     * Chooses the today, yesterday or n-days-ago message by comparing the sync time with local
     * midnight today.
     */
    fun getFormattedTimeForSyncedTime(context: Context, timeOnlyDateFormat: SimpleDateFormat, date: Date): String {
        val time = date.time

        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        if (time - calendar.timeInMillis >= 0) {
            //Since we have already set today as 00:000 AM, when we get the difference it
            // will be positive value.
            return context.resources.getString(R.string.offlinesetup_sync_lastsynced_message_today,
                    timeOnlyDateFormat.format(date))
        } else {
            // Some milliseconds are so small time, even though it happend yesterday when converting to
            // days its returning as 0.
            val diffTime_intervalTillRefreshToday = calendar.timeInMillis - time
            // A sync up to exactly 24 hours before midnight counts as yesterday. For example,
            // yesterday at 10:00 is 14 hours back and gives yesterday, while the day before at
            // 23:00 is 25 hours back and falls through to the day count.
            if (diffTime_intervalTillRefreshToday <= TimeUnit.DAYS.toMillis(1)) {
                return context.resources.getString(R.string.offlinesetup_sync_lastsynced_message_yesterday,
                        timeOnlyDateFormat.format(date))
            } else {
                val syncedDayCalendar = Calendar.getInstance()
                syncedDayCalendar.time = date

                syncedDayCalendar[Calendar.HOUR_OF_DAY] = 0
                syncedDayCalendar[Calendar.MINUTE] = 0
                syncedDayCalendar[Calendar.SECOND] = 0
                syncedDayCalendar[Calendar.MILLISECOND] = 0

                // Both calendars sit at midnight, so the difference is in whole days. A sync the
                // day before yesterday at 23:00 gives 2.
                val diffInDays = TimeUnit.MILLISECONDS.toDays(calendar.timeInMillis - syncedDayCalendar.timeInMillis)
                return String.format(context.getString(R.string.offlinesetup_sync_lastsynced_message_ndaysago), diffInDays)
            }
        }
    }

}
