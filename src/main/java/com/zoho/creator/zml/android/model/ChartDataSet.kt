/*
 * Groups a chart's column data with its colors, series and largest stack size, all set at
 * construction.
 */
package com.zoho.creator.zml.android.model

class ChartDataSet(val columnData: List<ChartColumnData>,
                   val colors: List<Int>,
                   val chartSeries: List<ChartSeries>,
                   val maxStackValuesSize : Int) {

    fun setStackValuesSize(size: Int) {

    }

}
