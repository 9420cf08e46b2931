/*
 * Tests DecimalDigitsInputFilter(4, 2) on an EditText by appending one character at a time, so the
 * filter judges every insert. From the assertions, the field accepts a leading minus, at most four
 * digits before the point and at most two after it; any character that would break these limits is
 * dropped.
 */
package com.zoho.creator.ui.form

import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DecimalDigitsInputFilterTest {

    private fun decimalField() = EditText(RuntimeEnvironment.getApplication()).apply {
        filters = arrayOf(DecimalDigitsInputFilter(4, 2))
    }

    @Test
    fun keepsTypedDigitsWithinTheFieldsPrecision() {
        val field = decimalField()
        "-12.345".forEach { field.text.append(it.toString()) }
        // "-12.345" is typed one character at a time. The 5 would be a third decimal, so it is
        // refused, leaving "-12.34".
        assertEquals("-12.34", field.text.toString())
        field.text.append("1")
        assertEquals("-12.34", field.text.toString())
    }

    @Test
    fun refusesMoreIntegerDigitsThanAllowed() {
        val field = decimalField()
        "123456".forEach { field.text.append(it.toString()) }
        // The fifth and sixth digits would go past four integer digits, so both are refused.
        assertEquals("1234", field.text.toString())
    }

    @Test
    fun typingOverTheWholeValueReplacesIt() {
        val field = decimalField()
        "1234".forEach { field.text.append(it.toString()) }
        // Replacing the whole range is a single edit, and the filter accepts the resulting "5".
        field.text.replace(0, field.text.length, "5")
        assertEquals("5", field.text.toString())
    }
}
