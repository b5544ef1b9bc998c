/*
 * Keeps the app's per-user state in one static class and adds a set of general helpers. Most
 * getters and setters pair a fixed key with HexSharedPreferences in the store named by
 * locationString, and "-1" or another literal is the default for an unset key. Employee records,
 * activities and selfie data are saved as Gson JSON in that store, each with a lazily loaded
 * static cache; clearData wipes the stores and nulls those caches so the next read reloads them.
 * Employee photos flow from setEmpPhoto, which writes the image file, changes the revision number
 * and asks every view registered through setEmpPhotoToHolder for that employee to reload through
 * Glide. Reminders are saved as a versioned JSON map and armed as AlarmManager broadcasts to
 * ReminderReciever, keyed by their numeric reminder ID. The remaining helpers format dates and
 * durations, read content URIs and files, and check notification, battery and location settings.
 */
package com.valtavel.hr;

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
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;

import custom_widgets.CustomAlertDialog;
import custom_widgets.ImagePickerV3;

import helper_classes.HexLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import location_classes.HrLocation;
import location_classes.LocationService;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import alrolia.FetcherServiceV2;

import reminder.ReminderReciever;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

import drabetia.UserInfo_Main_v3;

public class UserInformation_new {
    /**
     * Name of the HexSharedPreferences store that holds nearly every value in this class,
     * including the employee, activity, reminder, ticket and selfie JSON; clearData clears it both
     * as a platform SharedPreferences file of that name and through HexSharedPreferences.
     */
    public static String locationString = "UserDetails";
    /**
     * Second store name that clearData wipes; the reminders themselves are written under the
     * "Reminders" key of the locationString store.
     */
    public static String reminderLocation = "Reminders";
    public static String stringLocation = "StringValues";
    /**
     * In-memory copy of the server time gap; 0 means not yet loaded, which getServerTimeGap and
     * clearData both rely on.
     */
    private static long timeGap;
    public static int ReviewInterval = 10;
    /**
     * Default returned by getNextReviewCount before any count has been saved.
     */
    public static int initialReviewInterval = 4;
    /**
     * Last Activity handed to setEmpPhotoToHolder while it registers a holder for photo refreshes.
     */
    public static Activity activity;
    /**
     * Maps a holder's hashCode to the employee ID most recently requested for it, so a recycled
     * view can be told apart from one still showing the same employee; setEmpPhotoToHolder creates
     * it on first use.
     */
    public static HashMap<Integer, String> hashCodeToEmpID;
    /**
     * Employee ID to (holder to HolderWQuality) registry of the views that setEmpPhoto reloads
     * after a new photo arrives; records whose Activity is gone are pruned on each new
     * registration.
     */
    public static HashMap<String, HashMap<Object, HolderWQuality>> holderWQualityList;

    /**
     * Counter behind getUniqueID; each call pre-increments it, so the first ID handed out,
     * REQUEST_ENABLE_REMINDER, is 1212 and later calls give 1213, 1214 and so on.
     */
    static int uniqueID = 1211;
    // declared after uniqueID so the counter is initialised first
    public static int REQUEST_ENABLE_REMINDER = getUniqueID();

    /**
     * Builds a one-line summary such as "Device=brand:model, Api=33" from the Build constants.
     */
    public static String getDeviceInfo() {
        String deviceInfo = "Device=" + Build.BRAND + ":" + Build.MODEL +
                ", Api=" + Build.VERSION.SDK_INT;
        return deviceInfo;
    }

    public static String getAppVersion(Context context) {
        // Reads the version label from the R.string.Version resource, so it shows whatever that
        // resource holds rather than the installed package version.
        return context.getResources().getString(R.string.Version);
    }

    /**
     * Case-insensitive containment in either direction, so "Ann" and "ANNA" match whichever is
     * passed first; both arguments must be non-null because toLowerCase is called on each.
     */
    public static boolean checkContains(String s1, String s2) {
        return s1.toLowerCase().contains(s2.toLowerCase()) ||
                s2.toLowerCase().contains(s1.toLowerCase());
    }

    /**
     * Uses the application context so the Vibrator service is not tied to a short-lived Activity;
     * from API 26 the duration goes through a one-shot VibrationEffect at default strength, and
     * older releases use the plain duration call.
     */
    public static void vibrate(Context context, int milis) {
        Vibrator v = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(milis, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(milis);
        }
    }

