/*
 * Keeps the app's user, organisation, shift and feature settings in a private SharedPreferences
 * file named by locationString, with reminders kept apart in the file named by reminderLocation,
 * and offers the static getters, setters and formatting helpers the rest of the app calls. Missing
 * string values read back as "-1", and saveDataFromResult copies a server result into these keys
 * while skipping "-1" columns. Employee records, activity details, navigation counts and selfie
 * data are stored as Gson JSON and cached in static fields after the first read, so writers update
 * both the cache and the file, and clearData resets both. Employee photos are written to files,
 * loaded into views with Glide, and the views are remembered per employee so setEmpPhoto can
 * repaint them when a new revision arrives. Reminders are stored as one JSON map and turned into
 * exact AlarmManager broadcasts to ReminderReciever, using the numeric reminder ID as the
 * PendingIntent request code.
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

import static android.content.Context.MODE_PRIVATE;

/**
 * Nearly every member is static and reads or writes the same preference files; only the ticket
 * helpers near the end are instance members, so they need an instance of this class, and their
 * Ticket type is an inner class bound to that instance.
 */
public class UserInformation_temp {

    /**
     * Cache of the parsed "Activities" JSON, filled by getActivityHashMap and replaced by
     * setActivityDetails; null means the next read goes back to preferences.
     */
    static ActivityHashMap loc_activityHashMap;



    public static int ReviewInterval = 10;
    /**
     * The value getNextReviewCount returns before any count has been stored.
     */
    public static int initialReviewInterval = 4;
    /**
     * Name of the main preferences file; nearly every getter and setter here uses it, and
     * setEmpPhoto also builds photo file names from it.
     */
    public static String locationString = "UserDetails";
    /**
     * Separate preferences file for the reminder map, so getReminderHashMap and setReminderHashMap
     * never touch the user settings; clearData clears this file as well.
     */
    public static String reminderLocation = "Reminders";
    public static String stringLocation = "StringValues";
    /**
     * Set to the last Activity passed to a tracked setEmpPhotoToHolder call, so it holds a static
     * reference to that Activity.
     */
    public static Activity activity;
    public static NavigationCountHashMap loc_NavigationCountHashMap;
    /**
     * Maps a holder view's hashCode to the EmpID it was last asked to show, so late photo loads
     * and refreshes can tell whether the view has since been reused for another employee.
     */
    public static HashMap<Integer, String> hashCodeToEmpID;
    /**
     * Views showing an employee photo, keyed first by EmpID and then by the holder itself, kept so
     * setEmpPhoto can repaint every view of that employee when a new photo arrives.
     */
    public static HashMap<String,HashMap<Object, HolderWQuality>> holderWQualityList;
    public static long lastFetchTime = -1L;

    /**
     * Counter behind getUniqueID; the first call returns 1212.
     */
    static int uniqueID =1211;

    /**
     * One remembered photo view: holder is the view, size the pixel override (-1 for none),
     * addOnClick repeats the forceNotPrev flag so a repaint restores the profile click, and
     * context is the Activity whose UI thread does the repaint.
     */
    public static class HolderWQuality
    {
        public Object holder;
        public int size;
        boolean addOnClick = false;
        Activity context;
    }

    // Drops holders whose Activity is gone, so destroyed screens are not kept or repainted.
    private static void pruneDestroyedHolders()
    {
        // Walks every employee's holder map; entries are removed through the iterator, so the map
        // can shrink during the walk without a ConcurrentModificationException.
        for (HashMap<Object, HolderWQuality> holders : holderWQualityList.values())
        {
            Iterator<HolderWQuality> it = holders.values().iterator();
            while (it.hasNext())
            {
                Activity owner = it.next().context;
                // A null owner is dropped too, since setEmpPhoto would have no UI thread to
                // repaint it on.
                if (owner == null || owner.isDestroyed())
                {
                    it.remove();
                }
            }
        }
    }

    /**
     * Pre-increments the shared counter, so each call in the process gets a higher value than the
     * one before; REQUEST_ENABLE_REMINDER takes its value from here during class initialization.
     */
    public static int getUniqueID() {
        uniqueID += 1;
        return uniqueID;
    }

    /**
     * Builds a one-line description, e.g. brand B and model M on API 33 give "Device=B:M, Api=33".
     */
    public static String getDeviceInfo()
    {
        return "Device="+ Build.BRAND+":"+ Build.MODEL+", Api="+ Build.VERSION.SDK_INT;
    }

    public static String getAppVersion(Context context)
    {
        return context.getResources().getString(R.string.Version);
    }

    /**
     * Case-insensitive containment checked in both directions, so "Sales" and "sales team" match
     * whichever way round they are passed; an empty string matches anything, and a null argument
     * throws.
     */
    public static boolean checkContains(String first,String second)
    {
        return first.toLowerCase().contains(second.toLowerCase()) || second.toLowerCase().contains(first.toLowerCase());
    }

