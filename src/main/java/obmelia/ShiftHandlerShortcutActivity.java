/*
 * Shows the user's current shift over the lock screen and lets them check in, check out or close
 * the shift, ask for overtime, add leave, or open the full app. onCreate binds the views and
 * paints them from the shift state stored in UserInformation. It then queries the server for fresh
 * shift details, and onMultipleDBResult saves that reply and repaints. Shift and overtime taps,
 * permission results and activity results all go to ShiftUpdateHandler, which reports back through
 * the Listener callbacks. While the activity is resumed, a background thread refreshes the elapsed
 * shift time every ten seconds. updateBtnStatus also starts or stops the location logger to match
 * the shift status.
 */
package obmelia;

import ad_mob.AdMob;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.SplashScreen;
import com.valtavel.hr.UserInformation;

import custom_widgets.TutorialBtnWidget;

import helper_classes.HexLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import leaves.AddLeaveScreen;

import location_tracker.LocationLoggerService;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class ShiftHandlerShortcutActivity extends AppCompatActivity implements ShiftUpdateHandler.Listener, SqlAPIServiceV2.Listener {
    ShiftUpdateHandler shiftUpdateHandler;
    SqlAPIServiceV2 sqlService;
    /**
     * Request code taken from UserInformation.getUniqueID; onMultipleDBResult compares it to tell
     * the shift-details reply apart from other replies.
     */
    int REQUEST_SHIFT_DETAILS = UserInformation.getUniqueID();
    Button actionButton, openApp;
    TextView header,  overtime, checkintype, shifttimehrs, shifttimemins;
    ImageButton overtimeBtn, leavebtn;
    View otleavebg, leavetxt, ottxt;
    LottieAnimationView lottieAnimationView;
    AdMob adMob;
    LinearLayout shifttime;
    /**
     * stopUpdate clears runTimer, and each startUpdate bumps timerGeneration, so an older refresh
     * thread exits even if runTimer is set true again. Example: pause, then resume within ten
     * seconds; the old thread holds generation 1, wakes to find 2, and ends, so only one loop
     * keeps running.
     */
    volatile boolean runTimer=true;
    private volatile int timerGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // These flags let the activity appear above the keyguard, turn the screen on, and keep it
        // on while shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On KitKat and newer, FLAG_LAYOUT_NO_LIMITS lets the window be laid out beyond the screen
        // bounds.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_obmelia_shortcut);
        sqlService=new SqlAPIServiceV2(this,this);
        shiftUpdateHandler =new ShiftUpdateHandler(this,this);
        actionButton = findViewById(R.id.actionBtn);
        openApp = findViewById(R.id.closeBtn);
        header = findViewById(R.id.shiftdetails);
        overtimeBtn = findViewById(R.id.overtimebtn);
        leavebtn = findViewById(R.id.leavebtn);
        otleavebg = findViewById(R.id.otleavebg);
        leavetxt = findViewById(R.id.leavetxt);
        ottxt = findViewById(R.id.ottxt);
        actionButton.setOnClickListener(view -> onShiftBtnClick());
        overtimeBtn.setOnClickListener(view -> onOvertimeBtnClick());
        actionButton.bringToFront();
        // Opening the full app also clears the open-shortcut-by-default preference, so the next
        // launch goes through SplashScreen rather than back to this screen.
        openApp.setOnClickListener(view -> {
            UserInformation.setOpenShiftShortcutByDefault(getApplicationContext(),false);
            startActivity(new Intent(this, SplashScreen.class));
            finish();
        });
        leavebtn.setOnClickListener(view -> onLeaveBtnClick());

        lottieAnimationView =findViewById(R.id.animationView);

        overtime=findViewById(R.id.overtime);
        checkintype=findViewById(R.id.checkintype);
        shifttime=findViewById(R.id.shifttime);
        shifttimemins=findViewById(R.id.shifttimemins);
        shifttimehrs=findViewById(R.id.shifttimehrs);

        // A tap on the background outside the card behaves like Back and closes the screen.
        findViewById(R.id.parent).setOnClickListener(view -> onBackPressed());
        // Consume clicks on the card so they do not reach the parent
        findViewById(R.id.card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // The views are painted from stored state first, so something shows at once; the server
        // reply repaints them when it arrives.
        updateBtnStatus();

        getShiftDetails();

    }

    public void getShiftDetails(){
        // The reply is delivered asynchronously to onMultipleDBResult and is matched by
        // REQUEST_SHIFT_DETAILS.
        String q = SqlString.format("HRApp_Droid_Proc_User_ShiftDetails_GetData @UserID='%s'"
                ,UserInformation.getUserID(getApplicationContext()));
        sqlService.execSql(q,REQUEST_SHIFT_DETAILS,"","",
                false,
                true);
    }

    public void onOvertimeBtnClick(){
        shiftUpdateHandler.onOvertimeBtnClick();
    }

    public void onLeaveBtnClick(){
        startActivity(new Intent(this, AddLeaveScreen.class));
    }

    public void onShiftBtnClick(){
        shiftUpdateHandler.onShiftBtnClick();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        shiftUpdateHandler.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shiftUpdateHandler.onActivityResult(requestCode,resultCode,data);
    }

    public void stopUpdate() {
        runTimer=false;
        HexLog.w("HomeUpdate","Stopper Called");
    }

    public void startUpdate() {
        // The generation is bumped before the thread starts, and the thread keeps its own copy, so
        // it is the newest loop until the next startUpdate.
        final int generation = ++timerGeneration;
        runTimer=true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HexLog.w("HomeUpdate","Started "+runTimer);
                while (runTimer && generation == timerGeneration) {
                    // setShiftTime changes views, so each tick is posted to the UI thread instead
                    // of running on this worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setShiftTime();
                        }
                    });
                    try {
                        // Ten-second pause between refreshes; an interrupt is only logged, and the
                        // loop re-checks its condition and carries on.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                HexLog.w("HomeUpdate","Stopped");
            }
        }).start();
    }

    public void setShiftTime(){
        String shiftData= UserInformation.getShiftStatus(this);
        // Elapsed time is shown only for status "1" or "2"; every other status hides the block.
        if(shiftData.equalsIgnoreCase("1") || shiftData.equalsIgnoreCase("2")){
            shifttime.setVisibility(View.VISIBLE);
            try
            {
                Date checkinTime=UserInformation.getDateFromDateTime(UserInformation.getCurShiftOpenTime(this));
                HexLog.w("Shift",String.valueOf(checkinTime));
                // With no checkout time (null or "-1"), now is used, so the counter keeps growing
                // on each tick. Once checkout is stored, the duration stays fixed.
                Date checkoutTime= UserInformation.getCurCheckoutTime(this)==null ||
                        UserInformation.getCurCheckoutTime(this).equalsIgnoreCase("-1") ?
                        new Date() :
                        UserInformation.getDateFromDateTime(UserInformation.getCurCheckoutTime(this));
                // Milliseconds are turned into whole minutes, dropping seconds. Example: check-in
                // 09:00:00 and now 17:47:30 gives 527 minutes, so hrs = 8 and mins = 47, shown as
                // "08" and "47".
                int diffMins=(int)((checkoutTime.getTime()-checkinTime.getTime())/(1000*60));

                int hrs=diffMins/60;
                int mins=diffMins%60;

                shifttimehrs.setText(SqlString.format("%02d",hrs));
                shifttimemins.setText(SqlString.format("%02d",mins));
            }catch (Exception e){
                shifttime.setVisibility(View.GONE);
            }
        }else{
            shifttime.setVisibility(View.GONE);
        }
    }

    /**
     * The leave and overtime buttons, their labels and the shared background are always shown or
     * hidden together.
     */
    public void updateSideBtnVisibility(int value){
        leavebtn.setVisibility(value);
        overtimeBtn.setVisibility(value);
        leavetxt.setVisibility(value);
        ottxt.setVisibility(value);
        otleavebg.setVisibility(value);
    }

    public void updateBtnStatus(){
        setShiftTime();
        // Only statuses "0", "1" and "2" are handled; any other value leaves the button, animation
        // and labels as they were.
        switch (UserInformation.getShiftStatus(this)){
            case "0":
                TutorialBtnWidget tv=findViewById(R.id.help);
                tv.tutorialType = "Checkin";
                actionButton.setText("Check In");
                updateSideBtnVisibility(View.VISIBLE);

                actionButton.setBackgroundColor(getResources().getColor(R.color.ShiftOpen));
                lottieAnimationView.setAnimation(R.raw.sun);
                overtime.setVisibility(View.GONE);
                checkintype.setVisibility(View.GONE);
                // With status "0", no location is logged, so a running logger is stopped.
                if (UserInformation.getIsLiveTrackerAlarmRunning(this)) {
                    LocationLoggerService.StopLocationLogger(this);
                }
                break;
            case "1":
                TutorialBtnWidget tv1=findViewById(R.id.help);
                tv1.tutorialType = "Checkout";
                actionButton.setBackgroundColor(getResources().getColor(R.color.Yellow));
                actionButton.setText("Check Out");
                updateSideBtnVisibility(View.GONE);
                lottieAnimationView.setAnimation(R.raw.moon);
                checkintype.setVisibility(View.VISIBLE);
                // Day type "1" shows the overtime label and "0" hides it; any other value leaves
                // it unchanged.
                switch (UserInformation.getShiftDayType(this)){
                    case "0":
                        overtime.setVisibility(View.GONE);
                        break;
                    case "1":
                        overtime.setVisibility(View.VISIBLE);
                        break;
                }
                // Maps the check-in type code to a label; "-1" hides it, and an unknown code keeps
                // whatever text was there before.
                switch (UserInformation.getCheckinType(this)){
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
                // If the logger alarm is marked as running but the last fix is older than the
                // interval, the logger is started again. Example: an interval of 15 gives 15 ×
                // 60000 = 900000 ms, so a last fix 20 minutes old triggers a restart.
                if( UserInformation.getIsLiveTrackerAlarmRunning(this)){
                    if(System.currentTimeMillis()-UserInformation.getLastLocationFetchTime(this)>
                            UserInformation.getLiveTrackingInterval(this)*60000){
                        LocationLoggerService.StartLocationLogger(this);
                    }
                }
                // When live tracking is enabled but no logger alarm is running, one is started for
                // the open shift.
                if(UserInformation.getLiveTrackingEnabled(this)){
                    if( !UserInformation.getIsLiveTrackerAlarmRunning(this)){
                        LocationLoggerService.StartLocationLogger(this);
                    }
                }
                break;
            case "2":
                TutorialBtnWidget tv2=findViewById(R.id.help);
                tv2.tutorialType = "Checkout";
                actionButton.setBackgroundColor(getResources().getColor(R.color.ShiftClosed));
                actionButton.setText("Close Shift");
                updateSideBtnVisibility(View.GONE);
                lottieAnimationView.setAnimation(R.raw.exclamation);
                switch (UserInformation.getShiftDayType(this)) {
                    case "0":
                        overtime.setVisibility(View.GONE);
                        break;
                    case "1":
                        overtime.setVisibility(View.VISIBLE);
                        break;
                }
                switch (UserInformation.getCheckinType(this)){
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
                // With status "2", location logging ends, so a running logger is stopped.
                if( UserInformation.getIsLiveTrackerAlarmRunning(this)){
                    LocationLoggerService.StopLocationLogger(this);
                }
                break;
        }
        lottieAnimationView.loop(true);
        lottieAnimationView.playAnimation();
        // The header line is refreshed from the same stored times after the button state.
        setCurrShiftData();
    }

    public void setCurrShiftData() {
        String checkin = UserInformation.getCurShiftOpenTime(this);
        String checkout = UserInformation.getCurCheckoutTime(this);
        HexLog.d("ShiftTime", checkin + " , " + checkout);
        // The header shows only when a check-in time is stored and is not "-1"; otherwise it is
        // cleared.
        if (checkin != null && !checkin.equalsIgnoreCase("-1")) {
            SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm a");
            Date today = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String currday = dateFormat.format(today);
            Calendar cal = Calendar.getInstance();
            cal.setTime(today);
            // Yesterday is found with Calendar, so month and year boundaries are handled. Example:
            // on 1 March, prevday is the last day of February.
            cal.add(Calendar.DAY_OF_MONTH, -1);
            String prevday = dateFormat.format(cal.getTime());
            Date checkinDate = UserInformation.getDateFromDateTime(checkin);
            String cin = sdf1.format(checkinDate);
            String checkinday = dateFormat.format(checkinDate);
            String text = "";
            // Full calendar dates are compared. For example, today the 15th and check-in on
            // the 14th gives "yesterday". Any other difference prints the date as "dd MMMM".
            if (currday.equals(checkinday))
                text = "Checked in today at " + cin.toUpperCase();
            else if (prevday.equals(checkinday))
                text = "Checked in yesterday at " + cin.toUpperCase();
            else
                text = "Checked in on " + new SimpleDateFormat("dd MMMM").format(checkinDate) + " at " + cin.toUpperCase();
            // Once a checkout time is stored, the checkout sentence replaces the check-in sentence
            // entirely.
            if (checkout != null && !checkout.equalsIgnoreCase("-1")) {
                Date checkoutdate = UserInformation.getDateFromDateTime(checkout);
                String cout = sdf1.format(checkoutdate);
                String checkoutday = dateFormat.format(checkoutdate);
                if (currday.equals(checkoutday))
                    text = "Checked out today at " + cout.toUpperCase();
                else if (prevday.equals(checkoutday))
                    text = "Checked out yesterday at " + cout.toUpperCase();
                else
                    text = "Checked out on " + new SimpleDateFormat("dd MMMM").format(checkoutdate) + " at " + cout.toUpperCase();
            }
            header.setText(text);
        } else {
            header.setText("");
        }
    }

    @Override
    public void onShiftUpdated() {
        // After any successful shift change, the shortcut no longer opens by default.
        UserInformation.setOpenShiftShortcutByDefault(getApplicationContext(),false);
        updateBtnStatus();
        setCurrShiftData();
        // Reads the status as updated by the handler. A move to "1" may show the review prompt and
        // then an ad; a move to "2" shows only an ad.
        switch (UserInformation.getShiftStatus(getApplicationContext())){
            case "1":
                openReviewApp();
                showAd();
                break;
            case "2":
                showAd();
                break;
        }
    }

    public void showAd(){
        // The AdMob helper is created on first use and reused after that.
        if(adMob==null)
            adMob=new AdMob(this);
        adMob.showAd();
    }

    public void openReviewApp(){
        if(UserInformation.getShowReviewDialog(getApplicationContext())){
            // A countdown kept in UserInformation limits review prompts. At 1 or below, it resets
            // to ReviewInterval and asks for the review flow; otherwise it is only decremented.
            // Example: a stored 3 becomes 2, and no prompt is shown.
            int next=UserInformation.getNextReviewCount(getApplicationContext());
            if(next<=1) {
                UserInformation.setNextReviewCount(getApplicationContext(), UserInformation.ReviewInterval);
                // ReviewApp

                ReviewManager reviewManager = ReviewManagerFactory.create(getApplicationContext());
                Task<ReviewInfo> requestReviewFlow = reviewManager.requestReviewFlow();
                requestReviewFlow.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(@NonNull Task<ReviewInfo> request) {
                        // The in-app review is launched only when the request for ReviewInfo
                        // succeeds; a failed request is silently ignored.
                        if (request.isSuccessful()) {
                            // We got the ReviewInfo object
                            ReviewInfo reviewInfo = request.getResult();
                            Task<Void> flow = reviewManager.launchReviewFlow(ShiftHandlerShortcutActivity.this, reviewInfo);
                            flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // Nothing to do once the review flow has finished.
                                }
                            });
                        }
                    }
                });
            }else{
                UserInformation.setNextReviewCount(getApplicationContext(),next-1);
            }
        }
    }

    @Override
    public void openMeetings() {
        // Opens the main app on its meeting screen, clearing the existing task so it becomes the
        // only task, and closes this screen.
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("DefaultScreen", R.id.meeting);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public void openTickets() {
        // Same as openMeetings, but MainActivity starts on the ticket screen.
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("DefaultScreen", R.id.ticket);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public void refreshHome() {
        // The handler asks for a refresh, so the shift details are queried again and the reply
        // repaints the screen.
        getShiftDetails();
    }

    @Override
    public void DBCheck(boolean dbResult) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap dbValues, int requestIdentifier, SQLQueryResult queryResult, String host, String database) {

    }

    @Override
    public void on0Command() {
        // Responds to this callback by reloading the shift details from the server.
        getShiftDetails();
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> allTableList, int requestIdentifier, SQLQueryResult queryResult, String host, String database) {
        // Only the shift-details reply with error code 0 is used. Its "ShiftDetails" table is
        // saved, and the repaint is posted to the UI thread so views are only touched there.
        if(requestIdentifier==REQUEST_SHIFT_DETAILS && queryResult.getErrorCode().get()==0) {
            UserInformation.saveDataFromResult(this,allTableList.get("ShiftDetails"));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBtnStatus();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The refresh thread stops when the screen is no longer in the foreground.
        stopUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a new refresh loop; the generation counter ends any loop left over
        // from before.
        startUpdate();
    }
}
