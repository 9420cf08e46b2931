/*
 * Checks how ZCFieldType turns numeric codes and names into field types, which types count as each
 * kind (choice, media, photo, bulk edit, group by), and how getDisplayValues chooses a record's
 * primary and secondary shown values.
 */
package com.zoho.creator.framework.model

import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZCFieldTypeTest {

    @Test
    fun mapsCodesAndNamesToTypes() {
        // getFieldType accepts a type's numeric code, that code as a string, or a lowercase type
        // name such as "sub_form".
        assertEquals(ZCFieldType.DROPDOWN, ZCFieldType.getFieldType(ZCFieldType.DROPDOWN.typeCode))
        assertEquals(ZCFieldType.DROPDOWN, ZCFieldType.getFieldType(ZCFieldType.DROPDOWN.typeCode.toString()))
        assertEquals(ZCFieldType.SUB_FORM, ZCFieldType.getFieldType("sub_form"))
        // An unknown code, an unknown name and a null string all fall back to UNKNOWN rather than
        // throwing.
        assertEquals(ZCFieldType.UNKNOWN, ZCFieldType.getFieldType(999))
        assertEquals(ZCFieldType.UNKNOWN, ZCFieldType.getFieldType("no_such_type"))
        assertEquals(ZCFieldType.UNKNOWN, ZCFieldType.getFieldType(null as String?))
    }

    @Test
    fun sortsTypesIntoTheirKinds() {
        assertTrue(ZCFieldType.isSingleChoiceField(ZCFieldType.RADIO))
        assertFalse(ZCFieldType.isMultiChoiceField(ZCFieldType.RADIO))
        assertTrue(ZCFieldType.isMultiChoiceField(ZCFieldType.CHECKBOXES))
        assertTrue(ZCFieldType.isChoiceField(ZCFieldType.USERS_MULTISELECT))
        assertFalse(ZCFieldType.isChoiceField(ZCFieldType.SINGLE_LINE))
        assertTrue(ZCFieldType.isMediaField(ZCFieldType.SIGNATURE))
        assertTrue(ZCFieldType.isPhotoField(ZCFieldType.IMAGE))
        // SIGNATURE counts as a media field but not as a photo field, while IMAGE is a photo
        // field.
        assertFalse(ZCFieldType.isPhotoField(ZCFieldType.SIGNATURE))
        assertTrue(ZCFieldType.isBulkEditUNSupportedField(ZCFieldType.SUB_FORM))
        assertFalse(ZCFieldType.isBulkEditUNSupportedField(ZCFieldType.NUMBER))
        assertTrue(ZCFieldType.isGroupBySupportedField(ZCFieldType.DROPDOWN))
        assertFalse(ZCFieldType.isGroupBySupportedField(ZCFieldType.CHECKBOXES))
    }

    @Test
    fun splitsARecordsShownValuesIntoPrimaryAndSecondary() {
        val name = ZCRecordValue(ZCField("Name", ZCFieldType.SINGLE_LINE, "Name"), "Ann")
        val photo = ZCRecordValue(ZCField("Photo", ZCFieldType.IMAGE, "Photo"), "/p.jpg")
        val city = ZCRecordValue(ZCField("City", ZCFieldType.SINGLE_LINE, "City"), "Oslo")
        val values = listOf(name, photo, city)

        // With no chosen list, the image value is skipped. true returns the first remaining value
        // (Name) and false returns the next one (City).
        assertEquals(listOf(name), ZCFieldType.getDisplayValues(true, values, null))
        assertEquals(listOf(city), ZCFieldType.getDisplayValues(false, values, null))
        // With the list ["City","Name"], City is primary and Name is secondary, whatever order the
        // values come in.
        assertEquals(listOf(city), ZCFieldType.getDisplayValues(true, values, listOf("City", "Name")))
        assertEquals(listOf(name), ZCFieldType.getDisplayValues(false, values, listOf("City", "Name")))
    }
}
