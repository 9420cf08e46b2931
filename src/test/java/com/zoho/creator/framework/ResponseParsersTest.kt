/*
 * Feeds literal JSON answers to JSONParserNew and ZOHOCreatorReportUtil and checks the models they
 * build, and round-trips a parsed connection through a Parcel. One test shows
 * ConnectionsBottomSheetFragment in a Robolectric activity against its own small HttpServer. That
 * test saves the ZOHOCreator prefix and domain and restores them in finally, because these
 * settings are shared with every later test in the JVM.
 */
package com.zoho.creator.framework

import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sun.net.httpserver.HttpServer
import com.zoho.creator.a.AppStarter
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.R
import com.zoho.creator.ui.base.connection.ConnectionsBottomSheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/**
 * Branches of the framework's parsers (error answers, hidden components, choice and subform fields,
 * report permissions and paging) on answers shaped as stubs/server/API.md describes them.
 */
@RunWith(RobolectricTestRunner::class)
class ResponseParsersTest {

    /**
     * The parsers write into this instance; for example, the section parser sets its
     * sectionListLayoutType.
     */
    private val application = ZCApplication("ann", "Orders", "orders", false, null)

    @Test
    fun errorAnswersRaiseTheServersMessage() {
        try {
            // An answer with a code other than 3000 and a message is expected to raise a
            // ZCException with that message.
            JSONParserNew.parseForUserDetailsV2("""{"code":2945,"message":"Session expired"}""")
            fail("An error answer must raise")
        } catch (e: ZCException) {
            assertEquals("Session expired", e.message)
        }
    }

    @Test
    fun sectionsKeepHiddenComponentsApartAndMapTheirTypes() {
        val sections = JSONParserNew.parseForSectionListV2(
            """{"code":3000,"layout":3,"sections":[{"section_id":"1","link_name":"Main","display_name":"Main","components":[
              {"component_id":"11","link_name":"Add_Order","display_name":"Add Order","type":1,"sequence":1},
              {"component_id":"12","link_name":"All_Orders","display_name":"All Orders","type":2,"sub_type":4,"sequence":2},
              {"component_id":"13","link_name":"Stats","display_name":"Stats","type":3,"sequence":3,"is_hidden":true}]}]}""",
            application
        )
        val section = sections.single()
        // Type 1 maps to FORM, and type 2 with sub_type 4 maps to KANBAN; the hidden component is
        // kept out of this list.
        assertEquals(listOf(ZCComponentType.FORM, ZCComponentType.KANBAN), section.components.map { it.type })
        assertEquals(listOf("Stats"), section.hiddenComponents.map { it.componentLinkName })
        // One component stays visible, so the section is not all hidden.
        assertFalse(section.isAllComponentsHidden)
        // The answer's "layout":3 is stored on the application, not on the section.
        assertEquals(3, application.sectionListLayoutType)
    }

    @Test
    fun formMetaBuildsFieldsChoicesSubformAndCurrentValues() {
        val form = JSONParserNew.parseForFormV2(
            application,
            """{"code":3000,"response":{"link_name":"Order","display_name":"Order","hasonload":true,"fields":[
              {"link_name":"Name","display_name":"Name","type":"SINGLE_LINE","required":true,"value":"Ann"},
              {"link_name":"Status","display_name":"Status","type":"DROPDOWN","choices":[{"key":"o","value":"Open"},{"key":"c","value":"Closed"}],"value":"c"},
              {"link_name":"Tags","display_name":"Tags","type":"MULTISELECT","choices":[{"key":"a","value":"A"},{"key":"b","value":"B"}],"value":["a","b"]},
              {"link_name":"Items","display_name":"Items","type":"SUB_FORM","subform":{"link_name":"Items","fields":[
                {"link_name":"Qty","display_name":"Qty","type":"NUMBER"}]}}],
              "buttons":[{"link_name":"submit","display_name":"Submit","type":"SUBMIT"}]}}""",
            "orders", "ann", null, false, false
        )!!
        assertTrue(form.hasOnLoad())
        assertEquals(listOf("Name", "Status", "Tags", "Items"), form.fields.map { it.fieldName })
        assertTrue(form.getField("Name")!!.isRequired)
        assertEquals("Ann", form.getField("Name")!!.recordValue!!.value)
        // The stored key "c" is resolved through the field's choices to "Closed".
        assertEquals("Closed", form.getField("Status")!!.recordValue!!.choiceValue!!.value)
        // The multiselect keys "a" and "b" become the choices A and B, in order.
        assertEquals(listOf("A", "B"), form.getField("Tags")!!.recordValue!!.choiceValues.map { it.value })
        // Subform fields are looked up as subform link name, a dot, then field name.
        val qty = form.getField("Items.Qty")!!
        assertEquals(ZCFieldType.NUMBER, qty.type)
        assertTrue(qty.isSubformField)
        assertEquals("submit", form.buttons.single().linkName)
    }

