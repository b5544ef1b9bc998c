/*
 * Shows one employee's profile: a collapsing header with name, photo, shift status and counters,
 * and a list of tiles below it. onCreate picks the employee from the "data" intent extra, an
 * "empid" deep-link parameter, or else the signed-in user. It seeds `data` from the cached
 * details, renders once, and then queries the server on a background thread. onMultipleDBResult
 * merges the returned "BasicInfo" set into basicUserDetails, stores the whole map in `data`,
 * re-renders through setDetails and caches the map two seconds later. Reads go through getData;
 * the bottom-sheet menu starts other screens or runs change-manager and remove-user calls whose
 * replies arrive in OnDBResult.
 */
package drabetia;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.AllScoreViewV2;
import custom_widgets.CategoryStackedBar;
import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.ImageViewer;

import flag.AddFlagDialog;
import flag.FlagsListActivity;

import brarinix.BarGraphView;

import helper_classes.TimezoneHelper;

import hierarchy_view.Hierarchy_View_Main_V2;

import home.HomeWebViewTile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import kpi.KPIListActivity;

import meetings.AddMeeting_Main;

import notification.NotificationService;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import talsanex.SubordinatesListFragment;

import tickets.AddTicket_MainV3;
import tickets.TicketsList_Activity;

/**
 * Receives SQL replies as SqlAPIServiceV2.Listener and refresh-on-resume requests from web tiles
 * as HomeWebViewTile.Listener.
 */
