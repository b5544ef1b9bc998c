// Stand-in for mancj's SlideUp (not served by the registry): slides a view in from the bottom (or
// top) edge and back out, animating its translation; reports the hidden percentage (0 = fully shown,
// 100 = fully hidden) and visibility changes to its listeners. With gestures on, the view can be
// dragged back out, and dragging on the "other view" pulls it in.
package com.mancj.slideup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Any start gravity other than Gravity.TOP slides the view from the bottom. show and hide always
 * animate, taking time in proportion to the distance left: 300 ms for the full height, or 150 ms
 * from 50 to 100.
 */
public class SlideUp {

    public enum State {
        HIDDEN, SHOWED
    }

    /** Marker for the listeners a SlideUp accepts. */
    public interface Listener {
        /** Told the slide progress and visibility changes. */
        interface Events extends Listener {
            void onSlide(float percent);

            void onVisibilityChanged(int visibility);
        }
    }

    private static final long DURATION = 300;

    private final View sliderView;
    private final boolean fromBottom;
    private final List<Listener> listeners;
    private final int touchSlop;
    private State state;
    private ValueAnimator animator;
    private float percent; // 0 shown .. 100 hidden

    SlideUp(SlideUpBuilder builder) {
        sliderView = builder.sliderView;
        fromBottom = builder.startGravity != Gravity.TOP;
        listeners = new ArrayList<>(builder.listeners);
        touchSlop = ViewConfiguration.get(sliderView.getContext()).getScaledTouchSlop();
        state = builder.startState;
        if (state == State.HIDDEN) {
            percent = 100f;
            sliderView.setVisibility(View.GONE);
        } else {
            percent = 0f;
            sliderView.setVisibility(View.VISIBLE);
            sliderView.setTranslationY(0f);
        }
        if (builder.gesturesEnabled) {
            sliderView.setOnTouchListener(new DragToHide());
            if (builder.otherView != null) {
                builder.otherView.setOnTouchListener(new DragToShow());
            }
        }
    }

    public boolean isVisible() {
        return sliderView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        animateTo(0f);
    }

    public void hide() {
        animateTo(100f);
    }

    private float distance() {
        int h = sliderView.getHeight();
        if (h == 0 && sliderView.getParent() instanceof View) {
            h = ((View) sliderView.getParent()).getHeight();
        }
        return h;
    }

    /** Places the view at a hidden percentage and tells the listeners. */
    private void setPercent(float p) {
        percent = Math.max(0f, Math.min(100f, p));
        float offset = distance() * percent / 100f;
        sliderView.setTranslationY(fromBottom ? offset : -offset);
        for (Listener l : listeners) {
            if (l instanceof Listener.Events) {
                ((Listener.Events) l).onSlide(percent);
            }
        }
    }

    private void setVisibility(int visibility) {
        if (sliderView.getVisibility() == visibility) {
            return;
        }
        sliderView.setVisibility(visibility);
        for (Listener l : listeners) {
            if (l instanceof Listener.Events) {
                ((Listener.Events) l).onVisibilityChanged(visibility);
            }
        }
    }

    private void animateTo(final float target) {
        if (animator != null) {
            animator.cancel();
        }
        if (target < 100f && sliderView.getVisibility() != View.VISIBLE) {
            // start fully hidden, then slide in once the view has been laid out
            sliderView.setTranslationY(fromBottom ? distance() : -distance());
            setVisibility(View.VISIBLE);
            sliderView.post(() -> runAnimation(100f, target));
            return;
        }
        runAnimation(percent, target);
    }

    private void runAnimation(float from, final float target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(from, target);
        animator.setDuration((long) (DURATION * Math.abs(target - from) / 100f));
        animator.addUpdateListener(a -> setPercent((Float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                state = target >= 100f ? State.HIDDEN : State.SHOWED;
                if (state == State.HIDDEN) {
                    setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }

    /** Dragging the shown view toward its edge hides it when let go past a third of the way. */
    private class DragToHide implements View.OnTouchListener {
        private float downY;
        private float startPercent;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            float d = distance();
            if (d <= 0) {
                return false;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = e.getRawY();
                    startPercent = percent;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dy = e.getRawY() - downY;
                    if (!dragging && Math.abs(dy) > touchSlop) {
                        dragging = true;
                        if (animator != null) {
                            animator.cancel();
                        }
                    }
                    if (dragging) {
                        float toward = fromBottom ? dy : -dy;
                        setPercent(startPercent + toward / d * 100f);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        if (percent > 33f) {
                            hide();
                        } else {
                            show();
                        }
                    }
                    dragging = false;
                    return true;
                default:
                    return true;
            }
        }
    }

    /** Dragging away from the edge on the other view brings the hidden view in. */
    private class DragToShow implements View.OnTouchListener {
        private float downY;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = e.getRawY();
                    return false; // keep the other view's own clicks working
                case MotionEvent.ACTION_MOVE: {
                    float dy = e.getRawY() - downY;
                    float away = fromBottom ? -dy : dy;
                    if (away > touchSlop && !isVisible()) {
                        show();
                        return true;
                    }
                    return false;
                }
                default:
                    return false;
            }
        }
    }
}
