package com.zoho.creator.a

import android.app.Activity
import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.zoho.bookings.a.R
import com.zoho.creator.a.dashboard.OfflineFormActivity
import com.zoho.creator.a.sectionlist.ApplicationDashboardActivityKt
import com.zoho.creator.a.sectionlist.ApplicationSplashScreen
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCButtonType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.framework.utils.ZOHOCreatorNew
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.form.FormActivity
import com.zoho.creator.ui.form.FormFragment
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
import org.robolectric.shadows.ShadowDialog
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
    private val library = ZCApplication("demo", "City Library", "library", false, null)
    private val bookForm = ZCComponent(library, ZCComponentType.FORM, "Book", "Book", 1)
    private val allBooks = ZCComponent(library, ZCComponentType.REPORT, "All Books", "All_Books", 2)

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
        ZCOfflineUtil.deleteComponentAndEntries("library", "demo", bookForm.componentLinkName)
        ZCOfflineUtil.deleteOfflineForm(bookForm)
        ZCOfflineUtil.deleteComponentAndEntries("library", "demo", "Branch")
        ZCOfflineUtil.deleteOfflineForm(ZCComponent(library, ZCComponentType.FORM, "Branch", "Branch", 3))
        // (which leaves each form's table of entries listed in table_names, so that a later test's Book sent with no
        // network would still be kept there, as by a form kept offline, instead of being told there is no network)
        ZOHOCreator.recordDBHelper?.writableDatabase?.execSQL("DELETE FROM table_names")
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
        LocalServerRule.goOffline()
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

    /** The offline service started with [intent] runs until it has tried to send the entries. */
    private fun runOfflineService(intent: Intent?) {
        // the binding Android makes when the service binds the notification killer
        val killer = Robolectric.buildService(KillNotificationsService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(android.content.ComponentName(app, KillNotificationsService::class.java), killer.onBind(null))
        Robolectric.buildService(OfflineService::class.java, intent).create().startCommand(0, 1)
        AppStarter.waitFor { MobileUtil.getOfflineService() == null }
    }

    /** Whether the server's [report] holds a record with all these field values. */
    private fun serverHolds(report: ZCComponent, vararg values: Pair<String, String>): Boolean {
        val records = runBlocking { ZOHOCreatorReportUtil.getReport(true, report) }.records
        return records.any { record -> values.all { (name, value) -> record.getValues().any { it.field.fieldName == name && it.value == value } } }
    }

    /** The offline service started with [intent] runs until it has sent the entries; then the task titled [title] is on the server. */
    private fun sendOfflineEntries(intent: Intent?, title: String) {
        runOfflineService(intent)
        assertTrue(serverHolds(allTasks, "Title" to title))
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
    fun reportDownloadThatFoundNoNetworkResumesWhenTheNetworkIsBack() {
        val helper = MobileUtil.initializeAndGetZCRecordsDBHelper(app)
        LocalServerRule.goOffline()
        val download = startDownload(Intent().putExtra("ZC_APPLICATION", tasks).putExtra("ZC_COMPONENT", allTasks))
        AppStarter.waitFor { shadowOf(download.get()).isStoppedBySelf }
        assertTrue(helper.isOfflineSetupIsPendingForAnyComponent(ZCRecordsDBHelper.OfflineSetupQueryConstraints()))
        // the receiver restarts the jobs the component syncing service saved
        startDownload(networkBack(OfflineComponentSyncingService::class.java))
        AppStarter.waitFor { !helper.isOfflineSetupIsPendingForAnyComponent(ZCRecordsDBHelper.OfflineSetupQueryConstraints()) }
        assertTrue(OfflineSyncingUtil.isComponentStoredInOffline(tasks, allTasks))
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

    /**
     * Signs in, and from the Settings tab's offline setup keeps the components [names] of the
     * application [appName] offline: each is downloaded by the service its row starts, as Android runs it.
     */
    private fun keepOfflineFromSettings(appName: String, vararg names: String): Pair<Activity, Activity> {
        AppStarter.pointAtServer(app, local.server.domain)
        val dashboard = AppStarter.signIn(app)
        dashboard.findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Settings_Layout).performClick()
        AppStarter.waitFor { dashboard.findViewById<View>(R.id.settings_offline_setup_layout)?.isShown == true }
        dashboard.findViewById<View>(R.id.settings_offline_setup_layout).performClick()
        val setup = AppStarter.follow(dashboard, SettingsActivity::class.java)
        val add = setup.findViewById<View>(R.id.offline_setup_add_component_text_view)
        AppStarter.waitFor { add.isShown }
        add.performClick()
        AppStarter.waitFor { AppStarter.findText(setup, appName) != null }
        AppStarter.findText(setup, appName)!!.performClick()
        var download: ServiceController<OfflineComponentSyncingService>? = null
        for ((kept, name) in names.withIndex()) {
            AppStarter.waitFor { AppStarter.findText(setup, name) != null }
            AppStarter.findText(setup, name)!!.performClick()
            val started = generateSequence { shadowOf(app).nextStartedService }.first { it.hasExtra("ZC_COMPONENT") }
            download = download?.withIntent(started)?.startCommand(0, kept + 1) ?: startDownload(started)
            AppStarter.waitFor { AppStarter.visibleTexts(setup).count { it == setup.getString(R.string.offlinesetup_label_storedoffline) } == kept + 1 }
        }
        return dashboard to setup
    }

    /** The application [name] tapped in the app list of the [dashboard]: its sections' screen. */
    private fun openFromAppList(dashboard: Activity, name: String): Activity {
        dashboard.findViewById<View>(R.id.activity_Dashboard_Bottom_Bar_Applications_Layout).performClick()
        AppStarter.waitFor { AppStarter.findText(dashboard, name) != null }
        AppStarter.findText(dashboard, name)!!.performClick()
        return AppStarter.follow(AppStarter.follow(dashboard, ApplicationSplashScreen::class.java), ApplicationDashboardActivityKt::class.java)
    }

    /** The network comes back, as the app's receiver hears it: the service it starts for [service]. */
    private fun networkBack(service: Class<*>): Intent {
        LocalServerRule.goOnline()
        val connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected))
        shadowOf(Looper.getMainLooper()).idle()
        return generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == service.name }
    }

    /** The network comes back: the app's receiver starts the offline service, which sends the entries. */
    private fun comeOnline() = runOfflineService(networkBack(OfflineService::class.java))

    /** The form screen's fragment once its field [firstField] is laid out. */
    private fun form(activity: Activity, firstField: String = "Title"): FormFragment {
        val fragment = (activity as FormActivity).supportFragmentManager.findFragmentById(R.id.fragment_place) as FormFragment
        AppStarter.waitFor { fragment.fieldsLinearLayout?.findViewWithTag<View>(firstField) != null }
        return fragment
    }

    private fun field(fragment: FormFragment, name: String): EditText =
        fragment.fieldsLinearLayout!!.findViewWithTag<View>(name).findViewById(R.id.fieldValueEditText)

    /** The Book form opened from the [sections], each book of [books] typed in and submitted with no network, then left. */
    private fun submitBooksOffline(sections: Activity, vararg books: List<Pair<String, String>>) {
        val formActivity = AppStarter.openComponent(sections, "Book")
        LocalServerRule.goOffline()
        for ((made, book) in books.withIndex()) {
            val fragment = form(formActivity)
            for ((name, value) in book) field(fragment, name).setText(value)
            AppStarter.tapUp(fragment.fieldsLinearLayout!!.findViewById(R.id.buttonSubmit))
            AppStarter.waitFor { ZOHOCreator.recordDBHelper!!.getAllEntriesMadeOfflineCount() == made + 1 && field(form(formActivity), "Title").text.isEmpty() }
        }
        formActivity.onBackPressed()
    }

    /** The [activity] shown again, as when the screen over it is left. */
    private fun showAgain(activity: Activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity)
    }

    /** The line over the [sections] that counts the offline entries, once it reads [text], tapped: the screen it opens. */
    private fun tapEntriesLine(sections: Activity, text: String): Activity {
        showAgain(sections)
        AppStarter.waitFor { AppStarter.findText(sections, text) != null }
        AppStarter.findText(sections, text)!!.performClick()
        return AppStarter.follow(sections, null)
    }

    /** The entry titled [title] tapped in the offline entries screen: the form it opens, filled with the entry. */
    private fun openEntry(entries: Activity, title: String): FormFragment {
        AppStarter.waitFor { AppStarter.findText(entries, title) != null }
        AppStarter.findText(entries, title)!!.performClick()
        val fragment = form(AppStarter.follow(entries, FormActivity::class.java))
        assertEquals(title, field(fragment, "Title").text.toString())
        return fragment
    }

    /** The form of an entry submitted: it closes and hands its result back to the [entries] screen. */
    private fun submitEntry(entries: Activity, fragment: FormFragment) {
        AppStarter.tapUp(fragment.fieldsLinearLayout!!.findViewById(R.id.buttonSubmit))
        val formActivity = fragment.requireActivity()
        AppStarter.waitFor { formActivity.isFinishing }
        val started = shadowOf(entries).nextStartedActivityForResult
        shadowOf(entries).receiveResult(started.intent, shadowOf(formActivity).resultCode, shadowOf(formActivity).resultIntent)
    }

    @Test
    fun offlineEntriesAreListedByTheirValuesOpenedEditedAndDeletedAndTheEditedOneReachesTheServer() {
        val (dashboard, setup) = keepOfflineFromSettings("City Library", "Book")
        setup.finish()
        val sections = openFromAppList(dashboard, "City Library")
        submitBooksOffline(sections, listOf("Title" to "Niebla", "Author" to "Miguel de Unamuno", "Pages" to "180"),
            listOf("Title" to "Marianela", "Author" to "Benito Perez Galdos", "Pages" to "200"))

        // two entries: the line opens the forms with entries, and the Book form its entries, each by its values
        val options = tapEntriesLine(sections, "2 " + app.getString(R.string.applicationlist_label_offlineentries))
        AppStarter.waitFor { AppStarter.findText(options, "Book") != null }
        AppStarter.findText(options, "Book")!!.performClick()
        val entries = AppStarter.follow(options, OfflineFormActivity::class.java)
        AppStarter.waitFor { AppStarter.visibleTexts(entries).containsAll(listOf("Niebla", "Marianela")) }
        assertTrue(AppStarter.visibleTexts(entries).any { it.startsWith("Miguel de Unamuno, 180") })

        // one opened, its pages changed and submitted: it is kept and listed with the new value (the form of its
        // entries current, whose date field is no report's)
        val niebla = openEntry(entries, "Niebla")
        field(niebla, "Pages").setText("196")
        submitEntry(entries, niebla)
        AppStarter.waitFor { AppStarter.visibleTexts(entries).any { it.startsWith("Miguel de Unamuno, 196") } }

        // the other checked in delete mode and deleted
        shadowOf(entries).clickMenuItem(R.id.action_delete_choices)
        AppStarter.findText(entries, "Marianela")!!.performClick()
        shadowOf(entries).clickMenuItem(R.id.action_delete_choices)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStarter.waitFor { "Marianela" !in AppStarter.visibleTexts(entries) }
        assertTrue("Niebla" in AppStarter.visibleTexts(entries))
        entries.finish()
        options.finish()
        showAgain(sections)
        AppStarter.waitFor { AppStarter.findText(sections, app.getString(R.string.one_offline_entry)) != null }

        // the network back, the edited entry reaches the server with its new value, the deleted one never does
        comeOnline()
        assertTrue(serverHolds(allBooks, "Title" to "Niebla", "Pages" to "196"))
        assertFalse(serverHolds(allBooks, "Title" to "Marianela"))
        assertEquals(0, ZOHOCreator.recordDBHelper!!.getAllEntriesMadeOfflineCount())
    }

    @Test
    fun anEntryTheServerRefusesIsListedAsFailedAndSentAgainOnceMended() {
        // of the forms kept offline, the line opens the one that holds the entry
        val (dashboard, setup) = keepOfflineFromSettings("City Library", "Book", "Branch")
        setup.finish()
        val sections = openFromAppList(dashboard, "City Library")
        // a title the server's books already hold, where titles are unique
        submitBooksOffline(sections, listOf("Title" to "Don Quixote", "Author" to "Anonymous", "Pages" to "500"))
        comeOnline()
        assertEquals(1, ZOHOCreator.recordDBHelper!!.getAllFailedEntriesCount())

        val entries = tapEntriesLine(sections, app.getString(R.string.one_failed_entry))
        val quixote = openEntry(entries, "Don Quixote")
        field(quixote, "Title").setText("Don Quixote, a sequel")
        submitEntry(entries, quixote)
        AppStarter.waitFor { AppStarter.findText(entries, app.getString(R.string.offline_form_message_noentries)) != null }
        assertTrue(serverHolds(allBooks, "Title" to "Don Quixote, a sequel", "Author" to "Anonymous"))
        assertEquals(0, ZOHOCreator.recordDBHelper!!.getAllEntriesMadeOfflineCount())
    }

    @Test
    fun aFailedEntryDeletedTakesItsOwnSubformRowsAndLeavesThoseOfTheOther() {
        // the Branch form kept offline, and two branches the server already holds, each with a staff row, saved with
        // no network and refused once it is back
        val branchForm = ZCComponent(library, ZCComponentType.FORM, "Branch", "Branch", 3)
        val helper = MobileUtil.initializeAndGetZCRecordsDBHelper(app)
        runBlocking {
            LocalServerRule.goOnline()
            helper.addToOfflineSetupTable(library, branchForm, 0, false)
            ZCFormUtil.saveFormOffline(app, library, branchForm, null, true)
            for ((name, staff) in listOf("Centro" to "Ana", "Norte" to "Luis")) {
                LocalServerRule.goOnline()
                val form = ZOHOCreatorNew.getSelectedFormV2(branchForm, false)
                form.getField("Branch_Name")!!.recordValue!!.value = name
                val staffField = form.getField("Staff")!!
                staffField.addSubFormEntry(ZCRecord("-1", listOf(ZCRecordValue(staffField.subForm!!.getField("Name")!!, staff))))
                LocalServerRule.goOffline()
                ZOHOCreatorFormUtil.submitFormV2(form.buttons.first { it.buttonType == ZCButtonType.SUBMIT }, ZCBaseUtil.isNetworkAvailable(app))
            }
        }
        comeOnline()
        assertEquals(2, helper.getAllFailedEntriesCount())

        // Centro checked in delete mode on its form's failed entries and deleted
        val intent = Intent(app, OfflineFormActivity::class.java).putExtra("ZCCOMPONENT", branchForm).putExtra("ISFAILEDENTRIES", true)
        val entries = Robolectric.buildActivity(OfflineFormActivity::class.java, intent).setup().get()
        AppStarter.waitFor { AppStarter.visibleTexts(entries).containsAll(listOf("Centro", "Norte")) }
        shadowOf(entries).clickMenuItem(R.id.action_delete_choices)
        AppStarter.findText(entries, "Centro")!!.performClick()
        shadowOf(entries).clickMenuItem(R.id.action_delete_choices)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStarter.waitFor { "Centro" !in AppStarter.visibleTexts(entries) }
        val staff = helper.writableDatabase.query("SELECT [Name] FROM [zc_library_demo_Branch_Staff]")
            .use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
        assertEquals(listOf("Luis"), staff)
    }

    @Test
    fun aFormAndAReportKeptOfflineFromTheSettingsTabTakeAnEntryWithNoNetworkThatReachesTheServerLater() {
        val (dashboard, setup) = keepOfflineFromSettings("Tasks", "Task", "All Tasks")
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
        val sections = openFromAppList(dashboard, "Tasks")
        AppStarter.waitFor { sections.window.decorView.findViewWithTag<View>("Title") != null }
        sections.window.decorView.findViewWithTag<View>("Title").findViewById<EditText>(R.id.fieldValueEditText).setText("Book the hall")
        LocalServerRule.goOffline()
        AppStarter.tapUp(sections.findViewById(R.id.buttonSubmit))
        AppStarter.waitFor { ZOHOCreator.recordDBHelper!!.getAllEntriesMadeOfflineCount() == 1 }
        assertListedUnderOfflineEntries()

        comeOnline()
        assertTrue(serverHolds(allTasks, "Title" to "Book the hall"))
        assertEquals(0, ZOHOCreator.recordDBHelper!!.getAllEntriesMadeOfflineCount())
    }
}