public class UserInfo_Main_v3 extends AppCompatActivity implements SqlAPIServiceV2.Listener, HomeWebViewTile.Listener {
    /**
     * Ordinal suffixes indexed by day of month, 0 to 31; for example index 22 gives "nd", 23 gives
     * "rd" and 31 gives "st", with "th" for 4 to 20 and 24 to 30.
     */
    public static String[] ordinals ={"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th","th","th","th","th","th","th","th","th","th","th","th","st","nd","rd","th","th","th","th","th","th","th","st"};
    /**
     * Request codes are drawn from UserInformation.getUniqueID when the activity is built; the
     * result callbacks compare against them to route each reply.
     */
    int REQUEST_USER_DETAILS = UserInformation.getUniqueID();
    int REQUEST_EDIT_PROFILE = UserInformation.getUniqueID();
    /**
     * Only ever false in this class, so tile updates redraw only when the new data serializes
     * differently from what the view already holds.
     */
    boolean init = false;
 SqlAPIServiceV2 sqlService;
 AppBarLayout appBarLayout;
 CustomProgressDialog progressDialog;
 TextView fullname, shifttime;
 TextView smallfullname,smallshifttime;
 ImageButton ticketbtn;
 ImageBadgeView flag;
 ImageButton backbtn;
 ImageButton callbtn;
 SwipeRefreshLayout refreshLayout;
 Toolbar toolbar;
 TextView username;
 ImageView bigimg;
 ImageView smallimg;
 TextView history;
 LinearLayout toolbarProfileView;
 ConstraintLayout header;
 RecyclerView list;
 /**
  * Tiles keyed by layout id, so a refresh updates the existing tile instead of adding a second one
  * to the list.
  */
 HashMap<String,View> viewHashMap;
    BottomSheetDialog menuDialog;
    ImageButton menu;
    View menuView;
    LinearLayout subordinatesll,activitiesll,kpisll,levelll;
    UserScreen_List_Adapter recyclerAdapter;
    TextView subordinates;
    TextView activities;
    TextView kpis;
    TextView level;
    ImageView userTypeIcon;
    TextView editprofilebtn;
    ImageView onLeaveImg;
    int REQUEST_CHANGE_MANAGER = UserInformation.getUniqueID();
    int REQUEST_REMOVE_USER = UserInformation.getUniqueID();
    int REQUEST_RAISE_FLAG = UserInformation.getUniqueID();
    @Override
    public void OnDBResult(final ColumnWiseResultHashMap details, int requestCode, SQLQueryResult result, String tag, String kind) {
        if(requestCode==REQUEST_CHANGE_MANAGER || requestCode==REQUEST_REMOVE_USER){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog opened by changeManager or removeUser is closed whatever
                    // the outcome, on the UI thread because this callback may arrive off it.
                    progressDialog.cancel();
                }
            });
            // An error code of 0 means success; on any other code the dialog closes and nothing
            // else is shown.
            if(result.getErrorCode().get()==0) {
                // Refreshes the subordinate list when the main activity's current fragment is a
                // SubordinatesListFragment; a failed cast or a missing activity is swallowed so
                // the message below still appears.
                try {
                    ((SubordinatesListFragment) NotificationService.mainActivity.currFragment).getSubordinateList();
                }
                catch(Exception e){}
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(UserInfo_Main_v3.this)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The screen closes only after a removal whose reply
                                            // has its command flag set; after a manager change the
                                            // profile stays open.
                                            if(details.getCommand()&& requestCode==REQUEST_REMOVE_USER)
                                                onBackPressed();
                                        }
                                    })
                                    .create();
                            // The server's "Message" column is rendered as HTML in a dialog that
                            // must be acknowledged with OK.
                            alertDialog.setMessage(Html.fromHtml(details.getMsg("Message")));
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> data, int requestCode, SQLQueryResult result, String tag, String kind) {
        if(requestCode == REQUEST_USER_DETAILS && result.getErrorCode().get()==0){
            // A successful reply is expected to contain a "BasicInfo" set; each of its columns is
            // merged into basicUserDetails.
            for(ResultColumn column:data.get("BasicInfo").getValues()){
                // New columns are appended and existing ones have row 0 replaced, so values passed
                // in through the intent, such as EmpID, stay present and get refreshed.
                if(basicUserDetails.getColumn(column.getColumnID())==null)
                    basicUserDetails.addResultColumn(column);
                else
                    basicUserDetails.getColumn(column.getColumnID()).update(0,column.getValues().get(0));
            }
            // From here on getData reads from this map instead of basicUserDetails.
            this.data = data;
         runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 // The reply is cached under this employee's id two seconds later, so the next
                 // opening can render it before the server answers.
                 new Handler().postDelayed(new Runnable() {
                     @Override
                     public void run() {
                         UserInformation.setEmpDetails(getApplicationContext(),getData("EmpID",true),UserInfo_Main_v3.this.data);
                     }
                 },2000);
                 setDetails();
             }
         });
        }
        // Runs for every reply, success or not, so the spinner started by getUserDetails always
        // stops.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(refreshLayout!=null)
                refreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Builds the tile list from every result set except "BasicInfo", which feeds the header
     * instead.
     */
    public void inflateViews(LinkedHashMap<String,ColumnWiseResultHashMap> data){
        if(data!=null) {
            // Removing "BasicInfo" from a shallow clone leaves the `data` field intact for
            // getData.
            data = (LinkedHashMap<String,ColumnWiseResultHashMap>)data.clone();
            data.remove("BasicInfo");
           // The adapter is created on the first call and only handed new data on later calls.
           if(recyclerAdapter!=null)
            recyclerAdapter.notifyDataSetChanged(data);
           else {
               recyclerAdapter = new UserScreen_List_Adapter(this,basicUserDetails,data);
               list.setAdapter(recyclerAdapter);
           }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
     // Set through setRefreshOnResume, so returning from a screen opened by a web tile reloads the
     // profile.
     if(refreshOnResume){
         getUserDetails();
     }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_screen_v3);
        postponeEnterTransition();
        onLeaveImg = findViewById(R.id.onLeaveImg);
        appBarLayout = findViewById(R.id.profileactivity_appbar);
        toolbarProfileView = findViewById(R.id.toolbar_profile_view);
        editprofilebtn = findViewById(R.id.editprofilebtn);
        userTypeIcon = findViewById(R.id.userTypeIcon);
        header = findViewById(R.id.header);
        menu = findViewById(R.id.menu);
        list = findViewById(R.id.recycler);
        progressDialog = new CustomProgressDialog(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(linearLayoutManager);
        username = findViewById(R.id.username);
        fullname = findViewById(R.id.fullname);
        smallfullname = findViewById(R.id.smallfullname);
        smallshifttime = findViewById(R.id.smallshifttime);
        smallimg = findViewById(R.id.smallimg);
        shifttime = findViewById(R.id.shifttime);
        activities = findViewById(R.id.activities);
        kpis = findViewById(R.id.kpis);
        kpisll =  findViewById(R.id.kpill);
        subordinates = findViewById(R.id.subordinates);
        level = findViewById(R.id.hierarchylevel);
        toolbar = findViewById(R.id.toolbar);
        ticketbtn = findViewById(R.id.ticketbtn);
        flag = findViewById(R.id.flag);
        history = findViewById(R.id.history);
        callbtn = findViewById(R.id.callbtn);
        bigimg = findViewById(R.id.img);
        header = findViewById(R.id.header);
        backbtn = findViewById(R.id.backbtn);
        refreshLayout = findViewById(R.id.refresh);
        // The call button and the four counter rows start hidden; setDetails shows each one only
        // when its column has a value.
        callbtn.setVisibility(View.GONE);
        onLeaveImg.setVisibility(View.GONE);
        subordinatesll = findViewById(R.id.subordinatesll);
        activitiesll = findViewById(R.id.activitiesll);
        levelll = findViewById(R.id.levelll);
        levelll.setVisibility(View.GONE);
        activitiesll.setVisibility(View.GONE);
        subordinatesll.setVisibility(View.GONE);
        kpisll.setVisibility(View.GONE);
        viewHashMap =  new HashMap<>();
        menu.setOnClickListener(v->onMenuClick());
        menuDialog = new BottomSheetDialog(this);
        menuView = getLayoutInflater().inflate(R.layout.user_screen_menu,null);
        menuDialog.setContentView(menuView);
        menuDialog.setCanceledOnTouchOutside(true);
        ticketbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Chooses which employee to show: the serialized map in the "data" extra, else the "empid"
        // query parameter of a deep-link URI, else the signed-in user.
        basicUserDetails =(ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        if(basicUserDetails==null){
            Uri uri = getIntent().getData();
        if(uri!=null) {
            basicUserDetails = new ColumnWiseResultHashMap();
            basicUserDetails.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(uri.getQueryParameter("empid")));
        }
        else{
            basicUserDetails = new ColumnWiseResultHashMap();
            basicUserDetails.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(UserInformation.getUserID(getApplicationContext())));
        }
        }
        // Uses cached details when present; without a cached "BasicInfo" the spinner runs until
        // the server replies.
        data = UserInformation.getEmpDetails(getApplicationContext(),basicUserDetails.getColumnValue("EmpID",0));
        if(data==null||data.get("BasicInfo")==null){
            refreshLayout.setRefreshing(true);
        }
        else{
            // Intent values override the cached row 0 values or are appended, so fresher caller
            // data wins over the cache.
            for(ResultColumn column:basicUserDetails.getValues()){
                if(data.get("BasicInfo").getColumn(column.getColumnID())!=null)
                    data.get("BasicInfo").getColumn(column.getColumnID()).update(0,column.getValues().get(0));
                else
                    data.get("BasicInfo").addResultColumn(column);
            }
        }
        // Posted with a zero delay so the first render runs after onCreate returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setDetails();
            }
        },0);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // fade the header out and the toolbar profile in as the app bar collapses
                float percentage = (float)Math.abs(verticalOffset)/appBarLayout.getTotalScrollRange();;
                header.setAlpha((1F-percentage));
                toolbarProfileView.setAlpha((5F*(percentage-0.8F)));
            }
        });
        // Must exist before the background thread below calls getUserDetails, which uses it.
        sqlService = new SqlAPIServiceV2(this,this);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                getUserDetails();
            }
        });
        levelll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfo_Main_v3.this, Hierarchy_View_Main_V2.class);
                startActivity(intent);
            }
        });
        subordinatesll.setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     Intent intent = new Intent(UserInfo_Main_v3.this, SubordinatesListActivity.class);
                                     intent.putExtra("userdetails", basicUserDetails);
                                     startActivity(intent);
                                 }
                             });
        activitiesll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfo_Main_v3.this, ActivitiesListActivity.class);
                intent.putExtra("userdetails", basicUserDetails);
                startActivity(intent);
            }
        });
        kpisll.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              Intent intent = new Intent(UserInfo_Main_v3.this, KPIListActivity.class);
                                              intent.putExtra("userdetails", basicUserDetails);
                                              startActivity(intent);
                                          }
                                      });
                backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Starts the first server load off the UI thread; getUserDetails itself also posts to the
        // UI thread and starts its own worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getUserDetails();
            }
        }).start();

    }
    /**
     * Opens a new ticket pre-filled as allocated to the displayed employee and checked by the
     * signed-in user.
     */
    public void raiseTicket(){
        if(menuDialog!=null&&menuDialog.isShowing())
            menuDialog.cancel();
        ColumnWiseResultHashMap data = new ColumnWiseResultHashMap();
        data.addResultColumn(new ResultColumn().setColumnID("AllocatedToEmpID").addValueToArray(getData("EmpID",true)));
        data.addResultColumn(new ResultColumn().setColumnID("CheckedByEmpID").addValueToArray(UserInformation.getUserID(getApplicationContext())));
        Intent intent = new Intent(UserInfo_Main_v3.this, AddTicket_MainV3.class);
        intent.putExtra("data",data);
        startActivity(intent);
    }

    public void callMeeting(){
        if(menuDialog!=null&&menuDialog.isShowing())
            menuDialog.cancel();
        Intent intent = new Intent(UserInfo_Main_v3.this, AddMeeting_Main.class);
        // The default attendees are passed as one comma-separated string: the signed-in user's id,
        // then the displayed employee's id.
        intent.putExtra("DefEmps",UserInformation.getUserID(getApplicationContext())+","+getData("EmpID",true));
        startActivity(intent);
    }
    @Override
    public void onBackPressed() {
        // When opened from a notification as the only activity in its task, back opens the main
        // screen on the subordinates section instead of leaving the app.
        if(getIntent().getAction()!=null&&getIntent().getAction().equalsIgnoreCase("FromNotification")&&isTaskRoot())
        {
            Intent intent = new Intent(this,MainActivity.class);
            intent.putExtra("DefaultScreen",R.id.subordinates);
            startActivity(intent);
            finish();
        }
        else
        super.onBackPressed();
    }

    /**
     * Asks for confirmation, then runs the change-manager procedure; the reply comes back in
     * OnDBResult under REQUEST_CHANGE_MANAGER.
     */
    public  void changeManager(){
        if(menuDialog!=null&&menuDialog.isShowing())
            menuDialog.cancel();
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.setMessage("Releasing Subordinate...");
                progressDialog.show();
                menuDialog.cancel();
                // The query carries the signed-in user's id and the displayed employee's id, both
                // inserted by SqlString.format.
                String query = SqlString.format("HRApp_Droid_Proc_Manager_UserChangeManager @UserID='%s',@EmpID='%s'", UserInformation.getUserID(getApplicationContext()), getData("EmpID",true));
                sqlService.execSql(query,REQUEST_CHANGE_MANAGER,"REMOVE","REMOVE");
            }
        }).setNegativeButton("No", null).create();
        alertDialog.setMessage("Are you sure you want to change manager of "+getData("FirstName",false)+"?\n\nAfter doing so this person will be unable to use this app until registered under new manager.");
        alertDialog.setTitle("Warning");
        alertDialog.show();
    }
    /**
     * Same flow as changeManager, but with the removal procedure and REQUEST_REMOVE_USER, whose
     * success can also close this screen.
     */
    public void removeUser(){
        if(menuDialog!=null&&menuDialog.isShowing())
            menuDialog.cancel();
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.setMessage("Removing User...");
                progressDialog.show();
                menuDialog.cancel();
                String query = SqlString.format("HRApp_Droid_Proc_Manager_RemoveUser @UserID='%s',@EmpID='%s'", UserInformation.getUserID(getApplicationContext()), getData("EmpID",true));
                sqlService.execSql(query,REQUEST_REMOVE_USER,"REMOVE","REMOVE");
            }
        }).setNegativeButton("No", null).create();
        alertDialog.setMessage("Are you sure you want to remove "+getData("FirstName",false)+" from this organization?\n\nAfter doing so this person will be unable to use this app.");
        alertDialog.setTitle("Warning");
        alertDialog.show();
    }
    /**
     * Recomputes each menu item's visibility every time the menu opens, so it follows the latest
     * loaded details; a permission flag shows its item only when it equals "1".
     */
    public void onMenuClick(){
        LinearLayout flagll = menuView.findViewById(R.id.flagll);
        LinearLayout ticketll = menuView.findViewById(R.id.raiseticketll);
        LinearLayout meetingll = menuView.findViewById(R.id.callmeetingll);
        LinearLayout changemanagerll = menuView.findViewById(R.id.managerchangell);
        LinearLayout removeUserll = menuView.findViewById(R.id.removefromorgll);
        // A missing permission column reads as "-1" through getData, so its item stays hidden.
        if(getData("AllowRedFlag",true).equalsIgnoreCase("1")) {
            flagll.setVisibility(View.VISIBLE);
            flagll.setOnClickListener(v -> raiseFlag());
        }
        else{
            flagll.setVisibility(View.GONE);
        }
        // Raising a ticket is offered for every profile, including the user's own.
        ticketll.setOnClickListener(v -> raiseTicket());
        // A meeting cannot be called with oneself, so the item is hidden on the signed-in user's
        // own profile.
        if(getData("EmpID",true).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())))
            meetingll.setVisibility(View.GONE);
        else{
            meetingll.setOnClickListener(v->callMeeting());
            meetingll.setVisibility(View.VISIBLE);
        }
        if(getData("AllowChangeManager",true).equalsIgnoreCase("1")) {
            changemanagerll.setVisibility(View.VISIBLE);
            changemanagerll.setOnClickListener(v -> changeManager());
        }
        else {
            changemanagerll.setVisibility(View.GONE);
        }
        if(getData("AllowRemoveEmp",true).equalsIgnoreCase("1")) {
            removeUserll.setVisibility(View.VISIBLE);
            removeUserll.setOnClickListener(v -> removeUser());
        }
        else {
            removeUserll.setVisibility(View.GONE);
        }
        // Clears the sheet container's background (fully transparent ARGB 0) so only the inflated
        // menu layout draws.
        menuDialog.findViewById(R.id.design_bottom_sheet).setBackgroundColor(0x00000000);
        menuDialog.show();


    }
    ColumnWiseResultHashMap basicUserDetails;

    LinkedHashMap<String,ColumnWiseResultHashMap> data;
    /**
     * Compares by Gson JSON text; if either side is null the result is false, so a view that holds
     * no data yet is always filled.
     */
    public boolean checkSame(ColumnWiseResultHashMap oldData,ColumnWiseResultHashMap newData){
        return oldData != null && newData != null && new Gson().toJson(oldData).equals(new Gson().toJson(newData));
    }
    /**
     * Fills the scores tile, redrawing only when init is true or the scores differ from those
     * already shown.
     */
    public void updateScores(String layoutID, final ColumnWiseResultHashMap data){
        View tile = getView(layoutID,R.layout.user_info_scores_tile);
        viewHashMap.put(layoutID,tile);
        AllScoreViewV2 scoreView = tile.findViewById(R.id.allscoreview);
        TextView title = tile.findViewById(R.id.title);
        if(!(init || !checkSame(scoreView.getScores(),data)))
            return;
        scoreView.setScores(getData("EmpID",true),data);
        // MonthID is read as two-digit month then two-digit year; a value starting with 05 gives
        // the title "Scores May", and text that cannot be parsed gives "Invalid".
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMyy", Locale.ENGLISH);
        SimpleDateFormat nameFormat = new SimpleDateFormat("MMMM");
        try {
            Date date = dateFormat.parse(data.getColumnValue("MonthID", 0));
            title.setText("Scores "+nameFormat.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
            title.setText("Invalid");
        }
    }
    /**
     * Shows closed and pending ticket counts as returned; "View all" opens the ticket list for
     * this employee.
     */
    public void updateTicketCount(String layoutID, final ColumnWiseResultHashMap data){
        View tile = getView(layoutID,R.layout.user_info_ticketcount_tile);
        viewHashMap.put(layoutID,tile);
        TextView closedCountTv = tile.findViewById(R.id.closedcount);
        TextView pendingCountTv = tile.findViewById(R.id.pendingcount);
        Button btn = tile.findViewById(R.id.ticketviewall);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfo_Main_v3.this, TicketsList_Activity.class);
                intent.putExtra("data",basicUserDetails);
                startActivity(intent);
            }
        });
        closedCountTv.setText(data.getColumnValue("ClosedTickets",0));
        pendingCountTv.setText(data.getColumnValue("PendingTickets",0));
    }
    /**
     * Shows this month's and total flag counts; "View all" opens the flag list for this employee.
     */
    public void updateFlagCount(String layoutID, final ColumnWiseResultHashMap data){
        View tile = getView(layoutID,R.layout.user_info_flagcount_tile);
        viewHashMap.put(layoutID,tile);
        TextView totalCountTv = tile.findViewById(R.id.totalcount);
        TextView monthCountTv = tile.findViewById(R.id.monthcount);
        Button btn = tile.findViewById(R.id.flagviewall);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfo_Main_v3.this, FlagsListActivity.class);
                intent.putExtra("data",basicUserDetails);
                startActivity(intent);
            }
        });
        monthCountTv.setText(data.getColumnValue("MonthCount",0));
        totalCountTv.setText(data.getColumnValue("TotalCount",0));
    }
    public void updateBirthday(String layoutID, final ColumnWiseResultHashMap data){
        View tile = getView(layoutID,R.layout.user_info_birthday_tile);
        viewHashMap.put(layoutID,tile);
        TextView dobTv = tile.findViewById(R.id.date);
        // DOB is rendered as HTML, so the server may send markup in it.
        dobTv.setText(Html.fromHtml(data.getColumnValue("DOB",0)));
    }
    /**
     * Returns the cached tile for layoutID, or inflates layoutIs without a parent, caches it and
     * adds it straight to the list view.
     */
    public View getView(String layoutID, int layoutIs){
        View tile = viewHashMap.get(layoutID);
        if(tile==null){
            tile = LayoutInflater.from(this).inflate(layoutIs,null);
            viewHashMap.put(layoutID,tile);
            list.addView(tile);
        }
        return tile;
    }
    /**
     * Fills the work-trend graph, redrawing only when the data changed; the history button opens
     * WorkHistory_Main for this employee.
     */
    public void updateWorkTrend(String layoutID, final ColumnWiseResultHashMap data){
        View tile = getView(layoutID,R.layout.user_info_usage_tile);
        BarGraphView graphView = tile.findViewById(R.id.graph);
        Button historyBtn = tile.findViewById(R.id.workhistory);
        historyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfo_Main_v3.this,WorkHistory_Main.class);
                intent.putExtra("data",basicUserDetails);
                startActivity(intent);
            }
        });
        if(init || !checkSame(graphView.getData(),data))
        graphView.setColumnWiseResultHashMap(data);
    }
    /**
     * Fills the year-filled bar unless the percentage is "-1"; the bar receives a single column
     * named after the band that the percentage falls in.
     */
    public void updateYearFilled(String layoutID, final ColumnWiseResultHashMap data){
        View tile = getView(layoutID,R.layout.user_info_workpercent_tile);
        viewHashMap.put(layoutID,tile);
        CategoryStackedBar barView = tile.findViewById(R.id.stackedBar);
        if(!data.getColumnValue("YearFilledPercentage",0).equalsIgnoreCase("-1")) {
            // The percentage is truncated to an int; 45.7 becomes 45, which is at least 30 and
            // below 90, so the column is "Training".
            int per =(int) Float.parseFloat(data.getColumnValue("YearFilledPercentage", 0));
            ColumnWiseResultHashMap data2 = new ColumnWiseResultHashMap();
            String field;
            if (per < 30)
                field = "Miscellaneous";
            else if (per < 90)
                field = "Training";
            else
                field = "IT";
            data2.addResultColumn(new ResultColumn().setColumnID(field).addValueToArray(per + ""));
            if(init || !checkSame(barView.getData(),data2))
            barView.setChartData(data2);
        }

    }
