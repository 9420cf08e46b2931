package com.zoho.creator.ui.report.base

import android.text.InputFilter
import android.text.Spanned

class MinMaxInputFilter : InputFilter {

    private var min = 0
    private var max = 0
    private var minF = 0f
    private var maxF = 0f
    private var modeFloat = false

    constructor(min: Int, max: Int) {
        this.min = min
        this.max = max
        modeFloat = false
    }

    constructor(min: Float, max: Float) {
        minF = min
        maxF = max
        modeFloat = true
    }

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        try {
            if (modeFloat) {
                // The value is checked as the field would read after this edit is applied.
                val input = java.lang.Float.parseFloat(resultText(source, start, end, dest, dstart, dend))
                if (input <= maxF && minF <= input)
                    return null
            } else {
                // Text that does not parse, such as a lone "-" or a value beyond Int range, falls
                // through and is rejected.
                val input = Integer.parseInt(resultText(source, start, end, dest, dstart, dend))
                if (input <= max && min <= input)
                    return null
            }
        } catch (nfe: NumberFormatException) {
        }

        // An emptied field is allowed so a new value can be typed.
        if (resultText(source, start, end, dest, dstart, dend).isEmpty())
            return null

        // Returning the replaced span tells the EditText to keep the field as it was; null above keeps the edit.
        return dest.subSequence(dstart, dend)
    }

    private fun resultText(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): String {
        return dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length)
    }
}
