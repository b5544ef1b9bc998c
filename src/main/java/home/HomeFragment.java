/*
 * Runs a home dashboard screen that inflates one layout, keeps it across view recreations, and
 * fills its cards from local state and from a single multi-result server query. getHomeInfo sends
 * the query through the hosting MainActivity with REQUEST_HOME_DATA. onMultipleDBResult accepts
 * only that request code, stores the keyed result sets with the fetch time, and posts UI-thread
 * passes that hand each key to its card method. Shift, GPass and reminder sections read stored
 * values from UserInformation instead. A worker thread from startUpdate redraws shift time and
 * reminders every 30 seconds until stopUpdate runs or the fragment detaches.
 */
package home;

import obvero.ActivityViewMain;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import calendar.CalendarService;
import calendar.CalendarSettings;

import categories.Categories;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.valtavel.hr.Your_QRCode_Screen;

import custom_widgets.AttachmentViewerDialog;
import custom_widgets.CustomAlertDialog;
import custom_widgets.TutorialBtnWidget;

import brarinix.BarGraphView;

import helper_classes.HexLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import location_tracker.LiveTrackerSummaryMap;
import location_tracker.LocationLoggerService;

import meetings.MeetingView_Main;

import notification.FCMVerifier;

import reminder.ReminderActivity;
import reminder.ReminderReciever;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketView_Main;

import todo.Activity_ToDoList;

import tutorial.TutorialVideoHelperV2;

import drabetia.UserInfo_Main_v3;

public class HomeFragment extends Fragment implements MainActivity.MainActivityListener, HomeWebViewTile.Listener, CalendarService.Listener {

    /**
     * Root view, inflated once and then reused. onCreateView returns this same object on later
     * calls, so lookups and listeners bound on the first pass survive view recreation. Most
     * methods below dereference it without a null check, so they assume onCreateView has already
     * run at least once.
     */
    View Fragview;
    TextView header;
    /**
     * Host activity, obtained by casting getActivity(). The cast makes this fragment usable only
     * inside MainActivity. It receives the shift, overtime, leave and GPass button clicks, sends
     * the home query, and switches screens for the "view all" buttons.
     */
    MainActivity mainActivity;
    ExtendedFloatingActionButton actionButton, pendingInvoicePayNowBtn, freeTrialPlansBtn,freeTrialPayBtn;
    ImageButton overtimeBtn,leavebtn,calendarcancelbtn;
    CardView remindercard,freeTrialCard,pendingInvoiceCard,tutorialCard,inviteTeamCard,batteryCard;
    LinearLayout homelist,shifttime,broadcastll,webViewll;
    TextView shifttimemins,shifttimehrs,overtime,checkintype,freeTrialMsg,pendingInvoiceMsg;
    SwipeRefreshLayout refreshLayout;
    Context context;
    ScrollView scrollView;
    View otleavebg,leavetxt,ottxt;
    ReminderListAdapter reminderListAdapter;
    CardView calendarcard,locationCard,todCard;
    Button calendarbtn,grantbatteryPermissionBtn,stuckBatteryBtn;
    TextView calendarmsg;
    /**
     * Holds -1 until the first successful home fetch, then the wall-clock millis of the latest
     * success. refreshHome reads -1 as "never fetched" and fires at once; otherwise it uses the
     * value to enforce the six-minute staleness window.
     */
    public Long lastFetchTime=-1L;
    /**
     * True until the first successful fetch has been drawn. The final runnable in
     * onMultipleDBResult uses it to scroll to the top only once, so later refreshes keep the
     * user's scroll position.
     */
    boolean initialFetch=true;
    /**
     * Request code for the battery-optimization settings screen, taken from
     * UserInformation.getUniqueID(). onActivityResult compares against it to re-check the
     * exemption, while still passing every result on to the web view tiles.
     */
    int IGNORE_BATTERY_OPTIMIZATION_REQUEST = UserInformation.getUniqueID();
    /**
     * Guards the birthday card's popper animation and banner image so inflateTodayBirthdays sets
     * them once per fragment instance, not on every refresh.
     */
    boolean animationset=false;
    LottieAnimationView lottieAnimationView;
    /**
     * runTimer is cleared by stopUpdate to end the update loop. initDone turns true after the
     * first onCreateView pass; before that the loop only polls every 100 ms and touches no views.
     */
    boolean runTimer=true,initDone=false;
    /**
     * The worker that owns the update loop. Each loop pass checks that it is still this thread, so
     * a new startUpdate retires the previous worker at its next check. The field is volatile so
     * the old worker sees the replacement.
     */
    volatile Thread updateThread;
    /**
     * Signature of the shift state that updateShiftBtnStatus last drew. The starting "-1" forces a
     * full render on the first call. Any change in the seven stored values it is built from forces
     * a re-render.
     */
    String data="-1";
    /**
     * Request code passed to fireQuery. onMultipleDBResult ignores results whose resultCount
     * differs from it.
     */
    int REQUEST_HOME_DATA=100;
    /**
     * Result sets from the latest successful home fetch, keyed by section name such as "Broadcast"
     * or "ShiftDetails". Null means nothing has loaded yet: refreshHome then always fetches, and a
     * failed fetch shows the host's retry button.
     */
    HashMap<String,ColumnWiseResultHashMap> resultHashMapHashMap;

    /**
     * Binds the view on the first call only. Every call, including returns to this fragment, then
     * runs refreshHome and starts a fresh update thread. So the six-minute check, not view
     * creation, decides whether the server is queried again.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context=getActivity();
        mainActivity= (MainActivity) context;
        // Everything inside this block runs once per fragment instance. A later onCreateView gets
        // the cached view with its listeners already bound.
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.fragment_home_layout, container, false);
            header = Fragview.findViewById(R.id.shiftdetails);

            freeTrialMsg=Fragview.findViewById(R.id.freeTrialMsg);
            freeTrialCard=Fragview.findViewById(R.id.freeTrialCard);
            freeTrialPlansBtn=Fragview.findViewById(R.id.freeTrialPlansBtn);
            freeTrialPayBtn=Fragview.findViewById(R.id.freeTrialPayBtn);

            pendingInvoiceCard=Fragview.findViewById(R.id.pendingInvoiceCard);
            pendingInvoiceMsg=Fragview.findViewById(R.id.pendingInvoiceMsg);
            pendingInvoicePayNowBtn=Fragview.findViewById(R.id.pendingInvoiceBtn);

            todCard=Fragview.findViewById(R.id.todcard);
            locationCard=Fragview.findViewById(R.id.locationcard);

            actionButton =Fragview. findViewById(R.id.actionBtn);
            overtimeBtn =  Fragview.findViewById(R.id.overtimebtn);
            leavebtn =Fragview.findViewById(R.id.leavebtn);
            otleavebg=Fragview.findViewById(R.id.otleavebg);
            leavetxt=Fragview.findViewById(R.id.leavetxt);
            ottxt=Fragview.findViewById(R.id.ottxt);
            actionButton.setOnClickListener(v -> mainActivity.onShiftBtnClick());
            overtimeBtn.setOnClickListener(v -> mainActivity.onOvertimeBtnClick());
            leavebtn.setOnClickListener(v -> mainActivity.onLeaveBtnClick());
            lottieAnimationView = Fragview.findViewById(R.id.animationView);


            remindercard = Fragview.findViewById(R.id.remindercard);

            tutorialCard=Fragview.findViewById(R.id.tutorialCard);

            inviteTeamCard=Fragview.findViewById(R.id.inviteTeamCard);

            homelist=Fragview.findViewById(R.id.ll);
            broadcastll=Fragview.findViewById(R.id.boradcastll);
            scrollView=Fragview.findViewById(R.id.scrollView);

            overtime=Fragview.findViewById(R.id.overtime);
            checkintype=Fragview.findViewById(R.id.checkintype);
            calendarcard=Fragview.findViewById(R.id.calendarcard);
            calendarbtn=Fragview.findViewById(R.id.calendarbtn);
            calendarmsg=Fragview.findViewById(R.id.calendarmsg);
            calendarcancelbtn=Fragview.findViewById(R.id.calendarcancelbtn);

            grantbatteryPermissionBtn=Fragview.findViewById(R.id.grantbatteryPermissionBtn);
            stuckBatteryBtn=Fragview.findViewById(R.id.stuckBatteryBtn);
            batteryCard=Fragview.findViewById(R.id.batteryCard);

            // Server-driven cards start hidden. Each becomes visible only when its inflate method
            // receives data, so a slow or failed fetch shows no empty shells.
            freeTrialCard.setVisibility(View.GONE);
            pendingInvoiceCard.setVisibility(View.GONE);
            calendarcard.setVisibility(View.GONE);
            todCard.setVisibility(View.GONE);
            locationCard.setVisibility(View.GONE);
            tutorialCard.setVisibility(View.GONE);
            inviteTeamCard.setVisibility(View.GONE);


            // Animates size changes of the home list, for example when inflateUpcomingBirthdays
            // adds or removes its tile. getLayoutTransition() returns null unless the layout
            // declares one, so this line relies on the layout file enabling layout animations on
            // that list.
            homelist.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            shifttime=Fragview.findViewById(R.id.shifttime);
            shifttimemins=Fragview.findViewById(R.id.shifttimemins);
            shifttimehrs=Fragview.findViewById(R.id.shifttimehrs);

            refreshLayout=Fragview.findViewById(R.id.refresh);






            // Draws the shift button from stored state right away, before any server response, so
            // the screen is usable offline.
            updateShiftBtnStatus();

            webViewll=Fragview.findViewById(R.id.webViewll);


            // The static leaderboard card stays hidden until setLeaderboard receives at least one
            // row.
            Fragview.findViewById(R.id.leaderboardcard).setVisibility(View.GONE);

            // Decides whether the battery card is shown. It is checked again on return from system
            // settings and after each successful fetch.
            checkBatteryOptimization();



            // Pull-to-refresh calls getHomeInfo directly and bypasses the six-minute check in
            // refreshHome. onMultipleDBResult stops the spinner whether the query succeeds or
            // fails.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getHomeInfo();
                }
            });

        }
        // Runs on every onCreateView, not only the first. refreshHome itself decides whether the
        // stored results are stale enough to fetch again.
        refreshHome();
        // Set before startUpdate so the new worker goes straight to its 30-second cycle instead of
        // the 100 ms wait.
        initDone=true;
        startUpdate();
        return Fragview;
    }

    /**
     * Shows the battery card only on API 23 and above, and only when the power manager reports
     * that this package is not exempt from battery optimizations. Below API 23, with no power
     * service, or on any exception, the flag stays false and the card is hidden.
     */
    public void checkBatteryOptimization(){
        boolean showBatteryDialog=false;
        try {
            PowerManager pwrm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (pwrm != null) {
                    if (!pwrm.isIgnoringBatteryOptimizations(getActivity().getPackageName())) {
                        showBatteryDialog=true;
                    }
                }
            }
        }catch (Exception exception){
        }

