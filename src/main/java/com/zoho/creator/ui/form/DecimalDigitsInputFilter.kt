package com.zoho.creator.ui.form

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

class DecimalDigitsInputFilter(digitsBeforeZero: Int, digitsAfterZero: Int) : InputFilter {
    private val mPattern: Pattern
    private var finalString: String = ""

    init {
        // Same shape as the currency pattern but with "." as the only decimal separator; the empty
        // alternative lets the field be cleared.
        mPattern = Pattern.compile("(-|)([0-9]{0," + digitsBeforeZero + "})||(-|)([0-9]{0," + digitsBeforeZero + "}(\\.[0-9]{0," + digitsAfterZero + "}))")
    }

    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? {
        // Empty source over a range is a deletion; only the character at dstart is removed.
        if ((dstart < dend && source == "")) {
            var finalText: StringBuilder = StringBuilder(dest.toString())
            finalText.deleteCharAt(dstart)
            finalString = finalText.toString()
        } else {
            var finalText: StringBuilder = StringBuilder(dest.toString())
            finalText.insert(dstart, source)
            finalString = finalText.toString()
        }

        if (finalString == ".-") {
            finalString = "-"
        }
        // A second consecutive dot is checked against the unchanged text instead of the edited
        // one.
        if ((finalString.contains("..")) && (source == ".")) {
            finalString = dest.toString()
        }

        // Null accepts the edit as typed; "" rejects it.
        return if ((mPattern.matcher(finalString).matches())) null else ""
        // input a char will remove and not append the char
    }
}