    /**
     * Same as the two-argument form but with an explicit strength; the amplitude only takes effect
     * from API 26, and older releases vibrate for the duration at their fixed strength.
     */
    public static void vibrate(Context context, int milis, int amplitude) {
        Vibrator v = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(milis, amplitude));
        } else {
            v.vibrate(milis);
        }
    }

    /**
     * Opens this app's system details page, where permissions can be granted by hand; the result
     * comes back to the caller's onActivityResult under the given request code.
     */
    public static void openAppSettings(Activity activity, int requestcode) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(i,
                requestcode);
    }

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" pattern in the default time zone; on any parse failure it
     * logs and returns the current time, so callers cannot tell a bad string from now. A new
     * formatter is built for each call because SimpleDateFormat keeps mutable state and is not
     * thread-safe.
     */
    public static Date getDateFromDateTime(String dateTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateTime);
        } catch (Exception e) {
            e.printStackTrace();
            date = new Date(System.currentTimeMillis());
        }
        return date;
    }

    /**
     * Stores the passed flag as it is under "StoragePermission"; the matching getter negates it.
     */
    public static void setStoragePermissionResult(Context context, boolean denied) {
        HexSharedPreferences.saveBoolean(context, "StoragePermission", denied, locationString);
    }

    /**
     * Returns the negation of the stored flag, which reads as true when unset: the result is false
     * before anything is saved and after true is saved, and true only after false has been saved.
     * The audio and camera pairs below follow the same rule.
     */
    public static boolean getStoragePermissionDeniedOnce(Context context) {
        return !HexSharedPreferences.getBoolean(context, "StoragePermission", true, locationString);
    }

    public static void setAudioPermissionResult(Context context, boolean denied) {
        HexSharedPreferences.saveBoolean(context, "AudioPermission", denied, locationString);
    }

    public static boolean getAudioPermissionDeniedOnce(Context context) {
        return !HexSharedPreferences.getBoolean(context, "AudioPermission", true, locationString);
    }

    public static void setCameraPermissionResult(Context context, boolean denied) {
        HexSharedPreferences.saveBoolean(context, "CameraPermission", denied, locationString);
    }

    public static boolean getCamerPermissionDeniedOnce(Context context) {
        return !HexSharedPreferences.getBoolean(context, "CameraPermission",
                true, locationString);
    }

    /**
     * Parses an ID in "yyMMdd" form (two-digit year, month, day); SimpleDateFormat places the
     * two-digit year within 80 years before and 20 years after now, and a parse failure falls back
     * to the current time.
     */
    public static Date getDateFromDateID(String dateID) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd");
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateID);
        } catch (Exception e) {
            e.printStackTrace();
            date = new Date(System.currentTimeMillis());
        }
        return date;
    }

    /**
     * Inverse of getDateFromDateID; the time of day is dropped, so any two instants on the same
     * local day give the same ID.
     */
    public static String getDateIDFromDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd");
        return simpleDateFormat.format(date);
    }

    /**
     * Counts calendar-day boundaries between the two dates in the default time zone and ignores
     * the time of day; the result is positive when d2 is later and negative when d2 is earlier.
     */
    public static int getDaysBetween(final Date d1, final Date d2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(d1);
        cal2.setTime(d2);
        int daysDiff = 0;
        // Same year: the plain difference of the day-of-year numbers, so days 40 and 10 give 30.
        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            daysDiff = Math.abs(cal1.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR));
        } else {
            // cal1 holds the later year, cal2 the earlier one
            if (cal2.get(Calendar.YEAR) > cal1.get(Calendar.YEAR)) {
                Calendar temp = cal1;
                cal1 = cal2;
                cal2 = temp;
            }
            // Captured before the loop below moves cal1 back one year at a time.
            int laterDayOfYear = cal1.get(Calendar.DAY_OF_YEAR);
            // add the length of every year from the earlier year up to the later one
            while (cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR)) {
                // Stepping back first and then reading getActualMaximum counts the length of the
                // year just stepped into, so a 366-day year is counted in full.
                cal1.add(Calendar.YEAR, -1);
                daysDiff += cal1.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
            // Example: an earlier year of 365 days with the earlier date on day 364, and the later
            // date on day 2 of the next year; the loop adds 365 once, then 365 - 364 + 2 = 3 days.
            daysDiff = daysDiff - cal2.get(Calendar.DAY_OF_YEAR) + laterDayOfYear;
        }
        // The sign comes from the original arguments, not from the possibly swapped calendars, so
        // the count is negated whenever d2 precedes d1.
        if (d2.getTime() - d1.getTime() < 0 && daysDiff >= 0) {
            daysDiff = -1 * daysDiff;
        }
        return daysDiff;
    }

    public static String minsToTimeString(int mins) {
        return minsToTimeString(mins, true);
    }

    /**
     * Splits minutes since midnight into hours and minutes and zero-pads both. With am_pm true,
     * hour 0 shows as 12 and hours past 12 drop by 12: 0 gives "12:00 Am", 720 gives "12:00 PM"
     * and 810 gives "01:30 Pm". With am_pm false, 810 gives "13:30".
     */
    public static String minsToTimeString(int mins, boolean am_pm) {
        int hours = mins / 60; //since both are ints, you get an int
        int minutes = mins % 60;
        if (am_pm) {
            String am_pm_text = "Am";
            if (hours == 0) {
                hours = hours + 12;
            } else if (hours == 12) {
                am_pm_text = "PM";
            } else if (hours > 12) {
                hours = hours - 12;
                am_pm_text = "Pm";
            }
            String hoursText = String.format("%02d", hours);
            String minutesText = String.format("%02d", minutes);
            return hoursText + ":" + minutesText + " " + am_pm_text;
        } else {
            String hoursText = String.format("%02d", hours);
            String minutesText = String.format("%02d", minutes);
            return hoursText + ":" + minutesText;
        }
    }

    /**
     * Formats with the same "yyyy-MM-dd HH:mm:ss" pattern that getDateFromDateTime parses, so the
     * two round-trip to the second.
     */
    public static String getDateTimeFromDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    /**
     * Pre-increments the shared counter, so each call in a process gets a larger value than the
     * last; the count starts again from 1211 whenever the class is loaded.
     */
    public static int getUniqueID() {
        return ++uniqueID;
    }

    /**
     * Launches SuggestionDialog from the given context.
     */
    public static void openSuggestionDialog(Context context) {
        context.startActivity(new Intent(context, SuggestionDialog.class));
    }

    /**
     * Opens HelpActivity for a result with a shared-element transition from the given view under
     * the name "Helper"; the matching view in HelpActivity needs that same transition name for the
     * animation to line up.
     */
    public static void openHelper(Activity activity, View view, int requestCode) {
        activity.startActivityForResult(new Intent(activity, HelpActivity.class), requestCode,
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                        view,
                        "Helper").
                        toBundle());
    }

    /**
     * Appends the device's ANDROID_ID to the current time in milliseconds, so two tokens from one
     * device differ whenever they are made in different milliseconds.
     */
    public static String getUniqueSubmitToken(Context context) {
        return System.currentTimeMillis() + getAndroidID(context);
    }

    /**
     * Encodes the UTF-8 bytes of str as Base64 with DEFAULT flags, which wrap long output with
     * line breaks and end it with a newline; UTF-8 is always available, so the catch never changes
     * data.
     */
    public static String encodeToBase64(String str) {
        byte[] data = new byte[0]; //to encode
        try {
            data = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(data, Base64.DEFAULT);
        return base64;
    }

    /**
     * Decodes the Base64 text and reads the bytes as UTF-8; "-1" is returned only if the UTF-8
     * step throws, and malformed Base64 makes Base64.decode throw IllegalArgumentException to the
     * caller.
     */
    public static String decodeBase64(String str) {
        byte[] data = Base64.decode(str, Base64.DEFAULT);
        String text = "-1";
        try {
            text = new String(data, "UTF-8");
            return text;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Log-out reset in a fixed order: stop the fetcher service, delete the cache files, wipe both
     * preference stores, then null the in-memory caches so the next getter reloads from the now
     * empty store instead of serving old data.
     */
    public static void clearData(Context context) {
        try {
            // The fetcher is told to stop by a start request that carries the action "Stop"; any
            // failure to reach it is logged and the rest of the reset still runs.
            Intent intent = new Intent(context, FetcherServiceV2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("Stop");
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Removes only the direct children of the cache directory; File.delete fails on a
            // subdirectory that still has contents, whereas deleteCache recurses.
            File[] fileList = context.getCacheDir().listFiles();
            if (fileList != null) {
                for (File aFileList : fileList) {
                    aFileList.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences settings = context.getSharedPreferences(locationString, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        // commit writes synchronously, so both stores are empty before the caches below are reset.
        editor.commit();
        SharedPreferences settings2 = context.getSharedPreferences(reminderLocation, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = settings2.edit();
        editor2.clear();
        editor2.commit();
        HexSharedPreferences.clearData(context, locationString);
        HexSharedPreferences.clearData(context, reminderLocation);
        // Nulling these caches makes getEmpInfos, getActivityHashMap and getSelfieData reread the
        // store, and setting timeGap to 0 does the same for getServerTimeGap.
        locEmpHashmap = null;
        loc_activityHashMap = null;
        loc_selfieData = null;
        timeGap = 0;
    }

    public static void saveString(Context context, String key, String data) {
        HexSharedPreferences.saveString(context, key, data, locationString);
    }

    /**
     * Generic string getter for any key in the main store; a missing key gives "-1", the same
     * unset marker the named getters use.
     */
    public static String getString(Context context, String key) {
        return HexSharedPreferences.getString(context, key, "-1", locationString);
    }

    public static boolean getRestartApp(Context context) {
        return HexSharedPreferences.getBoolean(context, "RestartApp", false, locationString);
    }

    public static void setRestartApp(Context context, boolean restart) {
        HexSharedPreferences.saveBoolean(context, "RestartApp", restart, locationString);
    }

    /**
     * Caches the gap after the first read. Because 0 marks an unloaded cache, a saved gap of
     * exactly 0 is reread on every call; an unset key reads as -1, which then stays cached.
     */
    public static long getServerTimeGap(Context context) {
        if (timeGap != 0) {
            return timeGap;
        }
        return timeGap = HexSharedPreferences.getLong(context, "ServerTimeGap", -1, locationString);
    }

    /**
     * Updates the cache and the store together, so later reads skip the store.
     */
    public static void setServerTimeGap(Context context, long gap) {
        timeGap = gap;
        HexSharedPreferences.saveLong(context, "ServerTimeGap", gap, locationString);
    }

    public static long getLastValidationMillis(Context context) {
        return HexSharedPreferences.getLong(context, "LastValidationMillis", -1, locationString);
    }

    public static void setLastValidationMillis(Context context, long millis) {
        HexSharedPreferences.saveLong(context, "LastValidationMillis", millis, locationString);
    }

    public static boolean getShowReviewDialog(Context context) {
        return HexSharedPreferences.getBoolean(context, "ShowReviewDialog", true, locationString);
    }

    public static void setShowReviewDialog(Context context, boolean visible) {
        HexSharedPreferences.saveBoolean(context, "ShowReviewDialog", visible, locationString);
    }

    public static void setNextReviewCount(Context context, int next) {
        HexSharedPreferences.saveInt(context, "NextReviewCount", next, locationString);
    }

    /**
     * Falls back to initialReviewInterval, 4, when no count has been saved.
     */
    public static int getNextReviewCount(Context context) {
        return HexSharedPreferences.getInt(context, "NextReviewCount", initialReviewInterval, locationString);
    }

    public static boolean getIsAttendanceMachinePresent(Context context) {
        return HexSharedPreferences.getBoolean(context, "IsAttendanceMachinePresent", false, locationString);
    }

    /**
     * Defaults to true, so a QR scan on checkout is asked for until saveDataFromResult stores the
     * server's value.
     */
    public static boolean getScanQRCodeOnCheckout(Context context) {
        return HexSharedPreferences.getBoolean(context, "ScanQRCodeOnCheckout", true, locationString);
    }

    public static void setScanQRCodeOnCheckout(Context context, boolean checkoutQR) {
        HexSharedPreferences.saveBoolean(context, "ScanQRCodeOnCheckout", checkoutQR, locationString);
    }

    public static boolean getClickSelfieOnCheckout(Context context) {
        return HexSharedPreferences.getBoolean(context, "ClickSelfieOnCheckout", false, locationString);
    }

    public static void setClickSelfieOnCheckout(Context context, boolean click) {
        HexSharedPreferences.saveBoolean(context, "ClickSelfieOnCheckout", click, locationString);
    }

    public static boolean getClickSelfieOnCheckin(Context context) {
        return HexSharedPreferences.getBoolean(context, "ClickSelfieOnCheckin", false, locationString);
    }

    public static void setClickSelfieOnCheckin(Context context, boolean click) {
        HexSharedPreferences.saveBoolean(context, "ClickSelfieOnCheckin", click, locationString);
    }

    public static void setIsAttendanceMachinePresent(Context context, boolean isPresent) {
        HexSharedPreferences.saveBoolean(context, "IsAttendanceMachinePresent", isPresent, locationString);
    }

    /**
     * Defaults to true until saveDataFromResult stores the server's ShowAds value.
     */
    public static boolean getShowAds(Context context) {
        return HexSharedPreferences.getBoolean(context, "ShowAds", true, locationString);
    }

    public static void setShowAds(Context context, boolean showAds) {
        HexSharedPreferences.saveBoolean(context, "ShowAds", showAds, locationString);
    }

    /**
     * Raw site list that checkLocationOutsideOrg parses: entries separated by ";", each "lat,lng"
     * or "lat,lng,range"; "-1" when never set.
     */
    public static String getOrgGPSCoordinates(Context context) {
        return HexSharedPreferences.getString(context, "OrgGPSCoordinates", "-1", locationString);
    }

    public static void setOrgGPSCoordinates(Context context, String orgGPS) {
        HexSharedPreferences.saveString(context, "OrgGPSCoordinates", orgGPS, locationString);
    }

    public static boolean getCheckinGPSActive(Context context) {
        return HexSharedPreferences.getBoolean(context, "CheckinGPSActive", false, locationString);
    }

    public static void setCheckinGPSActive(Context context, boolean isActive) {
        HexSharedPreferences.saveBoolean(context, "CheckinGPSActive", isActive, locationString);
    }

    /**
     * Returned as text, "100" when unset; callers parse the number themselves.
     */
    public static String getCheckinGPSRange(Context context) {
        return HexSharedPreferences.getString(context, "CheckinGPSRange", "100", locationString);
    }

    public static void setCheckinGPSRange(Context context, String range) {
        HexSharedPreferences.saveString(context, "CheckinGPSRange", range, locationString);
    }

    public static String getManagerQRCode(Context context) {
        return HexSharedPreferences.getString(context, "ManagerQRCode", "-1", locationString);
    }

    public static void setManagerQRCode(Context context, String code) {
        HexSharedPreferences.saveString(context, "ManagerQRCode", code, locationString);
    }

    public static String getGmailAccountName(Context context) {
        return HexSharedPreferences.getString(context, "GmailAccountName", "-1", locationString);
    }

    /**
     * A change of the stored name, compared case-insensitively, raises the show-calendar-link flag
     * again before the new name is saved; any first name other than "-1" differs from the unset
     * default and raises it too.
     */
    public static void setGmailAccountName(Context context, String name) {
        if (!getGmailAccountName(context).equalsIgnoreCase(name)) {
            setShowLinkCalnedarTile(context, true);
        }
        HexSharedPreferences.saveString(context, "GmailAccountName", name, locationString);
    }

    public static boolean getCalendarSynced(Context context) {
        return HexSharedPreferences.getBoolean(context, "CalendarSynced", false, locationString);
    }

    public static void setCalendarSynced(Context context, boolean isActive) {
        HexSharedPreferences.saveBoolean(context, "CalendarSynced", isActive, locationString);
    }

    /**
     * Defaults to true, and the account-name setter above sets it back to true whenever the stored
     * name changes.
     */
    public static boolean getShowLinkCalendarTile(Context context) {
        return HexSharedPreferences.getBoolean(context, "ShowLinkCalendarTile", true, locationString);
    }

    public static void setShowLinkCalnedarTile(Context context, boolean showTileCalendarLink) {
        HexSharedPreferences.saveBoolean(context, "ShowLinkCalendarTile", showTileCalendarLink, locationString);
    }

    public static String getTrackHrCalendarID(Context context) {
        return HexSharedPreferences.getString(context, "TrackHrCalendarID", "-1", locationString);
    }

    public static void setTrackHrCalendarID(Context context, String id) {
        HexSharedPreferences.saveString(context, "TrackHrCalendarID", id, locationString);
    }

    /**
     * True only on API 23 or later when the power manager exists and this package is not on the
     * battery-optimisation ignore list; older releases and any exception give false.
     */
    public static boolean isBatteryOptimizationEnabled(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isBatteryOptimizationEnabled = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && pm != null
                    && !pm.isIgnoringBatteryOptimizations(context.getPackageName());
            return isBatteryOptimizationEnabled;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Base address for API calls; the literal default applies until setApiPath or
     * saveDataFromResult stores a value.
     */
    public static String getApiPath(Context context) {
        return HexSharedPreferences.getString(context, "ApiPath", "https://app.example/api/", locationString);
    }

    /**
     * Kept under a key separate from ApiPath, with the same default; saveDataFromResult updates
     * ApiPath but not this one.
     */
    public static String getMainApiPath(Context context) {
        return HexSharedPreferences.getString(context, "MainApiPath", "https://app.example/api/", locationString);
    }

    public static void setApiPath(Context context, String path) {
        HexSharedPreferences.saveString(context, "ApiPath", path, locationString);
    }

    public static void setMainApiPath(Context context, String path) {
        HexSharedPreferences.saveString(context, "MainApiPath", path, locationString);
    }

    public static String getPhoneNumber(Context context) {
        return HexSharedPreferences.getString(context, "PhoneNumber", "-1", locationString);
    }

    public static void setPhoneNumber(Context context, String data) {
        HexSharedPreferences.saveString(context, "PhoneNumber", data, locationString);
    }

    public static void setShiftStatus(Context context, String data) {
        HexSharedPreferences.saveString(context, "ShiftStatus", data, locationString);
    }

    public static void setCheckinType(Context context, String data) {
        HexSharedPreferences.saveString(context, "CheckinType", data, locationString);
    }

    public static void setShiftDayType(Context context, String data) {
        HexSharedPreferences.saveString(context, "ShiftDayType", data, locationString);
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

    /**
     * A null time is stored as "-1", so readers get the unset marker rather than null.
     */
    public static void setCurShiftOpenTime(Context context, String data) {
        HexSharedPreferences.saveString(context, "CurShiftOpenTime", data == null ? "-1" : data, locationString);
    }

    public static String getCurCheckoutTime(Context context) {
        return HexSharedPreferences.getString(context, "CurCheckoutTime", "-1", locationString);
    }

    public static void setCurCheckoutTime(Context context, String data) {
        HexSharedPreferences.saveString(context, "CurCheckoutTime", data == null ? "-1" : data, locationString);
    }

    /**
     * Raw status text, "0" when unset; getShiftOpen treats only "1" as open.
     */
    public static String getShiftStatus(Context context) {
        return HexSharedPreferences.getString(context, "ShiftStatus", "0", locationString);
    }

    /**
     * True only when the stored status equals "1" ignoring case; the default "0" and any other
     * value read as closed.
     */
    public static boolean getShiftOpen(Context context) {
        return HexSharedPreferences.getString(context, "ShiftStatus", "0", locationString).equalsIgnoreCase("1");
    }

    public static void setQRCode(Context context, String code) {
        HexSharedPreferences.saveString(context, "QRCode", code, locationString);
        HexLog.w("UserInformation_new","set QRCode -"+code);
    }

    public static String getQRCode(Context context) {
        return HexSharedPreferences.getString(context, "QRCode", "-1", locationString);
    }

    public static void setUserName(Context context, String data) {
        HexLog.w("UserInformation_new","set Username -"+data);
        HexSharedPreferences.saveString(context, "Username", data, locationString);
    }

    public static String getUserName(Context context) {
        return HexSharedPreferences.getString(context, "Username", "-1", locationString);
    }

    public static void setFirstName(Context context, String data) {
        HexSharedPreferences.saveString(context, "FirstName", data, locationString);
    }

    public static String getFirstName(Context context) {
        return HexSharedPreferences.getString(context, "FirstName", "-1", locationString);
    }

    public static void setLastName(Context context, String data) {
        HexSharedPreferences.saveString(context, "LastName", data, locationString);
    }

    public static String getLasttName(Context context) {
        return HexSharedPreferences.getString(context, "LastName", "-1", locationString);
    }

    public static void setUserID(Context context, String id) {
        HexLog.w("UserInformation_new","set UserID -"+id);
        HexSharedPreferences.saveString(context, "UserID", id, locationString);
    }

    public static String getUserID(Context context) {
        return HexSharedPreferences.getString(context, "UserID", "-1", locationString);
    }

    public static void setOrganisation(Context context, String value) {
        HexSharedPreferences.saveString(context, "OrgName", value, locationString);
    }

    public static String getOrganization(Context context) {
        return HexSharedPreferences.getString(context, "OrgName", "-1", locationString);
    }

    public static void setUserImg(Context context, String value) {
        HexSharedPreferences.saveString(context, "UserImg", value, locationString);
    }

    /**
     * Decodes the stored Base64 image; any decoding failure ends in the catch and returns null,
     * and bytes that are not an image make BitmapFactory return null.
     */
    public static Bitmap getUserImgBitmap(Context context) {
        try {
            byte[] encodeByte = Base64.decode(HexSharedPreferences.getString(context, "UserImg", "-1", locationString), Base64.DEFAULT);
            Bitmap bitmap = null;
            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getUserImg(Context context) {
        return HexSharedPreferences.getString(context, "UserImg", "-1", locationString);
    }

    /**
     * Stores the API path first and then the database name; the single-argument overload writes
     * OrgDB only.
     */
    public static void setOrgDB(Context context, String db, String path) {
        setApiPath(context, path);
        setOrgDB(context, db);
    }


    /**
     * Literal database name returned until setOrgDB stores one.
     */
    public static String getOrgDB(Context context) {
        return HexSharedPreferences.getString(context, "OrgDB", "HRApp_OrgDb_Hex", locationString);
    }

    public static void setOrgDB(Context context, String db) {
        HexSharedPreferences.saveString(context, "OrgDB", db, locationString);
    }

    /**
     * Returns false when app notifications are blocked or, on API 26+, when the "Reminder" channel
     * exists but has importance NONE; a channel not yet created, any exception and every other
     * case return true. With statusNotEnabledMessage set, a warning dialog is shown first, and its
     * button casts context to Activity, so an Activity context is then required.
     */
    public static boolean checkReminderChannelActivated(Context context, boolean statusNotEnabledMessage) {
        try {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            if (!notificationManagerCompat.areNotificationsEnabled()) {
                if (statusNotEnabledMessage) {
                    AlertDialog.Builder androidNotificationSettingsEnableDialog = new CustomAlertDialog()
                            .getBuilder(context)
                            .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                                // The settings screen reports back under REQUEST_ENABLE_REMINDER,
                                // so the caller can run this check again in onActivityResult.
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ((Activity) context).startActivityForResult(UserInformation_new.getReminderNotificationSettingsIntent(context),
                                            REQUEST_ENABLE_REMINDER);
                                }
                            });
                    AlertDialog alert = androidNotificationSettingsEnableDialog.create();
                    alert.setIcon(R.drawable.error);
                    alert.setTitle(Html.fromHtml("<b><p style=\"color:#FF0000\";>WARNING</p></b>"));
                    alert.setMessage("Reminder will not work as notifications for this app is blocked!\n\nPlease click open settings and enable reminders notification category");
                    alert.show();
                }
                return false;
            }
            // The channel-level check exists only from API 26; below that, the app-level check
            // above is the whole test.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel("Reminder");
                // A missing channel counts as enabled, since it has been neither created nor
                // blocked yet.
                if (notificationChannel == null)
                    return true;

                int importance = notificationChannel.getImportance();
                if (importance == NotificationManager.IMPORTANCE_NONE) {
                    if (statusNotEnabledMessage) {
                        AlertDialog.Builder androidNotificationSettingsEnableDialog = new CustomAlertDialog()
                                .getBuilder(context)
                                .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ((Activity) context).startActivityForResult(UserInformation_new.getReminderNotificationSettingsIntent(context),
                                                REQUEST_ENABLE_REMINDER);
                                    }
                                });
                        AlertDialog alert = androidNotificationSettingsEnableDialog.create();
                        alert.setIcon(R.drawable.error);
                        alert.setTitle(Html.fromHtml("<b><p style=\"color:#FF0000\";>WARNING</p></b>"));
                        alert.setMessage("Reminder will not work as notifications for this app is blocked!\n\nPlease click open settings and enable reminders notification category");
                        alert.show();
                    }
                    return false;
                }
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * NEW_TASK lets this intent start from a non-Activity context. The channel extra is added only
     * when app notifications are on, so the system opens the Reminder channel page in that case
     * and the app-level page when the whole app is blocked.
     */
    public static Intent getReminderNotificationSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        final NotificationManagerCompat notificationCompat = NotificationManagerCompat.from(context);
        if (notificationCompat.areNotificationsEnabled()) {
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "Reminder");
        }
        return intent;
    }

    public static void setOrgPhotoUpdateID(Context context, String data) {
        HexSharedPreferences.saveString(context, "OrgPhotoUpdateID", data, locationString);
    }

    /**
     * Defaults to "0" rather than the usual "-1".
     */
    public static String getOrgPhotoUpdateID(Context context) {
        return HexSharedPreferences.getString(context, "OrgPhotoUpdateID", "0", locationString);
    }

    /**
     * Keeps ReminderReciever.CurrReminderID and the stored value in step; the getter below also
     * refreshes that static field from the store on each read.
     */
    public static void setCurrentReminderID(Context context, String d) {
        ReminderReciever.CurrReminderID = d;
        HexSharedPreferences.saveString(context, "CurrentReminderID", d, locationString);
    }

    public static String getCurrentReminderID(Context context) {
        return ReminderReciever.CurrReminderID = HexSharedPreferences.getString(context, "CurrentReminderID", "-1", locationString);
    }

    /**
     * Copies the first row of a server result into the store; a null map does nothing. Most
     * columns are skipped when their value is "-1", so an unset field leaves the saved value
     * alone. Boolean columns store true only for "1", and "0" or any other text stores false.
     */
    public static void saveDataFromResult(Context context, ColumnWiseResultHashMap resultHashMap) {
        if (resultHashMap != null) {
            if (!resultHashMap.getColumnValue("Username", 0).equals("-1"))
                setUserName(context, resultHashMap.getColumnValue("Username", 0));
            if (!resultHashMap.getColumnValue("ShowAds", 0).equals("-1"))
                setShowAds(context, resultHashMap.getColumnValue("ShowAds", 0).equalsIgnoreCase("1"));
            if (!resultHashMap.getColumnValue("OrganisationName", 0).equals("-1"))
                setOrganisation(context, resultHashMap.getColumnValue("OrganisationName", 0));
            if (!resultHashMap.getColumnValue("FirstName", 0).equals("-1"))
                setFirstName(context, resultHashMap.getColumnValue("FirstName", 0));
            // Goes through the account-name setter, so a changed address also brings the calendar
            // link tile back.
            if (!resultHashMap.getColumnValue("EmailID", 0).equals("-1"))
                setGmailAccountName(context, resultHashMap.getColumnValue("EmailID", 0));
            if (!resultHashMap.getColumnValue("LastName", 0).equals("-1"))
                setLastName(context, resultHashMap.getColumnValue("LastName", 0));
            if (!resultHashMap.getColumnValue("QRCode", 0).equals("-1"))
                setQRCode(context, resultHashMap.getColumnValue("QRCode", 0));
            // Uses the single-argument setOrgDB, so the API path is not touched here; ApiPath is
            // handled by its own column further down.
            if (!resultHashMap.getColumnValue("OrgDB", 0).equals("-1"))
                setOrgDB(context, resultHashMap.getColumnValue("OrgDB", 0));
            if (!resultHashMap.getColumnValue("ShiftStatus", 0).equalsIgnoreCase("-1"))
                setShiftStatus(context, resultHashMap.getColumnValue("ShiftStatus", 0));
            // These two are guarded by column presence and a non-null value instead of the "-1"
            // test, so a "-1" sent by the server is stored as it is.
            if (resultHashMap.getColumn("CheckinType") != null && resultHashMap.getColumnValue("CheckinType", 0) != null)
                setCheckinType(context, resultHashMap.getColumnValue("CheckinType", 0));
            if (resultHashMap.getColumn("ShiftDayType") != null && resultHashMap.getColumnValue("ShiftDayType", 0) != null)
                setShiftDayType(context, resultHashMap.getColumnValue("ShiftDayType", 0));
            // Written whenever the column exists, with null mapped to "-1", so the server can
            // clear these times.
            if (resultHashMap.getColumn("CurShiftOpenTime") != null)
                setCurShiftOpenTime(context, resultHashMap.getColumnValue("CurShiftOpenTime", 0) == null ? "-1" : resultHashMap.getColumnValue("CurShiftOpenTime", 0));
            // CurShiftCheckoutTime and CurCheckoutTime both write the CurCheckoutTime key; when
            // both columns are present, the later one, CurCheckoutTime, wins.
            if (resultHashMap.getColumn("CurShiftCheckoutTime") != null)
                setCurCheckoutTime(context, resultHashMap.getColumnValue("CurShiftCheckoutTime", 0) == null ? "-1" : resultHashMap.getColumnValue("CurShiftCheckoutTime", 0));
            if (resultHashMap.getColumn("CurCheckoutTime") != null)
                setCurCheckoutTime(context, resultHashMap.getColumnValue("CurCheckoutTime", 0) == null ? "-1" : resultHashMap.getColumnValue("CurCheckoutTime", 0));
            if (!resultHashMap.getColumnValue("UserID", 0).equalsIgnoreCase("-1"))
                setUserID(context, resultHashMap.getColumnValue("UserID", 0));
            if (!resultHashMap.getColumnValue("ApiPath", 0).equalsIgnoreCase("-1"))
                setApiPath(context, resultHashMap.getColumnValue("ApiPath", 0));
            if (!resultHashMap.getColumnValue("PhoneNo", 0).equalsIgnoreCase("-1"))
                setPhoneNumber(context, resultHashMap.getColumnValue("PhoneNo", 0));
            if (!resultHashMap.getColumnValue("OrgGPSCoordinates", 0).equalsIgnoreCase("-1"))
                setOrgGPSCoordinates(context, resultHashMap.getColumnValue("OrgGPSCoordinates", 0));
            if (!resultHashMap.getColumnValue("CheckInGPSActive", 0).equalsIgnoreCase("-1"))
                setCheckinGPSActive(context, resultHashMap.getColumnValue("CheckInGPSActive", 0).equalsIgnoreCase("1"));
            if (!resultHashMap.getColumnValue("CheckInGPSRange", 0).equalsIgnoreCase("-1"))
                setCheckinGPSRange(context, resultHashMap.getColumnValue("CheckInGPSRange", 0));
            // The else binds to the inner if, so nothing is written for "-1", while "1" or any
            // other value picks true or false.
            if (!resultHashMap.getColumnValue("ShowReviewDialog", 0).equalsIgnoreCase("-1"))
                if (resultHashMap.getColumnValue("ShowReviewDialog", 0).equalsIgnoreCase("1"))
                    setShowReviewDialog(context, true);
                else
                    setShowReviewDialog(context, false);
            if (!resultHashMap.getColumnValue("AMActive", 0).equalsIgnoreCase("-1"))
                if (resultHashMap.getColumnValue("AMActive", 0).equalsIgnoreCase("1"))
                    setIsAttendanceMachinePresent(context, true);
                else
                    setIsAttendanceMachinePresent(context, false);
            if (!resultHashMap.getColumnValue("ScanQRCodeOnCheckout", 0).equalsIgnoreCase("-1"))
                setScanQRCodeOnCheckout(context, resultHashMap.getColumnValue("ScanQRCodeOnCheckout", 0).equalsIgnoreCase("1"));
            if (!resultHashMap.getColumnValue("SelfieOnCheckin", 0).equalsIgnoreCase("-1"))
                setClickSelfieOnCheckin(context, resultHashMap.getColumnValue("SelfieOnCheckin", 0).equalsIgnoreCase("1"));
            if (!resultHashMap.getColumnValue("SelfieOnCheckout", 0).equalsIgnoreCase("-1"))
                setClickSelfieOnCheckout(context, resultHashMap.getColumnValue("SelfieOnCheckout", 0).equalsIgnoreCase("1"));
            // Maps the server's live-location status onto the LiveTrackingEnabled flag that
            // getLiveTrackingEnabled reads.
            if (!resultHashMap.getColumnValue("LiveLocationStatus", 0).equalsIgnoreCase("-1"))
                if (resultHashMap.getColumnValue("LiveLocationStatus", 0).equalsIgnoreCase("1"))
                    setLiveTrackingEnabled(context, true);
                else
                    setLiveTrackingEnabled(context, false);
        }
    }

    /**
     * Stores the counts as Gson JSON under NavigationCounts; getNavigationCounts parses that text
     * back into the same class on every call, without a cache.
     */
    public static void setNavigationCounts(Context context, ColumnWiseResultHashMap counts) {
        HexSharedPreferences.saveString(context, "NavigationCounts", new Gson().toJson(counts), locationString);
    }

    public static ColumnWiseResultHashMap getNavigationCounts(Context context) {
        return new Gson().fromJson(HexSharedPreferences.getString(context, "NavigationCounts", "",
                locationString), ColumnWiseResultHashMap.class);
    }

    /**
     * Writes under the same "Activities" key that setActivityDetails and getActivityHashMap use
     * for an ActivityHashMap, and does not update loc_activityHashMap.
     */
    public static void setUserActivities(Context context, ColumnWiseResultHashMap userActivities) {
        HexSharedPreferences.saveString(context, "Activities", new Gson().toJson(userActivities), locationString);
    }

    /**
     * Per-device ID from secure settings, also used as the suffix of getUniqueSubmitToken.
     */
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getFrequencyString(int hours, int days, int months) {
        return getFrequencyString(0, hours, days, months);
    }

    /**
     * Named periods match only when mins is 0 and the other fields fit one pattern exactly:
     * (0,1,0,0) gives "Hourly" and (0,0,7,0) "Weekly". Otherwise hours win over days and days over
     * months, so (0,2,3,0) gives "Every 2 Hours" and (0,0,3,0) "Every 3 Days"; all zeros stays
     * "-1".
     */
    public static String getFrequencyString(int mins, int hours, int days, int months) {
        String frequency_string = "-1";
        if (mins == 0) {
            if (hours == 1 && months == 0 && days == 0)
                frequency_string = "Hourly";
            else if (hours == 0 && months == 1 && days == 0)
                frequency_string = "Monthly";
            else if (hours == 0 && months == 0 && days == 7)
                frequency_string = "Weekly";
            else if (hours == 0 && months == 0 && days == 1)
                frequency_string = "Daily";
            else if (hours == 0 && months == 12 && days == 0)
                frequency_string = "Yearly";
            else if (hours > 0)
                frequency_string = "Every " + hours + " Hours";
            else if (days > 0)
                frequency_string = "Every " + days + " Days";
            else if (months > 0)
                frequency_string = "Every " + months + " Months";
        } else {
            // With minutes set, days and months are ignored: (30,2,0,0) gives "Every 2 Hours 30
            // Mins" and (15,0,0,0) gives "Every 15 Mins".
            if (hours > 0)
                frequency_string = "Every " + hours + " Hours ";
            else
                frequency_string = "Every ";
            frequency_string = frequency_string + mins + " Mins";
        }
        return frequency_string;

    }

    /**
     * Accepts decimal text and truncates toward zero, so "2.9" counts as 2; the first argument is
     * used as the minutes, and text that does not parse throws NumberFormatException.
     */
    public static String getFrequencyString(String starth, String hours, String days, String months) {
        return getFrequencyString(((int) Float.parseFloat(starth)), (int) Float.parseFloat(hours), (int) Float.parseFloat(days),
                (int) Float.parseFloat(months));
    }

    /**
     * Three-part text form with minutes fixed at 0, parsed and truncated like the overload above.
     */
    public static String getFrequencyString(String hours, String days, String months) {
        return getFrequencyString((int) Float.parseFloat(hours), (int) Float.parseFloat(days),
                (int) Float.parseFloat(months));
    }

    /**
     * Splits a minute count into hours and minutes: 135 gives "02:15 Hrs", or "2h 15m" when
     * simple_string is true.
     */
    public static String getTatString(int tat, boolean simple_string) {
        int hours = tat / 60;
        int mins = tat % 60;
        if (!simple_string)
            return String.format("%02d", hours) + ":" + String.format("%02d", mins) + " Hrs";
        else
            return hours + "h " + mins + "m";
    }

    /**
     * Matches the fully qualified class name against the running services list; from API 26 that
     * list covers only this app's own services.
     */
    public static boolean isMyServiceRunning(Context ctx, Class<?> service) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compresses to JPEG at quality 100, so any transparency is lost; the output is DEFAULT Base64
     * with line breaks.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byte_arr = stream.toByteArray();
        String empPhoto = Base64.encodeToString(byte_arr, Base64.DEFAULT);
        return empPhoto;
    }

    /**
     * For a known ID, returns its saved photo URI, which stays null until setEmpPhoto has written
     * a file. An unknown ID is registered through addEmpID, which may start the fetcher service,
     * and null is returned.
     */
    public static Uri getEmpPhotoUri(Context context, String empID) {
        EmpHashMap empHashMap = getEmpInfos(context);
        if (empHashMap.getEmpInfo(empID) != null) {
            Uri uri = empHashMap.getEmpInfo(empID).getPhotoUri();
            return uri;
        } else {
            addEmpID(context, empID);
            return null;
        }
    }

    /**
     * Any parse or load failure is swallowed and gives null.
     */
    public static Bitmap getBitmapFromUriPath(Context context, String uriPath) {
        Bitmap empPhoto = null;
        try {
            Uri uri = Uri.parse(uriPath);
            empPhoto = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
        }
        return empPhoto;
    }

    /**
     * A null URI from getEmpPhotoUri makes getBitmap throw, and the catch turns that into a null
     * bitmap.
     */
    public static Bitmap getEmpBitmap(Context context, String empID) {
        EmpHashMap empHashMap = getEmpInfos(context);
        Uri uri = getEmpPhotoUri(context, empID);
        Bitmap empPhoto = null;
        try {
            empPhoto = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
        }
        if (empHashMap.getEmpInfo(empID) != null) {
            addEmpID(context, empID);
        }
        return empPhoto;
    }

    /**
     * Registers the view for later refreshes, treats this call as a first load rather than a
     * refresh, and leaves the click handler up to the caller.
     */
    public static void setEmpPhotoToHolder(Context context, String empID, Object Holder, int size,
                                           boolean click) {
        setEmpPhotoToHolder(context, empID, Holder, size, true,
                false, click);
    }

    /**
     * Drops registrations whose owning Activity is null or destroyed, so the registry neither
     * keeps finished screens alive nor refreshes their views; inner maps left empty stay in place.
     * The caller must have created holderWQualityList first.
     */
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
     * One registered refresh target: the view, the pixel size to request (-1 for none), whether to
     * attach the profile click handler, and the Activity whose UI thread setEmpPhoto posts to.
     */
    public static class HolderWQuality {
        boolean addOnClick = false;
        public Object holder;
        public int size;
        Activity context;
    }

    /**
     * Default form: register the view for refreshes, treat the call as a first load, and attach
     * the click handler.
     */
    public static void setEmpPhotoToHolder(Context context, String EmpID, final Object Holder, int size) {
        setEmpPhotoToHolder(context, EmpID, Holder, size, true, false, true);
    }

    /**
     * Loads an employee's photo into a view through Glide and can register the view so setEmpPhoto
     * reloads it later. Holder must be an ImageView for the image load and a View for the click
     * handler; failures of either are swallowed.
     */
    public static void setEmpPhotoToHolder(final Context context, final String EmpID, final Object Holder, int size,
                                           boolean addToStack, final boolean newlyDownloaded, final boolean addOnClick) {
        Uri uri = getEmpPhotoUri(context, EmpID);
        if (hashCodeToEmpID == null) {
            hashCodeToEmpID = new HashMap<>();
        }
        // Reads as !newlyDownloaded || (mapped ID equals EmpID): first loads always go ahead,
        // while a refresh from setEmpPhoto only touches views still assigned to this employee, so
        // a recycled row now showing someone else keeps its picture.
        if (!newlyDownloaded || hashCodeToEmpID.get(Holder.hashCode()) != null &&
                hashCodeToEmpID.get(Holder.hashCode()).equalsIgnoreCase(EmpID)) {
            // Recorded before the load starts, so a later request for another ID on the same view
            // can be spotted in onResourceReady.
            hashCodeToEmpID.put(Holder.hashCode(), EmpID);
            if (addToStack) {
                // Registration needs an Activity context, because the record later posts work to
                // that Activity's UI thread.
                Activity activity_again = activity = (Activity) context;
                if (holderWQualityList == null) {
                    holderWQualityList = new HashMap<>();
                }
                // Pruning before each addition clears out the records of finished screens.
                pruneDestroyedHolders();
                if (holderWQualityList.get(EmpID) == null) {
                    holderWQualityList.put(EmpID, new HashMap<Object, HolderWQuality>());
                }
                HolderWQuality holderWQuality = new HolderWQuality();
                holderWQuality.holder = Holder;
                holderWQuality.size = size;
                holderWQuality.addOnClick = addOnClick;
                holderWQuality.context = activity_again;
                // Keyed by the holder itself, so registering the same view again for this employee
                // replaces its record instead of adding a second one.
                holderWQualityList.get(EmpID).put(Holder, holderWQuality);
            } else {
                addToStack = false;
            }
            final boolean finalAddToStack = addToStack;

            EmpHashMap empHashMap = getEmpInfos(context);
            // Adds a ripple foreground on API 23+, names the view "Profile" and, on click, opens
            // UserInfo_Main_v3 with the employee ID wrapped as an EmpID column, animating this
            // view as the shared element.
            if (addOnClick) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ((View) Holder).setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_white));
                    }
                    ((View) Holder).setTransitionName("Profile");
                    ((View) Holder).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, UserInfo_Main_v3.class);
                            ColumnWiseResultHashMap resultHashMap = new ColumnWiseResultHashMap();
                            resultHashMap.addResultColumn(new ResultColumn().setColumnID("EmpID")
                                    .addValueToArray(EmpID));
                            intent.putExtra("data", resultHashMap);
                            ActivityOptionsCompat options = ActivityOptionsCompat
                                    .makeSceneTransitionAnimation((Activity) context, (View)
                                            Holder, "Profile");
                            context.startActivity(intent, options.toBundle());
                        }
                    });
                } catch (Exception e) {

                }
            }
            // A non-null URI means getEmpPhotoUri found an EmpInfo, so the RevNo lookup below has
            // an entry to read.
            if (uri != null) {
                RequestOptions requestOptions;
                // ID "0" is shown uncropped and every other ID is cropped to a circle; size -1
                // leaves Glide's own sizing in place.
                if (!EmpID.equalsIgnoreCase("0")) {
                    requestOptions = new RequestOptions().placeholder(R.drawable.user_img_empty_circle).circleCrop();
                } else {
                    requestOptions = new RequestOptions().placeholder(R.drawable.user_img_empty_circle);
                }
                if (size != -1) {
                    requestOptions.override(size, size);
                }
                try {
                    // The ObjectKey signature makes Glide treat a changed RevNo as a new image, so
                    // a photo rewritten to the same file path is not served from Glide's cache.
                    Glide.with(context).load(uri).apply(requestOptions).
                            signature(new ObjectKey(empHashMap.getEmpInfo(EmpID).RevNo)).
                            listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Both callbacks start the Activity's postponed enter
                                    // transition, so a screen waiting on this image is not left
                                    // blocked when the load fails.
                                    scheduleStartPostponedTransition((Activity) context, (View) Holder);
                                    // Returning false lets Glide apply its own error or
                                    // placeholder drawable.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // the holder was reused for another employee meanwhile, load that one instead
                                    if (!hashCodeToEmpID.get(Holder.hashCode()).equalsIgnoreCase(EmpID))
                                        setEmpPhotoToHolder(context, hashCodeToEmpID.get(Holder.hashCode()),
                                                Holder, -1, finalAddToStack, newlyDownloaded, addOnClick);
                                    scheduleStartPostponedTransition((Activity) context, (View) Holder);
                                    // Returning false lets Glide set the loaded drawable into the
                                    // view.
                                    return false;
                                }
                            }).into((ImageView) Holder);
                } catch (Exception e) {
                }
            } else {
                try {
                    // With no URI, the empty placeholder is loaded and the transition is released
                    // straight away.
                    scheduleStartPostponedTransition((Activity) context, (View) Holder);
                    Glide.with(context).load(R.drawable.user_img_empty_circle).into((ImageView) Holder);

                } catch (Exception e) {

                }
            }
            if (empHashMap.getEmpInfo(EmpID) != null) {
                addEmpID(context, EmpID);
            }
        }
    }

    /**
     * Removes from the saved reminder map each entry whose data has an ActionClass equal to the
     * shiftupdate string, then saves the map; only the saved map is changed. Every saved reminder
     * must carry data, since getData() is read for each entry.
     */
    public static void cancelAllShiftReminers(final Context context) {
        final ReminderHashMap reminderHashMap = getReminderHashMap(context);

        try {
            // Object.clone copies shallowly, so this copy shares the inner HashMap that the
            // iterator below edits.
            ReminderHashMap reminderHashMap_old = (ReminderHashMap) reminderHashMap.clone();
            Iterator it = reminderHashMap.getReminderHashMap().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Reminder> pair = (Map.Entry) it.next();
                if (pair.getValue().getData().getColumnValue("ActionClass", 0).equalsIgnoreCase(context.getResources().getString(R.string.shiftupdate))) {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the map is being walked.
                    it.remove();
                }
            }
            setReminderHashMap(context.getApplicationContext(), reminderHashMap);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a one-shot pre-draw listener that removes itself and then starts the Activity's
     * postponed enter transition, so the shared-element animation begins just before the view's
     * first draw; returning true lets that draw go ahead.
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
     * Scales so the longer side equals maxSize and keeps the aspect ratio: with maxSize 100,
     * 400x200 becomes 100x50 and 200x400 becomes 50x100, while a square takes the else branch and
     * becomes 100x100. Smaller images are scaled up as well.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Synchronized, so two callers cannot both add and save the same ID. Rejects null, empty, "-1"
     * and anything Integer.parseInt refuses, such as "12a" or a value over 2147483647, while "007"
     * passes and is stored as "007". A new entry gets RevNo "-1" and an empty photo, the whole map
     * is saved, and FetcherServiceV2 is started unless it is already running.
     */
    public static synchronized void addEmpID(Context context, String empID) {
        if (empID == null || empID.equalsIgnoreCase("-1") || empID.length() == 0) {
            return;
        }
        // This is the shared cached map, so the new entry is visible to getEmpInfos before the
        // save below.
        EmpHashMap empHashMap = getEmpInfos(context);
        // only integral IDs are stored
        try {
            Integer.parseInt(empID);
        } catch (Exception e) {
            return;
        }
        if (empHashMap.getHashMap().get(empID) != null) {
            return;
        }
        EmpInfo empInfo = new EmpInfo();
        empInfo.setEmpID(empID);
        empInfo.setRevNo("-1");
        empInfo.setEmpPhoto("");
        empHashMap.addEmpInfo(empInfo);
        HexSharedPreferences.saveString(context, "EmpInfo", new Gson().toJson(empHashMap), locationString);
        // Starting the service only when it is not running avoids sending it another start request
        // for every new ID.
        if (!isMyServiceRunning(context, FetcherServiceV2.class)) {
            Intent intent = new Intent(context, FetcherServiceV2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startService(intent);
        }
    }

    /**
     * Writes the string's ISO-8859-1 bytes, one byte for each char from 0 to 255, into the private
     * "imageDir" directory as <empID>.jpg, overwriting any earlier file. Returns a file URI, or
     * null if the write fails. setEmpPhoto passes for example "UserDetails_EmpPhoto_42" as empID,
     * giving UserDetails_EmpPhoto_42.jpg.
     */
    public static Uri getImageUri(Context context, String imgString, String empID) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, empID + ".jpg");
        try {
            FileUtils.writeByteArrayToFile(mypath, imgString.getBytes("ISO-8859-1"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(mypath);
    }

    /**
     * Recursively deletes the whole cache directory, the directory itself included; failures are
     * logged.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first delete that stops at the first child it cannot remove and returns false; a plain
     * file is deleted directly, and a missing path returns false.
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
     * Stores a newly fetched photo and revision number for an employee, then reloads every view
     * registered for that ID. The cache directory is wiped first. An empty photo string keeps the
     * earlier file path but still updates RevNo.
     */
    public static void setEmpPhoto(final Context context, String EmpID, String empPhotoString, String RevNo) {
        deleteCache(context);
        EmpHashMap empHashMap = getEmpInfos(context);
        EmpInfo empInfo = empHashMap.getEmpInfo(EmpID);
        // EmpID must be one that addEmpID accepts, so that this second lookup finds the new entry.
        if (empInfo == null && EmpID.length() != 0) {
            addEmpID(context, EmpID);
            empInfo = empHashMap.getEmpInfo(EmpID);
        }
        if (empPhotoString != null && empPhotoString.length() != 0) {
            Uri uri = getImageUri(context, empPhotoString, locationString + "_EmpPhoto_" + EmpID);
            empInfo.setPhotoUriPath(uri.toString());
            HexLog.e("newphoto", empInfo.PhotoUriPath);
        }
        // The new RevNo changes the Glide signature used in setEmpPhotoToHolder, which makes the
        // refreshed views reload instead of showing the cached image.
        empInfo.setRevNo(RevNo);
        setEmpInfo(context, empInfo);
        try {
            if (holderWQualityList != null && holderWQualityList.get(EmpID) != null) {
                for (HolderWQuality holderWQuality : holderWQualityList.get(EmpID).values()) {
                    try {
                        // Posted to the owning Activity's UI thread because view and Glide calls
                        // run there. Refreshes pass addToStack false so the record is not
                        // registered again, and newlyDownloaded true so only views still showing
                        // this employee reload.
                        holderWQuality.context.runOnUiThread(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     try {
                                                                         // Only ImageView holders are reloaded; other holder
                                                                         // types are left as they are.
                                                                         if (holderWQuality.holder instanceof ImageView) {
                                                                             setEmpPhotoToHolder(holderWQuality.context, EmpID, holderWQuality.holder,
                                                                                     holderWQuality.size, false, true, holderWQuality.addOnClick);
                                                                         }
                                                                     } catch (Exception e) {
                                                                         e.printStackTrace();
                                                                     }
                                                                 }
                                                             }
                        );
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
     * Decodes a Base64 image string; malformed text or bytes that are not an image give null.
     */
    public static Bitmap getBitmap(String img_Str) {
        String str = img_Str;
        byte[] imageAsBytes = new byte[0];
        try {
            imageAsBytes = Base64.decode(str, Base64.DEFAULT);
            Bitmap mImage;
            mImage = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            return mImage;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves a Downloads document URI to a file path. The document ID must be numeric, since
     * Long.valueOf parses it before it is appended to the public downloads content URI; the _data
     * column of the first row is returned.
     */
    public static String getPDFPath(final Context context, Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);

        Uri contentUri = ContentUris.withAppendedId(
                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

        String[] projection = {MediaStore.Video.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    /**
     * Falls back to uri.getPath() when the provider returns no cursor or a null or empty _data
     * value.
     */
    public static String getPath(Context context, Uri uri) {
        String result;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) {
            result = uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndexOrThrow(proj[0]);
            result = cursor.getString(idx);
            cursor.close();
        }
        if (result == null || result.isEmpty()) {
            result = uri.getPath();
        }
        return result;
    }

    /**
     * Copies in 1 KiB chunks until read returns -1 or 0; try-with-resources closes both streams
     * even when a read or write throws, and an existing destination file is overwritten.
     */
    public static void copyUriToDestination(Context context, Uri uri, File destination) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(destination)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Reads the display name from the first row of the provider's result, so the provider must
     * return a cursor with at least one row.
     */
    public static String getNameFromURI(Context context, Uri uri) {
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        String name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        c.close();
        return name;
    }

    /**
     * Reads the whole file into memory; the context is not used, and an I/O failure returns null
     * rather than an empty array.
     */
    public static byte[] getPDFByteArrayString(Context context, String filepath) {
        File file = new File(filepath);
        byte[] data = new byte[0];
        try {
            data = FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    /**
     * Resolves the content URI to a file path through ImagePickerV3, then reads the file whole; an
     * I/O failure returns null.
     */
    public static byte[] getByteArrayString(Context context, String uri) {
        File file = new File(ImagePickerV3.getRealPathFromURI(context, Uri.parse(uri)));
        byte[] data = new byte[0];
        try {
            data = FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    /**
     * openFileInput resolves the name inside the app's private files directory, so a bare file
     * name is expected; any failure is logged and returns null.
     */
    public static Bitmap getBitmapFromPath(Context context, String path) {
        try {
            FileInputStream fis = context.openFileInput(path);
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            fis.close();
            HexLog.w("img", "bmp");
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            HexLog.w("img", "null");
            return null;
        }
    }

    /**
     * Employee record that Gson saves as part of EmpHashMap; the field names are the JSON keys, so
     * renaming a field leaves it empty after the next load of data saved under the old name.
     */
    public static class EmpInfo {
        String EmpID;
        String RevNo;
        String EmpPhoto;
        public String PhotoUriPath;
        LinkedHashMap<String, ColumnWiseResultHashMap> EmpDetails;

        /**
         * Null until setEmpPhoto has written a photo and stored its path.
         */
        public Uri getPhotoUri() {
            if (PhotoUriPath == null)
                return null;
            return Uri.parse(PhotoUriPath);
        }

        public void setPhotoUriPath(String path) {
            PhotoUriPath = path;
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

        public void setEmpID(String empID) {
            EmpID = empID;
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

        public void setEmpPhoto(String empPhoto) {
            EmpPhoto = empPhoto;
        }
    }

    /**
     * Employee ID to EmpInfo map; Gson writes this wrapper under the EmpInfo key, with
     * empInfoHashMapMap as its JSON field name.
     */
    public static class EmpHashMap {
        HashMap<String, EmpInfo> empInfoHashMapMap;

        public EmpHashMap() {
            empInfoHashMapMap = new HashMap<>();
        }

        public void addEmpInfo(EmpInfo empInfo) {
            // Keyed by the record's EmpID, so an existing record with that ID is replaced.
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
     * Synchronized together with addEmpID, so their load-modify-save steps on the shared map do
     * not interleave; replaces the record for its ID, saves the whole map and points the cache at
     * it.
     */
    public static synchronized void setEmpInfo(Context context, EmpInfo empInfo) {
        EmpHashMap empHashMap = getEmpInfos(context);
        empHashMap.getHashMap().put(empInfo.getEmpID(), empInfo);
        HexSharedPreferences.saveString(context, "EmpInfo", new Gson().toJson(empHashMap), locationString);
        locEmpHashmap = empHashMap;
    }

    /**
     * Null when the ID has never been added.
     */
    public static EmpInfo getEmpInfo(Context context, String EmpID) {
        return getEmpInfos(context).getHashMap().get(EmpID);
    }

    /**
     * Null when no record exists, and also when the record has no details yet.
     */
    public static LinkedHashMap<String,ColumnWiseResultHashMap> getEmpDetails(Context context,String EmpID)
    {
        EmpInfo empInfo=getEmpInfo(context,EmpID);
        if(empInfo!=null)
            return empInfo.getEmpDetails();
        return null;
    }

    /**
     * EmpID must pass addEmpID's checks, because the record it creates is fetched and edited
     * straight after.
     */
    public static void setEmpDetails(Context context,String EmpID, LinkedHashMap<String,ColumnWiseResultHashMap> EmpDetails)
    {
        addEmpID(context,EmpID);
        EmpInfo empInfo=getEmpInfo(context,EmpID);
        empInfo.setEmpDetails(EmpDetails);
        setEmpInfo(context,empInfo);
    }

    /**
     * Loads the map once and then serves the cached object until clearData nulls it; a missing
     * key, bad JSON or a null parse all give a fresh empty map, which is cached too. Callers edit
     * the returned object in place.
     */
    public static EmpHashMap getEmpInfos(Context context) {
        EmpHashMap empHashMap = locEmpHashmap;
        if (empHashMap == null) {
            Gson gson = new Gson();
            String json = HexSharedPreferences.getString(context, "EmpInfo", "", locationString);
            EmpHashMap retrievedEmpInfo = null;
            try {
                retrievedEmpInfo = gson.fromJson(json, EmpHashMap.class);
            } catch (Exception e) {

            }
            if (retrievedEmpInfo != null) {
                return locEmpHashmap = retrievedEmpInfo;
            } else return locEmpHashmap = new EmpHashMap();
        } else {
            return empHashMap;
        }
    }

    /**
     * Cache behind getEmpInfos; null means the next read reloads from the store, and setEmpInfo
     * and clearData reassign it.
     */
    public static EmpHashMap locEmpHashmap = null;


    /**
     * Non-static inner class, so each Ticket needs an enclosing UserInformation_new instance; the
     * ticket ID is its key in TicketHashMap.
     */
    public class Ticket {
        String ticketID;
        String allotedToID, CheckedByID;
        int lastMsgID = 0;

        public Ticket(String ticketID) {
            this.ticketID = ticketID;
        }

        public String getTicketID() {
            return ticketID;
        }

        public void setTicketID(String ticketID) {
            this.ticketID = ticketID;
        }

    }

    /**
     * Ticket ID to Ticket map, saved as JSON under the "Tickets" key.
     */
    public static class TicketHashMap {
        HashMap<String, Ticket> ticketHashMap;

        public TicketHashMap() {
            this.ticketHashMap = new HashMap<>();
        }

        public void addTicket(Ticket ticket) {
            ticketHashMap.put(ticket.getTicketID(), ticket);
        }

        public Ticket getTicket(String ticketID) {
            return this.ticketHashMap.get(ticketID);
        }

        public HashMap<String, Ticket> getHashMap() {
            return this.ticketHashMap;
        }
    }

    /**
     * Reads the ticket map afresh on every call, with no cache; a null parse gives an empty map,
     * while malformed JSON throws to the caller.
     */
    public TicketHashMap getTicketData(Context context) {
        Gson gson = new Gson();
        String json = HexSharedPreferences.getString(context, "Tickets", "", locationString);
        TicketHashMap retrievedEmpInfo = null;
        retrievedEmpInfo = gson.fromJson(json, TicketHashMap.class);
        if (retrievedEmpInfo != null) {
            return retrievedEmpInfo;
        } else return new TicketHashMap();
    }

    /**
     * Creates a new Ticket and saves it, replacing any ticket already stored under the same ID.
     */
    public Ticket addTicket(Context context, String ticketID) {
        TicketHashMap ticketData = getTicketData(context);
        Ticket ticket = new Ticket(ticketID);
        ticketData.addTicket(ticket);
        HexSharedPreferences.saveString(context, "Tickets", new Gson().toJson(ticketData), locationString);
        return ticket;
    }

    /**
     * Get-or-create: an unknown ID is added and saved before it is returned.
     */
    public Ticket getTicket(Context context, String ticketID) {
        TicketHashMap ticketHashMap = getTicketData(context);
        if (ticketHashMap.getTicket(ticketID) != null) {
            return ticketHashMap.getTicket(ticketID);
        } else {
            Ticket ticket = addTicket(context, ticketID);
            return ticket;
        }
    }

    /**
     * Delegates with the application context so the load is not tied to an Activity; holder must
     * be an ImageView.
     */
    public static void loadCategoryImage(Context context, String category, Object holder) {
        Categories.setCategoryImgToHolderFromName(context.getApplicationContext(), category,
                (ImageView) holder);
    }

    /**
     * Looks a drawable up by name at run time; getIdentifier returns 0 when no drawable has that
     * name.
     */
    public static int getImage(Context c, String imageName) {

        return c.getResources().getIdentifier(imageName, "drawable", c.getPackageName());

    }


    /**
     * Activity ID to UserActivity map, saved as JSON under the "Activities" key and cached in
     * loc_activityHashMap.
     */
    public static class ActivityHashMap {
        HashMap<String, UserActivity> activityHashMap;

        public HashMap<String, UserActivity> getActivityHashMap() {
            return activityHashMap;
        }

        public void setActivityHashMap(HashMap<String, UserActivity> activityHashMap) {
            this.activityHashMap = activityHashMap;
        }

        public ActivityHashMap() {
            this.activityHashMap = new HashMap<>();
        }

        public UserActivity getActivity(String activityID) {
            return activityHashMap.get(activityID);
        }
    }

    public static class UserActivity {
        String ActivityID;
        ColumnWiseResultHashMap activityDetails;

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
     * Cache behind getActivityHashMap; null means the next read goes to the store.
     */
    static ActivityHashMap loc_activityHashMap;

    /**
     * Updates an existing entry in place or adds a new one, then refreshes the cache and saves the
     * whole map.
     */
    public static void setActivityDetails(Context context, String ActivityID, ColumnWiseResultHashMap data) {
        ActivityHashMap activityHashMap = getActivityHashMap(context);
        if (activityHashMap.getActivity(ActivityID) != null) {
            activityHashMap.getActivity(ActivityID).setActivityDetails(data);
        } else {
            UserActivity userActivity = new UserActivity();
            userActivity.setActivityDetails(data);
            userActivity.setActivityID(ActivityID);
            activityHashMap.getActivityHashMap().put(ActivityID, userActivity);
        }
        loc_activityHashMap = activityHashMap;
        HexSharedPreferences.saveString(context, "Activities", new Gson().toJson(activityHashMap), locationString);
    }

    /**
     * The ID must already be present; for an unknown ID the map lookup returns null and the
     * chained call throws.
     */
    public static ColumnWiseResultHashMap getUserActivityDetails(Context context, String ActivityID) {
        HexLog.d("getActivityDetails", ActivityID);
        return getActivityHashMap(context).getActivityHashMap().get(ActivityID).getActivityDetails();
    }

    /**
     * Lazy load like getEmpInfos: once cached, the store is not read again until clearData nulls
     * the cache, and Gson exceptions are not caught here.
     */
    public static ActivityHashMap getActivityHashMap(Context context) {
        ActivityHashMap retrievedActivity = loc_activityHashMap;
        if (retrievedActivity == null) {
            retrievedActivity = new Gson().fromJson(HexSharedPreferences.getString(context, "Activities", "",
                    locationString), ActivityHashMap.class);
            if (retrievedActivity != null) {
                return loc_activityHashMap = retrievedActivity;
            } else {
                return loc_activityHashMap = new ActivityHashMap();
            }
        }
        return loc_activityHashMap;
    }

    /**
     * Saved reminder with its payload, dates, flags and a numeric ID that also serves as the
     * alarm's request code.
     */
    public static class Reminder {
        ColumnWiseResultHashMap data;

        public ColumnWiseResultHashMap getData() {
            return data;
        }

        public void setData(ColumnWiseResultHashMap data) {
            this.data = data;
        }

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


        boolean enabled, repeat;
        Date date, repeat_date;
        String reminderID, activityID;

        /**
         * Falls back to the main date when no repeat date has been set.
         */
        public Date getRepeat_date() {
            if (repeat_date == null)
                return date;
            return repeat_date;
        }

        public void setRepeat_date(Date repeat_date) {
            this.repeat_date = repeat_date;
        }

        /**
         * Sets the reminder ID directly, without the activity-type digit that
         * setReminderFromActivityID appends.
         */
        public void setOverrideReminderID(String reminderID) {
            this.reminderID = reminderID;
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
            return this.reminderID;
        }

        public String getActivityID() {
            return activityID;
        }

        public void setReminderFromActivityID(Context context, String activityID, String activity) {
            this.activityID = activityID;
            reminderID = getReminderIDFromActivityID(context, activityID, activity);
        }

        public void setActivityID(String activityID) {
            this.activityID = activityID;
        }

        /**
         * Appends one digit for the activity type: for activity ID "57", meeting gives "571",
         * ticket "572", activity "573", shift update "574" and anything else "575". The result is
         * later parsed as an int request code, so the activity ID must be numeric and the combined
         * number must not exceed 2147483647.
         */
        public static String getReminderIDFromActivityID(Context context, String activityID, String activityName) {
            String reminderID = "";
            if (activityName.equalsIgnoreCase(context.getResources().getString(R.string.meeting))) {
                reminderID = activityID + "1";
            } else if (activityName.equalsIgnoreCase(context.getResources().getString(R.string.ticket))) {
                reminderID = activityID + "2";
            } else if (activityName.equalsIgnoreCase(context.getResources().getString(R.string.activity))) {
                reminderID = activityID + "3";
            } else if (activityName.equalsIgnoreCase(context.getResources().getString(R.string.shiftupdate))) {
                reminderID = activityID + "4";
            } else {
                reminderID = activityID + "5";
            }
            return reminderID;
        }
    }

    /**
     * Container saved under the "Reminders" key; its version field is written with it and checked
     * on load.
     */
    public static class ReminderHashMap implements Cloneable {
        HashMap<String, Reminder> reminderHashMap;
        public String version;

        public ReminderHashMap() {
            this.reminderHashMap = new HashMap<>();
            // Any saved map whose version differs from this literal is discarded by
            // getReminderHashMap, so changing the literal drops all stored reminders on the next
            // read.
            version = "2007.22.01";
        }

        public HashMap<String, Reminder> getReminderHashMap() {
            return reminderHashMap;
        }

        public void setReminderHashMap(HashMap<String, Reminder> reminderHashMap) {
            this.reminderHashMap = reminderHashMap;
        }

        public Reminder getReminder(String reminderHashMap) {
            return this.reminderHashMap.get(reminderHashMap);
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * On a background thread, resets the current reminder ID to "-1" and then re-arms the alarm of
     * every enabled saved reminder. Each alarm uses the reminder ID parsed as an int for its
     * request code, and any existing alarm for it is cancelled before the new one is set.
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
                        // The Date extra carries the alarm time in epoch milliseconds.
                        intent.putExtra("Date", reminder.getDate().getTime());
                        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request
                        // code, so the extras set above are the ones delivered.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(reminder.getReminderID()), intent,
                                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                        AlarmManager am = (AlarmManager)
                                context.getSystemService(Context.ALARM_SERVICE);
                        am.cancel(pendingIntent);
                        // From API 23 the exact alarm may also fire while the device is idle;
                        // older releases use set, which the system may deliver later. A time
                        // already past fires at once.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(),
                                    pendingIntent);
                        } else {
                            am.set(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingIntent);
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Reads and parses the map on every call, without a cache. The text is first parsed as a
     * JSONObject to check for a "version" key; only a map that has that key and whose version
     * equals the current literal is returned, and anything else, including an unset key or invalid
     * JSON, gives a new empty map.
     */
    public static ReminderHashMap getReminderHashMap(Context context) {
        boolean oldVersionExists = false;
        ReminderHashMap retrievedReminders = null;
        Gson gson = new Gson();
        String json = HexSharedPreferences.getString(context, "Reminders", "", locationString);
        JSONObject reminderObj = null;
        try {
            reminderObj = new JSONObject(json);
            oldVersionExists = reminderObj.has("version");
            retrievedReminders = gson.fromJson(json, ReminderHashMap.class);
        } catch (Exception e) {

        }
        if (retrievedReminders != null) {
            if (retrievedReminders != null && oldVersionExists &&
                    retrievedReminders.version != null &&
                    retrievedReminders.version.equalsIgnoreCase((new ReminderHashMap().version))) {
                return retrievedReminders;
            } else {
                return new ReminderHashMap();
            }
        } else return new ReminderHashMap();
    }

    /**
     * Uses the application context and refuses dates that have already passed.
     */
    public static boolean setReminder(Context context, Reminder reminderEntry, boolean toast) {
        return setReminder(context.getApplicationContext(), reminderEntry, toast, false);
    }

    /**
     * Replaces any saved reminder with the same ID and arms its alarm. It returns false only when
     * the date has passed and set_even_if_time_is_passed is false, and then any saved reminder
     * with that ID is removed. The context is switched to the
     * application context first.
     */
    public static boolean setReminder(Context context, Reminder reminderEntry, boolean toast, boolean set_even_if_time_is_passed) {
        context = context.getApplicationContext();
        ReminderHashMap reminderHashMap = getReminderHashMap(context);
        // An entry with the same ID is cancelled and removed first; PendingIntent matching ignores
        // extras, so the request code taken from the ID is what finds the old alarm.
        if (reminderHashMap.getReminderHashMap().get(reminderEntry.getReminderID()) != null) {
            AlarmManager alarmManager = (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE);
            try {
                Intent intent = new Intent(context, ReminderReciever.class);
                intent.putExtra("ReminderID", reminderEntry.getReminderID());
                intent.putExtra("Date", reminderHashMap.getReminderHashMap().get(reminderEntry.getReminderID()).getDate().getTime());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(reminderEntry.getReminderID()), intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                alarmManager.cancel(pendingIntent);
                reminderHashMap.getReminderHashMap().remove(reminderEntry.getReminderID());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (reminderEntry.isEnabled()) {
            long diff = reminderEntry.getDate().getTime() - System.currentTimeMillis();

            // Breaks the remaining time into days, hours, minutes and seconds for the toast.
            // Example: 1 h 30 min 20 s left is 5,420,000 ms, giving days 0, hours 1, minutes 30
            // and seconds 20.
            long seconds = diff / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;

            seconds = seconds % 60;
            hours = hours % 24;
            minutes = minutes % 60;
            String message = "";
            if (diff < 0 && !set_even_if_time_is_passed) {
                setReminderHashMap(context, reminderHashMap);
                return false;
            }
            // Leftover seconds round the minutes up, except at 59, which would otherwise show 60;
            // the example above becomes "1 Hour 31 Minutes".
            if (seconds > 0 && minutes != 59) {
                minutes = minutes + 1;
            }
            if (days > 0) {
                message += " " + days + " Day";
                if (days > 1) {
                    message += "s";
                }
            }
            if (hours > 0) {
                message += " " + hours + " Hour";

                if (hours > 1) {
                    message += "s";
                }
            }
            if (minutes > 0) {
                message += " " + minutes + " Minute";

                if (minutes > 1) {
                    message += "s";
                }
            }
            if (toast)
                Toast.makeText(context, "Reminder set for" + message + " from now", Toast.LENGTH_SHORT).show();

            // Saved before the broadcast or alarm below, so the entry is already in the store when
            // the broadcast is sent.
            reminderHashMap.getReminderHashMap().put(reminderEntry.getReminderID(), reminderEntry);
            setReminderHashMap(context, reminderHashMap);
            Intent intent = new Intent(context, ReminderReciever.class);
            intent.putExtra("ReminderID", reminderEntry.getReminderID());
            intent.putExtra("Date", reminderEntry.getDate().getTime());
            // A past date that was let through fires at once by direct broadcast instead of by an
            // alarm.
            if (reminderEntry.getDate().getTime() < System.currentTimeMillis()) {
                context.sendBroadcast(intent);
            } else {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(reminderEntry.getReminderID()), intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                AlarmManager am = (AlarmManager)
                        context.getSystemService(Context.ALARM_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminderEntry.getDate().getTime(),
                            pendingIntent);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, reminderEntry.getDate().getTime(), pendingIntent);
                }
            }
        } else {
            // A disabled reminder is saved without an alarm; any earlier alarm for its ID was
            // cancelled above.
            reminderHashMap.getReminderHashMap().put(reminderEntry.getReminderID(), reminderEntry);
            setReminderHashMap(context, reminderHashMap);
        }
        return true;
    }

    /**
     * Overwrites the whole reminder map; the version field is included, so getReminderHashMap
     * accepts the map on the next read.
     */
    public static void setReminderHashMap(Context context, ReminderHashMap reminderHashMap) {
        HexSharedPreferences.saveString(context, "Reminders", new Gson().toJson(reminderHashMap), locationString);
    }

    /**
     * Reads the stored map afresh; null when no reminder has that ID.
     */
    public static Reminder getReminder(Context context, String reminderID) {
        HexLog.w("getreminder", reminderID);
        return getReminderHashMap(context.getApplicationContext()).getReminder(reminderID);
    }

    /**
     * Needs an Activity context for its window manager; returns the width in pixels of the default
     * display.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        return width;
    }

    public static boolean getLiveTrackingEnabled(Context context) {
        return HexSharedPreferences.getBoolean(context, "LiveTrackingEnabled", false, locationString);
    }

    public static void setLiveTrackingEnabled(Context context, boolean liveTrackingEnabled) {
        HexSharedPreferences.saveBoolean(context, "LiveTrackingEnabled", liveTrackingEnabled, locationString);
    }

    public static String getLastLoggedLocation(Context context) {
        return HexSharedPreferences.getString(context, "LastLoggedLocation", "-1", locationString);
    }

    public static void setLastLoggedLocation(Context context, String lastLoggedLocation) {
        HexSharedPreferences.saveString(context, "LastLoggedLocation", lastLoggedLocation, locationString);
    }

    public static void setLiveTrackingInterval(Context context, int mins) {
        HexSharedPreferences.saveInt(context, "LiveTrackingInterval", mins, locationString);
    }

    /**
     * Defaults to 5 minutes.
     */
    public static int getLiveTrackingInterval(Context context) {
        return HexSharedPreferences.getInt(context, "LiveTrackingInterval", 5, locationString);
    }

    public static boolean getIsLiveTrackerAlarmRunning(Context context) {
        return HexSharedPreferences.getBoolean(context, "IsLiveTrackerAlarmRunning", false, locationString);
    }

    public static void setIsLiveTrackerAlarmRunning(Context context, boolean liveTrackingEnabled) {
        HexSharedPreferences.saveBoolean(context, "IsLiveTrackerAlarmRunning", liveTrackingEnabled, locationString);
    }

    public static boolean checkLocationOutsideOrg(Context context, HrLocation location) {
        return checkLocationOutsideOrg(context, location.getCoordinates());
    }

    /**
     * Returns false as soon as the point lies within range of any site in the stored list, and
     * true when none is in range. Each entry is "lat,lng", with range 100, or "lat,lng,range"; the
     * range is divided by 1000 before the comparison, so "a,b,250" compares the distance against
     * 0.25. Any exception, including the unset "-1", which has no second field, counts as outside.
     */
    public static boolean checkLocationOutsideOrg(Context context, String latlng) {
        try {
            String orgGpsCoordinates = getOrgGPSCoordinates(context);
            String[] orgCoordinatesV2 = orgGpsCoordinates.split(";");
            for (int j = 0; j < orgCoordinatesV2.length; j++) {
                String[] orgCoordinatesSplit = orgCoordinatesV2[j].split(",");

                String orgRange = orgCoordinatesSplit.length != 3 ? "100" : orgCoordinatesSplit[2];
                if (LocationService.calculateDistance
                        (LocationService.getLatLang(latlng),
                                LocationService.getLatLang(orgCoordinatesSplit[0], orgCoordinatesSplit[1])) < Double.parseDouble(orgRange) / 1000) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    public static void setLastLocationFetchTime(Context context, long lastLocationFetchTime) {
        HexSharedPreferences.saveLong(context, "LastLocationFetchTime", lastLocationFetchTime, locationString);
    }

    /**
     * 0 when no fetch has been recorded.
     */
    public static long getLastLocationFetchTime(Context context) {
        long lastLocationFetchTime = HexSharedPreferences.getLong(context, "LastLocationFetchTime",
                0, locationString);
        return lastLocationFetchTime;
    }

    public static long lastFetchTime = -1;

    /**
     * Cache behind getSelfieData; clearData nulls it.
     */
    public static ColumnWiseResultHashMap loc_selfieData = null;


    /**
     * Updates the cache and the store, under the key "setSelfieData".
     */
    public static void setSelfieData(Context context, ColumnWiseResultHashMap selfieData) {
        loc_selfieData = selfieData;
        HexSharedPreferences.saveString(context, "setSelfieData", new Gson().toJson(selfieData), locationString);
    }

    /**
     * Returns the cache when present; otherwise it parses the store, and a null parse is not
     * cached, so the store is read again on the next call.
     */
    public static ColumnWiseResultHashMap getSelfieData(Context context) {
        ColumnWiseResultHashMap retSelfieData = loc_selfieData;
        if (retSelfieData != null) {
            return retSelfieData;
        }
        return loc_selfieData = new Gson().fromJson(HexSharedPreferences.getString(context, "setSelfieData", "",
                locationString), ColumnWiseResultHashMap.class);
    }
}
