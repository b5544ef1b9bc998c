/*
 * Receives Firebase Cloud Messaging callbacks and turns them into database writes and screen
 * updates. A new token is submitted for the current user through the shared SQL service. A data
 * message's "Query" entry picks the action. "Notification" pings an HTTP endpoint, parses the
 * "RSData" JSON into named result sets and feeds them to a
 * NotificationService.NotificationReciever as a multi-result reply. "LRLS" parses one result set
 * and passes it to the open ticket view when the ticket IDs match. SQL replies come back to this
 * class and are forwarded to the current receiver.
 */
package notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import http_service.HttpServiceV2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class FirebaseMessageService extends FirebaseMessagingService implements SqlAPIServiceV2.Listener {
    String TAG = "FirebaseMessagingService";
    /**
     * Static, so one SQL service is shared while an instance of this service lives. It is created
     * lazily by whichever callback runs first and dropped in onDestroy, so the next instance builds
     * one that reports to itself.
     */
    static SqlAPIServiceV2 sqlService;
    public int REQUEST_UPDATE_TOKENID = UserInformation.getUniqueID();
    public int REQUEST_UPDATE_NOTIFY = UserInformation.getUniqueID();
    HttpServiceV2 httpService;
    NotificationService.NotificationReciever notificationReciever;
    @Override
    public void onNewToken(String token) {
        HexLog.d(TAG, "Refreshed token: " + token);

        // A SQL service is made here only when none exists yet, and it reports to this instance.
        if (sqlService == null)
            sqlService = new SqlAPIServiceV2(FirebaseMessageService.this, this);
        String query = SqlString.format("HRApp_Droid_Proc_User_FCM_Details_Submit @UserID='%s',@Token='%s'",
                UserInformation.getUserID(FirebaseMessageService.this), token);
        // The reply is matched by REQUEST_UPDATE_TOKENID in OnDBResult, which only logs whether
        // the sync worked.
        sqlService.execSql(query, REQUEST_UPDATE_TOKENID, "TokenID", "GetValue");
        super.onNewToken(token);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        HexLog.d(TAG, "From: " + remoteMessage.getFrom());
        try {
            // A message without a "Query" entry ends up in the outer catch, where it is only
            // printed and then dropped.
            if (remoteMessage.getData().get("Query").equalsIgnoreCase("Notification")) {
                HexLog.d(TAG, "Notification Trigger");
                if (sqlService == null) sqlService = new SqlAPIServiceV2(this, this);
                if (httpService == null) httpService = new HttpServiceV2(this);
                // The URL is built from the stored API path, organisation database and user ID;
                // the response of fireUrl is not read here.
                String url = String.format("%supdatenotifyV2.php?dbname=%s&userid=%s",
                        UserInformation.getApiPath(getApplicationContext()), UserInformation.getOrgDB(getApplicationContext()), UserInformation.getUserID(getApplicationContext()));
                httpService.fireUrl(url);
                // Each notification message replaces any earlier receiver, and the field keeps it
                // so that SQL replies arriving in this class are forwarded to it.
                notificationReciever = new NotificationService.NotificationReciever(this, sqlService, false);
                AtomicInteger count = new AtomicInteger(0);       
                // The push payload reaches the receiver as a multi-result reply under its
                // REQUEST_NOTIFICATION code, wrapped in a SQLQueryResult built around a zero
                // counter.
                SQLQueryResult queryResult = new SQLQueryResult(null, count);
                notificationReciever.firebaseMessageService = this;
                notificationReciever.onMultipleDBResult(JsonStringToResultsets(remoteMessage.getData().get("RSData")), notificationReciever.REQUEST_NOTIFICATION, queryResult, "", "");
            } else if (remoteMessage.getData().get("Query").equalsIgnoreCase("LRLS")) {
                HexLog.d(TAG, "Seen Chanage Trigger");
                // LRLS messages are applied only while a ticket view is open; otherwise they are
                // ignored.
                if (NotificationService.ticketView_main == null) return;
                ColumnWiseResultHashMap resultset = JsonStringToColumnwisehashmap(remoteMessage.getData().get("RSData"));
                AtomicInteger count = new AtomicInteger();
                count.set(0);
                SQLQueryResult queryResult = new SQLQueryResult(null, count);
                try {
                    // The payload is applied only when the open ticket's TicketID equals, ignoring
                    // case, the TicketID in the payload's first row, so a change for another
                    // ticket is skipped.
                    if (NotificationService.ticketView_main.getData("TicketID") == null) return;
                    if (!NotificationService.ticketView_main.getData("TicketID").equalsIgnoreCase(resultset.getColumnValue("TicketID", 0)))
                        return;
                    NotificationService.ticketView_main.OnDBResult(resultset, NotificationService.ticketView_main.REQUEST_GET_LRLS, queryResult, "", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an object whose first listed key names a table and whose value maps column names to
     * arrays of row values; any further tables are ignored. For example, {"T":{"ID":["7","8"]}}
     * gives one column ID holding 7 and 8. Malformed JSON returns null, not a partial map.
     */
    public static ColumnWiseResultHashMap JsonStringToColumnwisehashmap(String rsData) {
        ColumnWiseResultHashMap ColumnWiseResultHashMap = new ColumnWiseResultHashMap();
        try {
            JSONObject jsonObject = new JSONObject(rsData);
            String TableKey = jsonObject.names().getString(0);
            JSONObject ColumnData = new JSONObject("" + jsonObject.get(TableKey));

            for (int x = 0; x < ColumnData.length(); x++) {
                JSONArray RowJObj = ColumnData.getJSONArray(ColumnData.names().getString(x));
                ResultColumn Rcolumn = new ResultColumn().setColumnID(ColumnData.names().getString(x));
                // An element that is an object contributes its "date" field; for a plain value
                // getJSONObject throws and the catch stores its string form instead.
                for (int y = 0; y < RowJObj.length(); y++) {
                    try {
                        Rcolumn.addValueToArray("" + RowJObj.getJSONObject(y).get("date"));
                    } catch (Exception ignored) {
                        Rcolumn.addValueToArray(RowJObj.getString(y));
                    }
                }
                ColumnWiseResultHashMap.addResultColumn(Rcolumn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return ColumnWiseResultHashMap;
    }

    /**
     * Uses the same layout as JsonStringToColumnwisehashmap, but every top-level key becomes its
     * own entry keyed by table name. On a JSON error the tables already converted are kept, so the
     * map can be partial or empty; this method never returns null.
     */
    public static HashMap<String, ColumnWiseResultHashMap> JsonStringToResultsets(String rsData) {
        HashMap<String, ColumnWiseResultHashMap> result = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(rsData);
            for (int x = 0; x < jsonObject.length(); x++) {
                String TableKey = jsonObject.names().getString(x);
                JSONObject ColumnData = new JSONObject("" + jsonObject.get(TableKey));
                ColumnWiseResultHashMap ColumnWiseResultHashMap = new ColumnWiseResultHashMap();
                for (int y = 0; y < ColumnData.length(); y++) {
                    JSONArray RowJObj = ColumnData.getJSONArray(ColumnData.names().getString(y));
                    ResultColumn Rcolumn = new ResultColumn().setColumnID(ColumnData.names().getString(y));
                    for (int z = 0; z < RowJObj.length(); z++) {
                        try {
                            Rcolumn.addValueToArray("" + RowJObj.getJSONObject(z).get("date"));
                        } catch (Exception ignored) {
                            Rcolumn.addValueToArray(RowJObj.getString(z));
                        }
                    }
                    ColumnWiseResultHashMap.addResultColumn(Rcolumn);
                }
                result.put(TableKey, ColumnWiseResultHashMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses an array of row objects into columns, creating a column the first time a key is seen
     * and appending each value's string form. Values are appended per key, so rows must carry the
     * same keys for row indexes to line up. On a JSON error the rows already read are kept.
     */
    public ColumnWiseResultHashMap JsonStringToColumnwisehashmap2(String rsData) {
        ColumnWiseResultHashMap ColumnWiseResultHashMap = new ColumnWiseResultHashMap();
        try {
            JSONArray jsonArray = new JSONArray(rsData);
            for (int x = 0; x < jsonArray.length(); x++) {
                JSONObject jsonObject = jsonArray.getJSONObject(x);
                for (int y = 0; y < jsonObject.length(); y++) {
                    String key = jsonObject.names().getString(y);
                    if (ColumnWiseResultHashMap.getColumn(key) == null) {
                        ColumnWiseResultHashMap.addResultColumn(new ResultColumn().setColumnID(key));
                    }
                    ColumnWiseResultHashMap.getColumn(key).addValueToArray("" + jsonObject.get(jsonObject.names().getString(y)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ColumnWiseResultHashMap;
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap resultset, int requestCode, SQLQueryResult queryResult, String primaryColValue, String TAG) {
        // Token submits from onNewToken carry REQUEST_UPDATE_TOKENID; an error code of 0 together
        // with a true command flag is logged as synced.
        if (requestCode == REQUEST_UPDATE_TOKENID) {
            if (queryResult.getErrorCode().get() == 0) {
                if (resultset.getCommand())
                    HexLog.e("NotificationService", "Token Synced");
            } else HexLog.e("NotificationService", "Token Sync Error");
        }
        // Every reply, token replies included, is also handed to the receiver, because the
        // receiver was built with this class's SQL service, whose replies land here.
        if (notificationReciever != null)
            notificationReciever.OnDBResult(resultset, requestCode, queryResult, primaryColValue, TAG);
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultsets, int requestCode, SQLQueryResult queryResult, String primaryColValue, String TAG) {
        if (notificationReciever != null)
            notificationReciever.onMultipleDBResult(resultsets, requestCode, queryResult, primaryColValue, TAG);
    }

    @Override
    public void onDestroy() {
        sqlService = null;
        super.onDestroy();
    }

    @Override
    public void DBCheck(boolean ok) {

    }
}
