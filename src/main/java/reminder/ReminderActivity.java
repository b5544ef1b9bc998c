/*
 * Shows a full-screen reminder over the lock screen, using the reminder ID found in shared
 * preferences, the launching intent or ReminderReciever. The stored reminder's data sets the
 * title, description, category image and swipe label. If no reminder is found, the screen ends its
 * notification, logs to Crashlytics and closes. Otherwise the reminder ends when the user swipes,
 * after one minute, or when the user leaves the screen, each sending a broadcast. The dismissed
 * flag keeps the timeout and leave paths from acting after an earlier end. A 'Manual' launch also
 * rings and vibrates.
 */
package reminder;

import ad_mob.BannerAd;

import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import categories.Categories;

import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import pelrevia.ColumnWiseResultHashMap;

public class ReminderActivity extends AppCompatActivity {

    private static final String TAG = "ReminderActivity";
    TextView description;
    ImageView categoryImg;
    ImageView shrinkImg;
    ConstraintLayout constraintLayout;
    SwipeButton swipeButton;
    TextView title;
    BannerAd ad;

    ColumnWiseResultHashMap activityDetails;
    UserInformation.Reminder reminder;

    /**
     * Set when the launch action is 'Manual'; sound and vibration start only then, and each stop
     * path checks it before calling stopSound.
     */
    boolean manual = false;
    Ringtone ringtone;
    Vibrator v;

