/*
 * Plays a reminder as an alarm from a foreground service. The static helpers pack the reminder
 * data into an Intent with a show or cancel action and start the service, and onStartCommand
 * routes on that action. Showing starts a looping alarm ringtone and vibration, builds an ongoing
 * full-screen notification whose button broadcasts to ReminderStopper, and moves the service to
 * the foreground using the reminder ID as the notification ID. A shared static Timer broadcasts a
 * missed stop after one minute if a current reminder ID is still stored. Cancelling or destroying
 * stops sound and vibration, cancels the timer and stops the service.
 */
package reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import categories.Categories;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import java.util.Timer;
import java.util.TimerTask;

import notification.NotificationService;

public class ReminderNotificationService extends Service {

    /**
     * Compared case-insensitively in onStartCommand, and any action other than ACTION_SHOW is
     * handled as a cancel.
     */
    public static String ACTION_SHOW="ACTION_SHOW";
    public static String ACTION_CANCEL="ACTION_CANCEL";

    Ringtone ringtone;
    Vibrator vibrator;

    Context context;
    MediaPlayer mMediaPlayer;
    /**
     * Static, so it is shared by every instance: each showNotification cancels the previous
     * timeout before scheduling its own, leaving only the latest reminder's timeout pending.
     */
    public static Timer timer;

    /**
     * Kept as the string from the "ReminderID" extra and parsed to an int in showNotification, so
     * it must hold digits when a show action arrives.
     */
    String reminderID = "-1";

    public static final String CHANNEL_ID="Reminder";

    String TAG = "ReminderNotificationService";

    /**
     * Set to true by startSound and back to false by stopSound, so a second show while the alarm
     * rings does not restart the sound.
     */
    static boolean running;

