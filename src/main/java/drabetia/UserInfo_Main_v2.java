/*
 * Shows one employee's profile: a collapsing header with name, photo, shift status and action
 * buttons, above a vertical list of tiles built from named result sets. onCreate takes the basic
 * details from the launching intent, or the signed-in user's ID, merges them into whatever
 * getEmpDetails returns for that EmpID and renders at once through setDetails. It then calls
 * getUserDetails, which runs a stored procedure on a background thread. onMultipleDBResult merges
 * the returned BasicInfo into basicUserDetails, replaces data, hands it to setEmpDetails and
 * renders again on the UI thread. getData feeds single BasicInfo values to all rendering code, and
 * getView keeps one tile per result-set name, so a second render updates tiles instead of adding
 * more.
 */
package drabetia;

import android.animation.LayoutTransition;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.AllScoreViewV2;
import custom_widgets.CategoryStackedBar;
import custom_widgets.ImageViewer;

import flag.AddFlagDialog;
import flag.FlagsListActivity;

import brarinix.BarGraphView;

import hierarchy_view.Hierarchy_View_Main_V2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.AddTicket_MainV3;
import tickets.TicketsList_Activity;

public class UserInfo_Main_v2 extends AppCompatActivity implements SqlAPIServiceV2.Listener
{
    /**
     * Request codes come from UserInformation.getUniqueID when the activity is constructed;
     * onMultipleDBResult and onActivityResult compare against them to tell their responses apart.
     */
    int REQUEST_USER_DETAILS=UserInformation.getUniqueID(),REQUEST_EDIT_PROFILE=UserInformation.getUniqueID();
    int REQUEST_RAISE_FLAG=UserInformation.getUniqueID();
    /**
     * Result sets keyed by name: "BasicInfo" holds the profile columns read by getData, and the
     * other keys feed the tiles in inflateViews. Stays null until getEmpDetails returns a map or
     * the first successful query arrives.
     */
    LinkedHashMap<String,ColumnWiseResultHashMap> data;
    /**
     * Details for the shown employee, built with only EmpID when the intent carries none; each
     * successful query adds or overwrites its BasicInfo columns here, and it is the object passed
     * on to the sub-screens.
     */
    ColumnWiseResultHashMap basicUserDetails;

    TextView fullname,smallfullname,shifttime,smallshifttime,username,activities,subordinates,level,history,editprofilebtn;
    ConstraintLayout header;
    ImageView bigimg,smallimg;
    Toolbar toolbar;
    ImageButton callbtn,ticketbtn,backbtn;
    LinearLayout activitiesll,levelll,subordinatesll;
    /**
     * When true, the tile update methods redraw even if checkSame finds the data unchanged.
     */
    boolean init=false;

    AppBarLayout appBarLayout;

    SwipeRefreshLayout refreshLayout;
    SqlAPIServiceV2 sqlService;

    LinearLayout toolbarProfileView,list;
    ImageBadgeView flag;

