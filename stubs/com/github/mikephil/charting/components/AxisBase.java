// Stand-in for MPAndroidChart's AxisBase (not served by the registry): range, ticks, labels, grid and
// axis line settings shared by the x and y axes.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() { };

    private int axisLineColor = Color.GRAY;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private boolean drawAxisLine = true;
    private boolean centerAxisLabels;
    private float granularity;
    private int labelCount = 6;
    private ValueFormatter valueFormatter;
    private float customMin = Float.NaN;
    private float customMax = Float.NaN;
    protected float axisMinimum = 0f;
    protected float axisMaximum = 0f;

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    /** Labels are drawn halfway between ticks (e.g. under the middle of a bar group). */
    public void setCenterAxisLabels(boolean enabled) {
        this.centerAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }

    /** Smallest step between two ticks. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setLabelCount(int count) {
        this.labelCount = Math.max(2, Math.min(count, 50));
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter == null ? DEFAULT_FORMATTER : valueFormatter;
    }

    public void setAxisMinimum(float min) {
        this.customMin = min;
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.customMax = max;
        this.axisMaximum = max;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** Extra room added below / above the data, as a fraction of its range. */
    protected float spaceBelow() {
        return 0f;
    }

    protected float spaceAbove() {
        return 0f;
    }

    /** Works out the shown range from the data's range; a minimum or maximum set by the app wins. */
    public void calculate(float dataMin, float dataMax) {
        float min = Float.isNaN(customMin) ? dataMin : customMin;
        float max = Float.isNaN(customMax) ? dataMax : customMax;
        float range = Math.abs(max - min);
        if (range == 0f) {
            max = max + 1f;
            if (Float.isNaN(customMin)) {
                min = min - 1f;
            }
            range = Math.abs(max - min);
        }
        if (Float.isNaN(customMin)) {
            min = min - range * spaceBelow();
        }
        if (Float.isNaN(customMax)) {
            max = max + range * spaceAbove();
        }
        axisMinimum = min;
        axisMaximum = max;
    }

    /** Tick values inside the current range: a round step of about range / labelCount, never below the granularity. */
    public List<Float> computeTicks() {
        List<Float> ticks = new ArrayList<>();
        float min = axisMinimum;
        float max = axisMaximum;
        double range = max - min;
        if (!(range > 0)) {
            ticks.add(min);
            return ticks;
        }
        double raw = range / labelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalized = raw / magnitude;
        double step = normalized <= 1 ? 1 : normalized <= 2 ? 2 : normalized <= 5 ? 5 : 10;
        double interval = step * magnitude;
        if (granularity > 0) {
            interval = Math.max(granularity, Math.ceil(interval / granularity - 1e-6) * granularity);
        }
        double first = Math.ceil(min / interval - 1e-6) * interval;
        for (double v = first; v <= max + interval * 1e-4 && ticks.size() < 200; v += interval) {
            ticks.add((float) (Math.abs(v) < interval * 1e-6 ? 0 : v));
        }
        return ticks;
    }

    /** Distance between two ticks (used to centre labels). */
    public float tickInterval(List<Float> ticks) {
        return ticks.size() > 1 ? ticks.get(1) - ticks.get(0) : (axisMaximum - axisMinimum);
    }
}
