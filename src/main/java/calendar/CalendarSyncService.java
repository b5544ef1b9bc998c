/*
 * Runs as a started foreground service that copies a user's activities from a SQL backend into a
 * dedicated Google Calendar. It first asks the backend for the stored calendar ID and account
 * name. It then has CalendarService confirm account access, checks or recreates the calendar, and
 * requests the list of activities to sync. Rows are handled one at a time: row 0 is written to
 * Google Calendar (insert, update or delete), the resulting event ID is reported back, and only
 * after that report succeeds is row 0 dropped and the next row started. SqlAPIServiceV2 callbacks
 * are told apart by request code, and both finishing and failure go through stop().
 */
package calendar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.ConferenceData;
import com.google.api.services.calendar.model.ConferenceSolutionKey;
import com.google.api.services.calendar.model.CreateConferenceRequest;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class CalendarSyncService extends Service implements SqlAPIServiceV2.Listener, CalendarService.Listener {

    public static String TAG = "CalendarSync";

    SqlAPIServiceV2 sqlAPIServiceV2;
    ColumnWiseResultHashMap calendarList;
    ColumnWiseResultHashMap calendarData;
    CalendarService calendarService;

    /**
     * Each request code tags one kind of SQL call so that OnDBResult and onMultipleDBResult can
     * route the reply. The routing only works while the four values differ from each other.
     */
    int REQUEST_CALENDAR_DATA = UserInformation.getUniqueID();
    int REQUEST_CALENDAR_DETAILS = UserInformation.getUniqueID();
    int REQUEST_SUBMIT_CALENDARID = UserInformation.getUniqueID();
    int REQUEST_UPDATE_EVENT_SYNCED = UserInformation.getUniqueID();

    int getListRetries = 0;
    int MAX_GETLIST_RETRIES = 3;

    /**
     * The same ID is used both to create the channel and to build the notification, so the two
     * must stay equal or the notification has no channel on API 26+.
     */
    public static final String CALENDER_SYNC_CHANNEL = "CalendarSync";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        HexLog.e(TAG,"OnCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HexLog.e(TAG,"OnStartCommand");

        // The channel has to exist before the notification below is built on API 26+. Creating a
        // channel whose ID already exists does not add a second one.
        createNotificationChannel();


        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_MUTABLE);

        String accName = UserInformation.getGmailAccountName(getApplicationContext());
        // A null account name means there is nothing to sync. The service then stops with a
        // success flag and never goes foreground. A stored name of "-1" is still allowed through,
        // but it is shown as blank text.
        if(accName != null){
            Notification notification =
                    new NotificationCompat.Builder(this, CALENDER_SYNC_CHANNEL)
                            .setContentTitle("Syncing Calendar")
                            .setContentText(accName.equalsIgnoreCase("-1")?"":accName)
                            .setSmallIcon(R.drawable.sync_icon)
                            .setContentIntent(pendingIntent)
                            .setProgress(100, 0, true)
                            .build();

            // On API 29+ the foreground type is declared as data sync. Older versions use the
            // two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }else{
                startForeground(1, notification);
            }

            sqlAPIServiceV2 = new SqlAPIServiceV2(this ,this);
            calendarService = new CalendarService(this);
            // Marks the sync as not done while the run is in progress. stop() later overwrites
            // this with its own outcome.
            UserInformation.setCalendarSynced(getApplicationContext(),false);
            // Starts the chain. The reply arrives in OnDBResult under REQUEST_CALENDAR_DETAILS.
            getCalendarDetails();
        }else{
            stop(true);
        }
        return START_STICKY;
    }

    public void getCalendarDetails(){
        // The same user ID is passed as both EmpID and UserID.
        final String query = SqlString.format("HRApp_Droid_Proc_User_GetCalendarDetails " +
                        "@EmpID='%s'," +
                        "@UserID='%s'",
                UserInformation.getUserID(getApplicationContext()),
                UserInformation.getUserID(getApplicationContext()));
        sqlAPIServiceV2.execSql(query,REQUEST_CALENDAR_DETAILS,"","");

    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CALENDER_SYNC_CHANNEL, "Calendar Sync", importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    @Override
    public void onDestroy() {
        HexLog.e(TAG,"OnDestroy");
        super.onDestroy();
    }

    @Override
    public void DBCheck(boolean bool) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap colmap, int requestCode, SQLQueryResult qrslt, String sqlStatement, String errorString) {
        // Details reply. When the command succeeds, it stores the calendar ID and account from row
        // 0 and refreshes the credentials with the new account. An account of "-1" ends the run as
        // a success with nothing to do. A failed command also stops as a success, while a non-zero
        // error code stops as a failure.
        if (requestCode == REQUEST_CALENDAR_DETAILS) {
            if (qrslt.getErrorCode().get() == 0) {
                if (colmap.getCommand()) {
                    UserInformation.setTrackHrCalendarID(getApplicationContext(), colmap.getColumnValue("CalendarID", 0));
                    UserInformation.setGmailAccountName(getApplicationContext(), colmap.getColumnValue("EmailID", 0));

                    calendarService.refreshCredentials();
                    // The name was just stored from the EmailID column, so this reads the value
                    // the backend returned and not the one checked in onStartCommand.
                    if(!UserInformation.getGmailAccountName(getApplicationContext()).equalsIgnoreCase("-1")){
                        calendarService.isAccountActive();
                    }else{
                        stop(true);
                    }
                } else {
                    stop(true);
                }
            } else {
                stop(false);
            }

        }  else if(requestCode == REQUEST_SUBMIT_CALENDARID){
            if (qrslt.getErrorCode().get() == 0) {
                if (colmap.getCommand()) {
                    UserInformation.setTrackHrCalendarID(getApplicationContext(), colmap.getColumnValue("CalendarID", 0));
                    getCalendarEvents();
                } else {
                    stop(false);
                }
            } else {
                stop(false);
            }

        } else if(requestCode == REQUEST_UPDATE_EVENT_SYNCED){
            // The row that was just synced is always row 0. Removing the first value from every
            // column drops that whole row, so the next startUpdatingEvents call picks up the
            // following row. Without this step, the same row would be sent again and again.
            if (qrslt.getErrorCode().get() == 0) {
                //Remove 0th from calendarlist

                for (ResultColumn column : calendarList.getValues()) {
                    column.getValues().remove(0);
                }
                startUpdatingEvents();
            } else {
                stop(false);
            }
        }

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> colmapArray, int requestCode, SQLQueryResult qrslt, String sqlStatements, String errorString) {
        // The list request returns several tables by name. "CalendarList" holds one row per
        // activity to sync, and "CalendarData" carries a Synced flag in row 0.
        if (requestCode == REQUEST_CALENDAR_DATA) {
            if (qrslt.getErrorCode().get() == 0) {
                //Datatables

                calendarList = colmapArray.get("CalendarList");
                calendarData = colmapArray.get("CalendarData");

                // If no CalendarData table comes back, or its Synced value is "1", the run ends as
                // a success without touching Google Calendar.
                if (calendarData == null || calendarData.getColumnValue("Synced",0).equalsIgnoreCase("1")) {
                    stop(true);
                } else {
                    startUpdatingEvents();
                }
            } else {
                stop(false);
            }
        }
    }


    /**
     * Each pass handles only row 0. Progress comes from the REQUEST_UPDATE_EVENT_SYNCED reply
     * removing that row and calling back here, and the loop ends as a success once no rows remain.
     */
    public void startUpdatingEvents(){
        if(calendarList.getRowCount()>0){
            updateEvent(calendarList.copyRowToBlank(0));
        }else{

            stop(true);
        }

    }

    /**
     * Removes the row's event from the stored calendar and reports "-1" as both the event ID and
     * the data. A 404 or 410 from Google means the event is already gone, so it is reported the
     * same way. Any other error stops the run as a failure.
     */
    public void deleteEvent(ColumnWiseResultHashMap map){
        try{
            calendarService.mService.events().delete(UserInformation.getTrackHrCalendarID(getApplicationContext()),
                    map.getColumnValue("EventID",0)).execute();
            updateEventSyncStatus(map,"-1","-1");
        } catch(GoogleJsonResponseException e){
            if(e.getStatusCode()==404 || e.getStatusCode()==410){
                updateEventSyncStatus(map,"-1","-1");
            }else{
                //handle other errors
                stop(false);
            }
        }catch(Exception e){
            e.printStackTrace();
            stop(false);
        }
    }

    /**
     * Builds an Event from one row according to ActivityType (0, 1 or 2) and sends it to Google
     * Calendar. An EventID of "-1" means there is no existing event, so the call is an insert;
     * otherwise the existing event is fetched and updated. Every Google call uses execute(), so it
     * blocks the calling thread until the response arrives.
     */
    public void updateEvent(ColumnWiseResultHashMap map){


        String activityType = map.getColumnValue("ActivityType",0);

        String activityID  = map.getColumnValue("ActivityID",0);
        String evntID = map.getColumnValue("EventID",0);
        String enabled = map.getColumnValue("Enabled",0);
        // The non-greedy pattern strips tags one by one, so "<b>Review</b>" becomes "Review".
        String summary = map.getColumnValue("Summary",0).replaceAll("\\<.*?\\>","");

        // Rows with Enabled "0" are deleted instead of written. deleteEvent then reports the
        // status itself.
        if(enabled.equalsIgnoreCase("0")){
            deleteEvent(map);
            return;
        }


        Event event = new Event();

        // Fetching the existing event keeps the fields that the branches below do not set. A 404
        // falls back to creating a new event.
        if(!evntID.equalsIgnoreCase("-1")){
            try{
                event = calendarService.mService.events().get(UserInformation.getTrackHrCalendarID(getApplicationContext()),
                        evntID).execute();
            } catch(GoogleJsonResponseException e){
                if(e.getStatusCode()==404){
                    //Recreate a new event
                    evntID ="-1";
                }else{
                    //handle other errors
                    e.printStackTrace();
                    stop(false);
                    return;
                }
            }catch(Exception e){
                stop(false);
                return;
            }
        }

        // For type 0, an existing recurring event is not edited in place. Its series is cut off
        // the day before the row's new StartDate, and a fresh event is then inserted. For example,
        // the rule "RRULE:FREQ=DAILY;UNTIL=<old>;INTERVAL=2" splits into begin "RRULE:FREQ=DAILY;"
        // and end ";INTERVAL=2", and the new UNTIL value goes between them. The first recurrence
        // rule is expected to contain an UNTIL= part.
        if(activityType.equalsIgnoreCase("0")){
            //EVENT CREATION
            if(!evntID.equalsIgnoreCase("-1")){
                //UPDATE RECURRENCE RULE TO REFLECT END YESTERDAY
                String rule = event.getRecurrence().get(0);
                String begin = rule.substring(0, rule.indexOf("UNTIL="));
                // If no ";" follows UNTIL=, the end part is the empty tail of the string. This
                // keeps the rule valid when UNTIL is the last field.
                String end = rule.substring(rule.indexOf(";",rule.indexOf("UNTIL=")+1)<0?rule.length():rule.indexOf(";",rule.indexOf("UNTIL=")+1));
                Calendar c = Calendar.getInstance();
                c.setTime(UserInformation.getDateFromDateTime(map.getColumnValue("StartDate",0)));
                c.add(Calendar.DATE, -1);
                event.setRecurrence(Arrays.asList(begin + "UNTIL="+ getTimezoneDateString(c.getTime()) +end));

                try{
                    calendarService.mService.events().update(UserInformation.getTrackHrCalendarID(getApplicationContext()),
                            evntID, event).execute();

                    // Once the old series is closed, the ID and event are reset so that the insert
                    // branch at the end creates a separate new series.
                    evntID ="-1";
                    event = new Event();


                } catch(Exception e){

                    stop(false);
                    return;
                }
            }

            // StartDate uses a space between date and time. Replacing it with "T" and adding
            // +05:30, the offset of the Asia/Kolkata zone set below, turns it into an RFC 3339
            // value that DateTime accepts.
            DateTime startTime_lines = new DateTime(map.getColumnValue("StartDate",0).replace(" ","T") +"+05:30");
            EventDateTime start = new EventDateTime()
                    .setDateTime(startTime_lines)
                    .setTimeZone("Asia/Kolkata");

            // The end is StartDate plus 86,400,000 ms, which is one day later. The result is
            // formatted back to text so it can take the same "T" and offset treatment as the
            // start.
            DateTime endTime_lines = new DateTime(UserInformation.getDateTimeFromDate(new Date(UserInformation.getDateFromDateTime(map.getColumnValue("StartDate",0)).getTime()+(24*60*60*1000))).replace(" ","T") +"+05:30");
            EventDateTime end = new EventDateTime()
                    .setDateTime(endTime_lines)
                    .setTimeZone("Asia/Kolkata");

            event.setStart(start);
            event.setEnd(end);
            event.setColorId("5");
            event.setSummary(summary);

            ConferenceData conference = new ConferenceData();


            event.setDescription(map.getColumnValue("Description",0));

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

            // Data is split on ";;" as count;;interval;;untilDateID.
            int count = Integer.parseInt(map.getColumnValue("Data",0).split(";;")[0]);
            int interval = Integer.parseInt(map.getColumnValue("Data",0).split(";;")[1]);
            String date = simpleDateFormat.format(UserInformation.getDateFromDateID(map.getColumnValue("Data",0).split(";;")[2]));


            // A positive interval gives a daily rule; otherwise the count becomes a monthly
            // interval. For example, "1;;3;;X" gives "RRULE:FREQ=DAILY;INTERVAL=3;UNTIL=..." and
            // "2;;0;;X" gives "RRULE:FREQ=MONTHLY;INTERVAL=2;UNTIL=...".
            String recurence = "RRULE:FREQ="+(interval>0?("DAILY;INTERVAL="+interval):("MONTHLY;INTERVAL="+count))+";UNTIL="+date;
            event.setRecurrence(Arrays.asList(recurence));
            //Recurring EVENT COUNT=number of times to repeat || UNTIL=local time
        }  else if(activityType.equalsIgnoreCase("1")){
            //APPOINTMENT_SCHEDULING
            event.setColorId("3");
            event.setSummary(summary);
            event.setDescription(map.getColumnValue("Description",0));

            DateTime startTime_lines = new DateTime(map.getColumnValue("StartDate",0).replace(" ","T") +"+05:30");
            EventDateTime start = new EventDateTime()
                    .setDateTime(startTime_lines)
                    .setTimeZone("Asia/Kolkata");

            event.setStart(start);

            DateTime endTime_lines = new DateTime(UserInformation.getDateTimeFromDate(new Date(UserInformation.getDateFromDateTime(map.getColumnValue("StartDate",0)).getTime()+(24*60*60*1000))).replace(" ","T") +"+05:30");

            EventDateTime end = new EventDateTime()
                    .setDateTime(endTime_lines)
                    .setTimeZone("Asia/Kolkata");

            event.setEnd(end);

            // Appointments replace the default reminders with a single email reminder 10 minutes
            // before the start.
            EventReminder rem = new EventReminder().setMethod("email").setMinutes(10);
            event.setReminders(new Event.Reminders().setUseDefault(false).setOverrides(Arrays.asList(rem)));
        } else if(activityType.equalsIgnoreCase("2")){
            //ALL MEETINGS
            event.setColorId("1");
            event.setSummary(summary);
            event.setDescription(map.getColumnValue("Description",0));

            // Meetings read the lowercase "data" column, split as duration;;meetFlag;;emails, with
            // the duration in minutes.
            int duration = Integer.parseInt(map.getColumnValue("data",0).split(";;")[0]);

            DateTime startTime = new DateTime(map.getColumnValue("StartDate",0).replace(" ","T")+"+05:30");
            EventDateTime start = new EventDateTime()
                    .setDateTime(startTime)
                    .setTimeZone("Asia/Kolkata");

            event.setStart(start);

            // The end is the start plus duration times 60,000 ms, so a duration of 45 adds
            // 2,700,000 ms.
            DateTime endTime = new DateTime( UserInformation.getDateTimeFromDate(new Date(UserInformation.getDateFromDateTime(map.getColumnValue("StartDate",0)).getTime()+(duration*60000))).replace(" ","T")+"+05:30");
            EventDateTime end = new EventDateTime()
                    .setDateTime(endTime)
                    .setTimeZone("Asia/Kolkata");

            event.setEnd(end);
            try{
                // If the email part is missing, the exception is caught and the event is sent
                // without attendees.
                ArrayList<EventAttendee> list = new ArrayList<EventAttendee>();
                String[] emails = map.getColumnValue("data",0).split(";;")[2].split(",");
                for(int i=0;i<emails.length;i++){
                    EventAttendee attendee = new EventAttendee().setEmail(emails[i]);
                    list.add(attendee);
                }
                event.setAttendees(list);
            } catch(Exception e){

            }
            // A meet flag of "1" asks Google to create a Meet conference. The request ID is the
            // activity type followed by the activity ID, so type "2" with ID "57" gives "257",
            // which stays the same for each activity.
            if(map.getColumnValue("data",0).split(";;")[1].equalsIgnoreCase("1")){
                ConferenceSolutionKey consolekey = new ConferenceSolutionKey().setType("hangoutsMeet");
                CreateConferenceRequest createConferReq = new CreateConferenceRequest()
                        .setRequestId(activityType+activityID)
                        .setConferenceSolutionKey(consolekey);

                ConferenceData conferenceData = new ConferenceData().setCreateRequest(createConferReq);
                event.setConferenceData(conferenceData);
            }else{
                // Clearing the conference data removes any conference carried over from the
                // fetched event. It also sends the final step down the path without a conference
                // version.
                event.setConferenceData(null);
            }



            EventReminder rem = new EventReminder().setMethod("email").setMinutes(60);
            EventReminder[] reminderOverrides = new EventReminder[] {rem};
            Event.Reminders reminders = new Event.Reminders()
                    .setUseDefault(false)
                    .setOverrides(Arrays.asList(reminderOverrides));
            event.setReminders(reminders);

        }

        // Conference data is only acted on when conferenceDataVersion is 1, so both insert and
        // update add that parameter whenever a conference is present.
        try{
            Event event1;
            if(evntID.equalsIgnoreCase("-1")){

                if (event.getConferenceData() != null) {
                    event1 = calendarService.mService.events().insert(UserInformation.getTrackHrCalendarID(getApplicationContext()), event)
                            .setConferenceDataVersion(1)
                            .execute();
                } else {
                    event1 = calendarService.mService.events().insert(UserInformation.getTrackHrCalendarID(getApplicationContext()), event)
                            .execute();
                }
            } else{
                if(event.getConferenceData() != null){
                    event1 = calendarService.mService.events().update(UserInformation.getTrackHrCalendarID(getApplicationContext()),
                            evntID,event).setConferenceDataVersion(1).execute();
                }else{
                    event1 = calendarService.mService.events().update(UserInformation.getTrackHrCalendarID(getApplicationContext()),
                            evntID,event).execute();
                }

            }
            //Save to server after update

            String data = "-1";
            // The Meet link is reported only when the returned event has conference data;
            // otherwise "-1" is sent. The new event ID from Google is what the backend stores for
            // the next run.
            if(event1.getConferenceData()!=null){
                data = event1.getHangoutLink();
            }

            updateEventSyncStatus(map,event1.getId(),data);

        } catch (Exception e) {
            e.printStackTrace();
            stop(false);
        }

    }

    /**
     * Formats the date as yyyyMMdd'T'HHmmss followed by a literal Z. SimpleDateFormat uses the
     * device's default time zone for this.
     */
    public String getTimezoneDateString(java.util.Date date)
    {
        String iso8601format = "yyyyMMdd'T'HHmmss'Z'";

        SimpleDateFormat sdf = new SimpleDateFormat(iso8601format);

        return sdf.format(date);
    }

    /**
     * Returns the value after att= up to the next comma or the end of the string. For example, met
     * "a=1,b=2" with att "b" gives "2", and with att "a" gives "1".
     */
    public String getArg(String met,String att){
        return met.substring(met.indexOf("=",met.indexOf(att+"=")+1)+1,met.indexOf(",",met.indexOf(att+"="))<0?met.length():met.indexOf(",",met.indexOf(att+"=")));
    }


    /**
     * Reports a synced row to the backend. The reply to REQUEST_UPDATE_EVENT_SYNCED drops the row
     * and moves on, so this call is what advances the loop.
     */
    public void updateEventSyncStatus(ColumnWiseResultHashMap map, String evenntID,String data){
        String query = SqlString.format("HRApp_Droid_Proc_User_EventSync_Submit @UserID='%s'," +
                        "@ActivityID='%s'," +
                        "@ActivityType='%s'," +
                        "@EventID='%s'," +
                        "@Data='%s'",
                UserInformation.getUserID(getApplicationContext()),
                map.getColumnValue("ActivityID",0),
                map.getColumnValue("ActivityType",0),
                evenntID,
                data);
        sqlAPIServiceV2.execSql(query,REQUEST_UPDATE_EVENT_SYNCED,"","");
    }


    /**
     * The flag passed in is stored as the calendar-synced state. True means the run finished or
     * had nothing to do, and false means a failure, which is also logged. Stopping the foreground
     * state and the service each sit in their own try so that a failure in one does not skip the
     * other.
     */
    public void stop(boolean justIndication){
        if(!justIndication){
            HexLog.e(TAG,"Failed");
        }

        UserInformation.setCalendarSynced(getApplicationContext(),justIndication);

        try{
            this.stopForeground(true);
        } catch(Exception e){
            e.printStackTrace();
        }

        try{
            this.stopSelf();
        } catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void checkAccActive(int status) {
        if(status==1){
            onAccountAccessGranted();
        }else if(status==0){
            stop(true);
        }else if(status==-1){
            stop(false);
        }else{
            stop(false);
        }
    }

    public void onAccountAccessGranted(){
        //Check if any calendar associated already
        if(UserInformation.getTrackHrCalendarID(getApplicationContext()).equalsIgnoreCase("-1")){
            //Create a new calendar and assign to user
            deleteOldCalendarAndCreateNew();
        }else{
            try{
                // The get call only checks that the calendar still exists. A 404 means it was
                // removed, so a new one is created.
                calendarService.mService.calendars().get(UserInformation.getTrackHrCalendarID(getApplicationContext())).execute();
                startSync();

            }catch (GoogleJsonResponseException e){

                if(e.getStatusCode()==404){
                    deleteOldCalendarAndCreateNew();
                }else{
                    //handle other errors
                    stop(false);
                }

            }catch(Exception e){
                stop(false);
            }
        }
    }

    public void deleteOldCalendarAndCreateNew(){


        // The summary is fixed per user ID, so a user ID of 42 always gives the same name ending
        // in "(42)". This lets earlier copies be found and deleted before a new calendar is made.
        String summary = "TrackHr Calendar("+UserInformation.getUserID(getApplicationContext())+")";

        try{
            CalendarList calendarList = calendarService.mService.calendarList().list().execute();
            for(CalendarListEntry calendarListEntry : calendarList.getItems()){
                // The match ignores case, and every listed calendar with this summary is deleted,
                // not just the first one.
                if(calendarListEntry.getSummary().equalsIgnoreCase(summary)){
                    //Delete Existing calendars if exists
                    calendarService.mService.calendars().delete(calendarListEntry.getId()).execute();
                }
            }


            //Create new calendar with Summary APPNAME-USERID
            com.google.api.services.calendar.model.Calendar calendar = new com.google.api.services.calendar.model.Calendar();
            calendar.setSummary(summary);
            calendar.setTimeZone("Asia/Kolkata");

            com.google.api.services.calendar.model.Calendar createdCalendar = calendarService.mService.calendars().insert(calendar).execute();
            // The new ID is not used locally yet; it is stored once the server echoes it under
            // REQUEST_SUBMIT_CALENDARID.
            setCalendarIDToServer(createdCalendar.getId());
        }catch (Exception e){
            stop(false);
        }
    }

    public void setCalendarIDToServer(String calendarID){
        final String query = SqlString.format("HRApp_Droid_Proc_User_SetCalendarID_Submit " +
                        "@EmpID='%s'," +
                        "@UserID='%s',"+
                        "@CalendarID='%s'",
                UserInformation.getUserID(getApplicationContext()),
                UserInformation.getUserID(getApplicationContext()),
                calendarID);
        sqlAPIServiceV2.execSql(query,REQUEST_SUBMIT_CALENDARID,"","");
    }

    @Override
    public void onCalendarRequestResult(int requestCode, int resultCode, Intent data) {

    }

    public void startSync(){
        getCalendarEvents();

    }


    /**
     * The reply is a set of tables, so it arrives in onMultipleDBResult rather than OnDBResult.
     */
    public void getCalendarEvents(){
        final String query = SqlString.format("HRApp_Droid_Proc_User_CalendarSync_GetList " +
                        "@UserID='%s'",
                UserInformation.getUserID(getApplicationContext()));
        sqlAPIServiceV2.execSql(query,REQUEST_CALENDAR_DATA,"","");
    }


}
