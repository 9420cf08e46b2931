/*
 * Rebuilds the tooltip text each time the chart highlights an entry, then passes it to
 * TooltipMarker through setTooltipText. Stacked bar entries get one line per stack, and other
 * entries get a single value line.
 */
package com.zoho.creator.zml.android.ui

import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.components.TooltipMarker
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import java.text.DecimalFormat

/**
 * The tooltip of a chart's highlighted entry: its x label, then each series name with its value.
 */
class ChartMarker(chart: Chart<*>) : TooltipMarker(chart) {

    /**
     * Groups thousands and keeps at most two decimals; in an English locale 1234.5 shows as
     * "1,234.5" and 3 as "3".
     */
    private val valueFormat = DecimalFormat("#,##0.##")

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // With no entry the tooltip is cleared instead of keeping old text.
        if (e == null) {
            setTooltipText(null)
            return
        }
        val text = StringBuilder(e.xLabel ?: "")
        val stackLabels = (e as? BarEntry)?.yLabels
        val stackValues = (e as? BarEntry)?.yValuesToHighlight
        // A missing value for a stack label shows as 0, so every label gets a line.
        if (stackLabels != null && stackValues != null) {
            for (index in stackLabels.indices) {
                appendLine(text, stackLabels[index], stackValues.getOrNull(index) ?: 0f)
            }
        } else {
            appendLine(text, e.yLabel, e.yValueToHighlight)
        }
        // trim drops the leading newline left when the x label is null or empty.
        setTooltipText(text.toString().trim())
    }

    private fun appendLine(text: StringBuilder, label: String?, value: Float) {
        text.append('\n')
        // A blank label shows the value alone, without " : ".
        if (!label.isNullOrBlank()) {
            text.append(label).append(" : ")
        }
        text.append(valueFormat.format(value))
    }
}
