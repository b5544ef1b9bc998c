/*
 * Shows a single-date picker for a filter column and stores the chosen day in value 0 as epoch
 * milliseconds. setData must come before onCreateView so that the picker starts on the stored
 * date. If the value is "-1", the picker starts on today. getData reads the picker's day, month
 * and year, parses them into a local-time Date and writes its milliseconds back. If the view was
 * never built, getData returns the column unchanged.
 */
package filters;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.valtavel.hr.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pelrevia.ResultColumn;

public class DateFragment extends Fragment {
    View Fragview;
    DatePicker calendarPickerView;
    ResultColumn data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.fragment_filter_date_picker, container, false);
            calendarPickerView = Fragview.findViewById(R.id.calendarView);
            if (data == null) {
                return Fragview;
            }
            Date today;
            // "-1" means no date is set, and any other value is read as epoch milliseconds.
            if (!data.getValues().get(0).equalsIgnoreCase("-1")) {
                today = new Date(Long.parseLong(data.getValues().get(0)));
            } else {
                today = new Date(System.currentTimeMillis());
            }
            Date date = today;

            String day = (String) DateFormat.format("EEEE", date);
            String dayNumber = (String) DateFormat.format("dd", date);
            String month = (String) DateFormat.format("MMM", date);
            String monthNumber = (String) DateFormat.format("MM", date);
            String year = (String) DateFormat.format("yyyy", date);

            // DatePicker months count from 0, so March ("03") becomes 2. No change listener is
            // attached.
            calendarPickerView.init(Integer.parseInt(year), Integer.parseInt(monthNumber)-1, Integer.parseInt(dayNumber), null);

        }


        return Fragview;
    }


    public ResultColumn getData() {
        if (calendarPickerView != null) {
            calendarPickerView.clearFocus();

            int month = calendarPickerView.getMonth();
            int year = calendarPickerView.getYear();
            // Turns the picker's 0-based month back into 1 to 12.
            month += 1;

            // To add 0 to left if the value is single digit
            String strDate = String.format("%02d", calendarPickerView.getDayOfMonth()) + "." + String.format("%02d", month) + "." + String.format("%02d", year);
            // A year with more than two digits, like "2024", is read as written by
            // SimpleDateFormat. So 5 March 2024 becomes "05.03.2024", which parses to local
            // midnight of that day.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
            Date date = null;
            try {
                date = sdf.parse(strDate);
                data.update(0, String.valueOf(date.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        return data;
    }

    public void setData(ResultColumn resultColumn) {
        this.data = resultColumn;
    }
}