    /**
     * Uses VibrationEffect from API 26 on, and the older millisecond overload below that; time is
     * in milliseconds.
     */
    public static void vibrate(Context context,int time)
    {
        Vibrator v = (Vibrator)context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(time);
        }
    }

    /**
     * Same as the two-argument form but with an explicit amplitude, which only API 26 and above
     * can apply; older devices vibrate at their fixed strength.
     */
    public static void vibrate(Context context,int time,int amplitude)
    {
        Vibrator v = (Vibrator)context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(time, amplitude));
        } else {
            v.vibrate(time);
        }
    }

    /**
     * Opens this app's system details page through a package: Uri and reports back to the caller's
     * onActivityResult with request_code.
     */
    public static void openAppSettings(Activity activity,int request_code)
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, request_code);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone; on any parse failure it logs and
     * returns the current time instead of null, so a bad string reads the same as "now".
     */
    public static Date getDateFromDateTime(String date)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date parsed = null;
        try {
            parsed = format.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            parsed = new Date(System.currentTimeMillis());
        }
        return parsed;
    }

    /**
     * Stores whether the storage permission was granted; the DeniedOnce getter below reads the
     * same key, and the audio and camera pairs work the same way.
     */
    public static void setStoragePermissionResult(Context context,boolean result)
    {
        saveBoolean(context,result,"StoragePermission");
    }

    /**
     * Defaults to true when nothing is stored, so this returns false until a false result has been
     * saved.
     */
    public static boolean getStoragePermissionDeniedOnce(Context context)
    {
        return !getBoolean(context,"StoragePermission",true);
    }

    public static void setAudioPermissionResult(Context context,boolean result)
    {
        saveBoolean(context,result,"AudioPermission");
    }

    public static boolean getAudioPermissionDeniedOnce(Context context)
    {
        return !getBoolean(context,"AudioPermission",true);
    }

    public static void setCameraPermissionResult(Context context,boolean result)
    {
        saveBoolean(context,result,"CameraPermission");
    }

    public static boolean getCamerPermissionDeniedOnce(Context context)
    {
        return !getBoolean(context,"CameraPermission",true);
    }

    /**
     * Reads a six-digit "yyMMdd" ID with a two-digit year; like getDateFromDateTime it falls back
     * to the current time when parsing fails.
     */
    public static Date getDateFromDateID(String date)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd");

        Date parsed = null;
        try {
            parsed = format.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            parsed = new Date(System.currentTimeMillis());
        }
        return parsed;
    }

    /**
     * Inverse of getDateFromDateID; the time of day is dropped.
     */
    public static String getDateIDFromDate(Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd");

        String parsed = format.format(date);
        return parsed;
    }



    /**
     * Counts calendar days, not 24-hour spans. Within one year it is the difference of day-of-year
     * numbers. Across years the later date is moved into sDate, stepped back one year at a time
     * while adding each earlier year's length, and then the day-of-year difference is added: day
     * 360 of a 365-day year to day 5 of the next gives 365 + (5 - 360) = 10. The sign follows
     * endDate minus startDate, so swapping the arguments gives -10.
     */
    public static int getDaysBetween(Date startDate, Date endDate) {

        Calendar sDate = Calendar.getInstance();
        Calendar eDate = Calendar.getInstance();
        sDate.setTime(startDate);
        eDate.setTime(endDate);

        int daysBetween = 0;

        // Same-year case: the absolute day-of-year gap; the sign is applied at the end.
        if (sDate.get(Calendar.YEAR) == eDate.get(Calendar.YEAR)) {
            daysBetween = Math.abs(sDate.get(Calendar.DAY_OF_YEAR) - eDate.get(Calendar.DAY_OF_YEAR));
        } else {
            // Only the later year may be stepped back, so the Calendars are swapped when endDate
            // is the later one.
            if (eDate.get(Calendar.YEAR) > sDate.get(Calendar.YEAR)) {
                Calendar temp = sDate;
                sDate = eDate;
                eDate = temp;
            }
            int fixedDay = sDate.get(Calendar.DAY_OF_YEAR);
            // sDate.add moves sDate back one year and getActualMaximum then reads that earlier
            // year's length, so leap years count 366.
            while (sDate.get(Calendar.YEAR) > eDate.get(Calendar.YEAR)) {
                sDate.add(Calendar.YEAR, -1);
                daysBetween += sDate.getActualMaximum(Calendar.DAY_OF_YEAR);
            }

            daysBetween += (fixedDay - eDate.get(Calendar.DAY_OF_YEAR));
        }

        // Negates only when endDate is before startDate and the count is not already negative.
        if ((endDate.getTime() - startDate.getTime()) < 0 && daysBetween >= 0)
            daysBetween = -daysBetween;

        return daysBetween;
    }

    /**
     * Defaults to the 12-hour form.
     */
    public static String minsToTimeString(int totalMins)
    {
        return minsToTimeString(totalMins,true);
    }

    /**
     * Splits minutes since midnight into hours and minutes: 810 gives "01:30 Pm", 0 gives "12:00
     * Am", 720 gives "12:00 PM", and with use12Hrs false 810 gives "13:30". Values of 1440 or more
     * are not wrapped, so 1500 in 24-hour form gives "25:00".
     */
    public static String minsToTimeString(int totalMins,boolean use12Hrs)
    {
        int hours = totalMins / 60;
        int mins = totalMins % 60;
        if(use12Hrs)
        {
            String ampm = "Am";
            // Hour 0 is shown as 12 with the morning suffix.
            if(hours==0)
            {
                hours=12;
            }
            else if(hours==12)
            {
                ampm="PM";
            }
            else if(hours>12)
            {
                hours-=12;
                ampm="Pm";
            }
            String hourString = String.format("%02d", hours);
            String minString = String.format("%02d", mins);
            return hourString+":"+minString+" "+ampm;
        }
        else {
            return String.format("%02d:%02d", hours, mins);
        }
    }

    /**
     * Formats with the same pattern getDateFromDateTime parses, so the two round-trip to the
     * second.
     */
    public static String getDateTimeFromDate(Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return format.format(date);
    }

    public static void openSuggestionDialog(Context context)
    {
        Intent intent = new Intent(context,SuggestionDialog.class);
        context.startActivity(intent);
    }

    public static void openHelper(Activity activity,View view,int request_code)
    {
        Intent intent = new Intent(activity,HelpActivity.class);
        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,view,"Helper");
        activity.startActivityForResult(intent,request_code,activityOptions.toBundle());
    }

    /**
     * Current time in milliseconds followed directly by the device's ANDROID_ID, so two tokens
     * from one device differ whenever their milliseconds differ.
     */
    public static String getUniqueSubmitToken(Context context)
    {
        return System.currentTimeMillis() + getAndroidID(context);
    }

    /**
     * Base64.DEFAULT inserts line breaks, so the output ends with a newline and long inputs are
     * wrapped; decodeBase64 accepts that form.
     */
    public static String encodeToBase64(String string)
    {
        byte[] data = new byte[0];
        try {
            data = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(data, Base64.DEFAULT);
        return base64;
    }

    /**
     * "-1" is returned only if UTF-8 is reported unsupported; malformed Base64 makes Base64.decode
     * throw IllegalArgumentException out of this method.
     */
    public static String decodeBase64(String string)
    {
        byte[] data = Base64.decode(string, Base64.DEFAULT);
        String text = "-1";
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    

    /**
     * Clears local state: sends FetcherServiceV2 a "Stop" action, deletes files in the cache
     * directory, wipes both preference files, then nulls the static caches so the next getter
     * reloads from the now empty files instead of serving old data.
     */
    public static void clearData(Context context) {
        try {
            // Sent through startService; failures such as background start limits are caught so
            // the rest of the clearing still runs.
            Intent serviceIntent = new Intent(context,FetcherServiceV2.class);
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            serviceIntent.setAction("Stop");
            context.startService(serviceIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



        try {
            File dir = context.getCacheDir();
            File[] files = dir.listFiles();
            if (files != null) {
                // Only top-level entries are removed, because File.delete fails on a non-empty
                // subdirectory; deleteCache recurses instead.
                for (File file:files
                     ) {
                    file.delete();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();

        SharedPreferences.Editor reminderEditor = context.getSharedPreferences(UserInformation_temp.reminderLocation,MODE_PRIVATE).edit();
        reminderEditor.clear();
        reminderEditor.commit();

        // Resetting timeGap to 0 makes getServerTimeGap re-read preferences, where the key is now
        // gone and -1 comes back.
        locEmpHashmap = null;
        loc_activityHashMap = null;
        loc_NavigationCountHashMap = null;
        loc_selfieData = null;
        timeGap = 0;
    }
    public static boolean getRestartApp(Context context)
    {
        return (context.getSharedPreferences(locationString,MODE_PRIVATE).getBoolean("RestartApp",false));
    }

    public static void setRestartApp(Context context,boolean restart)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putBoolean("RestartApp",restart);
        editor.commit();
    }

    /**
     * In-memory copy of the server time gap; 0 means not loaded yet.
     */
    static private long timeGap = 0;

    /**
     * Loads once from preferences and then serves the cached value; a missing key yields -1, which
     * is cached, while a stored gap of exactly 0 is re-read on every call because 0 is the
     * not-loaded marker.
     */
    public static long getServerTimeGap(Context context)
    {
        if(timeGap!=0)
            return timeGap;

        return (timeGap = context.getSharedPreferences(locationString,MODE_PRIVATE).getLong("ServerTimeGap",-1));
    }

    /**
     * Updates the cache before writing, so readers in this process see the new gap at once.
     */
    public static void setServerTimeGap(Context context,long timeGap1)
    {
        timeGap=timeGap1;
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putLong("ServerTimeGap",timeGap1);
        editor.commit();
    }

    public static long getLastValidationMillis(Context context)
    {
        return (context.getSharedPreferences(locationString,MODE_PRIVATE).getLong("LastValidationMillis",-1));
    }

    public static void setLastValidationMillis(Context context,long time)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putLong("LastValidationMillis",time);
        editor.commit();
    }

    public static boolean getShowReviewDialog(Context context)
    {
        return (context.getSharedPreferences(locationString,MODE_PRIVATE).getBoolean("ShowReviewDialog",true));
    }

    public static void setShowReviewDialog(Context context,boolean showreview1)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putBoolean("ShowReviewDialog",showreview1);
        editor.commit();
    }

    public static void setNextReviewCount(Context context,int next)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putInt("NextReviewCount",next);
        editor.commit();
    }

    public static int getNextReviewCount(Context context)
    {
        // Falls back to initialReviewInterval, 4, until setNextReviewCount stores a value.
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getInt("NextReviewCount",initialReviewInterval);
    }

    public static boolean getIsAttendanceMachinePresent(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getBoolean("IsAttendanceMachinePresent",false);
    }


    /**
     * Defaults to true, unlike the two selfie flags below, which default to false.
     */
    public static boolean getScanQRCodeOnCheckout(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getBoolean("ScanQRCodeOnCheckout",true);

    }

    public static void setScanQRCodeOnCheckout(Context context,boolean isValue)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putBoolean("ScanQRCodeOnCheckout",isValue);
        editor.commit();
    }

    public static boolean getClickSelfieOnCheckout(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getBoolean("ClickSelfieOnCheckout",false);

    }

    public static void setClickSelfieOnCheckout(Context context,boolean isValue)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putBoolean("ClickSelfieOnCheckout",isValue);
        editor.commit();
    }

    public static boolean getClickSelfieOnCheckin(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getBoolean("ClickSelfieOnCheckin",false);

    }

    public static void setClickSelfieOnCheckin(Context context,boolean isValue)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putBoolean("ClickSelfieOnCheckin",isValue);
        editor.commit();
    }

    public static void setIsAttendanceMachinePresent(Context context,boolean present)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putBoolean("IsAttendanceMachinePresent",present);
        editor.commit();
    }

    public static boolean getShowAds(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getBoolean("ShowAds",true);
    }

    public static void setShowAds(Context context,boolean showAds1)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putBoolean("ShowAds",showAds1);
        editor.commit();
    }

    /**
     * Raw coordinate list that checkLocationOutsideOrg splits into ";"-separated "lat,lng" or
     * "lat,lng,range" entries; "-1" when unset.
     */
    public static String getOrgGPSCoordinates(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("OrgGPSCoordinates","-1");
    }

    public static void setOrgGPSCoordinates(Context context,String coord)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("OrgGPSCoordinates",coord);
        editor.commit();
    }

    public static boolean getCheckinGPSActive(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(locationString,MODE_PRIVATE).getBoolean("CheckinGPSActive",false);
    }

    public static void setCheckinGPSActive(Context context,boolean active)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putBoolean("CheckinGPSActive",active);
        editor.commit();
    }

    public static String getCheckinGPSRange(Context context)
    {
        // The range is kept as a string, "100" by default.
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("CheckinGPSRange","100");
    }

    public static void setCheckinGPSRange(Context context,String range)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("CheckinGPSRange",range);
        editor.commit();
    }

    public static String getManagerQRCode(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("ManagerQRCode","-1");
    }

    public static void setManagerQRCode(Context context,String qrcode)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("ManagerQRCode",qrcode);
        editor.commit();
    }

    public static String getGmailAccountName(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("GmailAccountName","-1");
    }

    /**
     * When the stored account differs, ignoring case, from the new one, the link-calendar tile is
     * turned back on before the new name is saved; the first call compares against the "-1"
     * default, so it also triggers this unless the new value is "-1".
     */
    public static void setGmailAccountName(Context context,String qrcode)
    {
        if(!getGmailAccountName(context).equalsIgnoreCase(qrcode))
        {
            setShowLinkCalnedarTile(context,true);
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("GmailAccountName",qrcode);
        editor.commit();
    }

    public static boolean getCalendarSynced(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getBoolean("CalendarSynced",false);
    }

    public static void setCalendarSynced(Context context,boolean synced)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putBoolean("CalendarSynced",synced);
        editor.commit();
    }

    public static boolean getShowLinkCalendarTile(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getBoolean("ShowLinkCalendarTile",true);
    }

    public static void setShowLinkCalnedarTile(Context context,boolean show)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putBoolean("ShowLinkCalendarTile",show);
        editor.commit();
    }

    public static String getTrackHrCalendarID(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("TrackHrCalendarID","-1");
    }

    public static void setTrackHrCalendarID(Context context,String calendarID)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("TrackHrCalendarID",calendarID);
        editor.commit();
    }


    /**
     * Generic boolean writer into the main file; the permission setters above go through it.
     */
    public static void saveBoolean(Context context,boolean value,String variablename)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putBoolean(variablename,value);
        editor.commit();
    }

    public static boolean getBoolean(Context context,String variablename,boolean defaultValue)
    {
        return (context.getSharedPreferences(locationString,MODE_PRIVATE).getBoolean(variablename,defaultValue));
    }

    public static void saveString(Context context,String key,String value)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString(key,value);
        editor.commit();
    }

    /**
     * Returns "-1" for a missing key, the same absent marker the typed string getters use.
     */
    public static String getString(Context context,String key)
    {
        return (context.getSharedPreferences(locationString,MODE_PRIVATE).getString(key,"-1"));
    }

    /**
     * True only on API 23 and above when the app is not on the battery optimization ignore list;
     * older versions, a missing PowerManager or any exception give false.
     */
    public static boolean isBatteryOptimizationEnabled(Context context)
    {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (pm != null) {
                    boolean isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(context.getPackageName());
                    if (!isIgnoringOptimizations) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
        return false;
    }


    /**
     * Returns the stored API base path, or a built-in default when none has been saved.
     */
    public static String getApiPath(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("ApiPath","https://backend.example/api/");
    }

    public static String getMainApiPath(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("MainApiPath","https://backend.example/api/");
    }

    public static void setApiPath(Context context,String api_path)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("ApiPath",api_path);
        editor.commit();
    }

    public static void setMainApiPath(Context context,String api_path)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("MainApiPath",api_path);
        editor.commit();
    }

    public static String getPhoneNumber(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("PhoneNumber","-1");
    }

    public static void setPhoneNumber(Context context,String phoneNumber)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("PhoneNumber",phoneNumber);
        editor.commit();
    }

    public static void setShiftStatus(Context context,String shiftStatus)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("ShiftStatus",shiftStatus);
        editor.commit();
    }

    public static void setCheckinType(Context context,String checkinType)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("CheckinType",checkinType);
        editor.commit();
    }

    public static void setShiftDayType(Context context,String shiftDayType)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("ShiftDayType",shiftDayType);
        editor.commit();
    }

    public static String getShiftDayType(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("ShiftDayType","-1");
    }

    public static String getCheckinType(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("CheckinType","-1");
    }

    public static String getCurShiftOpenTime(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("CurShiftOpenTime","-1");
    }

    /**
     * A null time is stored as "-1", so the getter's absent marker also covers an explicit null.
     */
    public static void setCurShiftOpenTime(Context context,String shiftOpenTime)
    {
        if(shiftOpenTime==null)
            shiftOpenTime="-1";
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("CurShiftOpenTime",shiftOpenTime);
        editor.commit();
    }

    public static String getCurCheckoutTime(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("CurCheckoutTime","-1");
    }

    public static void setCurCheckoutTime(Context context,String shiftCheckoutTime)
    {
        if(shiftCheckoutTime==null)
            shiftCheckoutTime="-1";
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("CurCheckoutTime",shiftCheckoutTime);
        editor.commit();
    }

    public static String getShiftStatus(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("ShiftStatus","0");
    }

    /**
     * Open means the stored ShiftStatus equals "1"; the missing default "0" reads as closed.
     */
    public static boolean getShiftOpen(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("ShiftStatus","0").equalsIgnoreCase("1");
    }

    public static void setQRCode(Context context,String qrcode)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("QRCode",qrcode);
        HexLog.w("UserInformation","set QRCode -"+qrcode);
        editor.commit();
    }

    public static String getQRCode(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("QRCode","-1");
    }

    

    public static void setUserName(Context context,String username)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        HexLog.w("UserInformation","set Username -"+username);
        editor.putString("Username",username);
        editor.commit();
    }

    public static String getUserName(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("Username","-1");
    }

    public static void setFirstName(Context context,String firstname)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("FirstName",firstname);
        editor.commit();
    }

    public static String getFirstName(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("FirstName","-1");
    }

    public static void setLastName(Context context,String lastname)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("LastName",lastname);
        editor.commit();
    }

    public static String getLasttName(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("LastName","-1");
    }

    public static void setUserID(Context context,String userName)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        HexLog.w("UserInformation","set UserID -"+userName);
        editor.putString("UserID",userName);
        editor.commit();
    }

    public static String getUserID(Context context)
    {
        // Reads through the application context, so any Context, including a service or receiver,
        // reaches the same file.
        return context.getApplicationContext().getSharedPreferences(locationString,MODE_PRIVATE).getString("UserID","-1");
    }

    public static void setOrganisation(Context context,String organisationName)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("OrgName",organisationName);
        editor.commit();
    }

    public static String getOrganization(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("OrgName","-1");
    }

    public static void setUserImg(Context context,String userImg_BitStringBase64)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("UserImg",userImg_BitStringBase64);
        editor.commit();
    }


    /**
     * Decodes the Base64 image saved by setUserImg; a decode exception gives null, and
     * BitmapFactory also returns null for bytes that are not an image, such as when nothing was
     * stored.
     */
    public static Bitmap getUserImgBitmap(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(locationString,MODE_PRIVATE);

        try {
            String userImgBase64 = preferences.getString("UserImg","-1");
            byte[] byteArray = android.util.Base64.decode(userImgBase64, android.util.Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(byteArray,0,byteArray.length);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static String getUserImg(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("UserImg","-1");
    }

    /**
     * Sets the API path first and then the org database name, each in its own commit.
     */
    public static void setOrgDB(Context context,String orgname,String api_path)
    {
       setApiPath(context,api_path);
       setOrgDB(context,orgname);
    }

    public static String getOrgDB(Context context)
    {
        // Returns the stored org database name, or a fixed default name when unset.
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("OrgDB","HRApp_OrgDb_Hex");
    }

    public static void setOrgDB(Context context,String orgDB)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("OrgDB",orgDB);
        editor.commit();
    }

    /**
     * Returns false, optionally after a warning dialog, when app notifications are off, or on API
     * 26 and above when the "Reminder" channel exists with importance NONE. Older versions with
     * notifications on, and any exception, return true. When showPopup is true the dialog button
     * casts context to Activity, so the caller must pass one; the settings screen reports back
     * with REQUEST_ENABLE_REMINDER.
     */
    public static boolean checkReminderChannelActivated(Context context, boolean showPopup)
    {
        try {
            boolean areNotificationEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
            if (!areNotificationEnabled) {
                if (showPopup) {
                    AlertDialog dialog = new CustomAlertDialog().getBuilder(context)
                            .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((Activity) context).startActivityForResult(getReminderNotificationSettingsIntent(context), REQUEST_ENABLE_REMINDER);
                                }
                            }).create();

                    dialog.setIcon(R.drawable.error);
                    dialog.setTitle(Html.fromHtml("<b><p style=\"color:#FF0000\";>WARNING</p></b>"));
                    dialog.setMessage("Reminder will not work as notifications for this app is blocked!\n\nPlease click open settings and enable reminders notification category");
                    dialog.show();
                }
                return false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = manager.getNotificationChannel("Reminder");
                if (channel == null) // channel not created yet, treat as active
                    return true;
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    if (showPopup) {
                        AlertDialog dialog = new CustomAlertDialog().getBuilder(context)
                                .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((Activity) context).startActivityForResult(getReminderNotificationSettingsIntent(context), REQUEST_ENABLE_REMINDER);
                                    }
                                }).create();

                        dialog.setIcon(R.drawable.error);
                        dialog.setTitle(Html.fromHtml("<b><p style=\"color:#FF0000\";>WARNING</p></b>"));
                        dialog.setMessage("Reminder will not work as notifications for this app is blocked!\n\nPlease click open settings and enable reminders notification category");
                        dialog.show();
                    }
                    return false;
                }
            }
        }
        catch (Exception ex)
        {

        }

        return true;
    }

    /**
     * Taken from getUniqueID while the class initializes; uniqueID is declared earlier, so it is
     * already 1211 and this field becomes 1212.
     */
    public static int REQUEST_ENABLE_REMINDER = getUniqueID();
    /**
     * Opens the app notification settings; when app notifications are on, the block must be on the
     * channel, so the "Reminder" channel ID is added to land on that channel's page.
     * FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context as well.
     */
    public static Intent getReminderNotificationSettingsIntent(Context context)
    {
        Intent intent;
        intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        boolean areNotificationEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (areNotificationEnabled) {
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "Reminder");
        }
        return intent;
    }

    public static void setOrgPhotoUpdateID(Context context,String orgPhotoUpdateID)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("OrgPhotoUpdateID",orgPhotoUpdateID);
        editor.commit();
    }

    public static String getOrgPhotoUpdateID(Context context)
    {
        // Defaults to "0" rather than the usual "-1".
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("OrgPhotoUpdateID","0");
    }

    /**
     * Keeps ReminderReciever's static CurrReminderID in step with the stored value, writing
     * through the application context.
     */
    public static void setCurrentReminderID(Context context,String currentReminderID)
    {
        ReminderReciever.CurrReminderID = currentReminderID;
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("CurrentReminderID",currentReminderID);
        editor.commit();
    }
    /**
     * Reads the stored ID and also copies it into ReminderReciever.CurrReminderID, so every read
     * refreshes that static field.
     */
    public static String getCurrentReminderID(Context context)
    {
        return ReminderReciever.CurrReminderID = context.getApplicationContext().getSharedPreferences(locationString,MODE_PRIVATE).getString("CurrentReminderID","-1");
    }

    

    /**
     * Copies the first row of a server result into preferences. For most columns the value "-1"
     * means leave the stored setting as it is, and flag columns become true only for "1".
     * CheckinType, ShiftDayType and the shift time columns are instead checked for column
     * presence, so a present "-1" is stored. A null resultHashMap does nothing.
     */
    public static void saveDataFromResult(Context context,ColumnWiseResultHashMap resultHashMap)
    {
        if(resultHashMap!=null) {
            if (!resultHashMap.getColumnValue("Username",0).equals("-1")) {
                setUserName(context, resultHashMap.getColumnValue("Username",0));
            }

            if (!resultHashMap.getColumnValue("ShowAds",0).equals("-1")) {
                setShowAds(context, resultHashMap.getColumnValue("ShowAds",0).equalsIgnoreCase("1"));
            }

            if (!resultHashMap.getColumnValue("OrganisationName",0).equals("-1")) {
                setOrganisation(context, resultHashMap.getColumnValue("OrganisationName",0));
            }

            if (!resultHashMap.getColumnValue("FirstName",0).equals("-1")) {
                setFirstName(context, resultHashMap.getColumnValue("FirstName",0));
            }
            // EmailID goes through setGmailAccountName, which re-shows the link-calendar tile when
            // the account changes.
            if (!resultHashMap.getColumnValue("EmailID",0).equals("-1")) {
                setGmailAccountName(context, resultHashMap.getColumnValue("EmailID",0));
            }

            if (!resultHashMap.getColumnValue("LastName",0).equals("-1")) {
                setLastName(context, resultHashMap.getColumnValue("LastName",0));
            }

            if (!resultHashMap.getColumnValue("QRCode",0).equals("-1")) {
                setQRCode(context, resultHashMap.getColumnValue("QRCode",0));
            }

            if (!resultHashMap.getColumnValue("OrgDB",0).equals("-1")) {
                setOrgDB(context, resultHashMap.getColumnValue("OrgDB",0));
            }

            if (!resultHashMap.getColumnValue("ShiftStatus",0).equalsIgnoreCase("-1")) {
                setShiftStatus(context, resultHashMap.getColumnValue("ShiftStatus",0));
            }


            if (resultHashMap.getColumn("CheckinType")!=null)
            {
                if (resultHashMap.getColumnValue("CheckinType",0) != null) {
                    setCheckinType(context, resultHashMap.getColumnValue("CheckinType",0));
                }
            }
            if (resultHashMap.getColumn("ShiftDayType")!=null)
            {
                if (resultHashMap.getColumnValue("ShiftDayType",0) != null) {
                    setShiftDayType(context, resultHashMap.getColumnValue("ShiftDayType",0));
                }
            }
            if (resultHashMap.getColumn("CurShiftOpenTime")!=null)
            {
                setCurShiftOpenTime(context, (resultHashMap.getColumnValue("CurShiftOpenTime",0) == null ? "-1" : resultHashMap.getColumnValue("CurShiftOpenTime",0)));
            }


            // CurShiftCheckoutTime and CurCheckoutTime both write the same preference; when both
            // columns are present, the CurCheckoutTime value, applied second, is the one kept.
            if (resultHashMap.getColumn("CurShiftCheckoutTime")!=null)
            {
                setCurCheckoutTime(context, (resultHashMap.getColumnValue("CurShiftCheckoutTime",0) == null ? "-1" : resultHashMap.getColumnValue("CurShiftCheckoutTime",0)));
            }

            if (resultHashMap.getColumn("CurCheckoutTime")!=null)
            {
                setCurCheckoutTime(context, (resultHashMap.getColumnValue("CurCheckoutTime",0) == null ? "-1" : resultHashMap.getColumnValue("CurCheckoutTime",0)));
            }

            if (!resultHashMap.getColumnValue("UserID",0).equalsIgnoreCase("-1")) {
                setUserID(context, resultHashMap.getColumnValue("UserID",0));
            }

            // A server-sent ApiPath replaces the stored base path, so later getApiPath calls
            // return it.
            if (!resultHashMap.getColumnValue("ApiPath",0).equalsIgnoreCase("-1")) {
                setApiPath(context, resultHashMap.getColumnValue("ApiPath",0));
            }

            if (!resultHashMap.getColumnValue("PhoneNo",0).equalsIgnoreCase("-1")) {
                setPhoneNumber(context, resultHashMap.getColumnValue("PhoneNo",0));
            }

            if (!resultHashMap.getColumnValue("OrgGPSCoordinates",0).equalsIgnoreCase("-1")) {
                setOrgGPSCoordinates(context, resultHashMap.getColumnValue("OrgGPSCoordinates",0));
            }

            if (!resultHashMap.getColumnValue("CheckInGPSActive",0).equalsIgnoreCase("-1")) {
                setCheckinGPSActive(context, (resultHashMap.getColumnValue("CheckInGPSActive",0).equalsIgnoreCase("1") ? true : (false)));
            }

            if (!resultHashMap.getColumnValue("CheckInGPSRange",0).equalsIgnoreCase("-1")) {
                setCheckinGPSRange(context, resultHashMap.getColumnValue("CheckInGPSRange",0));
            }

            if (!resultHashMap.getColumnValue("ShowReviewDialog",0).equalsIgnoreCase("-1")) {
                if(resultHashMap.getColumnValue("ShowReviewDialog",0).equalsIgnoreCase("1"))
                {
                    setShowReviewDialog(context, true);
                }
                else
                {
                    setShowReviewDialog(context, false);
                }
            }

            if (!resultHashMap.getColumnValue("AMActive",0).equalsIgnoreCase("-1")) {
                if(resultHashMap.getColumnValue("AMActive",0).equalsIgnoreCase("1"))
                {
                    setIsAttendanceMachinePresent(context, true);
                }
                else
                {
                    setIsAttendanceMachinePresent(context, false);
                }
            }


            if (!resultHashMap.getColumnValue("ScanQRCodeOnCheckout", 0).equalsIgnoreCase("-1")) {
                setScanQRCodeOnCheckout(context, (resultHashMap.getColumnValue("ScanQRCodeOnCheckout", 0).equalsIgnoreCase("1") ? true : (false)));
            }

            if (!resultHashMap.getColumnValue("SelfieOnCheckin", 0).equalsIgnoreCase("-1")) {
                setClickSelfieOnCheckin(context, (resultHashMap.getColumnValue("SelfieOnCheckin", 0).equalsIgnoreCase("1") ? true : (false)));
            }

            if (!resultHashMap.getColumnValue("SelfieOnCheckout", 0).equalsIgnoreCase("-1")) {
                setClickSelfieOnCheckout(context, (resultHashMap.getColumnValue("SelfieOnCheckout", 0).equalsIgnoreCase("1") ? true : (false)));
            }

            if (!resultHashMap.getColumnValue("LiveLocationStatus",0).equalsIgnoreCase("-1")) {
                if(resultHashMap.getColumnValue("LiveLocationStatus",0).equalsIgnoreCase("1"))
                {
                    setLiveTrackingEnabled(context, true);
                }
                else
                {
                    setLiveTrackingEnabled(context, false);
                }
            }
        }
    }

    public static void setNavigationCounts(Context context, ColumnWiseResultHashMap resultHashMap)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String jsonConversion = gson.toJson(resultHashMap);
        editor.putString("NavigationCounts",jsonConversion);
        editor.commit();
    }

    /**
     * Gson returns null for the empty default, so this is null until setNavigationCounts has run;
     * unlike getNavigationCountHashMap it parses on every call and keeps no cache.
     */
    public static ColumnWiseResultHashMap getNavigationCounts(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(locationString,MODE_PRIVATE);
        Gson gson = new Gson();
        String jsonConversion = prefs.getString("NavigationCounts","");
        ColumnWiseResultHashMap resultHashMap = gson.fromJson(jsonConversion,ColumnWiseResultHashMap.class);
        return resultHashMap;
    }

    /**
     * A null result is stored as an empty string, so getUserSubordinates then returns null rather
     * than an empty map.
     */
    public static void setUserSubordinates(Context context, ColumnWiseResultHashMap resultHashMap)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String jsonConversion = "";
        if(resultHashMap==null)
        {
            jsonConversion="";
        }
        else {
            jsonConversion = gson.toJson(resultHashMap);
        }
        editor.putString("UserSubordinates",jsonConversion);
        editor.commit();
    }

    public static ColumnWiseResultHashMap getUserSubordinates(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(locationString,MODE_PRIVATE);
        Gson gson = new Gson();
        String jsonConversion = prefs.getString("UserSubordinates","");
        ColumnWiseResultHashMap resultHashMap = gson.fromJson(jsonConversion,ColumnWiseResultHashMap.class);
        return resultHashMap;
    }

    public static void setUserActivities(Context context, ColumnWiseResultHashMap resultHashMap)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String jsonConversion = gson.toJson(resultHashMap);
        editor.putString("Activities",jsonConversion);
        editor.commit();
    }

    /**
     * The per-device ANDROID_ID from Settings.Secure, also used inside getUniqueSubmitToken.
     */
    public static String getAndroidID(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getFrequencyString(int hour,int day,int month)
    {
        return getFrequencyString(0,hour,day,month);
    }

    /**
     * With minute 0, exact single units get names (hour 1 gives "Hourly", day 7 "Weekly", month 12
     * "Yearly"), and other values give "Every N Hours", then Days, then Months, checked in that
     * order, so (0,3,2,0) gives "Every 3 Hours". With a non-zero minute, day and month are
     * ignored: (30,2,0,0) gives "Every 2 Hours 30 Mins" and (15,0,5,0) gives "Every 15 Mins". All
     * zeros give "-1".
     */
    public static String getFrequencyString(int minute,int hour,int day,int month)
    {
        String frequencyString = "-1";

        if(minute==0) {


            if (hour == 1 && month == 0 && day == 0)
                frequencyString = "Hourly";
            else if (hour == 0 && month == 1 && day == 0)
                frequencyString = "Monthly";
            else if (hour == 0 && month == 0 && day == 7)
                frequencyString = "Weekly";
            else if (hour == 0 && month == 0 && day == 1)
                frequencyString = "Daily";
            else if (hour == 0 && month == 12 && day == 0)
                frequencyString = "Yearly";
            else if (hour > 0) {
                frequencyString = "Every " + hour + " Hours";
            } else if (day > 0) {
                frequencyString = "Every " + day + " Days";
            } else if (month > 0) {
                frequencyString = "Every " + month + " Months";
            }
        }
        else
        {
            String frequency_temp = "";
            if (hour > 0) {
                frequency_temp = "Every " + hour + " Hours ";
            } else
                frequency_temp = "Every ";
            frequency_temp += minute+" Mins";
            frequencyString = frequency_temp;
        }


        return frequencyString;
    }

    /**
     * Accepts decimal strings and truncates toward zero, so "2.0" and "2.9" both count as 2; a
     * non-numeric or null string throws.
     */
    public static String getFrequencyString(String minute,String hour,String day,String month)
    {
        int minuteInt = (int)Float.parseFloat(minute);
        int hourInt = (int)Float.parseFloat(hour);
        int dayInt = (int)Float.parseFloat(day);
        int monthInt = (int)Float.parseFloat(month);
        return getFrequencyString(minuteInt,hourInt,dayInt,monthInt);
    }

    public static String getFrequencyString(String hour,String day,String month)
    {
        int hourInt = (int)Float.parseFloat(hour);
        int dayInt = (int)Float.parseFloat(day);
        int monthInt = (int)Float.parseFloat(month);
        return getFrequencyString(hourInt,dayInt,monthInt);
    }

    /**
     * 135 minutes give "02:15 Hrs", or "2h 15m" when shortWord is true; hours are not capped at
     * 24.
     */
    public static String getTatString(int minutes,boolean shortWord)
    {
        int hours = minutes / 60;
        minutes = minutes % 60;
        if(!shortWord)
            return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + " Hrs";
        else
            return hours + "h " + minutes + "m";
    }

    /**
     * Scans the running services list for the class name; on API 26 and above getRunningServices
     * reports only the caller's own services.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }



    /**
     * JPEG at quality 100, then Base64.DEFAULT with line breaks; getBitmap decodes the same form.
     */
    public static String encodeBitmap(Bitmap bm)
    {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
        byte[] b = byteArrayBitmapStream.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Returns the stored photo Uri, or null when the employee is unknown or has no photo path yet;
     * an unknown EmpID is registered through addEmpID, which may start FetcherServiceV2.
     */
    public static Uri getEmpPhotoUri(Context context, String EmpID)
    {
        EmpHashMap empInfos = getEmpInfos(context);
        if(empInfos.getEmpInfo(EmpID)!=null)
        {
            return  empInfos.getEmpInfo(EmpID).getPhotoUri();
        }
        else
        {
            addEmpID(context, EmpID);
        }
        return null;
    }

    /**
     * Any exception while parsing or reading the Uri returns null.
     */
    public static Bitmap getBitmapFromUriPath(Context context,String uriPath)
    {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(uriPath));
        }
        catch (Exception ex)
        {
        }
        return bitmap;
    }
    /**
     * Resolves the photo Uri, which may register the employee as a side effect, then loads the
     * bitmap; a null Uri or a read failure leaves the result null.
     */
    public static Bitmap getEmpBitmap(Context context, String EmpID)
    {
        EmpHashMap empInfos = getEmpInfos(context);
        Uri photoUri = getEmpPhotoUri(context,  EmpID);
        Bitmap photoBitmap = null;
        try {
            photoBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
        }
        catch (Exception ex)
        {
        }
        if(empInfos.getEmpInfo(EmpID)!=null)
        {
            addEmpID(context, EmpID);
        }
        return photoBitmap;
    }

    /**
     * Tracked and not a repopulate, with the caller's choice of click handling.
     */
    public static void setEmpPhotoToHolder(Context context,String EmpID,Object Holder,int size,  boolean forceNotPrev)
    {
        setEmpPhotoToHolder(context,EmpID,Holder,size,true,false,forceNotPrev);
    }

    /**
     * Tracked and clickable.
     */
    public static void setEmpPhotoToHolder(Context context,String EmpID,Object Holder,int size)
    {
        setEmpPhotoToHolder(context,EmpID,Holder,size,true,false,true);
    }

    /**
     * Shows an employee's photo in Holder, which must be an ImageView in an Activity when tracked
     * or clickable. hashCodeToEmpID records which employee each holder should show, so a recycled
     * view that was reassigned is not painted with the wrong photo. trackStatus remembers the
     * holder for later repaints by setEmpPhoto, rePopulating marks such a repaint, and
     * forceNotPrev adds a ripple, a shared-element transition name and a click that opens the
     * profile screen.
     */
    public static void setEmpPhotoToHolder(Context context,String EmpID,Object Holder,int size,boolean trackStatus,boolean rePopulating,boolean forceNotPrev)
    {
        Uri photoUri = getEmpPhotoUri(context, EmpID);

        if(hashCodeToEmpID ==null)
        {
            hashCodeToEmpID = new HashMap<>();
        }
        if(rePopulating)
        {
            // A repaint from setEmpPhoto stops here if the holder has no recorded employee or now
            // belongs to a different EmpID.
            if(!(hashCodeToEmpID.get(Holder.hashCode())!= null) || !hashCodeToEmpID.get(Holder.hashCode()).equalsIgnoreCase(EmpID))
                return;
        }

        hashCodeToEmpID.put(Holder.hashCode(),EmpID);

        if(trackStatus) {
            // Tracking casts context to Activity, so a non-Activity context throws
            // ClassCastException here.
            activity = (Activity) context;
            if(holderWQualityList ==null)
            {
                holderWQualityList = new HashMap<>();
            }
            // Pruning before adding keeps entries from finished screens out of the map.
            pruneDestroyedHolders();
            if(holderWQualityList.get(EmpID)==null)
            {
                holderWQualityList.put(EmpID,new HashMap<Object, HolderWQuality>());
            }
            HolderWQuality q = new HolderWQuality();
            q.holder = Holder;
            q.size = size;
            q.addOnClick = forceNotPrev;
            q.context = activity;
            holderWQualityList.get(EmpID).put(Holder,q);
        }
        else
        {
            trackStatus = false;
        }
        // Copied into an effectively final local so the Glide listener can capture it.
        boolean finalTrackStatus = trackStatus;
        EmpHashMap empInfos = getEmpInfos(context);
        if (forceNotPrev) {
            try {
                // View.setForeground exists only from API 23, so older devices get the click
                // without the ripple.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    ((View) Holder).setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_white));
                }
                ((View) Holder).setTransitionName("Profile");
                ((View) Holder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // The profile screen receives the EmpID wrapped as a one-column result
                        // under the "data" extra; the "Profile" transition name set above pairs
                        // this view with that screen.
                        Intent intent = new Intent(context,UserInfo_Main_v3.class);
                        ColumnWiseResultHashMap resultHashMap = new ColumnWiseResultHashMap();
                        ResultColumn resultID = new ResultColumn();
                        resultID.setColumnID("EmpID");
                        resultID.addValueToArray(EmpID);
                        resultHashMap.addResultColumn(resultID);
                        intent.putExtra("data",resultHashMap);
                        ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context,((View) Holder),"Profile");
                        context.startActivity(intent,activityOptions.toBundle());
                    }
                });
            }
            catch (Exception exception)
            {
                
            }

        }

        if(photoUri!=null) {

            RequestOptions options = null;
            // EmpID "0" is loaded without circle cropping; every other employee is cropped to a
            // circle.
            if(!EmpID.equalsIgnoreCase("0")) {
                options = new RequestOptions().placeholder(R.drawable.user_img_empty_circle).circleCrop();
            } else {
                options = new RequestOptions().placeholder(R.drawable.user_img_empty_circle);
            }
                // A size of -1 leaves Glide to size the image from the view.
                if (size != -1) {
                    options.override(size, size);
                }
                try {
                    // The signature is the stored RevNo, so a new revision makes Glide treat the
                    // same file Uri as a new image instead of serving its cache. A non-null
                    // photoUri means getEmpPhotoUri found the entry, so getEmpInfo here is not
                    // null.
                    Glide.with(context)
                            .load(photoUri).apply(options).signature(new ObjectKey(empInfos.getEmpInfo(EmpID).RevNo))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // If the holder was reassigned while this load ran, the photo
                                    // for the newly recorded employee is requested again with no
                                    // size override.
                                    if (!hashCodeToEmpID.get(Holder.hashCode()).equalsIgnoreCase(EmpID)) {
                                        setEmpPhotoToHolder(context, hashCodeToEmpID.get(Holder.hashCode()), Holder, -1, finalTrackStatus, rePopulating, forceNotPrev);
                                    }
                                    // Both outcomes release any postponed enter transition, so a
                                    // screen waiting on this shared element is not left blank.
                                    scheduleStartPostponedTransition((Activity) context, ((View) Holder));
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    scheduleStartPostponedTransition((Activity) context, ((View) Holder));
                                    return false;
                                }
                            })
                            .into(((ImageView) Holder));
                    
                } catch (Exception exception) {
                    
                }
        }
        else
        {
            try {
                // No stored photo: the transition is released at once and the empty-circle
                // drawable is shown.
                scheduleStartPostponedTransition((Activity) context, ((View) Holder));
                Glide.with(context).load(R.drawable.user_img_empty_circle).into(((ImageView) Holder));
            }
            catch (Exception exception)
            {
                

            }
        }
        if(empInfos.getEmpInfo(EmpID)!=null)
        {
            addEmpID(context, EmpID);
        }
    }


    /**
     * Removes every stored reminder whose data column ActionClass equals the shift-update string,
     * then saves the map; only the stored map is changed.
     */
    public static void cancelAllShiftReminers(Context context)
    {
        
        ReminderHashMap reminderHashMap = getReminderHashMap(context);
        try {
            ReminderHashMap reminderHashMap_removedshifts = (ReminderHashMap)reminderHashMap.clone();
            Iterator<Map.Entry<String,Reminder>> iterator = reminderHashMap.getReminderHashMap().entrySet().iterator();
            while (iterator.hasNext())
            {
                Reminder reminder = iterator.next().getValue();
                if(reminder.getData().getColumnValue("ActionClass",0).equalsIgnoreCase(context.getResources().getString(R.string.shiftupdate)))
                {
                    iterator.remove();
                    
                }
            }
            setReminderHashMap(context.getApplicationContext(),reminderHashMap);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hooks the next pre-draw of sharedElement, removes the listener on its first call so it fires
     * once, and starts the Activity's postponed enter transition then, when the view has a layout
     * to animate from. Returning true lets that frame draw.
     */
    static void scheduleStartPostponedTransition(final Activity activity , final View sharedElement) {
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
       }
       catch (Exception ex) {

       }
    }

    /**
     * Scales so the longer side equals maxSize while keeping the aspect ratio: 400x200 with
     * maxSize 100 gives 100x50, and 200x400 gives 50x100. Square images take the else branch and
     * become maxSize on both sides. Images smaller than maxSize are scaled up.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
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
     * Registers an employee for photo fetching. Null, "-1", empty and non-integer IDs (such as
     * "12a" or values beyond int range) are ignored, and known IDs return at once. A new entry
     * gets RevNo "-1" and an empty photo, the whole map is saved as JSON, and FetcherServiceV2 is
     * started if it is not running. synchronized keeps two callers from saving maps that each miss
     * the other's addition.
     */
    public static synchronized void addEmpID(Context context,String EmpID)
    {
        if((EmpID == null) || EmpID.equalsIgnoreCase("-1") || (EmpID.length()==0))
        {
            return;
        }
        // getEmpInfos returns the shared cached map, so adding to it also changes what every other
        // caller sees.
        EmpHashMap empInfos = getEmpInfos(context);
        try {
            int empCheck = Integer.parseInt(EmpID);
        }
        catch (Exception ex)
        {
            return;
        }
        if(empInfos.getHashMap().get(EmpID)!=null)
        {
            return;
        }
        EmpInfo empInfo = new EmpInfo();
        empInfo.setEmpID(EmpID);
        empInfo.setRevNo("-1");
        empInfo.setEmpPhoto("");
        empInfos.addEmpInfo(empInfo);
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        Gson gson = new Gson();
        editor.putString("EmpInfo",gson.toJson(empInfos));
        editor.commit();
        if(!isMyServiceRunning(context, FetcherServiceV2.class)) {
            Intent intent = new Intent(context, FetcherServiceV2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startService(intent);
        }
    }

    /**
     * Writes inImage's characters as ISO-8859-1 bytes, one byte per character for code points 0 to
     * 255, to imageName plus ".jpg" in the directory below, replacing any earlier file. Returns a
     * file Uri, or null when the write fails.
     */
    public static Uri getImageUri(Context inContext, String inImage,String imageName) {
        final ContextWrapper cw = new ContextWrapper(inContext);
        // app-private "imageDir" directory
        final File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        final String imageFileName = imageName+".jpg";
        final File mypath = new File(directory, imageFileName);
        try {
            FileUtils.writeByteArrayToFile(mypath, inImage.getBytes("ISO-8859-1"));
        } catch (final Exception exce) {

            exce.printStackTrace();
            return null;
        }

        return Uri.fromFile(mypath);
    }

    /**
     * Deletes the whole cache directory tree, the directory included; errors are logged and
     * ignored.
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
     * Depth-first: children are deleted before their parent, and the first failure stops the walk
     * and returns false. A null or missing path returns false.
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
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Stores a newly fetched photo for EmpID and refreshes its views. The cache directory is
     * emptied first, then the photo is written as locationString + "_EmpPhoto_" + EmpID + ".jpg",
     * e.g. UserDetails_EmpPhoto_42.jpg, and the revision is saved, which changes the Glide
     * signature. EmpID must be one addEmpID accepts; otherwise empInfo stays null and setRevNo
     * throws.
     */
    public static void setEmpPhoto(Context context,String EmpID,String EmpPhoto,String RevNo)
    {
        deleteCache(context);
        EmpHashMap empInfos = getEmpInfos(context);
        EmpInfo empInfo = empInfos.getEmpInfo(EmpID);
        if(empInfo==null&&EmpID.length()!=0) {
            addEmpID(context,EmpID);
            empInfo = empInfos.getEmpInfo(EmpID);
        }
        // A null or empty photo keeps the old path but still updates RevNo.
        if(EmpPhoto!=null&&EmpPhoto.length()!=0) {
            Uri photUri = getImageUri(context, EmpPhoto, locationString+"_EmpPhoto_"+EmpID);
            empInfo.setPhotoUriPath(photUri.toString());
            HexLog.e("newphoto",empInfo.PhotoUriPath);
        }
        empInfo.setRevNo(RevNo);
        setEmpInfo(context,empInfo);
        try {
            if(holderWQualityList!=null) {
                if (holderWQualityList.get(EmpID)!=null) {
                    // Each tracked view is repainted on its own Activity's UI thread as a
                    // repopulate without tracking, so views reassigned to another employee are
                    // skipped and the tracking map is not added to while this loop iterates it.
                    for (final HolderWQuality holderWQuality : holderWQualityList.get(EmpID).values()) {
                        try {
                            holderWQuality.context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try
                                    {
                                        if (holderWQuality.holder instanceof ImageView) {
                                            setEmpPhotoToHolder(holderWQuality.context, EmpID, holderWQuality.holder, holderWQuality.size, false, true, holderWQuality.addOnClick);
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }

                                }
                            });
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes Base64 into a Bitmap; bad input or non-image bytes give null.
     */
    public static Bitmap getBitmap(String base64)
    {
        try {
            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            return (BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
        }
        catch (Exception exception)
        {
            
        }
        return null;
    }

    /**
     * Maps a Downloads document Uri to a file path through the public_downloads content Uri; the
     * document ID must be a plain number for Long.valueOf, and the DATA column of the first row is
     * returned.
     */
    public static String getPDFPath(Context context,Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        Uri contentUri = ContentUris.withAppendedId(
                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        try {
            int column_index = cursor.getColumnIndexOrThrow(projection[0]);

            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    /**
     * Tries the DATA column of the first row and falls back to the Uri's own path when the query
     * gives no cursor or no value.
     */
    public static String getPath(Context context, Uri uri) {
        String result = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if(cursor != null){
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndexOrThrow(proj[0]);
            result = cursor.getString(column_index);
            cursor.close();
        }
        if(result == null) {
            result = uri.getPath();
        }
        if(result == null || result.isEmpty())
        {
            result = uri.getPath();
        }
        return result;
    }

    /**
     * Copies in 1 KB chunks; try-with-resources closes both streams even when a read or write
     * throws, and IOExceptions reach the caller.
     */
    public static void copyUriToDestination(Context context,
                                            Uri uri,
                                            File destination)
            throws IOException {

        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Returns the DISPLAY_NAME of the first row; the cursor is closed in finally.
     */
    public static String getNameFromURI(Context context,Uri uri)
    {
        Cursor cursor = context.getContentResolver().query(uri,null,null,null,null);
        try {
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            String filename = cursor.getString(nameIndex);
            return filename;
        } finally {
            cursor.close();
        }
    }

    /**
     * Treats url as a plain file path; read failures give null.
     */
    public static byte[] getPDFByteArrayString(Context context,String url)
    {
        File file = new File(url);
        try {
            byte[] bytearray = FileUtils.readFileToByteArray(file);
            return bytearray;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * url is a content Uri string, first resolved to a file path by
     * ImagePickerV3.getRealPathFromURI; read failures give null.
     */
    public static byte[] getByteArrayString(Context context,String url)
    {
        String path = ImagePickerV3.getRealPathFromURI(context,Uri.parse(url));
        File file = new File(path);
        try {
            byte[] bytearray = FileUtils.readFileToByteArray(file);
            return bytearray;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    
    /**
     * path is a file name inside the app's private files directory, as openFileInput requires, not
     * a full path; failures give null.
     */
    public static Bitmap getBitmapFromPath(Context context,String path) {
        Bitmap bitmap;
        try {
            FileInputStream stream = context.openFileInput(path);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            HexLog.w("img","bmp");
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            HexLog.w("img","null");
            return null;
        }

    }


    

    /**
     * Gson-serialized wrapper around an EmpID-to-EmpInfo map; the field name is part of the JSON
     * stored under "EmpInfo".
     */
    public static class EmpHashMap
    {
        HashMap<String,EmpInfo> empInfoHashMapMap;

        public EmpHashMap()
        {
            empInfoHashMapMap = new HashMap<>();
        }

        public void addEmpInfo(EmpInfo empInfo)
        {
            // Replaces any earlier entry with the same EmpID.
            empInfoHashMapMap.put(empInfo.getEmpID(),empInfo);
        }

        public EmpInfo getEmpInfo(String empID)
        {
            return empInfoHashMapMap.get(empID);
        }

        public HashMap<String, EmpInfo> getHashMap() {
            return empInfoHashMapMap;
        }
    }

    /**
     * Process-wide cache of the employee map, loaded by getEmpInfos and nulled by clearData.
     */
    public static EmpHashMap locEmpHashmap=null;
    /**
     * Cache for getSelfieData, replaced by setSelfieData and nulled by clearData.
     */
    static public ColumnWiseResultHashMap loc_selfieData=null;

    /**
     * Per-employee record as saved in JSON: RevNo starts at "-1" from addEmpID and tracks the
     * photo revision, PhotoUriPath points at the saved file, and EmpDetails keeps its sections in
     * insertion order.
     */
    public static class EmpInfo
    {
        String EmpID;
        String EmpPhoto;
        public String PhotoUriPath;
        String RevNo;
        LinkedHashMap<String, ColumnWiseResultHashMap> EmpDetails;


        /**
         * Null until setEmpPhoto has saved a file for this employee.
         */
        public Uri getPhotoUri()
        {
            if(PhotoUriPath ==null)
            {
                return null;
            }
            return Uri.parse(PhotoUriPath);
        }

        public void setPhotoUriPath(String photoUriPath) {
            PhotoUriPath = photoUriPath;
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
     * Puts the record into the cached map, saves the whole map and points the cache at it;
     * synchronized like addEmpID so their saves do not overlap.
     */
    public static synchronized void setEmpInfo(Context context,EmpInfo empInfo)
    {
        EmpHashMap empInfos = getEmpInfos(context);
        empInfos.getHashMap().put(empInfo.getEmpID(),empInfo);
        
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        Gson gson = new Gson();
        editor.putString("EmpInfo",gson.toJson(empInfos));
        editor.commit();
        locEmpHashmap = empInfos;
    }

    public static EmpInfo getEmpInfo(Context context,String EmpID)
    {
        return getEmpInfos(context).getHashMap().get(EmpID);
    }

    /**
     * Null when the employee is unknown or no details were saved.
     */
    public static LinkedHashMap<String,ColumnWiseResultHashMap> getEmpDetails(Context context,String EmpID)
    {
        EmpInfo empInfo = getEmpInfo(context,EmpID);
        if(empInfo!=null)
        {
            return empInfo.getEmpDetails();
        }
        return null;
    }

    /**
     * addEmpID runs first so the lookup finds an entry; an EmpID that addEmpID rejects leaves
     * empInfo null, and this throws.
     */
    public static void setEmpDetails(Context context,String EmpID,LinkedHashMap<String,ColumnWiseResultHashMap> details)
    {
        addEmpID(context,EmpID);
        EmpInfo empInfo = getEmpInfo(context, EmpID);
        empInfo.setEmpDetails(details);
        setEmpInfo(context, empInfo);
    }

    /**
     * Loads the map once per process. Gson returns null for the empty default and malformed JSON
     * is caught, and both cases start an empty map that is cached like a loaded one.
     */
    public static EmpHashMap getEmpInfos(Context context)
    {
        if(locEmpHashmap!=null)
            return locEmpHashmap;

        SharedPreferences prefs = context.getSharedPreferences(locationString,MODE_PRIVATE);
        Gson gson = new Gson();
        String empInfoJSON = prefs.getString("EmpInfo","");
        EmpHashMap empInfo = null;
        try { empInfo = gson.fromJson(empInfoJSON, EmpHashMap.class); } catch (Exception ex) {}
        if(empInfo==null) {
            locEmpHashmap = new EmpHashMap();
            return locEmpHashmap;
        }
        else {
            locEmpHashmap = empInfo;
            return empInfo;
        }
    }

    /**
     * Gson-stored map of tickets keyed by ID, saved under "Tickets".
     */
    public static class TicketHashMap
    {
        HashMap<String,Ticket> ticketHashMap;

        public TicketHashMap()
        {
            ticketHashMap = new HashMap<>();
        }

        public void addTicket(Ticket ticket)
        {
            ticketHashMap.put(ticket.getTicketID(),ticket);
        }

        public Ticket getTicket(String ticketID)
        {
            return ticketHashMap.get(ticketID);
        }

        public HashMap<String, Ticket> getHashMap() {
            return ticketHashMap;
        }
    }

    /**
     * Non-static inner class, so each Ticket is tied to an instance of UserInformation_temp; only
     * ticketID is set by the methods here, and lastMsgID starts at 0.
     */
    public class Ticket
    {
        String ticketID;
        String allotedToID;
        String CheckedByID;
        int lastMsgID = 0;

        public Ticket(String ticketID)
        {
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
     * Reads "Tickets" on every call with no cache; nothing stored gives a fresh empty map.
     */
    public TicketHashMap getTicketData(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(locationString,MODE_PRIVATE);
        Gson gson = new Gson();
        String ticketJSON = prefs.getString("Tickets","");
        TicketHashMap ticketHashMap = gson.fromJson(ticketJSON,TicketHashMap.class);
        if(ticketHashMap==null)
        {
            return new TicketHashMap();
        }
        return ticketHashMap;
    }

    /**
     * Creates a ticket, saves it, replacing any stored ticket with the same ID, and returns it.
     */
    public Ticket addTicket(Context context,String ticketID)
    {
        TicketHashMap map = getTicketData(context);
        Ticket ticket = new Ticket(ticketID);
        map.addTicket(ticket);

        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        Gson gson = new Gson();
        editor.putString("Tickets",gson.toJson(map));
        editor.commit();

        return ticket;
    }

    /**
     * Get-or-create: an unknown ticket ID is created and persisted.
     */
    public Ticket getTicket(Context context,String ticketID)
    {
        TicketHashMap map = getTicketData(context);
        if(map.getTicket(ticketID)!=null)
        {
            return map.getTicket(ticketID);
        }
        return addTicket(context,ticketID);
    }

    /**
     * Delegates to Categories with the application context; holder must be an ImageView.
     */
    public static void loadCategoryImage(Context context,String categoryName,Object holder)
    {
        Categories.setCategoryImgToHolderFromName(context.getApplicationContext(),categoryName,(ImageView) holder);
    }

    /**
     * Stored under "Activities" and cached in loc_activityHashMap.
     */
    public static class ActivityHashMap
    {
        HashMap<String,UserActivity> activityHashMap = new HashMap<>();

        public HashMap<String, UserActivity> getActivityHashMap() {
            return activityHashMap;
        }

        public void setActivityHashMap(HashMap<String, UserActivity> activityHashMap) {
            this.activityHashMap = activityHashMap;
        }

        public UserActivity getActivity(String activityID)
        {
            return activityHashMap.get(activityID);
        }
    }

    public static class UserActivity
    {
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
     * Looks up a drawable by name; 0 when no drawable has that name.
     */
    public static int getImage(Context context,String resourceName)
    {
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    /**
     * Updates the details of an existing activity or inserts a new UserActivity, then caches and
     * saves the whole map. The map edited is the cached one, so the cache reflects the change
     * before the write.
     */
    public static void setActivityDetails(Context context,String activityID,ColumnWiseResultHashMap resultHashMap)
    {
        ActivityHashMap activityHashMap = getActivityHashMap(context);
        if(activityHashMap.getActivity(activityID)!=null)
        {
            activityHashMap.getActivity(activityID).setActivityDetails(resultHashMap);
        }
        else {
            UserActivity userActivity = new UserActivity();
            userActivity.setActivityDetails(resultHashMap);
            userActivity.setActivityID(activityID);
            activityHashMap.getActivityHashMap().put(activityID,userActivity);
        }
        loc_activityHashMap=activityHashMap;

        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        Gson gson = new Gson();
        editor.putString("Activities",gson.toJson(activityHashMap));
        editor.commit();

    }

    /**
     * Throws NullPointerException for an activityID that has no stored entry.
     */
    public static ColumnWiseResultHashMap getUserActivityDetails(Context context,String activityID)
    {
        HexLog.d("getActivityDetails",activityID);
        ActivityHashMap activityHashMap = getActivityHashMap(context);
        return activityHashMap.getActivityHashMap().get(activityID).getActivityDetails();
    }

    /**
     * Cached after the first read; an empty or missing stored value gives a new empty map, which
     * is cached too.
     */
    public static ActivityHashMap getActivityHashMap(Context context)
    {
        if(loc_activityHashMap!=null)
        {
            return loc_activityHashMap;
        }
        SharedPreferences prefs = context.getSharedPreferences(locationString,MODE_PRIVATE);
        Gson gson = new Gson();
        ActivityHashMap activityHashMap = gson.fromJson(prefs.getString("Activities",""),ActivityHashMap.class);
        if(activityHashMap!=null)
        {
            loc_activityHashMap=activityHashMap;
            return activityHashMap;
        }
        loc_activityHashMap = new ActivityHashMap();
        return loc_activityHashMap;
    }

    /**
     * On a background thread, clears the current reminder ID and re-arms an exact alarm for every
     * enabled stored reminder. Each PendingIntent uses the reminder ID as its request code with
     * FLAG_CANCEL_CURRENT, and cancel runs before set, so calling this again replaces alarms
     * rather than adding copies. Times already past are handed to AlarmManager unchanged.
     */
    public static void setAllReminders(Context context)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                ReminderHashMap reminderHashMap = getReminderHashMap(context);
                // Resetting to "-1" also updates ReminderReciever.CurrReminderID through
                // setCurrentReminderID.
                UserInformation_temp.setCurrentReminderID(context,"-1");
                Iterator<Map.Entry<String, Reminder>> iterator = reminderHashMap.getReminderHashMap().entrySet().iterator();
                while (iterator.hasNext())
                {
                    Reminder reminder = iterator.next().getValue();
                    if(reminder.isEnabled()) {
                        Intent reminderIntent = new Intent(context, ReminderReciever.class);
                        reminderIntent.putExtra("ReminderID", reminder.getReminderID());
                        reminderIntent.putExtra("Date", reminder.getDate().getTime());


                        // The request code must parse as an int; a non-numeric or oversized ID
                        // throws and ends the thread's loop.
                        PendingIntent pendingReminderIntent = PendingIntent.getBroadcast(context, Integer.parseInt(reminder.getReminderID()), reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                        alarmManager.cancel(pendingReminderIntent);
                        // setExactAndAllowWhileIdle from API 23 keeps the alarm exact in Doze;
                        // older versions use set.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingReminderIntent);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingReminderIntent);
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Serialized map of reminder ID to Reminder; the version field is written into the JSON and
     * compared by getReminderHashMap.
     */
    static public class ReminderHashMap implements Cloneable {
        HashMap<String,Reminder> reminderHashMap;

        /**
         * getReminderHashMap discards stored maps whose version differs from this value, so
         * changing it drops every stored reminder on the next read.
         */
        public String version = "2007.22.01";
        public ReminderHashMap()
        {
            reminderHashMap = new HashMap<>();
        }

        public HashMap<String, Reminder> getReminderHashMap()
        {
            return reminderHashMap;
        }

        public void setReminderHashMap(HashMap<String, Reminder> reminderHashMap) {
            this.reminderHashMap = reminderHashMap;
        }

        public Reminder getReminder(String reminderID)
        {
            return reminderHashMap.get(reminderID);
        }

        /**
         * Object.clone gives a shallow copy that shares the inner HashMap with the original.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * One reminder as stored in JSON: date is when it fires, data holds its details, including the
     * ActionClass column used by cancelAllShiftReminers, and reminderID doubles as the alarm
     * request code.
     */
    static public class Reminder {
        boolean activtityOpened = false;
        public Reminder()
        {

        }


        String reminderID;
        boolean checkinOverride = false;
        Date date;
        Date repeat_date;
        String activityID;
        boolean enabled;
        boolean repeat;
        ColumnWiseResultHashMap data;

        public ColumnWiseResultHashMap getData() {
            return data;
        }

        public void setData(ColumnWiseResultHashMap data) {
            this.data = data;
        }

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

        /**
         * Falls back to the base date when no repeat date is set.
         */
        public Date getRepeat_date() {
            return repeat_date == null ? date : repeat_date;
        }

        public void setRepeat_date(Date repeat_date) {
            this.repeat_date = repeat_date;
        }
        /**
         * Sets reminderID directly, bypassing the suffix scheme of getReminderIDFromActivityID.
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

        public String getReminderID()
        {
            return reminderID;
        }
        public String getActivityID() {
            return activityID;
        }


        /**
         * Stores the activity and derives the reminder ID from it and the action class.
         */
        public void setReminderFromActivityID(Context context,String activityID,String actionClass)
        {
            this.activityID = activityID;
            reminderID=getReminderIDFromActivityID(context,activityID,actionClass);
        }

        public void setActivityID(String activityID) {
            this.activityID = activityID;
        }

        /**
         * Appends one digit for the action class: meeting 1, ticket 2, activity 3, shift update 4,
         * anything else 5, so activity "57" as a meeting gives "571". The results are parsed as
         * ints for alarm request codes, so activity IDs above 214748364 give numbers that do not
         * fit.
         */
        public static String getReminderIDFromActivityID(Context context, String activityID, String actionClass)
        {
            if(actionClass.equalsIgnoreCase(context.getResources().getString(R.string.meeting)))
            {
                return activityID+"1";
            }
            else if(actionClass.equalsIgnoreCase(context.getResources().getString(R.string.ticket)))
            {
                return activityID+"2";
            }
            else if(actionClass.equalsIgnoreCase(context.getResources().getString(R.string.activity)))
            {
                return activityID+"3";
            }
            else if(actionClass.equalsIgnoreCase(context.getResources().getString(R.string.shiftupdate)))
            {
                return activityID+"4";
            }
            else
            {
                return activityID+"5";
            }
        }
    }



    /**
     * Reads the reminder JSON and returns it only when it has a "version" key equal to
     * ReminderHashMap's current version; a missing, malformed or differently versioned map gives a
     * new empty map, and that reset reaches the file at the next setReminderHashMap. Each call
     * parses a fresh copy, so edits must be saved to persist.
     */
    public static ReminderHashMap getReminderHashMap(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(reminderLocation,MODE_PRIVATE);
        Gson gson = new Gson();
        boolean has_version = false;
        String remindersjson = prefs.getString("Reminders","");
        ReminderHashMap reminderHashMap = null;
        // The JSONObject pass only detects the "version" key; Gson then builds the typed map.
        try {JSONObject jsonObject = new JSONObject(remindersjson);has_version = jsonObject.has("version");reminderHashMap = gson.fromJson(remindersjson,ReminderHashMap.class);}catch (Exception e){}
        if(reminderHashMap!=null)
        {
            if (!(reminderHashMap != null && has_version && reminderHashMap.version!=null && reminderHashMap.version.equalsIgnoreCase(new ReminderHashMap().version)))  // reset the reminders due to version change
            {
                return new ReminderHashMap();
            }
            else
                return reminderHashMap;
        }
        return new ReminderHashMap();
    }



    





    /**
     * Replaces the stored entry for this reminder's ID with the given object and saves; alarms are
     * left alone.
     */
    public static void setReminderActivityOpened(Context context,Reminder reminder)
    {
        ReminderHashMap reminderHashMap = getReminderHashMap(context);
        reminderHashMap.getReminderHashMap().remove(reminder.getReminderID());
        reminderHashMap.getReminderHashMap().put(reminder.getReminderID(),reminder);
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.reminderLocation,MODE_PRIVATE).edit();
        Gson gson = new Gson();
        editor.putString("Reminders",gson.toJson(reminderHashMap));
        editor.commit();

    }

    /**
     * Switches to the application context and does not treat the reminder as on-time.
     */
    public static boolean setReminder(Context context,Reminder reminder,boolean toast)
    {
        return setReminder(context.getApplicationContext(),reminder,toast,false);
    }

    /**
     * Saves the reminder and arms its alarm. A stored entry with the same ID first has its alarm
     * cancelled and is dropped from the map. An enabled reminder in the past returns false unless
     * onTimeReminder is set, in which case it is broadcast at once; a future one gets an exact
     * alarm and, when toast is true, a toast of the time left. A disabled reminder is only saved,
     * and true is returned in every case but the past one.
     */
    public static  boolean setReminder(Context context,Reminder reminder,boolean toast,boolean onTimeReminder)
    {
        context = context.getApplicationContext();
        ReminderHashMap reminderHashMap = getReminderHashMap(context);
        if(reminderHashMap.getReminderHashMap().get(reminder.getReminderID()) != null)
        {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent reminderIntent_temp;
            PendingIntent pendingIntent;
            try
            {
                reminderIntent_temp = new Intent(context, ReminderReciever.class);
                reminderIntent_temp.putExtra("ReminderID",reminder.getReminderID());
                Date date = reminderHashMap.getReminderHashMap().get(reminder.getReminderID()).getDate();
                reminderIntent_temp.putExtra("Date",date.getTime());
                // Built with the same component, extras and request code as when armed, so cancel
                // matches the earlier PendingIntent.
                pendingIntent  = PendingIntent.getBroadcast(context, Integer.parseInt(reminder.getReminderID()), reminderIntent_temp, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                alarmManager.cancel(pendingIntent);
                reminderHashMap.getReminderHashMap().remove(reminder.getReminderID());
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }

        }

        if((reminder.isEnabled()))
        {
            // Breaks the remaining time into parts for the toast. For 2 h 30 min 20 s ahead:
            // 9,020,000 ms gives 9020 s, 150 min, 2 h, 0 days and 20 leftover seconds, then hours
            // 2 and minutes 30 after the modulo steps.
            long diffInMilli = reminder.getDate().getTime() - System.currentTimeMillis();
            long seconds = diffInMilli / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours/24;
            long remainingSeconds = seconds % 60;
            hours = hours % 24;
            minutes = minutes % 60;
            if(diffInMilli<0 && !onTimeReminder)
            {
                // The old entry's alarm was cancelled above, so its removal is stored too.
                setReminderHashMap(context,reminderHashMap);
                return false;
            }
            // Partial minutes round up, so the example shows 31 minutes; at 59 minutes no rounding
            // happens, which keeps the text from reading 60 Minutes.
            if(remainingSeconds > 0 && minutes!= 59)
            {
                minutes++;
            }

            // Built from non-zero parts only, each with a leading space, e.g. " 2 Hours 31
            // Minutes"; a time under a minute with no leftover seconds leaves it empty.
            String remindetItiming = "";
            if(days>0)
            {
                remindetItiming = " " + String.valueOf(days) + " Day";
                if(days>1)
                    remindetItiming += "s";
            }
            if(hours>0)
            {
                remindetItiming += " ";
                remindetItiming += String.valueOf(hours) + " Hour";
                if(hours>1)
                {
                    remindetItiming+="s";
                }
            }

            if(minutes>0)
            {
                remindetItiming += " ";
                remindetItiming += String.valueOf(minutes) + " Minute";
                if(minutes>1)
                {
                    remindetItiming+="s";
                }
            }

            if(toast)
                Toast.makeText(context,"Reminder set for" + remindetItiming + " from now", Toast.LENGTH_SHORT).show();
            // Saved before arming so ReminderReciever can find the reminder by ID when it fires.
            reminderHashMap.getReminderHashMap().put(reminder.getReminderID(),reminder);
            setReminderHashMap(context,reminderHashMap);

            Intent reminderIntent = new Intent(context, ReminderReciever.class);
            reminderIntent.putExtra("ReminderID",reminder.getReminderID());
            reminderIntent.putExtra("Date",reminder.getDate().getTime());

            // Only reached for a past date when onTimeReminder is true; the receiver is triggered
            // immediately instead of scheduling an alarm.
            if(reminder.getDate().getTime() < System.currentTimeMillis())
            {
                context.sendBroadcast(reminderIntent);
            } else {
                // The request code is the numeric reminder ID, matching the cancel above and
                // setAllReminders.
                PendingIntent pendingReminderIntent = PendingIntent.getBroadcast(context, Integer.parseInt(reminder.getReminderID()), reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingReminderIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getDate().getTime(), pendingReminderIntent);
                }
            }

        }
        else
        {
            reminderHashMap.getReminderHashMap().put(reminder.getReminderID(),reminder);
            setReminderHashMap(context,reminderHashMap);

        }

        return true;
    }

    /**
     * Overwrites the whole stored reminder map with its JSON, through the application context.
     */
    public static void setReminderHashMap(Context context, ReminderHashMap reminder)
    {
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(UserInformation_temp.reminderLocation,MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String remindersString = gson.toJson(reminder);
        
        editor.putString("Reminders",remindersString);

        editor.commit();
    }

    /**
     * Reads a fresh copy of the map, so the returned Reminder is not an object other callers hold;
     * null for an unknown ID.
     */
    public static Reminder getReminder(Context context, String remindderID)
    {
        HexLog.w("getreminder",remindderID);
        ReminderHashMap reminderHashMap = getReminderHashMap(context.getApplicationContext());
        return (reminderHashMap.getReminder(remindderID));
    }

    /**
     * Map of navigation keys to count strings, saved under "NavigationCounts" and cached in
     * loc_NavigationCountHashMap.
     */
    public static class NavigationCountHashMap
    {
        HashMap<String,String> hashMap;

        public NavigationCountHashMap()
        {
            hashMap = new HashMap<>();
        }

        public HashMap<String, String> getHashMap() {
            return hashMap;
        }

        public void setHashMap(HashMap<String, String> hashMap) {
            this.hashMap = hashMap;
        }
    }

    /**
     * Caches the given map before saving it.
     */
    public static void saveNavigationCountHashMap(Context context,NavigationCountHashMap navigationCountHashMap)
    {
        loc_NavigationCountHashMap = navigationCountHashMap;
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("NavigationCounts",new Gson().toJson(navigationCountHashMap));
        editor.commit();
    }

    /**
     * Cached after the first read; nothing stored gives a new empty map, which is cached too.
     */
    public static NavigationCountHashMap getNavigationCountHashMap(Context context)
    {
        if(loc_NavigationCountHashMap!=null)
        {
            return loc_NavigationCountHashMap;
        }

        SharedPreferences prefs = context.getSharedPreferences(locationString,MODE_PRIVATE);

        Gson gson = new Gson();
        String navigatinCountsString = prefs.getString("NavigationCounts","");
        NavigationCountHashMap navigationCountHashMap = (gson.fromJson(navigatinCountsString,NavigationCountHashMap.class));

        if(navigationCountHashMap!=null) {
            loc_NavigationCountHashMap = navigationCountHashMap;
            return navigationCountHashMap;
        }
        else {
            loc_NavigationCountHashMap= new NavigationCountHashMap();
            return loc_NavigationCountHashMap;
        }


    }

    /**
     * context must be an Activity; returns the default display's width in pixels.
     */
    public static int getScreenWidth(Context context)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        return width;
    }


    public static boolean getLiveTrackingEnabled(Context context)
    {
        return (context.getSharedPreferences(locationString,MODE_PRIVATE).getBoolean("LiveTrackingEnabled",false));
    }

    public static void setLiveTrackingEnabled(Context context,boolean enabled)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putBoolean("LiveTrackingEnabled",enabled);
        editor.commit();
    }

    public static String getLastLoggedLocation(Context context)
    {
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getString("LastLoggedLocation","-1");
    }

    public static void setLastLoggedLocation(Context context,String location)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putString("LastLoggedLocation",location);
        editor.commit();
    }

    public static void setLiveTrackingInterval(Context context,int minutes)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putInt("LiveTrackingInterval",minutes);
        editor.commit();
    }

    /**
     * Defaults to 5 minutes.
     */
    public static int getLiveTrackingInterval(Context context)
    {

        return (context.getSharedPreferences(locationString,MODE_PRIVATE).getInt("LiveTrackingInterval",5));
    }

    public static boolean getIsLiveTrackerAlarmRunning(Context context)
    {
        return (context.getSharedPreferences(locationString,MODE_PRIVATE).getBoolean("IsLiveTrackerAlarmRunning",false));
    }

    public static void setIsLiveTrackerAlarmRunning(Context context,boolean running)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putBoolean("IsLiveTrackerAlarmRunning",running);
        editor.commit();
    }

    public static boolean checkLocationOutsideOrg(Context context, HrLocation location)
    {
        return checkLocationOutsideOrg(context, location.getCoordinates());
    }

    /**
     * Returns false as soon as coordinates lie within range of any org entry, true otherwise. The
     * stored list is split on ";" into "lat,lng" or "lat,lng,range" entries, with range defaulting
     * to "100"; range is divided by 1000 before comparing with calculateDistance, so 250 becomes
     * 0.25. Any exception, including the "-1" default, which has no second coordinate, ends the
     * scan and returns true, as if outside.
     */
    public static boolean checkLocationOutsideOrg(Context context, String coordinates)
    {
        try{
            String[] districtDetails = UserInformation_temp.getOrgGPSCoordinates(context).split(";");
            for(int i=0;i<districtDetails.length;i++)
            {
                String[] districtCoord = districtDetails[i].split(",");
                String range = "100";
                if(districtCoord.length==3)
                    range = districtCoord[2];
                double distance = LocationService.calculateDistance(LocationService.getLatLang(coordinates), LocationService.getLatLang(districtCoord[0],districtCoord[1]));
                if(distance < Double.parseDouble(range)/1000d)
                    return false;
            }
        }
        catch(Exception e)
        {
        }
        return true;
    }

    public static void setLastLocationFetchTime(Context context, long time)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        editor.putLong("LastLocationFetchTime",time);
        editor.commit();
    }

    public static long getLastLocationFetchTime(Context context)
    {
        // 0 when never recorded.
        return context.getSharedPreferences(locationString,MODE_PRIVATE).getLong("LastLocationFetchTime",0);
    }



    /**
     * Caches the given result and saves it as JSON under "setSelfieData".
     */
    public static void setSelfieData(Context context, ColumnWiseResultHashMap resultHashMap)
    {
        loc_selfieData = resultHashMap;

        SharedPreferences.Editor editor = context.getSharedPreferences(UserInformation_temp.locationString,MODE_PRIVATE).edit();
        Gson gson = new Gson();
        String selfieData = gson.toJson(resultHashMap);
        editor.putString("setSelfieData",selfieData);
        editor.commit();
    }

    /**
     * Cached once loaded; when nothing is stored Gson gives null, the cache stays null and the
     * next call reads preferences again.
     */
    public static ColumnWiseResultHashMap getSelfieData(Context context)
    {
        if(loc_selfieData!=null)
        {
            return loc_selfieData;
        }

        SharedPreferences prefs = context.getSharedPreferences(locationString,MODE_PRIVATE);

        Gson gson = new Gson();
        String navigatinCountsString = prefs.getString("setSelfieData","");
        loc_selfieData = gson.fromJson(navigatinCountsString,ColumnWiseResultHashMap.class);
        return loc_selfieData;
    }
}
