// Stand-in for warkiz's IndicatorSeekBar (not served by the registry): a seek bar from 0 to 100
// with a bubble above the thumb showing the current value; drag or tap to change it.
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IndicatorSeekBar extends View {

    private static final float MIN = 0f;
    private static final float MAX = 100f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubble = new RectF();
    private final Path pointer = new Path();
    private final float density;
    private float progress = MIN;
    private boolean touching;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    /**
     * The attrs go only to View here, so min 0, max 100 and the colours stay fixed in this stub,
     * unlike the library, which reads its isb_ attributes (range, colours, indicator) from the
     * layout XML.
     */
    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(0xFFD7D7D7);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF009688);
        progressPaint.setStrokeWidth(3 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(0xFF009688);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(13 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** Moves the thumb to a value, kept within 0..100. */
    public void setProgress(float progress) {
        this.progress = Math.max(MIN, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return Math.round(progress);
    }

    private float thumbRadius() {
        return (touching ? 9 : 7) * density;
    }

    private float trackLeft() {
        return getPaddingLeft() + 10 * density;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - 10 * density;
    }

    private float trackY() {
        return getHeight() - getPaddingBottom() - 12 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (200 * density), widthMeasureSpec),
                resolveSize((int) (60 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = trackLeft();
        float right = trackRight();
        if (right <= left) {
            return;
        }
        float y = trackY();
        float x = left + (progress - MIN) / (MAX - MIN) * (right - left);
        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawLine(left, y, x, y, progressPaint);
        canvas.drawCircle(x, y, thumbRadius(), thumbPaint);

        // the indicator bubble with the value, pointing at the thumb
        String label = String.valueOf(getProgress());
        float textW = textPaint.measureText(label);
        float bw = Math.max(textW + 16 * density, 32 * density);
        float bh = 24 * density;
        float bottom = y - thumbRadius() - 8 * density;
        float bl = Math.max(getPaddingLeft(), Math.min(x - bw / 2f, getWidth() - getPaddingRight() - bw));
        bubble.set(bl, bottom - bh, bl + bw, bottom);
        canvas.drawRoundRect(bubble, 4 * density, 4 * density, thumbPaint);
        pointer.reset();
        pointer.moveTo(x - 5 * density, bottom);
        pointer.lineTo(x + 5 * density, bottom);
        pointer.lineTo(x, bottom + 5 * density);
        pointer.close();
        canvas.drawPath(pointer, thumbPaint);
        float ty = bubble.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(label, bubble.centerX(), ty, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float left = trackLeft();
        float right = trackRight();
        if (!isEnabled() || right <= left) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                setProgress(MIN + (event.getX() - left) / (right - left) * (MAX - MIN));
                return true;
            case MotionEvent.ACTION_UP:
                setProgress(MIN + (event.getX() - left) / (right - left) * (MAX - MIN));
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