/**
 * Opens the flag dialog for this employee with activity type and id set to "-1"; a RESULT_OK
 * return reloads the profile in onActivityResult.
 */
public void raiseFlag(){
    if(menuDialog!=null&&menuDialog.isShowing())
        menuDialog.cancel();
    ColumnWiseResultHashMap columnWiseResultHashMap = new ColumnWiseResultHashMap();
    columnWiseResultHashMap.addResultColumn("EmpID").addResultColumn("EmpName").addResultColumn("ActivityType").addResultColumn("ActivityID");
    // Uses getData without translation, so a missing column is sent as an empty string rather than
    // "-1".
    columnWiseResultHashMap.getColumn("EmpID").addValueToArray(getData("EmpID",false));
    columnWiseResultHashMap.getColumn("EmpName").addValueToArray(getData("FirstName",false)+" "+getData("LastName",false));
    columnWiseResultHashMap.getColumn("ActivityType").addValueToArray("-1");
    columnWiseResultHashMap.getColumn("ActivityID").addValueToArray("-1");
    Intent intent = new Intent(this, AddFlagDialog.class);
    intent.putExtra("data", columnWiseResultHashMap);
    startActivityForResult(intent, REQUEST_RAISE_FLAG);
}
/**
 * Read in onResume and set through the HomeWebViewTile listener.
 */
