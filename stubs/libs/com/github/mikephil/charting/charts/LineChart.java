// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/** Lines through the entries of each data set, with a dot at each entry and an optional fill. */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float baseline = toPixel(0f, getBaseY()).y;
        for (ILineDataSet set : getData().getDataSets()) {
            List<Entry> entries = set.getEntries();
            if (entries.isEmpty()) {
                continue;
            }
            Path line = new Path();
            for (int i = 0; i < entries.size(); i++) {
                PointF point = toPixel(entries.get(i).getX(), entries.get(i).getY());
                if (i == 0) {
                    line.moveTo(point.x, point.y);
                } else {
                    line.lineTo(point.x, point.y);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(toPixel(entries.get(entries.size() - 1).getX(), 0f).x, baseline);
                fill.lineTo(toPixel(entries.get(0).getX(), 0f).x, baseline);
                fill.close();
                shapePaint.setStyle(Paint.Style.FILL);
                shapePaint.setColor(set.getFillColor());
                shapePaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, shapePaint);
            }
            shapePaint.setStyle(Paint.Style.STROKE);
            // The stroke width is fixed at 1.5 dp here; MPAndroidChart takes it from the data
            // set's line width.
            shapePaint.setStrokeWidth(Utils.convertDpToPixel(1.5f));
            shapePaint.setColor(set.getColor());
            canvas.drawPath(line, shapePaint);
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(set.getCircleColor());
            // Dots are always drawn here; MPAndroidChart draws them only when the data set has
            // circles enabled.
            for (Entry entry : entries) {
                PointF point = toPixel(entry.getX(), entry.getY());
                canvas.drawCircle(point.x, point.y, Utils.convertDpToPixel(3f), shapePaint);
                drawValueText(canvas, set, entry, point, true);
            }
        }
    }
}
