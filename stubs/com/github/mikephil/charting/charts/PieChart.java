// Stand-in for MPAndroidChart's PieChart (not served by the registry): draws the slices of the data set
// as a ring around a hole, in the set's colours and with the gap between slices, the value texts from
// the formatter's getPieLabel inside the slices and the entry labels inside or outside on leader lines.
// A drag turns the pie (when rotation is enabled); a tap pushes the touched slice outward.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends Chart<PieData> {
    /**
     * The hole is fixed at half the radius here, while the library has the same default but lets
     * setHoleRadius change it.
     */
    private static final float HOLE_RADIUS_PERCENT = 50f;

    private int holeColor = Color.WHITE;
    private int entryLabelColor = Color.WHITE;
    private boolean rotationEnabled = true;
    private float rotationAngle = 270f;
    private int highlighted = -1;
    // geometry of the last drawing, for touches
    private float centerX;
    private float centerY;
    private float radius;
    private float holeRadius;
    private float[] startAngles = new float[0];
    private float[] sweepAngles = new float[0];
    // touch state
    private float downX;
    private float downY;
    private float lastAngle;
    private boolean turning;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDataChanged() {
        highlighted = -1;
    }

    /** Colour of the centre hole; transparent lets the background show through. */
    public void setHoleColor(int color) {
        this.holeColor = color;
        invalidate();
    }

    public void setEntryLabelColor(int color) {
        this.entryLabelColor = color;
        invalidate();
    }

    public void setRotationEnabled(boolean enabled) {
        this.rotationEnabled = enabled;
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        PieDataSet set = data.getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            String label = set.getEntryForIndex(i).getLabel();
            labels.add(label == null ? "" : label);
            colors.add(set.getColor(i));
        }
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        PieDataSet set = data.getDataSet();
        int n = set.getEntryCount();
        float total = 0f;
        for (int i = 0; i < n; i++) {
            total += Math.abs(set.getEntryForIndex(i).getY());
        }
        if (total <= 0f) {
            return;
        }
        // Only the label position is read, so value texts always stay inside the slices here,
        // whereas the library also moves them out onto leader lines when the y value position is
        // OUTSIDE_SLICE.
        boolean labelsOutside = set.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        Paint valuePaint = text(data.getValueTextSize(), data.getValueTextColor(), Paint.Align.CENTER);
        float textH = textHeight(valuePaint);
        float shift = dp(set.getSelectionShift());
        float half = Math.min(area.width(), area.height()) / 2f;
        float r = half - shift;
        if (labelsOutside) {
            r = Math.min(r, (half - textH / 2f) / (1f + set.getValueLinePart1Length()));
        }
        radius = Math.max(r, dp(4));
        holeRadius = radius * HOLE_RADIUS_PERCENT / 100f;
        centerX = area.centerX();
        centerY = area.centerY();
        float gap = n > 1 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / radius) : 0f;

        startAngles = new float[n];
        sweepAngles = new float[n];
        float angle = rotationAngle;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < n; i++) {
            float sweep = 360f * Math.abs(set.getEntryForIndex(i).getY()) / total * phaseY;
            startAngles[i] = angle;
            sweepAngles[i] = sweep;
            paint.setColor(set.getColor(i));
            float outer = i == highlighted ? radius + shift : radius;
            drawSlice(canvas, outer, angle + gap / 2f, sweep - gap);
            angle += sweep;
        }
        // Only the hole is drawn, while the library by default also draws a half-transparent ring
        // around it, which has no counterpart here.
        if (Color.alpha(holeColor) > 0) {
            paint.setColor(holeColor);
            canvas.drawCircle(centerX, centerY, holeRadius, paint);
        }

        float textRadius = (holeRadius + radius) / 2f;
        for (int i = 0; i < n; i++) {
            PieEntry e = set.getEntryForIndex(i);
            double mid = Math.toRadians(startAngles[i] + sweepAngles[i] / 2f);
            float cos = (float) Math.cos(mid);
            float sin = (float) Math.sin(mid);
            String value = data.isDrawValuesEnabled() ? set.getValueFormatter().getPieLabel(e.getY(), e) : null;
            String label = e.getLabel();
            boolean hasLabel = label != null && !label.isEmpty();
            boolean hasValue = value != null && !value.isEmpty();
            if (hasLabel && labelsOutside) {
                float r0 = radius * set.getValueLinePart1OffsetPercentage() / 100f;
                float r1 = radius * (1f + set.getValueLinePart1Length());
                float x1 = centerX + r1 * cos;
                float y1 = centerY + r1 * sin;
                float x2 = x1 + Math.signum(cos == 0f ? 1f : cos) * radius * set.getValueLinePart2Length();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(set.getValueLineWidth()));
                paint.setColor(set.getValueLineColor());
                canvas.drawLine(centerX + r0 * cos, centerY + r0 * sin, x1, y1, paint);
                canvas.drawLine(x1, y1, x2, y1, paint);
                paint.setStyle(Paint.Style.FILL);
                Paint lp = text(data.getValueTextSize(), entryLabelColor, cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                drawCenteredText(canvas, label, x2 + (cos >= 0 ? dp(3) : -dp(3)), y1, lp);
            }
            float tx = centerX + textRadius * cos;
            float ty = centerY + textRadius * sin;
            if (hasLabel && !labelsOutside) {
                Paint lp = text(data.getValueTextSize(), entryLabelColor, Paint.Align.CENTER);
                drawCenteredText(canvas, label, tx, hasValue ? ty - textH / 2f : ty, lp);
                ty += hasValue ? textH / 2f : 0f;
            }
            if (hasValue) {
                Paint vp = text(data.getValueTextSize(), data.getValueTextColor(), Paint.Align.CENTER);
                drawCenteredText(canvas, value, tx, ty, vp);
            }
        }
    }

    private void drawSlice(Canvas canvas, float outer, float start, float sweep) {
        if (sweep <= 0f) {
            return;
        }
        Path path = new Path();
        if (sweep >= 359.99f) {
            path.addCircle(centerX, centerY, outer, Path.Direction.CW);
            path.addCircle(centerX, centerY, holeRadius, Path.Direction.CCW);
        } else {
            RectF out = new RectF(centerX - outer, centerY - outer, centerX + outer, centerY + outer);
            RectF in = new RectF(centerX - holeRadius, centerY - holeRadius, centerX + holeRadius, centerY + holeRadius);
            path.arcTo(out, start, sweep, true);
            path.arcTo(in, start + sweep, -sweep, false);
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    private float angleOf(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX));
    }

    /** Index of the slice under (x, y), or -1. */
    private int sliceAt(float x, float y) {
        float d = (float) Math.hypot(x - centerX, y - centerY);
        if (d < holeRadius || d > radius + dp(data.getDataSet().getSelectionShift())) {
            return -1;
        }
        float a = angleOf(x, y);
        for (int i = 0; i < startAngles.length; i++) {
            float rel = ((a - startAngles[i]) % 360f + 360f) % 360f;
            if (rel <= sweepAngles[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasData() || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastAngle = angleOf(x, y);
                turning = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (rotationEnabled) {
                    if (!turning && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        turning = true;
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (turning) {
                        float a = angleOf(x, y);
                        rotationAngle = (rotationAngle + a - lastAngle + 360f) % 360f;
                        lastAngle = a;
                        invalidate();
                    }
                }
                return true;
            // Lifting the finger ends a turn at once here, whereas the library by default lets the
            // pie keep turning and slow down after a fling.
            case MotionEvent.ACTION_UP:
                if (!turning && data.isHighlightEnabled()) {
                    int slice = sliceAt(x, y);
                    highlighted = slice == highlighted ? -1 : slice;
                    invalidate();
                }
                turning = false;
                return true;
            default:
                turning = false;
                return true;
        }
    }
}
