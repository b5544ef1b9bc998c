/*
 * Draws a square score ring: a full track, a coloured arc filled clockwise from the top by the
 * share of maxScore shown so far, and the shown score as text. setScore stores the final score and
 * then either counts shownScore up from 0 with a ValueAnimator that redraws on each step, or jumps
 * straight to it. onDraw takes the fill and the text from shownScore and the colour from the final
 * score. Detaching from the window cancels a running count and snaps to the final value.
 */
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
 * A score badge: a ring filled by score out of maxScore, coloured by the percentage reached (red
 * under 30%, yellow under 60%, green from 60%), with the score itself in the middle.
 */
public class ScoreView extends View {
    private static final long ANIMATION_DURATION = 800;

    Context context;
    Paint trackPaint, scorePaint, textPaint;
    RectF ringBounds = new RectF();
    /**
     * score is the final value set; shownScore is what onDraw displays, and it lags behind score
     * during an animation.
     */
    float score = 0f, shownScore = 0f;
    int maxScore = 100;
    ValueAnimator animator;

    public ScoreView(Context context) {
        this(context, null);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(getResources().getColor(R.color.OffWhite));
        scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scorePaint.setStyle(Paint.Style.STROKE);
        scorePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    /**
     * Animates by default.
     */
    public void setScore(float score, int maxScore) {
        setScore(score, maxScore, true);
    }

    /**
     * Shows score out of maxScore (e.g. 350 of 500 fills 70% of the ring, in green), counting up
     * from 0 when animate is set.
     */
    public void setScore(float score, int maxScore, boolean animate) {
        this.score = score;
        this.maxScore = maxScore;
        // A running count is cancelled first, so two animators never write shownScore at once.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (animate) {
            // Always starts from 0, not from the value shown before, so each update replays the
            // full count.
            animator = ValueAnimator.ofFloat(0f, score);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    shownScore = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            shownScore = score;
            invalidate();
        }
    }

    /** Percentage of maxScore reached, 0 when maxScore is not positive. */
    private float getPercentage(float value) {
        if (maxScore <= 0) {
            return 0f;
        }
        // Not clamped: a score above maxScore gives more than 100 and a negative score gives a
        // negative value. onDraw clamps only the fill.
        return value * 100f / maxScore;
    }

    private int getScoreColor(float percentage) {
        if (percentage >= 60) {
            return getResources().getColor(R.color.Green);
        } else if (percentage >= 30) {
            return getResources().getColor(R.color.Yellow);
        }
        return getResources().getColor(R.color.Red);
    }

    /** Whole scores without decimals, others with one: 42 gives "42", 42.25 gives "42.3". */
    private static String formatScore(float value) {
        // Math.round returns an int here, so equality holds only for whole values. String.format
        // uses the default locale, which may print a comma as the decimal mark.
        if (value == Math.round(value)) {
            return String.valueOf(Math.round(value));
        }
        return String.format(java.util.Locale.getDefault(), "%.1f", value);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, a detached view would keep redrawing; snapping to score leaves the final
        // value shown if the view is attached again.
        if (animator != null) {
            animator.cancel();
            animator = null;
            shownScore = score;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square; 40dp when the parent leaves the size open.
        int fallback = (int) (40 * getResources().getDisplayMetrics().density);
        // The smaller resolved side wins, so the ring stays round.
        int size = Math.min(resolveSize(fallback, widthMeasureSpec), resolveSize(fallback, heightMeasureSpec));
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
        // The bounds are inset by half the stroke so the ring stays inside the view: at size 120
        // the stroke is 10 and the oval spans 5 to 115.
        float stroke = size / 12f;
        trackPaint.setStrokeWidth(stroke);
        scorePaint.setStrokeWidth(stroke);
        float percentage = getPercentage(shownScore);
        // The colour follows the final score, so it stays fixed while the fill counts up; 20 of
        // 100 stays red throughout.
        int color = getScoreColor(getPercentage(score));
        scorePaint.setColor(color);
        textPaint.setColor(color);
        float left = getPaddingLeft() + (width - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (height - size) / 2f + stroke / 2f;
        ringBounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawOval(ringBounds, trackPaint);
        float filled = Math.max(0f, Math.min(100f, percentage));
        if (filled > 0) {
            // Filled clockwise from the top.
            canvas.drawArc(ringBounds, -90f, 360f * filled / 100f, false, scorePaint);
        }
        // At size 120, "100" has three characters and gets 120 / 3.2 = 37.5, while "42.3" has four
        // and gets 120 / 4.5, about 26.7.
        String text = formatScore(shownScore);
        // Longer numbers get a smaller font so they stay inside the ring.
        textPaint.setTextSize(size / (text.length() > 3 ? 4.5f : 3.2f));
        // Shifting the baseline by half of ascent plus descent centres the glyphs vertically on
        // the ring centre.
        float y = ringBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, ringBounds.centerX(), y, textPaint);
    }
}
