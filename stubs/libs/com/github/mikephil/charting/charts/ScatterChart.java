// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
// only the members the app calls, drawing the data plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

/** Each entry drawn as its data set's shape. */
public class ScatterChart extends BarLineChartBase<ScatterData> {

    public enum ScatterShape {
        SQUARE, CIRCLE, TRIANGLE, CROSS, X;

        /**
         * Five shapes only: the library's enum, and so its getAllDefaultShapes, also has
         * CHEVRON_UP and CHEVRON_DOWN.
         */
        public static ScatterShape[] getAllDefaultShapes() {
            return values();
        }
    }

    public ScatterChart(Context context) {
        super(context);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (IScatterDataSet set : getData().getDataSets()) {
            float half = set.getScatterShapeSize() / 2f;
            shapePaint.setColor(set.getColor());
            shapePaint.setStrokeWidth(Math.max(1f, half / 3f));
            for (Entry entry : set.getEntries()) {
                PointF p = toPixel(entry.getX(), entry.getY());
                shapePaint.setStyle(Paint.Style.FILL);
                switch (set.getScatterShape()) {
                    case CIRCLE:
                        canvas.drawCircle(p.x, p.y, half, shapePaint);
                        break;
                    case TRIANGLE:
                        Path triangle = new Path();
                        triangle.moveTo(p.x, p.y - half);
                        triangle.lineTo(p.x + half, p.y + half);
                        triangle.lineTo(p.x - half, p.y + half);
                        triangle.close();
                        canvas.drawPath(triangle, shapePaint);
                        break;
                    case CROSS:
                        shapePaint.setStyle(Paint.Style.STROKE);
                        canvas.drawLine(p.x - half, p.y, p.x + half, p.y, shapePaint);
                        canvas.drawLine(p.x, p.y - half, p.x, p.y + half, shapePaint);
                        break;
                    case X:
                        shapePaint.setStyle(Paint.Style.STROKE);
                        canvas.drawLine(p.x - half, p.y - half, p.x + half, p.y + half, shapePaint);
                        canvas.drawLine(p.x - half, p.y + half, p.x + half, p.y - half, shapePaint);
                        break;
                    default:
                        canvas.drawRect(p.x - half, p.y - half, p.x + half, p.y + half, shapePaint);
                        break;
                }
                drawValueText(canvas, set, entry, p, true);
            }
        }
    }
}
