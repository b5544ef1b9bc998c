/*
 * Runs one location fix per start and then stops, so the service lives only for a single fix and
 * an AlarmManager alarm starts the next run. The running flag in UserInformation is the switch
 * that both static entry points set. onStartCommand reads that flag first on every start, so once
 * it is cleared, the next alarm-fired start goes to the foreground, stops and schedules nothing.
 * The fetching and destroyed fields guard the LocationServiceV2 callback, so a late or second
 * answer is dropped.
 */
package location_tracker;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import location_classes.HrLocation;
import location_classes.LocationServiceV2;

/**
 * Live tracking while a shift is open. StartLocationLogger marks the logger running and starts
 * this foreground service; each run takes one location fix, queues it as a
 * HRApp_Droid_Proc_User_LogLocation_Submit log (or, when no fix could be taken, a log saying why)
 * for LocationDeniedLoggerService to send, sets an alarm that starts it again after the live
 * tracking interval (minutes), and stops. StopLocationLogger cancels the alarm.
 */
public class LocationLoggerService extends Service implements LocationServiceV2.Listener {

    static final String TAG = "LocationLogger";
    public static final String CHANNEL_ID = "LocationLogger";
    /**
     * The same ID is used on every run, so each run's foreground notification replaces the
     * previous one.
     */
    static final int NOTIFICATION_ID = 41001;
    /**
     * getAlarmIntent always uses this request code with the same intent. That is what lets
     * scheduleNext replace the pending alarm and StopLocationLogger cancel it.
     */
    static final int REQUEST_ALARM = 41002;
    /**
     * How long one fix may take before it counts as not found.
     */
    static final int FIX_TIMEOUT_MILLIS = 60000;

    /**
     * Each service instance gets its own request code. Location answers carrying any other code
     * are ignored in onLocationRecieved.
     */
    int REQUEST_LOG_LOCATION = UserInformation.getUniqueID();
    LocationServiceV2 locationService;
    /**
     * Stays true from requestLocation until the first answer. While it is true, a further start
     * only reschedules and does not open a second request.
     */
    boolean fetching = false;
    /**
     * Set in onDestroy so that an answer arriving after the service is gone queues nothing.
     */
    boolean destroyed = false;

