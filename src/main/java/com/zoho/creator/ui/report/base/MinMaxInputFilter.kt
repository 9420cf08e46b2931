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
                // The typed text is appended to the whole current value, so a digit inserted
                // mid-field is checked as if typed at the end.
                val input = java.lang.Float.parseFloat("" + dest + source)
                if (input <= maxF && minF <= input)
                    return null
            } else {
                // Text that does not parse, such as a lone "-" or a value beyond Int range, falls
                // through and is rejected.
                val input = Integer.parseInt("" + dest + source)
                if (input <= max && min <= input)
                    return null
            }
        } catch (nfe: NumberFormatException) {
        }

        // An empty string tells the EditText to drop the typed characters; null above keeps them.
        return ""
    }
}
