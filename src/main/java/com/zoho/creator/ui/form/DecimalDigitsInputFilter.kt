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
        // Empty source over a range is a deletion; the characters from dstart to dend are removed.
        if ((dstart < dend && source == "")) {
            var finalText: StringBuilder = StringBuilder(dest.toString())
            finalText.delete(dstart, dend)
            finalString = finalText.toString()
        } else {
            var finalText: StringBuilder = StringBuilder(dest.toString())
            finalText.delete(dstart, dend)
            finalText.insert(dstart, source)
            finalString = finalText.toString()
        }

        if (finalString == ".-") {
            finalString = "-"
        }
        // A second consecutive dot is rejected.
        if ((finalString.contains("..")) && (source == ".")) {
            return ""
        }

        // Null accepts the edit as typed; "" rejects it.
        return if ((mPattern.matcher(finalString).matches())) null else ""
        // input a char will remove and not append the char
    }
}
