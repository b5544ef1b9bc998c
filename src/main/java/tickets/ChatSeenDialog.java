/*
 * Lists everyone involved in a ticket chat except the current user, with their roles and whether a
 * given message reached them or was seen by them. The ticket row arrives as the "data" extra and
 * the message ID as "MsgRecID". setData gathers the allocated person, opener, checker and
 * observers into one ID-to-name map, then inflates one row per entry straight into a LinearLayout
 * through SeenListAdapter. Each row's status compares the message ID with the last seen and last
 * read message IDs stored for that employee.
 */
package tickets;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.HashMap;

import pelrevia.ColumnWiseResultHashMap;

public class ChatSeenDialog extends AppCompatActivity {
    Context context;
    String msgRecID;

    String allocatedToEmpID;
    String openedByEmpID;
    String checkedByEmpID;

    String allocatedToEmpName;
    String openedByEmpName;
    String checkedByEmpName;

    ColumnWiseResultHashMap details;

    HashMap<String, String> allEmpIds;

    SeenListAdapter listAdapter;
    LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removing the title must be requested before setContentView, or the window rejects it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_chat_seen_dialog_v2);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        context = ChatSeenDialog.this;
        msgRecID = getIntent().getStringExtra("MsgRecID");
        details = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");

        // These IDs feed the role labels built in getView.
        allocatedToEmpID = details.getColumnValue("AllocatedToEmpID", 0);
        openedByEmpID = details.getColumnValue("OpenedByEmpID", 0);
        checkedByEmpID = details.getColumnValue("CheckedByEmpID", 0);

        allocatedToEmpName = details.getColumnValue("AllocatedToEmpName", 0);
        openedByEmpName = details.getColumnValue("OpenedByEmpName", 0);
        checkedByEmpName = details.getColumnValue("CheckedByEmpName", 0);

        list = findViewById(R.id.list);

        setData();


    }


    public void setData() {
        allEmpIds = new HashMap<>();


        String empIDAllocatedTo = details.getColumnValue("AllocatedToEmpID", 0);
        String empIDOpenBy = details.getColumnValue("OpenedByEmpID", 0);
        String empIDCheckedBy = details.getColumnValue("CheckedByEmpID", 0);

        String empNameAllocatedTo = details.getColumnValue("AllocatedToEmpName", 0);
        String empNameOpenBy = details.getColumnValue("OpenedByEmpName", 0);
        String empNameCheckedBy = details.getColumnValue("CheckedByEmpName", 0);

        addToAllEmpIDs(empIDAllocatedTo, empNameAllocatedTo);

        addToAllEmpIDs(empIDOpenBy, empNameOpenBy);

        addToAllEmpIDs(empIDCheckedBy, empNameCheckedBy);


        // Observers are read only when the column is non-null, not -1 and not empty; IDs and names
        // are parallel comma lists matched by index, so the names list needs at least as many
        // entries as the IDs.
        if (details.getColumnValue("ObserverEmpIds", 0) != null&& !details.getColumnValue("ObserverEmpIds", 0).equalsIgnoreCase("-1") && !details.getColumnValue("ObserverEmpIds", 0).equalsIgnoreCase("")) {

            String[] observerIDs = details.getColumnValue("ObserverEmpIds", 0).split(",");
            String[] observerNames = details.getColumnValue("ObserverEmpNames", 0).split(",");

            for (int i = 0; i < observerIDs.length; i++) {
                addToAllEmpIDs(observerIDs[i], observerNames[i]);

            }

        }


        // The current user is removed after all adds, so they are never listed even if they hold a
        // role.
        allEmpIds.remove(UserInformation.getUserID(getApplicationContext()));

        SeenListAdapter adapter = new SeenListAdapter(allEmpIds, msgRecID);

        // Rows go into a plain LinearLayout, so every row is built up front; removeAllViews keeps
        // a second setData call from duplicating them.
        list.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            list.addView(adapter.getView(i, null, null));

        }

    }


    /**
     * The first name stored for an ID wins: an employee who is both opener and observer keeps the
     * name from the earlier add, so the call order in setData decides.
     */
    public void addToAllEmpIDs(String empID, String empName) {
        if (allEmpIds.get(empID) != null) {
            return;
        }
        allEmpIds.put(empID, empName);

    }

    /**
     * All three IDs are compared as integers, and non-numeric text throws NumberFormatException.
     * With message 120, last seen 118 and last read 125: 120 > 118 but 120 <= 125, so the text is
     * Delivered. A missing entry arrives as -1, below any non-negative ID.
     */
    public void setSeenStatus(TextView textView, String msgRecID, String lastMsgSeen, String lastMsgRead) {

        if (Integer.parseInt(msgRecID) <= Integer.parseInt(lastMsgSeen)) {
            textView.setText("Seen");
            textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        } else if (Integer.parseInt(msgRecID) <= Integer.parseInt(lastMsgRead)) {
            textView.setText("Delivered");
            textView.setTextColor(context.getResources().getColor(R.color.black));

        } else {
            textView.setText("Not Delivered");
            textView.setTextColor(context.getResources().getColor(R.color.gray));

        }
    }

    /**
     * Adapter over the ID-to-name map; setData uses only getCount and getView.
     */
    public class SeenListAdapter extends BaseAdapter {


        HashMap<String, String> allEmpIds = new HashMap<>();
        String msgRecID;

        public SeenListAdapter(HashMap<String, String> allEmpIds, String msgRecID) {

            this.allEmpIds = allEmpIds;
            this.msgRecID = msgRecID;
        }

        @Override
        public int getCount() {
            return allEmpIds.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from((Activity) context);
            // A fresh view is inflated on every call; the passed view is not reused.
            view = inflater.inflate(R.layout.ticket_chat_seen_dialog_tile, viewGroup, false);

            TextView empName =  view.findViewById(R.id.empname);
            TextView seenStatus =  view.findViewById(R.id.status);
            TextView empDesignation =  view.findViewById(R.id.empdesig);
            ImageView empImg =  view.findViewById(R.id.empimg);

            // Positions follow the HashMap's key order, which is unspecified but unchanged while
            // the map is not modified, so the index lookup stays consistent within one setData
            // pass.
            String empID = allEmpIds.keySet().toArray(new String[allEmpIds.size()])[i];

            empName.setText(allEmpIds.get(empID));

            UserInformation.setEmpPhotoToHolder(context, empID, empImg, -1);

            String designation = "";

            // Roles accumulate with commas: an employee who opened the ticket and was allocated to
            // it shows Opener,Allocated Person, and no role at all means Observer.
            if (empID.equalsIgnoreCase(openedByEmpID)) {
                designation += "Opener";

            }
            if (empID.equalsIgnoreCase(allocatedToEmpID)) {
                if (designation.length() != 0) {
                    designation += ",";
                }
                designation += "Allocated Person";
            }
            if (empID.equalsIgnoreCase(checkedByEmpID)) {
                if (designation.length() != 0) {
                    designation += ",";
                }
                designation += "Checker";

            }
            designation = designation.length() == 0 ? "Observer" : designation;

            empDesignation.setText(designation);

            // LSDetailIds and LSEmpIds are parallel comma lists; the entry at index x is the last
            // message seen by employee x. The first match is used, and -1 stays when the employee
            // has none.
            String lastSeenIds = details.getColumnValue("LSDetailIds", 0);
            String[] lastSeenIDArray = lastSeenIds.split(",");
            String[] lastSeenEmpArray = details.getColumnValue("LSEmpIds", 0).split(",");
            String lastSeenMsgID = "-1";
            for (int x = 0; x < lastSeenIDArray.length; x++) {

                if (lastSeenEmpArray[x].equalsIgnoreCase(empID)) {
                    lastSeenMsgID = lastSeenIDArray[x];
                    break;
                }

            }



            // Same lookup for the last read message, using LRDetailIds and LREmpIds.
            String lastReadIds = details.getColumnValue("LRDetailIds", 0);
            String[] lastReadIDArray = lastReadIds.split(",");
            String[] lastReadEmpArray = details.getColumnValue("LREmpIds", 0).split(",");

            String lastReadMsgID = "-1";
            for (int x = 0; x < lastReadIDArray.length; x++) {

                if (lastReadEmpArray[x].equalsIgnoreCase(empID)) {
                    lastReadMsgID = lastReadIDArray[x];
                    break;
                }

            }

            setSeenStatus(seenStatus, msgRecID, lastSeenMsgID, lastReadMsgID);

            return view;
        }
    }
}
