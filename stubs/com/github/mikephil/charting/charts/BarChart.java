// Stand-in for MPAndroidChart's BarChart (not served by the registry): draws the bars of every data set
// (side by side after groupBars, piled up for stacked entries) in the data sets' colours, with the value
// texts from the data set's formatter above or inside the bars.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Each data set's bars are drawn up to the animated visible count, with heights scaled by phaseY.
 * A stacked entry piles its positive parts upward from zero and its negative parts downward, one
 * colour per segment index. A plain bar's label sits 3 dp beyond the bar's end, or inside it when
 * drawValueAboveBar is false; each stack segment's text is centred in that segment. The highlight
 * shades the whole span of the bar.
 */
public class BarChart extends BarLineChartBase<BarData> {
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return data;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    /** Puts the bars of the data sets next to each other, group i starting at fromX + i * group width. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (data == null) {
            throw new IllegalStateException("You need to set data for the chart before grouping bars.");
        }
        data.groupBars(fromX, groupSpace, barSpace);
        onDataChanged();
        invalidate();
    }

    @Override
    protected float xPadding() {
        return data == null ? 0f : data.getBarWidth() / 2f;
    }

    @Override
    protected boolean includeZero() {
        return true;
    }

    private RectF barRect(BarEntry e, float from, float to, YAxis axis) {
        float half = data.getBarWidth() / 2f;
        return toPixelRect(e.getX() - half, from * phaseY, e.getX() + half, to * phaseY, axis);
    }

    @Override
    protected void drawData(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : data.getDataSets()) {
            YAxis axis = axisFor(set.getAxisDependency());
            boolean colourPerEntry = set.getColors().size() > 1;
            int count = visibleCount(set.getEntryCount());
            for (int i = 0; i < count; i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (e.isStacked()) {
                    float pos = 0f;
                    float neg = 0f;
                    float[] vals = e.getYVals();
                    for (int k = 0; k < vals.length; k++) {
                        float from = vals[k] >= 0 ? pos : neg;
                        float to = from + vals[k];
                        if (vals[k] >= 0) pos = to; else neg = to;
                        paint.setColor(set.getColor(k));
                        canvas.drawRect(barRect(e, from, to, axis), paint);
                    }
                } else {
                    paint.setColor(colourPerEntry ? set.getColor(i) : set.getColor());
                    canvas.drawRect(barRect(e, 0f, e.getY(), axis), paint);
                }
            }
        }
    }

    @Override
    protected void drawHighlight(Canvas canvas, int setIndex, int entryIndex) {
        IBarDataSet set = data.getDataSetByIndex(setIndex);
        BarEntry e = set.getEntryForIndex(entryIndex);
        float low = 0f;
        float high = e.getY();
        if (e.isStacked()) {
            high = 0f;
            for (float v : e.getYVals()) {
                if (v >= 0) high += v; else low += v;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        // The highlight is always this fixed translucent black: the stub ignores the data set's
        // highlight colour and alpha, which MPAndroidChart uses for bar highlights.
        paint.setColor(Color.argb(90, 0, 0, 0));
        canvas.drawRect(barRect(e, low, high, axisFor(set.getAxisDependency())), paint);
    }

    @Override
    protected void drawValues(Canvas canvas) {
        Paint p = text(data.getValueTextSize(), data.getValueTextColor(), Paint.Align.CENTER);
        float gap = dp(3);
        float h = textHeight(p);
        for (IBarDataSet set : data.getDataSets()) {
            YAxis axis = axisFor(set.getAxisDependency());
            ValueFormatter formatter = set.getValueFormatter();
            int count = visibleCount(set.getEntryCount());
            for (int i = 0; i < count; i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (e.isStacked()) {
                    float pos = 0f;
                    float neg = 0f;
                    for (float v : e.getYVals()) {
                        float from = v >= 0 ? pos : neg;
                        float to = from + v;
                        if (v >= 0) pos = to; else neg = to;
                        String s = formatter.getFormattedValue(v);
                        if (s == null || s.isEmpty()) continue;
                        RectF r = barRect(e, from, to, axis);
                        p.setTextAlign(Paint.Align.CENTER);
                        drawCenteredText(canvas, s, r.centerX(), r.centerY(), p);
                    }
                    continue;
                }
                String s = formatter.getBarLabel(e);
                if (s == null || s.isEmpty()) {
                    continue;
                }
                RectF r = barRect(e, 0f, e.getY(), axis);
                boolean up = e.getY() >= 0;
                if (isHorizontal()) {
                    float w = p.measureText(s);
                    float cx;
                    if (drawValueAboveBar) {
                        cx = up ? r.right + gap + w / 2f : r.left - gap - w / 2f;
                    } else {
                        cx = up ? r.right - gap - w / 2f : r.left + gap + w / 2f;
                    }
                    p.setTextAlign(Paint.Align.CENTER);
                    drawCenteredText(canvas, s, cx, r.centerY(), p);
                } else {
                    float cy;
                    if (drawValueAboveBar) {
                        cy = up ? r.top - gap - h / 2f : r.bottom + gap + h / 2f;
                    } else {
                        cy = up ? r.top + gap + h / 2f : r.bottom - gap - h / 2f;
                    }
                    p.setTextAlign(Paint.Align.CENTER);
                    drawCenteredText(canvas, s, r.centerX(), cy, p);
                }
            }
        }
    }
}
