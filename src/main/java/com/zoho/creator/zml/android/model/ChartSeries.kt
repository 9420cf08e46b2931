package com.zoho.creator.zml.android.model

/**
 * One series of a chart: the name shown, the value compared against the chart's compareData, and
 * its colour.
 */
class ChartSeries(val seriesName: String, val seriesCompareValue: String, val seriesColor: Int)
