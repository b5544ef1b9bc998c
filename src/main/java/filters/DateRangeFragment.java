/*
 * Shows a range calendar for a filter column whose value 0 and value 1 hold the start and end
 * dates as epoch milliseconds. setData must come before onCreateView, which parses both values and
 * preselects them. The calendar is limited from about ten years ago to the end of tomorrow.
 * getData stores the first and last selected dates back into values 0 and 1. A single selected day
 * gives the same time for both.
 */
package filters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valtavel.hr.R;
import com.savvi.rangedatepicker.CalendarPickerView;

import helper_classes.HexLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import pelrevia.ResultColumn;

public class DateRangeFragment extends Fragment {
    View Fragview;
    CalendarPickerView calendarPickerView;
    ResultColumn data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.fragment_filter_date_range_picker, container, false);
            calendarPickerView = Fragview.findViewById(R.id.calendarView);
            if (data == null) {
                return Fragview;
            }
            HashMap<String, Date> dates = new HashMap<>();

            // Both values must be numeric milliseconds here, because there is no "-1" check as in
            // the single-date picker.
            Date date2 = new Date(Long.parseLong(data.getValues().get(1)));
            Date date1 = new Date(Long.parseLong(data.getValues().get(0)));
            dates.put("1", date1);
            dates.put("2", date2);
            HexLog.w("daterangepicker", date1+" - "+date2);


            Date todayMax = new Date();
            long currentTimeMilliseconds = System.currentTimeMillis();
            // Get milliseconds Fraction Of Current Date
            int msfcd = (int) ((currentTimeMilliseconds + TimeZone.getDefault().getOffset(currentTimeMilliseconds)) % (24 * 60 * 60 * 1000L));
            // upper bound: just before the end of the next day
            todayMax.setTime(currentTimeMilliseconds - msfcd + (2 * 24 * 60 * 60 * 1000L) - 2);
            // lower bound: ten years back
            Date todayMin = new Date();
            // 10 × 365 days is 315,360,000,000 ms, and leap days are not counted.
            todayMin.setTime(System.currentTimeMillis() - (10 * 365 * 24 * 60 * 60 * 1000L));
            // Range mode, with the two stored dates preselected from the map's values.
            calendarPickerView.init(todayMin, todayMax, new SimpleDateFormat("MMMM, yyyy", Locale.getDefault())).inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDates(dates.values());

        }


        return Fragview;
    }


    public ResultColumn getData() {
        if (calendarPickerView != null) {
            ArrayList<Date> dateList = new ArrayList<>(calendarPickerView.getSelectedDates());


            // Both ends start as the first selected date, so selecting one day gives a range of
            // that day to that day.
            Date date1 = dateList.get(0);
            Date date2 = dateList.get(0);

            if (dateList.size() > 1)
                date2 = dateList.get(dateList.size() - 1);

            // Both ends are written as epoch milliseconds strings, the same form onCreateView
            // reads.
            data.update(0, String.valueOf(date1.getTime()));
            data.update(1, String.valueOf(date2.getTime()));
        }
        return data;
    }

    public void setData(ResultColumn resultColumn) {
        this.data = resultColumn;
    }
}
