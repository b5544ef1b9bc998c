/*
 * Carries the outcome of one SQL request: the result set, an error code, the query text, HTTP and
 * SQL error details, and fields for retries, timeouts and labels.
 */
package pelrevia;

import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicInteger;

public class SQLQueryResult {
    int httpResponseCode = 200;
    String query = "-1";
    String errMsg = "-1111";
    int sqlErrorCode = -100;
    public byte[] file = null;

    int authCount=0;
    ResultSet rs;
    /**
     * Held by reference, so changes made through the caller's AtomicInteger show here too, until
     * setErrorCode swaps in another.
     */
    AtomicInteger errorCode;
    boolean failsafeMode = false;


    int connectionTimeout;
    int statementTimeout;
    int retries;
    int totalRetries;
    String type;
    String labelName;
    boolean toast;
    boolean fireOverride;

    int requestCode;

    public int getSqlErrorCode() {
        return sqlErrorCode;
    }

    public void setSqlErrorCode(int sqlErrorCode) {
        this.sqlErrorCode = sqlErrorCode;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        // The first message replaces the "-1111" placeholder, later ones are appended after " ||
        // ", and null becomes "Null Message". Example: setErrMsg("timeout") then setErrMsg(null)
        // gives "timeout || Null Message".
        if (this.errMsg != null && this.errMsg.equalsIgnoreCase("-1111")) this.errMsg = errMsg != null ? errMsg : "Null Message";
        else if (errMsg != null) this.errMsg += " || " + errMsg;
        else this.errMsg += " || Null Message";
    }

    public ResultSet getRs() {
        return rs;
    }

    public void setRs(ResultSet rs) {
        this.rs = rs;
    }

    public AtomicInteger getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(AtomicInteger errorCode) {
        this.errorCode = errorCode;
    }

    public SQLQueryResult(ResultSet rs, AtomicInteger errorCode) {
        this.rs = rs;
        this.errorCode = errorCode;
    }

}
