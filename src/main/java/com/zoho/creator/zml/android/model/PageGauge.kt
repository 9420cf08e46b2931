/*
 * Gauge element carrying current, target and maximum values, colours, text styles for its labels,
 * and an optional list of ranges. The range list stays null until the first non-null range is
 * added, so getRanges returns null rather than an empty list when none exist.
 */
package com.zoho.creator.zml.android.model

import android.graphics.Color

class PageGauge : PageElement(7) {

    var progressValue: Double = 0.0
    private var ranges: ArrayList<GaugeRange>? = null

    fun getRanges(): List<GaugeRange>? {
        return ranges
    }

    /**
     * Values outside 1..5 are dropped without error; setting 7 keeps the previous type.
     */
    var gaugeType: Int = 1
        set(value) {
            when (value) {
                in 1..5 -> field =
                    value
            }
        }
    var targetValue = -1.0
    var maximumValue = 100.0
    var progressValueString: String = ""

    var filledColor = Color.BLACK
    var nonFilledColor = Color.parseColor("#e6e6e6")
    var targetMarkerColor: Int = Color.parseColor("#d8d8d8")
    var needleColor: Int = Color.BLACK

    /**
     * The target and min/max label styles start from the size mapped for FontSizeMap.TWO, and the
     * progress value style starts from FOUR.
     */
    val targetValueStyle: TextStyle = TextStyle(FontSizeMap.FontSizeMapping.getTextSize(DEFAULT_MARKER_VALUE_TEXT_SIZE))
    val minMaxValueStyle: TextStyle = TextStyle(FontSizeMap.FontSizeMapping.getTextSize(DEFAULT_MARKER_VALUE_TEXT_SIZE))
    val progressValueStyle: TextStyle = TextStyle(FontSizeMap.FontSizeMapping.getTextSize(DEFAULT_VALUE_TEXT_SIZE))

    var displayName = "Range"

    /**
     * A null range is ignored; the list is created only on the first real add.
     */
    fun addRanges(gaugeRange: GaugeRange?) {
        gaugeRange ?: return
        if (ranges == null) {
            ranges = ArrayList()
        }
        ranges?.add(gaugeRange)
    }

    companion object {
        val DEFAULT_MARKER_VALUE_TEXT_SIZE: FontSizeMap = FontSizeMap.TWO
        val DEFAULT_VALUE_TEXT_SIZE: FontSizeMap = FontSizeMap.FOUR
    }
}
