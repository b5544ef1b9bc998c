// Stand-in for MPAndroidChart's ChartData (not served by the registry): the data sets of a chart and
// the value-text settings that apply to all of them.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected final List<T> dataSets;
    private float valueTextSize = 10f;
    private int valueTextColor = Color.BLACK;
    private boolean drawValues = true;
    private boolean highlightEnabled = true;

    protected ChartData(List<T> dataSets) {
        this.dataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** Number of entries over all data sets. */
    public int getEntryCount() {
        int n = 0;
        for (T set : dataSets) {
            n += set.getEntryCount();
        }
        return n;
    }

    /** Value text size in dp. */
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public float getXMin() {
        float m = Float.MAX_VALUE;
        for (T set : dataSets) if (set.getEntryCount() > 0) m = Math.min(m, set.getXMin());
        return m == Float.MAX_VALUE ? 0f : m;
    }

    public float getXMax() {
        float m = -Float.MAX_VALUE;
        for (T set : dataSets) if (set.getEntryCount() > 0) m = Math.max(m, set.getXMax());
        return m == -Float.MAX_VALUE ? 0f : m;
    }

    /** Lowest y of the sets bound to that axis, or NaN when none is. */
    public float getYMin(YAxis.AxisDependency axis) {
        float m = Float.NaN;
        for (T set : dataSets) {
            if (set.getEntryCount() > 0 && set.getAxisDependency() == axis) {
                m = Float.isNaN(m) ? set.getYMin() : Math.min(m, set.getYMin());
            }
        }
        return m;
    }

    /** Highest y of the sets bound to that axis, or NaN when none is. */
    public float getYMax(YAxis.AxisDependency axis) {
        float m = Float.NaN;
        for (T set : dataSets) {
            if (set.getEntryCount() > 0 && set.getAxisDependency() == axis) {
                m = Float.isNaN(m) ? set.getYMax() : Math.max(m, set.getYMax());
            }
        }
        return m;
    }
}
