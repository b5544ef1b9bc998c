/*
 * Sends one HTTP request per start for the current user's notification tables. It hands the answer
 * to a NotificationReciever in silent mode, so the state is applied without posting anything, and
 * then stops. NotificationReciever is the path shared with pushes: applyTables updates cached
 * counts, tickets and web-login state, and it updates whichever open screens the static fields
 * point at. When not silent and given an SQL service, it then fetches the in-app list on a
 * background thread and posts rows newer than a time kept in shared preferences. Posted
 * notifications are keyed by a tag and an int ID. Ticket IDs are also stored, so their
 * notifications can be cancelled when the tickets close.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valtavel.hr.HexSharedPreferences;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import http_service.HttpServiceV2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import meetings.MeetingView_Main;

import obvero.ActivityViewMain;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketView_Main;
import tickets.TicketDataV2;

import web_client.WebLogin_Screen;

/**
 * Brings the signed-in user's notification state up to date when no push has delivered it yet
 * (MainActivity starts it when no navigation counts are cached, FCMVerifier after a token reset):
 * it asks updatenotifyV2.php for the same tables a "Notification" push carries, lets a
 * NotificationReciever apply them, and stops. The static fields point at the open screens that
 * notifications update (set and cleared by those screens); the static methods manage the
 * notifications this app posts for tickets and meetings.
 */
public class NotificationService extends Service implements HttpServiceV2.Listener {

    static final String TAG = "NotificationService";
    public static final String CHANNEL_ID = "Notifications";
    public static final String MEETING_CHANNEL_ID = "OngoingMeetings";
    /**
     * A notification's identity is its tag plus its ID. A ticket and a meeting with the same
     * numeric ID therefore never replace each other.
     */
    static final String TAG_TICKET = "Ticket";
    static final String TAG_MEETING = "Meeting";
    static final String TAG_ATTEND_MEETING = "AttendMeeting";
    static final String TAG_GENERAL = "General";

    /**
     * Each field is null unless that screen has set it. NotificationReciever checks them before
     * calling into a screen.
     */
    public static MainActivity mainActivity;
    public static TicketView_Main ticketView_main;
    public static MeetingView_Main meetingView_main;
    public static WebLogin_Screen webLogin_screen;

