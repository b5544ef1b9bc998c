// Stand-in for ArcChartView (com.neo.arcchartview, not served by the registry): a round chart cut into
// sections; each section is a pile of arc lines from the centre outward, the first <value> of them in
// the section's filled colour and the rest in its unfilled colour, with the section's icon beyond the
// lines. Touches are reported to the AcvListener (icon taps, and start / continue / finish of a touch on
// a section's lines, which also sets the value when setting by touch is allowed).
package com.neo.arcchartview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArcChartView extends View {

    public interface AcvListener {
        void onSectionsIconClicked(int section);

        void onStartSettingSectionValue(int section, int value);

        void onContinueSettingSectionValue(int section, int value);

        void onFinishedSettingSectionValue(int section, int value);
    }

    private static final int LINES_COUNT = 10;
    private static final float SECTION_GAP_DEGREES = 4f;

    private int sectionsCount = 4;
    private int[] values = new int[sectionsCount];
    private float[] shownValues = new float[sectionsCount];
    private ValueAnimator[] animators = new ValueAnimator[sectionsCount];
    private int[] filledColors = new int[sectionsCount];
    private int[] unfilledColors = new int[sectionsCount];
    private final List<Bitmap> icons = new ArrayList<>();
    private float iconSize;
    private float linesSpace;
    private float linesWidth;
    private float midStartExtraOffset;
    private boolean allowAnimationsOnSetValue = true;
    private boolean allowSettingValueByTouch = true;
    private AcvListener listener;
    private int touchingSection = -1;
    private int touchedIcon = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // geometry of the last drawing, for touches
    private float centerX;
    private float centerY;
    private float scale = 1f;

    public ArcChartView(Context context) {
        this(context, null);
    }

    public ArcChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconSize = dp(20);
        linesSpace = dp(2);
        linesWidth = dp(4);
        midStartExtraOffset = dp(8);
        Arrays.fill(filledColors, Color.rgb(255, 152, 0));
        Arrays.fill(unfilledColors, Color.rgb(230, 230, 230));
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setListener(AcvListener listener) {
        this.listener = listener;
    }

    /** The section under the finger while a touch is going on, -1 otherwise. */
    public int getTouchingSection() {
        return touchingSection;
    }

    public void setAllowAnimationsOnSetValue(boolean allow) {
        this.allowAnimationsOnSetValue = allow;
    }

    public void setAllowSettingValueByTouch(boolean allow) {
        this.allowSettingValueByTouch = allow;
    }

    public float getIconSize() {
        return iconSize;
    }

    /** Icon size in px. */
    public void setIconSize(float size) {
        this.iconSize = Math.max(0f, size);
        invalidate();
    }

    public float getLinesSpace() {
        return linesSpace;
    }

    /** Space (px) between two arc lines. */
    public void setLinesSpace(float space) {
        this.linesSpace = Math.max(0f, space);
        invalidate();
    }

    public float getLinesWidth() {
        return linesWidth;
    }

    /** Thickness (px) of one arc line. */
    public void setLinesWidth(float width) {
        this.linesWidth = Math.max(0f, width);
        invalidate();
    }

    public float getMidStartExtraOffset() {
        return midStartExtraOffset;
    }

    /** Empty radius (px) in the middle before the first line. */
    public void setMidStartExtraOffset(float offset) {
        this.midStartExtraOffset = Math.max(0f, offset);
        invalidate();
    }

    /** Changes the number of sections, keeping the values and colours of the ones that stay. */
    public void setSectionsCount(int count) {
        count = Math.max(0, count);
        for (ValueAnimator a : animators) {
            if (a != null) a.cancel();
        }
        int old = sectionsCount;
        values = Arrays.copyOf(values, count);
        shownValues = Arrays.copyOf(shownValues, count);
        animators = new ValueAnimator[count];
        filledColors = Arrays.copyOf(filledColors, count);
        unfilledColors = Arrays.copyOf(unfilledColors, count);
        for (int i = old; i < count; i++) {
            filledColors[i] = Color.rgb(255, 152, 0);
            unfilledColors[i] = Color.rgb(230, 230, 230);
        }
        for (int i = 0; i < count; i++) {
            shownValues[i] = values[i];
        }
        sectionsCount = count;
        invalidate();
    }

    /** Icons by section; missing ones are simply not drawn. */
    public void setSectionIcons(List<Bitmap> bitmaps) {
        icons.clear();
        if (bitmaps != null) {
            icons.addAll(bitmaps);
        }
        invalidate();
    }

    public void setFilldeColor(int section, int color) {
        if (section >= 0 && section < sectionsCount) {
            filledColors[section] = color;
            invalidate();
        }
    }

    public void setUnFilldeColor(int section, int color) {
        if (section >= 0 && section < sectionsCount) {
            unfilledColors[section] = color;
            invalidate();
        }
    }

    /** Fills the first <value> lines (0..10) of the section, animated when allowed. */
    public void setSectionValue(final int section, int value) {
        if (section < 0 || section >= sectionsCount) {
            return;
        }
        value = Math.max(0, Math.min(LINES_COUNT, value));
        values[section] = value;
        if (animators[section] != null) {
            animators[section].cancel();
            animators[section] = null;
        }
        if (!allowAnimationsOnSetValue || shownValues[section] == value) {
            shownValues[section] = value;
            invalidate();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(shownValues[section], value);
        animator.setDuration((long) (40 * Math.abs(shownValues[section] - value)) + 100);
        animator.addUpdateListener(a -> {
            if (section < shownValues.length) {
                shownValues[section] = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        animators[section] = animator;
        animator.start();
    }

    /** Radius from the centre to the outer edge of the last line, unscaled. */
    private float linesOuterRadius() {
        return midStartExtraOffset + LINES_COUNT * (linesWidth + linesSpace);
    }

    private float iconGap() {
        return dp(3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (2 * (linesOuterRadius() + iconGap() + iconSize)) + 1;
        setMeasuredDimension(resolveSize(wanted + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(wanted + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        centerX = getPaddingLeft() + w / 2f;
        centerY = getPaddingTop() + h / 2f;
        float needed = linesOuterRadius() + iconGap() + iconSize;
        float available = Math.min(w, h) / 2f;
        scale = needed > available && needed > 0 ? available / needed : 1f;
        if (sectionsCount == 0) {
            return;
        }
        float sweep = 360f / sectionsCount;
        float gap = sectionsCount > 1 ? SECTION_GAP_DEGREES : 0f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, linesWidth * scale));
        for (int s = 0; s < sectionsCount; s++) {
            float start = -90f + s * sweep + gap / 2f;
            int filled = Math.round(shownValues[s]);
            for (int line = 0; line < LINES_COUNT; line++) {
                float r = (midStartExtraOffset + line * (linesWidth + linesSpace) + linesWidth / 2f) * scale;
                RectF oval = new RectF(centerX - r, centerY - r, centerX + r, centerY + r);
                paint.setColor(line < filled ? filledColors[s] : unfilledColors[s]);
                canvas.drawArc(oval, start, sweep - gap, false, paint);
            }
            if (s < icons.size() && icons.get(s) != null && iconSize > 0) {
                RectF box = iconBox(s);
                canvas.drawBitmap(icons.get(s), null, box, null);
            }
        }
    }

    /** Where section s's icon is drawn: beyond its lines, in the middle of its arc. */
    private RectF iconBox(int s) {
        float sweep = 360f / sectionsCount;
        double mid = Math.toRadians(-90f + s * sweep + sweep / 2f);
        float r = (linesOuterRadius() + iconGap() + iconSize / 2f) * scale;
        float cx = centerX + (float) (r * Math.cos(mid));
        float cy = centerY + (float) (r * Math.sin(mid));
        float half = iconSize * scale / 2f;
        return new RectF(cx - half, cy - half, cx + half, cy + half);
    }

    private int iconAt(float x, float y) {
        for (int s = 0; s < sectionsCount && s < icons.size(); s++) {
            RectF box = iconBox(s);
            box.inset(-dp(4), -dp(4));
            if (box.contains(x, y)) {
                return s;
            }
        }
        return -1;
    }

    /** Section whose lines are under (x, y), or -1. */
    private int sectionAt(float x, float y) {
        if (sectionsCount == 0) {
            return -1;
        }
        float d = (float) Math.hypot(x - centerX, y - centerY);
        if (d < midStartExtraOffset * scale * 0.5f || d > linesOuterRadius() * scale) {
            return -1;
        }
        double angle = Math.toDegrees(Math.atan2(y - centerY, x - centerX)) + 90.0;
        angle = ((angle % 360.0) + 360.0) % 360.0;
        return Math.min(sectionsCount - 1, (int) (angle / (360.0 / sectionsCount)));
    }

    /** Value (number of lines) reached at distance of (x, y) from the centre. */
    private int valueAt(float x, float y) {
        float d = (float) Math.hypot(x - centerX, y - centerY) / scale - midStartExtraOffset;
        float step = linesWidth + linesSpace;
        int v = step <= 0 ? 0 : (int) Math.ceil(d / step);
        return Math.max(0, Math.min(LINES_COUNT, v));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchedIcon = iconAt(x, y);
                if (touchedIcon != -1) {
                    return true;
                }
                touchingSection = sectionAt(x, y);
                if (touchingSection == -1) {
                    return false;
                }
                int value = valueAt(x, y);
                if (allowSettingValueByTouch) setSectionValue(touchingSection, value);
                if (listener != null) listener.onStartSettingSectionValue(touchingSection, value);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchingSection != -1) {
                    int value = valueAt(x, y);
                    if (allowSettingValueByTouch) setSectionValue(touchingSection, value);
                    if (listener != null) listener.onContinueSettingSectionValue(touchingSection, value);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                if (touchedIcon != -1) {
                    if (up && iconAt(x, y) == touchedIcon && listener != null) {
                        listener.onSectionsIconClicked(touchedIcon);
                    }
                } else if (touchingSection != -1) {
                    int value = valueAt(x, y);
                    if (allowSettingValueByTouch && up) setSectionValue(touchingSection, value);
                    if (listener != null) listener.onFinishedSettingSectionValue(touchingSection, value);
                }
                touchedIcon = -1;
                touchingSection = -1;
                if (up) performClick();
                return true;
            }
            default:
                return true;
        }
    }
}
