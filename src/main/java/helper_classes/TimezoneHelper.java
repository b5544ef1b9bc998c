/*
 * Converts between Date values and text in a time zone taken from a display string such as "(UTC
 * +05:30)". Every method takes the text between "(" and ")", replaces UTC with GMT and strips
 * spaces, so that example becomes the ID "GMT+05:30" for TimeZone.getTimeZone. Formatting and
 * parsing use either a pattern from the caller or yyyy-MM-dd HH:mm:ss. A malformed zone string
 * makes each method fall back instead of throwing.
 */
package helper_classes;

import android.content.Context;

import com.valtavel.hr.UserInformation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimezoneHelper {

    public static String convertISTDateToCustomTimezone(Date ISTDate, String Timezone, String DateTimeFormat) {


        DateFormat simpleDateFormat = new SimpleDateFormat(DateTimeFormat);
        // If the string has no parentheses, indexOf gives -1 and substring throws, so the
        // formatter keeps the device default zone.
        try {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(
                    Timezone.substring(Timezone.indexOf("(")+1 ,Timezone.indexOf(")"))
                            .replaceAll("UTC", "GMT")
                            .replaceAll(" ", "")));
        }catch (Exception ex){}
        // Any "am" or "pm", matched case-insensitively, is upper-cased so that AM/PM markers
        // appear in capitals.
        return simpleDateFormat.format(ISTDate).replaceAll("(?i)pm", "PM").replaceAll("(?i)am", "AM");

    }

    public static String getDateTimeFromDate(Date ISTDate, String Timezone){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(getTimezoneFromTimezoneString(Timezone));
        return simpleDateFormat.format(ISTDate);

    }

    public static Date getDateFromDateTime(String DateTime, String Timezone){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(getTimezoneFromTimezoneString(Timezone));

        Date date=null;
        // On a parse failure the current moment is returned instead of null.
        try {
            date= simpleDateFormat.parse(DateTime);
        }catch (Exception ex){
            ex.printStackTrace();
            date = new Date(System.currentTimeMillis());
        }
        return date;

    }

    public static Date convertCustomDateToISTTimezone(String dateTime, String Timezone) {


        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(
                    Timezone.substring(Timezone.indexOf("(")+1 ,Timezone.indexOf(")"))
                            .replaceAll("UTC", "GMT")
                            .replaceAll(" ", "")));
        }catch (Exception ex){}
        // An unparseable dateTime likewise yields the current moment.
        try {
            return simpleDateFormat.parse(dateTime);
        } catch (ParseException e) {
            return new Date();
        }
    }

    public static TimeZone getTimezoneFromTimezoneString(String timezoneString){
        try{
            return TimeZone.getTimeZone(
                    timezoneString.substring(timezoneString.indexOf("(")+1 ,timezoneString.indexOf(")"))
                            .replaceAll("UTC", "GMT")
                            .replaceAll(" ", ""));

        }catch(Exception ex){
            // Any failure while extracting the ID falls back to the device default zone; an ID
            // that TimeZone does not recognise comes back as GMT without an exception.
            return TimeZone.getDefault();
        }
    }

    public static boolean checkSameTimezoneAsUser(Context context, String timezoneString){
        try {
            String timezone = timezoneString.substring(timezoneString.indexOf("(") + 1, timezoneString.indexOf(")"))
                    .replaceAll("UTC", "GMT")
                    .replaceAll(" ", "");

            String userTimezone = UserInformation.getStructuredTimezone(context);


            String userTimezoneString = userTimezone.substring(userTimezone.indexOf("(") + 1, userTimezone.indexOf(")"))
                    .replaceAll("UTC", "GMT")
                    .replaceAll(" ", "");

            // Both strings go through the same normalisation, so "(UTC+05:30)" and "(UTC +05:30)"
            // compare equal; any exception, such as a missing parenthesis in either string,
            // reports false.
            return userTimezoneString.equalsIgnoreCase(timezone);
        }catch(Exception ex){
            return false;
        }


    }

}