    /**
     * The flag is set before the service starts because onStartCommand finishes at once when it
     * reads false. The application context is used for the flag, the intent and the start call.
     */
    public static void StartLocationLogger(Context context) {
        Context appContext = context.getApplicationContext();
        UserInformation.setIsLiveTrackerAlarmRunning(appContext, true);
        Intent service = new Intent(appContext, LocationLoggerService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(service);
            } else {
                appContext.startService(service);
            }
        } catch (Exception e) {
            // Not allowed to start now (e.g. from the background); the alarm starts it instead.
            HexLog.e(TAG, "Start failed: " + e.getMessage());
            // The running flag stays true here, so when the alarm fires one interval later,
            // onStartCommand goes on with the chain normally.
            scheduleNext(appContext);
        }
    }

    /**
     * Clearing the flag first means that an alarm which has already fired still ends in finishRun,
     * without a fix or a new alarm. The cancel only matches because getAlarmIntent rebuilds an
     * equal PendingIntent.
     */
    public static void StopLocationLogger(Context context) {
        Context appContext = context.getApplicationContext();
        UserInformation.setIsLiveTrackerAlarmRunning(appContext, false);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(appContext));
        appContext.stopService(new Intent(appContext, LocationLoggerService.class));
    }

    /**
     * On Android O and later the alarm must start the service as a foreground service, because it
     * fires while the app may be in the background. FLAG_UPDATE_CURRENT keeps a single
     * PendingIntent for this request code.
     */
    static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, LocationLoggerService.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, REQUEST_ALARM, intent, flags);
        }
        return PendingIntent.getService(context, REQUEST_ALARM, intent, flags);
    }

    /**
     * Sets the alarm for the next run, one tracking interval from now. It replaces any earlier
     * one, since the PendingIntent is the same.
     */
    static void scheduleNext(Context context) {
        // Worked example: an interval of 15 gives now + 15 × 60000 = now + 900000 ms. An interval
        // of 0 or less is raised to 1 minute. Multiplying by 60000L makes the product a long.
        long at = System.currentTimeMillis() + Math.max(1, UserInformation.getLiveTrackingInterval(context)) * 60000L;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getAlarmIntent(context);
        // The AllowWhileIdle variants let the alarm fire during Doze. The exact variant is used
        // only when UserInformation reports that exact alarms may be scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (UserInformation.canScheduleExactAlarms(context)) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent);
            }
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, at, pendingIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so it must go to the foreground even when it
        // stops right away.
        startInForeground();

        // Stopping here without calling scheduleNext is what ends the alarm chain, either after
        // StopLocationLogger or when the stored user ID is "-1".
        if (!UserInformation.getIsLiveTrackerAlarmRunning(this) || UserInformation.getUserID(this).equalsIgnoreCase("-1")) {
            finishRun();
            return START_NOT_STICKY;
        }
        // Scheduling comes before the fix is requested, so the chain goes on even if the fix never
        // answers or the process is killed. With START_NOT_STICKY the system does not recreate the
        // service, so the alarm is the only restart.
        scheduleNext(this);
        // If an earlier start's fix is still pending, this start only moves the alarm forward and
        // leaves that request alone.
        if (!fetching) {
            fetching = true;
            locationService = new LocationServiceV2(getApplicationContext(), this);
            locationService.requestLocation(REQUEST_LOG_LOCATION, FIX_TIMEOUT_MILLIS);
        }
        return START_NOT_STICKY;
    }

    /**
     * Creating a channel that already exists is allowed, so this runs on every start. On Android Q
     * and later the location service type is passed to startForeground.
     */
    void startInForeground() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Live Location", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shown while your location is logged during a shift");
            notificationManager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.red_trackhr_logo_v7)
                .setContentTitle("Live tracking")
                .setContentText("Updating your location...")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Error codes are those of LocationServiceV2: 1 no permission, 2 GPS off, 4 timeout, 5 mock
     * location. Only the first answer of a run counts.
     */
    @Override
    public void onLocationRecieved(int requestCode, HrLocation location) {
        if (requestCode != REQUEST_LOG_LOCATION || !fetching || destroyed) {
            return;
        }
        // Cleared before any work, so only this first answer of the run queues a log.
        fetching = false;
        Context context = getApplicationContext();
        if (location.getErrorCode() == 0) {
            String coordinates = location.getCoordinates();
            // checkLocationOutsideOrg returning true gives "0", and false gives "1". This value is
            // passed as the in-office flag of the log query.
            String inOffice = UserInformation.checkLocationOutsideOrg(context, location) ? "0" : "1";
            // The log is added to the pending queue first, and sendPendingLocationLogs is then
            // asked to send whatever is queued.
            LocationDeniedLoggerService.addPendingLocationLog(context,
                    LocationDeniedLoggerService.getLocationLogQuery(context, coordinates, "-1", inOffice));
            long now = System.currentTimeMillis();
            UserInformation.setLastLocationFetchTime(context, now);
            UserInformation.setLastLoggedLocation(context, coordinates);
            UserInformation.setLastLoggedLocationMillis(context, now);
            LocationDeniedLoggerService.sendPendingLocationLogs(context);
        } else {
            String message;
            // Code 4 (timeout) has no case of its own and, like any other code, falls to "Location
            // Not Found".
            switch (location.getErrorCode()) {
                case 1:
                    message = "Location Permission Denied";
                    break;
                case 2:
                    message = "GPS Turned Off";
                    break;
                case 5:
                    message = "Mock Location Detected";
                    break;
                default:
                    message = "Location Not Found";
                    break;
            }
            LocationDeniedLoggerService.logLocationDenied(context, message);
        }
        // Reached on both the fix and the error branch, so every answered run ends the service.
        finishRun();
    }

    /**
     * Removes the foreground notification and then stops the service. On Android N and later the
     * STOP_FOREGROUND_REMOVE constant is used in place of the boolean form.
     */
    void finishRun() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
