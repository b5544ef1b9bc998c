package custom_widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valtavel.hr.R;

/**
 * A round gauge: a 270 degree track, an arc filled to the progress (percent) and the formatted
 * progress in the middle ("75%" unless a ProgressTextFormatter says otherwise). setRangeProgress
 * colours the arc by range: red under 30, yellow under 60, green from 60.
 */
public class PercentageGauge extends View {
    private static final float START_ANGLE = 135f, SWEEP_ANGLE = 270f;
    private static final long ANIMATION_DURATION = 800;

    Context context;
    Paint trackPaint, progressPaint, textPaint;
    RectF arcBounds = new RectF();
    /** The value shown now; moves towards progress while an animation runs. */
    float shownProgress = 0f, progress = 0f;
    boolean showText = true;
    int progressColor;
    ValueAnimator animator;
    ProgressTextFormatter progressTextFormatter = new ProgressTextFormatter() {
        @Override
        public CharSequence provideFormattedText(float currentProgress) {
            return Math.round(currentProgress) + "%";
        }
    };

    public PercentageGauge(Context context) {
        this(context, null);
    }

    public PercentageGauge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentageGauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        progressColor = getResources().getColor(R.color.colorPrimary);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(getResources().getColor(R.color.OffWhite));
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(getResources().getColor(R.color.black));
    }

    public void setProgressTextFormatter(ProgressTextFormatter formatter) {
        if (formatter != null) {
            progressTextFormatter = formatter;
            invalidate();
        }
    }

    /**
     * Shows progress in the default colour, animated from the shown value when animate is set. The
     * arc is filled to progress clamped to 0..100.
     */
    public void setProgress(float progress, boolean animate) {
        progressColor = getResources().getColor(R.color.colorPrimary);
        showText = true;
        moveTo(progress, animate);
    }

    /**
     * Shows progress in its range colour, animated when animate is set; showText false leaves the
     * middle blank.
     */
    public void setRangeProgress(float progress, boolean animate, boolean showText) {
        this.showText = showText;
        progressColor = getRangeColor(progress);
        moveTo(progress, animate);
    }

    private int getRangeColor(float progress) {
        if (progress >= 60) {
            return getResources().getColor(R.color.Green);
        } else if (progress >= 30) {
            return getResources().getColor(R.color.Yellow);
        }
        return getResources().getColor(R.color.Red);
    }

    private void moveTo(float value, boolean animate) {
        progress = value;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (animate) {
            animator = ValueAnimator.ofFloat(shownProgress, progress);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    shownProgress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            shownProgress = progress;
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A recycled list row must not keep animating while off screen.
        if (animator != null) {
            animator.cancel();
            animator = null;
            shownProgress = progress;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square; 48dp when the parent leaves the size open.
        int fallback = (int) (48 * getResources().getDisplayMetrics().density);
        int width = resolveSize(fallback, widthMeasureSpec);
        int height = resolveSize(fallback, heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        float stroke = size / 10f;
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(progressColor);
        float left = getPaddingLeft() + (width - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (height - size) / 2f + stroke / 2f;
        arcBounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        // Only the arc is clamped; the text shows the value as given.
        float filled = Math.max(0f, Math.min(100f, shownProgress));
        if (filled > 0) {
            canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE * filled / 100f, false, progressPaint);
        }
        if (showText) {
            CharSequence text = progressTextFormatter.provideFormattedText(shownProgress);
            if (text != null && text.length() > 0) {
                textPaint.setTextSize(size / 4.5f);
                float y = arcBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText(text, 0, text.length(), arcBounds.centerX(), y, textPaint);
            }
        }
    }
}
