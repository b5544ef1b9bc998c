/*
 * Holds the app's per-user state as static methods over one SharedPreferences file named by
 * locationString, read and written through HexSharedPreferences, where "-1" or another per-key
 * default means "not set". saveDataFromResult copies a server result row into those keys. Several
 * maps (employee info, activities, reminders, tickets, selfie data) are stored as Gson JSON
 * strings, and some also sit in static caches that clearData resets. Employee photos go from
 * addEmpID, which records a placeholder and may start FetcherServiceV2, to setEmpPhoto, which
 * writes the file, bumps the revision and repaints the views that setEmpPhotoToHolder registered.
 * Reminders are saved in a versioned ReminderHashMap and scheduled as AlarmManager broadcasts to
 * ReminderReciever, keyed by the numeric reminder ID. The remaining helpers cover dates in
 * Asia/Calcutta time, Base64, bitmaps, files and organisation GPS ranges.
 */
package com.valtavel.hr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NotificationManagerCompat;

import categories.Categories;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import custom_widgets.CustomAlertDialog;
import custom_widgets.ImagePickerV3;
import custom_widgets.WebView;

import helper_classes.HexLog;
import helper_classes.TimezoneHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import location_classes.HrLocation;
import location_classes.LocationService;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import alrolia.FetcherServiceV2;

import reminder.ReminderReciever;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

import tickets.TicketAttachment;

import drabetia.UserInfo_Main_v3;

/**
 * Nearly every member is static. The exceptions are the ticket helpers, which are instance methods
 * because Ticket is an inner, non-static class.
 */
public class UserInformation {

    public static String FAILSAFE_API_PATH = "https://failsafe.example/api/";

    /**
     * These are the values getApiRetryCount and getApiTimeout return until saveDataFromResult
     * stores server-sent ApiRetryCount or ApiTimeout values.
     */
    public static int DEF_API_RETRY_COUNT = 2;
    public static int DEF_API_TIMEOUT = 45;

    /**
     * Name of the preferences file that almost every getter and setter here uses. The reminder
     * JSON is also kept in this file, under the key "Reminders", not in reminderLocation.
     */
    public static String locationString = "UserDetails";
    /**
     * A second preferences file that clearData wipes together with locationString.
     */
    public static String reminderLocation = "Reminders";
    public static String stringLocation = "StringValues";


    public static int ReviewInterval = 10;
    /**
     * getNextReviewCount returns this until a count has been stored.
     */
    public static int initialReviewInterval = 4;

    /**
     * getUniqueID increments before returning, so the first ID handed out is 1212.
     */
    static int uniqueID = 1211; //Starting ID

    /**
     * Set by the first getUniqueID call during class initialisation, because uniqueID is declared
     * above it, so it is 1212. It is the request code used when checkReminderChannelActivated
     * opens notification settings.
     */
    public static int REQUEST_ENABLE_REMINDER = getUniqueID();

    public static Boolean updatingActiveNotifications = false;

    public static long lastFetchTime = -1;
    /**
     * getApiPath falls back to this until a path is stored by setApiPath, by the three-argument
     * setOrgDB, or by the ApiPath column in saveDataFromResult.
     */
    public static String DEF_API_PATH = "https://primary.example/apiv2/";

    @SuppressLint("HardwareIds")
    public static String getDeviceInfo(Context context) {
        // The result looks like "Device=Brand:Model, Api=33 ,BatOpt=1". BatOpt is 0 whenever
        // isBatteryOptimizationEnabled returns false, which includes the case where the stored
        // foreground-service flag is off.
        String DevInfo = "Device="
                + Build.BRAND + ":" + Build.MODEL
                + ", Api=" + android.os.Build.VERSION.SDK_INT
                + " ,BatOpt=" + (isBatteryOptimizationEnabled(context) ? "1" : "0");

        return DevInfo;
    }

    public static String getAppVersion(Context context) {
        String appVersion = context.getResources().getString(R.string.Version);
        return appVersion;
    }

    /**
     * The match ignores case and works in either direction, so "Sales" and "sales team" match in
     * both argument orders. An empty string matches anything, since every string contains it. A
     * null argument throws.
     */
    public static boolean checkContains(String A, String B) {
        return (A.toLowerCase().contains(B.toLowerCase()) || B.toLowerCase().contains(A.toLowerCase()));
    }


    public static String getTimezone(Context context) {
        TimeZone tz = TimeZone.getDefault();
        // The short display name depends on the device locale and is always the standard-time
        // name, because the daylight argument is false.
        return "TimeZone:" + tz.getDisplayName(false, TimeZone.SHORT) + ",TimezoneID:" + tz.getID();
    }


    /* WARNING: Returns the timezone ID with its UTC offset, dont change this function */
    public static String getStructuredTimezone(Context context) {
        // getRawOffset excludes daylight saving, so the label shows the standard offset all year
        // round.
        TimeZone tz = TimeZone.getDefault();
        long current_time_millis = tz.getRawOffset();

        // Worked example: a raw offset of 19800000 ms gives 5 hours and 330 % 60 = 30 minutes, so
        // the label is " (UTC +05:30)". For -12600000 ms, toHours gives -3 and the minutes
        // remainder is -30. Math.abs turns them into "03" and "30", and the sign comes from the
        // offset itself.
        String hours_string = String.format("%02d", Math.abs(TimeUnit.MILLISECONDS.toHours(current_time_millis)));
        String minutes_string = String.format("%02d", Math.abs(TimeUnit.MILLISECONDS.toMinutes(current_time_millis) % 60));
        String extra_Timezone_detail = " (UTC " + (current_time_millis >= 0 ? "+" : "-") + hours_string + ":" + minutes_string + ")";
        return tz.getID() + extra_Timezone_detail;
    }

    public static boolean isPowerSaverEnabled(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The SDK check runs first, so isPowerSaveMode is never called below Lollipop, and those
        // devices report false.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode());
    }

    public static void vibrate(Context context, int milisec) {
        Vibrator v = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect exists only from Oreo, so older devices use the millisecond-only
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(milisec, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(milisec);
        }
    }