boolean refreshOnResume = false;

    @Override
    public void setRefreshOnResume(boolean refresh) {
        refreshOnResume = refresh;
    }
    /**
     * Renders the header and tiles from whatever getData currently sees: the intent values, the
     * cached details, or the last server reply.
     */
    public void setDetails(){
    username.setText(getData("UserName",false));
    smallfullname.setText(getData("FirstName",false)+" "+getData("LastName",false));
    // The employee code is appended in parentheses unless missing, giving for example "First Last
    // (code)".
    fullname.setText(getData("FirstName",false)+" "+getData("LastName",false)+(getData("EmpCode",true).equalsIgnoreCase("-1")?"":" ("+getData("EmpCode",false)+")"));
        setShiftData();
        setCurrShiftDataV2();

            inflateViews(data);

        // Any LeaveType value other than the "-1" missing marker shows the on-leave icon.
        if(!getData("LeaveType",true).equalsIgnoreCase("-1"))
        {
            onLeaveImg.setVisibility(View.VISIBLE);
        }
        else
            onLeaveImg.setVisibility(View.GONE);

        // EmpType "1" shows the app-user icon and any other present value the other icon; a
        // missing EmpType hides it.
        if(getData("EmpType",true).equalsIgnoreCase("-1")){
            userTypeIcon.setVisibility(View.GONE);
        }
       else {
           userTypeIcon.setVisibility(View.VISIBLE);
           if(getData("EmpType",true).equalsIgnoreCase("1")) {
               userTypeIcon.setImageResource(R.drawable.app_user_icon);
           }
           else {
               userTypeIcon.setImageResource(R.drawable.am_icon);
           }
       }
       flag.setVisibility(View.GONE);
        // The large photo is loaded with size -1 and the small one with 200.
        UserInformation.setEmpPhotoToHolder(this,getData("EmpID",false),bigimg,-1,false);
        UserInformation.setEmpPhotoToHolder(this,getData("EmpID",false),smallimg,200,false);
        // Tapping either photo opens the full-size viewer, but only when a photo URI exists for
        // this employee.
        if(UserInformation.getEmpPhotoUri(this,getData("EmpID",false))!=null){
            final Intent intent = new Intent(this, ImageViewer.class);
            intent.putExtra("data", UserInformation.getEmpPhotoUri(this,getData("EmpID",false)).toString());
            intent.putExtra("watermark",false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                smallimg.setForeground(getResources().getDrawable(R.drawable.genral_btn_ripple_white));
                bigimg.setForeground(getResources().getDrawable(R.drawable.genral_btn_ripple_white));
            }
            bigimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(intent);
                }
            });
            smallimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(intent);
                }
            });
        }
        // Editing is hidden when DOB, FirstName or LastName is missing, or when viewing someone
        // else without AllowEdit equal to "1".
        if(getData("DOB",true).equalsIgnoreCase("-1")||getData("FirstName",true).equalsIgnoreCase("-1")||getData("LastName",true).equalsIgnoreCase("-1")||(!getData("EmpID",true).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))&&!getData("AllowEdit",false).equalsIgnoreCase("1")))
            editprofilebtn.setVisibility(View.GONE);
        else {
            editprofilebtn.setVisibility(View.VISIBLE);
            editprofilebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UserInfo_Main_v3.this,UserEditProfile.class);
                    intent.putExtra("data",data.get("BasicInfo"));
                    startActivityForResult(intent,REQUEST_EDIT_PROFILE);
                }
            });
        }
        // Calling is hidden without a phone number and on one's own profile; the number dialed is
        // CountryCode and PhoneNo joined with no separator.
        if(getData("PhoneNo",true).equalsIgnoreCase("-1")||getData("EmpID",true).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())))
            callbtn.setVisibility(View.GONE);
        else {
            callbtn.setVisibility(View.VISIBLE);
            callbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(
                                    "tel", getData("CountryCode",false)+getData("PhoneNo",false),
                                    null));
                    startActivity(intent);
                }
            });
        }

            // Each counter row is shown only when its column is present; a failure here is logged
            // so the rest of the render is unaffected.
            try {
                activities.setText(getData("EmpActivities",false));
                subordinates.setText(getData("EmpSubordinates",false));
                kpis.setText(getData("EmpKPIS",false));
                level.setText(getData("EmpHierarchyLevel",false));

                 kpisll.setVisibility( getData("EmpKPIS",true).equalsIgnoreCase("-1")?View.GONE:View.VISIBLE);
                activitiesll.setVisibility(getData("EmpActivities",true).equalsIgnoreCase("-1")?View.GONE:View.VISIBLE);
                levelll.setVisibility(getData("EmpHierarchyLevel",true).equalsIgnoreCase("-1")?View.GONE:View.VISIBLE);
                subordinatesll.setVisibility(getData("EmpSubordinates",true).equalsIgnoreCase("-1")?View.GONE:View.VISIBLE);
            }
            catch (Exception e){
                e.printStackTrace();
            }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            if(requestCode==REQUEST_EDIT_PROFILE)
                getUserDetails();
            else if(requestCode==REQUEST_RAISE_FLAG)
                getUserDetails();
        }
    }

    /**
     * Colors the app bar and status bar from shift status, then lets RegistryStage override it:
     * "-2" gives gray and "0" yellow; any other stage keeps the shift color.
     */
    public void setShiftData(){
        if(getData("CurShiftStatus",true).equalsIgnoreCase("1")) {
            appBarLayout.setBackgroundColor(getResources().getColor(R.color.ShiftOpen));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ShiftOpen));
        }
        else {
            appBarLayout.setBackgroundColor(getResources().getColor(R.color.ShiftClosed));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ShiftClosed));
        }
        if(getData("RegistryStage",true).equalsIgnoreCase("-2")){
            appBarLayout.setBackgroundColor(getResources().getColor(R.color.Gray));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.Gray));
        }
        else if(getData("RegistryStage",true).equalsIgnoreCase("0")){
            appBarLayout.setBackgroundColor(getResources().getColor(R.color.Yellow));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.Yellow));

        }
    }

    /**
     * Starts the spinner on the UI thread, then sends the query from a new thread; the reply
     * arrives in onMultipleDBResult under REQUEST_USER_DETAILS.
     */
    public void getUserDetails(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
new Thread(new Runnable() {
    @Override
    public void run() {
        // Queries for the employee in basicUserDetails, so the intent or deep-link id decides
        // whose profile is loaded.
        String query = SqlString.format("HRApp_Droid_Proc_User_Information_GetValueV4 @UserID='%s',@EmpID='%s'",UserInformation.getUserID(getApplicationContext()),basicUserDetails.getColumnValue("EmpID",0));
        sqlService.execSql(query,REQUEST_USER_DETAILS,"Details","SPG");
    }
}).start();
    }
    /**
     * Once `data` is set, reads only its "BasicInfo" row 0 and never falls back to
     * basicUserDetails; before that it reads basicUserDetails.
     */
    public String getData(String columnID,boolean translate) {
        String value = "";
        boolean found = false;
        if(data!=null){
            ColumnWiseResultHashMap columnWiseResultHashMap =data.get("BasicInfo");
            if(columnWiseResultHashMap!=null&&columnWiseResultHashMap.getColumn(columnID)!=null) {
                value = columnWiseResultHashMap.getColumnValue(columnID, 0);
                found = true;
            }
        }
        else {
            if(basicUserDetails!=null){
            if(basicUserDetails.getColumn(columnID)!=null) {
                value = basicUserDetails.getColumnValue(columnID, 0);
                found = true;
            }
            }

        }
    // With translate a missing column yields "-1" and without it an empty string; for example a
    // missing PhoneNo reads as "-1" for checks but "" for display.
    if(translate&&!found)
        value = "-1";
    return value;
    }

    /**
     * Builds the check-in line, which a present check-out time replaces, with day counts taken in
     * the employee's timezone: 0 gives "today", 1 gives "yesterday", anything else a day-and-month
     * date.
     */
    public void setCurrShiftDataV2(){
    if(getData("CurShiftOpenTime",false)==null||getData("CurShiftOpenTime",true).equalsIgnoreCase("-1")){
        smallshifttime.setVisibility(View.GONE);
        shifttime.setText("");
    }
    else {
        // The stored time is converted from IST to the employee's timezone before it is formatted
        // as hours, minutes and AM or PM.
        String checkInTime = TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("CurShiftOpenTime", false)),getData("Timezone",false),"hh:mm a");
        Date checkInDate = new Date(System.currentTimeMillis());
        String status = "";
        int days = UserInformation.getDaysBetween(UserInformation.getDateFromDateTime(getData("CurShiftOpenTime",false)),checkInDate,getData("Timezone",false));
             if(days==0) status="Checked in today at "+checkInTime.toUpperCase();
        else if(days==1) status="Checked in yesterday at "+checkInTime.toUpperCase();
        else {
            SimpleDateFormat date = new SimpleDateFormat("dd MMM");
            status = "Checked in on "+ TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("CurShiftOpenTime",false)),getData("Timezone",false),"dd MMMM")+" at "+checkInTime.toUpperCase();//checked in on dd mm at hh:mm AM
        }
        if(getData("CurCheckoutTime",true)!=null&&!getData("CurCheckoutTime",true).equalsIgnoreCase("-1")) {
            String checkOutTime = TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("CurCheckoutTime",false)),getData("Timezone",false),"hh:mm a");
            int cdays = UserInformation.getDaysBetween(UserInformation.getDateFromDateTime(getData("CurCheckoutTime",false)),checkInDate,getData("Timezone",false));
                 if(cdays==0) status="Checked out today at "+checkOutTime.toUpperCase();
            else if(cdays==1) status="Checked out yesterday at "+checkOutTime.toUpperCase();
            else {
                SimpleDateFormat date = new SimpleDateFormat("dd MMM");
                status = "Checked out on "+ TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("CurCheckoutTime",false)),getData("Timezone",false),"dd MMMM")+" at "+checkOutTime.toUpperCase();
            }
        }
        smallshifttime.setVisibility(View.VISIBLE);
        shifttime.setVisibility(View.VISIBLE);
        smallshifttime.setText(status);
        // The timezone name is appended in small italics only to the large header line, and only
        // when it differs from the signed-in user's timezone.
        if(!TimezoneHelper.checkSameTimezoneAsUser(getApplicationContext(),getData("Timezone",false)))
        status+="<br><i><small>"+getData("Timezone",false)+"</small></i>";
        shifttime.setText(Html.fromHtml(status));
    }

}
    /**
     * Older variant of the shift text that counts days by subtracting day-of-month numbers and
     * always appends the timezone.
     */
    public void setCurrShiftData(){
        if(getData("CurShiftOpenTime",false)==null||getData("CurShiftOpenTime",true).equalsIgnoreCase("-1")){
            smallshifttime.setVisibility(View.GONE);

            shifttime.setText("");
        }
        else {
            Date dateNow = new Date();
            SimpleDateFormat yearFormat = new SimpleDateFormat("dd");
            int currDay = Integer.parseInt(yearFormat.format(dateNow));
            String checkInTime = TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("CurShiftOpenTime", false)),getData("Timezone",false),"hh:mm a");
            int shiftDay = Integer.parseInt(yearFormat.format(new Date(UserInformation.getDateFromDateTime(getData("CurShiftOpenTime",false)).getTime())));
            // Day-of-month 5 minus 3 gives 2 and so a dated text; today 1 against a shift on the
            // 31st gives -30, which also falls through to a dated text.
            int days = currDay - shiftDay;
            String status = "";
              if(days==0) status="Checked in today at "+checkInTime.toUpperCase();
            else if(days==1) status="Checked in yesterday at "+checkInTime.toUpperCase();
            else {
                SimpleDateFormat date = new SimpleDateFormat("dd MMMM");
                status = "Checked in on "+ TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("CurShiftOpenTime",false)),getData("Timezone",false),"dd MMMM")+" at "+checkInTime.toUpperCase();//checked in on dd mm at hh:mm AM
            }


            if(getData("CurCheckoutTime",true)!=null&&!getData("CurCheckoutTime",true).equalsIgnoreCase("-1")) {
                String checkOutTime = TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("CurCheckoutTime",false)),getData("Timezone",false),"hh:mm a");
                shiftDay = Integer.parseInt(yearFormat.format(new Date(UserInformation.getDateFromDateTime(getData("CurCheckoutTime",false)).getTime())));
                days = currDay - shiftDay;
                   if(days==0) status="Checked out today at "+checkOutTime.toUpperCase();
                else if(days==1) status="Checked out yesterday at "+checkOutTime.toUpperCase();
                else {
                    SimpleDateFormat date = new SimpleDateFormat("dd MMMM");
                    status = "Checked out on "+ TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("CurCheckoutTime",false)),getData("Timezone",false),"dd MMMM")+" at "+checkOutTime.toUpperCase();
                }
            }



            smallshifttime.setVisibility(View.VISIBLE);
            shifttime.setVisibility(View.VISIBLE);

            // Both header views receive this status, including the appended timezone markup.
            status+="<br><i>"+getData("Timezone",false)+"</i>";
            shifttime.setText(Html.fromHtml(status));
            smallshifttime.setText(status);
        }

    }


    /**
     * Called by SqlAPIServiceV2 with the offline state; this screen takes no action on it.
     */
    @Override
    public void DBCheck(boolean offline) {

    }
}
