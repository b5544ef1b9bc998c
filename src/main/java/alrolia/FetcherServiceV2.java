/*
 * Runs as a started service that downloads employee photos, one query round trip at a time. Each
 * start creates the SQL client and calls firePhotoQuery. On a worker thread, that method joins the
 * numeric employee IDs and their revision numbers from UserInformation and sends them in one
 * stored-procedure call. OnDBResult drives the loop: a photo row is saved and another query is
 * fired; a row with a Synced column ends the run unless the ID count changed; failed replies are
 * retried up to a limit. The stop flag, firstFire and errorCount are shared across these threads.
 */
package alrolia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class FetcherServiceV2 extends Service implements SqlAPIServiceV2.Listener {
    String TAG = "PhotoFetcher";

    /**
     * Request code passed to execSql and checked in OnDBResult to pick out replies to the photo
     * query.
     */
    private static final int REQUEST_PHOTOS = -99;

    static WifiManager wifiManager;
    static ConnectivityManager connManager;
    /**
     * Application context set in onCreate; the worker threads read it, so it has to be set before
     * firePhotoQuery runs.
     */
    static Context context;
    static boolean started;
    /**
     * Set by the 'Stop' action; firePhotoQuery checks it and stops the service instead of
     * querying.
     */
    boolean stop = false;
    public static boolean refresh = true;

    SqlAPIServiceV2 sqlService;

    /**
     * The first query after this object is created runs at once; every later one waits the
     * configured fetch delay.
     */
    boolean firstFire = true;
    /**
     * Counts failed replies; on the fifth it is reset to zero and the service stops.
     */
    int errorCount = 0;

    @Override
    public boolean stopService(Intent name) {
        started = false;
        HexLog.e(TAG, "Stop");
        return super.stopService(name);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        HexLog.e("Notif Service Task", "Removed");
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        HexLog.e(TAG, "Created");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = true;
        // With START_STICKY the system can restart the service with a null intent; that case stops
        // the service rather than querying.
        if (intent != null) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("Stop")) {
                HexLog.e(TAG, "Fetcher Service Stopped");
                stop = true;
                stopSelf();
            } else {
                HexLog.e(TAG, "started");
                stop = false;

                // A new client is built on each start and replaces the one from any earlier start.
                sqlService = new SqlAPIServiceV2(this, this);
                firePhotoQuery();
            }
        } else {
            stopSelf();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds 'ids;revisions' from two matching comma-separated lists, e.g. IDs 12 and 7 with
     * revisions 3 and 1 give '12,7;3,1'. With no numeric IDs the result is just ';'.
     */
    public String getEmpIDRevNoString() {
        String empIDs = "";
        String revNo = "";
        // A copy taken under the lock that addEmpID and setEmpInfo hold, so a concurrent add
        // cannot break the walk.
        java.util.List<UserInformation.EmpInfo> infos;
        synchronized (UserInformation.class) {
            infos = new java.util.ArrayList<>(UserInformation.getEmpInfos(getApplicationContext()).getHashMap().values());
        }
        for (UserInformation.EmpInfo i : infos) {
            // skip entries whose EmpID is not numeric
            try {
                Integer.parseInt(i.getEmpID());
            } catch (Exception e) {
                continue;
            }

            if (i.getEmpID().length() > 0) {
                if (empIDs.length() == 0) {
                    empIDs += i.getEmpID();
                    revNo += i.getRevNo();
                } else {
                    empIDs += "," + i.getEmpID();
                    revNo += "," + i.getRevNo();
                }
            }
        }
        return empIDs + ";" + revNo;
    }

    public void firePhotoQuery() {
        if (stop == false) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!firstFire) {
                            // The stored delay is in seconds; e.g. 30 becomes 30000 ms for sleep.
                            long delay = UserInformation.getPhotoFetchDelay(context) * 1000;
                            Thread.sleep(delay);
                        }
                        firstFire = false;
                        UserInformation.getEmpInfos(context);
                        String ret = getEmpIDRevNoString();
                        if (ret.length() > 0) {
                            String empID = ret.split(";")[0];
                            String revNo = ret.split(";")[1];
                            // Number of IDs sent, passed to execSql as the count argument;
                            // OnDBResult later compares countValue with the current list through
                            // checkForNewEmpID.
                            int count = empID.split(",").length;
                            String query = SqlString.format("HRApp_Droid_Proc_User_GetPhotoV2 @EmpIDs='%s',@Vers='%s',@UserID='%s'", empID, revNo, UserInformation.getUserID(getApplicationContext()));
                            sqlService.execSql(query, REQUEST_PHOTOS, "" + count, "SPG");
                        } else {
                            stopSelf();
                        }
                    } catch (Exception e) {
                        stopSelf();
                    }
                }
            }).start();
        } else {
            stopSelf();
        }
    }

    /**
     * Returns true when the number of IDs now in the list differs from i. For example, 4 sent and
     * 5 now means an employee was added while the photos were syncing.
     */
    public boolean checkForNewEmpID(int i) {
        String ret = getEmpIDRevNoString();
        int empID = ret.split(";")[0].split(",").length;

        if (i != empID) {
            HexLog.w(TAG, "New Empids found after sync");
            return true;
        }
        HexLog.w(TAG, "No New Empids found after sync");
        return false;
    }

    @Override
    public void DBCheck(boolean isSuccess) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult errorCode, String countValue, String testData) {
        if (requestCode == REQUEST_PHOTOS) {
            if (errorCode.getErrorCode().get() == 0) {
                // Without a Synced column the reply carries one photo in row 0. It is saved on its
                // own thread, and the next query is fired without waiting for the save.
                if (columnWiseResultHashMap.getColumn("Synced") == null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                UserInformation.setEmpPhoto(context,
                                        columnWiseResultHashMap.getColumnValue("EmpID", 0),
                                        columnWiseResultHashMap.getColumnValue("Photo", 0),
                                        columnWiseResultHashMap.getColumnValue("PhotoVersion", 0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    firePhotoQuery();
                } else {//Synced row found
                    // A Synced row ends the download. The org-wide photo version is stored first,
                    // then the service either runs again for newly added IDs or stops.
                    UserInformation.setOrgPhotoUpdateID(context, columnWiseResultHashMap.getColumnValue("OrgPhotoVersion", 0));
                    if (checkForNewEmpID(Integer.parseInt(countValue))) {
                        firePhotoQuery();
                    } else {
                        stopSelf();
                    }
                }
            } else {
                // The retry goes through firePhotoQuery, so it also waits the fetch delay; on the
                // fifth failure the counter is reset and the service stops.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        errorCount++;
                        if (errorCount != 5) {
                            firePhotoQuery();
                        } else {
                            errorCount = 0;
                            stopSelf();
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int requestCode, SQLQueryResult errorCode, String countValue, String testData) {

    }
}
