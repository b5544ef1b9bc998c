// Stand-in for flask's LightnessSlider (not served by the registry): a bar shaded from black to the
// picked colour; dragging its handle sets the brightness of the linked ColorPickerView.
package com.flask.colorpicker.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.flask.colorpicker.ColorPickerView;

public class LightnessSlider extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final float density;
    private float hue = 0f;
    private float saturation = 0f;
    private float lightness = 1f;
    private ColorPickerView colorPicker;

    public LightnessSlider(Context context) {
        this(context, null);
    }

    public LightnessSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        handleRing.setStyle(Paint.Style.STROKE);
        handleRing.setStrokeWidth(2 * density);
        handleRing.setColor(Color.WHITE);
    }

    /** The picker whose lightness this slider sets. */
    public void setColorPicker(ColorPickerView picker) {
        this.colorPicker = picker;
    }

    /** Shows the given colour: the bar runs from black to it at full brightness. */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        saturation = hsv[1];
        lightness = hsv[2];
        updateShader();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (250 * density), widthMeasureSpec),
                resolveSize((int) (36 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float r = handleRadius();
        float half = 6 * density;
        float mid = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        bar.set(getPaddingLeft() + r, mid - half, w - getPaddingRight() - r, mid + half);
        updateShader();
    }

    private float handleRadius() {
        return 10 * density;
    }

    private void updateShader() {
        if (bar.width() <= 0) {
            return;
        }
        int full = Color.HSVToColor(new float[]{hue, saturation, 1f});
        barPaint.setShader(new LinearGradient(bar.left, 0, bar.right, 0, Color.BLACK, full, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bar.width() <= 0) {
            return;
        }
        canvas.drawRoundRect(bar, bar.height() / 2, bar.height() / 2, barPaint);
        float x = bar.left + lightness * bar.width();
        handleFill.setColor(Color.HSVToColor(new float[]{hue, saturation, lightness}));
        canvas.drawCircle(x, bar.centerY(), handleRadius(), handleFill);
        handleRing.setColor(lightness > 0.5f ? Color.DKGRAY : Color.WHITE);
        canvas.drawCircle(x, bar.centerY(), handleRadius(), handleRing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || bar.width() <= 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (action == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            lightness = Math.max(0f, Math.min(1f, (event.getX() - bar.left) / bar.width()));
            invalidate();
            if (colorPicker != null) {
                colorPicker.setLightness(lightness);
            }
            if (action == MotionEvent.ACTION_UP) {
                performClick();
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
