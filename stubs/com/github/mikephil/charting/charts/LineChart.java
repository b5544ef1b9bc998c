// Stand-in for MPAndroidChart's LineChart (not served by the registry): joins each data set's points with
// a line in its colour, optionally fills below it with the set's fill drawable and marks the points with
// circles, and draws the value texts above the points.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() {
        return data;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet set : data.getDataSets()) {
            int count = visibleCount(set.getEntryCount());
            if (count == 0) {
                continue;
            }
            YAxis axis = axisFor(set.getAxisDependency());
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float[] p = toPixel(e.getX(), e.getY() * phaseY, axis);
                if (i == 0) line.moveTo(p[0], p[1]); else line.lineTo(p[0], p[1]);
            }
            if (set.isDrawFilledEnabled() && count > 1) {
                float base = Math.max(axis.getAxisMinimum(), Math.min(0f, axis.getAxisMaximum()));
                float[] first = toPixel(set.getEntryForIndex(0).getX(), base, axis);
                float[] last = toPixel(set.getEntryForIndex(count - 1).getX(), base, axis);
                Path fill = new Path(line);
                fill.lineTo(last[0], last[1]);
                fill.lineTo(first[0], first[1]);
                fill.close();
                Drawable drawable = set.getFillDrawable();
                if (drawable != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                    drawable.draw(canvas);
                    canvas.restore();
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getColor());
                    paint.setAlpha(85);
                    canvas.drawPath(fill, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            // The line width is fixed at 1.5 dp here, whereas the library takes it from the data
            // set's setLineWidth.
            paint.setStrokeWidth(dp(1.5f));
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < count; i++) {
                    Entry e = set.getEntryForIndex(i);
                    float[] p = toPixel(e.getX(), e.getY() * phaseY, axis);
                    // The circle radius is fixed at 3 dp and the circles use the line colour here,
                    // whereas the library takes the radius and circle colours from the data set.
                    canvas.drawCircle(p[0], p[1], dp(3f), paint);
                }
            }
        }
    }

    @Override
    protected void drawHighlight(Canvas canvas, int setIndex, int entryIndex) {
        ILineDataSet set = data.getDataSetByIndex(setIndex);
        Entry e = set.getEntryForIndex(entryIndex);
        float[] p = toPixel(e.getX(), e.getY() * phaseY, axisFor(set.getAxisDependency()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(Color.rgb(255, 187, 115));
        canvas.drawLine(p[0], content.top, p[0], content.bottom, paint);
        canvas.drawLine(content.left, p[1], content.right, p[1], paint);
    }

    @Override
    protected void drawValues(Canvas canvas) {
        Paint p = text(data.getValueTextSize(), data.getValueTextColor(), Paint.Align.CENTER);
        for (ILineDataSet set : data.getDataSets()) {
            YAxis axis = axisFor(set.getAxisDependency());
            int count = visibleCount(set.getEntryCount());
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                // This calls getFormattedValue directly, so a formatter that overrides only
                // getPointLabel has no effect here, unlike the library's line renderer, which asks
                // getPointLabel.
                String s = set.getValueFormatter().getFormattedValue(e.getY());
                if (s == null || s.isEmpty()) {
                    continue;
                }
                float[] pt = toPixel(e.getX(), e.getY() * phaseY, axis);
                canvas.drawText(s, pt[0], pt[1] - dp(5), p);
            }
        }
    }
}