    @Test
    fun connectionsComeBackWholeFromTheConnectionSheetsSavedState() {
        val connection = JSONParserNew.parseConnectionReferencesResponse(
            """{"code":3000,"connections":[{"link_name":"sheets","type":2,"has_environment":true,"is_connected":true,
              "service_link_name":"sheets_service","service_display_name":"Sheets","authorization_allowed":false,"reason":"Admins only"}]}"""
        ).single()
        val parcel = Parcel.obtain()
        parcel.writeParcelable(connection, 0)
        parcel.setDataPosition(0)
        // Reads the parcel back with ZCConnection's class loader; the !! expects a connection.
        val read = parcel.readParcelable<ZCConnection>(ZCConnection::class.java.classLoader)!!
        parcel.recycle()
        assertEquals(listOf("sheets", "Sheets", "Admins only"), listOf(read.connectionLinkName, read.serviceDisplayName, read.authorizationNotAllowedReason))
        // has_environment, is_connected and authorization_allowed must all survive the parcel.
        assertTrue(read.isWorkspaceHasEnvironment && read.isConnected && !read.isAuthorizationAllowed)
    }

    @Test
    fun aConnectionOpenedInTheConnectionsSheetShowsItsComponents() {
        // the server answers the connection's components
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only this components path answers; other paths get the server's default not-found
        // response.
        server.createContext("/api/v2/ann/orders/connections/sheets/components") { exchange ->
            val body = """{"code":3000,"components":["Add Order","All Orders"]}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Saves the shared settings so finally can restore them after the test.
        val settings = arrayOf(ZOHOCreator.prefix, ZOHOCreator.defaultCreatorDomain)
        ZOHOCreator.prefix = "http"
        ZOHOCreator.defaultCreatorDomain = "127.0.0.1:" + server.address.port
        LocalServerRule.goOnline()
        try {
            val connection = JSONParserNew.parseConnectionReferencesResponse(
                """{"code":3000,"connections":[{"link_name":"sheets","type":2,"service_display_name":"Sheets","authorization_allowed":true}]}"""
            ).single()
            // setup() drives the activity through its lifecycle so a fragment can be shown on it.
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
            val sheet = ConnectionsBottomSheetFragment.getInstance(application, arrayListOf(connection))
            sheet.show(activity.supportFragmentManager, "ConnectionsBottomSheetFragment")
            // Idling the main looper runs the pending fragment transaction, so requireView() has a
            // view.
            shadowOf(Looper.getMainLooper()).idle()

            // Clicking the service header should load the connection's components from the server.
            sheet.requireView().findViewById<View>(R.id.servicename_header_layout).performClick()
            // Polls until the value row is shown, since the components arrive after a network
            // call.
            AppStarter.waitFor { sheet.requireView().findViewById<TextView>(R.id.service_info_item_value)?.isShown == true }
            // The two component names appear joined with ", ".
            assertEquals("Add Order, All Orders", sheet.requireView().findViewById<TextView>(R.id.service_info_item_value).text.toString())
        } finally {
            ZOHOCreator.prefix = settings[0]
            ZOHOCreator.defaultCreatorDomain = settings[1]
            server.stop(0)
        }
    }

    @Test
    fun reportRecordsComeWithTheirColumnsAndPermissions() {
        val report = ZCReport(application, ZCComponentType.REPORT, "All Orders", "All_Orders")
        // Fills the given report in place from the answer.
        ZOHOCreatorReportUtil.parseReport(
            """{"code":3000,"report":{"link_name":"All_Orders","base_form":"Order","permissions":{"edit":true},
              "fields":[{"link_name":"Name","display_name":"Name","type":"SINGLE_LINE"},{"link_name":"Status","display_name":"Status","type":"DROPDOWN"}]},
              "records":[{"ID":"1","Name":"Ann","Status":"o"},{"ID":"2","Name":"Bo","Status":null}],"total":7,"has_more":true}""",
            report
        )
        assertEquals("Order", report.baseFormLinkName)
        assertTrue(report.isEditAllowed)
        // The permissions hold only edit:true, so delete counts as not allowed.
        assertFalse(report.isDeleteAllowed)
        assertEquals(listOf("1", "2"), report.records.map { it.recordId })
        val first = report.records[0].getValues()
        // Values follow the report's field order, and the raw choice key "o" is kept as the value.
        assertEquals(listOf("Ann", "o"), first.map { it.value })
        // The null Status gives no choice value.
        assertNull(report.records[1].getValues()[1].choiceValue)
        // has_more true means the last page has not been reached.
        assertFalse(report.isLastReached)
    }
}
