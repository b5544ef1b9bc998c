/*
 * Uploads stored selfie records to the server one at a time, oldest first, from a queue that
 * UserInformation keeps. checkBacklog sets the static running flag and builds an instance. If the
 * queue is not empty, the constructor starts syncBacklog, which sends row 0's image bytes with a
 * stored-procedure call. On success, onMultipleDBResult deletes the local file, removes row 0 from
 * every column, saves the queue and calls syncBacklog again. The loop ends, and running is
 * cleared, when the queue is empty or a submit fails.
 */
package obmelia;

import android.content.Context;

import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import java.io.File;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class SelfieSyncService implements SqlAPIServiceV2.Listener {
    Context context;
    SqlAPIServiceV2 sqlService;
    int REQUEST_SUBMIT_BACKLOG = UserInformation.getUniqueID();
    int logSize = 0;
    /**
     * Counts uploads accepted in this run. With 3 queued rows that all succeed, it ends at 3,
     * equal to logSize.
     */
    int logsSynched = 0;
    String TAG = "SelfieSyncService";
    /**
     * Static, so the flag is shared across instances. checkBacklog sets it, and stopSelf or an
     * empty queue clears it.
     */
    static boolean running;

    public static void checkBacklog(Context context) {
        running = true;
        new SelfieSyncService(context);
    }

    public SelfieSyncService(Context context) {
        this.context = context;
        ColumnWiseResultHashMap selfieData = UserInformation.getSelfieData(context);
        if (selfieData != null && selfieData.getRowCount() != 0) {
            sqlService = new SqlAPIServiceV2(context, this);
            logSize = selfieData.getRowCount();
            logsSynched = 0;
            syncBacklog();
        }else running=false;
    }


    public void syncBacklog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The queue is re-read on every pass, so row 0 is always whatever the last saved
                // removal left at the front.
                ColumnWiseResultHashMap selfieData = UserInformation.getSelfieData(context);
                if (selfieData != null && selfieData.getRowCount() != 0) {
                    byte[] file = UserInformation.getByteArrayString(context, selfieData.getColumnValue("Url", 0));
                    // Missing file: drop the entry and continue with the next one
                    if (file == null) {
                        for (ResultColumn rs : selfieData.getValues())
                            rs.getValues().remove(0);
                        UserInformation.setSelfieData(context, selfieData);
                        // Each recursive call starts a new thread, which then handles the next
                        // row.
                        syncBacklog();
                        return;
                    }
                    // The trailing comma after @Mode leaves room for the attachment parameter that
                    // is appended next.
                    String str = SqlString.format("HRApp_Droid_Proc_User_Selfie_SubmitV3 " +
                                    "@ShiftID='%s'," +
                                    "@UserID='%s'," +
                                    "@Extension='%s'," +
                                    "@Mode='%s'," +
                                    "",
                            selfieData.getColumnValue("ShiftID", 0),
                            UserInformation.getUserID(context),
                            ".jpeg",
                            selfieData.getColumnValue("Mode", 0));
                    // The attachment placeholder is added after SqlString.format has run, so it
                    // does not pass through that formatting.
                    str += "@Attachment=$%$File$%$";
                    sqlService.execSql(
                            file,
                            str,
                            REQUEST_SUBMIT_BACKLOG, "", "");
                } else
                    stopSelf(true);

            }
        }).start();
    }

    public void stopSelf(boolean success) {
        // Logs the outcome. Rows that were not sent stay stored for a later checkBacklog.
        HexLog.e(TAG,"Success "+success);
        running = false;

    }

    @Override
    public void DBCheck(boolean connected) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap resultSet, int requestCode, SQLQueryResult response, String query, String preResponse) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultSets, int requestCode, SQLQueryResult response, String query, String preResponse) {
        if (requestCode == REQUEST_SUBMIT_BACKLOG) {
            if (response.getErrorCode().get() == 0) {
                try {
                    ColumnWiseResultHashMap selfieData = UserInformation.getSelfieData(context);
                    try {
                        // The local image is deleted only after the server accepts it. A failed
                        // delete is ignored so the row is still removed.
                        new File(selfieData.getColumnValue("Url", 0)).delete();
                    } catch (Exception e) {
                    }
                    // Row 0 is removed from every column, which keeps the columns the same length
                    // and aligned by row.
                    for (ResultColumn rs : selfieData.getValues())
                        rs.getValues().remove(0);
                    logsSynched++;
                    UserInformation.setSelfieData(context, selfieData);
                    syncBacklog();
                } catch (Exception e) {
                    stopSelf(false);
                }
            } else {
                // A server error stops the loop and keeps row 0 queued, so it is retried on the
                // next run.
                stopSelf(false);
            }
        }
    }
}