    /**
     * Answers carrying any other request code are ignored in onMultipleHttpResult.
     */
    int REQUEST_FETCH_NOTIFICATIONS = UserInformation.getUniqueID();
    HttpServiceV2 httpService;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a stored user ID of "-1" there is no one to fetch for, so nothing is requested.
        if (UserInformation.getUserID(getApplicationContext()).equalsIgnoreCase("-1")) {
            stopSelf();
            return START_NOT_STICKY;
        }
        HexLog.e(TAG, "Fetching notifications");
        // Created once per service instance. Repeated starts reuse it and its listener.
        if (httpService == null) {
            httpService = new HttpServiceV2(this);
            httpService.setListener(this);
        }
        // The URL is the API path followed by updatenotifyV2.php, with the organisation database
        // and the user ID as query parameters.
        String url = String.format("%supdatenotifyV2.php?dbname=%s&userid=%s",
                UserInformation.getApiPath(getApplicationContext()), UserInformation.getOrgDB(getApplicationContext()), UserInformation.getUserID(getApplicationContext()));
        httpService.fireUrl(url, 60000, REQUEST_FETCH_NOTIFICATIONS);
        return START_NOT_STICKY;
    }

    @Override
    public void onHttpResult(ColumnWiseResultHashMap columnWiseArrayList, int resultcode, int requestCode, String fileName) {
        // Every answer also arrives through onMultipleHttpResult.
    }

    @Override
    public void onMultipleHttpResult(HashMap<String, ColumnWiseResultHashMap> results, int resultcode, int requestCode, String message) {
        if (requestCode != REQUEST_FETCH_NOTIFICATIONS) {
            return;
        }
        // Only a result code of 0 with a results map is applied. Any other answer just stops the
        // service.
        if (resultcode == 0 && results != null) {
            // Silent: the user is in the app, so counts and lists are refreshed without posting
            // notifications.
            NotificationReciever notificationReciever = new NotificationReciever(this, null, true);
            // A fresh SQLQueryResult holding error code 0 passes the receiver's error check.
            // REQUEST_NOTIFICATION is passed so the tables are applied.
            notificationReciever.onMultipleDBResult(results, notificationReciever.REQUEST_NOTIFICATION,
                    new SQLQueryResult(null, new AtomicInteger(0)), "", "");
        }
        // Reached on success and on failure alike, so each start ends after one answer.
        stopSelf();
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        return UserInformation.isMyServiceRunning(context, serviceClass);
    }

    /**
     * Called before every post. On Android O and later, creating an already existing channel is
     * allowed.
     */
    static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Tickets, meetings, approvals and other updates");
            notificationManager.createNotificationChannel(channel);
            NotificationChannel meetingChannel = new NotificationChannel(MEETING_CHANNEL_ID, "Ongoing Meetings", NotificationManager.IMPORTANCE_LOW);
            meetingChannel.setDescription("Shown while you attend a meeting");
            notificationManager.createNotificationChannel(meetingChannel);
        }
    }

    /**
     * Numeric IDs map to themselves, so "42" gives 42. Any other string gives its hashCode, and
     * null gives 0.
     */
    static int getNotificationID(String id) {
        try {
            return Integer.parseInt(id);
        } catch (Exception e) {
            return id == null ? 0 : id.hashCode();
        }
    }

    /**
     * A missing notification permission is logged, and the caller carries on.
     */
    static void post(Context context, String tag, int id, NotificationCompat.Builder builder) {
        try {
            NotificationManagerCompat.from(context).notify(tag, id, builder.build());
        } catch (SecurityException e) {
            // Notification permission not granted.
            HexLog.e(TAG, "Cannot post notification: " + e.getMessage());
        }
    }

    /**
     * Removes the posted update notification of a meeting, e.g. once it has been opened.
     */
    public static void removeMeetingNotification(Context context, String meetingID) {
        NotificationManagerCompat.from(context).cancel(TAG_MEETING, getNotificationID(meetingID));
    }

    /**
     * Shows an ongoing notification while the user attends a started meeting; tapping it opens the
     * meeting.
     */
    public static void showAttendMeetNotification(Context context, String meetingID, String meetingName) {
        createChannels(context);
        Intent intent = new Intent(context, MeetingView_Main.class);
        // The "data" extra holds a single MeetingID column, the same shape getIntent builds for a
        // meeting row.
        intent.putExtra("data", new ColumnWiseResultHashMap().addResultColumn(new ResultColumn().setColumnID("MeetingID").addValueToArray(meetingID)));
        intent.setAction("FromNotification");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the meeting's ID as request code gives each meeting its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationID(meetingID), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MEETING_CHANNEL_ID)
                .setSmallIcon(R.drawable.red_trackhr_logo_v7)
                .setContentTitle("Meeting in progress")
                .setContentText(meetingName)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);
        // The ongoing notification uses its own tag, so removeMeetingNotification with the same
        // meeting ID does not clear it.
        post(context, TAG_ATTEND_MEETING, getNotificationID(meetingID), builder);
    }

    public static void removeAttendMeetingNotification(Context context, String meetingID) {
        NotificationManagerCompat.from(context).cancel(TAG_ATTEND_MEETING, getNotificationID(meetingID));
    }

    /**
     * Ticket IDs that have a posted notification, kept with UserInformation's active ticket
     * notifications.
     */
    static ArrayList<String> getActiveTicketIDs(Context context) {
        // Returns an empty list when nothing is stored or the stored value cannot be read.
        ArrayList<String> ids = new ArrayList<>();
        try {
            ColumnWiseResultHashMap active = UserInformation.getActiveTicketNotifications(context);
            if (active != null && active.getColumn("TicketID") != null) {
                ids.addAll(active.getColumn("TicketID").getValues());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Replaces the whole stored set with ids, as a single "TicketID" column.
     */
    static void saveActiveTicketIDs(Context context, ArrayList<String> ids) {
        ResultColumn column = new ResultColumn().setColumnID("TicketID");
        for (String id : ids) {
            column.addValueToArray(id);
        }
        UserInformation.setActiveTicketNotifications(context, new ColumnWiseResultHashMap().addResultColumn(column));
    }

    /**
     * The three ticket mutators share the class lock, so their read-modify-write sequences on the
     * stored list do not interleave. A ticket already stored is not added twice.
     */
    static synchronized void addActiveTicket(Context context, String ticketID) {
        ArrayList<String> ids = getActiveTicketIDs(context);
        if (!ids.contains(ticketID)) {
            ids.add(ticketID);
            saveActiveTicketIDs(context, ids);
        }
    }

    /**
     * Clears the notifications of tickets that are no longer in pendingTickets (the user's open
     * tickets, column "TicketID").
     */
    public static synchronized void removeClosedTicketsFromNotification(Context context, ColumnWiseResultHashMap pendingTickets) {
        // Without an open-ticket column, no notification is cleared.
        if (pendingTickets == null || pendingTickets.getColumn("TicketID") == null) {
            return;
        }
        ArrayList<String> open = pendingTickets.getColumn("TicketID").getValues();
        ArrayList<String> ids = getActiveTicketIDs(context);
        ArrayList<String> kept = new ArrayList<>();
        // Example: stored [10, 12] and open [12] cancels the Ticket/10 notification and stores
        // [12].
        for (String id : ids) {
            if (open.contains(id)) {
                kept.add(id);
            } else {
                NotificationManagerCompat.from(context).cancel(TAG_TICKET, getNotificationID(id));
            }
        }
        // Saves only when at least one ticket was dropped.
        if (kept.size() != ids.size()) {
            saveActiveTicketIDs(context, kept);
        }
    }

    /**
     * Forgets a closed or cancelled ticket and clears its notification.
     */
    public static synchronized void removeTicketFromPrevTickets(Context context, String ticketID) {
        // The notification is cancelled even when the ticket was not in the stored list.
        NotificationManagerCompat.from(context).cancel(TAG_TICKET, getNotificationID(ticketID));
        ArrayList<String> ids = getActiveTicketIDs(context);
        if (ids.remove(ticketID)) {
            saveActiveTicketIDs(context, ids);
        }
    }

    /**
     * Applies a set of notification tables, from a push (FirebaseMessageService) or from
     * NotificationService, and posts the user's new in-app notifications. Tables it reads:
     * "NavigationCounts" (cached for the drawer badges), "TicketList" (changed tickets, merged into
     * the cached ticket list) and "WebLogin" (a web session was opened). Unless silent, it then
     * reads the in-app notification list with the given SQL service (its results must be passed
     * to OnDBResult) and posts each row newer than the last one posted.
     */
    public static class NotificationReciever {

        /**
         * Holds the LogTime string of the newest row handled. "-1" (the default) means none yet.
         */
        static final String LAST_POSTED_KEY = "LastPostedNotificationTime";
        /**
         * At most this many notifications are posted from one list.
         */
        static final int MAX_POSTED = 5;

        /**
         * Public so that callers can pass it into onMultipleDBResult. Each receiver instance draws
         * its own IDs.
         */
        public int REQUEST_NOTIFICATION = UserInformation.getUniqueID();
        int REQUEST_IN_APP_LIST = UserInformation.getUniqueID();

        Context context;
        SqlAPIServiceV2 sqlService;
        boolean silent;
        public FirebaseMessageService firebaseMessageService;

        public NotificationReciever(Context context, SqlAPIServiceV2 sqlService, boolean silent) {
            // Only the application context is kept.
            this.context = context.getApplicationContext();
            this.sqlService = sqlService;
            this.silent = silent;
        }

        public void onMultipleDBResult(HashMap<String, ColumnWiseResultHashMap> results, int requestCode, SQLQueryResult queryResult, String primaryColValue, String TAG) {
            // A missing map or a non-zero error code drops the whole answer.
            if (results == null || queryResult.getErrorCode().get() != 0) {
                return;
            }
            // The in-app list comes back through OnDBResult only.
            if (requestCode == REQUEST_NOTIFICATION) {
                // The tables are applied first. The in-app list is only fetched for a receiver
                // that is not silent.
                applyTables(results);
                if (!silent) {
                    fetchInAppNotifications();
                }
            }
        }

        /**
         * Only answers to the list request are accepted, so table answers routed here are ignored.
         */
        public void OnDBResult(ColumnWiseResultHashMap resultset, int requestCode, SQLQueryResult queryResult, String primaryColValue, String TAG) {
            if (requestCode != REQUEST_IN_APP_LIST || resultset == null || queryResult.getErrorCode().get() != 0) {
                return;
            }
            postNewNotifications(resultset);
        }

        void applyTables(HashMap<String, ColumnWiseResultHashMap> results) {
            ColumnWiseResultHashMap counts = results.get("NavigationCounts");
            if (counts != null) {
                UserInformation.setNavigationCounts(context, counts);
                // The badge refresh only happens when MainActivity has registered itself.
                // Otherwise the counts are just cached.
                if (mainActivity != null) {
                    mainActivity.updateNavCount();
                }
            }
            ColumnWiseResultHashMap tickets = results.get("TicketList");
            if (tickets != null) {
                TicketDataV2.onTicketListUpdateFired(context, tickets);
                // Any exception, for example when no MainActivity or fragment is registered, is
                // ignored. The ticket cache above is updated either way.
                try {
                    mainActivity.ticketsListFragment.reloadTicketList = true;
                } catch (Exception e) {
                }
            }
            // Only the presence of the table matters. The screen is copied to a local variable, so
            // the posted runnable still reaches it if the static field is cleared meanwhile.
            if (results.get("WebLogin") != null && webLogin_screen != null) {
                final WebLogin_Screen screen = webLogin_screen;
                screen.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        screen.onNewSessionLogin();
                    }
                });
            }
        }

        void fetchInAppNotifications() {
            // A receiver built without an SQL service, as NotificationService builds it, never
            // fetches the list.
            if (sqlService == null) {
                return;
            }
            // Runs on a new thread. "-1" is passed as the last log time, and the newness check is
            // done locally in postNewNotifications.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String query = SqlString.format("HRApp_Droid_Proc_User_InAppNotification_GetList @UserID='%s',@LastLogTime='%s'",
                            UserInformation.getUserID(context), "-1");
                    sqlService.execSql(query, REQUEST_IN_APP_LIST, "-1", "", false, true);
                }
            }).start();
        }

        /**
         * Accepts the column as either "LogTime" or "Logtime".
         */
        static String getLogTime(ColumnWiseResultHashMap list, int row) {
            String logTime = list.getColumnValue("LogTime", row);
            return logTime != null ? logTime : list.getColumnValue("Logtime", row);
        }

        /**
         * The list is newest first. Rows newer than the last posted one are posted, oldest first;
         * the very first time only the newest row is, so old notifications do not flood in.
         */
        void postNewNotifications(ColumnWiseResultHashMap list) {
            // An empty list, or one whose first row has no time, leaves the saved time unchanged.
            if (list.getRowCount() == 0 || getLogTime(list, 0) == null) {
                return;
            }
            String lastPosted = HexSharedPreferences.getString(context, LAST_POSTED_KEY, "-1", UserInformation.locationString);
            Date last = lastPosted.equalsIgnoreCase("-1") ? null : UserInformation.getDateFromDateTime(lastPosted);
            int newCount = 0;
            // Example: last posted 10:00 and rows 10:30, 10:20, 10:00 gives newCount 2. With more
            // than five newer rows only the five newest count, and the older ones are passed over
            // for good, because the saved time moves to the newest row.
            for (int i = 0; i < list.getRowCount() && newCount < MAX_POSTED; i++) {
                Date logTime = UserInformation.getDateFromDateTime(getLogTime(list, i));
                if (last != null && !logTime.after(last)) {
                    break;
                }
                newCount++;
                // First run: only row 0 is counted.
                if (last == null) {
                    break;
                }
            }
            // Walks back from the oldest counted row, so the newest notification is posted last.
            for (int i = newCount - 1; i >= 0; i--) {
                postNotification(list, i);
            }
            // The newest row's time is saved even when postNotification skipped some rows.
            HexSharedPreferences.saveString(context, LAST_POSTED_KEY, getLogTime(list, 0), UserInformation.locationString);
        }

        /**
         * A missing value and "-1" both come back as null, so the callers test only for null.
         */
        String getData(ColumnWiseResultHashMap list, int row, String column) {
            String value = list.getColumnValue(column, row);
            return value == null || value.equalsIgnoreCase("-1") ? null : value;
        }

        void postNotification(ColumnWiseResultHashMap list, int row) {
            String ticketID = getData(list, row, "TicketID");
            String meetingID = getData(list, row, "MeetingID");
            // Nothing is posted for the ticket or meeting the user is looking at.
            try {
                // The open ticket screen's TicketID is compared without regard to case. A match
                // also skips addActiveTicket.
                if (ticketID != null && ticketView_main != null && ticketID.equalsIgnoreCase(ticketView_main.getData("TicketID"))) {
                    return;
                }
                // For meetings, the open meeting screen decides through showNotification.
                if (meetingID != null && meetingView_main != null && !meetingView_main.showNotification(meetingID)) {
                    return;
                }
            } catch (Exception e) {
                // A failing screen check is printed, and the notification is still posted.
                e.printStackTrace();
            }

            String header = getData(list, row, "Header");
            String message = getData(list, row, "Message");
            String actionByEmpID = getData(list, row, "ActionByEmpID");
            String actionByEmpName = getData(list, row, "ActionByEmpName");
            // The sender's name is prefixed only when the row was acted on by someone other than
            // the current user, with an ID other than "0", giving "Name: message".
            if (message != null && actionByEmpID != null && !actionByEmpID.equalsIgnoreCase("0") && actionByEmpName != null
                    && !actionByEmpID.equalsIgnoreCase(UserInformation.getUserID(context))) {
                message = actionByEmpName + ": " + message;
            }

            // Example: TicketID "57" gives tag Ticket and ID 57, so a newer row for the same
            // ticket replaces its notification. Rows with neither ID are keyed by a hash of log
            // time plus header.
            String tag = ticketID != null ? TAG_TICKET : meetingID != null ? TAG_MEETING : TAG_GENERAL;
            int id = ticketID != null ? getNotificationID(ticketID) : meetingID != null ? getNotificationID(meetingID) : getNotificationID(getLogTime(list, row) + header);

            Intent intent = getIntent(context, list, row);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using the notification ID as request code keeps one PendingIntent per notification,
            // with its extras refreshed.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            createChannels(context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.red_trackhr_logo_v7)
                    .setContentTitle(header != null ? Html.fromHtml(header) : "TrackHR")
                    .setContentText(message != null ? Html.fromHtml(message) : "")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message != null ? Html.fromHtml(message) : ""))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            if (actionByEmpID != null) {
                try {
                    // Any failure, such as a missing photo, leaves the notification without a
                    // large icon.
                    builder.setLargeIcon(getCroppedBitmap(UserInformation.getEmpBitmap(context, actionByEmpID)));
                } catch (Exception e) {
                    // No photo for this employee yet.
                }
            }
            post(context, tag, id, builder);
            if (ticketID != null) {
                // Only tickets that were actually posted are stored for later cancelling.
                addActiveTicket(context, ticketID);
            }
        }

        /**
         * The screen a notification row opens, marked with the "FromNotification" action: the
         * ticket, meeting or activity of its "TicketID", "MeetingID" or "ActivityID" column, else
         * the app screen its "Link" column (an app link) resolves to, else MainActivity. The
         * intent always names its component.
         */
        public static Intent getIntent(Context context, ColumnWiseResultHashMap list, int row) {
            Intent intent = null;
            // The first column with a value wins, in the order ticket, meeting, activity.
            String[] idColumns = {"TicketID", "MeetingID", "ActivityID"};
            Class<?>[] screens = {TicketView_Main.class, MeetingView_Main.class, ActivityViewMain.class};
            for (int i = 0; i < idColumns.length; i++) {
                String id = list.getColumnValue(idColumns[i], row);
                if (id == null || id.equalsIgnoreCase("-1")) {
                    continue;
                }
                intent = new Intent(context, screens[i]);
                intent.putExtra("data", new ColumnWiseResultHashMap().addResultColumn(new ResultColumn().setColumnID(idColumns[i]).addValueToArray(id)));
                break;
            }
            if (intent == null) {
                String link = list.getColumnValue("Link", row);
                if (link != null && !link.equalsIgnoreCase("-1")) {
                    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    // setPackage limits resolution to this app's own activities, and the resolved
                    // activity is then set as the explicit component. If nothing resolves,
                    // MainActivity is used.
                    view.setPackage(context.getPackageName());
                    ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(view, 0);
                    if (resolveInfo != null && resolveInfo.activityInfo != null) {
                        view.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                        intent = view;
                    }
                }
            }
            if (intent == null) {
                intent = new Intent(context, MainActivity.class);
            }
            intent.setAction("FromNotification");
            return intent;
        }

        /**
         * The bitmap cut to a circle, as wide as its shorter side.
         */
        public static Bitmap getCroppedBitmap(Bitmap bitmap) {
            // Example: a 200×100 bitmap gives size 100, left 50 and top 0, so the centre square is
            // used.
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The circle is drawn first. SRC_IN then keeps bitmap pixels only where the circle is
            // opaque.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            int left = (bitmap.getWidth() - size) / 2;
            int top = (bitmap.getHeight() - size) / 2;
            canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
            return output;
        }

        /**
         * The bitmap with its corners rounded by cornerRadius pixels; a radius of half the shorter
         * side or more gives a circle (square bitmap) or a stadium.
         */
        public static Bitmap getCroppedBitmap(Bitmap bitmap, float cornerRadius) {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Same technique as the circular crop, with a rounded rectangle the size of the bitmap
            // as the mask.
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            return output;
        }
    }
}
