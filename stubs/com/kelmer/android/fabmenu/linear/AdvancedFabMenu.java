// Stand-in for kelmer's AdvancedFabMenu (not served by the registry): a vertical floating menu whose
// round "+" button opens it (showing the FloatingActionButtons placed inside it in the layout, each
// with its label, the button's content description, beside it) and closes it again (hiding them);
// tells its MenuInterface on each change.
package com.kelmer.android.fabmenu.linear;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kelmer.android.fabmenu.MenuInterface;
import com.kelmer.android.fabmenu.fab.FloatingActionButton;

/**
 * The menu opens only through its own "+" button, because no public open or toggle method exists
 * here. close, isOpened, setClosedOnTouchOutside and setToggleListener are the public controls.
 * Items inflated from the layout start hidden, and each one that has a content description is
 * placed in a row with a label made from that description.
 */
public class AdvancedFabMenu extends LinearLayout {

    private static final long DURATION = 200;

    private final FloatingActionButton menuButton;
    private final float density;
    private boolean opened;
    private boolean closedOnTouchOutside;
    private MenuInterface toggleListener;

    public AdvancedFabMenu(Context context) {
        this(context, null);
    }

    public AdvancedFabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        setClipChildren(false);
        setClipToPadding(false);
        menuButton = new FloatingActionButton(context);
        menuButton.setImageDrawable(new PlusDrawable());
        menuButton.setContentDescription("Menu");
        menuButton.setOnClickListener(v -> toggle(true));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (View item : items()) {
            if (item.getContentDescription() != null) {
                labelled(item);
            }
        }
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END;
        lp.topMargin = Math.round(8 * density);
        addView(menuButton, lp);
        for (View item : items()) {
            item.setVisibility(GONE);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        int buttonIndex = indexOfChild(menuButton);
        if (child != menuButton && buttonIndex >= 0) {
            // items added after inflation go above the "+" button and follow the menu's state
            if (index < 0 || index > buttonIndex) {
                index = buttonIndex;
            }
            child.setVisibility(opened ? VISIBLE : GONE);
        }
        super.addView(child, index, params);
    }

    /** Puts the button in a row with its label on its left; a tap on the label taps the button. */
    private void labelled(View button) {
        int index = indexOfChild(button);
        removeViewAt(index);
        TextView label = new TextView(getContext());
        label.setText(button.getContentDescription());
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(14);
        int pad = Math.round(6 * density);
        label.setPadding(2 * pad, pad, 2 * pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC212121);
        background.setCornerRadius(4 * density);
        label.setBackground(background);
        label.setOnClickListener(v -> button.performClick());
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.rightMargin = Math.round(8 * density);
        row.addView(label, labelParams);
        row.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowParams.gravity = Gravity.END;
        rowParams.topMargin = Math.round(8 * density);
        addView(row, index, rowParams);
    }

    public void setClosedOnTouchOutside(boolean close) {
        this.closedOnTouchOutside = close;
    }

    public void setToggleListener(MenuInterface listener) {
        this.toggleListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    private void toggle(boolean animate) {
        if (opened) {
            close(animate);
        } else {
            open(animate);
        }
    }

    private void open(boolean animate) {
        if (opened) {
            return;
        }
        opened = true;
        View[] items = items();
        for (int i = 0; i < items.length; i++) {
            View item = items[i];
            item.animate().cancel();
            item.setVisibility(VISIBLE);
            if (animate) {
                item.setAlpha(0f);
                item.setTranslationY(24 * density);
                // the item nearest the button comes first
                item.animate().alpha(1f).translationY(0f).setDuration(DURATION)
                        .setStartDelay((items.length - 1 - i) * 25L).start();
            } else {
                item.setAlpha(1f);
                item.setTranslationY(0f);
            }
        }
        rotateButton(45f, animate);
        if (toggleListener != null) {
            toggleListener.menuOpen();
        }
    }

    public void close(boolean animate) {
        if (!opened) {
            return;
        }
        opened = false;
        for (final View item : items()) {
            item.animate().cancel();
            if (animate) {
                item.animate().alpha(0f).translationY(24 * density).setDuration(DURATION).setStartDelay(0)
                        .withEndAction(() -> {
                            if (!opened) {
                                item.setVisibility(GONE);
                            }
                        }).start();
            } else {
                item.setVisibility(GONE);
            }
        }
        rotateButton(0f, animate);
        if (toggleListener != null) {
            toggleListener.menuClose();
        }
    }

    private void rotateButton(float degrees, boolean animate) {
        menuButton.animate().cancel();
        if (animate) {
            menuButton.animate().rotation(degrees).setDuration(DURATION).start();
        } else {
            menuButton.setRotation(degrees);
        }
    }

    /** The menu's items: every child except its own "+" button. */
    private View[] items() {
        int count = getChildCount();
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (getChildAt(i) != menuButton) {
                n++;
            }
        }
        View[] out = new View[n];
        int k = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child != menuButton) {
                out[k++] = child;
            }
        }
        return out;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // a touch that reaches the menu itself fell outside its buttons
        if (opened && closedOnTouchOutside) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                close(true);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** A white "+" drawn with two strokes; rotated 45 degrees it reads as a close cross. */
    private static class PlusDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PlusDrawable() {
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float arm = Math.min(b.width(), b.height()) / 2f;
            paint.setStrokeWidth(Math.max(2f, arm / 4f));
            canvas.drawLine(b.exactCenterX() - arm, b.exactCenterY(), b.exactCenterX() + arm, b.exactCenterY(), paint);
            canvas.drawLine(b.exactCenterX(), b.exactCenterY() - arm, b.exactCenterX(), b.exactCenterY() + arm, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return 48;
        }

        @Override
        public int getIntrinsicHeight() {
            return 48;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
