/*
 * Shows one meeting. It takes a meeting ID from the launching intent and loads the meeting's
 * details, action history and attachments through SqlAPIServiceV2, then redraws the screen from a
 * single-row details map in setDetails. User actions (start, end, join by QR, leave, RSVP, minutes
 * of meeting, attachment add and delete) are sent as stored-procedure queries on worker threads.
 * Their results come back through OnDBResult or onMultipleDBResult, which merge the returned
 * columns into details and redraw on the UI thread. Pushed updates arrive through onUpdateFired
 * while this screen is registered with NotificationService between onResume and onPause. Closing
 * the minutes drawer saves changed minutes together with the current attachment ID list.
 */
package meetings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import attachment.AttachmentManager;

import categories.Categories;

import com.google.android.material.navigation.NavigationView;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.HRTextView;
import custom_widgets.ImagePickerV3;
import custom_widgets.QRCode_Display_Dialog;
import custom_widgets.QrScanActivity;

import helper_classes.HexLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import notification.NotificationService;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketAttachment;

/**
 * Both listener interfaces send query results and attachment download outcomes back to this
 * activity. UI work in those callbacks is posted with runOnUiThread so it runs on the main thread,
 * whichever thread delivers the result.
 */
public class MeetingView_Main extends AppCompatActivity implements

        SqlAPIServiceV2.Listener,
        AttachmentManager.Listener
{

    ConstraintLayout status;
    SwipeRefreshLayout refresh;
    ImageButton backbtn, retrybtn,meetbtn;
    ProgressBar progress;
    TextView description, tat, actionBtn;
    CardView rsvpView;
    TextView rsvpYes, rsvpNo;
    CardView actionBg;
    ImageView categoryimg;
    /**
     * Single-row column map for the meeting, and getData reads row 0 of it. It starts as the
     * intent's "data" extra or as a map holding only MeetingID. It gains or overwrites columns as
     * the info load, pushed updates and action results arrive.
     */
    ColumnWiseResultHashMap details;

    /**
     * These request codes route results in onActivityResult, OnDBResult and onMultipleDBResult.
     * Each branch compares by equality in a fixed order, so if a code from
     * UserInformation.getUniqueID() equalled one of these fixed values, whichever branch tests it
     * first would handle it.
     */
    int REQUEST_TICKET_INFO = 0;
    int REQUEST_ACTION_DIALOG = 1;
    int REQUEST_START_MEETING = 2;
    int REQUEST_END_MEETING = 3;
    int REQUEST_JOIN_MEETING = 4;
    int REQUEST_ADD_MOM = 5;
    int REQUEST_LEAVE_MEETING = 6;
    int REQUEST_MEETING_INFORMATION_SCREEN = 7;
    int REQUEST_RESCHEDULE = UserInformation.getUniqueID();
    RecyclerView recyclerView;
    MeetingChatListAdapterV2 meetingChatListAdapter;
    SqlAPIServiceV2 sqlService;
    boolean sqlServiceBound = false;
    /**
     * Action history returned with the meeting info, handed to a new MeetingChatListAdapterV2 each
     * time the info loads.
     */
    ColumnWiseResultHashMap meetingactions;
    NavigationView nv;
    DrawerLayout drawer;

    TextView attendance, totalattendance;
    ConstraintLayout attendanceLayout;

    EditText momet;
    ImageButton momBtn;
    ProgressBar momProgress;
    ConstraintLayout openMomBtn;
    /**
     * Becomes true once the info query succeeds. Until then, tapping the information row only
     * shows a toast, since details would still hold little beyond MeetingID.
     */
    boolean informationLoaded = false;
    /**
     * Static reference to the information screen, notified from onUpdateFired. It can be null, and
     * the call there sits in a try that ignores any failure.
     */
    static MeetingView_Information meetingView_information;

    /**
     * True while the host is editing the minutes. While it is set, setDetails does not overwrite
     * the text being typed, and both the drawer-close handler and the MOM button submit instead of
     * starting an edit.
     */
    boolean editingMOM = false;
    int REQUEST_RSVP_SUBMIT = UserInformation.getUniqueID();
    /**
     * Attachment rows with AttachmentID, Extension and Filename columns, taken from the info load.
     * Rows are appended locally after an upload and removed locally on delete, and their order is
     * the grid order after the host's add tile.
     */
    ColumnWiseResultHashMap attachmets;
    GridView gridView;
    GridAdapter gridAdapter;
    int REQUEST_SUBMIT_ATTACHMENT = UserInformation.getUniqueID();
    CustomProgressDialog progressDialog;
    /**
     * True between onResume and onPause or onStop. showNotification reads it to suppress
     * notifications for the meeting already on screen.
     */
    boolean screenOpen = true;
    ImageButton qrcodebtn;
    LinearLayout information;
    AttachmentManager attachmentManager;
    int REQUEST_DELETE_ATTACHMENT = UserInformation.getUniqueID();
    /**
     * Holds the storage-permission dialog, so a repeated request dismisses the old dialog before
     * showing a new one.
     */
    AlertDialog alertDialog;
    int REQUEST_DOCUMENT = UserInformation.getUniqueID();
    int REQUEST_IMAGE = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meeting_view_main_v2);

        Window window = getWindow();

        // When opened from a notification, these flags let the screen show over the keyguard and
        // turn the display on. onBackPressed checks the same action.
        if(getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("FromNotification")) {

            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        }

        window.setStatusBarColor(ContextCompat.getColor(MeetingView_Main.this,R.color.colorPrimary));

        // Passing this as listener routes download outcomes to onAttachmentDownloaded and
        // onAttachmentDownloadError.
        attachmentManager = new AttachmentManager(this,this) ;
        // One non-cancelable progress dialog is shared by actions, RSVP, uploads and downloads,
        // and the result callbacks dismiss it.
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setCancelable(false);
        gridAdapter = new GridAdapter();
        gridView = findViewById(R.id.grid);
        rsvpView = findViewById(R.id.rsvpView);
        rsvpView.setVisibility(View.GONE);

        gridView.setAdapter(gridAdapter);

        // The caller can pass a full details map. Otherwise the ID comes from the "ID" extra, then
        // from the "id" query parameter of the intent URI. With none of these the screen closes at
        // once.
        details = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");

        // A "data" map whose MeetingID is "-1" is treated as absent and rebuilt from the other
        // sources.
        if(details == null || details.getColumnValue("MeetingID",0).equalsIgnoreCase("-1")) {
            if(getIntent().getStringExtra("ID") != null) {
                details = new ColumnWiseResultHashMap();
                details.addResultColumn(new ResultColumn().setColumnID("MeetingID").addValueToArray(getIntent().getStringExtra("ID")));
            }
            else {
                Uri data = getIntent().getData();
                if(data == null) {
                    Toast.makeText(getApplicationContext(),"No Ticket ID",Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                details = new ColumnWiseResultHashMap();
                // Only MeetingID is known at this point, so getData returns "-1" for every other
                // column until the info query fills them.
                details.addResultColumn(new ResultColumn().setColumnID("MeetingID").addValueToArray(data.getQueryParameter("id")));
            }
        }

        // The result is set to OK up front, so the caller sees RESULT_OK however this screen
        // closes.
        setResult(Activity.RESULT_OK,new Intent());


        // Results of queries sent through this service come back to this activity as its listener.
        sqlService = new SqlAPIServiceV2(this, this);

        progress = findViewById(R.id.progress);
        description = findViewById(R.id.description);
        tat = findViewById(R.id.tat);
        categoryimg = findViewById(R.id.categoryimage);
        recyclerView = findViewById(R.id.recycler);
        backbtn = findViewById(R.id.backbtn);
        status = findViewById(R.id.status);
        refresh = findViewById(R.id.refresh);
        actionBg = findViewById(R.id.actionBg);
        actionBtn = findViewById(R.id.actionBtn);
        qrcodebtn = findViewById(R.id.qrcodebtn);
        information = findViewById(R.id.information);

        retrybtn = findViewById(R.id.retrybtn);
        drawer = findViewById(R.id.drawer);
        nv = findViewById(R.id.nv);
        attendanceLayout = findViewById(R.id.attendancelayout);
        attendance = findViewById(R.id.attendance);
        totalattendance = findViewById(R.id.totalattendance);
        meetbtn = findViewById(R.id.meetbtn);


        // The minutes widgets live inside the navigation drawer view, so they are looked up on nv.
        momet = nv.findViewById(R.id.mom);
        momBtn = nv.findViewById(R.id.mombtn);
        openMomBtn = findViewById(R.id.openMomBtn);

        rsvpYes = findViewById(R.id.rsvpYes);
        rsvpNo = findViewById(R.id.rsvpNo);

        openMomBtn = findViewById(R.id.openMomBtn);
        momProgress = nv.findViewById(R.id.momprogress);
        nv.findViewById(R.id.momprogress).setClipToOutline(true);
        // Minutes start read-only and the drawer starts locked. setDetails unlocks the drawer once
        // the stage and minutes are known.
        enableMOMEdittest(false);
        momProgress.setVisibility(View.GONE);

        momBtn.setImageResource(R.drawable.edit);
        momBtn.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));

        setDrawerEnabled(false);
        drawer.setDrawerElevation(0);

        retrybtn.setVisibility(View.GONE);


        progress.setVisibility(View.GONE);

        // Reverse layout places the adapter's first item at the bottom of the list, chat style.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, true);

        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setHasFixedSize(false);

        // Title and time stay invisible until setDetails has real values for them.
        description.setVisibility(View.INVISIBLE);
        tat.setVisibility(View.INVISIBLE);

        backbtn.setOnClickListener(v -> MeetingView_Main.this.onBackPressed());

        // getInformation is kept off the UI thread, so pull-to-refresh, retry and the initial load
        // each start a thread for it.
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getInformation();

                    }
                }).start();

            }
        });

        retrybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                retrybtn.setVisibility(View.GONE);

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        getInformation();

                    }
                }).start();

            }
        });


        information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(informationLoaded) {



                    // The info screen gets the merged details map. A RESULT_OK from it triggers a
                    // reload in onActivityResult.
                    Intent intent = new Intent(MeetingView_Main.this, MeetingView_Information.class);

                    intent.putExtra("data",details);

                    startActivityForResult(intent,REQUEST_MEETING_INFORMATION_SCREEN);

                }
                else {
                    Toast.makeText(getApplicationContext(),"Please wait loading data!",Toast.LENGTH_SHORT).show();

                }

            }
        });


        new Thread(new Runnable() {
            @Override
            public void run() {

                getInformation();

            }
        }).start();

        // Draws from the partial map right away. The info result redraws with full data later.
        setDetails(false);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

                // When the host opens the drawer and the minutes are empty, editing starts
                // straight away.
                if (getData("HostEmpID").equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {

                    if (getData("MOM").length() == 0) {

                        startEditMOM();
                    }

                }


            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

                if (editingMOM) {

                    // Builds the comma-separated attachment ID list in row order, with "-1" for no
                    // attachments; for example, rows 12 and 15 give "12,15". It must match the
                    // format stored under AttachmentIds, or the comparison below could not detect
                    // an unchanged list.
                    String idsAdded = "";
                    if(attachmets != null) {
                        for(int i=0;i<attachmets.getRowCount();i++) {
                            if(idsAdded.length() != 0)
                                idsAdded+=",";
                            idsAdded+=attachmets.getColumnValue("AttachmentID",i);
                        }
                    }



                    if(idsAdded.equalsIgnoreCase(""))
                        idsAdded="-1";

                    // Only submit when the minutes or the attachment list actually changed
                    if (getData("MOM").equals(momet.getText().toString().trim()) &&
                        getData("AttachmentIds").equalsIgnoreCase(idsAdded)) {

                        // Nothing changed, so edit mode ends locally without a server round trip.
                        hideKeyboard(momet);
                        enableMOMEdittest(false);

                        momBtn.setImageResource(R.drawable.edit);
                        editingMOM = false;
                        momBtn.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));

                    } else {

                        // The minutes or attachments differ from the stored values, so they are
                        // saved. OnDBResult resets the button when it handles REQUEST_ADD_MOM.
                        submitMOM();
                    }

                }

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

    }

    /**
     * When disabled, locks the drawer closed and hides its opener. When enabled, unlocks the
     * drawer and wires the opener to open it from the left.
     */
    public void setDrawerEnabled(boolean enabled) {

        drawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (enabled) {

            openMomBtn.setVisibility(View.VISIBLE);
            openMomBtn.setOnClickListener(v -> drawer.openDrawer(Gravity.LEFT));

        } else {
            openMomBtn.setVisibility(View.GONE);
        }

    }

    /**
     * Turns the MOM button into a tick in the primary colour, marking that the next tap submits,
     * then makes the text editable.
     */
    public void startEditMOM() {

        momBtn.setImageResource(R.drawable.single_tick);
        momBtn.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        editingMOM = true;
        enableMOMEdittest(true);

    }


    public void hideKeyboard(View view) {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Switches the minutes field between editable multi-line text and a read-only field with
     * clickable links. The enable path is posted to the view's message queue so it runs after
     * pending layout, and it ends by opening the keyboard with the cursor at the end.
     */
    public void enableMOMEdittest(boolean enable) {

        if (enable) {

            momet.post(new Runnable() {
                @Override
                public void run() {


                    momet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                    Linkify.addLinks(momet, 0);

                    if (momet.getText().toString().length() == 0) {

                        momet.setText(momet.getText().toString());

                    } else {

                        // Existing minutes get one trailing space before editing. The trimmed
                        // compare in the drawer handler and the trim in submitMOM stop this space
                        // from counting as a change.
                        momet.setText(momet.getText().toString() + " ");
                    }

                    openKeyboard(momet);


                }
            });


        } else {

            // TYPE_NULL stops the keyboard from editing the field, and Linkify.ALL turns web
            // addresses, email addresses and phone numbers into tappable links.
            momet.setInputType(InputType.TYPE_NULL);
            momet.setSingleLine(false);
            Linkify.addLinks(momet, Linkify.ALL);
            momet.setLinksClickable(true);
        }

    }

    /**
     * Saves the trimmed minutes together with the current attachment ID list, using the same
     * format as the drawer check. The button is swapped for a spinner and the field is locked.
     * OnDBResult restores the button on success, or reopens editing or offers a retry on failure.
     */
    public void submitMOM() {

        hideKeyboard(momet);
        momBtn.setVisibility(View.GONE);
        momProgress.setVisibility(View.VISIBLE);
        enableMOMEdittest(false);

        String ids = "";
        if(attachmets != null) {
            for(int i=0;i<attachmets.getRowCount();i++) {
                if(ids.length() != 0)
                    ids+=",";
                ids+=attachmets.getColumnValue("AttachmentID",i);
            }
        }

        if(ids.equalsIgnoreCase(""))
            ids="-1";

        // The query is fully formatted here because onActionClick sends REQUEST_ADD_MOM queries as
        // they are. For the other actions, onActionClick fills in the user and meeting IDs itself.
        onActionClick(SqlString.format("HRApp_Droid_Proc_User_Meeting_MOM_SubmitV2 @UserID='%s',@MeetingID='%s',@MOM='%s',@AttachmentIds='%s'", UserInformation.getUserID(getApplicationContext()), getData("MeetingID"), momet.getText().toString().trim(),ids), REQUEST_ADD_MOM);

    }

    @Override
    public void onBackPressed() {

        // An open drawer consumes the back press. Its close handler may then save the minutes.
        if(drawer.isDrawerOpen(Gravity.LEFT))
        {
            drawer.closeDrawer(Gravity.LEFT);
            return;
        }

        if(getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("FromNotification")) {

            // If the notification opened this screen as the only activity in its task, back opens
            // MainActivity on the meetings screen instead of leaving the app.
            if(isTaskRoot()) {
                Intent intent = new Intent(this,MainActivity.class);
                intent.putExtra("DefaultScreen",R.id.meetings);
                startActivity(intent);
                finish();
            }
            else
                super.onBackPressed();

        }
        else
            super.onBackPressed();

    }


    /**
     * Applies a pushed batch. The first row of updatedRequests whose MeetingID matches this
     * meeting is merged into row 0 of details. Rows of messages for this meeting are appended to
     * the chat list. In both inputs, one index addresses the same row across all columns.
     */
    public void onUpdateFired(ColumnWiseResultHashMap messages, ColumnWiseResultHashMap updatedRequests) {


        if(updatedRequests != null && getApplicationContext() != null) {


            for(int i=0;i<updatedRequests.getRowCount();i++) {

                if(updatedRequests.getColumnValue("MeetingID", i).equalsIgnoreCase(details.getColumnValue("MeetingID",0))) {
                    for(ResultColumn resultColumn : updatedRequests.getValues()) {

                        // Joined is never taken from pushed updates. This user's join state
                        // changes only through query results or a full reload.
                        if(!resultColumn.getColumnID().equalsIgnoreCase("Joined")) {

                            // Existing columns have value 0 overwritten. Columns that details
                            // lacks are added with this row's value, so a pushed column can appear
                            // even before the info load.
                            if(details.getColumn(resultColumn.getColumnID()) != null)
                                details.getColumn(resultColumn.getColumnID()).getValues().set(0,resultColumn.getValues().get(i));
                            else {
                                ResultColumn resultColumn1 = new ResultColumn().setColumnID(resultColumn.getColumnID());
                                details.addResultColumn(resultColumn1);
                                details.getColumn(resultColumn.getColumnID()).addValueToArray(resultColumn.getValues().get(i));
                            }
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // updated=true stops setDetails from replacing a host's minutes text
                            // with the pushed value.
                            setDetails(true);

                            try {
                                // When the information screen is referenced, it gets the merged
                                // map too. Any failure there is ignored.
                                meetingView_information.onUpdateFired(details);
                            }catch (Exception e) {}

                        }
                    });

                    break;
                }
            }

        }

        if(details != null && meetingChatListAdapter != null) {

            // Messages for this meeting are copied, in order, into an empty map with the same
            // columns.
            ColumnWiseResultHashMap newMsgs = messages.getBlankCopy();

            for(int i=0;i<messages.getRowCount();i++) {

                if(details.getColumnValue("MeetingID",0).equalsIgnoreCase(messages.getColumnValue("MeetingID",i))) {

                    for (ResultColumn resultColumn : messages.getValues()) {
                        newMsgs.getColumn(resultColumn.getColumnID()).addValueToArray(resultColumn.getValues().get(i));
                    }

                }

            }

            // The append waits off the UI thread, polling every 10 ms until the adapter's sorting
            // flag clears, so new messages are not added during a sort.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Wait until the adapter finishes sorting before adding new messages
                    while (meetingChatListAdapter.sorting) {

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                    meetingChatListAdapter.addMessage(newMsgs,false);

                }
            }).start();
        }

    }

    /**
     * Configures the single action button from Stage, HostEmpID and Joined. Hosts get Start at
     * stage "0", End at "1", Reschedule at "2" or "-1", and nothing otherwise. A missing Stage
     * also reads as "-1" through getData, which gives a host Reschedule. Other users get Join or
     * Leave at stage "1", depending on Joined. The confirm dialogs are rebuilt on each call, so
     * their text reflects the data as of the last redraw.
     */
    public void setupActions() {

        actionBtn.setClickable(true);

        if(getData("HostEmpID").equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {

            if(getData("Stage").equalsIgnoreCase("0")) {

                actionBtn.setText("Start Meeting");
                actionBg.setVisibility(View.VISIBLE);
                actionBg.setCardBackgroundColor(getResources().getColor(R.color.IT));

                // The query template keeps its %s slots. onActionClick fills them with the user ID
                // and then the meeting ID.
                AlertDialog alertDialog = new CustomAlertDialog().getBuilder(MeetingView_Main.this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        onActionClick("HRApp_Droid_Proc_User_Meeting_Start @UserID='%s',@MeetingID='%s'", REQUEST_START_MEETING);

                    }
                }).setNegativeButton("No", null).create();

                Date dt = null;

                try {
                    dt = UserInformation.getDateFromDateTime(getData("ScheduledTime"));
                } catch (Exception e) { }

                String message = "";

                if(dt != null) {

                    // Warns when the start is more than 60 seconds early. For example, a meeting
                    // scheduled five minutes ahead gives 300,000 ms, which is above the 60,000 ms
                    // threshold. An unparsable time falls back to the plain question.
                    if(dt.getTime() - System.currentTimeMillis() > 60 * 1000)
                        message += "Are you sure you want to start this meeting before scheduled time?";
                    else
                        message += "Are you sure you want to start this meeting?";

                }
                else
                    message += "Are you sure you want to start this meeting?";

                alertDialog.setMessage(message);

                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.show();

                    }
                });

            }
            else if(getData("Stage").equalsIgnoreCase("1")) {

                actionBtn.setText("End Meeting");
                actionBg.setVisibility(View.VISIBLE);
                actionBg.setCardBackgroundColor(getResources().getColor(R.color.Miscellaneous));

                AlertDialog alertDialog = new CustomAlertDialog().getBuilder(MeetingView_Main.this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        onActionClick("HRApp_Droid_Proc_User_Meeting_End @UserID='%s',@MeetingID='%s'", REQUEST_END_MEETING);

                    }
                }).setNegativeButton("No", null).create();
                alertDialog.setMessage("Are you sure you want to end this meeting?");

                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.show();

                    }
                });


            }
            else if(getData("Stage").equalsIgnoreCase("2") || getData("Stage").equalsIgnoreCase("-1")) {

                // Rescheduling opens AddMeeting_Main prefilled with details. A RESULT_OK from it
                // closes this screen in onActivityResult.
                actionBtn.setText("Reschedule Meeting");
                actionBg.setCardBackgroundColor(getResources().getColor(R.color.Yellow));

                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(MeetingView_Main.this, AddMeeting_Main.class);

                        intent.putExtra("DefData",details);

                        startActivityForResult(intent,REQUEST_RESCHEDULE);
                    }
                });

            }
            else {

                actionBg.setVisibility(View.GONE);
                actionBtn.setOnClickListener(null);
            }


        }
        else {

            if(getData("Stage").equalsIgnoreCase("1")) {

                if(getData("Joined").equalsIgnoreCase("0")) {

                    actionBtn.setText("Join Meeting");
                    actionBg.setCardBackgroundColor(getResources().getColor(R.color.IT));

                    actionBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Join needs no query here. onActionClick opens the QR scanner, and
                            // onActivityResult sends the join with the scanned code.
                            onActionClick("", REQUEST_JOIN_MEETING);

                        }
                    });

                    actionBtn.setVisibility(View.VISIBLE);
                    actionBg.setVisibility(View.VISIBLE);

                }
                else {

                    actionBtn.setText("Leave Meeting");
                    actionBg.setCardBackgroundColor(getResources().getColor(R.color.Miscellaneous));

                    AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            onActionClick("HRApp_Droid_Proc_User_Meeting_Leave @UserID='%s',@MeetingID='%s'", REQUEST_LEAVE_MEETING);

                        }
                    }).setNegativeButton("No", null).create();

                    alertDialog.setMessage("Are you sure you want to leave this meeting?");

                    actionBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.show();

                        }
                    });

                    actionBtn.setVisibility(View.VISIBLE);
                    actionBg.setVisibility(View.VISIBLE);

                }


            }
            else {

                actionBg.setVisibility(View.GONE);


            }

        }

    }

    /**
     * Dispatches an action by request code. Join starts QrScanActivity. REQUEST_ADD_MOM sends its
     * already-formatted query on a worker thread without the progress dialog, because the MOM
     * spinner shows progress. Other codes show the blocking progress dialog with a matching
     * message, fill the template with the user ID and then the meeting ID, and send it on a worker
     * thread. Results return to OnDBResult with the same request code.
     */
    public void onActionClick(String query, int request) {

        if(request == REQUEST_JOIN_MEETING) {

            Intent intent = new Intent(this, QrScanActivity.class);
            intent.putExtra("caption", "Scan Meeting QRCode");
            startActivityForResult(intent, REQUEST_JOIN_MEETING);

        }
        else if(request == REQUEST_ADD_MOM) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    sqlService.execSql(query, request, "Action", "Action");

                }
            }).start();


        }
        else {

            if(request == REQUEST_START_MEETING) {
                progressDialog.setMessage("Starting meeting...");
            }
            else if(request == REQUEST_JOIN_MEETING) {
                progressDialog.setMessage("Joining meeting...");
            }
            else if(request == REQUEST_END_MEETING) {
                progressDialog.setMessage("Ending meeting...");
            }
            else if(request == REQUEST_LEAVE_MEETING) {
                progressDialog.setMessage("Leaving meeting...");
            }

            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {

                    String q = SqlString.format(query, UserInformation.getUserID(getApplicationContext()),getData("MeetingID"));

                    sqlService.execSql(q, request, "Action", "Action");

                }
            }).start();

        }

    }

    /**
     * Opens QRCode_Display_Dialog with the given string passed under the "QRCode" extra.
     */
    public void showQRDialog(Context context, int x, int y, String QRString) {

        Intent intent = new Intent(MeetingView_Main.this, QRCode_Display_Dialog.class);
        intent.putExtra("QRCode",QRString);
        startActivity(intent);

    }

    /**
     * Focus and keyboard run in posted runnables so they happen after pending layout. The final
     * post moves the cursor to the end of momet, whichever view was passed in.
     */
    public void openKeyboard(View v) {

        v.post(new Runnable() {
            @Override
            public void run() {

                v.requestFocus();

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        InputMethodManager imm = (InputMethodManager) MeetingView_Main.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);

                        // Move the cursor to the end of the text
                        v.post(new Runnable() {
                            @Override
                            public void run() {

                                int pos = momet.getText().length();
                                Selection.setSelection(momet.getText(), pos);

                            }
                        });

                    }
                }, 0);

            }
        });

    }

    /**
     * Handles the multi-result info query. For any request code it first clears the spinner, the
     * refresh indicator and the progress dialog. Only REQUEST_TICKET_INFO is processed further,
     * and a non-zero error code shows the Retry button.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String className, String resultID) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progress.setVisibility(View.GONE);
                refresh.setRefreshing(false);
                if(progressDialog != null)
                    progressDialog.dismiss();

            }
        });

        if(sqlQueryResult.getErrorCode().get() != 0 && requestCode == REQUEST_TICKET_INFO) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    retrybtn.setVisibility(View.VISIBLE);
                }
            });

        }
        if(sqlQueryResult.getErrorCode().get() == 0 && requestCode == REQUEST_TICKET_INFO) {

            informationLoaded = true;

            // The first row of the MeetingInfo result is merged into row 0 of details. Existing
            // columns are overwritten, new ones are added, and columns the result lacks keep their
            // old values.
            for(ResultColumn resultColumn : resultHashMap.get("MeetingInfo").getValues()) {

                if(details.getColumn(resultColumn.getColumnID()) != null)
                    details.getColumn(resultColumn.getColumnID()).getValues().set(0,resultColumn.getValues().get(0));
                else {
                    ResultColumn resultColumn1 = new ResultColumn().setColumnID(resultColumn.getColumnID());
                    details.addResultColumn(resultColumn1);
                    details.getColumn(resultColumn.getColumnID()).addValueToArray(resultColumn.getValues().get(0));
                }

            }

            // Each successful load builds a new chat adapter from the fresh action list, replacing
            // the earlier one.
            meetingactions = resultHashMap.get("MeetingActions");
            attachmets = resultHashMap.get("Attachments");
            meetingChatListAdapter = new MeetingChatListAdapterV2(MeetingView_Main.this, meetingactions, details, recyclerView);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Redraws with updated=false, so the stored minutes replace the field text
                    // unless the host is editing.
                    setDetails(false);
                    gridAdapter.notifyDataSetChanged();

                }
            });

        }

    }


    /**
     * Handles single-result queries. For every request code, the spinner and progress dialog are
     * cleared and the action button is made clickable before the code-specific branch runs.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String className, String resultID) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progress.setVisibility(View.GONE);
                actionBtn.setClickable(true);
                if(progressDialog != null)
                    progressDialog.dismiss();
            }
        });

        // On upload success, the new row is appended column by column so all three columns keep
        // the same length. submitMOM then saves the larger ID list with the minutes. In this
        // callback resultID holds the extension and className the filename, the same order the
        // retry passes back into submitAttachment.
        if(requestCode == REQUEST_SUBMIT_ATTACHMENT) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(sqlQueryResult.getErrorCode().get() == 0) {

                        attachmets.getColumn("AttachmentID").addValueToArray(columnWiseResultHashMap.getColumnValue("AttachmentID",0));
                        attachmets.getColumn("Extension").addValueToArray(resultID);
                        attachmets.getColumn("Filename").addValueToArray(className);

                        gridAdapter.notifyDataSetChanged();

                        submitMOM();
                    }
                    else {


                        // Retry resubmits the same bytes, taken from the failed result's file
                        // field.
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(MeetingView_Main.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                submitAttachment(resultID,className,sqlQueryResult.file);

                            }
                        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();

                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An error occured while uploading document");

                        alertDialog.show();

                    }

                }
            });
        }
        else if(requestCode == REQUEST_RSVP_SUBMIT) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A saved RSVP is shown by reloading the whole meeting info rather than
                    // patching details.
                    if(sqlQueryResult.getErrorCode().get() == 0)
                        getInformation();

                }
            });


        }
        else {

            if(sqlQueryResult.getErrorCode().get() == 0) {

                if(requestCode == REQUEST_START_MEETING || requestCode == REQUEST_END_MEETING || requestCode == REQUEST_JOIN_MEETING || requestCode == REQUEST_ADD_MOM || requestCode == REQUEST_LEAVE_MEETING) {

                    // When getCommand() is true, the returned row is applied. Otherwise the map's
                    // message is rendered as HTML in a dialog.
                    if(columnWiseResultHashMap.getCommand()) {


                        // The returned row is appended to the chat list as a new message, except
                        // for minutes saves.
                        if(meetingChatListAdapter != null && requestCode != REQUEST_ADD_MOM)
                            meetingChatListAdapter.addMessage(columnWiseResultHashMap, false);

                        // Only columns that details already has are updated from the returned row.
                        // Unlike the info merge, no new columns are added.
                        for(ResultColumn resultColumn : details.getValues()) {

                            if(columnWiseResultHashMap.getColumn(resultColumn.getColumnID()) != null) {
                                resultColumn.update(0, columnWiseResultHashMap.getColumnValue(resultColumn.getColumnID(), 0));
                            }

                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                setDetails(false);

                                if(requestCode == REQUEST_ADD_MOM) {

                                    // AttachmentIds is set to the list just saved, so the
                                    // drawer-close comparison sees no change until the minutes or
                                    // attachments are edited again.
                                    String ids = "";
                                    if(attachmets != null) {
                                        for(int i=0;i<attachmets.getRowCount();i++) {
                                            if(ids.length() != 0)
                                                ids+=",";
                                            ids+=attachmets.getColumnValue("AttachmentID",i);
                                        }
                                    }

                                    if(ids.equalsIgnoreCase(""))
                                        ids="-1";

                                    details.getColumn("AttachmentIds").update(0,ids);

                                    Toast.makeText(getApplicationContext(), columnWiseResultHashMap.getMsg(""), Toast.LENGTH_SHORT).show();

                                    momProgress.setVisibility(View.GONE);
                                    momBtn.setVisibility(View.VISIBLE);
                                    momBtn.setImageResource(R.drawable.edit);
                                    editingMOM = false;
                                    momBtn.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));

                                }

                                progress.setVisibility(View.GONE);

                            }
                        });

                    }
                    else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // A rejected save reopens the editor with the typed text still in
                                // place, so the host can correct it.
                                if(requestCode == REQUEST_ADD_MOM) {
                                    momProgress.setVisibility(View.GONE);
                                    momBtn.setVisibility(View.VISIBLE);
                                    startEditMOM();
                                }

                                AlertDialog alertDialog = new CustomAlertDialog().getBuilder(MeetingView_Main.this).setPositiveButton("OK", null).create();

                                alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Error Msg")));
                                alertDialog.setCancelable(false);
                                alertDialog.show();

                            }
                        });
                    }

                }

            }
            else {

                // Transport failures get a dialog only for minutes saves. For other codes, the
                // cleared progress dialog is the only feedback.
                if(requestCode == REQUEST_ADD_MOM) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            momProgress.setVisibility(View.GONE);

                            // The second setPositiveButton replaces OK, so the dialog offers Retry
                            // and Cancel. Cancel discards the edit by restoring the stored
                            // minutes.
                            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(MeetingView_Main.this).setPositiveButton("OK", null).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submitMOM();
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    momBtn.setVisibility(View.VISIBLE);
                                    momBtn.setImageResource(R.drawable.edit);
                                    editingMOM = false;
                                    momet.setText(getData("MOM"));
                                    momBtn.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));

                                }
                            }).create();
                            alertDialog.setMessage("An error occured while saving minutes of meeting, Please retry");
                            alertDialog.setCancelable(false);

                            alertDialog.show();

                        }
                    });
                }

            }

        }

    }


    /**
     * Redraws the screen from details. updated is true only for pushed updates, where a host's
     * minutes field keeps its text. Columns missing from details read as "-1" through getData, and
     * most sections hide or stay unchanged for that value. The method also rewires click
     * listeners, sets the drawer lock, status colours and meeting notifications, and calls
     * setupActions.
     */
    public void setDetails(boolean updated) {

        if (!getData("Name").equalsIgnoreCase("-1")) {
            description.setText(getData("Name"));
            description.setVisibility(View.VISIBLE);
            description.setSelected(true);
        }

        // The stored minutes replace the field text except while editing, or for the host during a
        // pushed update. For example, a host reading the minutes when a push arrives keeps the
        // displayed text.
        if(!(editingMOM || (getData("HostEmpID").equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())) && updated)))
            momet.setText(getData("MOM"));

        if(getData("MOM").length() == 0) {
            if (getData("HostEmpID").equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())))
                momet.setHint("Type minutes of meeting here...");
            else {
                momet.setHint("Host hasn't attached minutes of meeting yet");
                enableMOMEdittest(false);
            }
        }
        else {
            enableMOMEdittest(false);
        }

        // The meeting-link button needs a link, an enabled flag other than "0", and stage "0" or
        // "1". The link opens with ACTION_VIEW in whatever app handles it.
        if(getData("MeetLink").equalsIgnoreCase("-1") || getData("GMeetEnabled").equalsIgnoreCase("0")) {
            meetbtn.setVisibility(View.GONE);
        }
        else {
            if(getData("Stage").equalsIgnoreCase("0") || getData("Stage").equalsIgnoreCase("1")) {

                meetbtn.setVisibility(View.VISIBLE);
                meetbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String link = getData("MeetLink");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(link));
                        startActivity(browserIntent);

                    }
                });

            }
            else
                meetbtn.setVisibility(View.GONE);

        }

        // With no Attendance value, this meeting's notification is removed. Otherwise attendance
        // reads as, for example, "4" beside "/ 10".
        if (getData("Attendance").equalsIgnoreCase("-1")) {

            attendanceLayout.setVisibility(View.GONE);

            NotificationService.removeMeetingNotification(this,getData("MeetingID"));

        } else {
            attendanceLayout.setVisibility(View.VISIBLE);

            attendance.setText(getData("Attendance"));
            totalattendance.setText("/ " + getData("Attendees"));
        }

        if (getData("HostEmpID").equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {

            momBtn.setVisibility(View.VISIBLE);
            momBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (editingMOM)
                        submitMOM();
                    else
                        startEditMOM();


                }
            });

        } else
            momBtn.setVisibility(View.GONE);

        // Times show as upper-cased "hh:mm a" in the default locale, for example "10:30 AM - 11:15
        // AM". EndTime is formatted whenever ScheduledTime is present.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());


        if (!getData("ScheduledTime").equalsIgnoreCase("-1")) {
            String fromTime = simpleDateFormat.format(UserInformation.getDateFromDateTime(getData("ScheduledTime"))).toUpperCase();
            String toTime = simpleDateFormat.format(UserInformation.getDateFromDateTime(getData("EndTime"))).toUpperCase();
            String date = dateFormat.format(UserInformation.getDateFromDateTime(getData("ScheduledTime")));


            tat.setText(fromTime + " - " + toTime);

            tat.setVisibility(View.VISIBLE);

        }


        // The minutes drawer stays locked at stage "0" or "-1", and when details has no MOM
        // column.
        if(getData("Stage").equalsIgnoreCase("0") || getData("Stage").equalsIgnoreCase("-1") || getData("MOM").equalsIgnoreCase("-1")) {

            setDrawerEnabled(false);
        }
        else
            setDrawerEnabled(true);

        // The RSVP card shows when details has AllowRSVPYes and either flag is not "0". A missing
        // AllowRSVPNo reads as "-1", which also counts as allowed.
        if(details.getColumn("AllowRSVPYes") != null &&
                (!getData("AllowRSVPYes").equalsIgnoreCase("0") || !getData("AllowRSVPNo").equalsIgnoreCase("0"))) {

            rsvpView.setVisibility(View.VISIBLE);

        }
        else {
            rsvpView.setVisibility(View.GONE);
        }

        // Both buttons are rewired on every redraw. The answer already chosen then loses its
        // listener and gets a check mark, so only the other answer can be submitted.
        rsvpYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onRsvpClick("1");

            }
        });

        rsvpNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onRsvpClick("-1");

            }
        });

        if(getData("CurRSVPAction").equalsIgnoreCase("1")) {

            rsvpYes.setText("Yes \u2714");
            rsvpNo.setText("No");

            rsvpYes.setOnClickListener(null);
        }
        else if(getData("CurRSVPAction").equalsIgnoreCase("-1")) {

            rsvpYes.setText("Yes");
            rsvpNo.setText("No \u2714");

            rsvpNo.setOnClickListener(null);
        }
        else {

            rsvpYes.setText("Yes");
            rsvpNo.setText("No");
        }

        // The QR button appears only for a joined user in a stage-"1" meeting that has a MeetingQr
        // value, and it shows that value.
        if(getData("Joined").equalsIgnoreCase("1") &&
                getData("Stage").equalsIgnoreCase("1") &&
                !getData("MeetingQr").equalsIgnoreCase("-1")
                ) {
            qrcodebtn.setVisibility(View.VISIBLE);
            qrcodebtn.setOnClickListener(v -> showQRDialog(this,0,0, getData("MeetingQr")));
        }
        else {
            qrcodebtn.setVisibility(View.GONE);
        }

        setupActions();


        // The image is looked up by CategoryID once a Category value is present.
        if (!getData("Category").equalsIgnoreCase("-1"))
            Categories.setCategoryImgToHolderFromID(this, getData("CategoryID"), categoryimg, true);

        if (!getData("Stage").equalsIgnoreCase("-1")) {

            status.setBackgroundColor(MeetingStatus.getStatusDrawable(this, getData("Stage")));

            getWindow().setStatusBarColor(ContextCompat.getColor(MeetingView_Main.this,MeetingStatus.getStatusColorID(this,getData("Stage"))));

        }

        // A joined user in a stage-"1" meeting keeps an attend notification. In every other state
        // it is removed, so leaving or ending clears it on the next redraw.
        if(getData("Stage").equalsIgnoreCase("1") && getData("Joined").equalsIgnoreCase("1")) {

            NotificationService.showAttendMeetNotification(this,getData("MeetingID"),getData("Name"));

        }
        else {
            NotificationService.removeAttendMeetingNotification(this,getData("MeetingID"));
        }


    }


    /**
     * Asks for RSVP remarks in a dialog. "1" is Yes with optional remarks; any other value is No,
     * and checkValid requires remarks. OK sends the RSVPAction query, and on success OnDBResult
     * reloads the meeting info, which updates CurRSVPAction and the check marks.
     */
    public void onRsvpClick(String action) {

        Dialog dialog = new Dialog(MeetingView_Main.this);
        LayoutInflater inflater = LayoutInflater.from(MeetingView_Main.this);

        View view = inflater.inflate(R.layout.meeting_rsvp_remarks_dialog,null);

        dialog.setContentView(view);

        TextView name = dialog.findViewById(R.id.name);
        TextView header = dialog.findViewById(R.id.header);
        HRTextView remarks = dialog.findViewById(R.id.remarksTxt);
        Button okbtn=dialog.findViewById(R.id.okbtn);

        if(action.equalsIgnoreCase("1")) {

            header.setText("RSVP Yes");

            name.setText("You will be attending this meeting");

            remarks.setAllowBlank(true);

        }
        else {

            header.setText("RSVP No");

            name.setText("You will not be attending this meeting");

            remarks.setAllowBlank(false);

        }

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!remarks.checkValid())
                    return;

                dialog.dismiss();

                progressDialog.setMessage("Updating...");
                progressDialog.show();

                String query = SqlString.format("HRApp_Droid_Proc_User_Meeting_RSVPAction_Submit @UserID = '%s',\n" +
                        "@MeetingID = '%s',\n" +
                        "@RSVPActionType = '%s',\n" +
                        "@Remarks = '%s'",UserInformation.getUserID(getApplicationContext()),getData("MeetingID"),action,remarks.getValue());

                sqlService.execSql(query,REQUEST_RSVP_SUBMIT,"","");

            }
        });

        dialog.show();

    }

    /**
     * Routes activity results by request code. The action-dialog, join, info-screen, reschedule
     * and image branches act only on RESULT_OK, while the document branch acts whenever data is
     * present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ACTION_DIALOG) {
            if (resultCode == Activity.RESULT_OK) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // On a worker thread, the returned row is appended to the chat list and
                        // merged into existing details columns, then the screen redraws.
                        ColumnWiseResultHashMap columnWiseResultHashMap = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                        meetingChatListAdapter.addMessage(columnWiseResultHashMap,false);

                        for(ResultColumn resultColumn : details.getValues()) {
                            if(columnWiseResultHashMap.getColumn(resultColumn.getColumnID()) != null) {
                                resultColumn.update(0,columnWiseResultHashMap.getColumnValue(resultColumn.getColumnID(),0));
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDetails(false);
                            }
                        });

                    }
                }).start();

            }

        }
        else if(requestCode == REQUEST_JOIN_MEETING) {

            if(resultCode == Activity.RESULT_OK) {

                progressDialog.setMessage("Joining meeting...");
                progressDialog.show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // The scanned text is Base64-decoded and sent as the meeting QR. The join
                        // query carries the user and the QR, not this screen's MeetingID.
                        String query = SqlString.format("HRApp_Droid_Proc_User_Meeting_Join @UserID='%s',@MeetingQR='%s'", UserInformation.getUserID(getApplicationContext()), UserInformation.decodeBase64(data.getStringExtra("data")));

                        sqlService.execSql(query, REQUEST_JOIN_MEETING, "ACtion", "ACtion");

                    }
                }).start();

            }

        }
        else if(requestCode == REQUEST_MEETING_INFORMATION_SCREEN) {
            if(resultCode == Activity.RESULT_OK) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getInformation();
                    }
                }).start();

            }
        }
        else if(requestCode == REQUEST_RESCHEDULE) {
            if(resultCode == Activity.RESULT_OK) {

                try {
                    // Before closing, an open meetings list is switched to its left tab. Any
                    // failure there is only logged, so finish still runs.
                    if(NotificationService.mainActivity != null && NotificationService.mainActivity.currFragment instanceof MeetingsListFragment) {
                        ((MeetingsListFragment) NotificationService.mainActivity.currFragment).flipTab.selectLeftTab(false);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

                finish();

            }
        }
        else if(requestCode == REQUEST_DOCUMENT) {
            if(data != null) {
                try {
                    Uri uri = data.getData();
                    // The picked document is copied to a fixed cache file, overwritten on each
                    // pick, and read back as bytes. The extension is taken from the display name
                    // and prefixed with a dot.
                    File destinationFile = new File(getCacheDir(),"TicketAttachmentTemp");
                    UserInformation.copyUriToDestination(this,uri,destinationFile);
                    byte[] binaryData = UserInformation.getPDFByteArrayString(this,destinationFile.getPath());
                    String filename = UserInformation.getNameFromURI(this,uri);
                    submitAttachment("." + TicketAttachment.getExtension(filename),filename,binaryData);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),"Unable to read the selected document",Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if(requestCode == REQUEST_IMAGE) {
            if(resultCode == Activity.RESULT_OK) {
                byte[] data1 = UserInformation.getByteArrayString(MeetingView_Main.this,data.getStringExtra("data"));
                // Images are named "MA_" plus the user ID and a 12-digit yyMMddHHmmss timestamp,
                // ending in .jpeg.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss");
                submitAttachment(".jpeg","MA_"+ UserInformation.getUserID(getApplicationContext())+"_"+simpleDateFormat.format(new Date())+".jpeg",data1);
            }
        }

    }

    /**
     * Uploads one attachment of at most 5 MB, that is 5,242,880 bytes; a 6,000,000-byte file is
     * refused with a dialog. className carries the extension, such as ".pdf", and resultID the
     * filename. Both go to execSql with the bytes and come back in the REQUEST_SUBMIT_ATTACHMENT
     * branch of OnDBResult.
     */
    public void submitAttachment(String className, String resultID, byte[] file) {

        if(file.length > 1024*1024*5) {
            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this).setPositiveButton("OK",null).create();
            alertDialog.setMessage("Cannot send a file greater than 5MB");
            alertDialog.show();
            return;
        }

        progressDialog.setMessage("Uploading document...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        String query = SqlString.format("HRApp_Droid_Proc_AddAttachment_Submit @ActivityType='%s',@Attachment=$%%$File$%%$,@Extension='%s',@Filename='%s',@UserID='%s'",
                "3",
                className,
                resultID,
                UserInformation.getUserID(getApplicationContext()));

        sqlService.execSql(file,query,REQUEST_SUBMIT_ATTACHMENT,resultID,className);

    }

    /**
     * Reloads the meeting by MeetingID and user. It posts the refresh indicator to the UI thread,
     * so it can run from worker threads, and onMultipleDBResult turns the indicator off.
     */
    public void getInformation() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
            }
        });

        String query = SqlString.format("HRApp_Droid_Proc_User_Meeting_Information_GetValueV2 @MeetingID='%s',@UserID='%s'", details.getColumnValue("MeetingID", 0), UserInformation.getUserID(getApplicationContext()));
        sqlService.execSql(query, REQUEST_TICKET_INFO, "Info", "SPG");

    }

    /**
     * Reads row 0 of a details column, returning "-1" when details is null or lacks the column.
     * The rest of the screen treats "-1" as no value; for example, before the info load,
     * getData("Stage") gives "-1".
     */
    public String getData(String columnID) {

        return (details != null && details.getColumn(columnID) != null) ? details.getColumnValue(columnID, 0) : "-1";

    }

    @Override
    public void DBCheck(boolean allow) {

    }

    /**
     * Returns false only while this screen is open on the same meeting. For example, with meeting
     * 12 on screen, a notification for 12 gives false, while 13, or anything after onPause, gives
     * true.
     */
    public boolean showNotification(String meetingID) {
        return !(screenOpen && (getData("MeetingID").equalsIgnoreCase(meetingID)));
    }


    /**
     * NotificationService holds a reference to this screen only while it is resumed.
     */
    @Override
    protected void onPause() {
        HexLog.e("MeetingViewMain","on Pause");
        screenOpen = false;
        NotificationService.meetingView_main = null;
        super.onPause();
    }

    @Override
    protected void onResume() {

        HexLog.e("MeetingViewMain","on Resume");
        screenOpen = true;
        NotificationService.meetingView_main = this;
        super.onResume();
    }

    @Override
    protected void onStop() {
        HexLog.e("MeetingViewMain","on Stop");
        screenOpen = false;
        super.onStop();
    }

    /**
     * The picker's results come back to onActivityResult under REQUEST_IMAGE or REQUEST_DOCUMENT.
     */
    public void onAddDocClick() {

        ImagePickerV3.selectAttachment(this,REQUEST_IMAGE,REQUEST_DOCUMENT);

    }

    /**
     * After an earlier denial, explains the need and offers the app settings instead of prompting
     * again. Otherwise, on API level M and later, it asks for the storage permission.
     */
    public void requestStoragePermission() {

        if(UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
            if(alertDialog != null)
                alertDialog.dismiss();

            alertDialog = new CustomAlertDialog().getBuilder(MeetingView_Main.this).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    UserInformation.openAppSettings(MeetingView_Main.this,UserInformation.getUniqueID());

                }
            }).create();

            alertDialog.setMessage("To share documents allow TrackHr access to your device's photos, media and files, Tap Settings > Permissions and turn \"Files and media\" on.");
            alertDialog.setCancelable(false);
            alertDialog.show();

        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, UserInformation.getUniqueID());

    }

    /**
     * Sends the delete query and removes the row locally at once, without waiting for the result,
     * then saves the minutes with the shorter ID list. REQUEST_DELETE_ATTACHMENT reaches
     * OnDBResult's general branch, which only clears the progress UI. position is the attachment
     * row, already shifted past the host's add tile.
     */
    public void onDeleteDocClick(int position) {

        String query = SqlString.format("HRApp_Droid_Proc_DeleteAttachment_Submit @ActivityType='%s',@AttachmentID='%s',@UserID='%s'",
                "3",
                attachmets.getColumnValue("AttachmentID",position),
                UserInformation.getUserID(getApplicationContext()));

        sqlService.execSql(query,REQUEST_DELETE_ATTACHMENT,"","");

        for(ResultColumn resultColumn : attachmets.getValues()) {

            resultColumn.getValues().remove(position);

        }

        submitMOM();

        gridAdapter.notifyDataSetChanged();

    }

    /**
     * Opens a cached attachment in the viewer, or downloads it behind the progress dialog.
     * onAttachmentDownloaded then finds the row by ID and calls this method again, which finds the
     * cached file.
     */
    public void onAttachmentClick(int position) {

        String AttachmentID = attachmets.getColumnValue("AttachmentID",position);
        String Extension = attachmets.getColumnValue("Extension",position);
        String Filename = attachmets.getColumnValue("Filename",position);

        if(attachmentManager.doesAttachmenttExist(AttachmentID,Extension)) {

            Uri uri = attachmentManager.getAttachmentUri(AttachmentID,Extension);
            if(uri != null) {

                attachmentManager.openDocViewer(Filename,uri,AttachmentID,Extension);

            }

        }
        else {

            progressDialog.setMessage("Downloading attachment...");

            progressDialog.show();

            attachmentManager.getAttachment(AttachmentID);

        }

    }

    @Override
    public void onAttachmentDownloaded(String attachmentID, String path) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });

        // Looking the row up by ID rather than keeping the index copes with rows removed during
        // the download. An ID no longer listed is ignored.
        for(int i=0;i<attachmets.getRowCount();i++) {
            if(attachmets.getColumnValue("AttachmentID",i).equalsIgnoreCase(attachmentID)) {

                onAttachmentClick(i);
                break;

            }
        }

    }

    @Override
    public void onAttachmentDownloadError(String attachmentIDOrURL) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();

            }
        });

        // Retry goes through onAttachmentDownloaded with an empty path. That re-runs
        // onAttachmentClick, which starts a new download if the file is still not cached.
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(MeetingView_Main.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                onAttachmentDownloaded(attachmentIDOrURL,"");

            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create();

        alertDialog.setCancelable(false);
        alertDialog.setMessage("An error occured\nPlease check internet connection and try again");

        alertDialog.show();

    }

    /**
     * Feeds the attachment grid. For the host, the count is one higher and position 0 is an add
     * tile; for example, two attachments give three cells, and cell 2 shows attachment row 1.
     * Other users see only attachment tiles, with delete buttons hidden.
     */
    public class GridAdapter extends BaseAdapter {

        /**
         * Computed when the adapter is created, when details may hold only MeetingID.
         * notifyDataSetChanged recomputes it once HostEmpID is known.
         */
        boolean allowDeleteAttachment = getData("HostEmpID").equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()));

        @Override
        public void notifyDataSetChanged() {

            allowDeleteAttachment = getData("HostEmpID").equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()));
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // With no attachments map yet there are no cells, not even the host's add tile.
            return attachmets == null ? 0 : attachmets.getRowCount() + (allowDeleteAttachment ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {


            // The host gets an extra "add attachment" tile in the first position
            if(position == 0 && allowDeleteAttachment) {
                view = LayoutInflater.from(MeetingView_Main.this).inflate(R.layout.broadcast_add_attachment_grid_tile, parent, false);
                view.findViewById(R.id.addBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        onAddDocClick();

                    }
                });
                return view;
            }
            final int finalPosition = position - (allowDeleteAttachment ? 1 : 0) ;
            view = LayoutInflater.from(MeetingView_Main.this).inflate(R.layout.broadcast_attachment_grid_tile,parent,false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAttachmentClick(finalPosition);
                }
            });
            ((TextView)view.findViewById(R.id.extension)).setText(attachmets.getColumnValue("Extension",finalPosition).toUpperCase());
            ((TextView)view.findViewById(R.id.filename)).setText(attachmets.getColumnValue("Filename",finalPosition));

            // Deleting asks for confirmation before onDeleteDocClick removes the row and saves the
            // minutes.
            view.findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new CustomAlertDialog().getBuilder(MeetingView_Main.this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onDeleteDocClick(finalPosition);
                        }
                    }).setNegativeButton("No",null).setMessage("Are you sure you want to delete this attachment?").show();

                }
            });

            view.findViewById(R.id.deleteBtn).setVisibility(allowDeleteAttachment ? View.VISIBLE : View.GONE);

            return view;
        }
    }

}
