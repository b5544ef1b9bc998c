// Stand-in for MPAndroidChart's BarLineChartBase (not served by the registry): the x axis and the two
// y axes of bar and line charts. Works out the axis ranges and the plot area, draws grid, axis lines
// and axis labels (texts from the axis formatter), and highlights the entry the user taps.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/**
 * On every draw, drawChart recomputes the axis ranges from the data, padded by xPadding and
 * widened to zero when includeZero is true. It then fits the plot area into the given rectangle
 * and draws grid, clipped data and highlight, axis lines, labels and values in that order. toPixel
 * maps a value pair linearly into content and swaps the directions when isHorizontal is true. A
 * tap that moves less than 8 dp selects the nearest entry through highlightSet and highlightIndex,
 * and each data change resets both to -1.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean drawGridBackground;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean pinchZoom;
    private boolean scaleEnabled = true;
    private float minOffset = 15f;
    private float[] viewPortOffsets;
    /** The plot area in pixels, valid while drawing. */
    protected final RectF content = new RectF();
    protected int highlightSet = -1;
    protected int highlightIndex = -1;
    private float downX;
    private float downY;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        this.gridBackgroundColor = color;
    }

    /** This stand-in does not zoom; the flags are only kept. */
    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    /** Smallest room (dp) around the plot area when the offsets are worked out automatically. */
    public void setMinOffset(float minOffset) {
        this.minOffset = minOffset;
    }

    /** Fixed room (px) around the plot area; axis labels then get no extra space. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        this.viewPortOffsets = new float[]{left, top, right, bottom};
    }

    /** Bar charts lie on their side. */
    protected boolean isHorizontal() {
        return false;
    }

    /** Room added on both ends of the x range (half a bar). */
    protected float xPadding() {
        return 0f;
    }

    /** Whether the value range always includes zero (bars start at zero). */
    protected boolean includeZero() {
        return false;
    }

    protected YAxis axisFor(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.RIGHT ? axisRight : axisLeft;
    }

    protected int visibleCount(int entryCount) {
        return (int) Math.ceil(entryCount * phaseX);
    }

    @Override
    protected void onDataChanged() {
        highlightSet = -1;
        highlightIndex = -1;
        if (data != null) {
            calculateAxes();
        }
    }

    private void calculateAxes() {
        xAxis.calculate(data.getXMin() - xPadding(), data.getXMax() + xPadding());
        float lMin = data.getYMin(YAxis.AxisDependency.LEFT);
        float lMax = data.getYMax(YAxis.AxisDependency.LEFT);
        float rMin = data.getYMin(YAxis.AxisDependency.RIGHT);
        float rMax = data.getYMax(YAxis.AxisDependency.RIGHT);
        if (Float.isNaN(lMin)) {
            lMin = rMin;
            lMax = rMax;
        }
        if (Float.isNaN(rMin)) {
            rMin = lMin;
            rMax = lMax;
        }
        if (Float.isNaN(lMin)) {
            lMin = rMin = 0f;
            lMax = rMax = 1f;
        }
        if (includeZero()) {
            lMin = Math.min(0f, lMin);
            lMax = Math.max(0f, lMax);
            rMin = Math.min(0f, rMin);
            rMax = Math.max(0f, rMax);
        }
        axisLeft.calculate(lMin, lMax);
        axisRight.calculate(rMin, rMax);
    }

    /** Pixel position of value (x, y) on the given y axis. */
    protected float[] toPixel(float x, float y, YAxis axis) {
        float xRange = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        float yRange = axis.getAxisMaximum() - axis.getAxisMinimum();
        float fx = (x - xAxis.getAxisMinimum()) / (xRange == 0f ? 1f : xRange);
        float fy = (y - axis.getAxisMinimum()) / (yRange == 0f ? 1f : yRange);
        if (isHorizontal()) {
            return new float[]{content.left + fy * content.width(), content.bottom - fx * content.height()};
        }
        return new float[]{content.left + fx * content.width(), content.bottom - fy * content.height()};
    }

    /** Pixel rectangle between x1..x2 and y1..y2 (values). */
    protected RectF toPixelRect(float x1, float y1, float x2, float y2, YAxis axis) {
        float[] a = toPixel(x1, y1, axis);
        float[] b = toPixel(x2, y2, axis);
        return new RectF(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        calculateAxes();
        computeContent(area);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(content, paint);
        }
        drawGrid(canvas);
        canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        if (highlightSet >= 0 && highlightSet < data.getDataSetCount()
                && highlightIndex < data.getDataSetByIndex(highlightSet).getEntryCount()) {
            drawHighlight(canvas, highlightSet, highlightIndex);
        }
        canvas.restore();
        drawAxisLines(canvas);
        drawXLabels(canvas);
        drawYLabels(canvas, axisLeft);
        drawYLabels(canvas, axisRight);
        if (data.isDrawValuesEnabled()) {
            drawValues(canvas);
        }
    }

    protected abstract void drawData(Canvas canvas);

    protected abstract void drawValues(Canvas canvas);

    protected abstract void drawHighlight(Canvas canvas, int setIndex, int entryIndex);

    private void computeContent(RectF area) {
        if (viewPortOffsets != null) {
            content.set(area.left + viewPortOffsets[0], area.top + viewPortOffsets[1],
                    area.right - viewPortOffsets[2], area.bottom - viewPortOffsets[3]);
        } else {
            float m = dp(minOffset);
            float l = m, t = m, r = m, b = m;
            float leftSpace = yLabelSpace(axisLeft);
            float rightSpace = yLabelSpace(axisRight);
            float xSpace = xLabelSpace();
            boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            if (isHorizontal()) {
                t += leftSpace;
                b += rightSpace;
                if (bottom) l += xSpace; else r += xSpace;
            } else {
                l += leftSpace;
                r += rightSpace;
                if (bottom) b += xSpace; else t += xSpace;
            }
            content.set(area.left + l, area.top + t, area.right - r, area.bottom - b);
        }
        if (content.right <= content.left) content.right = content.left + 1;
        if (content.bottom <= content.top) content.bottom = content.top + 1;
    }

    private boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private float yLabelSpace(YAxis axis) {
        if (!showsLabels(axis)) {
            return 0f;
        }
        Paint p = text(axis.getTextSize(), axis.getTextColor(), Paint.Align.LEFT);
        if (isHorizontal()) {
            return textHeight(p) + dp(6);
        }
        float w = 0f;
        for (float v : axis.computeTicks()) {
            w = Math.max(w, p.measureText(axis.getValueFormatter().getFormattedValue(v)));
        }
        return w + dp(6);
    }

    private float xLabelSpace() {
        if (!showsLabels(xAxis)) {
            return 0f;
        }
        Paint p = text(xAxis.getTextSize(), xAxis.getTextColor(), Paint.Align.LEFT);
        double a = Math.toRadians(xAxis.getLabelRotationAngle());
        float h = textHeight(p);
        float space = 0f;
        for (float v : xAxis.computeTicks()) {
            float w = p.measureText(xAxis.getValueFormatter().getFormattedValue(v));
            float across = isHorizontal()
                    ? (float) (Math.abs(w * Math.cos(a)) + Math.abs(h * Math.sin(a)))
                    : (float) (Math.abs(w * Math.sin(a)) + Math.abs(h * Math.cos(a)));
            space = Math.max(space, across);
        }
        return space + dp(6);
    }

    private void drawGrid(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(0.75f));
        // Grid lines are always light grey at 0.75 dp: the stub ignores any grid colour or width
        // set on the axes, which MPAndroidChart applies.
        paint.setColor(Color.LTGRAY);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float v : xAxis.computeTicks()) {
                float[] p = toPixel(v, axisLeft.getAxisMinimum(), axisLeft);
                if (isHorizontal()) {
                    canvas.drawLine(content.left, p[1], content.right, p[1], paint);
                } else {
                    canvas.drawLine(p[0], content.top, p[0], content.bottom, paint);
                }
            }
        }
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) {
                continue;
            }
            for (float v : axis.computeTicks()) {
                float[] p = toPixel(xAxis.getAxisMinimum(), v, axis);
                if (isHorizontal()) {
                    canvas.drawLine(p[0], content.top, p[0], content.bottom, paint);
                } else {
                    canvas.drawLine(content.left, p[1], content.right, p[1], paint);
                }
            }
        }
    }

    private void drawAxisLines(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getAxisLineColor());
            if (isHorizontal()) {
                float x = xBottom ? content.left : content.right;
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            } else {
                float y = xBottom ? content.bottom : content.top;
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            if (isHorizontal()) {
                canvas.drawLine(content.left, content.top, content.right, content.top, paint);
            } else {
                canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
            }
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            paint.setColor(axisRight.getAxisLineColor());
            if (isHorizontal()) {
                canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
            } else {
                canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
            }
        }
    }

    private void drawXLabels(Canvas canvas) {
        if (!showsLabels(xAxis)) {
            return;
        }
        Paint p = text(xAxis.getTextSize(), xAxis.getTextColor(), Paint.Align.CENTER);
        float angle = xAxis.getLabelRotationAngle();
        double a = Math.toRadians(angle);
        float h = textHeight(p);
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        List<Float> ticks = xAxis.computeTicks();
        float shift = xAxis.isCenterAxisLabelsEnabled() ? xAxis.tickInterval(ticks) / 2f : 0f;
        float min = Math.min(xAxis.getAxisMinimum(), xAxis.getAxisMaximum());
        float max = Math.max(xAxis.getAxisMinimum(), xAxis.getAxisMaximum());
        for (float v : ticks) {
            float pos = v + shift;
            if (pos < min - 1e-4f || pos > max + 1e-4f) {
                continue;
            }
            String label = xAxis.getValueFormatter().getFormattedValue(v);
            if (label == null || label.isEmpty()) {
                continue;
            }
            float w = p.measureText(label);
            float[] px = toPixel(pos, axisLeft.getAxisMinimum(), axisLeft);
            float cx;
            float cy;
            if (isHorizontal()) {
                float half = (float) (Math.abs(w * Math.cos(a)) + Math.abs(h * Math.sin(a))) / 2f;
                cx = bottom ? content.left - dp(4) - half : content.right + dp(4) + half;
                cy = px[1];
            } else {
                float half = (float) (Math.abs(w * Math.sin(a)) + Math.abs(h * Math.cos(a))) / 2f;
                cx = px[0];
                cy = bottom ? content.bottom + dp(4) + half : content.top - dp(4) - half;
            }
            canvas.save();
            canvas.rotate(angle, cx, cy);
            drawCenteredText(canvas, label, cx, cy, p);
            canvas.restore();
        }
    }

    private void drawYLabels(Canvas canvas, YAxis axis) {
        if (!showsLabels(axis)) {
            return;
        }
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        Paint p = text(axis.getTextSize(), axis.getTextColor(),
                isHorizontal() ? Paint.Align.CENTER : (left ? Paint.Align.RIGHT : Paint.Align.LEFT));
        float h = textHeight(p);
        for (float v : axis.computeTicks()) {
            String label = axis.getValueFormatter().getFormattedValue(v);
            float[] px = toPixel(xAxis.getAxisMinimum(), v, axis);
            if (isHorizontal()) {
                float cy = left ? content.top - dp(3) - h / 2f : content.bottom + dp(3) + h / 2f;
                drawCenteredText(canvas, label, px[0], cy, p);
            } else {
                float x = left ? content.left - dp(3) : content.right + dp(3);
                drawCenteredText(canvas, label, x, px[1], p);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasData() || !isEnabled() || !data.isHighlightEnabled()) {
            return super.onTouchEvent(event);
        }
        // Only taps are handled here: unlike MPAndroidChart, no drag, fling or zoom gesture moves
        // the chart, whatever setScaleEnabled and setPinchZoom were given.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) < dp(8)
                        && content.contains(event.getX(), event.getY())) {
                    highlightAt(event.getX(), event.getY());
                    invalidate();
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    /** Picks the entry nearest to the tap along x (then along y); tapping it again clears it. */
    private void highlightAt(float px, float py) {
        int bestSet = -1;
        int bestIndex = -1;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IDataSet<? extends Entry> set = data.getDataSetByIndex(s);
            YAxis axis = axisFor(set.getAxisDependency());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float[] p = toPixel(e.getX(), e.getY(), axis);
                float dx = isHorizontal() ? Math.abs(p[1] - py) : Math.abs(p[0] - px);
                float dy = isHorizontal() ? Math.abs(p[0] - px) : Math.abs(p[1] - py);
                if (dx < bestDx - 0.5f || (Math.abs(dx - bestDx) <= 0.5f && dy < bestDy)) {
                    bestDx = dx;
                    bestDy = dy;
                    bestSet = s;
                    bestIndex = i;
                }
            }
        }
        if (bestSet == highlightSet && bestIndex == highlightIndex) {
            highlightSet = -1;
            highlightIndex = -1;
        } else {
            highlightSet = bestSet;
            highlightIndex = bestIndex;
        }
    }
}
