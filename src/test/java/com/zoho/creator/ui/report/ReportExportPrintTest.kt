package com.zoho.creator.ui.report

import android.app.DownloadManager
import android.content.DialogInterface
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.zoho.bookings.a.R
import com.zoho.creator.a.AppStarter
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.ui.base.print.AndroidViewPrintAdapter
import java.net.URL
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog

/**
 * The All Orders report's export and print from the program's start: its menu's export hands the
 * file the server builds of the records to the system's downloads, as the export settings shape
 * it (All Books), its print hands a document of the chosen record to the system's print screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp", shadows = [ReportExportPrintTest.SystemPrintScreen::class])
class ReportExportPrintTest {

    /** The system's print screen, which Robolectric lacks: it takes the document the app gives it. */
    @Implements(PrintManager::class)
    class SystemPrintScreen {
        companion object {
            var document: PrintDocumentAdapter? = null
        }

        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            document = adapter
            return null
        }
    }

    @get:Rule
    val rule = LocalServerRule()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun toolbar(report: FragmentActivity) = ReportScreens.views(report.window.decorView).filterIsInstance<Toolbar>().single()

    /** Taps the report menu's overflow and picks [names] one after another in the popups that follow. */
    private fun pick(report: FragmentActivity, vararg names: String) {
        toolbar(report).let { bar -> (0 until bar.menu.size()).map { bar.menu.getItem(it) }.last { it.isVisible }.actionView!!.performClick() }
        for (name in names) {
            val list = shadowOf(app).latestPopupWindow.contentView.findViewById<ListView>(R.id.action_more_popup_window)
            val at = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
            list.performItemClick(list.adapter.getView(at, null, list), at, at.toLong())
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun theReportsRecordsAreExportedAsAPdfThatTheDownloadsGet() {
        val report = ReportScreens.openAllOrders(app, rule.server.domain) as FragmentActivity
        pick(report, "Export", "Export all records")
        val sheet = report.supportFragmentManager.findFragmentByTag("EXPORT_SETTINGS") as DialogFragment
        AppStarter.waitFor { sheet.dialog?.isShowing == true }
        val shown = ReportScreens.texts(sheet.requireView())
        assertTrue(shown.toString(), shown.containsAll(listOf("PDF", "All fields", "List view", "Summary view")))
        sheet.requireView().findViewById<View>(R.id.done_text_view).performClick()

        // the system's downloads fetch the file as asked: the server's PDF of both orders
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        AppStarter.waitFor { downloads.requestCount == 1 }
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("All Orders.pdf", request.title.toString())
        val connection = URL(request.uri.toString()).openConnection()
        request.requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
        val pdf = connection.getInputStream().use { String(it.readBytes(), Charsets.ISO_8859_1) }
        assertTrue(pdf.startsWith("%PDF-"))
        listOf("Customer: Ann Lee", "Contact email: ann@example.com", "Customer: Ben Ode", "Contact email: ben@example.com").forEach {
            assertTrue(it, pdf.contains("($it)"))
        }
    }

    /** The export settings' sheet [tag], opened by tapping [view] of [sheet]. */
    private fun openSheet(report: FragmentActivity, sheet: DialogFragment, view: Int, tag: String): View {
        sheet.requireView().findViewById<View>(view).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return (report.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    private fun tapItem(list: ListView, item: String) {
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(list.adapter.getView(at, null, list), at, at.toLong())
    }

    @Test
    fun theChosenColumnsPageAndPasswordShapeTheExportedPdf() {
        val sections = AppStarter.openApplication(app, rule.server.domain, "City Library")
        val report = AppStarter.openComponent(sections, "All Books") as FragmentActivity
        AppStarter.waitFor { AppStarter.visibleTexts(report).contains("Don Quixote") }
        pick(report, "Export", "Export all records")
        val sheet = report.supportFragmentManager.findFragmentByTag("EXPORT_SETTINGS") as DialogFragment
        AppStarter.waitFor { sheet.dialog?.isShowing == true }

        // the columns but two, an A5 page in landscape, and a password
        val columns = openSheet(report, sheet, R.id.column_selection_text, "columnSettings")
        val fields = ReportScreens.views(columns).filterIsInstance<ListView>().single()
        tapItem(fields, "Author")
        tapItem(fields, "Pages")
        columns.findViewById<View>(R.id.done_text_view).performClick()
        val page = openSheet(report, sheet, R.id.pagesettings_textview, "pageSettings")
        page.findViewById<View>(R.id.page_size_spinner).performClick()
        tapItem(ReportScreens.views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<ListView>().single(), "A5")
        page.findViewById<View>(R.id.orientation_landscape).performClick()
        page.findViewById<View>(R.id.done_text_view).performClick()
        val password = openSheet(report, sheet, R.id.passwordsettings_layout, "passwordSettings")
        password.findViewById<EditText>(R.id.password_edittext).setText("shelf42")
        password.findViewById<EditText>(R.id.confirmpassword_edittext).setText("shelf42")
        password.findViewById<View>(R.id.done_text_view).performClick()
        sheet.requireView().findViewById<View>(R.id.done_text_view).performClick()

        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        AppStarter.waitFor { downloads.requestCount == 1 }
        val request = shadowOf(downloads.getRequest(0))
        val connection = URL(request.uri.toString()).openConnection()
        request.requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
        val pdf = connection.getInputStream().use { it.readBytes() }
        // the file opens only with its password, on A5 landscape pages with the chosen columns
        assertThrows(InvalidPasswordException::class.java) { Loader.loadPDF(pdf).close() }
        Loader.loadPDF(pdf, "shelf42").use { document ->
            assertEquals(595f to 420f, document.getPage(0).mediaBox.let { it.width to it.height })
            val text = PDFTextStripper().getText(document)
            assertTrue(text, text.contains("Title: Don Quixote") && text.contains("Branch: Centro"))
            assertFalse(text, text.contains("Author") || text.contains("Pages"))
        }
    }

    @Test
    fun theExportSettingsCloseWhenTheScreenIsMadeAgain() {
        val report = ReportScreens.openAllOrders(app, rule.server.domain) as FragmentActivity
        pick(report, "Export", "Export all records")
        val sheet = report.supportFragmentManager.findFragmentByTag("EXPORT_SETTINGS") as DialogFragment
        AppStarter.waitFor { sheet.dialog?.isShowing == true }
        // every settings page open over the sheet, a header's over the page settings
        openSheet(report, sheet, R.id.column_selection_text, "columnSettings")
        openSheet(report, sheet, R.id.file_type_layout, "fileTypeSettings")
        openSheet(report, sheet, R.id.passwordsettings_layout, "passwordSettings")
        val page = openSheet(report, sheet, R.id.pagesettings_textview, "pageSettings")
        page.findViewById<View>(R.id.header_checkbox_layout).performClick()
        page.findViewById<View>(R.id.header_left_layout).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // the rotated screen comes back without the sheets, whose report it can't give them again; Export opens them anew
        report.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val again = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single { it.javaClass == report.javaClass } as FragmentActivity
        assertTrue(again.supportFragmentManager.fragments.none { it is DialogFragment })
        pick(again, "Export", "Export all records")
        AppStarter.waitFor { (again.supportFragmentManager.findFragmentByTag("EXPORT_SETTINGS") as DialogFragment?)?.dialog?.isShowing == true }
    }

    /** All Orders' Print, with the records of [emails] chosen; the menu, made again for the selection, prints them. */
    private fun printChosen(vararg emails: String) {
        SystemPrintScreen.document = null
        val report = ReportScreens.openAllOrders(app, rule.server.domain) as FragmentActivity
        pick(report, "Print")
        emails.forEach { AppStarter.findText(report, it)!!.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        toolbar(report).menu.getItem(0).actionView!!.performClick()
    }

    @Test
    fun aChosenRecordIsPrintedThroughTheSystemsPrintScreen() {
        printChosen("ann@example.com")

        // the server lets the print through, and the print screen lays out the record's document
        val printed = printedTexts()
        assertTrue(printed.toString(), printed.contains("ann@example.com") && !printed.contains("ben@example.com"))
    }

    @Test
    fun chosenRecordsArePrintedWithTheirPrintSettings() {
        printChosen("ann@example.com", "ben@example.com")

        // the print settings ask whether to number the pages; Print has the server audit the print, then prints both
        val settings = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("Page number"), (0 until settings.listView.adapter.count).map { settings.listView.adapter.getItem(it).toString() })
        // the user ticks it before Print; the document handed to the print screen is laid out with the page-number line
        settings.listView.performItemClick(settings.listView.adapter.getView(0, null, settings.listView), 0, 0)
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val printed = printedTexts()
        assertTrue(printed.toString(), printed.containsAll(listOf("ann@example.com", "ben@example.com")))
        val pageNumber = AndroidViewPrintAdapter::class.java.getDeclaredField("pageNumberTextView").apply { isAccessible = true }
        assertNotNull(pageNumber.get(SystemPrintScreen.document))
    }

    @Test
    fun aDocumentLaidOutAgainKeepsItsPageCount() {
        printChosen("ann@example.com")
        printedTexts()

        // the print screen lays the document out again, as it does when the print options change
        val document = SystemPrintScreen.document as AndroidViewPrintAdapter
        val first = layOutOnA4(document).pageCount
        assertEquals(first, layOutOnA4(document).pageCount)
    }

    /** The texts of the document the print screen got, once it is laid out on A4. */
    private fun printedTexts(): List<String> {
        AppStarter.waitFor { SystemPrintScreen.document != null }
        val document = SystemPrintScreen.document as AndroidViewPrintAdapter
        document.onStart()
        assertEquals("All Orders", layOutOnA4(document).name)
        return ReportScreens.texts(document.rootView)
    }

    /** What the [document] tells the print screen once it is laid out on A4. */
    private fun layOutOnA4(document: AndroidViewPrintAdapter): PrintDocumentInfo {
        val a4 = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("print", "print", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        var laidOut: PrintDocumentInfo? = null
        document.onLayout(PrintAttributes.Builder().build(), a4, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                laidOut = info
            }
        }, Bundle())
        AppStarter.waitFor { laidOut != null }
        return laidOut!!
    }
}
