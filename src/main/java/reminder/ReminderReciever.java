/*
 * Handles reminder alarm broadcasts: it looks up the stored reminder and then fires it, postpones
 * it or reports it as missed. During a phone call, or while another reminder is current, the alarm
 * is re-registered one minute later and the shifted date is saved. Otherwise the intent's Date
 * must exactly match the reminder date, only one reminder may be current, and the shift must be
 * open (or check-in overridden) with the reminder channel enabled. Firing clears the repeat date,
 * saves the reminder, and on Android Q and later starts ReminderNotificationService with a title
 * chosen by action class; older versions open ReminderActivity directly. A screen wake lock is
 * taken during onReceive.
 */
package reminder;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import java.util.Calendar;
import java.util.Date;

import notification.NotificationService;

import pelrevia.ColumnWiseResultHashMap;

public class ReminderReciever extends WakefulBroadcastReceiver {

    public static final String CHANNEL_ID = "Reminder";
    private static final String TAG = "ReminderReceiver";

    public UserInformation.Reminder reminder;
    /**
     * CurrReminderID starts at "-1" and must still be "-1" for a reminder to fire. ReminderID
     * holds the last reminder that reached the date check.
     */
    public static String ReminderID , CurrReminderID = "-1";
    int REQUEST_READ_PHONE_STATE = UserInformation.getUniqueID();
    public ColumnWiseResultHashMap activityDetails;

    private PowerManager.WakeLock screenWakeLock;

    /**
     * Returns false when READ_PHONE_STATE is not granted, so without that permission calls never
     * postpone a reminder. It is true while a call is ringing or off-hook.
     */
    public boolean isCallActive(Context context){
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING)
            return true;
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // An unknown ID returns here, before any wake lock is taken.
        reminder = UserInformation.getReminder(context, intent.getStringExtra("ReminderID"));
        if(reminder == null) return;

        // The dim screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on while the reminder is
        // handled. It is created only once per receiver instance.
        if(screenWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TrackHr:Reminder");
            screenWakeLock.acquire();
        }

        HexLog.e(TAG , "Recieved " + reminder.getReminderID());