    /**
     * The extra keys here must match the ones showNotification reads. Below Android O the service
     * is not started at all.
     */
    public static void startNotification(Context context, String reminderID, String title , String message , boolean isRepeat, String category){
        Intent service=new Intent(context,ReminderNotificationService.class);
        service.setAction(ACTION_SHOW);
        service.putExtra("ReminderID",reminderID);
        service.putExtra("Title",title);
        service.putExtra("Message",message);
        service.putExtra("isRepeating",isRepeat);
        service.putExtra("Category", category);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        }
    }

    public static void endNotification(Context context, String reminderID){

        // The stored current reminder ID is cleared before the running check, so it is reset even
        // when no service is running. That reset also makes a pending timeout skip its missed
        // broadcast.
        UserInformation.setCurrentReminderID(context.getApplicationContext(), "-1");

        if (!UserInformation.isMyServiceRunning(context, ReminderNotificationService.class)) {
            return;
        }

        Intent service=new Intent(context,ReminderNotificationService.class);
        service.setAction(ACTION_CANCEL);
        service.putExtra("ReminderID", reminderID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The cancel is delivered as a start command; the service then ends itself through
            // stopSound and cleanup.
            context.startForegroundService(service);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        context = getApplicationContext();
        // Overwritten on every command, cancel commands included.
        reminderID = intent.getStringExtra("ReminderID");
        // Below Android O no action is handled, and START_NOT_STICKY means the system does not
        // recreate the service after killing it.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            if(intent.getAction().equalsIgnoreCase(ACTION_SHOW)) {
                showNotification(intent);
            }
            else{
                cancelNotification(intent);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The intent is not read. stopSound already ends with cleanup, so the second cleanup finds the
     * timer null and only asks the service to stop again.
     */
    public void cancelNotification(Intent intent) {

        stopSound();
        cleanup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after stopSelf from cleanup as well, so sound and vibration stop however the
        // service ends.
        stopSound();
        cleanup();
    }

    public void showNotification(Intent intent){

        // Sound starts only if it is not already playing, so a second show while ringing only
        // replaces the notification and the timeout.
        if(!running) {
            startSound();
        }

        String message = intent.getStringExtra("Message");
        String title = intent.getStringExtra("Title");
        String category = intent.getStringExtra("Category");
        boolean isRepeat = intent.getBooleanExtra("isRepeating", false);

        // Used as the foreground notification ID; for example "42" shows notification 42 and
        // replaces any earlier one with that ID.
        int reminderID = Integer.parseInt(this.reminderID);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent activityIntent = new Intent(context, ReminderActivity.class);
        activityIntent.putExtra("ReminderID", String.valueOf(reminderID));
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request codes 0 and 1 are fixed, so FLAG_CANCEL_CURRENT replaces the earlier
        // PendingIntent and only the newest reminder's extras reach the activity or receiver.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        Intent reminderStopper = new Intent(context, ReminderStopper.class);
        // Put as an int here, while the activity intent above carries the ID as a string.
        reminderStopper.putExtra("ReminderID", reminderID);
        PendingIntent reminderStopperBroadcastIntent = PendingIntent.getBroadcast(context, 1, reminderStopper,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        RemoteViews customNotificationViews = new RemoteViews(context.getPackageName(), R.layout.reminder_notification_layout);
        // The category drawable is rendered into a 100 by 100 bitmap, because the image view is
        // filled from a bitmap.
        customNotificationViews.setImageViewBitmap(R.id.image,convertToBitmap(Categories.getCategoryDrawable(context, category) ,100, 100));
        customNotificationViews.setImageViewResource(R.id.icon ,R.drawable.red_trackhr_logo_v7);
        customNotificationViews.setOnClickPendingIntent(R.id.btn, reminderStopperBroadcastIntent);
        customNotificationViews.setTextViewText(R.id.title, title);
        customNotificationViews.setTextViewText(R.id.text, message);
        // Repeating reminders show "Snooze" on the button and one-off reminders show "Dismiss";
        // both send the same ReminderStopper broadcast.
        customNotificationViews.setTextViewText(R.id.btn, (isRepeat ? "Snooze" : "Dismiss"));
        customNotificationViews.setTextColor(R.id.btn, context.getResources().getColor(R.color.white));

        NotificationCompat.Builder mBuilder= null;
        // Ongoing, call-category notification on the Reminder channel; the full-screen intent
        // opens ReminderActivity.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            //  Creating Main Notification
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.red_trackhr_logo_v7)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), Categories.getCategoryDrawable(category)))
                    .setOngoing(true)
                    .setGroup(CHANNEL_ID)
                    .setContentText(Html.fromHtml(message))
                    .setContentTitle(title)
                    .setCustomContentView(customNotificationViews)
                    .setCustomBigContentView(customNotificationViews)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setFullScreenIntent(activityPendingIntent, true);
        }

        // Vibration and sound are turned off on the channel because startSound plays them directly
        // through Ringtone and Vibrator.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            //Creating and adding channel to display Notifications
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,"Reminders", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.setSound(null , null);
            channel.setDescription("Reminders");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            mBuilder.setChannelId(CHANNEL_ID);
            notificationManager.createNotificationChannel(channel);
        }

        // From Android Q the special-use foreground service type is passed along with the
        // notification.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            startForeground(reminderID, mBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        else{
            startForeground(reminderID, mBuilder.build());
        }

        try{
            // Refreshes the home screen's reminder view when the main activity is reachable; any
            // exception, such as when it is not, is ignored.
            NotificationService.mainActivity.homeFragment.inflateReminder();
        }catch (Exception e){}


        if(timer != null){
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // Runs 60000 ms (one minute) after showing. If endNotification has not reset the
                // stored ID to "-1" by then, ReminderStopper is told that the reminder was missed.
                if(!UserInformation.getCurrentReminderID(context).equalsIgnoreCase("-1")) {
                    Intent reminderStopper = new Intent(context, ReminderStopper.class);
                    reminderStopper.putExtra("ReminderID", reminderID);
                    reminderStopper.putExtra("Missed", true);
                    context.sendBroadcast(reminderStopper);
                    HexLog.e(TAG, "Reminder Timedout");
                }
            }
        }, 60000);
    }

    private void startSound(){
        // Uses the device's default alarm tone.
        String reminderTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();

        // Stops any previous ringtone and vibration first so two alarms never sound together;
        // errors while stopping are ignored.
        try {
            if (ringtone != null) {
                ringtone.stop();
            }
            if(vibrator != null) vibrator.cancel();
        }
        catch (Exception e){
        }
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern {0,1000,1000} starts at once, vibrates 1000 ms and pauses 1000 ms. Repeat index
        // 1 loops from the vibrate step, so it buzzes one second on and one second off until
        // cancelled. Below O there is a single 150 ms buzz.
        long pattern[] = {0,1000,1000};
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            VibrationEffect vibrationEffect = VibrationEffect.createWaveform(pattern, 1);
            vibrator.vibrate(vibrationEffect);
        }else{
            vibrator.vibrate(150);
        }

        Uri uri = null;
        try {
            uri = Uri.parse(reminderTone);
        } catch (Exception e) {
            return;
        }

        ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
        // Looping is only available from Android P; on older versions the tone plays once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setLooping(true);
        }
        ringtone.play();
        // Set only after playback begins, so if the URI fails to parse the flag stays false and
        // the next show tries again.
        running = true;
    }

    /**
     * Also ends with cleanup, so stopping the sound always cancels the timeout and stops the
     * service.
     */
    private void stopSound(){
        if(ringtone!=null){
            ringtone.stop();
            ringtone = null;
        }

        if(vibrator!=null)
            vibrator.cancel();

        running = false;

        cleanup();

    }

    /**
     * Draws the drawable stretched to the given size onto a new ARGB_8888 bitmap.
     */
    private Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
        Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        drawable.setBounds(0, 0, widthPixels, heightPixels);
        drawable.draw(canvas);

        return mutableBitmap;
    }

    /**
     * Clears the static timer so that a later showNotification starts from an empty timeout slot.
     */
    private void cleanup(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        stopSelf();
    }
}
