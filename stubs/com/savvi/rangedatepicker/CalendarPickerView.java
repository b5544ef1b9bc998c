// Stand-in for savvi's range date picker CalendarPickerView (not served by the registry): draws one
// month at a time (title in the given format, "<" and ">" to move between the months allowed by
// init) as a grid of days; tapping days picks a single date or, in RANGE mode, a start and an end.
package com.savvi.rangedatepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Shows one month at a time and changes month only by tapping "<" or ">" in the title row, unlike
 * the library's picker, which is a list that scrolls through every month from minDate to maxDate.
 */
public class CalendarPickerView extends View {

    public enum SelectionMode {
        SINGLE, RANGE
    }

    private static final int ROWS = 6;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF cell = new RectF();
    private final float density;

    private Calendar minCal; // first selectable day (midnight)
    private Calendar maxCal; // first day that is no longer selectable (midnight)
    private DateFormat monthFormat;
    private SelectionMode mode = SelectionMode.SINGLE;
    private Calendar shownMonth; // first day of the month on screen
    private Calendar rangeStart; // selected day, or start of the range
    private Calendar rangeEnd;   // end of the range (RANGE mode), may be null

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        selPaint.setColor(0xFF3F51B5);
        rangePaint.setColor(0x333F51B5);
        Calendar today = midnight(new Date());
        minCal = (Calendar) today.clone();
        maxCal = (Calendar) today.clone();
        maxCal.add(Calendar.YEAR, 1);
        monthFormat = DateFormat.getDateInstance(DateFormat.LONG);
        shownMonth = firstOfMonth(today);
    }

    /** Sets the selectable dates (from minDate up to, not including, maxDate) and the title format. */
    public FluentInitializer init(Date minDate, Date maxDate, DateFormat monthNameFormat) {
        if (minDate == null || maxDate == null || !minDate.before(maxDate)) {
            throw new IllegalArgumentException("minDate must be before maxDate: " + minDate + " - " + maxDate);
        }
        minCal = midnight(minDate);
        maxCal = midnight(maxDate);
        if (!maxCal.getTime().equals(maxDate)) {
            maxCal.add(Calendar.DAY_OF_MONTH, 1); // the day maxDate falls in is still selectable
        }
        monthFormat = monthNameFormat;
        mode = SelectionMode.SINGLE;
        rangeStart = null;
        rangeEnd = null;
        Calendar today = midnight(new Date());
        shownMonth = firstOfMonth(selectable(today) ? today : minCal);
        invalidate();
        return new FluentInitializer();
    }

    /** The selected days: the single day, or every day from the start to the end of the range. */
    public List<Date> getSelectedDates() {
        List<Date> out = new ArrayList<>();
        if (rangeStart == null) {
            return out;
        }
        Calendar day = (Calendar) rangeStart.clone();
        Calendar last = rangeEnd == null ? rangeStart : rangeEnd;
        while (!day.after(last)) {
            out.add(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return out;
    }

    /** Chained options after init. */
    public class FluentInitializer {
        public FluentInitializer inMode(SelectionMode selectionMode) {
            mode = selectionMode;
            rangeStart = null;
            rangeEnd = null;
            invalidate();
            return this;
        }

        /**
         * Dates outside the selectable span are skipped without error, and the number of dates is
         * not checked against the mode; the library instead throws IllegalArgumentException for a
         * date outside minDate..maxDate and for more dates than the mode allows (more than one in
         * SINGLE, more than two in RANGE).
         */
        public FluentInitializer withSelectedDates(Collection<Date> dates) {
            rangeStart = null;
            rangeEnd = null;
            List<Calendar> days = new ArrayList<>();
            for (Date d : dates) {
                if (d != null) {
                    days.add(midnight(d));
                }
            }
            days.sort(null);
            for (Calendar day : days) {
                if (selectable(day)) {
                    pick(day);
                }
            }
            if (rangeStart != null) {
                shownMonth = firstOfMonth(rangeStart);
            }
            invalidate();
            return this;
        }
    }

    private void pick(Calendar day) {
        if (mode == SelectionMode.RANGE && rangeStart != null && rangeEnd == null) {
            if (day.before(rangeStart)) {
                rangeEnd = rangeStart;
                rangeStart = day;
            } else if (day.after(rangeStart)) {
                rangeEnd = day;
            }
        } else {
            rangeStart = day;
            rangeEnd = null;
        }
    }

    private boolean selectable(Calendar day) {
        return !day.before(minCal) && day.before(maxCal);
    }

    private static Calendar midnight(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a != null && b != null && a.compareTo(b) == 0;
    }

    private static Calendar firstOfMonth(Calendar day) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c;
    }

    private boolean canGoBack() {
        return shownMonth.after(firstOfMonth(minCal));
    }

    private boolean canGoForward() {
        Calendar next = (Calendar) shownMonth.clone();
        next.add(Calendar.MONTH, 1);
        return next.before(maxCal);
    }

    // --- layout: a title row, a weekday row, then six rows of seven days ---

    private float headerHeight() {
        return 48 * density;
    }

    private float weekdayHeight() {
        return 32 * density;
    }

    private float rowHeight() {
        float free = getHeight() - getPaddingTop() - getPaddingBottom() - headerHeight() - weekdayHeight();
        return Math.max(24 * density, Math.min(56 * density, free / ROWS));
    }

    private float colWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
    }

    /** Day cell index (0..41) of the shown month's first day. */
    private int leadingBlanks() {
        int first = shownMonth.getFirstDayOfWeek();
        return (shownMonth.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = resolveSize((int) (320 * density), widthMeasureSpec);
        int h = resolveSize((int) (headerHeight() + weekdayHeight() + ROWS * 44 * density)
                + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float cw = colWidth();
        float rh = rowHeight();
        float width = cw * 7;

        // title row
        textPaint.setFakeBoldText(true);
        textPaint.setColor(Color.DKGRAY);
        float mid = top + headerHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(monthFormat.format(shownMonth.getTime()), left + width / 2f, mid, textPaint);
        textPaint.setColor(canGoBack() ? Color.DKGRAY : Color.LTGRAY);
        canvas.drawText("<", left + cw / 2f, mid, textPaint);
        textPaint.setColor(canGoForward() ? Color.DKGRAY : Color.LTGRAY);
        canvas.drawText(">", left + width - cw / 2f, mid, textPaint);
        textPaint.setFakeBoldText(false);

        // weekday names
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        int firstDow = shownMonth.getFirstDayOfWeek();
        textPaint.setColor(Color.GRAY);
        float wy = top + headerHeight() + weekdayHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        for (int i = 0; i < 7; i++) {
            int dow = (firstDow - 1 + i) % 7 + 1;
            canvas.drawText(names[dow], left + cw * i + cw / 2f, wy, textPaint);
        }

        // days
        float gridTop = top + headerHeight() + weekdayHeight();
        Calendar day = (Calendar) shownMonth.clone();
        int blanks = leadingBlanks();
        int days = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 0; d < days; d++) {
            int index = blanks + d;
            float x = left + (index % 7) * cw;
            float y = gridTop + (index / 7) * rh;
            cell.set(x, y, x + cw, y + rh);
            boolean isEdge = sameDay(day, rangeStart) || sameDay(day, rangeEnd);
            boolean inRange = rangeStart != null && rangeEnd != null && day.after(rangeStart) && day.before(rangeEnd);
            if (inRange) {
                canvas.drawRect(cell.left, cell.top + 4 * density, cell.right, cell.bottom - 4 * density, rangePaint);
            }
            if (isEdge) {
                canvas.drawCircle(cell.centerX(), cell.centerY(), Math.min(cw, rh) / 2f - 2 * density, selPaint);
            }
            textPaint.setColor(isEdge ? Color.WHITE : selectable(day) ? Color.BLACK : Color.LTGRAY);
            float ty = cell.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(String.valueOf(d + 1), cell.centerX(), ty, textPaint);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        float x = event.getX() - getPaddingLeft();
        float y = event.getY() - getPaddingTop();
        float cw = colWidth();
        if (y < headerHeight()) {
            if (x < cw && canGoBack()) {
                shownMonth.add(Calendar.MONTH, -1);
                invalidate();
            } else if (x > cw * 6 && canGoForward()) {
                shownMonth.add(Calendar.MONTH, 1);
                invalidate();
            }
            return true;
        }
        float gy = y - headerHeight() - weekdayHeight();
        if (gy < 0 || x < 0 || x >= cw * 7) {
            return true;
        }
        int index = (int) (gy / rowHeight()) * 7 + (int) (x / cw);
        int dayOfMonth = index - leadingBlanks() + 1;
        if (dayOfMonth >= 1 && dayOfMonth <= shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            Calendar day = (Calendar) shownMonth.clone();
            day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            if (selectable(day)) {
                pick(day);
                invalidate();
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