        // The "ActivityCancelled" action skips the call, busy, date and shift checks and fires the
        // reminder at once.
        if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("ActivityCancelled")) {
            start(context, reminder);
        } else {
            // Another reminder counts as active while the stored current reminder ID is anything
            // other than "-1".
            boolean isUsingOtherApps = !UserInformation.getCurrentReminderID(context).equalsIgnoreCase("-1");
            if (isCallActive(context) || isUsingOtherApps) {
                // A reminder that matches CurrReminderID is neither postponed nor fired.
                if(!reminder.getReminderID().equalsIgnoreCase(CurrReminderID)){
                    // Postpone this reminder by one minute
                    Intent reminderIntent = new Intent(context, ReminderReciever.class);
                    reminderIntent.putExtra("ReminderID", reminder.getReminderID());
                    reminderIntent.putExtra("Date",reminder.getDate().getTime());

                    // The reminder ID is used as the request code, so FLAG_CANCEL_CURRENT replaces
                    // only this reminder's earlier alarm.
                    PendingIntent reminderBroadCastIntent = PendingIntent.getBroadcast(context, Integer.parseInt(reminder.getReminderID()), reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                    AlarmManager reminderAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    Date repeatDate = reminder.getRepeat_date();
                    // Each postponement adds one minute to the repeat date, for example 10:00:00
                    // becomes 10:01:00. The Date extra keeps the original reminder date, so the
                    // later date check still matches.
                    Date shiftedDate = new Date(repeatDate.getTime() + 60000);
                    reminder.setRepeat_date(shiftedDate);
                    // From Android M the alarm uses setExactAndAllowWhileIdle so that it still
                    // fires while the device is idle.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        reminderAlarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getRepeat_date().getTime(), reminderBroadCastIntent);
                    } else {
                        reminderAlarm.set(AlarmManager.RTC_WAKEUP, reminder.getRepeat_date().getTime(), reminderBroadCastIntent);
                    }
                    // The shifted repeat date is written back to the stored map so that it
                    // persists beyond this broadcast.
                    UserInformation.ReminderHashMap reminderHashMap = UserInformation.getReminderHashMap(context.getApplicationContext());
                    reminderHashMap.getReminderHashMap().put(reminder.getReminderID(), reminder);
                    UserInformation.setReminderHashMap(context.getApplicationContext(), reminderHashMap);

                    HexLog.e(TAG , "Reminder Shifted Up");

                }
            }
            else{
                //Get the date this alarm was set for
                Date currentDate = new Date();
                // A missing Date extra gives time -1, which cannot match a real reminder date, so
                // the reminder is ignored.
                currentDate.setTime(intent.getLongExtra("Date", -1));

                //Setting Date in Current Calendar Instance
                Calendar dateCalendar = Calendar.getInstance();
                Calendar reminderCalendar = Calendar.getInstance();
                dateCalendar.setTime(currentDate);
                reminderCalendar.setTime(reminder.getDate());

                ReminderID = reminder.getReminderID();

                try {
                    // Calendar.compareTo compares exact millisecond instants. An alarm set for any
                    // other date than the reminder's current one, such as one left from before a
                    // reschedule, only shows a toast.
                    if (dateCalendar.compareTo(reminderCalendar) ==0) {

                        // These two checks mean only one reminder is handled at a time; later ones
                        // return without firing.
                        if (!UserInformation.getCurrentReminderID(context).equalsIgnoreCase("-1")) return;

                        if(!CurrReminderID.equalsIgnoreCase("-1")) return;

                        // Stored before starting, so broadcasts that arrive meanwhile are
                        // postponed and the service's timeout sees that the reminder is active.
                        UserInformation.setCurrentReminderID(context, reminder.getReminderID());

                        if ((UserInformation.getShiftOpen(context) || reminder.isCheckinOverride()) && UserInformation.checkReminderChannelActivated(context, false)) {
                            HexLog.e(TAG, "Started Reminder");
                            start(context, reminder);
                        } else {
                            // If the shift is closed or the channel is off, the reminder is
                            // reported as missed with ShiftNotOpen set; the ID is sent as an int.
                            Intent reminderStopper = new Intent(context, ReminderStopper.class);
                            reminderStopper.putExtra("ReminderID", Integer.parseInt(reminder.getReminderID()));
                            reminderStopper.putExtra("Missed", true);
                            reminderStopper.putExtra("ShiftNotOpen", true);
                            context.sendBroadcast(reminderStopper);
                            HexLog.e(TAG, "Reminder Missed");
                        }
                    } else {
                        HexLog.e(TAG, "Reminder Ignored");
                        Toast.makeText(context, "Reminder ignored", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any failure, such as a non-numeric ID, is only logged.
                    e.printStackTrace();
                }
            }
        }

        if(screenWakeLock != null){
            screenWakeLock.release();
        }
    }

    /**
     * Requests STREAM_MUSIC audio focus with an empty listener. It then clears the repeat date and
     * saves the reminder so that a postponed schedule does not carry over.
     */
    public void start(Context context , UserInformation.Reminder reminder){
        activityDetails = reminder.getData();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {

            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        reminder.setRepeat_date(null);

        UserInformation.ReminderHashMap reminderHashMap = UserInformation.getReminderHashMap(context.getApplicationContext());
        reminderHashMap.getReminderHashMap().put(reminder.getReminderID(), reminder);
        UserInformation.setReminderHashMap(context.getApplicationContext(), reminderHashMap);

        // True from Android Q onward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // The body uses the Name column for meetings and Description for everything else, read
            // from row 0. The title maps activity, ticket, meeting and shift update action classes
            // to fixed texts, with "Reminder" as the fallback.
            String body = activityDetails.getColumnValue("ActionClass", 0).equalsIgnoreCase(context.getResources().getString(R.string.meeting)) ? activityDetails.getColumnValue("Name", 0) : activityDetails.getColumnValue("Description", 0);
            String title = activityDetails.getColumnValue("ActionClass", 0).equalsIgnoreCase(context.getResources().getString(R.string.activity)) ? "Activity Reminder" :
                    activityDetails.getColumnValue("ActionClass", 0).equalsIgnoreCase(context.getResources().getString(R.string.ticket)) ? "Ticket Reminder" :
                            activityDetails.getColumnValue("ActionClass", 0).equalsIgnoreCase(context.getResources().getString(R.string.meeting)) ? "Meeting Reminder" :
                                    activityDetails.getColumnValue("ActionClass", 0).equalsIgnoreCase(context.getResources().getString(R.string.shiftupdate)) ? "Shift Reminder" : "Reminder";
            startActivityNotification(context, Integer.parseInt(reminder.getReminderID()), title, body);

        } else {
            // Before Android Q the reminder screen opens directly with action "Manual" and no
            // notification service is started.
            Intent openActivity = new Intent(context, ReminderActivity.class);
            openActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openActivity.setAction("Manual");
            openActivity.putExtra("ReminderID", String.valueOf(reminder.getReminderID()));
            context.startActivity(openActivity);
        }

    }

    /**
     * Same drawing as the service's helper: the drawable is stretched onto a new ARGB_8888 bitmap
     * of the given size.
     */
    private Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);

        return mutableBitmap;
    }

    /**
     * Reads the reminder and activityDetails fields, so it relies on start having set
     * activityDetails first. The notificationID argument is not passed on; the service parses the
     * reminder ID itself.
     */
    public void startActivityNotification(Context context, int notificationID, String activityTitle, String activityDescription) {

        // The category comes from row 0 of the reminder's data, and isRepeat decides whether the
        // notification shows Snooze or Dismiss.
        ReminderNotificationService.startNotification(context, reminder.getReminderID(), activityTitle, activityDescription, reminder.isRepeat(), activityDetails.getColumnValue("Category", 0));

        try{
            NotificationService.mainActivity.homeFragment.inflateReminder();
        }catch (Exception e){}
    }

}
