/*
 * Builds an error-report record from one SQLQueryResult plus the API path, app version, database,
 * user ID and device details read from UserInformation. It copies the query, message and error
 * codes from the result.
 */
package pelrevia;

import android.content.Context;

import com.valtavel.hr.UserInformation;

public class FirebaseSqlErrorLog {
    public int errorCode;
    public String apiPath;
    public String userID;
    public String dbName;
    public String query;
    /**
     * Same placeholder that SQLQueryResult starts with; init overwrites it with the result's
     * message.
     */
    public String errMsg = "-1111";
    public int sqlErrorCode;
    public int httpResponseCode;
    public String deviceDetails;
    public String appVersion;

    public static FirebaseSqlErrorLog init(Context appContext, SQLQueryResult sqlQueryResult) {
        FirebaseSqlErrorLog firebaseSqlErrorLog = new FirebaseSqlErrorLog();

        firebaseSqlErrorLog.apiPath = UserInformation.getApiPath(appContext);
        firebaseSqlErrorLog.appVersion = UserInformation.getAppVersion(appContext);
        firebaseSqlErrorLog.dbName = UserInformation.getOrgDB(appContext);
        firebaseSqlErrorLog.userID = UserInformation.getUserID(appContext);
        firebaseSqlErrorLog.deviceDetails = UserInformation.getDeviceInfo(appContext);
        firebaseSqlErrorLog.query = sqlQueryResult.query;
        firebaseSqlErrorLog.errMsg = sqlQueryResult.errMsg;
        firebaseSqlErrorLog.sqlErrorCode = sqlQueryResult.sqlErrorCode;
        firebaseSqlErrorLog.httpResponseCode = sqlQueryResult.httpResponseCode;
        // Stores the AtomicInteger's value at call time as a plain int, so later changes to the
        // result's code are not reflected.
        firebaseSqlErrorLog.errorCode = sqlQueryResult.errorCode.get();
        return firebaseSqlErrorLog;
    }
}
