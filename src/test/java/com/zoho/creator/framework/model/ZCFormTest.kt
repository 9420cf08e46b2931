/*
 * Builds ZCForm objects by hand and checks dotted field lookup, when hasOnLoad holds, and the JSON
 * and parameter values each field type sends on submit, including subform rows and bulk edit.
 */
package com.zoho.creator.framework.model

import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.model.components.ZCComponentType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZCFormTest {

    private val app = ZCApplication("ann", "Orders", "orders", false, null)

    /**
     * Creates a field whose link name and display name are the same, gives it a record value, and
     * adds it to the form. The field is returned so the test can set choices or rows on it.
     */
    private fun field(form: ZCForm, name: String, type: ZCFieldType, value: String = ""): ZCField {
        val field = ZCField(name, type, name)
        field.recordValue = ZCRecordValue(field, value)
        form.addFields(listOf(field))
        return field
    }

    @Test
    fun findsFieldsBySubformPathAndTellsWhichOnLoadApplies() {
        // Built with true, the form reports hasOnLoad until formType is set to 3.
        val form = ZCForm(app, "Order", "Order", true, false)
        val items = field(form, "Items", ZCFieldType.SUB_FORM)
        val subForm = ZCForm(app, "Items", "Items", false, false)
        // The link goes both ways, with the subform knowing its parent field.
        // getField("Items.Qty") reaches Qty through items.subForm.
        subForm.baseSubFormField = items
        items.subForm = subForm
        val qty = field(subForm, "Qty", ZCFieldType.NUMBER)

        assertSame(items, form.getField("Items"))
        assertSame(qty, form.getField("Items.Qty"))
        // An unknown child under a known subform, or an unknown top-level name, gives null.
        assertNull(form.getField("Items.Price"))
        assertNull(form.getField("Price"))

        assertTrue(form.hasOnLoad())
        form.formType = 3
        assertFalse(form.hasOnLoad())
    }

    @Test
    fun sendsEachFieldTypeInItsSubmitForm() {
        val form = ZCForm(app, "Order", "Order", false, false)
        field(form, "Title", ZCFieldType.SINGLE_LINE, "Desk")
        // A FORMULA value is never sent, so "Total" is absent from the data.
        field(form, "Total", ZCFieldType.FORMULA, "40")
        val status = field(form, "Status", ZCFieldType.DROPDOWN)
        // Choosing the allow-other key makes the free text "Waiting" the submitted value, in place
        // of the choice's own key.
        status.recordValue!!.choiceValue = ZCChoice(ZCRecordValue.allowOtherChoiceKey, "Other")
        status.recordValue!!.otherChoiceValue = "Waiting"
        val tags = field(form, "Tags", ZCFieldType.CHECKBOXES)
        tags.recordValue!!.choiceValues = listOf(ZCChoice("a", "A"), ZCChoice("b", "B"))
        val name = field(form, "Name", ZCFieldType.NAME)
        name.recordValue!!.firstNameValue = "Ann"
        val items = field(form, "Items", ZCFieldType.SUB_FORM)
        val qty = ZCField("Qty", ZCFieldType.NUMBER, "Qty")
        // A row from updatedSubFormEntries is sent with its "ID" of 77. A row added with id -1 is
        // sent with its values and no "ID".
        items.updatedSubFormEntries.add(ZCRecord("77", listOf(ZCRecordValue(qty, "2"))))
        items.addSubFormEntry(ZCRecord("-1", listOf(ZCRecordValue(qty, "5"))))

        val data = JSONObject(form.getJsonDataForSubmitV2(false)).getJSONObject("data")
        assertEquals("Desk", data.getString("Title"))
        assertFalse(data.has("Total"))
        assertEquals("Waiting", data.getString("Status"))
        assertEquals("b", data.getJSONArray("Tags").getString(1))
        assertEquals("Ann", data.getJSONObject("Name").getString("first_name"))
        val rows = data.getJSONArray("Items")
        assertEquals("77", rows.getJSONObject(0).getString("ID"))
        assertEquals("5", rows.getJSONObject(1).getString("Qty"))
        assertFalse(rows.getJSONObject(1).has("ID"))

        // Unlike the JSON, which sends an array of keys, the parameter form joins the keys with
        // commas: "a,b".
        val params = form.fieldParamValues.associate { it.name to it.value }
        assertEquals("a,b", params["Tags"])

        // Once a bulk-edit report is set, the submitted data holds only the fields added with
        // addBulkEditField.
        form.viewForBulkEdit = ZCReport(app, ZCComponentType.REPORT, "All Orders", "All_Orders")
        form.addBulkEditField(status)
        val bulkData = JSONObject(form.getJsonDataForSubmitV2(false)).getJSONObject("data")
        assertEquals(listOf("Status"), bulkData.keys().asSequence().toList())
    }
}
