// Stand-in for flask's ColorPickerView (not served by the registry): a colour wheel (hue around,
// saturation outwards) whose brightness follows a LightnessSlider; touching it picks a colour and
// reports it to the OnColorChangedListeners. It links itself to a LightnessSlider found in the same
// window, since the app's layouts do not name one; without a slider, picks are at full brightness.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.flask.colorpicker.slider.LightnessSlider;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnColorChangedListener> listeners = new ArrayList<>();
    private final float density;
    private float hue = 0f;
    private float saturation = 0f;
    private float lightness = 1f;
    private float cx, cy, radius;
    private LightnessSlider lightnessSlider;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        shadePaint.setColor(Color.BLACK);
        markerRing.setStyle(Paint.Style.STROKE);
        markerRing.setStrokeWidth(2 * density);
    }

    public void setInitialColor(int color, boolean updateLightnessSlider) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        saturation = hsv[1];
        lightness = hsv[2];
        if (updateLightnessSlider && lightnessSlider != null) {
            lightnessSlider.setColor(getSelectedColor());
        }
        invalidate();
    }

    public void addOnColorChangedListener(OnColorChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The colour currently picked (hue and saturation from the wheel, brightness from the slider). */
    private int getSelectedColor() {
        return Color.HSVToColor(new float[]{hue, saturation, lightness});
    }

    /** Called by the linked LightnessSlider when the user moves it. */
    public void setLightness(float value) {
        lightness = Math.max(0f, Math.min(1f, value));
        invalidate();
        notifyListeners();
    }

    /** Links a LightnessSlider; the slider then shows this picker's colour and sets its lightness. */
    private void setLightnessSlider(LightnessSlider slider) {
        this.lightnessSlider = slider;
        if (slider != null) {
            slider.setColorPicker(this);
            slider.setColor(getSelectedColor());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (lightnessSlider == null) {
            LightnessSlider found = findSlider(getRootView());
            if (found != null) {
                setLightnessSlider(found);
            }
        }
    }

    private static LightnessSlider findSlider(View view) {
        if (view instanceof LightnessSlider) {
            return (LightnessSlider) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                LightnessSlider found = findSlider(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize((int) (250 * density), widthMeasureSpec);
        int side = w - getPaddingLeft() - getPaddingRight() + getPaddingTop() + getPaddingBottom();
        int h = resolveSize(side, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int cw = w - getPaddingLeft() - getPaddingRight();
        int ch = h - getPaddingTop() - getPaddingBottom();
        cx = getPaddingLeft() + cw / 2f;
        cy = getPaddingTop() + ch / 2f;
        radius = Math.max(0f, Math.min(cw, ch) / 2f - 8 * density);
        if (radius <= 0) {
            wheelPaint.setShader(null);
            return;
        }
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{(i * 60f) % 360f, 1f, 1f});
        }
        Shader sweep = new SweepGradient(cx, cy, hues, null);
        Shader white = new RadialGradient(cx, cy, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheelPaint.setShader(new ComposeShader(sweep, white, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, wheelPaint);
        shadePaint.setAlpha(Math.round((1f - lightness) * 255));
        canvas.drawCircle(cx, cy, radius, shadePaint);

        double angle = Math.toRadians(hue);
        float mx = cx + (float) (Math.cos(angle) * saturation * radius);
        float my = cy + (float) (Math.sin(angle) * saturation * radius);
        float mr = 8 * density;
        markerFill.setColor(getSelectedColor());
        markerRing.setColor(lightness > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(mx, my, mr, markerFill);
        canvas.drawCircle(mx, my, mr, markerRing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || radius <= 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (action == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            float dx = event.getX() - cx;
            float dy = event.getY() - cy;
            float deg = (float) Math.toDegrees(Math.atan2(dy, dx));
            hue = deg < 0 ? deg + 360f : deg;
            saturation = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
            if (lightnessSlider == null) {
                lightness = 1f; // without a slider there is no other way to brighten the colour
            }
            invalidate();
            if (lightnessSlider != null) {
                lightnessSlider.setColor(getSelectedColor());
            }
            notifyListeners();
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

    private void notifyListeners() {
        int color = getSelectedColor();
        for (OnColorChangedListener l : new ArrayList<>(listeners)) {
            l.onColorChanged(color);
        }
    }
}
