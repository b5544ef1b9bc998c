/*
 * Edits a month-and-year filter whose value is stored as epoch milliseconds in the first value of
 * a ResultColumn. onCreateView seeds a DatePicker from that value and hides its day spinner.
 * getData writes the picked date back into the same column object.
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

import java.util.Date;
import java.util.GregorianCalendar;

import pelrevia.ResultColumn;

public class MonthSelectorFragment extends Fragment {
    DatePicker datePicker;
    ResultColumn data;
    View rootView;

    public MonthSelectorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_filter_month_picker, container, false);
            datePicker = rootView.findViewById(R.id.calendarView);
            if (data == null)
                return rootView;

            // The stored value must parse as a long; its day, month and year in the default time
            // zone seed the picker.
            Date d = new Date(Long.parseLong(data.getValues().get(0)));

            String dayOfTheWeek = (String) DateFormat.format("EEEE", d);
            String day = (String) DateFormat.format("dd", d);
            String monthString = (String) DateFormat.format("MMM", d);
            String monthNumber = (String) DateFormat.format("MM", d);
            String year = (String) DateFormat.format("yyyy", d);
            // DatePicker months count from zero, so a formatted month of "03" becomes 2.
            datePicker.init(Integer.parseInt(year), Integer.parseInt(monthNumber) - 1, Integer.parseInt(day), null);
            // hide the day spinner so only month and year can be picked
            datePicker.findViewById(getResources().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
        }
        return rootView;
    }

    public ResultColumn getData() {
        if (datePicker != null) {
            // Clearing focus makes the spinners commit any text typed into them before their
            // values are read.
            datePicker.clearFocus();
            // With the day spinner hidden, the day stays as seeded; the calendar stands at local
            // midnight of the picked date, and its milliseconds replace value 0.
            GregorianCalendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            Date date = calendar.getTime();
            data.update(0, String.valueOf(date.getTime()));
        }
        return data;
    }

    public void setData(ResultColumn data) {
        this.data = data;
    }
}
