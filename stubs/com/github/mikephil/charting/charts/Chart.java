// Stand-in for MPAndroidChart's Chart (not served by the registry): base view of all charts. Holds the
// data, description, legend, extra offsets and the grow-in animation, and draws the legend and the
// description around what the concrete chart draws.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * onDraw first measures the legend without drawing it, then shrinks the area by padding, the extra
 * offsets (in dp) and the legend height. The subclass draws into that area through drawChart, and
 * the description and legend are drawn after it. phaseX and phaseY run from 0 to 1 while an
 * animation started by animateXY or animateY runs, and every animation frame redraws the view.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private float extraLeft, extraTop, extraRight, extraBottom;
    protected float phaseX = 1f;
    protected float phaseY = 1f;
    private ValueAnimator animatorX;
    private ValueAnimator animatorY;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        onDataChanged();
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Drops the data: the chart then says it has none. */
    public void clear() {
        setData(null);
    }

    /** Called after new data was set. */
    protected void onDataChanged() {
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Extra room (dp) around the chart. */
    public void setExtraTopOffset(float offset) {
        this.extraTop = offset;
    }

    public void setExtraBottomOffset(float offset) {
        this.extraBottom = offset;
    }

    public void setExtraLeftOffset(float offset) {
        this.extraLeft = offset;
    }

    public void setExtraRightOffset(float offset) {
        this.extraRight = offset;
    }

    /** Grows the chart in: along x (entries appear one after another) and in y (values rise from zero). */
    public void animateXY(int durationMillisX, int durationMillisY) {
        animatorX = animate(animatorX, durationMillisX, true);
        animatorY = animate(animatorY, durationMillisY, false);
    }

    public void animateY(int durationMillis) {
        animatorY = animate(animatorY, durationMillis, false);
    }

    private ValueAnimator animate(ValueAnimator old, int duration, final boolean xPhase) {
        if (old != null) {
            old.cancel();
        }
        if (duration <= 0) {
            if (xPhase) phaseX = 1f; else phaseY = 1f;
            invalidate();
            return null;
        }
        // With no interpolator set, ValueAnimator eases in and out, whereas MPAndroidChart's
        // animateXY and animateY without an easing argument run linearly.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            float v = (Float) a.getAnimatedValue();
            if (xPhase) phaseX = v; else phaseY = v;
            invalidate();
        });
        if (xPhase) phaseX = 0f; else phaseY = 0f;
        animator.start();
        return animator;
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected boolean hasData() {
        return data != null && data.getEntryCount() > 0;
    }

    /** Prepares textPaint for one kind of text (size in dp). */
    protected Paint text(float sizeDp, int color, Paint.Align align) {
        textPaint.setTextSize(dp(sizeDp));
        textPaint.setColor(color);
        textPaint.setTextAlign(align);
        textPaint.setStyle(Paint.Style.FILL);
        return textPaint;
    }

    protected float textHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /** Draws text vertically centred on cy. */
    protected void drawCenteredText(Canvas canvas, String s, float x, float cy, Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        canvas.drawText(s, x, cy - (fm.ascent + fm.descent) / 2f, p);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasData()) {
            Paint p = text(12f, Color.rgb(247, 189, 51), Paint.Align.CENTER);
            drawCenteredText(canvas, "No chart data available", getWidth() / 2f, getHeight() / 2f, p);
            return;
        }
        float legendHeight = drawLegend(canvas, false);
        RectF area = new RectF(getPaddingLeft() + dp(extraLeft), getPaddingTop() + dp(extraTop),
                getWidth() - getPaddingRight() - dp(extraRight),
                getHeight() - getPaddingBottom() - dp(extraBottom) - legendHeight);
        if (area.width() > 0 && area.height() > 0) {
            drawChart(canvas, area);
        }
        drawDescription(canvas, legendHeight);
        drawLegend(canvas, true);
    }

    /** Draws the chart itself inside area. */
    protected abstract void drawChart(Canvas canvas, RectF area);

    /** Legend items: by default one per data set, with its first colour. */
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        // MPAndroidChart gives a data set with several colours one legend box per colour, labelled
        // only on the last; here only the set's first colour appears.
        for (IDataSet<? extends Entry> set : data.getDataSets()) {
            labels.add(set.getLabel() == null ? "" : set.getLabel());
            colors.add(set.getColor());
        }
    }

    private void drawDescription(Canvas canvas, float legendHeight) {
        if (!description.isEnabled() || description.getText().isEmpty()) {
            return;
        }
        Paint p = text(description.getTextSize(), description.getTextColor(), Paint.Align.RIGHT);
        canvas.drawText(description.getText(), getWidth() - getPaddingRight() - dp(5),
                getHeight() - getPaddingBottom() - legendHeight - dp(5), p);
    }

    /** Lays the legend out along the bottom; draws it when draw is true. Returns its height. */
    private float drawLegend(Canvas canvas, boolean draw) {
        if (!legend.isEnabled() || !hasData()) {
            return 0f;
        }
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegend(labels, colors);
        if (labels.isEmpty()) {
            return 0f;
        }
        Paint p = text(legend.getTextSize(), legend.getTextColor(), Paint.Align.LEFT);
        float box = dp(8);
        float rowHeight = Math.max(box, textHeight(p)) + dp(4);
        float left = getPaddingLeft() + dp(5);
        float right = getWidth() - getPaddingRight() - dp(5);
        int rows = 1;
        float x = left;
        for (String label : labels) {
            float w = box + dp(4) + p.measureText(label) + dp(12);
            if (legend.isWordWrapEnabled() && x > left && x + w > right) {
                rows++;
                x = left;
            }
            x += w;
        }
        float height = rows * rowHeight + dp(4);
        if (!draw) {
            return height;
        }
        float rowCenter = getHeight() - getPaddingBottom() - height + dp(2) + rowHeight / 2f;
        x = left;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            float w = box + dp(4) + p.measureText(label) + dp(12);
            if (legend.isWordWrapEnabled() && x > left && x + w > right) {
                rowCenter += rowHeight;
                x = left;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors.get(i));
            canvas.drawRect(x, rowCenter - box / 2f, x + box, rowCenter + box / 2f, paint);
            drawCenteredText(canvas, label, x + box + dp(4), rowCenter, p);
            x += w;
        }
        return height;
    }
}
