/*
 * Wraps a ZCFilter with list UI state: per-choice selection flags under one flat index, plus a
 * saved scroll position.
 */
package com.zoho.creator.ui.report.base.actions.ui

import android.os.Parcelable
import com.zoho.creator.framework.model.components.report.ZCFilter

class ZCFilterWithUIState(
    val data: ZCFilter
) {
    val selectionMap = HashMap<Int, Boolean>()
    var scrollState: Parcelable? = null

    init {
        if (data.isLookupField) {
            data.sortValues()
        }
        val preselectedValues = data.preselectedValuesNotLoaded
        val values = data.values
        // Preselected values that are not yet loaded take keys first and loaded values follow; for
        // example, 2 preselected and 3 values give keys 0–1 and 2–4.
        for (i in preselectedValues.indices) {
            selectionMap[i] = preselectedValues[i].isSelected
        }
        for (i in values.indices) {
            selectionMap[i + preselectedValues.size] = values[i].isSelected
        }
    }

    val selectedChoicesCount get() = selectionMap.values.count { it }
}