    /**
     * One inflated tile per result-set name, so renders after the first reuse the tile already in
     * the list.
     */
    HashMap<String, View> viewHashMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_screen_v2);
        postponeEnterTransition();
        appBarLayout=findViewById(R.id.profileactivity_appbar);
        toolbarProfileView=findViewById(R.id.toolbar_profile_view);
        editprofilebtn=findViewById(R.id.editprofilebtn);
        header=findViewById(R.id.header);
        list=findViewById(R.id.list);
        username=findViewById(R.id.username);
        fullname=findViewById(R.id.fullname);
        smallfullname=findViewById(R.id.smallfullname);
        smallshifttime=findViewById(R.id.smallshifttime);
        smallimg=findViewById(R.id.smallimg);

        shifttime=findViewById(R.id.shifttime);
        activities=findViewById(R.id.activities);
        subordinates=findViewById(R.id.subordinates);
        level=findViewById(R.id.hierarchylevel);
        toolbar=findViewById(R.id.toolbar);
        ticketbtn=findViewById(R.id.ticketbtn);
        flag=findViewById(R.id.flag);
        history=findViewById(R.id.history);
        callbtn=findViewById(R.id.callbtn);
        bigimg=findViewById(R.id.img);
        header=findViewById(R.id.header);
        backbtn=findViewById(R.id.backbtn);
        refreshLayout=findViewById(R.id.refresh);
        callbtn.setVisibility(View.GONE);
        subordinatesll=findViewById(R.id.subordinatesll);
        activitiesll=findViewById(R.id.activitiesll);
        levelll=findViewById(R.id.levelll);
        // Lets tiles that change size animate inside the list; the list must already have a
        // LayoutTransition, otherwise getLayoutTransition returns null here.
        list.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        viewHashMap=new HashMap<>();
        ticketbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefills the new ticket: AllocatedToEmpID is this profile's EmpID ("-1" when
                // absent) and CheckedByEmpID is the signed-in user.
                ColumnWiseResultHashMap tobepassed=new ColumnWiseResultHashMap();
                tobepassed.addResultColumn(new ResultColumn().setColumnID("AllocatedToEmpID").addValueToArray(getData("EmpID",true)));
                tobepassed.addResultColumn(new ResultColumn().setColumnID("CheckedByEmpID").addValueToArray(UserInformation.getUserID(getApplicationContext())));
                Intent intent=new Intent(UserInfo_Main_v2.this, AddTicket_MainV3.class);
                intent.putExtra("data",tobepassed);
                startActivity(intent);
            }
        });

        // Null when the activity is started without a "data" extra; the block below then falls
        // back to the signed-in user's own profile.
        basicUserDetails= (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");

        if(basicUserDetails==null)
        {
            basicUserDetails=new ColumnWiseResultHashMap();
            ResultColumn resultColumn=new ResultColumn().setColumnID("EmpID");
            resultColumn.addValueToArray(UserInformation.getUserID(getApplicationContext()));
            basicUserDetails.addResultColumn(resultColumn);
        }

        // Looks up details for the EmpID at row 0, so this screen can render before the query
        // returns.
        data= UserInformation.getEmpDetails(getApplicationContext(),basicUserDetails.getColumnValue("EmpID",0));

        // Intent values take priority: each column of basicUserDetails overwrites row 0 of the
        // matching BasicInfo column or is appended when BasicInfo lacks it. With no BasicInfo the
        // spinner runs until the query result arrives.
        if (data!=null && data.get("BasicInfo")!=null){
            for (ResultColumn columnWithValue : basicUserDetails.getValues()) {
                if(data.get("BasicInfo").getColumn(columnWithValue.getColumnID())!=null)
                    data.get("BasicInfo").getColumn(columnWithValue.getColumnID()).update(0,columnWithValue.getValues().get(0));
                else data.get("BasicInfo").addResultColumn(columnWithValue);
            }

        }
        else
            refreshLayout.setRefreshing(true);

        // A zero delay still defers setDetails to the main looper, so it runs after onCreate has
        // returned rather than inside it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setDetails();

            }
        },0);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // The offset i runs from 0 down to minus the total scroll range. With a range of
                // 400 and i of -360 the percentage is 0.9, the header alpha is 0.1 and the toolbar
                // profile alpha is (0.9-0.8)*5 = 0.5; the toolbar profile starts at 0.8 and
                // reaches 1 when fully collapsed.
                float percentage=((float) Math.abs(i)/(float)appBarLayout.getTotalScrollRange());
                header.setAlpha(1-percentage);
                toolbarProfileView.setAlpha((percentage-0.8f)*5f);
            }
        });

        // Must be created before the refresh listener or the thread below can call getUserDetails,
        // because that method sends the query through sqlService.
        sqlService=new SqlAPIServiceV2(this,this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                getUserDetails();
            }
        });

        levelll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(UserInfo_Main_v2.this, Hierarchy_View_Main_V2.class);
                startActivity(intent);
            }
        });

        subordinatesll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sub-screens receive basicUserDetails under "userdetails", so once a query
                // has been merged they also see every BasicInfo column.
                Intent intent=new Intent(UserInfo_Main_v2.this,SubordinatesListActivity.class);
                intent.putExtra("userdetails",basicUserDetails);
                startActivity(intent);
            }
        });

        activitiesll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(UserInfo_Main_v2.this,ActivitiesListActivity.class);
                intent.putExtra("userdetails",basicUserDetails);
                startActivity(intent);
            }
        });

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // getUserDetails posts the spinner to the UI thread and starts its own worker thread, so
        // this thread only triggers the first load.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getUserDetails();

            }
        }).start();

    }

    @Override
    public void onBackPressed() {

        // When launched with the action "FromNotification" (any case), back opens MainActivity
        // with DefaultScreen set to the subordinates id and finishes this screen instead of
        // returning to the previous one.
        if(getIntent().getAction()!=null && getIntent().getAction().equalsIgnoreCase("FromNotification"))
        {
            Intent intent=new Intent(UserInfo_Main_v2.this, MainActivity.class);
            intent.putExtra("DefaultScreen",R.id.subordinates);
            startActivity(intent);
            finish();
        }
        else
            super.onBackPressed();
    }

    public static String[] ordinals=new String[]{"th","st","nd","rd","th","th","th","th","th","th","th","th","th","th","th","th","th","th","th","th","th","st","nd","rd","th","th","th","th","th","th","th","st"};

    /**
     * Builds or updates one tile per result set on a background thread, in the map's key order,
     * which for the LinkedHashMap from a query is insertion order. Each update is posted to the UI
     * thread, followed by a 200 ms pause, so tiles appear one after another. Keys outside the six
     * cases, such as "BasicInfo", fall through the switch. Each posted runnable reads its result
     * set from the map only when it runs, after the loop has moved on.
     */
    public void inflateViews(HashMap<String, ColumnWiseResultHashMap> resultSets)
    {
        if(resultSets!=null)
        {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String rsname : resultSets.keySet()) {
                        // Empty result sets are skipped, so a tile drawn by an earlier render
                        // keeps its old content.
                        if(resultSets.get(rsname).getRowCount()==0)
                            continue;
                        UserInfo_Main_v2.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switch (rsname)
                                {
                                    case "YearFilled":updateYearFilled(rsname,resultSets.get(rsname));break;
                                    case "Score":updateScores(rsname,resultSets.get(rsname));break;
                                    case "WorkTrend":updateWorkTrend(rsname,resultSets.get(rsname));break;
                                    case "Birthday":updateBirthday(rsname,resultSets.get(rsname));break;
                                    case "RedFlags":updateFlagCount(rsname,resultSets.get(rsname));break;
                                    case "TicketCount":updateTicketCount(rsname,resultSets.get(rsname));break;
                                }
                            }
                        });
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            // An interrupted pause is logged and the loop continues with the next
                            // result set.
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        }
    }

    /**
     * Compares by Gson JSON text, so two maps are equal when they serialise the same. A null on
     * either side counts as different, so a widget with no data always gets its first draw.
     */
    public boolean checkSame(ColumnWiseResultHashMap first,ColumnWiseResultHashMap second)
    {
        return !(first==null || second==null) && new Gson().toJson(first).equals(new Gson().toJson(second));
    }

    public void updateScores(String sqlviewname,ColumnWiseResultHashMap data)
    {
        View view=getView(sqlviewname, R.layout.user_info_scores_tile);
        viewHashMap.put(sqlviewname,view);
        AllScoreViewV2 allScoreView=view.findViewById(R.id.allscoreview);
        TextView title=view.findViewById(R.id.title);
        // Redraws only when forced by init or when the widget's current scores differ from the new
        // set.
        if(init || !checkSame(allScoreView.getScores(),data))
        {
            allScoreView.setScores(getData("EmpID",true),data);
            // MonthID is parsed as two-digit month and year: "0324" parses to March and the title
            // becomes "Scores March". The month name uses the default locale, and a value that
            // does not parse leaves the title "Invalid".
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMyy", Locale.ENGLISH);
            SimpleDateFormat format2 = new SimpleDateFormat("MMMM");
            try {
                title.setText("Scores "+format2.format(dateFormat.parse(data.getColumnValue("MonthID",0))));
            } catch (ParseException e) {
                e.printStackTrace();
                title.setText("Invalid");
            }

        }
    }

    /**
     * Fills the ticket tile with ClosedTickets and PendingTickets from row 0, shown as the strings
     * returned; the listener is set again on every render.
     */
    public void updateTicketCount(String sqlviewname,ColumnWiseResultHashMap data)
    {
        View view=getView(sqlviewname, R.layout.user_info_ticketcount_tile);
        viewHashMap.put(sqlviewname,view);
        TextView closedcount=view.findViewById(R.id.closedcount),pendingcount=view.findViewById(R.id.pendingcount);

        Button button=view.findViewById(R.id.ticketviewall);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(UserInfo_Main_v2.this,TicketsList_Activity.class);
                intent.putExtra("data",basicUserDetails);
                startActivity(intent);
            }
        });

        closedcount.setText(data.getColumnValue("ClosedTickets",0));
        pendingcount.setText(data.getColumnValue("PendingTickets",0));
    }

    /**
     * Same pattern as the ticket tile, using MonthCount and TotalCount and opening the flags list
     * with basicUserDetails.
     */
    public void updateFlagCount(String sqlviewname,ColumnWiseResultHashMap data)
    {
        View view=getView(sqlviewname, R.layout.user_info_flagcount_tile);
        viewHashMap.put(sqlviewname,view);
        TextView totalcount=view.findViewById(R.id.totalcount),monthcount=view.findViewById(R.id.monthcount);

        Button button=view.findViewById(R.id.flagviewall);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(UserInfo_Main_v2.this, FlagsListActivity.class);
                intent.putExtra("data",basicUserDetails);
                startActivity(intent);
            }
        });

        monthcount.setText(data.getColumnValue("MonthCount",0));
        totalcount.setText(data.getColumnValue("TotalCount",0));
    }

    public void updateBirthday(String sqlviewname,ColumnWiseResultHashMap data)
    {
        View view=getView(sqlviewname,R.layout.user_info_birthday_tile);
        viewHashMap.put(sqlviewname,view);
        TextView text=view.findViewById(R.id.date);
        // The DOB value goes through Html.fromHtml, so any markup in it shows as styled text
        // rather than raw tags.
        text.setText(Html.fromHtml(data.getColumnValue("DOB",0)));
    }

    /**
     * Inflates the layout and appends it to the list only the first time a name is seen, so tile
     * order follows first appearance. Inflating with a null root means the tile's own root layout
     * attributes are not applied, and addView uses default layout parameters.
     */
    public View getView(String sqlviewname,int resource)
    {
        View presViewIfpres=viewHashMap.get(sqlviewname);
        if(presViewIfpres==null)
        {
            presViewIfpres= LayoutInflater.from(this).inflate(resource,null);
            viewHashMap.put(sqlviewname,presViewIfpres);
            list.addView(presViewIfpres);
        }

        return presViewIfpres;
    }

    public void updateWorkTrend(String resultsetname,final ColumnWiseResultHashMap data)
    {
        View itemView= getView(resultsetname,R.layout.user_info_usage_tile);
        BarGraphView graphView=itemView.findViewById(R.id.graph);
        Button button=itemView.findViewById(R.id.workhistory);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(UserInfo_Main_v2.this, WorkHistory_Main.class);
                intent.putExtra("data",basicUserDetails);
                startActivity(intent);
            }
        });
        // Same redraw rule as the scores tile: the graph is replaced only when forced by init or
        // when its data differs.
        if(init || !checkSame(graphView.getData(),data))
            graphView.setColumnWiseResultHashMap(data);
    }

    public void updateYearFilled(final String resultsetname,ColumnWiseResultHashMap data)
    {
        View itemView= getView(resultsetname,R.layout.user_info_workpercent_tile);
        viewHashMap.put(resultsetname,itemView);
        CategoryStackedBar categoryStackedBar=itemView.findViewById(R.id.stackedBar);
        // "-1" means no percentage and leaves the bar as it is. Otherwise the value is truncated
        // to an int and bucketed: 90 and above is IT, below 30 is Miscellaneous, anything between
        // is Training. "72.6" becomes 72 and a single "Training" column holding "72".
        if(!data.getColumnValue("YearFilledPercentage",0).equalsIgnoreCase("-1"))
        {
            int perc= (int) Float.parseFloat(data.getColumnValue("YearFilledPercentage",0));
            String category;
            if(perc>=90) category="IT";
            else if(perc<30) category="Miscellaneous";
            else category="Training";
            ColumnWiseResultHashMap chartdata=new ColumnWiseResultHashMap();
            ResultColumn columnWithValue=new ResultColumn().setColumnID(category).addValueToArray(perc+"");
            chartdata.addResultColumn(columnWithValue);
            if(init ||  !checkSame(categoryStackedBar.getData(),chartdata))
                categoryStackedBar.setChartData(chartdata);

        }
    }

    /**
     * Opens the flag dialog with basicUserDetails plus the target employee's name and ID; it is
     * started for a result, so RESULT_OK reloads the page in onActivityResult.
     */
    public void raiseFlag()
    {
        Intent intent=new Intent(this, AddFlagDialog.class);
        ColumnWiseResultHashMap dataCopy=basicUserDetails.getCopy();

        dataCopy.addResultColumn(new ResultColumn().setColumnID("AllocatedToEmpName").addValueToArray(getData("Firstname",false)+" "+getData("LastName",false)));
        dataCopy.addResultColumn(new ResultColumn().setColumnID("AllocatedToEmpID").addValueToArray(getData("EmpID",false)));

        intent.putExtra("data",dataCopy);
        startActivityForResult(intent,REQUEST_RAISE_FLAG);
    }

    /**
     * Runs on the UI thread, once from onCreate's deferred runnable and again after each
     * successful query; each run sets texts, visibility and click listeners afresh from getData.
     */
    public void setDetails()
    {
        username.setText(getData("UserName",false));
        smallfullname.setText(getData("FirstName",false)+" "+getData("LastName",false));
        fullname.setText(getData("FirstName",false)+" "+getData("LastName",false));

        setShiftData();
        setCurrShiftDataV2();
        inflateViews(data);

        // The flag button shows only when AllowRedFlag is "1" (any case); a missing column yields
        // "-1" and hides it.
        if(getData("AllowRedFlag",true).equalsIgnoreCase("1"))
        {
            flag.setVisibility(View.VISIBLE);
            flag.setOnClickListener((v)->{
                raiseFlag();
            });
        }
        else flag.setVisibility(View.GONE);

        // The photo for this EmpID is set into both images, with different size arguments for the
        // header image and the toolbar image.
        UserInformation.setEmpPhotoToHolder(this,getData("EmpID",false),bigimg,-1,false);
        UserInformation.setEmpPhotoToHolder(this,getData("EmpID",false),smallimg,200,false);

        // Only when a photo Uri exists do both images become clickable, opening ImageViewer with
        // the Uri string and watermark off. The ripple foreground needs API 23, where
        // View.setForeground was added.
        if(UserInformation.getEmpPhotoUri(this,getData("EmpID",false))!=null)
        {
            Intent intent=new Intent(this, ImageViewer.class);
            intent.putExtra("data",UserInformation.getEmpPhotoUri(this,getData("EmpID",false)).toString());
            intent.putExtra("watermark",false);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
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

        // Edit profile appears only on the signed-in user's own profile and only when DOB,
        // FirstName, PhoneNo and LastName are all present, since getData reports a missing column
        // as "-1". The editor receives the BasicInfo result set.
        if(!getData("DOB",true).equalsIgnoreCase("-1") && !getData("FirstName",true).equalsIgnoreCase("-1") && !getData("PhoneNo",true).equalsIgnoreCase("-1") && !getData("LastName",true).equalsIgnoreCase("-1") && getData("EmpID",true).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())))
        {
            editprofilebtn.setVisibility(View.VISIBLE);
            editprofilebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(UserInfo_Main_v2.this,UserEditProfile.class);
                    intent.putExtra("data",data.get("BasicInfo"));
                    startActivityForResult(intent,REQUEST_EDIT_PROFILE);
                }
            });
        }
        else
            editprofilebtn.setVisibility(View.GONE);

        // The call button shows only when PhoneNo is present; ACTION_DIAL opens the dialer with
        // the number filled in and places no call. The number is read at click time, so it follows
        // the latest data.
        if(!getData("PhoneNo",true).equalsIgnoreCase("-1"))
        {
            callbtn.setVisibility(View.VISIBLE);
            callbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getData("PhoneNo",false), null));
                    startActivity(intent);
                }
            });
        }
        else
            callbtn.setVisibility(View.GONE);
        try
        {
            activities.setText(getData("EmpActivities",false));
            subordinates.setText(getData("EmpSubordinates",false));
            level.setText(getData("EmpHierarchyLevel",false));
        }
        catch (Exception e){e.printStackTrace();}
    }

    @Override//for edit profile and raised flag
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Edit profile and raise flag both reload the page, but only when the started activity
        // returns RESULT_OK.
        if(resultCode==RESULT_OK)
        {
            if(requestCode==REQUEST_EDIT_PROFILE) getUserDetails();//refresh the page
            else if(requestCode==REQUEST_RAISE_FLAG) getUserDetails();//refresh the page
        }
    }

    public void setShiftData()
    {
        // CurShiftStatus "1" colours the app bar and status bar with the open colour; any other
        // value, including a missing column ("-1"), uses the closed colour.
        if(getData("CurShiftStatus",true).equalsIgnoreCase("1"))
        {
            appBarLayout.setBackgroundColor(getResources().getColor(R.color.ShiftOpen));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ShiftOpen));
        }
        else
        {
            appBarLayout.setBackgroundColor(getResources().getColor(R.color.ShiftClosed));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ShiftClosed));
        }
    }

    /**
     * Safe to call from any thread because the spinner is set through runOnUiThread; the query
     * runs on a new thread with the signed-in user ID and this profile's EmpID, and its result
     * arrives in onMultipleDBResult tagged REQUEST_USER_DETAILS.
     */
    public void getUserDetails()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                String enquery= SqlString.format("HRApp_Droid_Proc_User_Information_GetValueV2 @UserID='%s',@EmpID='%s'",UserInformation.getUserID(getApplicationContext()),basicUserDetails.getColumnValue("EmpID",0));
                sqlService.execSql(enquery,REQUEST_USER_DETAILS,"Details","SPG");
            }
        }).start();
    }

    /**
     * While data is non-null only BasicInfo is read, with no fallback to basicUserDetails even
     * when BasicInfo lacks the column; while data is null basicUserDetails is read instead. A
     * missing column gives "-1" when giveMinus1OnNull is true, else "". On a BasicInfo without
     * PhoneNo, getData("PhoneNo", true) returns "-1".
     */
    public String getData(String viewname,boolean giveMinus1OnNull)
    {
        ColumnWiseResultHashMap data;
        if(this.data!=null)
        {
            data=this.data.get("BasicInfo");
            if (data!=null)
            {
                if (data.getColumn(viewname)!=null)
                {
                    return data.getColumnValue(viewname, 0);
                }
            }
        }
        else
        {
            data=this.basicUserDetails;
            if (data!=null)
            {
                if (data.getColumn(viewname)!=null)
                {
                    return data.getColumnValue(viewname,0);
                }
            }
        }

        // column not present
        if(giveMinus1OnNull) return "-1";
        else return "";
    }

    /**
     * With no check-in time the small shift line is hidden and the large one cleared. Otherwise
     * the text reads today, yesterday or a "dd MMM" date, depending on whether getDaysBetween
     * returns 0, 1 or anything else. When getDaysBetween gives 1 for a 09:05 check-in, the text is
     * "Checked in yesterday at 09:05 AM". A recorded checkout time replaces the whole text with
     * the matching checkout wording.
     */
    public  void setCurrShiftDataV2()
    {
        if(getData("CurShiftOpenTime",false)==null || getData("CurShiftOpenTime",true).equalsIgnoreCase("-1"))
        {
            smallshifttime.setVisibility(View.GONE);
            shifttime.setText("");
            return;
        }

        String d;
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("hh:mm a");
        Date curTime = UserInformation.getDateFromDateTime(getData("CurShiftOpenTime", false));
        String firstPartTime=simpleDateFormat.format(curTime);
        Date typtime= new Date(System.currentTimeMillis());
        int diff=UserInformation.getDaysBetween(curTime,typtime);
        if(diff==0) d= "Checked in today at "+firstPartTime.toUpperCase();
        else if(diff==1) d= "Checked in yesterday at "+ firstPartTime.toUpperCase();
        else {
            d= "Checked in on "+new SimpleDateFormat("dd MMM").format(curTime)+ " at "+firstPartTime.toUpperCase();
        }

        if(getData("CurCheckoutTime",true)!=null && !getData("CurCheckoutTime",true).equalsIgnoreCase("-1"))
        {
            Date checkouttime=UserInformation.getDateFromDateTime(getData("CurCheckoutTime",false));
            String firstPartTime1=simpleDateFormat.format(checkouttime);
            int diff2=UserInformation.getDaysBetween(checkouttime,typtime);
            if(diff2==0) d= "Checked out today at "+firstPartTime1.toUpperCase();
            else if(diff2==1) d= "Checked out yesterday at "+ firstPartTime1.toUpperCase();
            else d= "Checked out on "+new SimpleDateFormat("dd MMM").format(checkouttime)+ " at "+firstPartTime1.toUpperCase();
        }
        smallshifttime.setVisibility(View.VISIBLE);
        shifttime.setVisibility(View.VISIBLE);
        shifttime.setText(d);
        smallshifttime.setText(d);
    }

    /**
     * Same text rules as setCurrShiftDataV2, but the day difference is today's day of month minus
     * the event's day of month, and other dates use "dd MMMM". Today the 5th and a check-in on the
     * 3rd gives 2, so "Checked in on 03 March at ..."; today the 1st and a check-in on the 31st
     * gives -30, which also falls to the dated wording.
     */
    public void setCurrShiftData()
    {
        if(getData("CurShiftOpenTime",false)==null || getData("CurShiftOpenTime",true).equalsIgnoreCase("-1"))
        {
            smallshifttime.setVisibility(View.GONE);
            shifttime.setText("");
            return;
        }

        String d;
        Date typtime;
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("hh:mm a");
        typtime = new Date();
        SimpleDateFormat format1 = new SimpleDateFormat("dd");
        int todaydate=Integer.parseInt(format1.format(typtime));
        Date curTime = UserInformation.getDateFromDateTime(getData("CurShiftOpenTime", false));
        String firstPartTime=simpleDateFormat.format(curTime);
        int diff=todaydate-Integer.parseInt(format1.format(curTime));
        if(diff==0) d= "Checked in today at "+firstPartTime.toUpperCase();
        else if(diff==1) d= "Checked in yesterday at "+ firstPartTime.toUpperCase();
        else {
            d= "Checked in on "+new SimpleDateFormat("dd MMMM").format(curTime)+ " at "+firstPartTime.toUpperCase();
        }

        if(getData("CurCheckoutTime",true)!=null && !getData("CurCheckoutTime",true).equalsIgnoreCase("-1"))
        {
            Date checkouttime=UserInformation.getDateFromDateTime(getData("CurCheckoutTime",false));
            String firstPartTime1=simpleDateFormat.format(checkouttime);
            int diff2=todaydate-Integer.parseInt(format1.format(checkouttime));
            if(diff2==0) d= "Checked out today at "+firstPartTime1.toUpperCase();
            else if(diff2==1) d= "Checked out yesterday at "+ firstPartTime1.toUpperCase();
            else d= "Checked out on "+new SimpleDateFormat("dd MMMM").format(checkouttime)+ " at "+firstPartTime1.toUpperCase();
        }
        smallshifttime.setVisibility(View.VISIBLE);
        shifttime.setVisibility(View.VISIBLE);
        shifttime.setText(d);
        smallshifttime.setText(d);
    }

    /**
     * Left empty, since this screen's query asks for several result sets and its answer arrives in
     * onMultipleDBResult.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap data, int requestid, SQLQueryResult SQLQueryResult, String offlineinsertrule, String servername) {}

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> data, int requestid, SQLQueryResult SQLQueryResult, String offlineinsertrule, String servername) {
        // Only the user-details request with error code 0 changes the screen. BasicInfo columns
        // are merged into basicUserDetails first, adding new ones and overwriting row 0 of
        // existing ones. Then data is replaced, so getData reads the new BasicInfo, and the result
        // is passed to setEmpDetails under the EmpID before rendering again on the UI thread.
        if(requestid==REQUEST_USER_DETAILS && SQLQueryResult.getErrorCode().get()==0)
        {
            for (ResultColumn resultColumn : data.get("BasicInfo").getValues()) {
                if (this.basicUserDetails.getColumn(resultColumn.getColumnID()) == null)
                    this.basicUserDetails.addResultColumn(resultColumn);
                else
                    this.basicUserDetails.getColumn(resultColumn.getColumnID()).update(0, resultColumn.getValues().get(0));
            }

            this.data=data;
            UserInformation.setEmpDetails(getApplicationContext(),getData("EmpID",true),this.data);
            UserInfo_Main_v2.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setDetails();
                }
            });
        }

        // The spinner is stopped on every callback, including failures and other request IDs, so a
        // failed reload does not leave it running.
        UserInfo_Main_v2.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(refreshLayout!=null)
                    refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Left empty; online status does not change this screen.
     */
    @Override
    public void DBCheck(boolean onlinestatus) {
    }
}
