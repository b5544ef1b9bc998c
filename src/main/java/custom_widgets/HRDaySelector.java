/*
 * Builds the seven day views in code when constructed and keeps the selection in the statuses
 * array, where index 0 is Monday and 6 is Sunday. Every change, whether from a tap or from
 * setStatuses, goes through setStatus, which redraws only that one day. Taps are ignored while the
 * selector is disabled, but setStatuses still applies.
 */
package custom_widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavel.hr.R;

/**
 * A row of seven round day toggles, Monday first, for the working days of a shift. The days are
 * read and written as a comma list of 1 (selected) and 0, e.g. "1,1,1,1,1,0,0" for Monday to
 * Friday.
 */
public class HRDaySelector extends LinearLayout {
    /**
     * The letters repeat (T, S), so the full names are set as content descriptions to tell the
     * days apart.
     */
    public static final String[] DAY_LETTERS = {"M", "T", "W", "T", "F", "S", "S"};
    public static final String[] DAY_NAMES = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    Context context;
    /**
     * Both arrays have seven entries and share the day index used by the two constant arrays.
     */
    TextView[] dayViews = new TextView[7];
    boolean[] statuses = new boolean[7];

    public HRDaySelector(Context context) {
        this(context, null);
    }

    public HRDaySelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other constructors chain here, so inflating from XML and creating in code both build the
     * seven views.
     */
    public HRDaySelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;
        // The sizes are 36 dp circles with 3 dp margins, turned into pixels. For example, density
        // 2.0 gives 72 px circles with 6 px margins.
        int size = (int) (36 * density), margin = (int) (3 * density);
        for (int i = 0; i < 7; i++) {
            TextView day = new TextView(context);
            day.setText(DAY_LETTERS[i]);
            day.setContentDescription(DAY_NAMES[i]);
            day.setGravity(Gravity.CENTER);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            day.setLayoutParams(params);
            final int index = i;
            day.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This checks the selector's own enabled state, not the day view's, so
                    // setEnabled(false) on the selector makes the whole row read-only to taps.
                    if (isEnabled()) {
                        setStatus(index, !statuses[index]);
                    }
                }
            });
            dayViews[i] = day;
            addView(day);
            // Each day is drawn once here in its initial unselected state.
            updateDayView(i);
        }
    }

    private void setStatus(int day, boolean selected) {
        statuses[day] = selected;
        updateDayView(day);
    }

    /**
     * Reads a comma list of seven 1/0 values, Monday first. Missing or unreadable entries are
     * taken as 0.
     */
    public void setStatuses(String days) {
        // Only an entry that is exactly "1" after trimming selects a day. For example, "1, 0,1"
        // selects Monday and Wednesday, "yes" counts as 0, entries past the seventh are ignored,
        // and null clears every day.
        String[] values = days == null ? new String[0] : days.split(",");
        for (int i = 0; i < 7; i++) {
            setStatus(i, i < values.length && values[i].trim().equals("1"));
        }
    }

    /**
     * The selected days as a comma list of seven 1/0 values, Monday first.
     */
    public String getDayString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // The output always has seven values, whatever setStatuses received. For example,
            // after "1,0,1" it returns "1,0,1,0,0,0,0".
            if (i > 0) builder.append(",");
            builder.append(statuses[i] ? "1" : "0");
        }
        return builder.toString();
    }

    private void updateDayView(int i) {
        TextView day = dayViews[i];
        // A new drawable is made on each redraw, so the seven views never share a background.
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        int primary = getResources().getColor(R.color.colorPrimary);
        if (statuses[i]) {
            background.setColor(primary);
            day.setTextColor(getResources().getColor(R.color.white));
        } else {
            background.setColor(getResources().getColor(R.color.transparent));
            // An unselected day has a transparent fill with a gray ring one dp wide (the density
            // in pixels) and gray text.
            background.setStroke((int) getResources().getDisplayMetrics().density, getResources().getColor(R.color.gray));
            day.setTextColor(getResources().getColor(R.color.gray));
        }
        day.setBackground(background);
        // The view's selected state mirrors the status for state-based drawables and
        // accessibility.
        day.setSelected(statuses[i]);
    }
}
