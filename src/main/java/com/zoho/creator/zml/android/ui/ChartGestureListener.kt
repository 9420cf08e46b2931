/*
 * Moves a chart into a dialog on a single tap. If the dialog isn't showing yet, the listener shows
 * it, detaches the chart from its current parent and adds the chart to the dialog layout on the
 * page chart's background color. It also turns on per-tap highlighting.
 */
package com.zoho.creator.zml.android.ui

import android.view.MotionEvent
import android.view.ViewGroup
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.listener.OnChartGestureListenerImpl
import com.zoho.creator.zml.android.model.PageChart
import com.zoho.creator.zml.android.util.CustomDialog
import com.zoho.creator.zml.android.util.CustomRelativeLayout

/**
 * Handles Chart's click functionality.
 */
class ChartGestureListener : OnChartGestureListenerImpl {

    private val dialog: CustomDialog
    private val chartView: Chart<*>
    private val dialogLayout: CustomRelativeLayout
    private val zcPageChart: PageChart

    constructor(
        dialog: CustomDialog,
        chartView: Chart<*>,
        dialogLayout: CustomRelativeLayout,
        zcPageChart: PageChart
    ) {
        this.dialog = dialog
        this.chartView = chartView
        this.dialogLayout = dialogLayout
        this.zcPageChart = zcPageChart
    }

    override fun onChartSingleTapped(me: MotionEvent): Boolean {
        if (!dialog.isShowing) {
            dialog.show()
            (chartView.parent as? ViewGroup)?.removeView(chartView)
            dialogLayout.addView(chartView)
            dialogLayout.setBackgroundColor(zcPageChart.bgColor)
            chartView.setHighlightPerTapEnabled(true)
            // For vertical legends, the legend's vertical scroll is reset to 0.
            if (chartView.legend.orientation == Legend.LegendOrientation.VERTICAL) {
                chartView.legend.setLegendScrollY(0f)
            }
            return true
        }
        // A tap while the dialog is already showing returns false and changes nothing.
        return false
    }
}
