/*
 * Describes a chart element of type 6 through its chart type code, data, axis titles, legend
 * position, colors and series. The three derived flags read only chartType. Codes 605 and 606 are
 * both stacked and horizontal, and 603 and 606 are percent charts.
 */
package com.zoho.creator.zml.android.model

import kotlin.math.max

class PageChart : PageElement(6) {

    var chartType = 600
    var dataSets: List<ChartDataSet>? = null
    var columnDataList: List<ChartColumnData>? = null
    var xAxisTitle : String = ""
    var yAxisTitle : String = ""
    var legendPosition : String = ""
    var dataColors: List<Int> = ArrayList(0)
    var dataColumnGroupCount: Int = 1
    var maxStackValuesSize: Int = 1
        /**
         * Readable anywhere but writable only inside this class.
         */
        private set
    var stackedGroupCount: Int = 1
        set(value) {
            field = max(1, value)
        }
    var seriesList: List<ChartSeries> = ArrayList(0)

    val isStackedChart: Boolean get() {
        return chartType == 602 ||
                chartType == 603 ||
                chartType == 605 ||
                chartType == 606 ||
                chartType == 610 ||
                chartType == 612
    }

    val isHorizontalChart: Boolean get() {
        return (chartType == 604 ||
                chartType == 605 ||
                chartType == 606)
    }

    val isPercentChart: Boolean get() {
        return (chartType == 603 ||
                chartType == 606)
    }

}
