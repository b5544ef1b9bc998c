package location_tracker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.provider.Settings;

import com.valtavel.hr.HexSharedPreferences;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import java.util.LinkedHashMap;

import org.json.JSONArray;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * Keeps the queue of pending live-tracking logs (HRApp_Droid_Proc_User_LogLocation_Submit queries
 * that are built while no request can be sent: phone switched on or off, a fix taken by
 * LocationLoggerService, or a fix that could not be taken) and, while running, sends them to the
 * server one by one, oldest first. A query leaves the queue only when the server accepted it; on
 * a failure the service stops and the rest waits for the next start. Started with a "Message"
 * extra, it first queues a log without coordinates carrying that message, e.g. "GPS Turned Off".
 */
public class LocationDeniedLoggerService extends Service implements SqlAPIServiceV2.Listener {

    static final String TAG = "LocationDeniedLogger";
    static final String PENDING_LOGS_KEY = "PendingLocationLogs";

    int REQUEST_SUBMIT_LOG = UserInformation.getUniqueID();
    SqlAPIServiceV2 sqlService;
    /**
     * The query being sent, or null when none is in flight.
     */
    volatile String sendingQuery;

    /**
     * Queues a log without coordinates that says why no location was logged, and starts sending.
     */
    public static void logLocationDenied(Context context, String message) {
        Intent intent = new Intent(context, LocationDeniedLoggerService.class);
        intent.putExtra("Message", message);
        startSender(context, intent);
    }

    /**
     * Starts sending the queue.
     */
    public static void sendPendingLocationLogs(Context context) {
        startSender(context, new Intent(context, LocationDeniedLoggerService.class));
    }

    static void startSender(Context context, Intent intent) {
        try {
            context.startService(intent);
        } catch (Exception e) {
            // Background start not allowed right now: a "Message" is queued here instead, and the
            // queue goes out on a later start.
            HexLog.e(TAG, "Could not start sender: " + e.getMessage());
            String message = intent.getStringExtra("Message");
            if (message != null) {
                addPendingLocationLog(context, getLocationLogQuery(context, "-1", message, "-1"));
            }
        }
    }

    /**
     * A HRApp_Droid_Proc_User_LogLocation_Submit query for now, with the device's battery, battery
     * optimisation, ID, network state and timezone.
     */
    public static String getLocationLogQuery(Context context, String gpsCoordinates, String message, String locationInOffice) {
        return SqlString.format("HRApp_Droid_Proc_User_LogLocation_Submit @UserID='%s',@GPSCoordinates='%s',@PhoneLogTime='%s',@Message='%s',@LocationInOffice='%s',@BatteryPercentage='%s',@BatteryOpt='%s',@DeviceID='%s',@Logs='%s',@Timezone='%s'",
                UserInformation.getUserID(context),
                gpsCoordinates,
                UserInformation.getCurrentISTDateTime(),
                message,
                locationInOffice,
                String.valueOf(getBatteryPercentage(context)),
                UserInformation.isBatteryOptimizationEnabled(context) ? "1" : "0",
                UserInformation.getAndroidID(context),
                checkNetworkStatus(context),
                UserInformation.getTimezone(context));
    }

    /**
     * Appends a ready-made query to the queue. It is sent the next time this service runs.
     */
    public static synchronized void addPendingLocationLog(Context context, String query) {
        JSONArray logs = getPendingLocationLogs(context);
        logs.put(query);
        HexSharedPreferences.saveString(context, PENDING_LOGS_KEY, logs.toString(), UserInformation.locationString);
    }

    static synchronized JSONArray getPendingLocationLogs(Context context) {
        try {
            return new JSONArray(HexSharedPreferences.getString(context, PENDING_LOGS_KEY, "[]", UserInformation.locationString));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static synchronized String getFirstPendingLocationLog(Context context) {
        JSONArray logs = getPendingLocationLogs(context);
        return logs.length() == 0 ? null : logs.optString(0, null);
    }

    /**
     * Removes the first queued entry equal to query, so entries added meanwhile stay.
     */
    static synchronized void removePendingLocationLog(Context context, String query) {
        JSONArray logs = getPendingLocationLogs(context);
        JSONArray kept = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < logs.length(); i++) {
            String log = logs.optString(i, null);
            if (!removed && query.equals(log)) {
                removed = true;
                continue;
            }
            kept.put(log);
        }
        HexSharedPreferences.saveString(context, PENDING_LOGS_KEY, kept.toString(), UserInformation.locationString);
    }

    /**
     * Battery charge in percent, or -1 when it cannot be read.
     */
    public static int getBatteryPercentage(Context context) {
        try {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            int capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (capacity > 0 && capacity <= 100) {
                return capacity;
            }
        } catch (Exception ignored) {
        }
        try {
            // The sticky broadcast can be read without registering a receiver, also from a
            // BroadcastReceiver's context.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                return Math.round(level * 100f / scale);
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * A short text for the log's @Logs field, e.g. "Network:WIFI,Connected:1,Airplane:0,GPS:1".
     */
    public static String checkNetworkStatus(Context context) {
        String type = "None";
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                type = info.getTypeName();
                connected = info.isConnected();
            }
        } catch (Exception ignored) {
        }
        boolean airplane = false;
        try {
            airplane = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } catch (Exception ignored) {
        }
        boolean gps = false;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        return "Network:" + type + ",Connected:" + (connected ? "1" : "0") + ",Airplane:" + (airplane ? "1" : "0") + ",GPS:" + (gps ? "1" : "0");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (UserInformation.getUserID(getApplicationContext()).equalsIgnoreCase("-1")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && intent.getStringExtra("Message") != null) {
            addPendingLocationLog(getApplicationContext(), getLocationLogQuery(getApplicationContext(), "-1", intent.getStringExtra("Message"), "-1"));
        }
        if (sqlService == null) {
            sqlService = new SqlAPIServiceV2(getApplicationContext(), this);
        }
        // A start while a query is in flight only adds to the queue; the running loop picks it up.
        if (sendingQuery == null) {
            sendNext();
        }
        return START_NOT_STICKY;
    }

    void sendNext() {
        sendingQuery = getFirstPendingLocationLog(getApplicationContext());
        if (sendingQuery == null) {
            stopSelf();
            return;
        }
        final String query = sendingQuery;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sqlService.execSql(query, REQUEST_SUBMIT_LOG, "", "", false, true);
            }
        }).start();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type) {
        if (requestcode != REQUEST_SUBMIT_LOG || sendingQuery == null) {
            return;
        }
        if (sqlQueryResult.getErrorCode().get() == 0) {
            removePendingLocationLog(getApplicationContext(), sendingQuery);
            sendNext();
        } else {
            HexLog.e(TAG, "Location log not sent, kept for later");
            sendingQuery = null;
            stopSelf();
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type) {
        // A single result set also comes through OnDBResult; only an answer of several sets is
        // taken here, so each answer is handled once.
        if (result != null && result.size() > 1) {
            OnDBResult(null, requestcode, sqlQueryResult, labelName, type);
        }
    }

    @Override
    public void DBCheck(boolean isAvailable) {

    }
}
