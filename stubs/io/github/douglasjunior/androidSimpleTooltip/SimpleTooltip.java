// Stand-in for douglasjunior's SimpleTooltip (not served by the registry): shows the text in a
// rounded bubble in a popup beside the anchor view (on the side given by the gravity), optionally
// over a dimmed screen; a tap anywhere closes it.
package io.github.douglasjunior.androidSimpleTooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    private final Context context;
    private final View anchorView;
    private final CharSequence text;
    private final int gravity;
    private final boolean animated;
    private final boolean transparentOverlay;
    private PopupWindow overlayPopup;
    private PopupWindow tooltipPopup;
    private ObjectAnimator animator;

    private SimpleTooltip(Builder builder) {
        context = builder.context;
        anchorView = builder.anchorView;
        text = builder.text;
        gravity = builder.gravity;
        animated = builder.animated;
        transparentOverlay = builder.transparentOverlay;
    }

    public void show() {
        if (anchorView == null || anchorView.getWindowToken() == null) {
            return;
        }
        View root = anchorView.getRootView();
        float density = context.getResources().getDisplayMetrics().density;

        // The dim layer here covers the whole window, the anchor included; the library's overlay
        // leaves a highlighted cut-out around the anchor.
        if (!transparentOverlay) {
            View dim = new View(context);
            dim.setBackgroundColor(Color.argb(0x66, 0, 0, 0));
            dim.setOnClickListener(v -> dismiss());
            overlayPopup = new PopupWindow(dim, root.getWidth(), root.getHeight(), false);
            overlayPopup.setClippingEnabled(false);
            overlayPopup.showAtLocation(root, Gravity.NO_GRAVITY, 0, 0);
        }

        // The bubble has no arrow pointing at the anchor, while the library shows one by default.
        TextView bubble = new TextView(context);
        bubble.setText(text);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int pad = (int) (10 * density);
        bubble.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(0x42, 0x42, 0x42));
        bg.setCornerRadius(6 * density);
        bubble.setBackground(bg);
        bubble.setOnClickListener(v -> dismiss());

        int[] anchor = new int[2];
        anchorView.getLocationInWindow(anchor);
        int[] rootPos = new int[2];
        root.getLocationInWindow(rootPos);
        int margin = (int) (4 * density);
        int ax = anchor[0] - rootPos[0];
        int ay = anchor[1] - rootPos[1];
        int aw = anchorView.getWidth();
        int ah = anchorView.getHeight();

        // Measure the bubble within the room left on the chosen side.
        int g = Gravity.getAbsoluteGravity(gravity, anchorView.getLayoutDirection());
        int maxWidth;
        if ((g & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            maxWidth = root.getWidth() - (ax + aw + margin);
        } else if ((g & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            maxWidth = ax - margin;
        } else {
            maxWidth = root.getWidth();
        }
        if (maxWidth < 80 * density) {
            maxWidth = root.getWidth();
        }
        bubble.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int bw = bubble.getMeasuredWidth();
        int bh = bubble.getMeasuredHeight();

        int x;
        int y;
        int vertical = g & Gravity.VERTICAL_GRAVITY_MASK;
        int horizontal = g & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (vertical == Gravity.TOP) {
            x = ax + (aw - bw) / 2;
            y = ay - bh - margin;
        } else if (vertical == Gravity.BOTTOM) {
            x = ax + (aw - bw) / 2;
            y = ay + ah + margin;
        } else if (horizontal == Gravity.LEFT) {
            x = ax - bw - margin;
            y = ay + (ah - bh) / 2;
        } else if (horizontal == Gravity.RIGHT) {
            x = ax + aw + margin;
            y = ay + (ah - bh) / 2;
        } else {
            x = ax + (aw - bw) / 2;
            y = ay + (ah - bh) / 2;
        }
        // When it does not fit on that side, keep it on screen.
        x = Math.max(0, Math.min(x, root.getWidth() - bw));
        y = Math.max(0, Math.min(y, root.getHeight() - bh));

        tooltipPopup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        tooltipPopup.setWidth(bw);
        tooltipPopup.setHeight(bh);
        tooltipPopup.setOutsideTouchable(true);
        tooltipPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tooltipPopup.setOnDismissListener(this::dismiss);
        tooltipPopup.showAtLocation(root, Gravity.NO_GRAVITY, x + rootPos[0], y + rootPos[1]);

        if (animated) {
            // A small bob towards the anchor.
            String property = (horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT)
                    && vertical != Gravity.TOP && vertical != Gravity.BOTTOM ? "translationX" : "translationY";
            animator = ObjectAnimator.ofFloat(bubble, property, 0f, 4 * density);
            animator.setDuration(600);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }
    }

    public void dismiss() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (tooltipPopup != null) {
            PopupWindow p = tooltipPopup;
            tooltipPopup = null;
            if (p.isShowing()) p.dismiss();
        }
        if (overlayPopup != null) {
            PopupWindow p = overlayPopup;
            overlayPopup = null;
            if (p.isShowing()) p.dismiss();
        }
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private boolean animated;
        private boolean transparentOverlay = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text != null ? text : "";
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            this.transparentOverlay = transparentOverlay;
            return this;
        }

        public SimpleTooltip build() {
            // A missing anchor passes here, and show() then just does nothing; the library's
            // build() throws IllegalArgumentException when the anchor or context is missing.
            return new SimpleTooltip(this);
        }
    }
}
