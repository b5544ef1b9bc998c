// Stand-in for MPAndroidChart's BarEntry (not served by the registry): a bar value, or a stack of values.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
        this.yVals = null;
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
        this.yVals = null;
    }

    /** A stacked bar: the values are piled on each other, y is their sum. */
    public BarEntry(float x, float[] vals, Object data) {
        super(x, sum(vals), data);
        this.yVals = vals == null ? null : vals.clone();
    }

    private static float sum(float[] vals) {
        float s = 0;
        if (vals != null) {
            for (float v : vals) {
                s += v;
            }
        }
        return s;
    }

    public float[] getYVals() {
        return yVals;
    }

    public boolean isStacked() {
        return yVals != null;
    }

    /** Top of the stack above zero (or the value itself when not stacked). */
    float getPositiveSum() {
        if (yVals == null) {
            return Math.max(0f, getY());
        }
        float s = 0;
        for (float v : yVals) {
            if (v > 0) s += v;
        }
        return s;
    }

    /** Bottom of the stack below zero (or the value itself when not stacked). */
    float getNegativeSum() {
        if (yVals == null) {
            return Math.min(0f, getY());
        }
        float s = 0;
        for (float v : yVals) {
            if (v < 0) s += v;
        }
        return s;
    }
}
