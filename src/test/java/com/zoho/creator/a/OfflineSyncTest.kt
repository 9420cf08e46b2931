package com.zoho.creator.a

import android.app.AlarmManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.zoho.bookings.a.R
import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt
import com.zoho.creator.a.sectionlist.ApplicationSplashScreen
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCButtonType
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.framework.utils.ZOHOCreatorNew
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.form.ZCFormUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.Calendar
import java.util.concurrent.Executors

/**
 * A form entry saved with no network waits in the local database, is listed under the offline
 * entries, and reaches the local stand-in server once the network is back.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineSyncTest {

    @get:Rule
    val local = LocalServerRule()

    private val app = RuntimeEnvironment.getApplication()
    private val tasks = ZCApplication("demo", "Tasks", "tasks", false, null)
    private val taskForm = ZCComponent(tasks, ZCComponentType.FORM, "Task", "Task", 1)
    private val allTasks = ZCComponent(tasks, ZCComponentType.REPORT, "All Tasks", "All_Tasks", 2)

    @Before
    fun startApp() {
        ZCBaseUtil.setAppStarted(true)
        ZOHOCreator.isAppMemoryNotCleared = true
        ZOHOCreator.recordDBHelper = null
    }

    @After
    fun leaveApp() {
        // the app's database outlives this test in the JVM: the form kept offline and its entries go
        ZCOfflineUtil.deleteComponentAndEntries("tasks", "demo", taskForm.componentLinkName)
        ZCOfflineUtil.deleteOfflineForm(taskForm)
        ZCOfflineUtil.removeSavedZCView(allTasks)
        ZOHOCreator.isAppMemoryNotCleared = false
        ZOHOCreator.recordDBHelper = null
        ZOHOCreator.currentForm = null
        ZOHOCreator.currentComponent = null
        ZOHOCreator.currentApplication = null
    }

    /** The Task form kept offline (as the offline setup keeps it), then a task saved with no network. */
    private fun saveTaskOffline() = runBlocking {
        LocalServerRule.goOnline()
        MobileUtil.initializeAndGetZCRecordsDBHelper(app).addToOfflineSetupTable(tasks, taskForm, 0, false)
        ZCFormUtil.saveFormOffline(app, tasks, taskForm, null, true)
        val form = ZOHOCreatorNew.getSelectedFormV2(taskForm, false)
        form.getField("Title")!!.recordValue!!.value = "Call the bank"
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        ZOHOCreatorFormUtil.submitFormV2(form.buttons.first { it.buttonType == ZCButtonType.SUBMIT }, ZCBaseUtil.isNetworkAvailable(app))
    }

    /** The offline entries screen lists the Task form with one entry to submit. */
    private fun assertListedUnderOfflineEntries() {
        val intent = Intent(app, DashboardOptionsActivity::class.java).putExtra("LOAD_SCREEN", 4)
        val screen = Robolectric.buildActivity(DashboardOptionsActivity::class.java, intent).setup().get()
        AppStarter.waitFor { "Task" in AppStarter.visibleTexts(screen) }
        assertTrue(AppStarter.visibleTexts(screen).contains(app.getString(com.zoho.bookings.a.R.string.offline_form_message_onenewentry)))
    }

    @Test
    fun entrySavedOfflineIsListedUnderOfflineEntries() {
        assertEquals("", saveTaskOffline()!!.mainErrorMessage)
        assertListedUnderOfflineEntries()
    }

    /** The offline service started with [intent] runs until it has sent the entries; then the task titled [title] is on the server. */
    private fun sendOfflineEntries(intent: Intent?, title: String) {
        // the binding Android makes when the service binds the notification killer
        val killer = Robolectric.buildService(KillNotificationsService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(android.content.ComponentName(app, KillNotificationsService::class.java), killer.onBind(null))
        Robolectric.buildService(OfflineService::class.java, intent).create().startCommand(0, 1)
        AppStarter.waitFor { MobileUtil.getOfflineService() == null }
        val report = runBlocking { ZOHOCreatorReportUtil.getReport(true, ZCComponent(tasks, ZCComponentType.REPORT, "All Tasks", "All_Tasks", 2)) }
        assertTrue(report.records.any { record -> record.getValues().any { it.field.fieldName == "Title" && it.value == title } })
        assertEquals(0, ZOHOCreator.recordDBHelper!!.getAllEntriesMadeOfflineCount())
    }

    @Test
    fun offlineServiceSendsTheEntryWhenTheNetworkIsBack() {
        saveTaskOffline()
        LocalServerRule.goOnline()
        sendOfflineEntries(null, "Call the bank")
    }

    @Test
    fun nightlyAlarmSetAtBootHandsTheSyncToWorkManager() {
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor())))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(2, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }.get(Calendar.HOUR_OF_DAY))
        // the alarm goes off
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("Offline_Auto_Sync_Task").get().single()
        assertTrue(work.tags.contains(AutoSyncWorker::class.java.name))
        WorkManagerImpl.setDelegate(null)
    }

    /** The component syncing service started with [intent] as Android starts it, with the binding the app makes to it. */
    private fun startDownload(intent: Intent): ServiceController<OfflineComponentSyncingService> {
        val service = Robolectric.buildService(OfflineComponentSyncingService::class.java, intent)
        shadowOf(app).setComponentNameAndServiceForBindService(android.content.ComponentName(app, OfflineComponentSyncingService::class.java), service.get().onBind(null))
        return service.create().startCommand(0, 1)
    }

    /** The report set for offline in the offline setup: the component syncing service downloads it. */
    private fun keepReportOffline(): ZCRecordsDBHelper {
        LocalServerRule.goOnline()
        val helper = MobileUtil.initializeAndGetZCRecordsDBHelper(app)
        startDownload(Intent().putExtra("ZC_APPLICATION", tasks).putExtra("ZC_COMPONENT", allTasks))
        AppStarter.waitFor { !helper.isOfflineSetupIsPendingForAnyComponent(ZCRecordsDBHelper.OfflineSetupQueryConstraints()) }
        return helper
    }

    /** The nightly alarm's receiver hands the sync to WorkManager, which runs the worker once. */
    private fun runNightlySync(): WorkInfo {
        val workManager = WorkManagerImpl(app, Configuration.Builder().build(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()))
        WorkManagerImpl.setDelegate(workManager)
        OfflineSyncingUtil.scheduleSyncTaskToWorkManager(app)
        val work = { workManager.getWorkInfosForUniqueWork("Offline_Auto_Sync_Task").get().single() }
        val token = StartStopToken(WorkGenerationalId(work().id.toString(), 0))
        workManager.workTaskExecutor.executeOnTaskThread { workManager.processor.startWork(token) }
        AppStarter.waitFor { work().runAttemptCount > 0 && work().state != WorkInfo.State.RUNNING }
        WorkManagerImpl.setDelegate(null)
        return work()
    }

    @Test
    fun nightlySyncDownloadsTheReportKeptOfflineAgain() = runBlocking {
        val helper = keepReportOffline()
        // a task added on the server since
        val form = ZOHOCreatorNew.getSelectedFormV2(taskForm, false)
        form.getField("Title")!!.recordValue!!.value = "Water the plants"
        ZOHOCreatorFormUtil.submitFormV2(form.buttons.first { it.buttonType == ZCButtonType.SUBMIT }, true)
        assertEquals(WorkInfo.State.SUCCEEDED, runNightlySync().state)
        val view = helper.getSavedViewTableName("tasks", "demo", "All_Tasks")
        assertTrue(helper.readValueFromTableBasedOnColumnValue(view, "Title", "Water the plants", "ID").isNotEmpty())
        assertTrue(helper.isOfflineComponentsAvailable(false))
    }

    @Test
    fun nightlySyncThatCannotReachTheServerIsRetriedLater() {
        val helper = keepReportOffline()
        local.server.stop()
        assertEquals(WorkInfo.State.ENQUEUED, runNightlySync().state)
        // the report stays kept offline, its auto-sync job waiting for the next run
        assertTrue(helper.isOfflineSetupIsPendingForAnyComponent(ZCRecordsDBHelper.OfflineSetupQueryConstraints().apply { setupTypeFilter = 2 }))
    }

    @Test
    fun brokenOffReportDownloadResumesAndRemovalUnlistsIt() {
        val helper = keepReportOffline()
        // the mark the report's offline save leaves on a download that broke off
        helper.updateValuesInOfflineViewsDetailTable("view_details", "2", "STATUS", helper.getSavedViewTableName("tasks", "demo", "All_Tasks"))
        keepReportOffline()
        assertTrue(OfflineSyncingUtil.isComponentStoredInOffline(tasks, allTasks))
        OfflineSyncingUtil.deleteStoredComponent(tasks, allTasks)
        assertFalse(OfflineSyncingUtil.isComponentStoredInOffline(tasks, allTasks))
    }

    @Test
    fun aFormAndAReportKeptOfflineFromTheSettingsTabTakeAnEntryWithNoNetworkThatReachesTheServerLater() {
        AppStarter.pointAtServer(app, local.server.domain)
        val dashboard = AppStarter.signIn(app)
        dashboard.findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Settings_Layout).performClick()
        AppStarter.waitFor { dashboard.findViewById<View>(R.id.settings_offline_setup_layout)?.isShown == true }
        dashboard.findViewById<View>(R.id.settings_offline_setup_layout).performClick()
        val setup = AppStarter.follow(dashboard, SettingsActivity::class.java)
        val add = setup.findViewById<View>(R.id.offline_setup_add_component_text_view)
        AppStarter.waitFor { add.isShown }
        add.performClick()
        AppStarter.waitFor { AppStarter.findText(setup, "Tasks") != null }
        AppStarter.findText(setup, "Tasks")!!.performClick()
        // each tapped component is downloaded by the service its row starts, as Android runs it
        var download: ServiceController<OfflineComponentSyncingService>? = null
        for ((kept, name) in listOf("Task", "All Tasks").withIndex()) {
            AppStarter.waitFor { AppStarter.findText(setup, name) != null }
            AppStarter.findText(setup, name)!!.performClick()
            val started = generateSequence { shadowOf(app).nextStartedService }.first { it.hasExtra("ZC_COMPONENT") }
            download = download?.withIntent(started)?.startCommand(0, kept + 1) ?: startDownload(started)
            AppStarter.waitFor { AppStarter.visibleTexts(setup).count { it == setup.getString(R.string.offlinesetup_label_storedoffline) } == kept + 1 }
        }
        // back on the first screen, the components kept offline are listed with the auto-sync switch
        setup.onBackPressed()
        setup.onBackPressed()
        AppStarter.waitFor { AppStarter.visibleTexts(setup).containsAll(listOf("Task", "All Tasks")) }
        val autoSync = setup.findViewById<SwitchCompat>(R.id.offline_setup_offline_components_auto_sync_switch)
        val scheduled = OfflineSyncingUtil.isAutoSyncScheduled(app)
        assertEquals(scheduled, autoSync.isChecked)
        autoSync.performClick()
        assertEquals(!scheduled, OfflineSyncingUtil.isAutoSyncScheduled(app))
        autoSync.performClick()
        assertEquals(scheduled, OfflineSyncingUtil.isAutoSyncScheduled(app))
        setup.finish()

        // the Task form of the Tasks application (its first tab), filled in and submitted with no network
        dashboard.findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Applications_Layout).performClick()
        AppStarter.waitFor { AppStarter.findText(dashboard, "Tasks") != null }
        AppStarter.findText(dashboard, "Tasks")!!.performClick()
        val sections = AppStarter.follow(AppStarter.follow(dashboard, ApplicationSplashScreen::class.java), ApplicationDashboardActivityKt::class.java)
        AppStarter.waitFor { sections.window.decorView.findViewWithTag<View>("Title") != null }
        sections.window.decorView.findViewWithTag<View>("Title").findViewById<EditText>(R.id.fieldValueEditText).setText("Book the hall")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val time = SystemClock.uptimeMillis()
        sections.findViewById<View>(R.id.buttonSubmit).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1f, 1f, 0))
        AppStarter.waitFor { ZOHOCreator.recordDBHelper!!.getAllEntriesMadeOfflineCount() == 1 }
        assertListedUnderOfflineEntries()

        // the network comes back: the app's receiver starts the offline service, which sends the entry
        LocalServerRule.goOnline()
        val connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected))
        shadowOf(Looper.getMainLooper()).idle()
        sendOfflineEntries(shadowOf(app).nextStartedService, "Book the hall")
    }
}
