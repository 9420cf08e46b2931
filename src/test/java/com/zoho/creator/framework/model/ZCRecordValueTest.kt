/*
 * Checks ZCRecordValue's choice list as it changes through a search and its cancellation, the
 * numbering used when removing subform rows, and the currency separators and grouping that ZCField
 * and ZOHOCreator apply.
 */
package com.zoho.creator.framework.model

import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZCRecordValueTest {

    @Test
    fun searchReplacesTheChoicesUntilItIsCancelled() {
        val value = ZCRecordValue(ZCField("Customer", ZCFieldType.DROPDOWN, "Customer"), null)
        val meta = listOf(ZCChoice("1", "Ann"), ZCChoice("2", "Bob"))
        value.addChoices(meta)
        value.choiceObtainedInMeta = meta
        value.isLastReachedForChoices = true

        // toMutableList always makes a new list, so clearing it must leave the value's own choices
        // untouched.
        value.choices.toMutableList().clear()
        assertEquals(2, value.choices.size)

        value.searchString = "An"
        // Clearing choices for a search turns loading back on, even though the meta list was
        // marked as fully loaded.
        value.clearChoicesForSearch()
        assertTrue(value.isLoadMoreRequiredForChoices)
        // The search results replace the choice list.
        value.actionsToDoneAfterLoadChoices(listOf(ZCChoice("1", "Ann")))
        assertEquals(listOf("1"), value.choices.map { it.key })

        // Cancelling brings back the meta choices and an empty search string. Loading more is off
        // again because the meta list was complete.
        value.setChoiceAfterCancelSearch(value.choiceObtainedInMeta)
        assertEquals("", value.searchString)
        assertEquals(listOf("1", "2"), value.choices.map { it.key })
        assertFalse(value.isLoadMoreRequiredForChoices)
    }

    @Test
    fun subformRowsAreCountedFromOneAcrossLoadedAndAddedRows() {
        val items = ZCField("Items", ZCFieldType.SUB_FORM, "Items")
        val loaded = ZCRecord("11", emptyList())
        val added = ZCRecord("-1", emptyList())
        items.updatedSubFormEntries.add(loaded)
        // Rows are numbered from 1, updated rows first and then added rows. That makes loaded row
        // 1 and added row 2.
        items.addSubFormEntry(added)
        assertEquals(listOf(loaded, added), items.getSubFormEntries())

        // Removing row 2 drops the added row. Removing row 1 after that leaves no rows at all.
        items.removeSubFormEntry(2)
        assertEquals(listOf(loaded), items.getSubFormEntries())
        items.removeSubFormEntry(1)
        assertEquals(0, items.subFormEntriesSize)
    }

    @Test
    fun currencyFormatsUseTheirOwnSeparators() {
        // Format 1 uses a comma for thousands and a point for decimals. Format 4 swaps them, and
        // format 0 has no thousands separator.
        assertEquals(",", ZCField.getThousandSeparatorForFormat(1))
        assertEquals(".", ZCField.getDecimalSeparatorForFormat(1))
        assertEquals(".", ZCField.getThousandSeparatorForFormat(4))
        assertEquals(",", ZCField.getDecimalSeparatorForFormat(4))
        assertEquals("", ZCField.getThousandSeparatorForFormat(0))
    }

    @Test
    fun theLakhFormatGroupsByTwoDigitsAboveTheThousands() {
        // Format 2 keeps the last three integer digits (567) together and then groups by two: 34,
        // then 12, which gives "12,34,567.50". Format 1 groups by three throughout.
        assertEquals("12,34,567.50", ZOHOCreator.validateCurrencyValue("1234567.50", 2))
        assertEquals("1,234,567.50", ZOHOCreator.validateCurrencyValue("1234567.50", 1))
    }
}
