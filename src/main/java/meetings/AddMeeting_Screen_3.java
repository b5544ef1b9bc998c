/*
 * Lets the user pick meeting attendees and shows a summary of who is picked. The fragment builds
 * its view once and reuses it. Tapping the attendee field or its value opens EmployeeSelector with
 * the shared attendeesList held by AddMeeting_Main, and onActivityResult replaces that shared list
 * with the picker's result. updateAttendeesList then reads the rows whose Checked value is "1" on
 * a worker thread and posts the names and count back to the UI thread. validateData lets the
 * hosting flow stop when no row is checked.
 */
package meetings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.io.Serializable;

import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;

public class AddMeeting_Screen_3 extends Fragment {
    View Fragview;
    AddMeeting_Main addMeeting_main;
    /**
     * The request code comes from UserInformation.getUniqueID so onActivityResult can tell this
     * picker's result apart from other requests. It is fixed once per fragment instance.
     */
    int REQUEST_ATTENDEES = UserInformation.getUniqueID();
    HRTextView attendeesTxt;
    TextView participants;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Fragview is kept between calls, so returning to this page reuses the inflated view and
        // its listeners. The summary is refreshed only when the view is first built.
        if (Fragview == null) {
            // The hosting activity must be AddMeeting_Main; the cast throws otherwise.
            addMeeting_main = (AddMeeting_Main)getActivity();

            Fragview = inflater.inflate(R.layout.add_meeting_screen_3,parent,false);
            attendeesTxt  = Fragview.findViewById(R.id.attendeesTxt);
            participants = Fragview.findViewById(R.id.participants);
            // Shows zero until the background summary finishes.
            participants.setText("0");

            // The value text is made non-focusable so tapping it opens the picker instead of
            // starting text entry.
            attendeesTxt.valuetxt.setFocusable(false);
            attendeesTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEmpPicker();
                }
            });
            attendeesTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEmpPicker();
                }
            });

            // Fills the summary from whatever attendeesList already holds when the page is first
            // shown.
            updateAttendeesList();
        }
        return Fragview;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);

        if (requestCode == REQUEST_ATTENDEES)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The picker sends its edited list back under the same "data" key that
                // openEmpPicker used to send it.
                Serializable result = data.getSerializableExtra("data");

                // Storing the list on the activity lets later pages, such as AddMeeting_Screen_4,
                // read the new selection.
                addMeeting_main.attendeesList = (ColumnWiseResultHashMap)result;

                updateAttendeesList();
            }
        }
    }

    public void updateAttendeesList()
    {
        // The summary is built off the UI thread, and the widgets are touched only inside
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String output = "";
                String empIDs = "";
                int count = 0;
                boolean userIncluded = false;

                for (int i = 0; i < addMeeting_main.attendeesList.getRowCount(); i++)
                {
                    // A row counts as selected only when its Checked value equals "1", compared
                    // ignoring case.
                    if (addMeeting_main.attendeesList.getColumnValue("Checked",i).equalsIgnoreCase("1"))
                    {
                        empIDs += (empIDs.length() == 0 ? "" : ",")+ addMeeting_main.attendeesList.getColumnValue("EmpID",i);

                        // The signed-in user's row is not named in the list; it only sets a flag
                        // so the text leads with "You". The user is still added to the count.
                        if (addMeeting_main.attendeesList.getColumnValue("EmpID",i).equalsIgnoreCase(UserInformation.getUserID(addMeeting_main)))
                        {
                            userIncluded = true;
                        }
                        else {
                            output += (output.length() == 0 ? "" : ", ") +
                                    addMeeting_main.attendeesList.getColumnValue("FirstName", i) + " " +
                                    addMeeting_main.attendeesList.getColumnValue("LastName", i);
                        }

                        count += 1;
                    }
                }

                if (userIncluded)
                {
                    // With the user plus Ann Lee and Raj Das checked, the text is "You, Ann Lee,
                    // Raj Das" and the count is 3. With the user alone checked, the text is "You".
                    output = "You" + (output.length() > 0 ? ", " : "") + output;
                }

                {
                    // The values are copied into final locals so the UI runnable can capture them.
                    final String finalOutput1 = output;
                    final int finalCount = count;
                    addMeeting_main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            attendeesTxt.setText(finalOutput1);
                            participants.setText(""+ finalCount);
                        }
                    });
                }
            }
        }).start();
    }

    public void openEmpPicker()
    {
        Intent intent = new Intent(getActivity(), EmployeeSelector.class);
        // Passes the current list so the picker opens with the existing checks already set.
        intent.putExtra("data",addMeeting_main.attendeesList);
        intent.putExtra("Title","Select attendees");

        // Starting the picker from the fragment routes the result to this fragment's
        // onActivityResult.
        startActivityForResult(intent,REQUEST_ATTENDEES);
    }

    public void openKeyboard(View view)
    {
        // The view is focused first, because the input method shows for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returns true at the first checked row. With no rows, or none checked, it shows a toast and
     * returns false.
     */
    public boolean validateData()
    {
        boolean ok = false;
        for (int i = 0; i < addMeeting_main.attendeesList.getRowCount(); i++)
        {
            if(addMeeting_main.attendeesList.getColumnValue("Checked",i).equalsIgnoreCase("1"))
            {
                return true;
            }
        }
        Toast.makeText(getActivity(),"No attendees selected", Toast.LENGTH_SHORT).show();
        return ok;
    }

    public void OnDBResult(ColumnWiseResultHashMap result, int responseCode, SQLQueryResult status, final String ID, String message) {
    }

}
