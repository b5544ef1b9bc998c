/*
 * Shows one meeting's details, which arrive as a one-row ColumnWiseResultHashMap in the "data"
 * intent extra, and lets the user share or open the meeting link, edit, cancel, flag an attendee
 * or open an attendee's profile. onCreate binds the views and calls setDetails, which reads every
 * field through getData and rebuilds the attendee tiles with ListAdapter. Cancelling runs a stored
 * procedure on a background thread through SqlAPIServiceV2, and OnDBResult receives the reply. A
 * successful cancel, or an edit returning RESULT_OK, ends this screen with RESULT_OK. While
 * resumed, the instance is published in a static field of MeetingView_Main, through which
 * onUpdateFired can push a refreshed row.
 */
package meetings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import categories.Categories;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.ScoreView;

import flag.AddFlagDialog;

import helper_classes.HexLog;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import drabetia.UserInfo_Main_v3;

public class MeetingView_Information extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    /**
     * Single-row meeting record that every getData call reads. onUpdateFired replaces it, and
     * ListAdapter may rewrite its EmprsvpRemarks value in place.
     */
    ColumnWiseResultHashMap meetingDetails;
    TextView name, scheduledStartTime, duration, description, createdat, participants, location;
    ImageButton backbtn, sharebtn, meetbtn;
    ImageView categoryImage;
    LinearLayout listView;
    FloatingActionButton editbtn, deletebtn;
    TextView meetlink;
    CardView meetcard;

    CustomProgressDialog progressDialog;
    SqlAPIServiceV2 sqlService;
    /**
     * Request id passed to execSql and matched again in OnDBResult to recognise the cancel reply.
     */
    int REQUEST_CANCEL_MEETING = 0;
    public int REQUEST_EDIT_MEETING = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_view_infomation);
        // Every later getData call dereferences this map, so the launching screen must supply the
        // extra.
        meetingDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");

        name = findViewById(R.id.meetingname);
        scheduledStartTime = findViewById(R.id.scheduledstarttime);
        duration = findViewById(R.id.duration);
        description = findViewById(R.id.description);
        location = findViewById(R.id.location);
        participants = findViewById(R.id.participants);
        createdat = findViewById(R.id.createdat);
        backbtn = findViewById(R.id.backbtn);
        editbtn = findViewById(R.id.editbtn);
        categoryImage = findViewById(R.id.categoryimage);
        listView = findViewById(R.id.listview);
        deletebtn = findViewById(R.id.deletebtn);
        meetbtn = findViewById(R.id.meetbtn);
        sharebtn = findViewById(R.id.sharebtn);
        meetlink = findViewById(R.id.meetlink);
        meetcard = findViewById(R.id.meetcard);

        backbtn.setOnClickListener(view -> onBackPressed());
        progressDialog = new CustomProgressDialog(this);
        // The activity is passed as the Listener, so query results come back through OnDBResult.
        sqlService = new SqlAPIServiceV2(this, this);
        setDetails();
    }

    /**
     * Also called again from onUpdateFired, so it resets visibilities in both branches of each
     * check and clears the tile container before adding tiles.
     */
    public void setDetails() {
        editbtn.setOnClickListener(view -> onEditClick());
        deletebtn.setOnClickListener(view -> onCancelClick());
        // The card is hidden when the link is "-1" or the meeting-link feature flag is "0".
        // Otherwise only stage "0" or "1" shows it. For example, a valid link with GMeetEnabled
        // "1" and Stage "2" stays hidden. The share and open listeners are attached only in the
        // visible branch.
        if (getData("MeetLink").equalsIgnoreCase("-1") || getData("GMeetEnabled").equalsIgnoreCase("0")) {
            meetcard.setVisibility(View.GONE);
        } else {
            if (getData("Stage").equalsIgnoreCase("0") || getData("Stage").equalsIgnoreCase("1")) {
                meetcard.setVisibility(View.VISIBLE);
                meetlink.setText(getData("MeetLink"));
                sharebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, getData("MeetLink"));
                        intent.setType("text/plain");
                        startActivity(Intent.createChooser(intent, "Share to"));
                    }
                });
                meetbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = getData("MeetLink");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                });
            } else {
                meetcard.setVisibility(View.GONE);
            }
        }
        // Only the exact value "1", in any case, shows the button. Any other value, including an
        // empty one, hides it.
        if (getData("AllowEdit").equalsIgnoreCase("1")) {
            editbtn.setVisibility(View.VISIBLE);
        } else {
            editbtn.setVisibility(View.GONE);
        }
        if (getData("AllowDelete").equalsIgnoreCase("1")) {
            deletebtn.setVisibility(View.VISIBLE);
        } else {
            deletebtn.setVisibility(View.GONE);
        }
        name.setText(getData("Name"));
        if (getData("Description").length() == 0) {
            description.setText("No Description");
        } else {
            description.setText(getData("Description"));
        }
        location.setText(getData("Location"));
        participants.setText(getData("Attendees") + " Participants");
        // With the default locale, 2:05 PM on 7 March formats as "02:05 PM , 07 March", and
        // toUpperCase turns it into "02:05 PM , 07 MARCH".
        SimpleDateFormat sf = new SimpleDateFormat("hh:mm a , dd MMMM");
        String tempdate = sf.format(UserInformation.getDateFromDateTime(getData("ScheduledTime"))).toUpperCase();
        String createdat_ = sf.format(UserInformation.getDateFromDateTime(getData("CreatedTime"))).toUpperCase();
        scheduledStartTime.setText(tempdate);
        createdat.setText("Created by " + getData("CreatedByEmpName") + " on " + createdat_);
        // Duration must be an integer string. Integer.parseInt throws NumberFormatException
        // otherwise.
        duration.setText(UserInformation.getTatString(Integer.parseInt(getData("Duration")), false));

        // The constructor reads the comma-separated attendee columns from the current
        // meetingDetails, so a refreshed row gives fresh arrays.
        ListAdapter adapter = new ListAdapter();
        listView.removeAllViews();

        // The current user's tile is placed first
        for(int index = 0; index < adapter.getCount(); index++) {
            if (adapter.empIds[index].equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {

                listView.addView(adapter.getView(index, null, null), 0);
            } else {
                listView.addView(adapter.getView(index, null, null));
            }
        }
    }

    /**
     * Asks for confirmation first. On "Yes" it shows a non-cancelable progress dialog, which stays
     * up until OnDBResult cancels it.
     */
    public void onCancelClick() {
        final AlertDialog dialog = new CustomAlertDialog().getBuilder(this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Cancelling Meeting...");
                progressDialog.show();
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The procedure call is built from the logged-in user's id and this
                        // meeting's id.
                        String sql = SqlString.format("HRApp_Droid_Proc_User_Meeting_Cancel @UserID='%s' , @MeetingID='%s'",
                                UserInformation.getUserID(getApplicationContext()), getData("MeetingID"));
                        // The call runs on the new thread created above, keeping it off the UI
                        // thread. Its tag and label are both "Cancel".
                        sqlService.execSql(sql, REQUEST_CANCEL_MEETING, "Cancel", "Cancel");
                    }
                })).start();
            }
        }).setNegativeButton("No", null).create();
        dialog.setMessage("Are you sure you want to cancel this meeting?");
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful edit closes this screen with RESULT_OK instead of refreshing in place, so
        // the caller can reload. Any other result leaves the screen open.
        if (requestCode == REQUEST_EDIT_MEETING && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public void onEditClick() {
        Intent intent = new Intent(this, AddMeeting_Main.class);
        intent.putExtra("data", meetingDetails);
        startActivityForResult(intent, REQUEST_EDIT_MEETING);
    }

    /**
     * Always reads row 0, because the map holds a single meeting.
     */
    public String getData(String key) {
        return meetingDetails.getColumnValue(key, 0);
    }

    @Override
    protected void onPause() {
        HexLog.e("activity_icon", "on Pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("activity_icon", "on Resume");
        // Registered on every resume and cleared in onDestroy, so MeetingView_Main can reach the
        // live screen, for example to call onUpdateFired.
        MeetingView_Main.meetingView_information = this;
        super.onResume();
    }

    @Override
    protected void onStop() {
        HexLog.e("activity_icon", "on Stop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MeetingView_Main.meetingView_information = null;
        super.onDestroy();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap data, int requestId, SQLQueryResult info, String tag, String label) {
        // The progress dialog is dismissed for every reply, including errors and other request
        // ids. UI work is posted with runOnUiThread so views are touched only on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });
        // The success dialog appears only when the error code is 0 and the reply belongs to the
        // cancel request. A failed cancel just closes the progress dialog.
        if (info.getErrorCode().get() == 0 && requestId == REQUEST_CANCEL_MEETING) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog cannot be dismissed by back or outside taps, so "OK" is the only
                    // path out. That button ends the screen with RESULT_OK.
                    final AlertDialog dialog = new CustomAlertDialog().getBuilder(MeetingView_Information.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }).create();
                    // The server's "Message" text is rendered as HTML, so markup in it is shown
                    // formatted.
                    dialog.setMessage(Html.fromHtml(data.getMsg("Message")));
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Applies the pushed row only when its MeetingID matches the one shown, compared ignoring
     * case. setDetails touches views, so this must be called on the UI thread.
     */
    public void onUpdateFired(ColumnWiseResultHashMap data) {
        if(data.getColumnValue("MeetingID", 0).equalsIgnoreCase(getData("MeetingID"))) {
            meetingDetails = data;
            setDetails();
        }
    }

    @Override
    public void DBCheck(boolean dbAvailable) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> data, int requestId, SQLQueryResult info, String tag, String label) {

    }

    /**
     * Used here as a tile factory: setDetails calls only getCount and getView and adds the
     * returned views itself. Its arrays run in parallel by attendee position, and getCount follows
     * empNames, so every other array needs at least that many entries.
     */
    public class ListAdapter extends BaseAdapter {
        String[] empIds, empNames, scores, attendance, rsvpActions, rsvpRemarks, rsvpLogtime;

        public ListAdapter() {
            empIds = getData("EmpIDs").split(",");
            empNames = getData("EmpNames").split(",");
            scores = getData("Scores").split(",");
            attendance = getData("Presents").split(",");
            // RSVP fields are separated by the literal text "$#12$$". The dollar signs are escaped
            // because split takes a regular expression.
            rsvpActions = getData("EmprsvpActions").split("\\$#12\\$\\$");
            // A trailing separator would drop the last empty remark when splitting
            if (getData("EmprsvpRemarks").endsWith("$#12$$")) {
                // String.split drops trailing empty strings, so "ok$#12$$" would give only ["ok"],
                // leaving the last attendee without a remark. Appending a space gives ["ok", " "],
                // and getView's trim check treats " " as no remark. The stored value now ends in a
                // space, so later constructions do not append again.
                meetingDetails.getColumn("EmprsvpRemarks").update(0, getData("EmprsvpRemarks") + " ");
            }
            rsvpRemarks = getData("EmprsvpRemarks").split("\\$#12\\$\\$");
            rsvpLogtime = getData("EmprsvpLogtime").split("\\$#12\\$\\$");
        }

        @Override
        public int getCount() {
            return empNames.length;
        }

        @Override
        public Object getItem(int i) {
            // getItem and getItemId are never consulted by setDetails, so these placeholder
            // returns have no effect on the tiles.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A new tile is inflated on every call and the recycled view argument is ignored.
            // setDetails passes a null parent.
            View holder = LayoutInflater.from(MeetingView_Information.this).inflate(R.layout.meeting_attendees_list_tile, viewGroup, false);
            ImageView attendeeImage, hostImage, background;
            TextView attendeeName, attendeeUsername;
            ImageBadgeView flag;
            ScoreView scoreView;

            attendeeImage = holder.findViewById(R.id.attendeeImg);
            attendeeName = holder.findViewById(R.id.attendeeName);
            attendeeUsername = holder.findViewById(R.id.attendeeUsername);
            hostImage = holder.findViewById(R.id.hostImg);
            background = holder.findViewById(R.id.bg);
            flag = holder.findViewById(R.id.flag);
            scoreView = holder.findViewById(R.id.scoreview);

            SimpleDateFormat dt = new SimpleDateFormat("hh:mm a , dd MMMM");
            // Action "0" means pending and keeps the default text color. "1" is a yes, shown with
            // its timestamp in the ShiftOpen color. Any other value is treated as a no, shown in
            // ShiftClosed.
            if (rsvpActions[position].equalsIgnoreCase("0")) {
                attendeeUsername.setText("RSVP Pending");
            } else if (rsvpActions[position].equalsIgnoreCase("1")) {
                attendeeUsername.setText("RSVP'd Yes at " + dt.format(UserInformation.getDateFromDateTime(rsvpLogtime[position])));
                attendeeUsername.setTextColor(getResources().getColor(R.color.ShiftOpen));
            } else {
                attendeeUsername.setTextColor(getResources().getColor(R.color.ShiftClosed));
                attendeeUsername.setText("RSVP'd No at " + dt.format(UserInformation.getDateFromDateTime(rsvpLogtime[position])));
            }
            // A remark of "-1" or only whitespace is skipped. Any other remark is added on a new
            // line under the RSVP status.
            if (!rsvpRemarks[position].equalsIgnoreCase("-1") && rsvpRemarks[position].trim().length() != 0) {
                attendeeUsername.setText(attendeeUsername.getText() + "\n" + rsvpRemarks[position]);
            }
            // Only other attendees get a flag button. Tapping it builds a one-row record with the
            // employee, ActivityType "2" and this meeting's id, and opens AddFlagDialog.
            if (!empIds[position].equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {
                flag.setVisibility(View.VISIBLE);
                flag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ColumnWiseResultHashMap data = new ColumnWiseResultHashMap();
                        data.addResultColumn("EmpID").addResultColumn("EmpName").addResultColumn("ActivityType").addResultColumn("ActivityID");
                        data.getColumn("EmpID").addValueToArray(empIds[position]);
                        data.getColumn("EmpName").addValueToArray(empNames[position]);
                        data.getColumn("ActivityType").addValueToArray("2");
                        data.getColumn("ActivityID").addValueToArray(getData("MeetingID"));

                        Intent intent = new Intent(MeetingView_Information.this, AddFlagDialog.class);
                        intent.putExtra("data", data);
                        startActivity(intent);
                    }
                });
            } else {
                flag.setVisibility(View.INVISIBLE);
                flag.setOnClickListener(null);
            }
            // Presents "1" marks the attendee as present by showing the background image.
            if (attendance[position].equalsIgnoreCase("1")) {
                background.setVisibility(View.VISIBLE);
            } else {
                background.setVisibility(View.INVISIBLE);
            }
            // Runs after the per-attendee visibility above, so a meeting without AllowRedFlag "1"
            // hides every flag, even for other attendees.
            if(!getData("AllowRedFlag").equalsIgnoreCase("1")) {
                flag.setVisibility(View.GONE);
            }
            UserInformation.setEmpPhotoToHolder(MeetingView_Information.this, empIds[position], attendeeImage, 100);

            if (empIds[position].equalsIgnoreCase(getData("HostEmpID"))) {
                hostImage.setVisibility(View.VISIBLE);
            } else {
                hostImage.setVisibility(View.GONE);
            }
            if (empIds[position].equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {
                attendeeName.setText("You");
            } else {
                attendeeName.setText(empNames[position]);
            }
            // Scores must parse as floats. Float.parseFloat throws NumberFormatException
            // otherwise.
            scoreView.setScore(Float.parseFloat(scores[position]), 500);

            // Sets the activity-level category image, not a tile view, so it runs once per tile
            // with the same result.
            Categories.setCategoryImgToHolderFromID(MeetingView_Information.this, getData("CategoryID"), categoryImage, true);
            // Tapping a tile opens the attendee's profile, passing a one-column record that holds
            // only EmpID.
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ColumnWiseResultHashMap data = new ColumnWiseResultHashMap();
                    data.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(empIds[position]));
                    Intent intent = new Intent(MeetingView_Information.this, UserInfo_Main_v3.class);
                    intent.putExtra("data", data);
                    startActivity(intent);
                }
            });
            return holder;
        }
    }
}