    public static void vibrate(Context context, int milisec, int amplitude) {
        // createOneShot throws IllegalArgumentException for an amplitude outside 1 to 255 unless
        // it is DEFAULT_AMPLITUDE. The catch turns that, or any other failure, into no vibration.
        // Below Oreo the amplitude is ignored.
        try {
            Vibrator v = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(milisec, amplitude));
            } else {
                v.vibrate(milisec);
            }

        } catch (Exception e) {

        }
    }

    public static boolean isBatteryOptimizationEnabled(Context context) {
        // When the stored ForegroundServiceAllowed flag is false, optimisation is reported as off
        // without asking the system.
        if (!getForegroundServiceAllowed(context)) {
            return false;
        }
        try {
            PowerManager pm = (PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);
            String packageName = context.getPackageName();
            // The battery-optimisation whitelist exists only from Marshmallow. Older devices, a
            // null PowerManager and any exception all end in false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                return true;
            }

        } catch (Exception e) {

        }
        return false;
    }

    public static void openAppSettings(Activity activity, int requestcode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // The settings screen's result comes back to the activity's onActivityResult with
        // requestcode.
        activity.startActivityForResult(intent, requestcode);

    }

    @SuppressLint("SimpleDateFormat")
    public static Date getLocalDateFromISTDateTime(String ISTDateTime) {
        Date d;
        // The input must match yyyy-MM-dd HH:mm:ss and is read as Asia/Calcutta wall-clock time.
        // The resulting Date is an absolute instant, so callers can format it in any zone.
        SimpleDateFormat adf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        adf.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        try {
            d = adf.parse(ISTDateTime);
        } catch (Exception e) {
            e.printStackTrace();
            // An unparseable or null input returns the current time instead of null, so to callers
            // a bad value looks like the present moment.
            d = new Date(System.currentTimeMillis());
        }
        return d;
    }

    public static Date getDateFromDateTime(String ISTDateTime) {
        // The input is still read as Asia/Calcutta time.
        return getLocalDateFromISTDateTime(ISTDateTime);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentISTDateTime() {
        TimeZone tz = TimeZone.getTimeZone("Asia/Calcutta");
        // Writes the same pattern that getLocalDateFromISTDateTime parses, so the two convert back
        // and forth without loss at second precision.
        SimpleDateFormat adf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        adf.setTimeZone(tz);
        return adf.format(new Date());
    }

    @SuppressLint("SimpleDateFormat")
    public static String getISTDateTimeFromDate(Date date) {
        SimpleDateFormat adf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        adf.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        return adf.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static String getDateTimeFromDate(Date date) {
        SimpleDateFormat adf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // No zone is set here, so the device default zone is used, unlike getISTDateTimeFromDate.
        return adf.format(date);
    }

    /**
     * Stores the last grant result. Each DeniedOnce getter below defaults to true when nothing is
     * stored, so a denial is only reported after false has been saved.
     */
    public static void setPhoneStatePermissionResult(Context context, boolean allowed) {
        HexSharedPreferences.saveBoolean(context, "PhoneStatePermission", allowed, locationString);
    }

    public static boolean getPhoneStatePermissionDeniedOnce(Context context) {
        return !HexSharedPreferences.getBoolean(context, "PhoneStatePermission", true, locationString);
    }

    public static void setStoragePermissionResult(Context context, boolean allowed) {
        HexSharedPreferences.saveBoolean(context, "StoragePermission", allowed, locationString);
    }

    public static boolean getStoragePermissionDeniedOnce(Context context) {
        return !HexSharedPreferences.getBoolean(context, "StoragePermission", true, locationString);
    }

    public static void setAudioPermissionResult(Context context, boolean allowed) {
        HexSharedPreferences.saveBoolean(context, "AudioPermission", allowed, locationString);
    }

    public static boolean getAudioPermissionDeniedOnce(Context context) {
        return !HexSharedPreferences.getBoolean(context, "AudioPermission", true, locationString);
    }


    public static void setCameraPermissionResult(Context context, boolean allowed) {
        HexSharedPreferences.saveBoolean(context, "CameraPermission", allowed, locationString);
    }

    public static boolean getCamerPermissionDeniedOnce(Context context) {
        return !HexSharedPreferences.getBoolean(context, "CameraPermission", true, locationString);
    }

    public static void setDeviceTurnedOn(Context context, boolean allowed) {
        HexSharedPreferences.saveBoolean(context, "DeviceTurnedOn", allowed, locationString);
    }

    public static boolean getDeviceTurnedOn(Context context) {
        return HexSharedPreferences.getBoolean(context, "DeviceTurnedOn", false, locationString);
    }

    public static void setOpenShiftShortcutByDefault(Context context, boolean allowed) {
        HexSharedPreferences.saveBoolean(context, "OpenShiftShortcutByDefault", allowed, locationString);
    }

    public static boolean getOpenShiftShortcutByDefault(Context context) {
        return HexSharedPreferences.getBoolean(context, "OpenShiftShortcutByDefault", false, locationString);
    }

    @SuppressLint("SimpleDateFormat")
    public static Date getDateFromDateID(String DateID) {
        Date d;
        // yyMMdd reads a six-digit ID (two-digit year, month, day) in the device default zone. A
        // parse failure returns the current time.
        SimpleDateFormat CDF = new SimpleDateFormat("yyMMdd");
        try {
            d = CDF.parse(DateID);
        } catch (Exception e) {
            e.printStackTrace();
            d = new Date(System.currentTimeMillis());
        }
        return d;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getDateIDFromDate(Date date) {
        SimpleDateFormat CDF = new SimpleDateFormat("yyMMdd");
        return CDF.format(date);
    }

    public static int getDaysBetween(Date d1, Date d2) {
        // Counts calendar days in the zone TimezoneHelper resolves from this fixed label, which
        // has the same "ID (UTC +hh:mm)" shape that getStructuredTimezone produces.
        return getDaysBetween(d1, d2, "Asia/Kolkata (UTC +05:30)");

    }

    public static int getDaysBetween(Date sd, Date ed, String Timezone) {
        int daydiff = 0;
        // Both dates go through Asia/Calcutta calendars before their instants are copied into
        // calendars of the requested zone. Year and day-of-year are read only from the latter.
        Calendar stdtsrt = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
        Calendar enddt = Calendar.getInstance(TimeZone.getTimeZone("Asia/Calcutta"));
        stdtsrt.setTime(sd);
        enddt.setTime(ed);

        // TimezoneHelper converts the label to a TimeZone, so Timezone must be in a form it
        // accepts.
        Calendar stddt_cus = Calendar.getInstance(TimezoneHelper.getTimezoneFromTimezoneString(Timezone));
        Calendar eddt_cus = Calendar.getInstance(TimezoneHelper.getTimezoneFromTimezoneString(Timezone));

        stddt_cus.setTime(stdtsrt.getTime());
        eddt_cus.setTime(enddt.getTime());

        // Within one year the difference of day-of-year values is used directly; for example, day
        // 40 and day 45 give 5.
        if (stddt_cus.get(Calendar.YEAR) == eddt_cus.get(Calendar.YEAR)) {
            daydiff = Math.abs(stddt_cus.get(Calendar.DAY_OF_YEAR) - eddt_cus.get(Calendar.DAY_OF_YEAR));
        } else {
            // Swap so that stddt_cus holds the later year and eddt_cus the earlier one.
            if (eddt_cus.get(Calendar.YEAR) > stddt_cus.get(Calendar.YEAR)) {
                Calendar temp = stddt_cus;
                stddt_cus = eddt_cus;
                eddt_cus = temp;
            }
            int Start_Year_Days = 0;
            Start_Year_Days = stddt_cus.get(Calendar.DAY_OF_YEAR);
            int Added_days = 0;
            // Steps the later date back one year at a time and adds the length of each year
            // reached. Example: the later date is day 2 of its year and the earlier is day 364 of
            // a 365-day year. One step adds 365, so daydiff = 365 - 364 + 2 = 3.
            while (stddt_cus.get(Calendar.YEAR) > eddt_cus.get(Calendar.YEAR)) {
                stddt_cus.add(Calendar.YEAR, -1);
                Added_days = Added_days + stddt_cus.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
            int end_Year_Days = eddt_cus.get(Calendar.DAY_OF_YEAR);
            daydiff = Added_days - end_Year_Days + Start_Year_Days;
        }

        // Both branches produce a non-negative count, so the sign is restored from the raw
        // instants: an end before the start gives a negative result.
        if (ed.getTime() - sd.getTime() < 0 && daydiff >= 0) {
            daydiff = -daydiff;
        }
        return daydiff;
    }


    public static String minsToTimeString(int mins) {
        return minsToTimeString(mins, true);
    }

    public static String minsToTimeString(int mins, boolean includeAMPM) {

        // mins counts minutes from midnight. 810 gives hrs 13 and mins 30, which becomes "01:30
        // Pm" with includeAMPM and "13:30" without. 0 gives "12:00 Am" and 720 gives "12:00 PM".
        // Values of 1440 or more are not wrapped to a day.
        int hrs = mins / 60;
        mins = mins % 60;
        String AmPm = "Am";
        if (includeAMPM) {
            if (hrs == 0) {
                hrs += 12;
            } else if (hrs == 12) {
                AmPm = "PM";
            } else if (hrs > 12) {
                hrs -= 12;
                AmPm = "Pm";
            }

            String Hours = String.format("%02d", hrs);
            String Mins = String.format("%02d", mins);
            return String.valueOf(Hours + ":" + Mins + " " + AmPm);
        } else {
            return String.format("%02d:%02d", hrs, mins);
        }
    }

    /**
     * IDs are unique only within one process run, because uniqueID starts again at 1211 each time
     * the class loads.
     */
    public static int getUniqueID() {
        uniqueID++;
        return uniqueID;
    }

    public static void openSuggestionDialog(Context context) {
        Intent intent = new Intent(context, SuggestionDialog.class);
        context.startActivity(intent);
    }

    public static void openHelper(Activity activity, View sharedElimage, int requestCode) {
        Intent intent = new Intent(activity, HelpActivity.class);
        // The scene transition animates only when the help screen has a shared element with the
        // same "Helper" name.
        activity.startActivityForResult(intent, requestCode,
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedElimage, "Helper").toBundle());
    }

    public static String getUniqueSubmitToken(Context context) {
        // The millisecond count is followed directly by the Android ID, with no separator. Two
        // calls in the same millisecond on one device give the same token.
        return (System.currentTimeMillis() + getAndroidID(context));
    }

    public static String encodeToBase64(String data) {
        byte[] PathInBytes = new byte[0];
        try {
            PathInBytes = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT breaks lines every 76 output characters and ends with a newline, so the
        // result is not a single-line token.
        String encodedString = Base64.encodeToString(PathInBytes, Base64.DEFAULT);

        return encodedString;
    }

    public static boolean isBase64(String base64val) {
        // Input must be whole groups of four alphabet characters, and the last group may end in
        // one or two "=" pads. For example, "abcd" and "ab==" match, but "abc" and "" do not.
        // Because both ends are anchored, find() acts as a full match, except that $ also accepts
        // one trailing line terminator.
        String pattern = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";
        Pattern patt = Pattern.compile(pattern);
        Matcher m = patt.matcher(base64val);
        return m.find();
    }

    public static String decodeBase64(String data) {
        byte[] data_bytes;
        try {
            // Base64.decode throws IllegalArgumentException on bad characters or padding. That
            // failure, or any other, makes the method return "-1".
            data_bytes = Base64.decode(data, Base64.DEFAULT);
            String decoded_data = new String(data_bytes, "UTF-8");
            return decoded_data;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "-1";
    }

    public static void clearData(Context ParentContext) {

        // Removes the attachment directory first, then sends FetcherServiceV2 an intent with the
        // action "Stop".
        TicketAttachment.removeTrackHRDirectory(ParentContext);

        try {
            Intent LikeUploader = new Intent(ParentContext, FetcherServiceV2.class);
            LikeUploader.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            LikeUploader.setAction("Stop");
            ParentContext.startService(LikeUploader);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Only top-level cache entries are deleted. File.delete returns false without throwing
            // for a subdirectory that still has contents.
            File[] files = ParentContext.getCacheDir().listFiles();
            if (files != null) {
                for (File item : files) {
                    item.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        SharedPreferences.Editor editor = ParentContext.getSharedPreferences(locationString, Context.MODE_PRIVATE).edit();
        // commit writes synchronously, so both preference files are empty on disk before the
        // in-memory caches below are reset.
        editor.clear();
        editor.commit();
        SharedPreferences.Editor editor_reminder = ParentContext.getSharedPreferences(reminderLocation, Context.MODE_PRIVATE).edit();

        editor_reminder.clear();
        editor_reminder.commit();

        HexSharedPreferences.clearData(ParentContext, locationString);
        HexSharedPreferences.clearData(ParentContext, reminderLocation);
        // Resetting these caches makes the next getEmpInfos, getActivityHashMap and getSelfieData
        // calls read the now-empty store instead of serving the earlier data. Setting timeGap to 0
        // likewise makes getServerTimeGap reload.
        locEmpHashmap = null;
        loc_activityHashMap = null;
        loc_selfieData = null;
        timeGap = 0;
    }


    public static void saveString(Context context, String name, String Data) {
        HexSharedPreferences.saveString(context, name, Data, locationString);
    }

    public static String getString(Context context, String name) {
        // This is the generic string store in the same file; it returns "-1" when the key is
        // absent.
        return HexSharedPreferences.getString(context, name, "-1", locationString);
    }


    public static boolean getShowHierarchyView(Context context) {
        return HexSharedPreferences.getBoolean(context, "ShowHierarchyView", true, locationString);
    }

    public static void setShowHierarchyView(Context context, boolean status) {
        HexSharedPreferences.saveBoolean(context, "ShowHierarchyView", status, locationString);
    }


    public static boolean getRestartApp(Context context) {
        return HexSharedPreferences.getBoolean(context, "RestartApp", false, locationString);
    }

    public static void setRestartApp(Context context, boolean status) {
        HexSharedPreferences.saveBoolean(context, "RestartApp", status, locationString);
    }


    /**
     * In-memory copy of the stored server time gap; 0 means "not loaded yet".
     */
    static private long timeGap = 0;

    public static long getServerTimeGap(Context context) {
        // A stored value of exactly 0 looks like the sentinel, so it is re-read on every call.
        // With nothing stored the result is -1, and that -1 is then cached.
        if (timeGap == 0) {
            timeGap = HexSharedPreferences.getLong(context, "ServerTimeGap", -1, locationString);
        } else {
            return timeGap;
        }
        return timeGap;
    }

    public static void setServerTimeGap(Context context, long ServerTimeGap) {
        // Updates the cache and the store together so getServerTimeGap never returns a superseded
        // value.
        timeGap = ServerTimeGap;
        HexSharedPreferences.saveLong(context, "ServerTimeGap", ServerTimeGap, locationString);
    }

    public static long getLastValidationMillis(Context context) {
        return HexSharedPreferences.getLong(context, "LastValidationMillis", -1, locationString);
    }

    public static void setLastValidationMillis(Context context, long lastValidationMillis) {
        HexSharedPreferences.saveLong(context, "LastValidationMillis", lastValidationMillis, locationString);
    }


    public static boolean getShowReviewDialog(Context context) {
        return HexSharedPreferences.getBoolean(context, "ShowReviewDialog", true, locationString);
    }

    public static void setShowReviewDialog(Context context, boolean ShowReviewDialog) {
        HexSharedPreferences.saveBoolean(context, "ShowReviewDialog", ShowReviewDialog, locationString);
    }

    public static void setNextReviewCount(Context context, int count) {
        HexSharedPreferences.saveInt(context, "NextReviewCount", count, locationString);
    }

    public static int getNextReviewCount(Context context) {
        return HexSharedPreferences.getInt(context, "NextReviewCount", initialReviewInterval, locationString);
    }


    public static void setProfilePhotoFetchDelay(Context context, int delay) {
        HexSharedPreferences.saveInt(context, "PhotoFetchDelay", delay, locationString);
    }

    public static int getPhotoFetchDelay(Context context) {
        return HexSharedPreferences.getInt(context, "PhotoFetchDelay", 1, locationString);
    }


    public static boolean getIsAttendanceMachinePresent(Context context) {
        return HexSharedPreferences.getBoolean(context, "IsAttendanceMachinePresent", false, locationString);
    }

    public static boolean getScanQRCodeOnCheckout(Context context) {
        return HexSharedPreferences.getBoolean(context, "ScanQRCodeOnCheckout", true, locationString);
    }

    public static void setScanQRCodeOnCheckout(Context context, boolean enabled) {
        HexSharedPreferences.saveBoolean(context, "ScanQRCodeOnCheckout", enabled, locationString);
    }

    public static boolean getClickSelfieOnCheckout(Context context) {
        return HexSharedPreferences.getBoolean(context, "ClickSelfieOnCheckout", false, locationString);
    }

    public static void setClickSelfieOnCheckout(Context context, boolean enabled) {
        HexSharedPreferences.saveBoolean(context, "ClickSelfieOnCheckout", enabled, locationString);
    }

    public static boolean getClickSelfieOnCheckin(Context context) {
        return HexSharedPreferences.getBoolean(context, "ClickSelfieOnCheckin", false, locationString);
    }

    public static void setClickSelfieOnCheckin(Context context, boolean enabled) {
        HexSharedPreferences.saveBoolean(context, "ClickSelfieOnCheckin", enabled, locationString);
    }

    public static boolean getFaceDetectionOnSelfie(Context context) {
        return HexSharedPreferences.getBoolean(context, "FaceDetectionOnSelfie", false, locationString);
    }

    public static void setFaceDetectionOnSelfie(Context context, boolean enabled) {
        HexSharedPreferences.saveBoolean(context, "FaceDetectionOnSelfie", enabled, locationString);
    }

    public static void setIsAttendanceMachinePresent(Context context, boolean isPresent) {
        HexSharedPreferences.saveBoolean(context, "IsAttendanceMachinePresent", isPresent, locationString);
    }

    public static boolean getShowAds(Context context) {
        return HexSharedPreferences.getBoolean(context, "ShowAds", true, locationString);
    }

    public static void setShowAds(Context context, boolean isPresent) {
        HexSharedPreferences.saveBoolean(context, "ShowAds", isPresent, locationString);
    }


    public static String getOrgGPSCoordinates(Context context) {
        return HexSharedPreferences.getString(context, "OrgGPSCoordinates", "-1", locationString);
    }

    public static void setOrgGPSCoordinates(Context context, String OrgGPSCoordinates) {
        HexSharedPreferences.saveString(context, "OrgGPSCoordinates", OrgGPSCoordinates, locationString);
    }

    public static boolean getCheckinGPSActive(Context context) {
        return HexSharedPreferences.getBoolean(context, "CheckinGPSActive", false, locationString);
    }


    public static void setCheckinGPSActive(Context context, boolean checkinGPSActive) {
        HexSharedPreferences.saveBoolean(context, "CheckinGPSActive", checkinGPSActive, locationString);
    }

    public static String getCheckinGPSRange(Context context) {
        // The range is kept as a string and defaults to "100" when the server never sent
        // CheckInGPSRange.
        return HexSharedPreferences.getString(context, "CheckinGPSRange", "100", locationString);
    }

    public static void setCheckinGPSRange(Context context, String CheckinGPSRange) {
        HexSharedPreferences.saveString(context, "CheckinGPSRange", CheckinGPSRange, locationString);
    }


    public static String getManagerQRCode(Context context) {
        return HexSharedPreferences.getString(context, "ManagerQRCode", "-1", locationString);
    }

    public static void setManagerQRCode(Context context, String ManagerQRCode) {
        HexSharedPreferences.saveString(context, "ManagerQRCode", ManagerQRCode, locationString);
    }


    public static String getGmailAccountName(Context context) {
        return HexSharedPreferences.getString(context, "GmailAccountName", "-1", locationString);
    }

    public static void setGmailAccountName(Context context, String GmailAccountName) {
        // The old and new names are compared before overwriting, ignoring case. The link-calendar
        // tile is therefore shown again only when a different account arrives, and a first save
        // also counts as different from the "-1" default.
        if (!getGmailAccountName(context).equalsIgnoreCase(GmailAccountName)) {
            setShowLinkCalnedarTile(context, true);
        }

        HexSharedPreferences.saveString(context, "GmailAccountName", GmailAccountName, locationString);
    }


    public static boolean getCalendarSynced(Context context) {
        return HexSharedPreferences.getBoolean(context, "CalendarSynced", false, locationString);
    }


    public static void setCalendarSynced(Context context, boolean CalendarSynced) {
        HexSharedPreferences.saveBoolean(context, "CalendarSynced", CalendarSynced, locationString);
    }

    public static boolean getShowLinkCalendarTile(Context context) {
        return HexSharedPreferences.getBoolean(context, "ShowLinkCalendarTile", true, locationString);
    }


    public static void setShowLinkCalnedarTile(Context context, boolean ShowLinkCalendarTile) {
        HexSharedPreferences.saveBoolean(context, "ShowLinkCalendarTile", ShowLinkCalendarTile, locationString);
    }

    public static boolean getForegroundServiceAllowed(Context context) {
        return HexSharedPreferences.getBoolean(context, "ForegroundServiceAllowed", true, locationString);
    }


    public static void setForegroundServiceAllowed(Context context, boolean ForegroundServiceAllowed) {
        HexSharedPreferences.saveBoolean(context, "ForegroundServiceAllowed", ForegroundServiceAllowed, locationString);
    }

    public static boolean getShowPayrollScreen(Context context) {
        return HexSharedPreferences.getBoolean(context, "ShowPayrollScreen", false, locationString);
    }


    public static void setShowPayrollScreen(Context context, boolean ShowPayrollScreen) {
        HexSharedPreferences.saveBoolean(context, "ShowPayrollScreen", ShowPayrollScreen, locationString);
    }


    public static boolean getShowMyPayslipScreen(Context context) {
        return HexSharedPreferences.getBoolean(context, "ShowMyPayslipScreen", false, locationString);
    }


    public static void setShowMyPayslipScreen(Context context, boolean ShowMyPayslipScreen) {
        HexSharedPreferences.saveBoolean(context, "ShowMyPayslipScreen", ShowMyPayslipScreen, locationString);
    }


    public static boolean getShowReferScreen(Context context) {
        return HexSharedPreferences.getBoolean(context, "ShowReferScreen", true, locationString);
    }


    public static void setShowReferScreen(Context context, boolean ShowReferScreen) {
        HexSharedPreferences.saveBoolean(context, "ShowReferScreen", ShowReferScreen, locationString);
    }

    public static boolean getShowSubscription(Context context) {
        return HexSharedPreferences.getBoolean(context, "ShowSubscription", false, locationString);
    }


    public static void setShowSubscription(Context context, boolean ShowSubscription) {
        HexSharedPreferences.saveBoolean(context, "ShowSubscription", ShowSubscription, locationString);
    }


    public static String getTrackHrCalendarID(Context context) {
        return HexSharedPreferences.getString(context, "TrackHrCalendarID", "-1", locationString);
    }

    public static void setTrackHrCalendarID(Context context, String TrackHrCalendarID) {
        HexSharedPreferences.saveString(context, "TrackHrCalendarID", TrackHrCalendarID, locationString);
    }


    public static String getApiPath(Context context) {
        return HexSharedPreferences.getString(context, "ApiPath", DEF_API_PATH, locationString);
    }


    public static void setApiPath(Context context, String ApiPath) {
        HexSharedPreferences.saveString(context, "ApiPath", ApiPath, locationString);
    }

    public static String getClientID(Context context) {
        return HexSharedPreferences.getString(context, "ClientID", "-1", locationString);
    }


    public static void setClientID(Context context, String ClientID) {
        HexSharedPreferences.saveString(context, "ClientID", ClientID, locationString);
    }

    public static String getPhoneNumber(Context context) {
        return HexSharedPreferences.getString(context, "PhoneNumber", "-1", locationString);
    }


    public static void setPhoneNumber(Context context, String PhoneNumber) {
        HexSharedPreferences.saveString(context, "PhoneNumber", PhoneNumber, locationString);
    }

    public static String getCountryCode(Context context) {
        return HexSharedPreferences.getString(context, "CountryCode", "+91", locationString);
    }


    public static void setCountryCode(Context context, String CountryCode) {
        HexSharedPreferences.saveString(context, "CountryCode", CountryCode, locationString);
    }

    public static void setShiftStatus(Context context, String Status) {
        HexSharedPreferences.saveString(context, "ShiftStatus", Status, locationString);
    }

    public static void setCheckinType(Context context, String Status) {
        HexSharedPreferences.saveString(context, "CheckinType", Status, locationString);
    }

    public static void setShiftDayType(Context context, String Status) {
        HexSharedPreferences.saveString(context, "ShiftDayType", Status, locationString);
    }

    public static String getShiftDayType(Context context) {
        return HexSharedPreferences.getString(context, "ShiftDayType", "-1", locationString);
    }

    public static String getCheckinType(Context context) {
        return HexSharedPreferences.getString(context, "CheckinType", "-1", locationString);
    }


    public static String getCurShiftOpenTime(Context context) {
        return HexSharedPreferences.getString(context, "CurShiftOpenTime", "-1", locationString);
    }

    public static void setCurShiftOpenTime(Context context, String ItemTime) {
        // A null time is stored as "-1", the same value the getter reports for "not set".
        if (ItemTime == null) ItemTime = "-1";
        HexSharedPreferences.saveString(context, "CurShiftOpenTime", ItemTime, locationString);
    }

    public static String getCurCheckoutTime(Context context) {
        return HexSharedPreferences.getString(context, "CurCheckoutTime", "-1", locationString);
    }

    public static void setCurCheckoutTime(Context context, String ItemTime) {
        if (ItemTime == null) ItemTime = "-1";
        HexSharedPreferences.saveString(context, "CurCheckoutTime", ItemTime, locationString);
    }


    public static String getShiftStatus(Context context) {
        return HexSharedPreferences.getString(context, "ShiftStatus", "0", locationString);
    }

    public static boolean getShiftOpen(Context context) {
        // Only the string "1" counts as an open shift; the default "0" and any other value mean
        // closed.
        return (HexSharedPreferences.getString(context, "ShiftStatus", "0", locationString).equalsIgnoreCase("1"));
    }

    public static void setQRCode(Context context, String QRData) {
        HexSharedPreferences.saveString(context, "QRCode", QRData, locationString);
        HexLog.w("UserInformation", "set QRCode -" + QRData);
    }

    public static String getQRCode(Context context) {
        return HexSharedPreferences.getString(context, "QRCode", "-1", locationString);
    }


    public static void setUserName(Context context, String UserName) {
        HexLog.w("UserInformation", "set Username -" + UserName);
        HexSharedPreferences.saveString(context, "Username", UserName, locationString);
    }

    public static String getUserName(Context context) {
        return HexSharedPreferences.getString(context, "Username", "-1", locationString);
    }

    public static void setGPassStage(Context context, String GPassStage) {
        HexSharedPreferences.saveString(context, "GPassStage", GPassStage, locationString);
    }

    public static String getGPassStage(Context context) {
        return HexSharedPreferences.getString(context, "GPassStage", "-1", locationString);
    }

    public static void setGPassStartTime(Context context, String GPassStartTime) {
        HexSharedPreferences.saveString(context, "GPassStartTime", GPassStartTime, locationString);
    }

    public static String getGPassStartTime(Context context) {
        return HexSharedPreferences.getString(context, "GPassStartTime", "-1", locationString);
    }

    public static void setFirstName(Context context, String FirstName) {
        HexSharedPreferences.saveString(context, "FirstName", FirstName, locationString);
    }

    public static String getFirstName(Context context) {
        return HexSharedPreferences.getString(context, "FirstName", "-1", locationString);
    }

    public static void setLastName(Context context, String LastName) {
        HexSharedPreferences.saveString(context, "LastName", LastName, locationString);
    }

    public static String getLasttName(Context context) {
        return HexSharedPreferences.getString(context, "LastName", "-1", locationString);
    }


    public static void setUserID(Context context, String ID) {
        HexLog.w("UserInformation", "set UserID -" + ID);
        HexSharedPreferences.saveString(context, "UserID", ID, locationString);
    }

    public static String getUserID(Context context) {
        return HexSharedPreferences.getString(context, "UserID", "-1", locationString);
    }


    public static void setApiRetryCount(Context context, int ApiRetryCount) {
        HexSharedPreferences.saveInt(context, "ApiRetryCount", ApiRetryCount, locationString);
    }

    public static int getApiRetryCount(Context context) {
        return HexSharedPreferences.getInt(context, "ApiRetryCount", DEF_API_RETRY_COUNT, locationString);
    }

    public static void setApiTimeout(Context context, int ApiTimeout) {
        HexSharedPreferences.saveInt(context, "ApiTimeout", ApiTimeout, locationString);
    }

    public static int getApiTimeout(Context context) {
        return HexSharedPreferences.getInt(context, "ApiTimeout", DEF_API_TIMEOUT, locationString);
    }


    public static void setOrganisation(Context context, String Org) {
        HexSharedPreferences.saveString(context, "OrgName", Org, locationString);
    }

    public static String getOrganization(Context context) {
        return HexSharedPreferences.getString(context, "OrgName", "-1", locationString);
    }

    public static void setUserImg(Context context, String encodedImage) {
        HexSharedPreferences.saveString(context, "UserImg", encodedImage, locationString);
    }

    /**
     * Reads the Base64 image saved by setUserImg. It returns null when decoding throws, and
     * BitmapFactory itself returns null for bytes that are not an image.
     */
    public static Bitmap getUserImgBitmap(Context context) {
        try {
            byte[] decodedString = Base64.decode(
                    HexSharedPreferences.getString(context, "UserImg", "-1", locationString),
                    Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            return decodedByte;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getUserImg(Context context) {
        return HexSharedPreferences.getString(context, "UserImg", "-1", locationString);
    }

    public static void setOrgDB(Context context, String OrgDB, String link) {
        // The API path is saved first, then the organisation database name, both in the same
        // preferences file.
        setApiPath(context, link);
        setOrgDB(context, OrgDB);

    }

    public static String getOrgDB(Context context) {
        return HexSharedPreferences.getString(context, "OrgDB", "HRApp_OrgDb_Hex", locationString);
    }


    public static void setOrgDB(Context context, String OrgDB) {
        HexSharedPreferences.saveString(context, "OrgDB", OrgDB, locationString);
    }


    /**
     * Returns false when notifications are blocked for the whole app or, from Oreo, when the
     * "Reminder" channel has importance NONE; with showpopup it also shows a warning dialog in
     * those cases. A channel that does not exist yet counts as enabled, and any exception is
     * reported as true. With showpopup the context must be an Activity, because the button casts
     * it to start settings for a result.
     */
    public static boolean checkReminderChannelActivated(final Context pcontext, boolean showpopup) {
        try {
            NotificationManagerCompat NotificationManager = NotificationManagerCompat.from(pcontext);
            if (!NotificationManager.areNotificationsEnabled()) {
                if (showpopup) {
                    AlertDialog alertDlg = new CustomAlertDialog().getBuilder(pcontext).setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ((Activity) pcontext).startActivityForResult(getReminderNotificationSettingsIntent(pcontext), REQUEST_ENABLE_REMINDER);
                        }
                    }).create();
                    alertDlg.setIcon(R.drawable.error);
                    alertDlg.setTitle(Html.fromHtml("<b><p style=\"color:#FF0000\";>WARNING" + "</p></b>"));
                    alertDlg.setMessage("Reminder will not work as notifications for this app is blocked!\n\nPlease click open settings and enable reminders notification category");
                    alertDlg.show();
                }
                return false;
            }
            // Channels exist only from Oreo, so earlier versions rely on the app-level check
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) pcontext.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = notificationManager.getNotificationChannel("Reminder");
                if (channel != null && channel.getImportance() == NotificationManagerCompat.IMPORTANCE_NONE) {
                    if (showpopup) {
                        AlertDialog alertDlg = new CustomAlertDialog().getBuilder(pcontext).setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ((Activity) pcontext).startActivityForResult(getReminderNotificationSettingsIntent(pcontext), REQUEST_ENABLE_REMINDER);
                            }
                        }).create();
                        alertDlg.setIcon(R.drawable.error);
                        alertDlg.setTitle(Html.fromHtml("<b><p style=\"color:#FF0000\";>WARNING" + "</p></b>"));
                        alertDlg.setMessage("Reminder will not work as notifications for this app is blocked!\n\nPlease click open settings and enable reminders notification category");
                        alertDlg.show();
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    public static Intent getReminderNotificationSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The channel extra is added only while app notifications are on. With the whole app
        // blocked, the intent therefore targets the app-level page rather than the channel.
        if (notificationManager.areNotificationsEnabled()) {
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "Reminder");
        }
        return intent;
    }

    public static void setOrgPhotoUpdateID(Context context, String OrgPhotoUpdateID) {
        HexSharedPreferences.saveString(context, "OrgPhotoUpdateID", OrgPhotoUpdateID, locationString);
    }

    public static String getOrgPhotoUpdateID(Context context) {
        return HexSharedPreferences.getString(context, "OrgPhotoUpdateID", "0", locationString);
    }

    public static void setCurrentReminderID(Context context, String ReminderID) {
        // Copies the value into ReminderReciever's static field so code reading that field sees it
        // without going through preferences.
        ReminderReciever.CurrReminderID = ReminderID;
        HexSharedPreferences.saveString(context, "CurrentReminderID", ReminderID, locationString);
    }


    public static String getCurrentReminderID(Context context) {
        // Reading also refreshes ReminderReciever.CurrReminderID from storage, so a value lost
        // when the process ends is restored; "-1" means none.
        ReminderReciever.CurrReminderID =
                HexSharedPreferences.getString(context, "CurrentReminderID", "-1", locationString);
        return ReminderReciever.CurrReminderID;
    }

    /**
     * Copies row 0 of a server result into the stored settings. For most columns the value "-1" is
     * treated as absent and leaves the stored setting unchanged, and flags become true only for
     * "1". Columns checked with getColumn instead take any non-null value. A null ResultObject is
     * ignored.
     */
    public static void saveDataFromResult(Context context, ColumnWiseResultHashMap ResultObject) {
        if (ResultObject == null) return;
        if (!ResultObject.getColumnValue("Username", 0).equals("-1"))
            setUserName(context, ResultObject.getColumnValue("Username", 0));

        if (!ResultObject.getColumnValue("ShowAds", 0).equals("-1"))
            setShowAds(context, ResultObject.getColumnValue("ShowAds", 0).equalsIgnoreCase("1"));
        if (!ResultObject.getColumnValue("OrganisationName", 0).equals("-1"))
            setOrganisation(context, ResultObject.getColumnValue("OrganisationName", 0));

        if (!ResultObject.getColumnValue("FirstName", 0).equals("-1"))
            setFirstName(context, ResultObject.getColumnValue("FirstName", 0));

        // EmailID goes through setGmailAccountName, so a changed address also makes the calendar
        // tile show again.
        if (!ResultObject.getColumnValue("EmailID", 0).equals("-1"))
            setGmailAccountName(context, ResultObject.getColumnValue("EmailID", 0));

        if (!ResultObject.getColumnValue("LastName", 0).equals("-1"))
            setLastName(context, ResultObject.getColumnValue("LastName", 0));

        if (!ResultObject.getColumnValue("QRCode", 0).equals("-1"))
            setQRCode(context, ResultObject.getColumnValue("QRCode", 0));

        // Only the database name is set here; the API path comes from the separate ApiPath column
        // further down.
        if (!ResultObject.getColumnValue("OrgDB", 0).equals("-1"))
            setOrgDB(context, ResultObject.getColumnValue("OrgDB", 0));


        if (!ResultObject.getColumnValue("ShiftStatus", 0).equalsIgnoreCase("-1"))
            setShiftStatus(context, ResultObject.getColumnValue("ShiftStatus", 0));

        // These columns are checked for presence rather than for "-1", so a "-1" value is stored
        // unchanged.
        if (ResultObject.getColumn("CheckinType") != null &&
                ResultObject.getColumnValue("CheckinType", 0) != null) {
            setCheckinType(context, ResultObject.getColumnValue("CheckinType", 0));
        }
        if (ResultObject.getColumn("ShiftDayType") != null &&
                ResultObject.getColumnValue("ShiftDayType", 0) != null)
            setShiftDayType(context, ResultObject.getColumnValue("ShiftDayType", 0));
        // An open time that is present but null is stored as "-1", which clears any previous shift
        // time.
        if (ResultObject.getColumn("CurShiftOpenTime") != null) {
            setCurShiftOpenTime(context, (ResultObject.getColumnValue("CurShiftOpenTime", 0) == null ? "-1" : ResultObject.getColumnValue("CurShiftOpenTime", 0)));
        }

        // CurShiftCheckoutTime and CurCheckoutTime both write the same stored key. When a result
        // has both, CurCheckoutTime is applied second and wins.
        if (ResultObject.getColumn("CurShiftCheckoutTime") != null) {
            setCurCheckoutTime(context, (ResultObject.getColumnValue("CurShiftCheckoutTime", 0) == null ? "-1" : ResultObject.getColumnValue("CurShiftCheckoutTime", 0)));
        }

        if (ResultObject.getColumn("CurCheckoutTime") != null) {
            setCurCheckoutTime(context, (ResultObject.getColumnValue("CurCheckoutTime", 0) == null ? "-1" : ResultObject.getColumnValue("CurCheckoutTime", 0)));
        }

        if (!ResultObject.getColumnValue("UserID", 0).equalsIgnoreCase("-1"))
            setUserID(context, ResultObject.getColumnValue("UserID", 0));

        if (!ResultObject.getColumnValue("ApiPath", 0).equalsIgnoreCase("-1"))
            setApiPath(context, ResultObject.getColumnValue("ApiPath", 0));


        if (!ResultObject.getColumnValue("PhoneNo", 0).equalsIgnoreCase("-1"))
            setPhoneNumber(context, ResultObject.getColumnValue("PhoneNo", 0));

        if (!ResultObject.getColumnValue("ClientID", 0).equalsIgnoreCase("-1"))
            setClientID(context, ResultObject.getColumnValue("ClientID", 0));

        if (!ResultObject.getColumnValue("ShowSubscriptions", 0).equalsIgnoreCase("-1"))
            setShowSubscription(context, ResultObject.getColumnValue("ShowSubscriptions", 0).equalsIgnoreCase("1"));

        if (!ResultObject.getColumnValue("OrgGPSCoordinates", 0).equalsIgnoreCase("-1"))
            setOrgGPSCoordinates(context, ResultObject.getColumnValue("OrgGPSCoordinates", 0));

        if (!ResultObject.getColumnValue("CheckInGPSActive", 0).equalsIgnoreCase("-1"))
            setCheckinGPSActive(context, ResultObject.getColumnValue("CheckInGPSActive", 0).equalsIgnoreCase("1"));

        if (!ResultObject.getColumnValue("CheckMockLocation", 0).equalsIgnoreCase("-1"))
            setCheckMockLocation(context, ResultObject.getColumnValue("CheckMockLocation", 0).equalsIgnoreCase("1"));


        if (!ResultObject.getColumnValue("CheckInGPSRange", 0).equalsIgnoreCase("-1"))
            setCheckinGPSRange(context, ResultObject.getColumnValue("CheckInGPSRange", 0));

        // Any value other than "-1" and "1" switches the review dialog off.
        if (!ResultObject.getColumnValue("ShowReviewDialog", 0).equalsIgnoreCase("-1"))
            if (ResultObject.getColumnValue("ShowReviewDialog", 0).equalsIgnoreCase("1"))
                setShowReviewDialog(context, true);
            else {
                setShowReviewDialog(context, false);
            }

        if (!ResultObject.getColumnValue("AMActive", 0).equalsIgnoreCase("-1"))
            if (ResultObject.getColumnValue("AMActive", 0).equalsIgnoreCase("1"))
                setIsAttendanceMachinePresent(context, true);
            else {
                setIsAttendanceMachinePresent(context, false);
            }

        if (!ResultObject.getColumnValue("ScanQRCodeOnCheckout", 0).equalsIgnoreCase("-1"))
            setScanQRCodeOnCheckout(context, ResultObject.getColumnValue("ScanQRCodeOnCheckout", 0).equalsIgnoreCase("1"));

        if (!ResultObject.getColumnValue("SelfieOnCheckin", 0).equalsIgnoreCase("-1"))
            setClickSelfieOnCheckin(context, ResultObject.getColumnValue("SelfieOnCheckin", 0).equalsIgnoreCase("1"));

        if (!ResultObject.getColumnValue("SelfieOnCheckout", 0).equalsIgnoreCase("-1"))
            setClickSelfieOnCheckout(context, ResultObject.getColumnValue("SelfieOnCheckout", 0).equalsIgnoreCase("1"));

        if (!ResultObject.getColumnValue("FaceDetectionOnSelfie", 0).equalsIgnoreCase("-1"))
            setFaceDetectionOnSelfie(context, ResultObject.getColumnValue("FaceDetectionOnSelfie", 0).equalsIgnoreCase("1"));
        if (!ResultObject.getColumnValue("ShowReferScreen", 0).equalsIgnoreCase("-1"))
            setShowReferScreen(context, ResultObject.getColumnValue("ShowReferScreen", 0).equalsIgnoreCase("1"));
        if (!ResultObject.getColumnValue("ShowMyPayslipScreen", 0).equalsIgnoreCase("-1"))
            setShowMyPayslipScreen(context, ResultObject.getColumnValue("ShowMyPayslipScreen", 0).equalsIgnoreCase("1"));
        if (!ResultObject.getColumnValue("ShowPayrollScreen", 0).equalsIgnoreCase("-1"))
            setShowPayrollScreen(context, ResultObject.getColumnValue("ShowPayrollScreen", 0).equalsIgnoreCase("1"));


        // A non-numeric value makes parseInt throw and is skipped, keeping the previous setting;
        // "30.5" is rejected the same way.
        if (!ResultObject.getColumnValue("ApiTimeout", 0).equalsIgnoreCase("-1")) {
            try {
                setApiTimeout(context, Integer.parseInt(ResultObject.getColumnValue("ApiTimeout", 0)));
            } catch (Exception e) {
                //If its an invalid format this code will break
            }
        }

        if (!ResultObject.getColumnValue("ProfilePhotoFetchDelay", 0).equalsIgnoreCase("-1")) {
            try {
                setProfilePhotoFetchDelay(context, Integer.parseInt(ResultObject.getColumnValue("ProfilePhotoFetchDelay", 0)));
            } catch (Exception e) {
                //If its an invalid format this code will break
            }
        }

        if (!ResultObject.getColumnValue("ApiRetryCount", 0).equalsIgnoreCase("-1")) {
            try {
                setApiRetryCount(context, Integer.parseInt(ResultObject.getColumnValue("ApiRetryCount", 0)));
            } catch (Exception e) {
                //If its an invalid format this code will break
            }
        }

        // This column is checked for presence like CheckinType, so "-1" reaches parseInt and is
        // stored as the interval -1.
        if (ResultObject.getColumn("LiveTrackingInterval") != null &&
                ResultObject.getColumnValue("LiveTrackingInterval", 0) != null) {
            try {
                setLiveTrackingInterval(context, Integer.parseInt(ResultObject.getColumnValue("LiveTrackingInterval", 0)));
            } catch (Exception e) {
                //If its an invalid format this code will break
            }
        }
        if (ResultObject.getColumn("GPassStartTime") != null &&
                ResultObject.getColumnValue("GPassStartTime", 0) != null)
            setGPassStartTime(context, ResultObject.getColumnValue("GPassStartTime", 0));
        if (ResultObject.getColumn("GPassStage") != null &&
                ResultObject.getColumnValue("GPassStage", 0) != null)
            setGPassStage(context, ResultObject.getColumnValue("GPassStage", 0));
        // Only "1" turns live tracking on; any other value except "-1" turns it off.
        if (!ResultObject.getColumnValue("LiveLocationStatus", 0).equalsIgnoreCase("-1"))
            if (ResultObject.getColumnValue("LiveLocationStatus", 0).equalsIgnoreCase("1"))
                setLiveTrackingEnabled(context, true);
            else {
                setLiveTrackingEnabled(context, false);
            }
    }

    public static void openPayInvoicePage(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, WebView.class);
        //Opening Pay Invoice Page with Clientid,phoneno,emailid encoded parameters
        String clientid = UserInformation.getClientID(activity.getApplicationContext());
        // The stored country code (default "+91") is joined to the stored number with no
        // separator.
        String phone = UserInformation.getCountryCode(activity.getApplicationContext()) + UserInformation.getPhoneNumber(activity.getApplicationContext());
        String emailid = UserInformation.getGmailAccountName(activity.getApplicationContext());
        // The whole query string is Base64-encoded and placed after "?" as one token, exactly as
        // encoded.
        String encodeQry = encodeToBase64("clientuniqueid=" + clientid + "&"
                + "phoneno=" + phone + "&"
                + "emailid=" + emailid);
        intent.putExtra("Url", (UserInformation.getApiPath(activity) + "TrackHRPaymentGatewayTest/?" + encodeQry));
        intent.putExtra("Title", "My Subscriptions");
        activity.startActivityForResult(intent, requestCode);

    }

    public static void setNavigationCounts(Context context, ColumnWiseResultHashMap NavigationCounts) {
        // Serialised with Gson. getNavigationCounts returns null until something is saved, because
        // Gson yields null for the empty default string.
        HexSharedPreferences.saveString(context, "NavigationCounts", new Gson().toJson(NavigationCounts), locationString);
    }

    public static ColumnWiseResultHashMap getNavigationCounts(Context context) {
        ColumnWiseResultHashMap NavigationCounts = new Gson().fromJson(
                HexSharedPreferences.getString(context, "NavigationCounts", "", locationString),
                ColumnWiseResultHashMap.class);
        return NavigationCounts;
    }


    public static void setActiveTicketNotifications(Context context, ColumnWiseResultHashMap NavigationCounts) {
        HexSharedPreferences.saveString(context, "ActiveTicketNotifications", new Gson().toJson(NavigationCounts), locationString);
    }

    /**
     * Like getNavigationCounts, this returns null when nothing has been stored.
     */
    public static ColumnWiseResultHashMap getActiveTicketNotifications(Context context) {
        ColumnWiseResultHashMap NavigationCounts = new Gson().fromJson(
                HexSharedPreferences.getString(context, "ActiveTicketNotifications", "", locationString),
                ColumnWiseResultHashMap.class);
        return NavigationCounts;
    }

    /**
     * Writes the same "Activities" key that setActivityDetails and getActivityHashMap use.
     */
    public static void setUserActivities(Context context, ColumnWiseResultHashMap userActivities) {
        HexSharedPreferences.saveString(context, "Activities", new Gson().toJson(userActivities), locationString);
    }

    public static String getAndroidID(Context context) {
        // ANDROID_ID is fixed per device and, from Oreo, also per app signing key and user.
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return android_id;
    }


    public static String getFrequencyString(int Hours, int days, int month) {
        return getFrequencyString(0, Hours, days, month);
    }


    /**
     * Examples: (0,1,0,0) gives "Hourly", (0,0,1,0) "Monthly", (0,0,7,0) "Weekly", (0,0,1,0)...
     * wait, (0,0,0,1) gives "Monthly" and (0,0,1,0) gives "Daily", (0,0,0,12) "Yearly", and
     * (0,0,3,0) "Every 3 Days".
     */
    public static String getFrequencyString(int Minutes, int Hours, int days, int month) {
        if (Minutes == 0) {
            if (Hours == 1 && month == 0 && days == 0) {
                return "Hourly";
            }
            if (Hours == 0 && month == 1 && days == 0) {
                return "Monthly";
            }
            if (Hours == 0 && month == 0 && days == 7) {
                return "Weekly";
            }
            // Daily, Yearly and the "Every n" cases form one else-if chain. Hours is tested before
            // days and months, so (0,2,3,0) gives "Every 2 Hours" and the days are dropped.
            if (Hours == 0 && month == 0 && days == 1) {
                return "Daily";
            } else if (Hours == 0 && month == 12 && days == 0) {
                return "Yearly";
            } else if (Hours > 0) {
                return "Every " + Hours + " Hours";
            } else if (days > 0) {
                return "Every " + days + " Days";
            } else if (month > 0) {
                return "Every " + month + " Months";
            }
        } else {
            // When minutes are set, days and months are ignored; (15,2,1,0) gives "Every 2 Hours
            // 15 Mins".
            if (Hours > 0) {
                return "Every " + Hours + " Hours " + Minutes + " Mins";
            } else {
                return "Every " + Minutes + " Mins";
            }
        }
        // All-zero input, or input with no positive field, falls through to "-1".
        return "-1";
    }

    public static String getFrequencyString(String Minutes, String Hours, String days, String months) {
        // Each string is parsed as a float and truncated, so "2.9" counts as 2. A non-numeric or
        // null string throws.
        return getFrequencyString((int) Float.parseFloat(Minutes), (int) Float.parseFloat(Hours), (int) Float.parseFloat(days), (int) Float.parseFloat(months));
    }

    public static String getFrequencyString(String Hours, String days, String months) {


        return getFrequencyString((int) Float.parseFloat(Hours), (int) Float.parseFloat(days), (int) Float.parseFloat(months));
    }


    public static String getTatString(int totalMins, boolean abbr) {
        // With abbr false, 135 gives "02:15 Hrs"; with abbr true it gives "2h 15m". Hours are not
        // wrapped, so 1500 gives "25:00 Hrs".
        int hrs = totalMins / 60;
        int mins = totalMins % 60;
        if (!abbr) {
            String Hours = String.format("%02d", hrs);
            String Mins = String.format("%02d", mins);
            return String.valueOf(Hours + ":" + Mins + " Hrs");
        } else {
            return hrs + "h " + mins + "m";
        }
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Services are matched by class name. On newer Android versions getRunningServices lists
        // only the caller's own services, which covers this app's services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 keeps the highest JPEG quality, so the Base64 string can be large. JPEG also
        // drops any alpha channel.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Returns the saved photo URI, or null when the employee has no photo path yet. An unknown
     * employee is first registered through addEmpID, which may start FetcherServiceV2.
     */
    public static Uri getEmpPhotoUri(Context context, String EmpID) {

        EmpHashMap loc_hashmap = getEmpInfos(context);
        if (loc_hashmap.getEmpInfo(EmpID) != null) {
            return loc_hashmap.getEmpInfo(EmpID).getPhotoUri();
        }
        addEmpID(context, EmpID);
        return null;
    }

    public static Bitmap getBitmapFromUriPath(Context context, String Path) {

        Bitmap bitmap = null;
        try {
            // Any failure, including an unparseable or unreadable URI, gives null.
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(Path));
        } catch (Exception e) {
        }
        return bitmap;
    }

    public static Bitmap getEmpBitmap(Context context, String EmpID) {

        EmpHashMap loc_hashmap = getEmpInfos(context);
        // getEmpPhotoUri registers unknown IDs, so this call may start the fetch service. A null
        // URI makes getBitmap throw, and the result stays null.
        Uri FileUri = getEmpPhotoUri(context, EmpID);
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), FileUri);
        } catch (Exception e) {
        }
        if (loc_hashmap.getEmpInfo(EmpID) != null) {
            addEmpID(context, EmpID);
        }
        return bitmap;
    }

    public static void setEmpPhotoToHolder(Context context, String EmpID, Object Holder, int size, boolean addOnClick) {
        setEmpPhotoToHolder(context, EmpID, Holder, size, true, false, addOnClick);
    }

    public static void setEmpPhotoToHolder(Context context, String EmpID, Object Holder, int size) {
        setEmpPhotoToHolder(context, EmpID, Holder, size, true, false, true);
    }

    public static void setEmpPhotoToHolder(Context context, String EmpID, Object Holder, int size, boolean addToStack, boolean setNewlyDownloaded, boolean addOnClick) {
        setEmpPhotoToHolder(context, EmpID, Holder, size, addToStack, setNewlyDownloaded, addOnClick, true);
    }

    /**
     * Binds an employee photo to Holder, which must be an ImageView for the image and a View for
     * the click handling. hashCodeToEmpID records which employee each holder last asked for, so a
     * recycled view that has moved to another employee is not overwritten by a late result. With
     * addToStack the holder is registered per employee, so setEmpPhoto can repaint it when a newer
     * photo is saved.
     */
    public static void setEmpPhotoToHolder(final Context context, final String EmpID, final Object Holder, int size, boolean addToStack, boolean setNewlyDownloaded, boolean addOnClick, boolean TransitionRequired) {
        Uri FileUri = getEmpPhotoUri(context, EmpID);


        if (hashCodeToEmpID == null)
            hashCodeToEmpID = new HashMap<>();
        if (setNewlyDownloaded) {
            // A newly downloaded photo only goes to holders still showing this employee
            if (hashCodeToEmpID.get(Holder.hashCode()) == null || !hashCodeToEmpID.get(Holder.hashCode()).equalsIgnoreCase(EmpID)) {
                return;
            }
        }
        // The request is recorded after the check, so the newest request always owns the holder.
        hashCodeToEmpID.put(Holder.hashCode(), EmpID);
        if (addToStack) {
            // Registration needs an Activity: the context is cast here and kept for runOnUiThread
            // in setEmpPhoto, so a non-Activity context throws ClassCastException. The last
            // registering Activity is also kept in the static activity field.
            activity = ((Activity) context);
            if (holderWQualityList == null) {
                holderWQualityList = new HashMap<String, HashMap<Object, HolderWQuality>>();
            }
            // Pruning runs on every registration and covers the holders of all employees, not only
            // this EmpID.
            pruneDestroyedHolders();

            if (holderWQualityList.get(EmpID) == null) {
                holderWQualityList.put(EmpID, new HashMap<Object, HolderWQuality>());
            }
            HolderWQuality holderWQuality = new HolderWQuality();
            holderWQuality.holder = Holder;
            holderWQuality.size = size;
            holderWQuality.addOnClick = addOnClick;
            holderWQuality.context = activity;
            // Entries are keyed by the holder object, so registering the same view twice for one
            // employee replaces its entry instead of adding a second one.
            holderWQualityList.get(EmpID).put(Holder, holderWQuality);
        } else {
            addToStack = false;
        }
        final boolean add2Stack = addToStack;

        final EmpHashMap loc_hashmap = getEmpInfos(context);
        // Any failure in this block, such as a Holder that is not a View, is swallowed, and the
        // photo is still loaded below.
        if (addOnClick) {

            try {
                // setForeground is available on every View only from Marshmallow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ((View) Holder).setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_white));
                }
                if (TransitionRequired) {
                    ((View) Holder).setTransitionName("Profile");
                }

                ((View) Holder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The profile screen receives the employee ID as a one-column result under
                        // the extra "data". The "Profile" transition name set above pairs the
                        // holder with that screen's shared element.
                        Intent profile_intent = new Intent(context, UserInfo_Main_v3.class);
                        ColumnWiseResultHashMap lData = new ColumnWiseResultHashMap();
                        ResultColumn resultc = new ResultColumn();
                        resultc.setColumnID("EmpID");
                        resultc.addValueToArray(EmpID);
                        lData.addResultColumn(resultc);
                        profile_intent.putExtra("data", lData);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, ((View) Holder), "Profile");
                            context.startActivity(profile_intent, options.toBundle());
                        } else {
                            context.startActivity(profile_intent);
                        }
                    }
                });
            } catch (Exception e) {

            }
        }
        if (FileUri != null) {

            RequestOptions requestOptions;
            // Employee ID "0" gets the placeholder without circleCrop; every other ID is cropped
            // to a circle.
            if (EmpID.equalsIgnoreCase("0")) {
                requestOptions = new RequestOptions()
                        .placeholder(R.drawable.user_img_empty_circle);
            } else {
                requestOptions = new RequestOptions()
                        .placeholder(R.drawable.user_img_empty_circle)
                        .circleCrop();
            }
            // -1 means no override, so Glide sizes the image to the view; any other value is used
            // for both width and height.
            if (size != -1) {
                requestOptions.override(size, size);
            }
            try {
                // The RevNo signature makes Glide treat a new revision as a different image, so a
                // photo replaced at the same file URI is reloaded instead of served from cache.
                // The entry exists here, because FileUri came from it. PREFER_RGB_565 uses two
                // bytes per pixel and has no alpha.
                Glide.with(context)
                        .load(FileUri)
                        .apply(requestOptions)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .signature(new ObjectKey(loc_hashmap.getEmpInfo(EmpID).RevNo))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Both the failure and success callbacks resume a postponed enter
                                // transition, so a screen waiting on this image still starts when
                                // loading fails.
                                if (context != null) {
                                    scheduleStartPostponedTransition((Activity) context, ((View) Holder));
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // If the holder was reassigned while this image loaded, the
                                // employee it now belongs to is loaded instead, with no size
                                // override. Returning false still lets Glide set this resource
                                // first.
                                if (!hashCodeToEmpID.get(Holder.hashCode()).equalsIgnoreCase(EmpID)) {
                                    setEmpPhotoToHolder(context, hashCodeToEmpID.get(Holder.hashCode()), Holder, -1, add2Stack, setNewlyDownloaded, addOnClick);
                                }
                                if (context != null) {
                                    scheduleStartPostponedTransition((Activity) context, ((View) Holder));
                                }
                                return false;
                            }
                        })
                        .into(((ImageView) Holder));
            } catch (Exception e) {

            }


        } else {
            try {
                // With no photo URI, the transition is released at once and the placeholder
                // drawable is shown.
                scheduleStartPostponedTransition((Activity) context, ((View) Holder));
                Glide.with(context)
                        .load(R.drawable.user_img_empty_circle)
                        .into(((ImageView) Holder));
            } catch (Exception e) {

            }


        }
        if (loc_hashmap.getEmpInfo(EmpID) != null) {
            addEmpID(context, EmpID);
        }
    }

    public static void cancelAllShiftReminers(Context context) {
        // Removes every stored reminder whose ActionClass equals the shiftupdate string, then
        // saves the map. Removal goes through the iterator so the map can change while it is being
        // walked. Object.clone is shallow, so oldhashmap shares the same inner map. Each stored
        // reminder needs data with an ActionClass column, or the loop throws.
        ReminderHashMap hashmap = getReminderHashMap(context);
        try {
            ReminderHashMap oldhashmap = (ReminderHashMap) hashmap.clone();
            Iterator<Map.Entry<String, Reminder>> hmIterator = hashmap.getReminderHashMap().entrySet().iterator();
            while (hmIterator.hasNext()) {
                Map.Entry<String, Reminder> mapElement = hmIterator.next();
                Reminder reminder = mapElement.getValue();
                String ActionClasse = reminder.getData().getColumnValue("ActionClass", 0);
                if (ActionClasse.equalsIgnoreCase(context.getResources().getString(R.string.shiftupdate))) {
                    hmIterator.remove();
                }

            }
            setReminderHashMap(context.getApplicationContext(), hashmap);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits for the view's next pre-draw, when it has been measured and laid out. The listener
     * then removes itself, so it runs once, and resumes the activity's postponed enter transition.
     * Returning true lets that frame draw.
     */
    static void scheduleStartPostponedTransition(final Activity activity, final View sharedElement) {
        try {
            sharedElement.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                            activity.startPostponedEnterTransition();
                            return true;
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Maps "1" to "4" to their drawables, ignoring case. "5" and any other value, including an
     * empty string, get the fifth drawable, and null throws.
     */
    public static int getDayRatingDrawableID(String EndDayRating) {
        if (EndDayRating.equalsIgnoreCase("1")) {
            return R.drawable.day_rating_1;
        } else if (EndDayRating.equalsIgnoreCase("2")) {
            return R.drawable.day_rating_2;
        } else if (EndDayRating.equalsIgnoreCase("3")) {
            return R.drawable.day_rating_3;
        } else if (EndDayRating.equalsIgnoreCase("4")) {
            return R.drawable.day_rating_4;
        }
        return R.drawable.day_rating_5;
    }


    public static String getPublicIPAddress(Context context) {
        String ip;
        try {
            // This is a blocking network read on the calling thread. On the main thread Android
            // throws NetworkOnMainThreadException, which the catch turns into "-1" like any other
            // failure. The "\\A" delimiter makes next() return the whole response body.
            try (Scanner s = new Scanner(new URL("https://api.ipify.org").openStream(), "UTF-8").useDelimiter("\\A")) {
                String ip_ = s.next();
                ip = ip_;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ip = "-1";
        }
        return ip;
    }

    /**
     * Builds an HTML status line from a result row. When CurCheckoutTime is set, its text replaces
     * the check-in text, and the row's Timezone label is appended in small italics. Returns ""
     * when there is no open time or anything throws.
     */
    public static String getEmpShiftStatusText(ColumnWiseResultHashMap data) {
        try {
            if (data.getColumnValue("CurShiftOpenTime", 0) != null
                    && !data.getColumnValue("CurShiftOpenTime", 0).equalsIgnoreCase("-1")) {
                Date date = UserInformation.getDateFromDateTime(data.getColumnValue("CurShiftOpenTime", 0));
                String time = TimezoneHelper.convertISTDateToCustomTimezone(date, data.getColumnValue("Timezone", 0), "hh:mm a");
                String cursts;
                Date thisDate = new Date(System.currentTimeMillis());
                // Days are counted in the row's timezone: 0 gives "today", 1 gives "yesterday",
                // and any other count gives the "dd MMM" date. A time in the future gives a
                // negative count and also uses the date form.
                int count = UserInformation.getDaysBetween(date, thisDate, data.getColumnValue("Timezone", 0));
                if (count == 0) {
                    cursts = "Checked in today at " + time.toUpperCase();
                } else if (count == 1) {
                    cursts = "Checked in yesterday at " + time.toUpperCase();
                } else {
                    String day = TimezoneHelper.convertISTDateToCustomTimezone(date, data.getColumnValue("Timezone", 0), "dd MMM");

                    cursts = "Checked in on " + day + " at " + time.toUpperCase();
                }

                if (data.getColumnValue("CurCheckoutTime", 0) != null
                        && !data.getColumnValue("CurCheckoutTime", 0).equalsIgnoreCase("-1")) {
                    date = UserInformation.getDateFromDateTime(data.getColumnValue("CurCheckoutTime", 0));
                    time = TimezoneHelper.convertISTDateToCustomTimezone(date, data.getColumnValue("Timezone", 0), "hh:mm a");

                    count = UserInformation.getDaysBetween(date, thisDate, data.getColumnValue("Timezone", 0));
                    if (count == 0) {
                        cursts = "Checked out today at " + time.toUpperCase();
                    } else if (count == 1) {
                        cursts = "Checked out yesterday at " + time.toUpperCase();
                    } else {
                        String day = TimezoneHelper.convertISTDateToCustomTimezone(date, data.getColumnValue("Timezone", 0), "dd MMM");
                        cursts = "Checked out on " + day + " at " + time.toUpperCase();
                    }

                }
                cursts += "<br><small><small><i>" + data.getColumnValue("Timezone", 0) + "</i></small></small>";
                return cursts;
            }
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * The longer side becomes maxSize and the other side keeps the aspect ratio. 400x200 with
     * maxSize 100 has ratio 2 and becomes 100x50, while 300x200 becomes 100x66 after truncation. A
     * square takes the else branch and becomes maxSize on both sides. Smaller images are scaled
     * up.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int maxSize) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float bRatio = (float) width / height;
        if (bRatio > 1) {
            width = maxSize;
            height = (int) (width / bRatio);
        } else {
            height = maxSize;
            width = (int) (height * bRatio);
        }


        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, width, height, true);
        return resizedBitmap;
    }

    /**
     * Registers an unknown numeric employee ID with a placeholder entry and starts
     * FetcherServiceV2 if it is not running. null, "-1", empty, non-numeric and out-of-int-range
     * IDs such as "9999999999" are ignored, as are IDs already present. Being static synchronized,
     * it shares the class lock with setEmpInfo, so the shared cached map is not changed by both at
     * once.
     */
    public static synchronized void addEmpID(Context context, String EmpID) {
        if (EmpID == null) return;
        if (EmpID.equalsIgnoreCase("-1")) return;
        if (EmpID.length() == 0) return;
        final EmpHashMap loc_hashmap = getEmpInfos(context);
        try {
            Integer.parseInt(EmpID);
        } catch (Exception e) {
            return;
        }
        if (loc_hashmap.getHashMap().get(EmpID) != null) return;
        EmpInfo empInfo = new EmpInfo();
        empInfo.setEmpID(EmpID);
        // RevNo "-1" and an empty photo mark the entry as a placeholder that has not been fetched
        // yet.
        empInfo.setRevNo("-1");
        empInfo.setEmpPhoto("");
        loc_hashmap.addEmpInfo(empInfo);
        // getEmpInfos returns the cached map itself, so adding the entry also updates
        // locEmpHashmap before the whole map is written back as JSON.
        HexSharedPreferences.saveString(context, "EmpInfo", new Gson().toJson(loc_hashmap), locationString);
        if (!isMyServiceRunning(context, FetcherServiceV2.class)) {
            Intent intent = new Intent(context, FetcherServiceV2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startService(intent);
        }
    }


    public static Uri getImageUri(Context context, String inImage, String filename) {
        ContextWrapper cw = new ContextWrapper(context);
        // app-private imageDir directory
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, filename + ".jpg");
        try {
            // inImage is expected to carry one raw byte per char. ISO-8859-1 maps each char from 0
            // to 255 to exactly that byte, so the image bytes are written back unchanged. The file
            // is overwritten on each save, and null is returned if writing fails.
            FileUtils.writeByteArrayToFile(mypath, inImage.getBytes("ISO-8859-1"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(mypath);
    }


    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first and stops at the first child it cannot remove, returning false. A null
     * or missing path also returns false. Exceptions such as a null child list reach deleteCache,
     * which catches them.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Saves a fetched photo. It clears the whole cache directory, makes sure the employee has an
     * entry, writes the image file when imageData is non-empty, stores RevNo and persists. EmpID
     * must be a non-empty number; otherwise addEmpID adds nothing and empInfo stays null. The new
     * RevNo changes the Glide signature, so the holders registered for this employee are reloaded
     * on their own activities' UI threads.
     */
    public static void setEmpPhoto(final Context context, final String EmpID, String imageData, String RevNo) {
        deleteCache(context);
        final EmpHashMap loc_hashmap = getEmpInfos(context);
        EmpInfo empInfo = loc_hashmap.getEmpInfo(EmpID);
        if (empInfo == null && EmpID.length() != 0) {

            addEmpID(context, EmpID);
            empInfo = loc_hashmap.getEmpInfo(EmpID);
        }
        if (imageData != null && imageData.length() != 0) {
            empInfo.setPhotoUriPath(getImageUri(context, imageData, locationString + "_EmpPhoto_" + EmpID).toString());
            HexLog.e("newphoto", empInfo.PhotoUriPath);
        }
        empInfo.setRevNo(RevNo);
        setEmpInfo(context, empInfo);


        try {

            if (holderWQualityList != null && holderWQualityList.get(EmpID) != null) {
                for (final HolderWQuality holderWQuality : holderWQualityList.get(EmpID).values()) {
                    try {

                        holderWQuality.context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (holderWQuality.holder instanceof ImageView) {
                                        // addToStack false leaves the existing registration
                                        // untouched. This matters because runOnUiThread runs the
                                        // task at once when already on the UI thread, which is
                                        // inside the loop over this map. setNewlyDownloaded true
                                        // skips holders that now show another employee.
                                        setEmpPhotoToHolder(holderWQuality.context, EmpID, holderWQuality.holder, holderWQuality.size, false, true, holderWQuality.addOnClick);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The last Activity that registered a photo holder.
     */
    public static Activity activity;
    /**
     * Maps an employee ID to the holders that should be repainted when that employee's photo is
     * saved.
     */
    public static HashMap<String, HashMap<Object, HolderWQuality>> holderWQualityList;
    /**
     * Maps a holder's hashCode to the employee it last requested. Views use the identity hash
     * code.
     */
    public static HashMap<Integer, String> hashCodeToEmpID;

    public static Bitmap getBitmap(String base64) {
        Bitmap decodedByte = null;
        try {
            // Base64.decode throws on malformed input, which gives null. BitmapFactory returns
            // null for bytes that are not an image.
            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch (Exception e) {
            return null;
        }
        return decodedByte;
    }

//    PDF helper funcitons

    public static String getPDFPath(Context context, Uri uri) {
        // Works only for Downloads-provider document URIs whose document ID is a plain number,
        // since Long.valueOf throws on anything else. The ID is appended to the public downloads
        // content URI, and the DATA column of the first row is returned. A null cursor or an empty
        // result throws.
        String wholeID = DocumentsContract.getDocumentId(uri);

        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(wholeID));

        String column = MediaStore.Files.FileColumns.DATA;
        String[] projection = {column};

        Cursor cursor = context.getContentResolver().
                query(contentUri, projection, null, null, null);

        String path = "";

        int columnIndex = cursor.getColumnIndexOrThrow(column);
        cursor.moveToFirst();

        path = cursor.getString(columnIndex);
        cursor.close();

        return path;
    }


    /**
     * Falls back to uri.getPath() when the resolver gives no cursor or an empty DATA value.
     */
    public static String getPath(Context context, Uri uri) {
        String[] projection = {
                MediaStore.Files.FileColumns.DATA
        };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String path = "";
        if (cursor == null) {
            path = uri.getPath();
        } else {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndexOrThrow(projection[0]);
            path = cursor.getString(column_index);
            cursor.close();
        }

        return ((path == null || path.isEmpty()) ? (uri.getPath()) : path);
    }

    public static void copyUriToDestination(Context context, Uri uri, File outputFile) throws IOException {
        // Copies in 1 KB chunks until read reports no more bytes. Both streams close even on
        // failure, and an IOException propagates to the caller.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(outputFile)) {
            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) > 0) {
                out.write(bytes, 0, read);
            }

        }
    }


    public static String getNameFromURI(Context context, Uri uri) {
        // Returns the DISPLAY_NAME of the first row. A null cursor, an empty result or a missing
        // column throws.
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        String name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        c.close();
        return name;
    }


    //Get Byte Array Output from pdf path
    public static byte[] getPDFByteArrayString(Context context, String pdfPath) {
        File file = new File(pdfPath);
        byte[] buffer = null;
        try {
            // Reads the whole file into memory and returns null if it cannot be read.
            buffer = FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    //Get Byte array Output from image path
    public static byte[] getByteArrayString(Context context, String path) {
        // The path string is parsed as a URI and resolved to a file path through ImagePickerV3
        // before reading.
        String realPath = ImagePickerV3.getRealPathFromURI(context, Uri.parse(path));
        File file = new File(realPath);
        byte[] buffer = null;

        try {
            buffer = FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    public static Bitmap getBitmapFromPath(Context context, String path) {
        FileInputStream fis;
        Bitmap bitmap;
        try {
            // openFileInput takes a file name inside the app's files directory and rejects names
            // containing a path separator. A full path therefore ends in the catch and yields
            // null.
            fis = context.openFileInput(path);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            HexLog.w("img", "bmp");
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            HexLog.w("img", "null");
            return null;
        }
    }


    /**
     * Describes one registered photo holder: the view, the size it asked for, whether it wants the
     * profile click, and the Activity whose UI thread repaints it and whose destruction prunes it.
     */
    public static class HolderWQuality {
        public Object holder;
        public int size;
        Activity context;
        boolean addOnClick = false;
    }

    // Drops holders whose Activity is gone, so destroyed screens are not kept or repainted.
    private static void pruneDestroyedHolders() {
        for (HashMap<Object, HolderWQuality> holders : holderWQualityList.values()) {
            Iterator<HolderWQuality> it = holders.values().iterator();
            while (it.hasNext()) {
                Activity owner = it.next().context;
                if (owner == null || owner.isDestroyed()) {
                    it.remove();
                }
            }
        }
    }


    /**
     * Gson serialises this class by field name. Renaming empInfoHashMapMap would make stored
     * "EmpInfo" JSON load as an empty map, because the constructor's map would stay empty.
     */
    public static class EmpHashMap {
        HashMap<String, EmpInfo> empInfoHashMapMap;

        public EmpHashMap() {
            empInfoHashMapMap = new HashMap<String, EmpInfo>();
        }

        public void addEmpInfo(EmpInfo empInfo) {
            empInfoHashMapMap.put(empInfo.EmpID, empInfo);
        }

        public EmpInfo getEmpInfo(String EmpID) {
            return empInfoHashMapMap.get(EmpID);
        }

        public HashMap<String, EmpInfo> getHashMap() {
            return empInfoHashMapMap;
        }
    }

    /**
     * Process-wide cache filled by getEmpInfos. null means the next access reloads from
     * preferences, which clearData relies on.
     */
    public static EmpHashMap locEmpHashmap = null;

    /**
     * Replaces the entry for this employee ID, writes the whole map as JSON and keeps it as the
     * cache.
     */
    public static synchronized void setEmpInfo(Context context, EmpInfo empInfo) {
        final EmpHashMap loc_hashmap = getEmpInfos(context);
        loc_hashmap.getHashMap().put(empInfo.getEmpID(), empInfo);
        HexSharedPreferences.saveString(context, "EmpInfo", new Gson().toJson(loc_hashmap), locationString);
        locEmpHashmap = loc_hashmap;
    }

    public static EmpInfo getEmpInfo(Context context, String EmpID) {
        final EmpHashMap loc_hashmap = getEmpInfos(context);
        // Returns null for an employee that was never added.
        return loc_hashmap.getHashMap().get(EmpID);
    }

    public static LinkedHashMap<String, ColumnWiseResultHashMap> getEmpDetails(Context context, String EmpID) {
        final EmpInfo loc_empInfo = getEmpInfo(context, EmpID);
        if (loc_empInfo != null) {
            return loc_empInfo.getEmpDetails();
        }
        return null;
    }

    public static void setEmpDetails(Context context, String EmpID, LinkedHashMap<String, ColumnWiseResultHashMap> empDetails) {
        // addEmpID runs first so that the entry exists. It adds entries only for numeric IDs, so
        // any other ID leaves loc_empInfo null and throws.
        addEmpID(context, EmpID);
        final EmpInfo loc_empInfo = getEmpInfo(context, EmpID);
        loc_empInfo.setEmpDetails(empDetails);
        setEmpInfo(context, loc_empInfo);
    }

    /**
     * Stored inside EmpHashMap by Gson, so field names are the JSON keys. RevNo is "-1" for a
     * placeholder and otherwise serves as the Glide cache signature of the photo.
     */
    public static class EmpInfo {
        String EmpID;
        String RevNo;
        String EmpPhoto;
        public String PhotoUriPath;
        LinkedHashMap<String, ColumnWiseResultHashMap> EmpDetails;

        public Uri getPhotoUri() {
            // null until setEmpPhoto has written a photo file for this employee.
            if (PhotoUriPath == null)
                return null;
            return Uri.parse(PhotoUriPath);
        }

        public void setPhotoUriPath(String PhotoUriPath) {
            this.PhotoUriPath = PhotoUriPath;
        }

        public LinkedHashMap<String, ColumnWiseResultHashMap> getEmpDetails() {
            return EmpDetails;
        }

        public void setEmpDetails(LinkedHashMap<String, ColumnWiseResultHashMap> empDetails) {
            EmpDetails = empDetails;
        }

        public String getEmpID() {
            return EmpID;
        }


        public void setEmpID(String EmpID) {
            this.EmpID = EmpID;
        }

        public String getRevNo() {
            return RevNo;
        }

        public void setRevNo(String revNo) {
            RevNo = revNo;
        }

        public String getEmpPhoto() {
            return EmpPhoto;
        }

        public void setEmpPhoto(String EmpPhoto) {
            this.EmpPhoto = EmpPhoto;
        }
    }

    /**
     * Loads once per process. Later calls return the cached map without rereading preferences, so
     * changes must go through setEmpInfo or addEmpID to be seen. Malformed JSON or an empty store
     * falls back to a new empty map, which is cached as well.
     */
    public static EmpHashMap getEmpInfos(Context context) {
        if (locEmpHashmap != null) return locEmpHashmap;
        Gson gson = new Gson();
        String locationString = UserInformation.locationString;
        String json = HexSharedPreferences.getString(context, "EmpInfo", "", locationString);
        EmpHashMap obj = null;
        try {
            obj = gson.fromJson(json, EmpHashMap.class);
        } catch (Exception e) {

        }
        if (obj != null) {
            locEmpHashmap = obj;
            return locEmpHashmap;
        }
        locEmpHashmap = new EmpHashMap();
        return locEmpHashmap;
    }



    /*
    Tickets Section
     */

    public class Ticket {
        /**
         * Ticket is an inner, non-static class, so creating one needs a UserInformation instance;
         * that is why the ticket helpers below are instance methods.
         */
        String ticketID;
        String allotedToID;
        String CheckedByID;
        int lastMsgID = 0;

        public Ticket(String TicketID) {
            this.ticketID = TicketID;
        }

        public String getTicketID() {
            return ticketID;
        }

        public void setTicketID(String ticketID) {
            this.ticketID = ticketID;
        }
    }

    public static class TicketHashMap {
        /**
         * Keyed by ticketID and stored as JSON under "Tickets".
         */
        HashMap<String, Ticket> ticketHashMap;

        public TicketHashMap() {
            ticketHashMap = new HashMap<>();
        }

        public void addTicket(Ticket ticket) {
            ticketHashMap.put(ticket.ticketID, ticket);
        }

        public Ticket getTicket(String TicketID) {
            return ticketHashMap.get(TicketID);
        }

        public HashMap<String, Ticket> getHashMap() {
            return ticketHashMap;
        }
    }

    /**
     * Reads fresh from preferences on every call, with no cache. An empty store gives a new empty
     * map.
     */
    public TicketHashMap getTicketData(Context context) {
        TicketHashMap ticketHashMap = new Gson()
                .fromJson(HexSharedPreferences
                                .getString(context, "Tickets", "", locationString),
                        TicketHashMap.class);
        if (ticketHashMap != null) {
            return ticketHashMap;
        }
        return new TicketHashMap();
    }

    /**
     * Replaces any stored ticket with the same ID by a new one whose other fields are unset.
     */
    public Ticket addTicket(Context context, String TicketID) {
        TicketHashMap ticketHashMap = getTicketData(context);
        Ticket ticket = new Ticket(TicketID);
        ticketHashMap.addTicket(ticket);
        HexSharedPreferences.saveString(context, "Tickets", new Gson().toJson(ticketHashMap), locationString);
        return ticket;
    }

    public Ticket getTicket(Context context, String TicketID) {
        TicketHashMap ticketHashMap = getTicketData(context);
        if (ticketHashMap.getTicket(TicketID) != null) {
            return ticketHashMap.getTicket(TicketID);
        }
        // An unknown ID creates and persists a new ticket, so this never returns null.
        return addTicket(context, TicketID);
    }

    public static void loadCategoryImage(Context context, String CategoryName, Object Holder) {
        Categories.setCategoryImgToHolderFromName(context.getApplicationContext(), CategoryName, (ImageView) Holder);
    }

    public static int getImage(Context context, String ImageName) {
        // Looks up a drawable by resource name at run time; an unknown name gives 0.
        return context.getResources().getIdentifier(ImageName, "drawable", context.getPackageName());
    }


/*
Activity Local Hashmap
 */


    public static class ActivityHashMap {

        public ActivityHashMap() {

        }

        public HashMap<String, UserActivity> getActivityHashMap() {
            return activityHashMap;
        }

        public void setActivityHashMap(HashMap<String, UserActivity> activityHashMap) {
            this.activityHashMap = activityHashMap;
        }

        /**
         * Gson stores this map under the field name activityHashMap, so renaming the field would
         * drop saved activities on load.
         */
        HashMap<String, UserActivity> activityHashMap = new HashMap<>();


        public UserActivity getActivity(String ActivityID) {
            return activityHashMap.get(ActivityID);
        }
    }


    public static class UserActivity {
        /**
         * One activity's ID and details, stored by Gson inside ActivityHashMap.
         */
        String ActivityID;
        ColumnWiseResultHashMap activityDetails;

        public UserActivity() {

        }

        public String getActivityID() {
            return ActivityID;
        }

        public void setActivityID(String activityID) {
            ActivityID = activityID;
        }

        public ColumnWiseResultHashMap getActivityDetails() {
            return activityDetails;
        }

        public void setActivityDetails(ColumnWiseResultHashMap activityDetails) {
            this.activityDetails = activityDetails;
        }
    }

    /**
     * Cache behind getActivityHashMap; null forces a reload from preferences.
     */
    static ActivityHashMap loc_activityHashMap;

    public static void setActivityDetails(Context context, String ActivityID, ColumnWiseResultHashMap activityDetails) {
        // Updates the existing entry in place or adds a new one, then keeps the map as the cache
        // and writes it as JSON.
        ActivityHashMap loc_activityHashMap = getActivityHashMap(context);
        if (loc_activityHashMap.getActivity(ActivityID) != null) {
            loc_activityHashMap.getActivity(ActivityID).setActivityDetails(activityDetails);
        } else {
            UserActivity activity = new UserActivity();
            activity.setActivityDetails(activityDetails);
            activity.setActivityID(ActivityID);
            loc_activityHashMap.getActivityHashMap().put(ActivityID, activity);
        }
        UserInformation.loc_activityHashMap = loc_activityHashMap;
        HexSharedPreferences.saveString(context, "Activities", new Gson().toJson(loc_activityHashMap), locationString);
    }

    public static ColumnWiseResultHashMap getUserActivityDetails(Context context, String ActivityID) {
        HexLog.d("getActivityDetails", ActivityID);
        // Throws NullPointerException for an ActivityID that was never stored, because get returns
        // null.
        return getActivityHashMap(context).getActivityHashMap().get(ActivityID).getActivityDetails();
    }

    public static ActivityHashMap getActivityHashMap(Context context) {
        // A cached map is returned without reading preferences. An empty store gives a new empty
        // map, which is cached.
        if (loc_activityHashMap != null) return loc_activityHashMap;
        ActivityHashMap activityHashMap = new Gson()
                .fromJson(HexSharedPreferences
                                .getString(context, "Activities", "", locationString),
                        ActivityHashMap.class);
        if (activityHashMap != null) {
            loc_activityHashMap = activityHashMap;
            return activityHashMap;
        }
        loc_activityHashMap = new ActivityHashMap();
        return loc_activityHashMap;
    }


/*
Reminder Section
*/

    public static class Reminder {
        /**
         * reminderID doubles as the PendingIntent request code and is parsed with
         * Integer.parseInt, so it must be a decimal number within int range.
         */
        String reminderID;
        String activityID;
        Date date;
        boolean repeat;
        Date repeat_date;
        boolean enabled;
        ColumnWiseResultHashMap data;

        public ColumnWiseResultHashMap getData() {
            return data;
        }

        public void setData(ColumnWiseResultHashMap data) {
            this.data = data;
        }

        /**
         * These flags are only stored and read back here; Gson persists them with the reminder.
         */
        boolean activtityOpened = false;
        boolean checkinOverride = false;

        public boolean isActivtityOpened() {
            return activtityOpened;
        }

        public void setActivtityOpened(boolean activtityOpened) {
            this.activtityOpened = activtityOpened;
        }

        public boolean isCheckinOverride() {
            return checkinOverride;
        }

        public void setCheckinOverride(boolean checkinOverride) {
            this.checkinOverride = checkinOverride;
        }


        public Date getRepeat_date() {
            // Falls back to date when no separate repeat date has been set.
            return repeat_date != null ? repeat_date : date;
        }

        public void setRepeat_date(Date repeat_date) {
            this.repeat_date = repeat_date;
        }

        public void setOverrideReminderID(String overrideReminderID) {
            // Sets the ID directly instead of deriving it from an activity ID.
            this.reminderID = overrideReminderID;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isRepeat() {
            return repeat;
        }

        public void setRepeat(boolean repeat) {
            this.repeat = repeat;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public String getReminderID() {
            return reminderID;
        }

        public String getActivityID() {
            return activityID;
        }

        public void setReminderFromActivityID(Context context, String activityID, String ActionClass) {
            this.activityID = activityID;
            reminderID = getReminderIDFromActivityID(context, activityID, ActionClass);
        }

        public void setActivityID(String activityID) {
            this.activityID = activityID;
        }

        /**
         * Appends one digit by action class. For activity "42", meeting gives "421", ticket "422",
         * activity "423", shift update "424" and anything else "425". A long enough activity ID
         * gives a value beyond int range, which makes Integer.parseInt throw when the reminder is
         * scheduled.
         */
        public static String getReminderIDFromActivityID(Context context, String activityID, String ActionClass) {
            return ActionClass.equalsIgnoreCase(context.getResources().getString(R.string.meeting)) ?
                    (activityID + "1") :
                    ActionClass.equalsIgnoreCase(context.getResources().getString(R.string.ticket)) ?
                            (activityID + "2") :
                            ActionClass.equalsIgnoreCase(context.getResources().getString(R.string.activity)) ?
                                    (activityID + "3") :
                                    ActionClass.equalsIgnoreCase(context.getResources().getString(R.string.shiftupdate)) ?
                                            (activityID + "4") :
                                            (activityID + "5");

        }

    }

    public static class ReminderHashMap implements Cloneable {
        /**
         * getReminderHashMap compares stored data with this stamp. Stored JSON without exactly
         * this string is discarded, so changing it drops every saved reminder on the next read.
         */
        public String version = "2007.22.01";
        HashMap<String, Reminder> reminderHashMap;

        public ReminderHashMap() {
            reminderHashMap = new HashMap<>();
        }

        public HashMap<String, Reminder> getReminderHashMap() {
            return reminderHashMap;
        }

        public void setReminderHashMap(HashMap<String, Reminder> reminderHashMap) {
            this.reminderHashMap = reminderHashMap;
        }

        public Reminder getReminder(String reminderID) {
            return reminderHashMap.get(reminderID);
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }


    /**
     * Re-registers every enabled stored reminder on a background thread. It first resets the
     * current reminder ID to "-1".
     */
    public static void setAllReminders(final Context context) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ReminderHashMap reminderHashMap = getReminderHashMap(context);
                setCurrentReminderID(context, "-1");
                for (Reminder reminder : reminderHashMap.getReminderHashMap().values()) {
                    if (reminder.isEnabled()) {
                        Intent intent = new Intent(context, ReminderReciever.class);
                        intent.putExtra("ReminderID", reminder.getReminderID());
                        intent.putExtra("Date", reminder.getDate().getTime());
                        // Built with the same receiver and request code as in setReminder, so
                        // cancel removes any alarm already set for this reminder before it is
                        // registered again.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(reminder.getReminderID()), intent,
                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(pendingIntent);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Without the exact alarm permission the reminder is left unscheduled
                            if (canScheduleExactAlarms(context)) {
                                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingIntent);
                            }
                        } else {
                            // Before Marshmallow a plain RTC_WAKEUP alarm is used. A time already
                            // past makes AlarmManager fire at once.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingIntent);
                        }
                    }
                }
            }
        });
        thread.start();
    }

    public static boolean canScheduleExactAlarms(Context context) {
        try {
            // Before Android S exact alarms need no special permission, so this returns true
            // there. Any exception returns false.
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return alarmManager.canScheduleExactAlarms();
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static ReminderHashMap getReminderHashMap(Context context) {
        Gson gson = new Gson();
        // Reads fresh on each call, with no cache. An empty or malformed store makes JSONObject
        // throw, which leaves obj null and gives an empty map.
        String json = HexSharedPreferences.getString(context, "Reminders", "", locationString);
        ReminderHashMap obj = null;
        boolean hasVersion = false;
        try {
            hasVersion = (new JSONObject(json)).has("version");
            obj = gson.fromJson(json, ReminderHashMap.class);
        } catch (Exception e) {

        }

        if (obj != null) {
            // Data saved under another version, or without a "version" field, is replaced by an
            // empty map rather than converted.
            if (obj == null || !hasVersion || obj.version == null || !obj.version.equalsIgnoreCase((new ReminderHashMap()).version)) {
                return new ReminderHashMap();
            } else {
                return obj;
            }
        }
        return new ReminderHashMap();
    }

    public static boolean setReminder(Context context, Reminder reminder, boolean showtoast) {
        // Schedules a one-off reminder: repeat is false, so a time in the past is rejected.
        return setReminder(context.getApplicationContext(), reminder, showtoast, false);
    }

    /**
     * Stores the reminder and schedules its broadcast. It returns false only for a non-repeating
     * reminder whose time has passed; a disabled reminder is stored without an alarm and still
     * returns true.
     */
    public static boolean setReminder(Context context, Reminder reminder, boolean showtoast, boolean repeat) {
        Context ncontext = context.getApplicationContext();
        ReminderHashMap reminderHashMap = getReminderHashMap(ncontext);
        // An existing reminder with this ID has its alarm cancelled and its entry removed first,
        // so the new reminder replaces it even when it ends up disabled or rejected.
        if (reminderHashMap.getReminderHashMap().get(reminder.getReminderID()) != null) {
            AlarmManager alarmManager = (AlarmManager) ncontext.getSystemService(Context.ALARM_SERVICE);
            try {
                Intent intent = new Intent(ncontext, ReminderReciever.class);
                intent.putExtra("ReminderID", reminder.getReminderID());
                intent.putExtra("Date", reminderHashMap.getReminderHashMap().get(reminder.getReminderID()).getDate().getTime());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ncontext, Integer.parseInt(reminder.getReminderID()), intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                alarmManager.cancel(pendingIntent);
                reminderHashMap.getReminderHashMap().remove(reminder.getReminderID());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!reminder.isEnabled()) {
            reminderHashMap.getReminderHashMap().put(reminder.getReminderID(), reminder);
            UserInformation.setReminderHashMap(ncontext, reminderHashMap);
            return true;
        }
        // Splits the remaining time into parts. For 1 day, 2 h, 30 min and 10 s, diffDays is 1,
        // diffHours 2, diffMinutes 30 and diffSeconds 10.
        long duration = reminder.getDate().getTime() - System.currentTimeMillis();
        long diffSeconds = duration / 1000;
        long diffMinutes = diffSeconds / 60;
        long diffHours = diffMinutes / 60;
        long diffDays = diffHours / 24;
        diffSeconds = diffSeconds % 60;
        diffHours = diffHours % 24;
        diffMinutes = diffMinutes % 60;
        // A past time fails only when repeat is false; a repeating reminder continues and fires at
        // once below.
        if (duration < 0 && !repeat) {
            // The old entry's alarm was cancelled above, so its removal is stored too.
            UserInformation.setReminderHashMap(ncontext, reminderHashMap);
            return false;
        }
        // Leftover seconds round the minutes up, but not at 59, so no hour carry is needed. The
        // example above becomes 31 minutes, while 2 h 59 min 30 s stays at 59 minutes.
        if (diffSeconds > 0 && diffMinutes != 59) {
            diffMinutes += 1;
        }
        String finaltime = "";
        // Zero parts are left out, and each part brings its own leading space, so 0 days, 1 hour
        // and 1 minute reads " 1 Hour 1 Minute" after "for".
        if (diffDays > 0) {
            finaltime += " " + String.valueOf(diffDays) + " Day";
            if (diffDays > 1) {
                finaltime += "s";
            }
        }
        if (diffHours > 0) {
            finaltime += (" " + String.valueOf(diffHours) + " Hour");
            if (diffHours > 1) {
                finaltime += "s";
            }
        }
        if (diffMinutes > 0) {
            finaltime += (" " + String.valueOf(diffMinutes) + " Minute");
            if (diffMinutes > 1) {
                finaltime += "s";
            }
        }
        if (showtoast)
            Toast.makeText(ncontext, "Reminder set for" + finaltime + " from now", Toast.LENGTH_SHORT).show();

        // Saved before scheduling, so ReminderReciever can find the reminder by ID when the
        // broadcast arrives.
        reminderHashMap.getReminderHashMap().put(reminder.getReminderID(), reminder);
        UserInformation.setReminderHashMap(ncontext, reminderHashMap);
        Intent intent = new Intent(ncontext, ReminderReciever.class);
        intent.putExtra("ReminderID", reminder.getReminderID());
        intent.putExtra("Date", reminder.getDate().getTime());
        // A time already past, which only a repeating reminder reaches here, is delivered at once
        // as a direct broadcast instead of an alarm.
        if (reminder.getDate().getTime() < System.currentTimeMillis()) {
            ncontext.sendBroadcast(intent);
            return true;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ncontext, Integer.parseInt(reminder.getReminderID()), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager) ncontext.getSystemService(Context.ALARM_SERVICE);
        // Unlike setAllReminders, a missing exact-alarm permission here falls back to an inexact
        // alarm that may still fire in idle mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (canScheduleExactAlarms(ncontext)) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingIntent);
            }
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingIntent);
        }
        return true;
    }

    public static String getJsonFromObject(Object obj) {
        if (obj == null) {
            // null is serialised as "-1", the same marker the getters here use for "not set".
            return "-1";
        }
        return new Gson().toJson(obj);
    }

    public static void setReminderHashMap(Context context, ReminderHashMap reminderHashMap) {
        String json = new Gson().toJson(reminderHashMap);
        // The full reminder JSON is attached to Crashlytics reports as the custom key "Reminders"
        // before it is saved.
        FirebaseCrashlytics.getInstance().setCustomKey("Reminders", json);
        HexSharedPreferences.saveString(context, "Reminders", json, locationString);
    }

    public static Reminder getReminder(Context context, String reminderID) {
        HexLog.w("getreminder", reminderID);
        ReminderHashMap reminderHashMap = getReminderHashMap(context.getApplicationContext());
        return reminderHashMap.getReminder(reminderID);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        return width;
    }


    public static boolean getCheckMockLocation(Context context) {
        return HexSharedPreferences.getBoolean(context, "CheckMockLocation", true, locationString);
    }


    public static void setCheckMockLocation(Context context, boolean enabled) {
        HexSharedPreferences.saveBoolean(context, "CheckMockLocation", enabled, locationString);
    }


    public static boolean getLiveTrackingEnabled(Context context) {
        return HexSharedPreferences.getBoolean(context, "LiveTrackingEnabled", false, locationString);
    }


    public static void setLiveTrackingEnabled(Context context, boolean enabled) {
        HexSharedPreferences.saveBoolean(context, "LiveTrackingEnabled", enabled, locationString);
    }


    public static String getLastLoggedLocation(Context context) {
        return HexSharedPreferences.getString(context, "LastLoggedLocation", "-1", locationString);
    }

    public static void setLastLoggedLocation(Context context, String lastLoggedLocation) {
        HexSharedPreferences.saveString(context, "LastLoggedLocation", lastLoggedLocation, locationString);
    }


    public static Long getLastLoggedLocationMillis(Context context) {
        return HexSharedPreferences.getLong(context, "LastLoggedLocationMillis", -1, locationString);
    }

    public static void setLastLoggedLocationMillis(Context context, Long lastLoggedLocationMillis) {
        HexSharedPreferences.saveLong(context, "LastLoggedLocationMillis", lastLoggedLocationMillis, locationString);
    }


    public static void setLiveTrackingInterval(Context context, int LiveTrackingInterval) {
        HexSharedPreferences.saveInt(context, "LiveTrackingInterval", LiveTrackingInterval, locationString);
    }

    public static int getLiveTrackingInterval(Context context) {
        return HexSharedPreferences.getInt(context, "LiveTrackingInterval", 5, locationString);
    }


    public static boolean getIsLiveTrackerAlarmRunning(Context context) {
        return HexSharedPreferences.getBoolean(context, "IsLiveTrackerAlarmRunning", false, locationString);
    }


    public static void setIsLiveTrackerAlarmRunning(Context context, boolean IsLiveTrackerAlarmRunning) {
        HexSharedPreferences.saveBoolean(context, "IsLiveTrackerAlarmRunning", IsLiveTrackerAlarmRunning, locationString);
    }

    /**
     * OrgGPSCoordinates holds ";"-separated entries of "lat,lng,range,locationID". Returns 0 when
     * any entry's range contains the coordinates; otherwise it returns the smallest distance to an
     * entry.
     */
    public static double getMinDistanceFromOrg(Context context, String Coordinates) {
        double MinimumDistance = Double.MAX_VALUE;
        try {
            String OrgGPSCoordinates = getOrgGPSCoordinates(context);
            String[] OrgCoordinatesList = OrgGPSCoordinates.split(";");
            for (int j = 0; j < OrgCoordinatesList.length; j++) {
                String Coords = OrgCoordinatesList[j];
                String[] splittedCoordinates = Coords.split(",");
                // The range is divided by 1000 before it is compared with the result of
                // calculateDistance; for example, a range of 100 becomes 0.1.
                String range = splittedCoordinates[2];
                double distance = LocationService.calculateDistance(LocationService.getLatLang(Coordinates),
                        LocationService.getLatLang(splittedCoordinates[0], splittedCoordinates[1]));
                if (distance < (Double.parseDouble(range) / 1000)) {
                    MinimumDistance = 0; // If its inside 1 location, then we are okay!
                } else {
                    if (MinimumDistance > distance) {
                        MinimumDistance = distance;
                    }
                }
            }
        } catch (Exception e) {

        }
        // A malformed list, such as the "-1" default with no commas, throws inside the loop. The
        // value found so far is then returned, or Double.MAX_VALUE if none.
        return MinimumDistance;

    }

    public static boolean checkLocationOutsideOrg(Context context, HrLocation HrLocation) {
        return checkLocationOutsideOrg(context, HrLocation.getCoordinates());
    }

    /**
     * Returns false as soon as one organisation entry's range contains the coordinates. No
     * entries, the "-1" default or malformed data all count as outside.
     */
    public static boolean checkLocationOutsideOrg(Context context, String Coordinates) {
        try {
            String OrgGPSCoordinates = getOrgGPSCoordinates(context);
            String[] OrgCoordinatesList = OrgGPSCoordinates.split(";");
            for (int j = 0; j < OrgCoordinatesList.length; j++) {
                String Coords = OrgCoordinatesList[j];
                String[] splittedCoordinates = Coords.split(",");
                String range = splittedCoordinates[2];
                double distance = LocationService.calculateDistance(LocationService.getLatLang(Coordinates),
                        LocationService.getLatLang(splittedCoordinates[0], splittedCoordinates[1]));
                if (distance < (Double.parseDouble(range) / 1000)) {
                    return false;
                }
            }
        } catch (Exception e) {

        }
        return true;

    }

    /**
     * Returns the fourth field, the location ID, of the first entry whose range contains the
     * coordinates. Entries are tried in stored order, so overlapping ranges resolve to the earlier
     * one. "-1" input, no match or malformed data all give "-1".
     */
    public static String getLocationIDFromCoordinates(Context context, String Coordinates) {
        try {
            if (Coordinates.equalsIgnoreCase("-1")) {
                return "-1";
            }
            String OrgGPSCoordinates = getOrgGPSCoordinates(context);
            String[] OrgCoordinatesList = OrgGPSCoordinates.split(";");
            for (int j = 0; j < OrgCoordinatesList.length; j++) {
                String Coords = OrgCoordinatesList[j];
                String[] splittedCoordinates = Coords.split(",");
                String range = splittedCoordinates[2];
                double distance = LocationService.calculateDistance(LocationService.getLatLang(Coordinates),
                        LocationService.getLatLang(splittedCoordinates[0], splittedCoordinates[1]));
                if (distance < (Double.parseDouble(range) / 1000)) {
                    return splittedCoordinates[3];
                }
            }
        } catch (Exception e) {

        }
        return "-1";

    }


    public static void setLastLocationFetchTime(Context context, long timestamp) {
        HexSharedPreferences.saveLong(context, "LastLocationFetchTime", timestamp, locationString);
    }

    public static long getLastLocationFetchTime(Context context) {
        // Defaults to 0, not -1 like the other timestamps in this class.
        return HexSharedPreferences.getLong(context, "LastLocationFetchTime", 0, locationString);
    }


    //  Selfie feature section
    public static ColumnWiseResultHashMap loc_selfieData = null;

    public static void setSelfieData(Context context, ColumnWiseResultHashMap selfieData) {
        // Updates the cache and the store together. Saving null writes Gson's "null" text, which
        // reads back as null.
        UserInformation.loc_selfieData = selfieData;
        HexSharedPreferences.saveString(context, "setSelfieData", new Gson().toJson(selfieData), locationString);
    }

    public static ColumnWiseResultHashMap getSelfieData(Context context) {
        // When nothing is stored, Gson returns null for the empty default. That null is not a
        // usable cache value, so each call reads preferences again until data is saved.
        if (loc_selfieData != null) return loc_selfieData;
        loc_selfieData = new Gson()
                .fromJson(HexSharedPreferences
                                .getString(context, "setSelfieData", "",
                                        locationString),
                        ColumnWiseResultHashMap.class);
        return loc_selfieData;
    }


}
