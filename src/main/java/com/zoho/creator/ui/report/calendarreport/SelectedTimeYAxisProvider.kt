/*
 * A function object that returns a new two-element FloatArray of zeros on every call.
 */
package com.zoho.creator.ui.report.calendarreport

internal object SelectedTimeYAxisProvider : Function0<FloatArray> {
    override fun invoke(): FloatArray {
        return FloatArray(2);
    }
}
