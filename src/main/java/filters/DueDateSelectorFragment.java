/*
 * Shows a three-way due-date filter choice (any, overdue, or due within a typed number of days)
 * and keeps the first value of the supplied ResultColumn in step with it. setData must be called
 * before the view is created. onCreateView then reflects that value into the checkboxes and wires
 * listeners that make them behave like radio buttons. getData folds the latest typed day count
 * back into the same column object before returning it.
 */
package filters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.valtavel.hr.R;

import pelrevia.ResultColumn;

import tickets.AddTicket_MainV3;

public class DueDateSelectorFragment extends Fragment {
    CheckBox duein;
    CheckBox overdue;
    CheckBox any;
    EditText duedays;
    /**
     * Column shared with the caller by reference; value 0 is "-1" for any, "-2" for overdue, and
     * otherwise a day count.
     */
    ResultColumn data;
    View rootView;

    public DueDateSelectorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused, so re-attaching the fragment keeps the user's current
        // choice and does not stack a second set of listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_filter_due_date, container, false);
            duein = rootView.findViewById(R.id.dueincheckbox);
            overdue = rootView.findViewById(R.id.overduecheckbox);
            any = rootView.findViewById(R.id.anycheckbox);
            duedays = rootView.findViewById(R.id.duedays);
            // Without data the checkboxes stay unwired and nothing is preselected.
            if (data == null)
                return rootView;


            // These resets run before any listener is attached, so they cause no writes to the
            // column.
            duein.setChecked(false);
            overdue.setChecked(false);
            any.setChecked(false);

            duedays.setText("");
            duedays.setEnabled(false);
            if (data.getValues().get(0).equalsIgnoreCase("-1")) {
                // ANY
                any.setChecked(true);
            } else if (data.getValues().get(0).equalsIgnoreCase("-2")) {
                //  OVER DUE
                overdue.setChecked(true);
            } else {
                // Any other stored value, such as "7", is treated as a day count and shown for
                // editing.
                duedays.setText(data.getValues().get(0));
                duein.setChecked(true);
                duedays.setEnabled(true);
            }

            duein.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking "due in" stores the current text as the value, substituting "0"
                    // when it is empty, then unchecks the other two boxes; their listeners' else
                    // branches see a value that is neither "-1" nor "-2" and do nothing.
                    if (isChecked) {
                        String days = duedays.getText().toString();
                        duedays.setEnabled(true);
                        if (days.length() == 0) {
                            days = "0";
                            duedays.setText("0");
                        }
                        AddTicket_MainV3.openKeyboard(duedays, getActivity());
                        data.getValues().set(0, days);
                        duein.setChecked(true);
                        any.setChecked(false);
                        overdue.setChecked(false);
                    } else {
                        // An uncheck caused by choosing any or overdue arrives after the value is
                        // already "-1" or "-2", so it is allowed; a direct tap on the checked box
                        // is reverted, so one option always stays selected.
                        if (data.getValues().get(0).equalsIgnoreCase("-2") ||
                                data.getValues().get(0).equalsIgnoreCase("-1"))
                            return;
                        duein.setChecked(true);
                    }
                }
            });

            overdue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The value is written before the other boxes are unchecked so that the
                        // "due in" listener already sees "-2" and accepts its own uncheck.
                        data.getValues().set(0, "-2");
                        duein.setChecked(false);
                        any.setChecked(false);
                        duedays.setEnabled(false);

                    } else {
                        if (data.getValues().get(0).equalsIgnoreCase("-2"))
                            overdue.setChecked(true);
                    }
                }
            });

            any.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        data.getValues().set(0, "-1");
                        duein.setChecked(false);
                        overdue.setChecked(false);
                        duedays.setEnabled(false);

                    } else {
                        if (data.getValues().get(0).equalsIgnoreCase("-1"))
                            any.setChecked(true);
                    }
                }
            });
        }
        return rootView;
    }

    public ResultColumn getData() {
        // Only the day-count mode reads the text field here, because typing is not observed by any
        // listener; "" is stored as "0" and "14" as "14". Before the view exists the column is
        // returned exactly as it was passed in.
        if (duein != null && duein.isChecked()) {
            String value = duedays.getText().toString();
            if (value.length() == 0) value = "0";
            data.getValues().set(0, value);
        }
        return data;
    }

    public void setData(ResultColumn data) {
        this.data = data;
    }
}