        if(showBatteryDialog){
            try {
                // Click handlers are bound only when the card is about to show. The help button
                // opens a tutorial screen with the "BatteryHelper" action.
                stuckBatteryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i=new Intent(context, TutorialVideoHelperV2.class);
                        i.setAction("BatteryHelper");
                        context.startActivity(i);
                    }
                });

                grantbatteryPermissionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        // Opens the per-package exemption request. The request code makes
                        // onActivityResult run this check again, so the card disappears as soon as
                        // the user grants the exemption.
                        startActivityForResult(intent, IGNORE_BATTERY_OPTIMIZATION_REQUEST);
                    }
                });
            }catch (Exception exception){
            }
            batteryCard.setVisibility(View.VISIBLE);
        }
        else{
            batteryCard.setVisibility(View.GONE);
        }
    }

    /**
     * Shows one HomeWebViewTile per result row. When the container already holds exactly as many
     * children as there are rows, each tile is re-initialised in place. For example, 3 rows with 3
     * children updates 3 tiles, while 3 rows with 2 children clears the container and inflates 3
     * new tiles. Null or empty input removes every tile.
     */
    public void inflateWebview(ColumnWiseResultHashMap resultHashMap){
        if (resultHashMap != null && resultHashMap.getRowCount()>0) {

            if(webViewll.getChildCount()==resultHashMap.getRowCount()){
                //Dont Inflate new tiles jst update the tiles
                for (int i=0;i<resultHashMap.getRowCount();i++){
                    try{
                        // The update path finds each tile object through its view's tag. A missing
                        // or wrong tag, or a failing initTile, falls into the catch, which
                        // rebuilds the whole list.
                        HomeWebViewTile tile=(HomeWebViewTile) webViewll.getChildAt(i).getTag();
                        tile.initTile(resultHashMap.copyRowToBlank(i));
                    }
                    catch (Exception e){
                        // Clearing first leaves the container with zero children while the row
                        // count is above zero, so the recursive call always takes the inflate
                        // branch and goes only one level deep.
                        webViewll.removeAllViews();
                        inflateWebview(resultHashMap);
                    }
                }
            }
            else{
                //Clear List and Inflate Tiles!
                webViewll.removeAllViews();
                for (int i=0;i<resultHashMap.getRowCount();i++){
                    HomeWebViewTile tile=new HomeWebViewTile(getActivity(),this);
                    tile.listener = this;
                    // Each tile receives its own single-row copy made by copyRowToBlank(i), not
                    // the whole result set.
                    tile.initTile(resultHashMap.copyRowToBlank(i));

                    // The update branch above looks up the tile through this view's tag, so it
                    // relies on getView() returning a view that carries its HomeWebViewTile as
                    // tag.
                    webViewll.addView(tile.getView());
                }
            }

        }
        else{
            webViewll.removeAllViews();
        }
    }

    /**
     * Re-runs the battery check when returning from the exemption request. Every result, whatever
     * its request code, is then forwarded to every web view tile so each tile can match its own
     * codes. A failing tile is skipped without stopping the rest.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==IGNORE_BATTERY_OPTIMIZATION_REQUEST){
            checkBatteryOptimization();
        }

        try {
            for (int i=0;i<webViewll.getChildCount();i++){
                try {
                    HomeWebViewTile webViewTile= (HomeWebViewTile)webViewll.getChildAt(i).getTag();
                    webViewTile.onActivityResult(requestCode,resultCode,data);
                }catch (Exception e){}
                }
            }
        catch (Exception e){}
    }
    /**
     * Fetches when nothing is stored, when nothing was ever fetched, or when the last success is
     * older than 360000 ms. For example, a fetch 7 minutes ago gives 420000 > 360000, so
     * getHomeInfo runs after a 2000 ms delay. The very first fetch runs with no delay. new
     * Handler() binds to the calling thread's looper, so this must be called from the main thread.
     */
    public void refreshHome(){
        if(resultHashMapHashMap==null || lastFetchTime==-1 || System.currentTimeMillis()-lastFetchTime>360000){
            //6 mins
            HexLog.w("HomeFragment", "Refreshing Home");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getHomeInfo();
                }
            },lastFetchTime==-1?0:2000);

        }
    }
    /**
     * Starts a worker that, once initDone is set, posts setShiftTime and inflateReminder to the UI
     * thread and then sleeps 30 seconds. The loop ends when runTimer is false, when a newer worker
     * has replaced updateThread, or after initialisation when the fragment has no activity.
     * Because of the sleep, a stop can take up to 30 seconds to take effect.
     */
    public void startUpdate(){
        runTimer=true;
        Thread uptdateThread=new Thread(new Runnable() {
            @Override
            public void run() {
                HexLog.w("HomeUpdate", "Started "+String.valueOf(runTimer));
                // Before initDone the activity check is skipped, so the worker can wait for
                // onCreateView to finish even while getActivity() is still null.
                while (runTimer && updateThread==Thread.currentThread() && (!initDone || getActivity()!=null)){

                    if(initDone){

                        FragmentActivity activity=getActivity();
                        // getActivity() is read once into a local. A detach between the check and
                        // the post cannot then make the call dereference null.
                        if(activity!=null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setShiftTime();
                                inflateReminder();

                            }
                        });


                        try {
                            Thread.sleep(30*1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
                HexLog.w("HomeUpdate", "Stopped");

            }
        });
        // Published before start(), so the new thread's first loop check already sees itself as
        // current. Any earlier worker fails the identity check and exits after its current sleep.
        updateThread=uptdateThread;
        uptdateThread.start();


    }
    /**
     * Only clears the flag. The worker notices after its current sleep of up to 30 seconds, and a
     * later startUpdate sets the flag true again for its own worker.
     */
    public void stopUpdate(){
        runTimer=false;
        HexLog.w("HomeUpdate", "Stopper Called");
    }
    /**
     * Draws elapsed times as two-digit hours and minutes. With GPass stage "1" it counts from the
     * GPass start time to now. With shift status "1" or "2" it counts from the shift open time to
     * the stored checkout time, or to now if there is none. For example, an open time of 09:15 and
     * a current time of 17:47 give 512 minutes, shown as "08" and "32".
     */
    public void setShiftTime(){
        if(getActivity()!=null) {

            //Setting GP Times
            if(UserInformation.getGPassStage(getActivity()).equalsIgnoreCase("1")){
                try {
                    Date gpstartTime=UserInformation.getDateFromDateTime(UserInformation.getGPassStartTime(getActivity()));
                    long diffInMillies = new Date().getTime() - gpstartTime.getTime();

                    // Millis are truncated to whole minutes, then split by 60. For example,
                    // 5,430,000 ms gives 90 minutes, which shows as 01 h 30 min.
                    int diff = (int)(diffInMillies/ (60 * 1000));
                    int diffHr=diff/60;
                    int diffmin=diff%60;

                    ((TextView)Fragview.findViewById(R.id.gpasstimehrs)).setText(SqlString.format("%02d",diffHr));
                    ((TextView)Fragview.findViewById(R.id.gpasstimemins)).setText(SqlString.format("%02d",diffmin));

                }
                catch (Exception e){
                }
            }


            //End Of GP Times

            if (UserInformation.getShiftStatus(getActivity()).equalsIgnoreCase("1") || UserInformation.getShiftStatus(getActivity()).equalsIgnoreCase("2")) {
                shifttime.setVisibility(View.VISIBLE);
                try {
                    Date startdate = UserInformation.getDateFromDateTime(UserInformation.getCurShiftOpenTime(getActivity()));
                    HexLog.w("Shift", String.valueOf(startdate));
                    // A null or "-1" checkout means the shift is still running, so the end point
                    // is the current time and the counter keeps growing on each 30-second tick.
                    Date enddate = UserInformation.getCurCheckoutTime(getActivity()) != null && !UserInformation.getCurCheckoutTime(getActivity()).equalsIgnoreCase("-1")? UserInformation.getDateFromDateTime(UserInformation.getCurCheckoutTime(getActivity())) : new Date();


                    long diffInMillies = enddate.getTime()-startdate.getTime();

                    int diff = (int)(diffInMillies/ (60 * 1000));
                    int diffHr=diff/60;
                    int diffmin=diff%60;

                    shifttimehrs.setText(SqlString.format("%02d",diffHr));
                    shifttimemins.setText(SqlString.format("%02d",diffmin));


                } catch (Exception e) {
                    // A missing or unparsable open time hides the counter row instead of showing a
                    // wrong value.
                    shifttime.setVisibility(View.GONE);
                }

            } else {
                shifttime.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Switches both side buttons, their labels and their shared background together, so they are
     * never partly shown.
     */
    public void updateSideBtnVisibility(int visibility){
        leavebtn.setVisibility(visibility);
        overtimeBtn.setVisibility(visibility);
        leavetxt.setVisibility(visibility);
        ottxt.setVisibility(visibility);
        otleavebg.setVisibility(visibility);
    }
    /**
     * Shows the GPass row only when the stage is not "-1" and a shift is open. Stage "0" hides the
     * timer and binds a green "Start" button to onStartGPBtnClick. Any other stage shows the timer
     * and binds an "End" button to onEndGatePassClick. Otherwise the row is removed and the line
     * above it turns invisible, so it still takes up its space.
     */
    public void updateGpassBtnStatus(){

        if(!UserInformation.getGPassStage(getActivity()).equalsIgnoreCase("-1") && UserInformation.getShiftOpen(getActivity())){
            Button gpEndBtn=Fragview.findViewById(R.id.gpassEndBtn);


            if(UserInformation.getGPassStage(getActivity()).equalsIgnoreCase("0")){
                Fragview.findViewById(R.id.gpasstime).setVisibility(View.GONE);
                Fragview.findViewById(R.id.gpassView).setVisibility(View.VISIBLE);
                Fragview.findViewById(R.id.gpassLine).setVisibility(View.VISIBLE);

                gpEndBtn.setText("Start");
                gpEndBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.ShiftOpen)));
                gpEndBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.onStartGPBtnClick();
                    }
                });


            }
            else {

                Fragview.findViewById(R.id.gpasstime).setVisibility(View.VISIBLE);
                Fragview.findViewById(R.id.gpassView).setVisibility(View.VISIBLE);
                Fragview.findViewById(R.id.gpassLine).setVisibility(View.VISIBLE);

                gpEndBtn.setText("End");
                gpEndBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.ShiftClosed)));
                gpEndBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.onEndGatePassClick();
                    }
                });
            }
        }
        else {
            //Gatepass Not in progress
            Fragview.findViewById(R.id.gpassView).setVisibility(View.GONE);
            Fragview.findViewById(R.id.gpassLine).setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Re-renders the shift section only when the signature built from seven stored values differs
     * from the last rendered one. This avoids restarting the Lottie animation and repeating
     * location-logger checks when nothing has changed. For example, a status change from "1" to
     * "0" after checkout changes the signature and redraws the section as "Check In".
     */
    public void updateShiftBtnStatus() {
        // Returns without touching views when the fragment is detached or its activity is
        // finishing, since getResources() and the view updates below need an attached fragment.
        if(getActivity()==null || getActivity().isFinishing()){
            return;
        }

        String fetchHashCode=UserInformation.getShiftStatus(context)+UserInformation.getShiftDayType(context)+UserInformation.getCheckinType(context)
                +UserInformation.getCurShiftOpenTime(context)+UserInformation.getCurCheckoutTime(context)+UserInformation.getGPassStartTime(context)+UserInformation.getGPassStage(context);
        if(data.equalsIgnoreCase("-1") || !fetchHashCode.equalsIgnoreCase(data)) {
            setShiftTime();
            updateGpassBtnStatus();

            // Status "0" shows a green "Check In" button with the side buttons. "1" shows "Check
            // Out" with the check-in type label. "2" shows "Close Shift" with a warning animation.
            // Any other value leaves the button as it was, but the code after the switch still
            // runs.
            switch (UserInformation.getShiftStatus(getActivity())) {
                case "0":
                    ((TutorialBtnWidget)Fragview.findViewById(R.id.help)).tutorialType = "Checkin";
                    actionButton.setText("Check In");
                    updateSideBtnVisibility(View.VISIBLE);
                    actionButton.setBackgroundColor(getResources().getColor(R.color.ShiftOpen));
                    lottieAnimationView.setAnimation(R.raw.sun);
                    overtime.setVisibility(View.GONE);
                    checkintype.setVisibility(View.GONE);

                    // Checked in "0" state: a running location logger is stopped because no shift
                    // is active.
                    if(UserInformation.getIsLiveTrackerAlarmRunning(context)){
                        LocationLoggerService.StopLocationLogger(context);
                    }
                    break;
                case "1":
                    ((TutorialBtnWidget)Fragview.findViewById(R.id.help)).tutorialType = "Checkout";
                    actionButton.setBackgroundColor(getResources().getColor(R.color.Yellow));
                    actionButton.setText("Check Out");
                    updateSideBtnVisibility(View.GONE);
                    lottieAnimationView.setAnimation(R.raw.moon);
                    checkintype.setVisibility(View.VISIBLE);
                    // Day type "1" shows the overtime label and "0" hides it. Any other value
                    // leaves its visibility unchanged.
                    switch (UserInformation.getShiftDayType(context)) {
                        case "1":
                            overtime.setVisibility(View.VISIBLE);
                            break;
                        case "0":
                            overtime.setVisibility(View.GONE);
                            break;
                    }

                    // "-1" hides the check-in type label and the other listed codes set its text.
                    // An unlisted code keeps whatever text was there before.
                    switch (UserInformation.getCheckinType(context)) {
                        case "0":
                            checkintype.setText("Office");
                            break;
                        case "1":
                            checkintype.setText("Field Work");
                            break;
                        case "2":
                            checkintype.setText("Work From Home");
                            break;
                        case "-1":
                            checkintype.setVisibility(View.GONE);
                            break;
                        case "-2":
                            checkintype.setText("Edited Shift");
                            break;
                    }

                    // Restarts a logger that is flagged as running but whose last fix is older
                    // than the tracking interval. The interval is in minutes and is converted with
                    // *1000*60. For example, an interval of 15 gives 900000 ms, so a last fix 20
                    // minutes ago triggers a restart.
                    if(UserInformation.getIsLiveTrackerAlarmRunning(context) && System.currentTimeMillis()-UserInformation.getLastLocationFetchTime(context)>(UserInformation.getLiveTrackingInterval(context)*1000*60)){
                        LocationLoggerService.StartLocationLogger(context);
                    }
                    // Also starts the logger when live tracking is enabled for the user but no
                    // logger is flagged as running.
                    if(UserInformation.getLiveTrackingEnabled(context) && !UserInformation.getIsLiveTrackerAlarmRunning(context)){
                        LocationLoggerService.StartLocationLogger(context);
                    }
                    break;
                case "2":
                    ((TutorialBtnWidget)Fragview.findViewById(R.id.help)).tutorialType = "Checkout";
                    actionButton.setBackgroundColor(getResources().getColor(R.color.ShiftClosed));
                    actionButton.setText("Close Shift");
                    updateSideBtnVisibility(View.GONE);
                    // This branch changes only the check-in type text, not its visibility. The
                    // label keeps the visibility set by the previous state.
                    lottieAnimationView.setAnimation(R.raw.exclamation);
                    switch (UserInformation.getShiftDayType(context)) {
                        case "1":
                            overtime.setVisibility(View.VISIBLE);
                            break;
                        case "0":
                            overtime.setVisibility(View.GONE);
                            break;
                    }

                    switch (UserInformation.getCheckinType(context)) {
                        case "0":
                            checkintype.setText("Office");
                            break;
                        case "1":
                            checkintype.setText("Field Work");
                            break;
                        case "2":
                            checkintype.setText("Work From Home");
                            break;
                        case "-1":
                            checkintype.setVisibility(View.GONE);
                            break;
                        case "-2":
                            checkintype.setText("Edited Shift");
                            break;
                    }
                    // A shift that must be closed stops any running location logger, the same as
                    // the checked-out state.
                    if(UserInformation.getIsLiveTrackerAlarmRunning(context)){
                        LocationLoggerService.StopLocationLogger(context);
                    }
                    break;
            }
            // Both calls run after every re-render, so the animation chosen above always loops,
            // whichever state was drawn.
            lottieAnimationView.loop(true);
            lottieAnimationView.playAnimation();
            setCurrShiftData();

            inflateReminder();


            // Stored only after the whole render has run, so an early return leaves the old
            // signature and the next call tries again.
            data=fetchHashCode;
        }


    }


    /**
     * Runs in two stages. On the UI thread it shows or clears the ongoing-reminder tile using
     * ReminderReciever.CurrReminderID. A background thread then reads the stored reminders, keeps
     * the enabled ones ordered by due time, and posts the list, caution and permission updates
     * back to the UI thread. The update worker calls this every 30 seconds, which is why all view
     * work is posted.
     */
    public void inflateReminder() {
        if (getActivity() != null) {

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout ll=Fragview.findViewById(R.id.ongoingreminderll);
                    // "-1" means no reminder is ringing, and the container is emptied. Otherwise
                    // one tile tagged "Reminder" is created once and reused, so repeated calls
                    // never stack duplicate tiles.
                    if(!ReminderReciever.CurrReminderID.equalsIgnoreCase("-1")){

                        View itemView = ll.findViewWithTag("Reminder");
                        if(itemView==null){
                            itemView= LayoutInflater.from(context).inflate(R.layout.home_ongoing_reminder_tile,null);
                            itemView.setTag("Reminder");
                            ll.addView(itemView);
                        }

                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i=new Intent(context, ReminderActivity.class);
                                i.putExtra("ReminderID",String.valueOf(ReminderReciever.CurrReminderID));
                                // NEW_TASK together with CLEAR_TASK starts the reminder screen as
                                // the only activity of a fresh task, clearing the task's existing
                                // activities.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }
                        });
                    }
                    else {
                        ll.removeAllViews();
                    }
                }
            });


            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Keyed by due time in millis, and TreeMap iterates in ascending key
                        // order, so the adapter lists the soonest reminder first. Two enabled
                        // reminders with the same due time share a key, and the one put later
                        // replaces the earlier.
                        Map<Long, UserInformation.Reminder> tmap = new TreeMap<Long, UserInformation.Reminder>();
                        UserInformation.ReminderHashMap reminderHashMap = UserInformation.getReminderHashMap(getActivity().getApplicationContext());
                        LinearLayout shiftCaution = Fragview.findViewById(R.id.shiftcaution);
                        for (UserInformation.Reminder reminder : reminderHashMap.getReminderHashMap().values()) {
                            if (reminder.isEnabled()) {
                                tmap.put(reminder.getDate().getTime(), reminder);
                            }
                        }
                        // The surrounding try catches any exception on this thread, including
                        // getActivity() returning null after a detach. In that case the reminder
                        // views keep their previous state.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) Fragview.findViewById(R.id.noreminder)).setVisibility(View.GONE);
                                // The shift caution banner appears whenever no shift is open,
                                // whether or not there are reminders.
                                if (!UserInformation.getShiftOpen(context)) {
                                    shiftCaution.setVisibility(View.VISIBLE);
                                } else {
                                    shiftCaution.setVisibility(View.GONE);
                                }
                                ListView listView = Fragview.findViewById(R.id.reminderlist);
                                // The adapter is created on the first pass. Later passes hand it
                                // the new map through its own notifyDataSetChanged overload.
                                if (reminderListAdapter == null) {
                                    reminderListAdapter = new ReminderListAdapter(tmap);
                                    listView.setAdapter(reminderListAdapter);
                                } else {
                                    reminderListAdapter.notifyDataSetChanged(tmap);
                                }
                                // An empty map hides the whole reminder card instead of showing an
                                // empty list.
                                if (tmap.size() == 0) {
                                    remindercard.setVisibility(View.GONE);
                                } else {
                                    remindercard.setVisibility(View.VISIBLE);
                                }
                                // Resizes the list to the full height of its rows so it shows
                                // completely inside the outer ScrollView.
                                Helper.getListViewSize(listView);
                                //Show a message if notifications or exact alarms are not allowed
                                LinearLayout notificationBlocked=Fragview.findViewById(R.id.notificationBlocked);
                                // The warning shows if either the reminder notification channel is
                                // off or exact alarms cannot be scheduled. Its click opens a
                                // dialog for the notification problem first, and for the
                                // exact-alarm setting only when notifications are allowed.
                                if(!UserInformation.checkReminderChannelActivated(getActivity(),false) || !UserInformation.canScheduleExactAlarms(getActivity())){
                                    notificationBlocked.setVisibility(View.VISIBLE);
                                    notificationBlocked.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if(!UserInformation.checkReminderChannelActivated(getActivity(),false)){
                                                AlertDialog d=new CustomAlertDialog().getBuilder(getActivity())
                                                        .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                startActivity(UserInformation.getReminderNotificationSettingsIntent(getActivity()));
                                                            }
                                                        })
                                                        .create();

                                                d.setMessage(Html.fromHtml("Notifications for TrackHR have been disabled<br>Click open settings and turn on notifications."));
                                                d.show();

                                            }
                                            else {
                                                AlertDialog d=new CustomAlertDialog().getBuilder(getActivity())
                                                        .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
                                                            }
                                                        })
                                                        .create();
                                                d.setMessage(Html.fromHtml("Alarms & Reminders permission has not been allowed.<br><br>Click open settings > Select TrackHR > Turn on <b>Allow setting alarms and reminders</b>"));
                                                d.show();
                                            }
                                        }
                                    });

                                }
                                else {
                                    notificationBlocked.setVisibility(View.GONE);
                                }
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            }).start();
        }

    }

    /**
     * Refuses to delete the reminder whose ID matches the one currently ringing and shows a toast
     * instead. Otherwise it removes the entry by ID from the stored map, writes the map back, and
     * redraws the reminder section.
     */
    public void removeReminder(UserInformation.Reminder reminder) {
        if (!UserInformation.getCurrentReminderID(getActivity().getApplicationContext()).equalsIgnoreCase(reminder.getReminderID())) {
            UserInformation.ReminderHashMap remindermap = UserInformation.getReminderHashMap(getActivity().getApplicationContext());

            remindermap.getReminderHashMap().remove(reminder.getReminderID());
            UserInformation.setReminderHashMap(getActivity().getApplicationContext(), remindermap);
            inflateReminder();
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "Cannot remove as it is ringing!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the custom leaderboard spinner with each row's Description. Every selection runs a
     * leaderboard query using the same row's Filter value, then animates the top three into place.
     * Null or empty input hides the card. The panel shows a progress bar until a selection's query
     * returns.
     */
    public void inflateCustomLeaderboard(ColumnWiseResultHashMap c){

        if(getActivity()==null) return;

        View mainview=Fragview.findViewById(R.id.llmainview);
        ProgressBar progressBar=Fragview.findViewById(R.id.llprogress);
        Spinner namespinner=Fragview.findViewById(R.id.llspinner);
        CardView c2=Fragview.findViewById(R.id.llcard);


        TextView rank=Fragview.findViewById(R.id.llrank);
        TextView fsname=Fragview.findViewById(R.id.llfname);
        TextView sndname=Fragview.findViewById(R.id.llsname);
        TextView thname=Fragview.findViewById(R.id.lltname);
        TextView fscore=Fragview.findViewById(R.id.llfscore);
        TextView sscore=Fragview.findViewById(R.id.llsscore);

        TextView tscore=Fragview.findViewById(R.id.lltscore);
        TextView msg=Fragview.findViewById(R.id.msg);

        ConstraintLayout fll=Fragview.findViewById(R.id.fll);
        ConstraintLayout sll=Fragview.findViewById(R.id.sll);
        ConstraintLayout tll=Fragview.findViewById(R.id.tll);

        ImageView fsimg=Fragview.findViewById(R.id.llfimg);
        ImageView snimg=Fragview.findViewById(R.id.llsimg);
        ImageView thimg=Fragview.findViewById(R.id.lltimg);


        msg.setVisibility(View.GONE);
        if(c==null || c.getRowCount()==0){
            Fragview.findViewById(R.id.llcard).setVisibility(View.GONE);
        }
        else{
            c2.setVisibility(View.VISIBLE);
            mainview.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            ArrayList<String> filterNames=new ArrayList<>();
            for (int i=0;i<c.getRowCount();i++){
                filterNames.add(c.getColumnValue("Description",i));
            }
            // The spinner adapter takes an array, so the names are copied out in row order.
            // Spinner position i therefore lines up with result row i when the Filter value is
            // read later.
            String headings[]=new String[filterNames.size()];
            filterNames.toArray(headings);

            ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.support_simple_spinner_dropdown_item, headings);
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            namespinner.setAdapter(adapter);
            namespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int selectedPos=namespinner.getSelectedItemPosition();
                    if(getActivity()==null){
                        return;
                    }


                    // Resets the panel to its loading state and clears running slot animations.
                    // Choosing a new filter mid-animation then does not leave the previous podium
                    // sliding in over the new query.
                    mainview.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    msg.setVisibility(View.GONE);
                    fll.clearAnimation();
                    sll.clearAnimation();
                    tll.clearAnimation();

                    fll.setVisibility(View.INVISIBLE);
                    sll.setVisibility(View.INVISIBLE);
                    tll.setVisibility(View.INVISIBLE);

                    // The current user's ID and the selected row's Filter value are formatted into
                    // the stored procedure call. The request is sent with execSql, and its result
                    // arrives in OnDBResult below.
                    String sqlQuery= SqlString.format("HRApp_Droid_Proc_Organisation_Leaderboard_GetValueV2 @UserID='%s',@Filter='%s'",UserInformation.getUserID(getActivity()),c.getColumnValue("Filter",selectedPos));

                    new SqlAPIServiceV2(getActivity(), new SqlAPIServiceV2.Listener() {
                        @Override
                        public void DBCheck(boolean result) {

                        }

                        @Override
                        public void OnDBResult(ColumnWiseResultHashMap c, int resultCount, SQLQueryResult sqlQueryResult, String url, String query) {
                            if(getActivity()==null)return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Error code 0 means the request completed. If getCommand() is
                                    // then false, the server's message is shown instead of the
                                    // podium. If it is true, the podium is filled. A non-zero code
                                    // shows "Unable to load data".
                                    if(sqlQueryResult.getErrorCode().get()==0){
                                        progressBar.setVisibility(View.GONE);
                                        msg.setVisibility(View.GONE);
                                        if(!c.getCommand()){
                                            msg.setVisibility(View.VISIBLE);
                                            msg.setText(Html.fromHtml(c.getMsg("asd")));
                                        }
                                        else {
                                            mainview.setVisibility(View.VISIBLE);
                                            fll.setVisibility(View.INVISIBLE);
                                            sll.setVisibility(View.INVISIBLE);
                                            tll.setVisibility(View.INVISIBLE);
                                        // In each podium slot, "-1" as score or employee ID hides
                                        // that element. A row with fewer than three people
                                        // therefore shows only the filled places.
                                        if(c.getColumnValue("FirstEmpScore",0).equalsIgnoreCase("-1")){
                                            fscore.setVisibility(View.GONE);
                                        }
                                        else {
                                            fscore.setVisibility(View.VISIBLE);
                                            fscore.setText(Html.fromHtml(c.getColumnValue("FirstEmpScore",0)));
                                        }

                                        if(c.getColumnValue("SecondEmpScore",0).equalsIgnoreCase("-1")){
                                            sscore.setVisibility(View.GONE);
                                        }
                                        else {
                                            sscore.setVisibility(View.VISIBLE);
                                            sscore.setText(Html.fromHtml(c.getColumnValue("SecondEmpScore",0)));
                                        }

                                        if(c.getColumnValue("ThirdEmpScore",0).equalsIgnoreCase("-1")){
                                            tscore.setVisibility(View.GONE);
                                        }
                                        else {
                                            tscore.setVisibility(View.VISIBLE);
                                            tscore.setText(Html.fromHtml(c.getColumnValue("ThirdEmpScore",0)));
                                        }

                                        if(c.getColumnValue("FirstEmpID",0).equalsIgnoreCase("-1")){
                                            fsimg.setVisibility(View.GONE);
                                            fsname.setVisibility(View.GONE);
                                        }
                                        else {
                                            UserInformation.setEmpPhotoToHolder(getActivity(),c.getColumnValue("FirstEmpID",0),fsimg,200);
                                            fsname.setText(c.getColumnValue("FirstEmpName",0));
                                        }

                                        if(c.getColumnValue("SecondEmpID",0).equalsIgnoreCase("-1")){
                                            sndname.setVisibility(View.GONE);
                                            snimg.setVisibility(View.GONE);
                                        }
                                        else {
                                            UserInformation.setEmpPhotoToHolder(getActivity(),c.getColumnValue("SecondEmpID",0),snimg,200);
                                            sndname.setText(c.getColumnValue("SecondEmpName",0));
                                        }

                                        if(c.getColumnValue("ThirdEmpID",0).equalsIgnoreCase("-1")){
                                            thimg.setVisibility(View.GONE);
                                            thname.setVisibility(View.GONE);

                                        }
                                        else {
                                            UserInformation.setEmpPhotoToHolder(getActivity(),c.getColumnValue("ThirdEmpID",0),thimg,200);
                                            thname.setText(c.getColumnValue("ThirdEmpName",0));
                                        }



                                        rank.setText(Html.fromHtml(c.getColumnValue("MyRank",0)));
                                        if(getActivity()==null){
                                            return;
                                        }
                                        // Three separate Animation objects let each slot run its
                                        // own. The end of the first starts the second, and the end
                                        // of the second starts the third, so the places slide in
                                        // one after another.
                                        Animation animfs = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_left);
                                        Animation animss = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_left);
                                        Animation animts = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_left);

                                        // When the third slot starts, all three listeners are
                                        // removed. By then the chain has done its work, and a
                                        // later restart of any of these animations will not
                                        // trigger the next slot again.
                                        animts.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                                animfs.setAnimationListener(null);
                                                animss.setAnimationListener(null);
                                                animts.setAnimationListener(null);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {

                                            }
                                        });
                                        animss.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                tll.setVisibility(View.VISIBLE);
                                                tll.startAnimation(animts);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {

                                            }
                                        });

                                        animfs.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                sll.setVisibility(View.VISIBLE);
                                                sll.startAnimation(animss);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }});

                                        // Starting the first slot begins the chain that the
                                        // listeners above continue.
                                        fll.setVisibility(View.VISIBLE);
                                        fll.startAnimation(animfs);

                                        rank.setVisibility(View.VISIBLE);
                                        }

                                    }
                                    else {
                                        rank.setVisibility(View.GONE);
                                        c2.setVisibility(View.VISIBLE);
                                        msg.setText("Unable to load data");
                                        msg.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> queryResultHashMap, int resultCount, SQLQueryResult sqlQueryResult, String url, String query) {

                        }
                    }).execSql(sqlQuery,1,"","",false,true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Builds one tile per ticket row, with subtitle and colour chosen from the due date.
     * getDaysBetween(due, today) equal to 0 gives "Due Today", -1 gives "Due Tomorrow", 1 or more
     * gives "Overdue since …" in the overdue colour, and other values give a plain "Due …" date.
     * Rows whose DueDate is null or "-1" show the opener's name. c must not be null.
     */
    public void inflateTicketData(ColumnWiseResultHashMap c) {
        LinearLayout ll = Fragview.findViewById(R.id.ticketll);
        ProgressBar progressBar = Fragview.findViewById(R.id.ticketprogress);
        TextView nodata = Fragview.findViewById(R.id.ticketnodata);
        ll.removeAllViews();
        (Fragview.findViewById(R.id.ticketviewall)).setOnClickListener(v -> mainActivity.onScreenSelected(R.id.ticket));


        progressBar.setVisibility(View.GONE);
        if (c.getRowCount() == 0) {
            nodata.setVisibility(View.VISIBLE);
        } else {
            nodata.setVisibility(View.GONE);
        }



        for (int i = 0; i < c.getRowCount(); i++) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.home_ticket_list_tile, null, false);
            TextView title = itemView.findViewById(R.id.ticketdescription);
            TextView subtitle = itemView.findViewById(R.id.openedby);
            ImageView icon=itemView.findViewById(R.id.categoryImg);
            title.setText(c.getColumnValue("Description", i));

            if (c.getColumnValue("DueDate", i) != null && !c.getColumnValue("DueDate", i).equalsIgnoreCase("-1")) {
                Date DueDate=UserInformation.getDateFromDateTime(c.getColumnValue("DueDate",i));
                Date today=new Date(System.currentTimeMillis());
                int diff= UserInformation.getDaysBetween(DueDate,today);
                if(diff==0){
                    subtitle.setText("Due Today");
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.DueTodayTicketColor));
                }
                else if(diff==-1){
                    subtitle.setText("Due Tomorrow");
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.NormalTicketColor));
                }
                else if(diff>=1){
                    subtitle.setText("Overdue since " + new SimpleDateFormat("EEE, dd MMM, yy").format(UserInformation.getDateFromDateTime(c.getColumnValue("DueDate", i))));
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.OverDueTicketColor));
                }
                else {
                    subtitle.setText("Due "+new SimpleDateFormat("EEE, dd MMM, yy").format(UserInformation.getDateFromDateTime(c.getColumnValue("DueDate", i))));
                    itemView.setBackgroundColor(context.getResources().getColor(R.color.NormalTicketColor));

                }

            } else {
                subtitle.setText("Opened by " + c.getColumnValue("OpenedByEmpName", i));
                itemView.setBackgroundColor(context.getResources().getColor(R.color.NormalTicketColor));
            }
            Categories.setCategoryImgToHolderFromName(context.getApplicationContext(),c.getColumnValue("Category",i),icon);
            // The loop index is copied into an effectively final local so the click listener can
            // capture it. Each tile then opens its own single-row copy.
            int finalI = i;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent in = new Intent(getActivity(), TicketView_Main.class);
                    in.putExtra("data", c.copyRowToBlank(finalI));
                    startActivity(in);
                }
            });
            ll.addView(itemView);
        }


    }

    /**
     * Replaces the bar graph area with a new BarGraphView bound to c. The graph is added even when
     * c has no rows, beside the visible no-data label. c must not be null.
     */
    public void inflateUsageBarGraph(ColumnWiseResultHashMap c){
        LinearLayout ll=Fragview.findViewById(R.id.bargraphll);
        ProgressBar progressBar=Fragview.findViewById(R.id.bargraphprogress);
        TextView nodata=Fragview.findViewById(R.id.bargraphnodata);
        ll.removeAllViews();



        progressBar.setVisibility(View.GONE);
        if (c.getRowCount() == 0) {
            nodata.setVisibility(View.VISIBLE);
        } else {
            nodata.setVisibility(View.GONE);
        }
        BarGraphView barGraphView=new BarGraphView(context);
        barGraphView.setColumnWiseResultHashMap(c);
        ll.addView(barGraphView);



    }

    /**
     * One tile per meeting, with the host photo and a line built from the scheduled time. A
     * difference of 0 days reads "today" and -1 reads "tomorrow"; anything else uses the day and
     * month. For example, a meeting tomorrow at 15:30 shows "Scheduled tomorrow at 03:30 PM".
     */
    public void inflateMeetingData(ColumnWiseResultHashMap c) {
        LinearLayout ll = Fragview.findViewById(R.id.meetingll);
        ProgressBar progressBar = Fragview.findViewById(R.id.meetingprogress);
        TextView nodata = Fragview.findViewById(R.id.meetingnodata);
        ll.removeAllViews();


        (Fragview.findViewById(R.id.meetingviewall)).setOnClickListener(v -> mainActivity.onScreenSelected(R.id.meetings));

        progressBar.setVisibility(View.GONE);
        if (c.getRowCount() == 0) {
            nodata.setVisibility(View.VISIBLE);
        } else {
            nodata.setVisibility(View.GONE);
        }
        for (int i = 0; i < c.getRowCount(); i++) {
            View itemview = LayoutInflater.from(getActivity()).inflate(R.layout.home_meeting_list_item, null,false);
            TextView mtitle = itemview.findViewById(R.id.meetingname);
            TextView subtitle = itemview.findViewById(R.id.message);
            ImageView hostImg=itemview.findViewById(R.id.hostImg);

            mtitle.setText(c.getColumnValue("Name", i));
            UserInformation.setEmpPhotoToHolder(getActivity(),c.getColumnValue("HostEmpID", i),hostImg,100);
            SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM", Locale.getDefault());
            // The scheduled time is parsed twice, once for the clock text and once for the date
            // and day difference. Both come from the same column value.
            String strTime = sdfTime.format(UserInformation.getDateFromDateTime(c.getColumnValue("ScheduledTime", i))).toUpperCase();
            Date dt=UserInformation.getDateFromDateTime(c.getColumnValue("ScheduledTime", i));

            String strDate = sdf.format(dt);

            SimpleDateFormat formatter = new SimpleDateFormat("dd");

            int diff=UserInformation.getDaysBetween(dt,new Date());

            String message="Scheduled ";

            if(diff==0){
                message+="today";
            }
            else if(diff==-1){
                message+="tomorrow";
            }
            else{
                message+="on "+strDate;

            }

            message+=" at "+strTime;
            subtitle.setText(message);
            int finalI = i;
            itemview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent in = new Intent(getActivity(), MeetingView_Main.class);
                    in.putExtra("data", c.copyRowToBlank(finalI));
                    startActivity(in);
                }
            });
            ll.addView(itemview);
        }

    }

    /**
     * Writes the header line from the stored check-in and checkout times. Days are compared as
     * yyyyMMdd strings, so "today" and "yesterday" follow calendar dates, not 24-hour spans. When
     * a checkout exists its message replaces the check-in message. For example, a check-in
     * yesterday at 22:10 with no checkout shows "Checked in yesterday at 10:10 PM". No check-in
     * clears the header.
     */
    public void setCurrShiftData() {
        String checkin=UserInformation.getCurShiftOpenTime(context);
        String checkout=UserInformation.getCurCheckoutTime(context);

        HexLog.d("ShiftTime",checkin+" , "+checkout);
        if (checkin != null && !checkin.equalsIgnoreCase("-1")) {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

            Date date = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            String today=formatter.format(date);
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(date);
            // Calendar arithmetic handles month and year edges, so on 1 March "yesterday" is the
            // last day of February.
            cal.add(java.util.Calendar.DAY_OF_MONTH, -1);
            String yesterday=formatter.format(cal.getTime());



            Date checkinDate=UserInformation.getDateFromDateTime(checkin);
            String strTime = sdf.format(checkinDate);
            String inDate=formatter.format(checkinDate);

            String message;
            if(today.equals(inDate)){
                message="Checked in today at "+strTime.toUpperCase();
            }
            else if(yesterday.equals(inDate)){
                message="Checked in yesterday at "+strTime.toUpperCase();
            }
            else {
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMMM");
                String strDate = sdf2.format(checkinDate);
                message="Checked in on "+strDate+" at "+strTime.toUpperCase();
            }

            if (checkout != null && !checkout.equalsIgnoreCase("-1")) {
                Date checkoutDate=UserInformation.getDateFromDateTime(checkout);
                strTime = sdf.format(checkoutDate);

                inDate=formatter.format(checkoutDate);


                if(today.equals(inDate)){
                    message="Checked out today at "+strTime.toUpperCase();
                }
                else if(yesterday.equals(inDate)){
                    message="Checked out yesterday at "+strTime.toUpperCase();
                }
                else {
                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMMM");
                    String strDate = sdf2.format(checkoutDate);
                    message="Checked out on "+strDate+" at "+strTime.toUpperCase();
                }

            }
            header.setText(message);

        } else {
            header.setText("");
        }
    }

    /**
     * Hides the host's retry button on the UI thread, then builds the home procedure call from the
     * user ID, the phone's current time and the timezone. It sends the call through fireQuery with
     * REQUEST_HOME_DATA, so the answer is handled by onMultipleDBResult. Exceptions from either
     * step are swallowed.
     */
    public void getHomeInfo() {
        try {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainActivity.hideRetryBtn();
                }
            });
        }
        catch (Exception e){}

        try {
            String url = SqlString.format("HRApp_Droid_Proc_User_HomeSCreen_GetData @UserID='%s',@PhoneLogTime='%s',@Timezone='%s'", UserInformation.getUserID(mainActivity.getApplicationContext()), UserInformation.getCurrentISTDateTime(), UserInformation.getTimezone(context));
            mainActivity.fireQuery(url, REQUEST_HOME_DATA, "Hoem", "Home");
        } catch (Exception e) {
        }

    }

    /**
     * Left empty. This fragment acts on home data only through onMultipleDBResult.
     */
    public void onDBResult(ColumnWiseResultHashMap queryResult, int resultCount, SQLQueryResult sqlQueryResult, String url, String query) {

    }

    /**
     * Shows the calendar link prompt while the stored flag allows it, and hides the card
     * otherwise. The dismiss button asks for confirmation, clears the flag for good, and calls
     * this method again, which then takes the hiding branch.
     */
    public void showCalendarLinkTile(){
        if(UserInformation.getShowLinkCalendarTile(context)) {
            calendarcard.setVisibility(View.VISIBLE);
            calendarmsg.setText("Link TrackHr to your google account to view all your tasks on google calendar");
            calendarbtn.setText("Link Account");
            calendarbtn.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
            calendarbtn.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.ShiftOpen)));
            calendarcancelbtn.setVisibility(View.VISIBLE);
            calendarbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, CalendarSettings.class);
                    i.setAction(CalendarSettings.ActionLinkAccount);
                    context.startActivity(i);
                }
            });

            calendarcancelbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    androidx.appcompat.app.AlertDialog dialog=new CustomAlertDialog().getBuilder(context).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserInformation.setShowLinkCalnedarTile(context,false);
                            showCalendarLinkTile();
                        }
                    }).setNegativeButton("Cancel",null).create();
                    dialog.setMessage("Remove this message permanently?");
                    dialog.show();
                }
            });

        }
        else {
            calendarcard.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the calendar prompt in its authorise form, naming the stored account and opening
     * calendar settings with the authorise action. It offers no dismiss button, so it stays until
     * checkAccActive or a later fetch hides it.
     */
    public void showCalendarAuthTile(){
        calendarcard.setVisibility(View.VISIBLE);
        calendarmsg.setText("Authorize TrackHR to sync your tasks to "+UserInformation.getGmailAccountName(context));
        calendarbtn.setText("Authorize Account");
        calendarbtn.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
        calendarbtn.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.ShiftClosed)));
        calendarbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, CalendarSettings.class);
                i.setAction(CalendarSettings.ActionAuthorizeAccount);
                context.startActivity(i);
            }
        });

        calendarcancelbtn.setVisibility(View.GONE);
    }

    /**
     * Reads the ShiftDetails result. A missing EmailID column hides the card. "-1" means no
     * account is linked, so the link prompt is shown. Otherwise the card is hidden and
     * CalendarService is asked whether the account is active; its answer arrives in
     * checkAccActive.
     */
    public void checkGoogleAccount(ColumnWiseResultHashMap c){
        if(c.getColumn("EmailID")==null){
            //Avoid crash
            calendarcard.setVisibility(View.GONE);
            return;
        }
        if(c.getColumnValue("EmailID",0).equalsIgnoreCase("-1")){
                showCalendarLinkTile();
        }
        else {
            calendarcard.setVisibility(View.GONE);
            CalendarService calendarService=new CalendarService(mainActivity,this);
            calendarService.isAccountActive();
        }
        
    }




    /**
     * List adapter over the enabled reminders in due-time order, showing at most five. getItem
     * returns null and getItemId returns 0, so all row actions come from listeners bound in
     * getView.
     */
    public class ReminderListAdapter extends BaseAdapter {
        public ReminderListAdapter(Map<Long, UserInformation.Reminder> result) {
            reminderMap = result;
            reminders = new ArrayList<>(reminderMap.values());
        }

        Map<Long, UserInformation.Reminder> reminderMap;
        ArrayList<UserInformation.Reminder> reminders;

        public void notifyDataSetChanged(Map<Long, UserInformation.Reminder> result) {
            reminderMap = result;
            // The map's values are copied into a list so rows can be reached by position. The
            // TreeMap's ascending order carries over into the list.
            reminders = new ArrayList<>(reminderMap.values());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Caps the row count at five. For example, 8 reminders give 5 rows, and 3 reminders
            // give 3.
            return reminders.size()<5?reminders.size():5;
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
            // A recycled row is reused as is, but its listeners and text are bound again below, so
            // it always acts on the reminder at its current position.
            if(view==null){
                view= LayoutInflater.from(context).inflate(R.layout.home_reminder_list_tile,null);
            }
            try {
                UserInformation.Reminder reminder=reminders.get(i);

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long-press deletion is refused for reminders whose ActionClass matches
                        // the meeting string. Other reminders get a confirmation dialog that calls
                        // removeReminder.
                        if(reminder.getData().getColumnValue("ActionClass",0).equalsIgnoreCase(getActivity().getResources().getString(R.string.meeting))){
                            //Cant remove meeting reminders
                            Toast.makeText(getActivity().getApplicationContext(),"Cannot remove meeting reminders!",Toast.LENGTH_SHORT).show();
                        }
                        else {
                            final androidx.appcompat.app.AlertDialog dialog = new CustomAlertDialog().getBuilder(getActivity())
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            removeReminder(reminder);
                                        }
                                    })
                                    .setNegativeButton("Cancel", null).create();

                            dialog.setMessage(Html.fromHtml("Are you sure you want to remove reminder  <b>"+reminder.getData().getColumnValue("Description", 0)+"</b>?"));

                            dialog.show();
                        }
                        return true;
                    }
                });

                TextView desc=view.findViewById(R.id.description);
                TextView timeleft=view.findViewById(R.id.timeleft);
                ImageView imageView=view.findViewById(R.id.activitytype);
                // Meeting reminders show their Name column. All other reminders show Description.
                desc.setText(Html.fromHtml( reminder.getData().getColumnValue("ActionClass", 0).equalsIgnoreCase(getResources().getString(R.string.meeting)) ? reminder.getData().getColumnValue("Name", 0):reminder.getData().getColumnValue("Description", 0)));
                // Whole minutes until the reminder, truncated and then rounded up by adding 1,
                // with carry from minutes to hours and from hours to days. For example, 1619
                // minutes give 1 day, 2 hours and 59+1=60 minutes, which carries to "in 1 days 3
                // hours 0 minutes".
                int diffMins = (int) ((reminder.getDate().getTime() - System.currentTimeMillis()) / (1000 * 60));
                int days = (((diffMins / 60) / 24));
                int hours = ((diffMins / 60) % 24);
                int mins = (diffMins % 60)+1;
                if(mins==60){
                    mins=0;
                    hours=hours+1;
                }
                if(hours==24){
                    hours=0;
                    days=days+1;
                }
                if (days > 0) {
                    timeleft.setText("in " + days + " days " + hours + " hours " + mins + " minutes");
                } else {
                    timeleft.setText("in " + hours + " hours " + mins + " minutes");
                }
                // Icon and tint follow the ActionClass: meeting, ticket, activity, or any other
                // value shown as work.
                if(reminder.getData().getColumnValue("ActionClass",0).equalsIgnoreCase(getResources().getString(R.string.meeting))){
                    imageView.setImageResource(R.drawable.meeting_icon);
                    imageView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.MeetingColor)));
                }
                else if(reminder.getData().getColumnValue("ActionClass",0).equalsIgnoreCase(getResources().getString(R.string.ticket))){
                    imageView.setImageResource(R.drawable.ticket_icon);
                    imageView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.TicketColor)));
                }
                else if(reminder.getData().getColumnValue("ActionClass",0).equalsIgnoreCase(getResources().getString(R.string.activity))){
                    imageView.setImageResource(R.drawable.activity_icon);
                    imageView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.ActivityColor)));
                }
                else {
                    imageView.setImageResource(R.drawable.work_icon);
                    imageView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.WorkColor)));
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i=getReminderIntent(reminder);
                        if(i!=null){
                            startActivity(i);
                        }
                    }
                });
            }catch (Exception e){
            }

            return view;
        }

    }

    /**
     * Builds the screen intent for a reminder. The stored "ActivityID" column is removed and
     * re-added under the ID name the target screen reads: MeetingID, ActivityID or TicketID. A
     * shift-update reminder only scrolls the home screen to the top and returns null, as does any
     * unknown class, so the caller starts nothing.
     */
    public Intent getReminderIntent(UserInformation.Reminder reminder){

        if(reminder.getData().getColumnValue("ActionClass",0).equalsIgnoreCase(context.getResources().getString(R.string.meeting))){
            ColumnWiseResultHashMap result=reminder.getData();
            ResultColumn resultColumn=result.getColumn("ActivityID");
            // The column is removed under its current ID before setColumnID renames it. Renaming
            // first would leave the old entry in place and add a second one.
            result.QueryResult.remove(resultColumn.getColumnID());
            result.addResultColumn(resultColumn.setColumnID("MeetingID"));

            Intent i=new Intent(context,MeetingView_Main.class);
            i.putExtra("data",result);
            return i;
        }
        else if(reminder.getData().getColumnValue("ActionClass",0).equalsIgnoreCase(context.getResources().getString(R.string.activity))) {
            ColumnWiseResultHashMap result = reminder.getData();
            ResultColumn resultColumn = result.getColumn("ActivityID");
            result.QueryResult.remove(resultColumn.getColumnID());
            result.addResultColumn(resultColumn.setColumnID("ActivityID"));

            Intent i = new Intent(context, ActivityViewMain.class);
            i.putExtra("data", result);
            return i;
        }
        else if(reminder.getData().getColumnValue("ActionClass",0).equalsIgnoreCase(context.getResources().getString(R.string.ticket))){
            ColumnWiseResultHashMap result=reminder.getData();
            ResultColumn resultColumn=result.getColumn("ActivityID");
            result.QueryResult.remove(resultColumn.getColumnID());
            result.addResultColumn(resultColumn.setColumnID("TicketID"));

            Intent i=new Intent(context,TicketView_Main.class);
            i.putExtra("data",result);
            return i;
        }
        else if(reminder.getData().getColumnValue("ActionClass",0).equalsIgnoreCase(context.getResources().getString(R.string.shiftupdate))){
            scrollView.smoothScrollTo(0,0);

        }
        return null;
    }

    /**
     * Lays out today's birthdays as a two-column grid. The loop steps by 2, and each row holds
     * person i and, if present, person i+1. For example, 5 people make 3 rows, the last with a
     * single tile. Null or empty input hides the card.
     */
    public void inflateTodayBirthdays(String key,ColumnWiseResultHashMap c){
        CardView c2=Fragview.findViewById(R.id.todaybirthdaycard);
        if(c!=null && c.getRowCount()>0){
            c2.setVisibility(View.VISIBLE);
            LinearLayout ll=Fragview.findViewById(R.id.grid);


            ImageView leftCake=Fragview.findViewById(R.id.cake1);
            ImageView rightCake=Fragview.findViewById(R.id.cake2);

            // Glide.with(this) ties both cake GIF loads to this fragment's lifecycle, so they stop
            // when the fragment is destroyed.
            Glide.with(this).asGif().load(R.raw.cake).into(leftCake);
            Glide.with(this).asGif().load(R.raw.cake).into(rightCake);


            ll.removeAllViews();

            LottieAnimationView lottieAnimationView=Fragview.findViewById(R.id.animationView4);
            ImageView ad=Fragview.findViewById(R.id.ad);


            if(!animationset){
                lottieAnimationView.setAnimation(R.raw.popper);
                ad.setImageResource(R.drawable.birthday_banner);

                animationset=true;
            }

            for (int i=0;i<c.getRowCount();i+=2){


                LinearLayout row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                row.setLayoutParams(rowParams);
                // Width 0 with weight 1 makes the tiles in a row share its width equally. This one
                // params object is reused for both tiles of the row.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);




                View view1 = LayoutInflater.from(getActivity()).inflate(R.layout.home_today_birthday_grid_tile, null);
                ImageView img=view1.findViewById(R.id.img);

                int finalI = i;
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(getActivity(), UserInfo_Main_v3.class);
                        intent.putExtra("data",c.copyRowToBlank(finalI));
                        startActivity(intent);
                    }
                });


                TextView name = view1.findViewById(R.id.name);
                UserInformation.setEmpPhotoToHolder(getActivity(),c.getColumnValue("EmpID",i),img,100);

                name.setText(c.getColumnValue("EmpName",i));
                view1.setLayoutParams(params);
                row.addView(view1);


                if(c.getRowCount()>i+1){
                    View view2 = LayoutInflater.from(getActivity()).inflate(R.layout.home_today_birthday_grid_tile, null);
                    view2.setLayoutParams(params);
                    row.addView(view2);

                    ImageView img2=view2.findViewById(R.id.img);
                    TextView name2 = view2.findViewById(R.id.name);

                    UserInformation.setEmpPhotoToHolder(getActivity(),c.getColumnValue("EmpID",i+1),img2,100);
                    name2.setText(c.getColumnValue("EmpName",i+1));
                    img2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent=new Intent(getActivity(), UserInfo_Main_v3.class);
                            // finalI + 1 points the second tile's click at the person drawn in it,
                            // not the first one.
                            intent.putExtra("data",c.copyRowToBlank(finalI+1));
                            startActivity(intent);
                        }
                    });

                }
                ll.addView(row);



            }

        }
        else {
            c2.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps one upcoming-birthday tile in the home list, found by the key tag, creating it on
     * first use and rebuilding its inner list on each call. Null or empty input removes the tile.
     * DaysLeft must parse as an integer: "1" reads "1 day left" and "3" reads "3 days left".
     */
    public void inflateUpcomingBirthdays(String key,ColumnWiseResultHashMap c){
        if(c!=null && c.getRowCount()>0){
            View itemView;
            if(homelist.findViewWithTag(key)==null) {
                itemView = LayoutInflater.from(getActivity()).inflate(R.layout.home_upcoming_birthdays_tile, null);
                itemView.setTag(key);
                homelist.addView(itemView);
            } else {
                itemView = homelist.findViewWithTag(key);
            }
            LinearLayout ll=itemView.findViewById(R.id.list);
            ll.removeAllViews();
            for (int i=0;i<c.getRowCount();i++){
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.home_upcoming_birthday_list_tile, null);
                int finalI = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(getActivity(), UserInfo_Main_v3.class);
                        intent.putExtra("data",c.copyRowToBlank(finalI));
                        startActivity(intent);
                    }
                });
                ImageView img=view.findViewById(R.id.img);
                TextView name = view.findViewById(R.id.name);
                TextView dob = view.findViewById(R.id.dob);
                TextView leftDays=view.findViewById(R.id.daysleft);
                UserInformation.setEmpPhotoToHolder(getActivity(),c.getColumnValue("EmpID",i),img,100);
                name.setText(c.getColumnValue("EmpName",i));
                if(Integer.parseInt(c.getColumnValue("DaysLeft",i))==1){
                    leftDays.setText("1 day left");
                }
                else {
                    leftDays.setText(c.getColumnValue("DaysLeft",i)+" days left");
                }
                dob.setText(c.getColumnValue("BirthDate",i));
                ll.addView(view);
            }
        }
        else {
            //Hide and remove data;
            if(homelist.findViewWithTag(key)!=null){
                homelist.removeView(homelist.findViewWithTag(key));
            }
        }
    }

    /**
     * Keeps one broadcast tile under broadcastll, found by the key tag, and rebuilds its message
     * list each time. Messages start collapsed to one line, and the arrow switches between 1 and
     * 100 lines and flips itself. Null or empty input clears every view in broadcastll, not just
     * this tile.
     */
    public void inflateBroadcasts(String key,ColumnWiseResultHashMap c){
        if(c!=null && c.getRowCount()>0){
            View itemView;
            if(broadcastll.findViewWithTag(key)==null) {
                itemView = LayoutInflater.from(getActivity()).inflate(R.layout.home_broadcast_tile, null);
                itemView.setTag(key);
                broadcastll.addView(itemView);
            } else {
                itemView = broadcastll.findViewWithTag(key);
            }
            LinearLayout ll=itemView.findViewById(R.id.broadcastlist);
            ll.removeAllViews();
            Button button=itemView.findViewById(R.id.broadcastviewall);
            button.setOnClickListener(v -> {
                mainActivity.onScreenSelected(R.id.broadcast);
            });
            for (int i=0;i<c.getRowCount();i++){
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.broadcast_home_list_tile_v2, null);
                // Delete and edit controls are hidden because the home list only displays
                // broadcasts.
                view.findViewById(R.id.deleteBtn).setVisibility(View.GONE);
                view.findViewById(R.id.editBtn).setVisibility(View.GONE);


                LinearLayout layout=view.findViewById(R.id.ll);
                LayoutTransition layoutTransition = layout.getLayoutTransition();


                // Animates the item's height change when a message expands or collapses. This
                // relies on the item layout declaring a LayoutTransition.
                layoutTransition.enableTransitionType(LayoutTransition.CHANGING);

                ImageView img=view.findViewById(R.id.empImg);
                TextView empName = view.findViewById(R.id.empName);
                TextView msg = view.findViewById(R.id.broadcastMsg);
                TextView broadcastDate = view.findViewById(R.id.date);
                TextView attachmentcount = view.findViewById(R.id.attachmentcount);
                ImageButton imageButton=view.findViewById(R.id.expandBtn);


                LinearLayout attachmentll=view.findViewById(R.id.attachmentll);
                if(c.getColumnValue("AttachmentIds",i).equalsIgnoreCase("-1")){
                    attachmentll.setVisibility(View.GONE);
                }
                else {
                    attachmentll.setVisibility(View.VISIBLE);
                    int finalI = i;
                    attachmentll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent=new Intent(getActivity(), AttachmentViewerDialog.class);
                            intent.putExtra("Attachments",c.getColumnValue("AttachmentIds", finalI));
                            startActivity(intent);
                        }
                    });
                    // The count is the number of comma-separated attachment IDs. For example,
                    // "12,15,20" gives 3.
                    String count=""+ c.getColumnValue("AttachmentIds",i).split(",").length;
                    attachmentcount.setText(count);
                }
                ImageView line=view.findViewById(R.id.line);

                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(msg.getMaxLines()==1){
                            imageButton.setRotationX(180);
                            msg.setMaxLines(100);
                        }
                        else {
                            imageButton.setRotationX(0);
                            msg.setMaxLines(1);
                        }
                    }
                });

                if(i==c.getRowCount()-1){
                    //no divider line under the last item
                    line.setVisibility(View.GONE);
                }
                else {
                    line.setVisibility(View.VISIBLE);
                }

                UserInformation.setEmpPhotoToHolder(getActivity(),c.getColumnValue("SentByEmpID",i),img,100);
                // Messages sent by the current user show "You" instead of the sender's name.
                empName.setText(c.getColumnValue("SentByEmpID",i).equalsIgnoreCase(UserInformation.getUserID(context))?"You":c.getColumnValue("SentByEmpName",i));
                msg.setAutoLinkMask(Linkify.ALL);
                msg.setText(c.getColumnValue("Message",i));

                SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a, dd MMMM");
                broadcastDate.setText(""+sdfTime.format(UserInformation.getDateFromDateTime(c.getColumnValue("LogTime",i))));
                msg.setMaxLines(1);
                ll.addView(view);
            }
        }
        else {
            //Hide and remove data;
            broadcastll.removeAllViews();
        }
    }

    /**
     * Shows the pending invoice card only when getCommand() is true, with the server's HTML
     * message. The pay button opens the payment page with -1.
     */
    public void inflateInvoiceCard(ColumnWiseResultHashMap c){
        if(c==null ||!c.getCommand()){
            pendingInvoiceCard.setVisibility(View.GONE);
        }
        else {
            pendingInvoiceCard.setVisibility(View.VISIBLE);
            pendingInvoiceMsg.setText(Html.fromHtml(c.getMsg("Msg")));
            pendingInvoicePayNowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserInformation.openPayInvoicePage(getActivity(),-1);
                }
            });
        }
    }

    /**
     * Unlike the invoice card, this card is driven by row count, not getCommand().
     * ShowSubscription "0" hides both buttons, and both buttons open the same payment page.
     */
    public void inflateFreeTrialCard(ColumnWiseResultHashMap c){
        if(c==null ||c.getRowCount()<1){
            freeTrialCard.setVisibility(View.GONE);
        }
        else {
            freeTrialCard.setVisibility(View.VISIBLE);
            freeTrialMsg.setText(Html.fromHtml(c.getMsg("Msg")));
            if(c.getColumnValue("ShowSubscription",0).equalsIgnoreCase("0")){
                freeTrialPlansBtn.setVisibility(View.GONE);
                freeTrialPayBtn.setVisibility(View.GONE);
            }
            else {
                freeTrialPlansBtn.setVisibility(View.VISIBLE);
                freeTrialPayBtn.setVisibility(View.VISIBLE);
            }

            freeTrialPlansBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserInformation.openPayInvoicePage(getActivity(),-1);
                }
            });

            freeTrialPayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserInformation.openPayInvoicePage(getActivity(),-1);
                }
            });
        }
    }

    /**
     * Shown only when the server's command flag is true. Tapping it switches the host to its
     * how-to screen.
     */
    public void inflateTutorialCard(ColumnWiseResultHashMap c){
        if(c==null ||!c.getCommand()){
            tutorialCard.setVisibility(View.GONE);
        }
        else {
            tutorialCard.setVisibility(View.VISIBLE);
            tutorialCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.onScreenSelected(R.id.howto);
                }
            });
        }
    }

    /**
     * Shown only when the command flag is true. Tapping opens the QR code screen with the Share
     * extra set to true.
     */
    public void inflateInviteTeamCard(ColumnWiseResultHashMap c){
        if(c==null || !c.getCommand()){
            inviteTeamCard.setVisibility(View.GONE);
        }
        else {
            inviteTeamCard.setVisibility(View.VISIBLE);
            inviteTeamCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i=new Intent(mainActivity, Your_QRCode_Screen.class);
                    i.putExtra("Share",true);
                    startActivity(i);
                }
            });
        }
    }

    /**
     * Fills the static leaderboard card from the first row. Unlike the custom leaderboard, it has
     * no spinner and no animation, and it adds a server-supplied HTML heading. "-1" in any score
     * or ID hides that slot's element.
     */
    public void setLeaderboard(ColumnWiseResultHashMap c){
        if(c==null ||c.getRowCount()==0){
            Fragview.findViewById(R.id.leaderboardcard).setVisibility(View.GONE);
        }
        else {

            Fragview.findViewById(R.id.leaderboardcard).setVisibility(View.VISIBLE);

            TextView heading=Fragview.findViewById(R.id.leaderboard);
            TextView rank=Fragview.findViewById(R.id.rank);
            TextView fsname=Fragview.findViewById(R.id.fsname);
            TextView sndname=Fragview.findViewById(R.id.sndname);
            TextView thname=Fragview.findViewById(R.id.thname);
            TextView fscore=Fragview.findViewById(R.id.fscore);

            TextView tscore=Fragview.findViewById(R.id.tscore);
            TextView sscore=Fragview.findViewById(R.id.sscore);

            ImageView fsimg=Fragview.findViewById(R.id.fsimg);
            ImageView snimg=Fragview.findViewById(R.id.sndimg);
            ImageView thimg=Fragview.findViewById(R.id.thimg);


            if(c.getColumnValue("FirstEmpScore",0).equalsIgnoreCase("-1")){
                fscore.setVisibility(View.GONE);
            }
            else {
                fscore.setVisibility(View.VISIBLE);
                fscore.setText(Html.fromHtml(c.getColumnValue("FirstEmpScore",0)));
            }

            if(c.getColumnValue("SecondEmpScore",0).equalsIgnoreCase("-1")){
                sscore.setVisibility(View.GONE);
            }
            else {
                sscore.setVisibility(View.VISIBLE);
                sscore.setText(Html.fromHtml(c.getColumnValue("SecondEmpScore",0)));
            }

            if(c.getColumnValue("ThirdEmpScore",0).equalsIgnoreCase("-1")){
                tscore.setVisibility(View.GONE);
            }
            else {
                tscore.setVisibility(View.VISIBLE);
                tscore.setText(Html.fromHtml(c.getColumnValue("ThirdEmpScore",0)));
            }

            if(c.getColumnValue("FirstEmpID",0).equalsIgnoreCase("-1")){
                fsimg.setVisibility(View.GONE);
                fsname.setVisibility(View.GONE);
            }
            else {
                UserInformation.setEmpPhotoToHolder(getActivity(),c.getColumnValue("FirstEmpID",0),fsimg,200);
                fsname.setText(c.getColumnValue("FirstEmpName",0));
            }

            if(c.getColumnValue("SecondEmpID",0).equalsIgnoreCase("-1")){
                sndname.setVisibility(View.GONE);
                snimg.setVisibility(View.GONE);

            }
            else {
                UserInformation.setEmpPhotoToHolder(getActivity(),c.getColumnValue("SecondEmpID",0),snimg,200);
                sndname.setText(c.getColumnValue("SecondEmpName",0));
            }

            if(c.getColumnValue("ThirdEmpID",0).equalsIgnoreCase("-1")){
                thimg.setVisibility(View.GONE);
                thname.setVisibility(View.GONE);

            }
            else {
                UserInformation.setEmpPhotoToHolder(getActivity(),c.getColumnValue("ThirdEmpID",0),thimg,200);
                thname.setText(c.getColumnValue("ThirdEmpName",0));
            }



            rank.setText(Html.fromHtml(c.getColumnValue("MyRank",0)));
            heading.setText(Html.fromHtml(c.getColumnValue("Heading",0)));
        }
    }

    /**
     * Same tile rules as inflateTicketData, but for due tickets. It returns when detached, and
     * hides the whole card when c is null or has no rows instead of showing a no-data label.
     */
    public void inflateDueTicketData(ColumnWiseResultHashMap c){
        CardView dueticketcard=Fragview.findViewById(R.id.dueticketcard);

        if(getActivity()==null){
            return;
        }

        if(c==null||c.getRowCount()==0){
            dueticketcard.setVisibility(View.GONE);
        }
        else {
            LinearLayout ticketll=Fragview.findViewById(R.id.dueticketll);
            dueticketcard.setVisibility(View.VISIBLE);
            ticketll.removeAllViews();
            Button viewall=Fragview.findViewById(R.id.dueticketviewall);
            viewall.setOnClickListener(v -> mainActivity.onScreenSelected(R.id.ticket));
            for (int i=0;i<c.getRowCount();i++){
                View item=LayoutInflater.from(getActivity()).inflate(R.layout.home_ticket_list_tile,null,false);
                TextView desc=item.findViewById(R.id.ticketdescription);
                TextView openedBy=item.findViewById(R.id.openedby);
                ImageView categoryImg=item.findViewById(R.id.categoryImg);

                desc.setText(c.getColumnValue("Description",i));
                if (c.getColumnValue("DueDate", i) != null && !c.getColumnValue("DueDate", i).equalsIgnoreCase("-1")) {
                    Date DueDate= UserInformation.getDateFromDateTime(c.getColumnValue("DueDate",i));
                    Date today=new Date(System.currentTimeMillis());
                    int diff= UserInformation.getDaysBetween(DueDate,today);
                    if(diff==0){
                        openedBy.setText("Due Today");
                        item.setBackgroundColor(context.getResources().getColor(R.color.DueTodayTicketColor));
                    }
                    else if(diff==-1){
                        openedBy.setText("Due Tomorrow");
                        item.setBackgroundColor(context.getResources().getColor(R.color.NormalTicketColor));
                    }
                    else if(diff>=1){
                        openedBy.setText("Overdue since " + new SimpleDateFormat("EEE, dd MMM, yy").format(UserInformation.getDateFromDateTime(c.getColumnValue("DueDate", i))));
                        item.setBackgroundColor(context.getResources().getColor(R.color.OverDueTicketColor));
                    }
                    else {
                        openedBy.setText("Due "+new SimpleDateFormat("EEE, dd MMM, yy").format(UserInformation.getDateFromDateTime(c.getColumnValue("DueDate", i))));
                        item.setBackgroundColor(context.getResources().getColor(R.color.NormalTicketColor));
                    }

                } else {
                    openedBy.setText("Opened by " + c.getColumnValue("OpenedByEmpName", i));
                    item.setBackgroundColor(context.getResources().getColor(R.color.NormalTicketColor));
                }

                Categories.setCategoryImgToHolderFromName(context.getApplicationContext(),c.getColumnValue("Category",i),categoryImg);

                int finalI = i;
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(getActivity(),TicketView_Main.class);
                        intent.putExtra("data",c.copyRowToBlank(finalI));
                        startActivity(intent);
                    }
                });
                ticketll.addView(item);
            }


        }

    }

    /**
     * Handles the home query. It always stops the pull-to-refresh spinner first. On success it
     * stores the results and fetch time, posts a pass for the fixed cards, posts one pass per
     * returned key, and finally posts the first-time scroll to the top. On failure it shows the
     * retry button only if nothing was ever loaded, and hides the ticket and meeting progress
     * bars.
     */
    public void onMultipleDBResult(HashMap<String, ColumnWiseResultHashMap> queryResultHashMap, int resultCount, SQLQueryResult sqlQueryResult, String url, String query) {
        if(getActivity()!=null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
        }

        if(resultCount==REQUEST_HOME_DATA) {
            if (sqlQueryResult.getErrorCode().get() == 0) {
                // Stored before any UI work is posted, so a refreshHome call in between already
                // sees fresh data and does not fetch again.
                resultHashMapHashMap=queryResultHashMap;
                lastFetchTime=System.currentTimeMillis();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkBatteryOptimization();
                            // The card methods in this block receive a null map for any key the
                            // response lacks. Each one they call hides its card on null, so
                            // missing sections disappear.
                            setLeaderboard(queryResultHashMap.get("Leaderboard"));
                            inflateTutorialCard(queryResultHashMap.get("ShowTutorial"));
                            inflateInvoiceCard(queryResultHashMap.get("PendingInvoice"));
                            inflateFreeTrialCard(queryResultHashMap.get("FreeTrial"));
                            inflateInviteTeamCard(queryResultHashMap.get("ShowInviteTeam"));
                            inflateTod(queryResultHashMap.get("TOD"));
                            inflateLiveLoccation(queryResultHashMap.get("LiveLocation"));
                            inflateDueTicketData(resultHashMapHashMap.get("DueTicket"));
                            inflateWebview(queryResultHashMap.get("WebView"));
                            inflateCustomLeaderboard(queryResultHashMap.get("CustomLeaderboard"));
                            if(getActivity()!=null){
                                new FCMVerifier(getActivity()).checkFirebaseInfo(queryResultHashMap.get("FCMDetails"));
                            }

                        }
                    });
                    // One runnable per returned key. A section absent from the response is never
                    // visited, so it keeps its previous content, unlike the fixed-key cards above,
                    // which hide. The main looper runs posted runnables in order, so these run
                    // after the fixed-key pass.
                    for (String key : queryResultHashMap.keySet()) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(getActivity()==null){
                                        return;
                                    }
                                    switch (key){
                                        case "Broadcast":
                                            inflateBroadcasts(key,queryResultHashMap.get(key));
                                            break;
                                        case "TodayBirthday":
                                            inflateTodayBirthdays(key,queryResultHashMap.get(key));
                                            break;

                                        case "UpcomingBirthday":
                                            inflateUpcomingBirthdays(key,queryResultHashMap.get(key));
                                            break;
                                        case "Ticket":
                                            inflateTicketData(queryResultHashMap.get(key));
                                            break;
                                        case "Meeting":
                                            inflateMeetingData(queryResultHashMap.get(key));
                                            break;

                                        case "ToDoSummary":
                                            inflateToDo(queryResultHashMap.get(key));
                                            break;

                                        // The shift data is saved before updateShiftBtnStatus and
                                        // checkGoogleAccount read it back from storage. A changed
                                        // value alters the shift signature, which forces a redraw.
                                        case "ShiftDetails":
                                            UserInformation.saveDataFromResult(context, queryResultHashMap.get(key));
                                            mainActivity.updateNavScreens();
                                            updateShiftBtnStatus();
                                            checkGoogleAccount(queryResultHashMap.get(key));
                                            break;


                                    }

                                }
                            });
                            try {
                                Thread.sleep(0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Posted after all section runnables, so the first-time scroll happens once
                    // the new content is in place.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(initialFetch) {
                                scrollView.scrollTo(0, 0);
                                initialFetch=false;
                            }
                        }
                    });

                }
            } else {
                try {
                    if (getActivity() != null) {
                        // The retry button appears only when no fetch has ever succeeded. A failed
                        // background refresh keeps the old content without prompting.
                        if (resultHashMapHashMap == null) {
                            if (mainActivity != null) {
                                mainActivity.showRetryBtn();
                            }
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ProgressBar p1 = Fragview.findViewById(R.id.ticketprogress);
                                ProgressBar p2 = Fragview.findViewById(R.id.meetingprogress);
                                (Fragview.findViewById(R.id.ticketprogress)).setVisibility(View.GONE);
                                p2.setVisibility(View.GONE);
                                p1.setVisibility(View.GONE);
                            }
                        });

                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Shows the four to-do counts from the first row. The view-all button and each of the four
     * tiles share one listener that opens the to-do list. Null input hides the card.
     */
    public void inflateToDo(ColumnWiseResultHashMap c){

        CardView todoCard=Fragview.findViewById(R.id.todoCard);
        TextView ticket=Fragview.findViewById(R.id.ticketCount);
        TextView activity=Fragview.findViewById(R.id.activityCount);
        TextView meeting=Fragview.findViewById(R.id.meetingCount);
        TextView overdue=Fragview.findViewById(R.id.overdueCount);
        Button viewall=Fragview.findViewById(R.id.todoViewall);

        LinearLayout actToDoll=Fragview.findViewById(R.id.actToDoll);
        LinearLayout tictToDoll=Fragview.findViewById(R.id.ticketToDoll);
        LinearLayout TtagToDoll=Fragview.findViewById(R.id.meetingToDoll);
        LinearLayout overdueToDoll=Fragview.findViewById(R.id.overdueToDoll);

        View.OnClickListener onClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), Activity_ToDoList.class));
            }
        };


        if(c==null){
            todoCard.setVisibility(View.GONE);
        }
        else {
            todoCard.setVisibility(View.VISIBLE);
            ticket.setText(c.getColumnValue("TicketCount",0));
            meeting.setText(c.getColumnValue("MeetingCount",0));
            activity.setText(c.getColumnValue("ActivityCount",0));
            overdue.setText(c.getColumnValue("OverdueCount",0));

            viewall.setOnClickListener(onClickListener);
            actToDoll.setOnClickListener(onClickListener);
            tictToDoll.setOnClickListener(onClickListener);
            TtagToDoll.setOnClickListener(onClickListener);
            overdueToDoll.setOnClickListener(onClickListener);

        }

    }

    /**
     * Fills the card with the HTML in the TOD column of the first row. Null input hides it.
     */
    public void inflateTod(ColumnWiseResultHashMap c){
        TextView tod=Fragview.findViewById(R.id.tod);
        if(c==null){
            todCard.setVisibility(View.GONE);
        }
        else {
            todCard.setVisibility(View.VISIBLE);
            tod.setText(Html.fromHtml(c.getColumnValue("TOD",0)));
        }
    }

    /**
     * Shows the live-location card only when the result is present. Tapping it opens the tracker
     * summary map.
     */
    public void inflateLiveLoccation(ColumnWiseResultHashMap c){

        if(c==null){
            locationCard.setVisibility(View.GONE);
        }
        else {
            locationCard.setVisibility(View.VISIBLE);
            locationCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getActivity(),LiveTrackerSummaryMap.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Forwards the flag to the host's refreshHomeScreenOnResume field.
     */
    @Override
    public void setRefreshOnResume(boolean setRefresh) {
        mainActivity.refreshHomeScreenOnResume=setRefresh;
    }

    /**
     * Shows the refresh spinner and the ticket and meeting progress bars, then fetches again.
     * onMultipleDBResult hides all of them whether the fetch succeeds or fails.
     */
    @Override
    public void onRetryClicked() {
        refreshLayout.setRefreshing(true);

        ProgressBar p1 = Fragview.findViewById(R.id.ticketprogress);
        ProgressBar p2 = Fragview.findViewById(R.id.meetingprogress);
        (Fragview.findViewById(R.id.ticketprogress)).setVisibility(View.VISIBLE);
        p2.setVisibility(View.VISIBLE);
        p1.setVisibility(View.VISIBLE);
        getHomeInfo();

    }

    /**
     * Left empty. Calendar state is handled only through checkAccActive.
     */
    @Override
    public void onCalendarRequestResult(int result, int requestCode, Intent data) {

    }

    /**
     * Result 0 shows the link prompt and 2 shows the authorise prompt, each posted to the UI
     * thread. Any other value hides the card.
     */
    @Override
    public void checkAccActive(int result) {
        if(result==0){
            if(getActivity()!=null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCalendarLinkTile();
                    }
                });
            }
        }
        else if(result==2){
            if(getActivity()!=null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCalendarAuthTile();
                    }
                });
            }
        }
        else {
            calendarcard.setVisibility(View.GONE);
        }

    }

    /**
     * Sets a ListView's height to the total height of its rows so it can sit fully expanded inside
     * a ScrollView. The cast means it works only on lists backed by ReminderListAdapter.
     */
    public static class Helper {
        public static void getListViewSize(ListView myListView) {
            ReminderListAdapter myListAdapter = (ReminderListAdapter) myListView.getAdapter();
            if (myListAdapter == null) {
                return;
            }
            //sum the item heights so the list shows all rows inside the scroll view
            int totalHeight = 0;
            // Each row is inflated and measured with measure(0, 0), where 0 is an UNSPECIFIED
            // spec, so every row reports its natural height.
            for (int size = 0; size < myListAdapter.getCount(); size++) {
                View listItem = myListAdapter.getView(size, null, myListView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = myListView.getLayoutParams();
            // Adds one divider between each pair of rows. For example, 3 rows of 120 px with 2 px
            // dividers give 360 + 2 × 2 = 364 px.
            params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
            myListView.setLayoutParams(params);
        }
    }


}