    /**
     * Set when the reminder is ended by swipe, timeout or leaving; the timeout and leave paths
     * skip their broadcast when it is already true.
     */
    boolean dismissed = false;
    boolean stopACt = false;
    boolean onPauseCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //for showing the activity over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        //for keeping the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_reminder);
        description = findViewById(R.id.description);
        categoryImg = findViewById(R.id.categoryImg);
        shrinkImg = findViewById(R.id.shrinkImg);
        constraintLayout = findViewById(R.id.constraint);
        swipeButton = findViewById(R.id.swipe_btn);
        title = findViewById(R.id.title);
        ad = findViewById(R.id.ad);

        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shrink_grow);
        shrinkImg.startAnimation(animation);

        try {
            // Cancels the timer held by ReminderNotificationService now that the screen is up; any
            // failure, such as no timer existing, is only printed.
            ReminderNotificationService.timer.cancel();
            HexLog.e(TAG, "Stopping timer in reciever");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("Manual")) {
            manual = true;
        }
        if (manual) {
            startSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopACt = true;
            }
        }, 2000);

        String ReminderID = UserInformation.getCurrentReminderID(getApplicationContext());

        // Lookup order: the ID in shared preferences, then the intent's ReminderID extra (written
        // back to preferences), then ReminderReciever.ReminderID. A value of '-1' counts as no ID.
        if (ReminderID == null || ReminderID.equalsIgnoreCase("-1")) {
            HexLog.e(TAG, "ReminderID = " + ReminderID);
            ReminderID = getIntent().getStringExtra("ReminderID");
            UserInformation.setCurrentReminderID(getApplicationContext(), ReminderID);
            HexLog.e(TAG, "Reminder ID in SharedPrefs null");
        }

        if (ReminderID == null || ReminderID.equalsIgnoreCase("-1") || ReminderID.length() == 0) {
            ReminderID = ReminderReciever.ReminderID;
        }

        reminder = UserInformation.getReminder(getApplicationContext(), ReminderID);

        if (reminder != null) {
            activityDetails = reminder.getData();

            String fmtDescription;
            // Meeting reminders show their Name column; every other class shows Description, and
            // both are rendered as HTML.
            if (activityDetails.getColumnValue("ActionClass", 0).equalsIgnoreCase(getResources().getString(R.string.meeting))) {
                fmtDescription = activityDetails.getColumnValue("Name", 0);
            } else {
                fmtDescription = activityDetails.getColumnValue("Description", 0);
            }
            description.setText(Html.fromHtml(fmtDescription));

            String actionClass = activityDetails.getColumnValue("ActionClass", 0);

            // Repeating reminders label the swipe as Snooze and the rest as Dismiss; the swipe
            // sends the same broadcast either way.
            if (reminder.isRepeat()) {
                swipeButton.setText("Snooze");
            } else {
                swipeButton.setText("Dismiss");
            }

            // An action class matching none of the four strings leaves the title as the layout
            // sets it.
            if (actionClass.equalsIgnoreCase(getResources().getString(R.string.activity))) {
                title.setText("Activity Reminder");
            } else if (actionClass.equalsIgnoreCase(getResources().getString(R.string.ticket))) {
                title.setText("Ticket Reminder");
            } else if (actionClass.equalsIgnoreCase(getResources().getString(R.string.meeting))) {
                title.setText("Meeting Reminder");
            } else if (actionClass.equalsIgnoreCase(getResources().getString(R.string.shiftupdate))) {
                title.setText("Shift Reminder");
            }

            // Errors from the category image or the status bar call are ignored, so the reminder
            // still shows.
            try {
                Categories.setCategoryImgToHolderFromName(getApplicationContext(), activityDetails.getColumnValue("Category", 0), categoryImg);
                getWindow().setStatusBarColor(Color.BLACK);

            } catch (Exception e) {

            }

        } else {
            // No stored reminder exists for this ID. The notification is ended, and both the null
            // reminder and the whole reminder map are logged. The method then returns before the
            // swipe listener and the timeout thread are set up.
            ReminderNotificationService.endNotification(getApplicationContext(), ReminderID);
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.log("Reminder screen crash -----> reminder = '" + UserInformation.getJsonFromObject(reminder) + "'");
            firebaseCrashlytics.log("Reminder screen crash -----> hashmap = '" + UserInformation.getJsonFromObject(UserInformation.getReminderHashMap(getApplicationContext())) + "'");
            finish();
            return;
        }

        swipeButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if (active) {
                    if (manual) {
                        stopSound();
                    }
                    HexLog.e(TAG, "Reminder Dismissed");
                    dismissed = true;
                    Intent intent = new Intent(getApplicationContext(), ReminderStopper.class);
                    // ReminderStopper gets the ID as an int here, while the leave path sends
                    // ReminderReciever a String; a non-numeric ID makes parseInt throw.
                    intent.putExtra("ReminderID", Integer.parseInt(reminder.getReminderID()));
                    sendBroadcast(intent);
                    finish();
                }
            }
        });

        // the reminder times out after one minute
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sleeps on its own thread so the UI stays responsive; the outcome is posted
                    // back with runOnUiThread because it touches views.
                    Thread.sleep(1000 * 60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The button is activated whatever the state, but the broadcast with
                            // Missed set goes out only if no other path has ended the reminder.
                            swipeButton.setActivated(true);
                            if (manual) {
                                stopSound();
                            }

                            if (!dismissed) {
                                HexLog.e(TAG, "Reminder Timeout");
                                dismissed = true;
                                Intent intent = new Intent(ReminderActivity.this, ReminderStopper.class);

                                intent.putExtra("ReminderID", Integer.parseInt(reminder.getReminderID()));

                                intent.putExtra("Missed", true);
                                sendBroadcast(intent);
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        ad.onResume();
        super.onResume();
    }

    /**
     * Left empty, so the back key cannot close the reminder; it ends only by swipe, timeout or
     * leaving the screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Vibration starts before the URI is parsed, so a parse failure returns with the phone
     * vibrating and no ringtone.
     */
    private void startSound(String uriString) {
        v = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
        // Pattern is 0 ms off, 1000 ms on, 1000 ms off; repeat index 0 loops it until cancel is
        // called.
        long[] mVibratePattern = new long[]{0, 1000, 1000};
        v.vibrate(mVibratePattern, 0);
        Uri notification = null;
        try {
            notification = Uri.parse(uriString);
        } catch (Exception e) {
            return;
        }
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
        // Looping needs API 28; on older versions the ringtone plays through once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setLooping(true);
        }
        ringtone.play();
    }

    /**
     * The ringtone is nulled after stopping, so later calls from the swipe, timeout or onDestroy
     * only cancel the vibrator again.
     */
    private void stopSound() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (v != null) {
            v.cancel();
        }
    }

    @Override
    protected void onPause() {
        onPauseCalled = true;
        ad.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        onPauseCalled = false;
        super.onStop();
    }

    /**
     * Runs when the user leaves the screen, for example with the home key. After 200 ms the
     * reminder counts as cancelled only if the window has not regained focus.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!dismissed) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!hasWindowFocus()) {
                        HexLog.e(TAG, "User closed window");
                        dismissed = true;
                        Intent intent = new Intent(ReminderActivity.this, ReminderReciever.class);
                        intent.putExtra("ReminderID", reminder.getReminderID());
                        intent.setAction("ActivityCancelled");
                        sendBroadcast(intent);
                        finish();
                    }
                }
            }, 200);
        }
    }

    @Override
    protected void onDestroy() {
        ad.onDestroy();

        // Stops ringing and vibration on every exit, including the leave path, which never calls
        // stopSound itself.
        if (manual) {
            stopSound();
        }
        super.onDestroy();
    }
}
