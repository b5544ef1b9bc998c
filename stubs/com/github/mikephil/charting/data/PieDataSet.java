// Stand-in for MPAndroidChart's PieDataSet (not served by the registry): pie slices with their colours,
// the gap between slices, the selection shift and where the slice labels go (with their leader lines).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

    public enum ValuePosition {
        INSIDE_SLICE,
        OUTSIDE_SLICE
    }

    private float sliceSpace;
    private float selectionShift = 18f;
    private ValuePosition xValuePosition = ValuePosition.INSIDE_SLICE;
    private int valueLineColor = Color.BLACK;
    private float valueLineWidth = 1f;
    private float valueLinePart1OffsetPercentage = 75f;
    private float valueLinePart1Length = 0.3f;
    private float valueLinePart2Length = 0.4f;

    public PieDataSet(List<PieEntry> yVals, String label) {
        super(yVals, label);
    }

    /** Gap between slices, in dp. */
    public void setSliceSpace(float spaceDp) {
        this.sliceSpace = Math.max(0f, spaceDp);
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    /** How far (dp) a selected slice grows outward. */
    public void setSelectionShift(float shiftDp) {
        this.selectionShift = Math.max(0f, shiftDp);
    }

    public float getSelectionShift() {
        return selectionShift;
    }

    /** Where the entry labels are drawn: inside the slice or outside it on a leader line. */
    public void setXValuePosition(ValuePosition position) {
        this.xValuePosition = position;
    }

    public ValuePosition getXValuePosition() {
        return xValuePosition;
    }

    public void setValueLineColor(int color) {
        this.valueLineColor = color;
    }

    public int getValueLineColor() {
        return valueLineColor;
    }

    /** Leader line width in dp. */
    public void setValueLineWidth(float widthDp) {
        this.valueLineWidth = widthDp;
    }

    public float getValueLineWidth() {
        return valueLineWidth;
    }

    /** Where the leader line starts, in percent of the radius. */
    public void setValueLinePart1OffsetPercentage(float percent) {
        this.valueLinePart1OffsetPercentage = percent;
    }

    public float getValueLinePart1OffsetPercentage() {
        return valueLinePart1OffsetPercentage;
    }

    /** Length of the outward part of the leader line beyond the rim, as a fraction of the radius. */
    public void setValueLinePart1Length(float length) {
        this.valueLinePart1Length = length;
    }

    public float getValueLinePart1Length() {
        return valueLinePart1Length;
    }

    /** Length of the horizontal part of the leader line, as a fraction of the radius. */
    public void setValueLinePart2Length(float length) {
        this.valueLinePart2Length = length;
    }

    public float getValueLinePart2Length() {
        return valueLinePart2Length;
    }
}
