// Stand-in for jem's FlipTab (not served by the registry): a two-option toggle. The selected side
// is filled with the overall colour; tapping the other side flips the view over to it and tells
// the listener, tapping the selected side reports a reselect.
package com.jem.fliptabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Of the layout's attributes, only leftTabText and rightTabText are read, through resource ids
 * looked up by name. Colour and flip duration can be set only through setOverallColor and
 * setFlipAnimationDuration.
 */
public class FlipTab extends LinearLayout {

    public interface TabSelectedListener {
        void onTabSelected(boolean isLeftTab, String tabTextValue);

        void onTabReselected(boolean isLeftTab, String tabTextValue);
    }

    private final TextView leftTab;
    private final TextView rightTab;
    private final GradientDrawable frame = new GradientDrawable();
    private boolean leftSelected = true;
    private int overallColor = Color.rgb(0x1E, 0x88, 0xE5);
    private int flipDuration = 500;
    private TabSelectedListener listener;

    public FlipTab(Context context) {
        this(context, null);
    }

    public FlipTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (2 * density);
        setPadding(pad, pad, pad, pad);
        frame.setCornerRadius(20 * density);
        setBackground(frame);

        // The tabs' texts come from the layout (leftTabText, rightTabText) or setLeftTabText/setRightTabText.
        String[] texts = tabTexts(context, attrs);
        leftTab = makeTab(context, texts[0]);
        rightTab = makeTab(context, texts[1]);
        addView(leftTab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(rightTab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        leftTab.setOnClickListener(v -> onTabClicked(true));
        rightTab.setOnClickListener(v -> onTabClicked(false));
        applyColors();
    }

    /** The layout's leftTabText and rightTabText attributes ("Left" and "Right" without them). */
    private static String[] tabTexts(Context context, AttributeSet attrs) {
        String[] texts = {"Left", "Right"};
        int left = context.getResources().getIdentifier("leftTabText", "attr", context.getPackageName());
        int right = context.getResources().getIdentifier("rightTabText", "attr", context.getPackageName());
        if (attrs == null || left == 0 || right == 0) return texts;
        boolean leftFirst = left < right;   // obtainStyledAttributes wants the ids in ascending order
        android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, leftFirst ? new int[]{left, right} : new int[]{right, left});
        String l = a.getString(leftFirst ? 0 : 1), r = a.getString(leftFirst ? 1 : 0);
        a.recycle();
        if (l != null) texts[0] = l;
        if (r != null) texts[1] = r;
        return texts;
    }

    private TextView makeTab(Context context, String text) {
        TextView tab = new TextView(context);
        tab.setText(text);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int v = (int) (8 * getResources().getDisplayMetrics().density);
        tab.setPadding(v, v, v, v);
        return tab;
    }

    public void setTabSelectedListener(TabSelectedListener listener) {
        this.listener = listener;
    }

    public void setFlipAnimationDuration(int duration) {
        this.flipDuration = Math.max(0, duration);
    }

    public void setOverallColor(int color) {
        this.overallColor = color;
        applyColors();
    }

    public void setLeftTabText(String text) {
        leftTab.setText(text);
    }

    public void setRightTabText(String text) {
        rightTab.setText(text);
    }

    public void selectLeftTab(boolean withAnimation) {
        select(true, withAnimation);
    }

    public void selectRightTab(boolean withAnimation) {
        select(false, withAnimation);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        leftTab.setEnabled(enabled);
        rightTab.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.6f);
    }

    private void onTabClicked(boolean left) {
        if (isEnabled()) {
            select(left, true);
        }
    }

    private void select(boolean left, boolean animate) {
        if (left == leftSelected) {
            if (listener != null) {
                listener.onTabReselected(left, tabText(left));
            }
            return;
        }
        if (animate && flipDuration > 0 && isAttachedToWindow()) {
            // Turn edge-on, swap sides, turn back.
            animate().cancel();
            animate().rotationY(90f).setDuration(flipDuration / 2).withEndAction(() -> {
                switchTo(left);
                setRotationY(-90f);
                animate().rotationY(0f).setDuration(flipDuration / 2).withEndAction(null).start();
            }).start();
        } else {
            switchTo(left);
        }
    }

    private void switchTo(boolean left) {
        leftSelected = left;
        applyColors();
        if (listener != null) {
            listener.onTabSelected(left, tabText(left));
        }
    }

    private String tabText(boolean left) {
        return (left ? leftTab : rightTab).getText().toString();
    }

    private void applyColors() {
        float density = getResources().getDisplayMetrics().density;
        frame.setColor(Color.WHITE);
        frame.setStroke((int) (2 * density), overallColor);
        styleTab(leftTab, leftSelected);
        styleTab(rightTab, !leftSelected);
    }

    private void styleTab(TextView tab, boolean selected) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(18 * getResources().getDisplayMetrics().density);
        bg.setColor(selected ? overallColor : Color.TRANSPARENT);
        tab.setBackground(bg);
        tab.setTextColor(selected ? Color.WHITE : overallColor);
    }
}
