/*
 * Lets the user choose the meeting host from the attendees picked on the earlier page. Each time
 * the view is created, populateList reads the checked rows of AddMeeting_Main's attendeesList on a
 * worker thread. It builds a three-column table with the signed-in user moved to the top, then
 * sets a fresh AttendeesListAdapter on the UI thread. hostUserID is shared by that thread, the
 * adapter's rows and validateData: it starts at "-1", becomes the user's ID when the user is an
 * attendee, and changes to whichever row is tapped.
 */
package meetings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.Map;
import java.util.TreeMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

public class AddMeeting_Screen_4 extends Fragment {
    View Fragview;
    AddMeeting_Main addMeeting_main;
    RecyclerView recyclerView;
    AttendeesListAdapter attendeesListAdapter;
    /**
     * "-1" means no host is chosen, and validateData rejects that value.
     */
    String hostUserID = "-1";
    /**
     * Holds the unique selected EmpIDs joined by commas, in sorted order, and is rebuilt by each
     * populateList run.
     */
    String empIDs = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The view and layout manager are made once, but the list is rebuilt on every onCreateView
        // so it reflects attendee changes made on the earlier page.
        if (Fragview ==null) {
            addMeeting_main = (AddMeeting_Main) getActivity();

            Fragview = inflater.inflate(R.layout.add_meeting_screen_4, parent, false);
            recyclerView = Fragview.findViewById(R.id.recycler);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
        }
        populateList();
        return Fragview;
    }

    public boolean validateData()
    {
        boolean ok = true;
        if(hostUserID.equalsIgnoreCase("-1"))
        {
            Toast.makeText(getActivity(),"No Host selected!", Toast.LENGTH_SHORT).show();
            ok = false;
        }

        return ok;
    }

    public void populateList()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // All three columns are created up front so the getColumn calls below find them.
                final ColumnWiseResultHashMap data = new ColumnWiseResultHashMap();
                data.addResultColumn(new ResultColumn().setColumnID("EmpID"));
                data.addResultColumn(new ResultColumn().setColumnID("Name"));
                data.addResultColumn(new ResultColumn().setColumnID("UserName"));

                Context ctx = getActivity();
                // The fragment may already be detached when the thread runs, so the run stops if
                // there is no activity.
                if (ctx == null)
                {
                    return;
                }
                String currentempID = UserInformation.getUserID(ctx);
                // Each run resets the host. The signed-in user becomes the host again only if
                // still checked; otherwise no host is set and validateData fails until a row is
                // tapped.
                hostUserID = "-1";

                // The TreeMap sorts its keys as strings and drops duplicates. For example, checked
                // IDs 12, 7, 12 give "12,7", because "12" sorts before "7".
                Map map = new TreeMap();

                for (int i = 0; i < addMeeting_main.attendeesList.getRowCount(); i++)
                {
                    if (addMeeting_main.attendeesList.getColumnValue("Checked",i).equalsIgnoreCase("1"))
                    {
                        String empID = addMeeting_main.attendeesList.getColumnValue("EmpID",i);
                        // The signed-in user is inserted at index 0 so they appear first and start
                        // as host; everyone else is appended in list order.
                        if (empID.equalsIgnoreCase(currentempID))
                        {
                            hostUserID = currentempID;
                            // All three columns get the same index-0 insert so each row's values
                            // stay aligned across columns.
                            data.getColumn("EmpID").getValues().add(0,empID); //add current emp id
                            data.getColumn("Name").getValues().add(0,addMeeting_main.attendeesList.getColumnValue("FirstName",i) + " " + addMeeting_main.attendeesList.getColumnValue("LastName",i));
                            data.getColumn("UserName").getValues().add(0,addMeeting_main.attendeesList.getColumnValue("Username",i));
                        }
                        else {
                            data.getColumn("EmpID").addValueToArray(empID);
                            data.getColumn("Name").addValueToArray(addMeeting_main.attendeesList.getColumnValue("FirstName", i) + " " + addMeeting_main.attendeesList.getColumnValue("LastName", i));
                            data.getColumn("UserName").addValueToArray(addMeeting_main.attendeesList.getColumnValue("Username", i));
                        }

                        map.put(empID,empID); //keep unique
                    }
                }

                empIDs = "";
                for (Object obj :
                        map.values()) {
                    if (empIDs.length() != 0)
                    {
                        empIDs += ",";
                    }

                    empIDs += obj.toString();
                }

                // The activity is checked again because it can go away while the loop runs.
                FragmentActivity activity = getActivity();
                if (activity == null)
                {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new adapter replaces the old one on each run instead of updating it.
                        attendeesListAdapter = new AttendeesListAdapter(data);
                        recyclerView.setAdapter(attendeesListAdapter);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows one tile per row of the table built by populateList. It reads and writes the outer
     * hostUserID, so the host mark follows taps.
     */
    public class AttendeesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        ColumnWiseResultHashMap columnWiseResultHashMap;
        public AttendeesListAdapter(ColumnWiseResultHashMap data)
        {
            columnWiseResultHashMap = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.meeting_attendees_list_tile,viewGroup,false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ((ItemViewHolder)viewHolder).populate(position);
        }

        @Override
        public int getItemCount() {
            return columnWiseResultHashMap.getRowCount();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder
        {
            ImageView attendeeImg;
            TextView attendeeName, attendeeUsername;
            ImageView hostImg;
            int position;

            public ItemViewHolder(View view)
            {
                super(view);
                attendeeImg = view.findViewById(R.id.attendeeImg);
                attendeeName = view.findViewById(R.id.attendeeName);
                attendeeUsername = view.findViewById(R.id.attendeeUsername);
                hostImg = view.findViewById(R.id.hostImg);

                // The shared tile layout has flag and score views that this list hides.
                view.findViewById(R.id.flag).setVisibility(View.GONE);
                view.findViewById(R.id.scoreview).setVisibility(View.GONE);
            }

            public void populate(int position)
            {
                // The bound position is stored so getData reads this row's values.
                this.position = position;

                attendeeName.setText(getData("Name"));
                attendeeUsername.setText(getData("Username"));
                attendeeUsername.setVisibility(View.GONE);

                UserInformation.setEmpPhotoToHolder(getActivity(),getData("EmpID"),attendeeImg,100);

                // The host icon appears only on the row whose EmpID equals hostUserID, compared
                // ignoring case.
                if (hostUserID.equalsIgnoreCase(getData("EmpID")))
                {
                    hostImg.setVisibility(View.VISIBLE);
                }
                else {
                    hostImg.setVisibility(View.GONE);
                }

                itemView .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a row makes that attendee the host. notifyDataSetChanged
                            // rebinds every row so the icon moves off the previous host.
                            hostUserID = getData("EmpID");
                            notifyDataSetChanged();
                        }
                    });
            }

            public String getData(String column)
            {
                // Returns the value in the named column for the row this holder is bound to.
                return columnWiseResultHashMap.getColumnValue(column,position);
            }
        }
    }

    public void openKeyboard(View view)
    {
        // The view is focused first, because the input method shows for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
    }
}
