/*
 * Runs a two-step shift closing screen. The activity list is fetched through SqlAPIServiceV2 on a
 * background thread, split into one result set per group and shown in SelectActivityFragment. NEXT
 * validates the checked tasks and swaps in SelectTATFragment for time entry. DONE opens a
 * five-level day rating dialog, and its submit button sends the tasks, their times and types, the
 * rating and the remarks in one closure call. Queries run off the UI thread, and the listener
 * callbacks post their view changes with runOnUiThread; the request codes tell them which query
 * answered, and shiftID and empID are fixed in onCreate before any query runs.
 */
package welmevia;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.HRTextView;

import helper_classes.HexLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * Acts as its own SqlAPIServiceV2 listener: onCreate passes it to the service both as the context
 * and as the receiver of query results.
 */
public class ShiftClosingMain extends AppCompatActivity implements SqlAPIServiceV2.Listener
{
    TextView heading;
    ImageButton backbtn;
    Button next,back;
    SearchView search;
    /**
     * Polled by the start-up thread in onCreate, which holds back the first getData call in 100 ms
     * steps while this is false; it starts out true.
     */
    boolean sqlServiceBound=true;
    SqlAPIServiceV2 sqlService;
    /**
     * checkedResultSet holds the rows the select step validated and is handed to the time step;
     * activityDetails maps "Config" plus one entry per GroupID to that group's activity rows.
     */
    LinkedHashMap<String,ColumnWiseResultHashMap> checkedResultSet,activityDetails;
    /**
     * selectActivityFragment is created in onCreate and reused by onBackClick, while
     * selectTATFragment is replaced by a new instance on each NEXT.
     */
    SelectActivityFragment selectActivityFragment;
    SelectTATFragment selectTATFragment;
    /**
     * Request codes passed to execSql and compared in the callbacks, to tell the activity list
     * query from the closure query.
     */
    int REQUEST_ACTIVITY_LIST = 0,REQUEST_SHIFT_CLOSURE =1;
    ColumnWiseResultHashMap shiftInfo;
    /**
     * "-1" acts as a sentinel. For shiftID it means the current shift, used when no ShiftID extra
     * arrives; dayRating keeps it until a rating image is tapped.
     */
    String shiftID="-1",empID="-1",dayRating="-1";
    /**
     * Shown during the closure request and cancelled in OnDBResult once the reply arrives.
     */
    CustomProgressDialog progressDialog;
    public ProgressBar progress;
    int shiftDuration;
    ImageButton retrybtn;
    /**
     * Sets the heading for the current step. On the task step the heading carries a date, taken
     * from the current shift's open time when shiftID is "-1" and otherwise parsed from shiftID as
     * two-digit year, month and day.
     */
    public void setTitle(boolean selectActivityFragmentVisible)
    {
        // sdf reads shiftID and sdt formats the date that is shown; both use the device locale, so
        // day and month names follow it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        SimpleDateFormat sdt = new SimpleDateFormat("EEEEEE, dd MMM, yyyy",Locale.getDefault());
        if(selectActivityFragmentVisible)
        {
            if(shiftID.equalsIgnoreCase("-1"))
            {
                Date date = UserInformation.getDateFromDateTime(UserInformation.getCurShiftOpenTime(getApplicationContext()));
                heading.setText("Select tasks for "+sdt.format(date));
            }
            else
            {
                try
                {
                    Date date = sdf.parse(shiftID);
                    heading.setText("Select tasks for "+sdt.format(date));
                }
                catch (ParseException e)
                {
                    // A shiftID that can't be parsed as yyMMdd drops the date from the heading
                    // instead of failing.
                    e.printStackTrace();
                    heading.setText("Select tasks");
                }
            }

        }
        else
        {
            heading.setText("Allocate time to chosen tasks");
        }
    }
    /**
     * Drives the forward button, whose label records the step. A label equal to "Next" ignoring
     * case (onBackClick sets "NEXT") moves from task choice to time entry; any other label, set to
     * "DONE" here, opens the rating dialog.
     */
    public void onNextClick()
    {
        if(next.getText().toString().equalsIgnoreCase("Next"))
        {
            // validateData returns null when nothing is checked, which keeps the user on this step
            // with a toast.
            checkedResultSet = selectActivityFragment.validateData();
            if(checkedResultSet!=null)
            {
                selectTATFragment = new SelectTATFragment();
                // The checked rows are handed to the new fragment before it is committed into the
                // frame.
                selectTATFragment.setData(checkedResultSet);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame,selectTATFragment);
                transaction.commit();
                setTitle(false);

                // Clearing the query with submit true and collapsing the SearchView leaves no
                // filter text behind while the search box is hidden on the time step.
                search.setQuery("",true);
                if(!search.isIconified())
                    search.onActionViewCollapsed();
                search.setVisibility(View.GONE);
                next.setText("DONE");
                back.setVisibility(View.VISIBLE);
            }
            else
            {
                Toast.makeText(getApplicationContext(),"No task selected!",Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // Builds the rating dialog by hand from five images, a remarks field and a submit
            // button. Remarks and submit stay hidden until a rating is picked, so submit can only
            // send a rating chosen in this dialog.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.shift_closure_day_rating_dialog);
            final ImageView dayRating1 = dialog.findViewById(R.id.day_rating_1);
            final ImageView dayRating2 = dialog.findViewById(R.id.day_rating_2);
            final ImageView dayRating3 = dialog.findViewById(R.id.day_rating_3);
            final ImageView dayRating4 = dialog.findViewById(R.id.day_rating_4);
            final ImageView dayRating5 = dialog.findViewById(R.id.day_rating_5);
            final HRTextView remarks = dialog.findViewById(R.id.remarks);
            final View submitBtn = dialog.findViewById(R.id.submitBtn);
            remarks.setVisibility(View.GONE);
            submitBtn.setVisibility(View.GONE);
            ViewGroup root = dialog.findViewById(R.id.rootll);
            // The layout root must carry a LayoutTransition; enabling CHANGING animates the resize
            // when remarks and submit appear.
            LayoutTransition lt = root.getLayoutTransition();
            lt.enableTransitionType(LayoutTransition.CHANGING);
            float dip = 12f;
            float dip2=0f;
            Resources r = getResources();
            // Unselected images get 12 dp of padding on each side and the selected one 0 dp, so
            // the chosen image draws larger inside the same bounds. applyDimension converts dp to
            // pixels, so 12 dp at a density of 2 becomes 24 px.
            final int notSelectedPadding =  Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dip , r.getDisplayMetrics()));
            final int selectedPadding =  Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dip2 , r.getDisplayMetrics()));
            dayRating1.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
            dayRating2.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
            dayRating3.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
            dayRating4.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
            dayRating5.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);

            // Unselected ratings are shown greyed out
            dayRating1.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()
            {
                {
                    setSaturation(0);
                }
            }));
            dayRating2.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()
            {
                {
                    setSaturation(0);
                }
            }));
            dayRating3.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()
            {
                {
                    setSaturation(0);
                }
            }));
            dayRating4.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()
            {
                {
                    setSaturation(0);
                }
            }));
            dayRating5.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()
            {
                {
                    setSaturation(0);
                }
            }));

            // All five rating listeners follow one pattern. Each stores its digit in dayRating,
            // reveals remarks and submit, gives its own image zero padding and no filter, and
            // resets the other four to padded and greyed, so exactly one image looks selected.
            dayRating1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dayRating = "1";
                    remarks.setVisibility(View.VISIBLE);
                    submitBtn.setVisibility(View.VISIBLE);
                    dayRating1.setPadding(selectedPadding,selectedPadding,selectedPadding,selectedPadding);
                    dayRating2.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating3.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating4.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating5.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating1.setColorFilter(null);
                    dayRating2.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()
                    {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating3.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()
                    {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating4.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()
                    {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating5.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()
                    {
                        {
                            setSaturation(0);
                        }
                    }));
                }
            });

            dayRating2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dayRating = "2";
                    remarks.setVisibility(View.VISIBLE);
                    submitBtn.setVisibility(View.VISIBLE);
                    dayRating2.setPadding(selectedPadding,selectedPadding,selectedPadding,selectedPadding);
                    dayRating1.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating3.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating4.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating5.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating2.setColorFilter(null);
                    dayRating1.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating3.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating4.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating5.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                }
            });

            dayRating3.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dayRating = "3";
                    remarks.setVisibility(View.VISIBLE);
                    submitBtn.setVisibility(View.VISIBLE);
                    dayRating3.setPadding(selectedPadding,selectedPadding,selectedPadding,selectedPadding);
                    dayRating2.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating1.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating4.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating5.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating3.setColorFilter(null);
                    dayRating2.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating1.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating4.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating5.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                }
            });

            // fourthRatingImage is the same view as dayRating4, so the fourth and fifth listeners
            // reach it under either name.
            final ImageView fourthRatingImage = dayRating4;
            View.OnClickListener dayRating4Listener =  new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dayRating = "4";
                    remarks.setVisibility(View.VISIBLE);
                    submitBtn.setVisibility(View.VISIBLE);
                    dayRating4.setPadding(selectedPadding,selectedPadding,selectedPadding,selectedPadding);
                    dayRating2.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating3.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating1.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating5.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating4.setColorFilter(null);
                    dayRating2.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating3.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating1.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating5.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                }
            };
            fourthRatingImage.setOnClickListener(dayRating4Listener);
            dayRating5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dayRating = "5";
                    remarks.setVisibility(View.VISIBLE);
                    submitBtn.setVisibility(View.VISIBLE);
                    dayRating5.setPadding(selectedPadding,selectedPadding,selectedPadding,selectedPadding);
                    dayRating2.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating3.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    fourthRatingImage.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating1.setPadding(notSelectedPadding,notSelectedPadding,notSelectedPadding,notSelectedPadding);
                    dayRating5.setColorFilter(null);
                    dayRating2.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating3.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                    fourthRatingImage.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                    dayRating1.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix() {
                        {
                            setSaturation(0);
                        }
                    }));
                }
            });
            // The submit listener is attached after show, but still before the hidden button can
            // be tapped.
            dialog.show();
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing first closes the rating dialog before the closure request shows
                    // its progress dialog.
                    dialog.dismiss();
                    // Empty remarks are sent as "-1"
                    fireShiftClose(dayRating, remarks.getValue().equalsIgnoreCase("") ? "-1" : remarks.getValue());
                }
            });
        }
    }
    /**
     * Starts the closure by showing a non-cancellable progress dialog. A background thread then
     * joins the time step's rows into comma lists and sends one stored procedure call with
     * REQUEST_SHIFT_CLOSURE; the reply lands in OnDBResult, which cancels the dialog.
     */
    public void fireShiftClose(String dayRating,String remarks)
    {
        progressDialog.setMessage("Saving work...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String activityIds="";
                String tats="";
                String activityTypes = "";
                // Reads the rows the time fragment holds. Groups are visited in the order of the
                // Config rows' GroupID values, and each of those GroupIDs must have a result set
                // in the map.
                LinkedHashMap<String, ColumnWiseResultHashMap> allResultSets = selectTATFragment.allResultSets;
                ColumnWiseResultHashMap config = allResultSets.get("Config");
                int minutesWorked=0;
                // Take one group with rows (ActID 5, TAT 30, type A) and (ActID 7, TAT 15, type
                // B), followed by a group with (ActID 9, TAT 45, type A). The loops build tats
                // "30,15,45", activityIds "5,7,9", activityTypes "A,B,A" and minutesWorked 90.
                for(int i =0;i<config.getRowCount();i++)
                {
                    ColumnWiseResultHashMap temp = allResultSets.get(config.getColumnValue("GroupID",i));
                    for(int j=0;j<temp.getRowCount();j++)
                    {
                        // A comma goes before every value but the first, checked on tats alone, so
                        // the three lists stay aligned by position.
                        if(!tats.equalsIgnoreCase(""))
                        {
                            tats+=",";
                            activityIds+=",";
                            activityTypes+=",";
                        }
                        tats+=temp.getColumnValue("TAT",j);
                        activityIds+=temp.getColumnValue("ActID",j);
                        activityTypes+=temp.getColumnValue("ActivityType",j);
                        // Each TAT must parse as a whole number of minutes, and the sum is sent as
                        // MinutesWorked.
                        minutesWorked+=Integer.parseInt(temp.getColumnValue("TAT",j));
                    }
                }
                // Each value goes into a quoted parameter through SqlString.format. empID and
                // shiftID come from onCreate, so a ShiftID extra closes that shift for the
                // employee given with it.
                String query = SqlString.format("HRApp_Droid_Proc_User_DayShift_ClosureV5 @EmpID='%s',@MinutesWorked='%s',@ActivityIDs='%s',@ShiftID='%s',@ActivityTATs='%s',@ActivityTypes='%s',@DayRating='%s',@DayRemarks='%s'",
                        empID,minutesWorked+"",activityIds,shiftID,tats,activityTypes,dayRating,remarks);
                sqlService.execSql(query,REQUEST_SHIFT_CLOSURE,"Closure","Closure");
            }
        }).start();
    }
    /**
     * Returns to the task step: shows search, hides back, restores the NEXT label and puts the
     * task fragment back in the frame. It reuses the existing fragment instance when there is one
     * rather than making a new one.
     */
    public void onBackClick()
    {
        if(selectActivityFragment==null)
            selectActivityFragment = new SelectActivityFragment();
        search.setVisibility(View.VISIBLE);
        back.setVisibility(View.GONE);
        next.setText("NEXT");
        // The fragment is given the activity's SearchView again before it is attached.
        selectActivityFragment.search = search;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame, selectActivityFragment);
        transaction.commit();
        setTitle(true);
    }
    /**
     * Binds the views, wires the three buttons, picks the shift and employee, shows the task
     * fragment and then loads the activity list on a background thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_closing_main);
        progressDialog = new CustomProgressDialog(this);
        next = findViewById(R.id.next);
        back = findViewById(R.id.back);
        progress = findViewById(R.id.progress);
        backbtn = findViewById(R.id.backbtn);
        back.setVisibility(View.GONE);
        retrybtn = findViewById(R.id.retrybtn);
        retrybtn.setVisibility(View.GONE);
        heading = findViewById(R.id.heading);
        search = findViewById(R.id.searchView);
        // The activity serves as both context and result listener for the query service.
        sqlService = new SqlAPIServiceV2(this,this);
        backbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onNextClick();
            }
        });
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackClick();
            }
        });
        // With a ShiftID extra, both IDs come from the intent. Without it, empID is the user ID
        // stored in UserInformation and shiftID stays "-1", meaning the current shift.
        if(getIntent().getStringExtra("ShiftID")!=null)
        {
            shiftID = getIntent().getStringExtra("ShiftID");
            empID = getIntent().getStringExtra("EmpID");
        }
        else
        {
            empID = UserInformation.getUserID(getApplicationContext());
        }

        // setTitle runs after heading is found, since it writes to that view.
        setTitle(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        selectActivityFragment = new SelectActivityFragment();
        selectActivityFragment.search = search;
        transaction.replace(R.id.frame,selectActivityFragment);
        transaction.commit();
        // Retry reruns getData on a new thread, as the start-up load does, which keeps the query
        // off the UI thread.
        retrybtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getData();
                    }
                }).start();
            }
        });
        // Wait for the SQL service before loading the activity list
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Polls every 100 ms; an interrupt is printed and the loop keeps waiting.
                while(!sqlServiceBound)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                getData();
            }
        }).start();
    }

    /**
     * On the time step, the back key returns to task choice instead of closing the screen; back's
     * visibility marks which step is shown.
     */
    @Override
    public void onBackPressed()
    {
        if(back.getVisibility()==View.VISIBLE)
            onBackClick();
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Called from worker threads. It posts the view changes, then sends the list query with
     * REQUEST_ACTIVITY_LIST, whose result sets come back through onMultipleDBResult.
     */
    public void getData()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Hiding retry and showing the spinner marks a load in progress; the result
                // callbacks hide the spinner again, and show retry on failure.
                retrybtn.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }
        });
        String query = SqlString.format("HRApp_Droid_Proc_User_DayShift_Activity_GetListV7 @EmpID='%s',@ShiftID='%s'",empID,shiftID);
        sqlService.execSql(query,REQUEST_ACTIVITY_LIST,"Activities","Activities");
    }

    @Override
    public void DBCheck(boolean state)
    {

    }

    /**
     * Turns the raw result sets into the map the task fragment shows: "Config" first, then one
     * result set per GroupID, in the order each GroupID first appears.
     */
    public void onActivityDataRecieved(LinkedHashMap<String,ColumnWiseResultHashMap> allResultSet)
    {
        shiftInfo = allResultSet.get("ShiftInfo");
        activityDetails = new LinkedHashMap<>();
        activityDetails.put("Config",allResultSet.get("Config"));
        ColumnWiseResultHashMap rs = allResultSet.get("ActivityList");
        // A missing or empty ActivityList makes the fragment show null instead.
        if(rs !=null && rs.getRowCount()!=0)
        {
            // Split the activity list into one result set per run of equal GroupID
            ColumnWiseResultHashMap rs1=null;
            for(int i=0;i<rs.getRowCount();i++)
            {
                // Each run starts from rs.getBlankCopy(), and every row in the run adds one value
                // to each of its columns.
                if(rs1==null)
                    rs1 = rs.getBlankCopy();
                for(ResultColumn col : rs1.getValues())
                {
                    rs1.getColumn(col.getColumnID()).addValueToArray(rs.getColumnValue(col.getColumnID(),i));
                }
                // A run ends at the last row or where the next row's GroupID differs, ignoring
                // case. GroupIDs A, A, B, A give runs of two A rows, one B row and one A row.
                if((i+1)==rs.getRowCount() || !rs.getColumnValue("GroupID",i).equalsIgnoreCase(rs.getColumnValue("GroupID",i+1)))
                {
                    // A GroupID met again after another group is appended to the set already
                    // stored, row by row and column by column, so the example above ends with
                    // three A rows and one B row.
                    if(activityDetails.get(rs.getColumnValue("GroupID",i))!=null)
                    {
                        ColumnWiseResultHashMap rs2 = activityDetails.get(rs.getColumnValue("GroupID",i));
                        for(int j1=0;j1<rs1.getRowCount();j1++)
                        {
                            for (ResultColumn col1 : rs2.getValues())
                            {
                                col1.addValueToArray(rs1.getColumnValue(col1.getColumnID(),j1));
                            }
                        }
                        activityDetails.put(rs.getColumnValue("GroupID",i),rs2);
                    }
                    else
                    {
                        // A GroupID's first run is stored as it is.
                        activityDetails.put(rs.getColumnValue("GroupID",i),rs1);
                    }
                    // Resetting rs1 makes the next row start a new run.
                    rs1=null;
                }
            }
            // The map is built on the callback's thread, but showData works on views, so it is
            // posted to the UI thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    selectActivityFragment.showData(activityDetails);
                }
            });
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    selectActivityFragment.showData(null);
                }
            });
        }
    }
    /**
     * Handles single result replies. Only the closure request acts on success, and any failed
     * request cancels the progress dialog.
     */
    @Override
    public void OnDBResult(final ColumnWiseResultHashMap resultSet, final int requestCode, SQLQueryResult result, String flag, String pageIdentifier)
    {
        if(result.getErrorCode().get()==0)
        {
                if(REQUEST_SHIFT_CLOSURE == requestCode)
                {
                    // getCommand reports whether the closure was accepted; only then is the stored
                    // shift status set to "0".
                    if(resultSet.getCommand())
                    {
                        UserInformation.setShiftStatus(getApplicationContext(),"0");
                    }
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            progressDialog.cancel();
                            MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(ShiftClosingMain.this);
                            // OK finishes with RESULT_OK only after an accepted closure; after a
                            // refusal it just closes the message and the time step stays on
                            // screen.
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if(resultSet.getCommand())
                                    {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            });
                            AlertDialog d = builder.create();
                            d.setCancelable(false);
                            // The server's message is rendered as HTML.
                            d.setMessage(Html.fromHtml(resultSet.getMsg("Message")));
                            d.show();
                        }
                    });
                }
        }
        // On failure, the activity list request swaps the spinner for the retry button, and the
        // progress dialog is cancelled whichever request failed.
        if(result.getErrorCode().get()!=0)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(requestCode == REQUEST_ACTIVITY_LIST)
                    {
                        progress.setVisibility(View.GONE);
                        retrybtn.setVisibility(View.VISIBLE);
                    }
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                }
            });
        }
    }

    /**
     * Handles multi result replies. Only the activity list request is acted on, and its spinner is
     * hidden whether or not it succeeded.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allResultSet, int requestCode, SQLQueryResult result, String flag, String pageIdentifier)
    {

        if(requestCode == REQUEST_ACTIVITY_LIST)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    progress.setVisibility(View.GONE);
                }
            });
            if(result.getErrorCode().get()==0)
            {
                // An "Error" result set means the list can't be shown: its message is displayed
                // and OK closes the screen. Otherwise the sets are parsed.
                if(allResultSet.get("Error")!=null)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AlertDialog dialog = new CustomAlertDialog().getBuilder(ShiftClosingMain.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).create();
                            dialog.setMessage(allResultSet.get("Error").getMsg("Error"));
                            dialog.show();
                        }
                    });
                }
                else
                {
                    onActivityDataRecieved(allResultSet);
                }
            }
        }
    }
    /**
     * The lifecycle overrides only log under the activity_icon tag before calling the superclass.
     */
    @Override
    protected void onPause() {
        HexLog.e("activity_icon","on Pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("activity_icon","on Resume");
        super.onResume();
    }

    @Override
    protected void onStop() {
        HexLog.e("activity_icon","on Stop");
        super.onStop();
    }
}
