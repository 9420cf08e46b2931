/*
 * One chart column at a given x value, holding its raw values and the series each value belongs
 * to. Values can also be read as percentages of the column's non-negative total. A series name is
 * read at the same index as its value, and is empty when the series or name is absent.
 */
package com.zoho.creator.zml.android.model

class ChartColumnData(val xValue: String, val values: FloatArray?, private val dataSeries: Array<out ChartSeries?>?) {

    private var valuesInPercent : FloatArray? = null

    fun getxValue(): String {
        return xValue
    }

    val stackedSeriesNames: Array<String> get() {
        return dataSeries?.map { it?.seriesName ?: "" }?.toTypedArray() ?: emptyArray()
    }

    /**
     * The cache is rebuilt only when it is null or its size differs from values. Negatives add
     * nothing to the total and give 0, so [30, -5, 10] gives total 40, scale 2.5 and [75, 0, 25].
     * Null values give an empty array.
     */
    fun getValuesInPercent(): FloatArray {
        values?.let { array ->
            if (valuesInPercent == null || valuesInPercent?.size != array.size) {
                valuesInPercent = FloatArray(array.size)
                var total = 0f
                array.forEach {
                    if (it >= 0f) {
                        total += it
                    }
                }
                val scale = 100f / total
                array.forEachIndexed { index, _ ->
                    val item = array[index]
                    valuesInPercent!![index] = if (item < 0f) 0f else array[index] * scale
                }
            }
        }
        if (valuesInPercent == null) {
            valuesInPercent = FloatArray(0)
        }
        return valuesInPercent!!
    }

    fun getSeriesNameForValue(index: Int): String {
        return dataSeries?.getOrNull(index)?.seriesName ?: ""
    }
}
