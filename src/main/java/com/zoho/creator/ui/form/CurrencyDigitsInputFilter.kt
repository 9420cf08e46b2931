/*
 * Accepts or rejects each edit to a numeric field by building the text the edit would produce and
 * matching it against a pattern of optional minus sign, limited integer digits and an optional
 * decimal part using the format's separator.
 */
package com.zoho.creator.ui.form

import android.text.InputFilter
import android.text.Spanned
import com.zoho.creator.framework.model.components.form.ZCField
import java.util.regex.Pattern

class CurrencyDigitsInputFilter(digitsBeforeZero: Int, digitsAfterZero: Int, formatType: Int) : InputFilter {
    private val mPattern: Pattern
    private var finalString: String = ""
    private var decimalSeperator: String = ""
    private var thousandSeperator: String = ""
    private var formatType: Int

    init {
        this.formatType = formatType
        thousandSeperator = ZCField.getThousandSeparatorForFormat(formatType)
        decimalSeperator = ZCField.getDecimalSeparatorForFormat(formatType)
        // With 3 digits before, 2 after and "." as separator, "-12.5" matches while "1234" does
        // not; the empty alternative lets a cleared field pass.
        mPattern = Pattern.compile("(-|)([0-9]{0," + digitsBeforeZero + "})||(-|)([0-9]{0," + digitsBeforeZero + "}(" + (if ((decimalSeperator == ".")) "\\." else decimalSeperator) + "[0-9]{0," + digitsAfterZero + "}))")
    }

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // A deletion arrives as empty source over a range; the whole range from dstart to dend is
        // removed.
        if ((dstart < dend && source == "")) {
            val finalText: StringBuilder = StringBuilder(dest.toString())
            finalText.delete(dstart, dend)
            finalString = finalText.toString()
        } else {
            val finalText: StringBuilder = StringBuilder(dest.toString())
            finalText.replace(dstart, dend, source.toString())
            finalString = finalText.toString()
        }
        // Typing the thousand separator itself is refused; for a formatType other than 0,
        // separators already in the text are dropped before matching.
        if ((source == thousandSeperator)) {
            return ""
        } else if (formatType != 0) {
            finalString = finalString.replace(thousandSeperator, "")
        }
        if (finalString == ".-") {
            finalString = "-"
        }
        // Returning null keeps the edit as typed, while an empty string discards it.
        return if ((mPattern.matcher(finalString).matches())) null else ""
        // input a char will remove and not append the char
    }
}
