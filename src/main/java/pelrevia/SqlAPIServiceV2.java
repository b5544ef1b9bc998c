/*
 * Sends SQL text to a PHP endpoint as a multipart form, parses the delimited JSON reply into named
 * column-wise result sets and hands them to a Listener. Each execSql overload fills an
 * SQLQueryResult and runs it on a worker thread, where execSql(SQLQueryResult) posts it
 * synchronously through a shared OkHttpClient. The reply or failure then flows into handleResult,
 * which either dispatches results or routes errors to onErrorOccured. Failures are classified by a
 * health check plus a DNS lookup, retried only while the health endpoint answers, logged through
 * an SQL procedure and Firebase, and followed by a failsafe request on a fallback path. The
 * client, timeouts, retry count and current context are static, so all instances share them.
 */
package pelrevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.valtavel.hr.SplashScreen;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import http_service.HttpServiceV2;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tickets.TicketAttachment;

/**
 * SqlAPIService - All the API requests to server are sent through this class.
 * REQUEST_SUBMIT_LOG - unique id for error logging
 * REQUEST_FIRE_FAILSAFE - unique ID for run failsafe API PATHS
 * API_TIMEOUT - default read timeout in seconds
 *
 */


public class SqlAPIServiceV2 {
    /**
     * Shared current context used by onDeviceInvalidated to restart at SplashScreen; the
     * constructor stores it only when it is an Activity, while onResume stores whatever it is
     * given.
     */
    public static Context UniversalContext;

    /**
     * Read timeout in seconds for the short execSql overloads and isServerOnline; every
     * constructor call overwrites it from UserInformation.getApiTimeout, so the last instance
     * built sets it for all.
     */
    static int API_TIMEOUT = 30;
    static ConnectivityManager cm;
    /**
     * Counts total attempts, not extra ones: with 2, a request is sent once and resent at most
     * once (see onFailure). Every constructor call overwrites it.
     */
    static int DEF_API_RETRY_COUNT = 2;
    /**
     * Callbacks run on the worker thread that handled the request, not the UI thread; on error the
     * result arguments are null and the details are in the SQLQueryResult.
     */
    public interface Listener{
        /**
         * Receives the single result set when exactly one remains after PushNotification removal,
         * or null on error.
         */
        void OnDBResult(ColumnWiseResultHashMap result, int requestcode , SQLQueryResult sqlQueryResult, String labelName, String type);
        /**
         * Receives the whole map of result sets keyed by set id, for single-set and multi-set
         * replies alike, or null on error.
         */
        void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type);
        void DBCheck(boolean isAvailable);
    }

    static String TAG = "SqlAPIService";

    /**
     * Per-instance request codes that let handleResult and onErrorOccured tell this instance's
     * error-log submissions and failsafe lookups apart from caller requests.
     */
    int REQUEST_SUBMIT_LOG = UserInformation.getUniqueID();
    int REQUEST_FIRE_FAILSAFE= UserInformation.getUniqueID();

    /**
     * The instance context is used for settings, requests and toasts; with listener null,
     * successful replies are dropped without being parsed.
     */
    Context context;
    Listener listener;
    HttpServiceV2 httpService;
    private Request.Priority priority=Request.Priority.HIGH;

    /**
     * Shared client created lazily by getClient under the class lock; isServerOnline derives its
     * health-check client from it when one exists.
     */
    static OkHttpClient okHttpClient;

    /**
     * Builds an independent client with connect and read timeouts in seconds. OkHttp's own
     * connection retry is off, so a failed call reaches onFailure, where resends are counted
     * against SQLQueryResult.totalRetries.
     */
    public static OkHttpClient getNewClient(int connectionTimeout, int statementTimeout){
        // Server certificates are checked by the platform's default trust manager
        OkHttpClient.Builder newBuilder = new OkHttpClient.Builder();
        newBuilder.connectTimeout(connectionTimeout, TimeUnit.SECONDS);
        newBuilder.readTimeout(statementTimeout,TimeUnit.SECONDS);
        newBuilder.retryOnConnectionFailure(false);
        return newBuilder.build();
    }

    /**
     * Returns the cached client when its timeouts match; otherwise it returns a derived client
     * with the requested timeouts, and the cached one keeps its own. Example: with the cache at 20
     * s connect and 30 s read, a failsafe call asking for 3 and 10 gets a derived client, and the
     * next 20/30 call gets the cached one again. Derived clients share the cached client's
     * connection pool.
     */
    public OkHttpClient getClient(int connectionTimeout, int statementTimeout){
        synchronized (SqlAPIServiceV2.class) {
        if(okHttpClient!=null) {
            // OkHttp reports timeouts in milliseconds, so the second values are scaled by 1000
            // before comparing.
            if(okHttpClient.connectTimeoutMillis()!=connectionTimeout*1000
                    || okHttpClient.readTimeoutMillis()!=statementTimeout*1000){
                Log.e(TAG,"Timeout change");
                return okHttpClient.newBuilder()
                        .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
                        .readTimeout(statementTimeout, TimeUnit.SECONDS)
                        .build();
            }
            return okHttpClient;
        }
        okHttpClient = getNewClient(connectionTimeout, statementTimeout);
        return okHttpClient;
        }
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    /**
     * Maps the server status to the code stored on SQLQueryResult. A working health check gives 1,
     * the only code that is retried. A failed health check with a working DNS lookup gives 6, and
     * a failure of both gives 2. It makes blocking network calls, so here it is only called from
     * worker threads.
     */
    public int getResponseErrorcode(){
        int statusCode = getServerStatus(context);
        if(statusCode==0){
            return 1;
        }
        if(statusCode==1){
            return 6;
        }
        return 2;
    }

    /**
     * Loads the retry count and timeout into the static fields and records the context if it is an
     * Activity. When UserInformation flags a restart, it immediately sends any non-splash Activity
     * back to SplashScreen.
     */
    public SqlAPIServiceV2(Context context, Listener listener){
        this.context = context;
        this.listener  = listener;
        DEF_API_RETRY_COUNT = UserInformation.getApiRetryCount(context);
        API_TIMEOUT = UserInformation.getApiTimeout(context);
        if(context instanceof  Activity) {
            this.UniversalContext = context;
        }
        if(cm==null){
            cm= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if(UserInformation.getRestartApp(context)){
            if(UniversalContext instanceof Activity && ! (UniversalContext instanceof SplashScreen)) {
                onDeviceInvalidated(true);
            }
        }
    }

    public static void onDeviceInvalidated(){
        onDeviceInvalidated(false);
    }
    /**
     * Without forcefully, it does nothing unless the stored context is an Activity other than
     * SplashScreen. The restart happens only when that Activity has window focus, and NEW_TASK
     * with CLEAR_TASK drops the existing back stack so SplashScreen becomes the root.
     */
    public static void onDeviceInvalidated(boolean forcefully){
        if(!(UniversalContext!=null && UniversalContext instanceof Activity && !(UniversalContext instanceof SplashScreen)) && !forcefully){
            return;
        }
        if(((Activity)UniversalContext).hasWindowFocus()) {
            Intent activityIntent = new Intent(UniversalContext, SplashScreen.class);
            // set the new task and clear flags
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            UniversalContext.startActivity(activityIntent);
        }
    }

    /**
     * Replaces the shared current context without the Activity check the constructor applies.
     */
    public void onResume(Context context){
        this.UniversalContext = (context);
    }

    /**
     * Renders the full stack trace as text; callers store it as the error message so the log
     * carries the whole trace.
     */
    public String getStacktraceFromEcxeption(Exception e){
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * In the short forms, name becomes the label and handler the type handed back to the listener;
     * toast and fireOverride default to true.
     */
    public void execSql(final String sql, final int requestCode, final String name, final String handler){
        execSql(sql,requestCode, name, handler, true, true);
    }
    public void execSql(final String sql, final int requestCode, final String name, final String handler, final boolean toast, final boolean fireOverride){
        // Both branches use a 20 s connect timeout and the API_TIMEOUT read timeout, so the length
        // of the query does not change the request.
        if(sql.length()>1000){
            execSql(sql,requestCode, name, handler, toast, fireOverride,20,API_TIMEOUT);
        }else{
            execSql(sql,requestCode, name, handler, toast, fireOverride,20,API_TIMEOUT);
        }
    }
    public void execSql(final byte[] file , final String sql, final int requestCode, final String name, final String handler){
        execSql(file, sql,requestCode, name, handler, true, true);
    }
    /**
     * The bytes are sent as a form part named file with the file name photo; a null array sends a
     * text-only form.
     */
    public void execSql(final byte[] file ,final String sql, final int requestCode, final String name, final String handler, final boolean toast, final boolean fireOverride){
        if(sql.length()>1000){
            execSql(file, sql,requestCode, name, handler, toast, fireOverride,20,API_TIMEOUT,DEF_API_RETRY_COUNT,false);
        }else{
            execSql(file, sql,requestCode, name, handler, toast, fireOverride,20,API_TIMEOUT,DEF_API_RETRY_COUNT,false);
        }
    }

    /**
     * Requests pushnotifyv3.php for the organisation database; the HttpServiceV2 is created on
     * first use and then reused.
     */
    public void fireUrl(){
        if(httpService == null)
            httpService = new HttpServiceV2(context);

        HexLog.e(TAG,"Firing Push Notification");
        String stringUrl = SqlString.format("%spushnotifyv3.php?dbname=%s" , UserInformation.getApiPath(context),UserInformation.getOrgDB(context));
        httpService.fireUrl(stringUrl,240000);
    }

    /**
     * Reports a failed request two ways: an SQL log procedure runs on a new thread, and a record
     * is written to Firebase. Any exception from the Firebase write is swallowed, so logging
     * cannot break the error path that called it.
     */
    public void LogError(final SQLQueryResult sqlQueryResult){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query  = sqlQueryResult.getQuery();
                String errMsg =sqlQueryResult.getErrMsg();
                // Values are placed into the statement text by SqlString.format; ErrorCode is this
                // class's classification code and SqlErrorCode is the server or HTTP code.
                String SQL_StatementLogs = SqlString.format("HRApp_Droid_Proc_User_ErrorLogs_Submit @UserID='%s',@DeviceID='%s',@SqlErrorCode='%s',@Query='%s',@ErrorMsg='%s',@Errorcode='%s'" ,
                        UserInformation.getUserID(context) ,
                        UserInformation.getAndroidID(context),
                        sqlQueryResult.getSqlErrorCode()+"",
                        query,errMsg,sqlQueryResult.getErrorCode().get()+"");
                // With REQUEST_SUBMIT_LOG and toast and fireOverride off, a failing log call shows
                // no toast and never reaches the listener. onErrorOccured also skips logging it
                // again, which stops a loop of logs about logs.
                execSql(SQL_StatementLogs,REQUEST_SUBMIT_LOG,"", "", false, false);
            }
        }).start();

        // SAVING ERROR LOG ON FIREBASE
        try {
            SimpleDateFormat simpleDateFormat_month =new SimpleDateFormat("MMMM yy");
            SimpleDateFormat simpleDateFormat_day =new SimpleDateFormat("dd");
            Date currentdate = new Date(System.currentTimeMillis());
            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            FirebaseSqlErrorLog firebaseSqlErrorLog = FirebaseSqlErrorLog.init(context,sqlQueryResult);
            // The path runs ErrorLogs, organisation database, month name with two-digit year, D:
            // plus the day, user id, then a timestamp, so each error gets its own node.
            DatabaseReference databaseReference = firebaseDatabase.getReference("ErrorLogs").child(UserInformation.getOrgDB(context)).child(simpleDateFormat_month.format(currentdate)).child("D:"+simpleDateFormat_day.format(currentdate)).child(UserInformation.getUserID(context)).child(UserInformation.getDateTimeFromDate(currentdate));
            databaseReference.setValue(firebaseSqlErrorLog);
        }catch (Exception e){ }

    }

    /**
     * DNS lookup that separates server down from no internet: it returns true when the name
     * resolves and false on any exception.
     */
    public static boolean isInternetAvailable() {
        try {
            InetAddress ipAddr = InetAddress.getByName("google.com");
            return !ipAddr.equals("");

        } catch (Exception e) {
            return false;
        }

    }
    /**
     * Returns 0 when health.php answers 200, 1 when it does not but the DNS lookup succeeds, and 2
     * when both fail. An exception from the health check falls back to the DNS result the same
     * way.
     */
    public static int getServerStatus(Context context){
        try {
            if(!isServerOnline(context)){
                if(isInternetAvailable()){
                    return 1;
                }else{
                    return 2;
                }
            }else{
                return 0;
            }
        }catch (Exception e){
            if(isInternetAvailable()){
                return 1;
            }else{
                return 2;
            }
        }
    }

    /**
     * Sends a GET to health.php and returns true only for HTTP 200; any IOException gives false.
     * The call blocks the calling thread.
     */
    static public boolean isServerOnline(Context context) {

        String url = UserInformation.getApiPath(context) + "health.php";
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .tag(TAG)
                .build();
        OkHttpClient base;
        synchronized (SqlAPIServiceV2.class) {
            base = okHttpClient;
        }
        // Reuses the shared client's pool when one exists, with a fixed 20 s connect timeout and
        // an API_TIMEOUT read timeout.
        OkHttpClient client = base != null
                ? base.newBuilder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(API_TIMEOUT, TimeUnit.SECONDS).build()
                : getNewClient(20, API_TIMEOUT);
        // try-with-resources closes the response so the pooled connection is released.
        try (Response response = client.newCall(request).execute()) {
            int statusCode = response.code();
            if (statusCode == 200){
                return true;
            }else{
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Sends one attempt of a prepared query on a new thread. Retries and token resyncs call this
     * again with the same SQLQueryResult object, so the retry and auth counters carry across
     * attempts.
     */
    public void execSql(SQLQueryResult sqlQueryResult){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url;
                // Failsafe requests go to the fixed fallback path instead of the organisation's
                // stored API path.
                if(!sqlQueryResult.failsafeMode) {
                    url = String.format("%squerysql.php", UserInformation.getApiPath(context));
                }else{
                    url = UserInformation.FAILSAFE_API_PATH+"querysql.php";
                }
                // usertoken is device time corrected by the stored server offset;
                // onTokenUnauthorised recalculates that offset when the server rejects the token.
                long timeGap=UserInformation.getServerTimeGap(context);
                String userToken = UserInformation.getDateTimeFromDate(new Date(System.currentTimeMillis() + timeGap));

                HexLog.e(TAG, url);
                HexLog.e("TimeGap","TimeGap = "+timeGap);

                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("dbname", UserInformation.getOrgDB(context))
                        .addFormDataPart("query", sqlQueryResult.getQuery())
                        .addFormDataPart("usertoken",userToken)
                        .addFormDataPart("sqlTimeout",String.valueOf(sqlQueryResult.statementTimeout))
                        .addFormDataPart("deviceid",UserInformation.getAndroidID(context));

                // The file part is added only when bytes were supplied; otherwise the form has
                // just the five text fields.
                if (sqlQueryResult.file!=null) {
                    builder.addFormDataPart("file", "photo", RequestBody.create(MediaType.parse("application/octet-stream"), sqlQueryResult.file));
                }

                MultipartBody requestBody = builder.build();

                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(url)
                        .tag(TAG)
                        .post(requestBody)
                        .build();

                // Timeouts come from the request itself, so a failsafe request (3 s connect, 10 s
                // read) gets a derived client rather than the cached one.
                Call call = getClient(sqlQueryResult.connectionTimeout,sqlQueryResult.statementTimeout).newCall(request);
                // The callback is invoked directly below after a blocking execute, so both of its
                // methods run on this worker thread.
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        HexLog.e(TAG,"Error Request");
                        e.printStackTrace();
                        sqlQueryResult.setErrMsg(getStacktraceFromEcxeption(e));
                        sqlQueryResult.getErrorCode().set(getResponseErrorcode());
                        // Only code 1 is retried, which means the health endpoint still answers.
                        // With totalRetries 2, the first failure has retries 0, and since 0+1<2 it
                        // resends with retries 1. The second failure gives 1+1<2, which is false,
                        // so it goes to handleResult.
                        boolean shouldRetry = sqlQueryResult.getErrorCode().get() == 1;
                        if(sqlQueryResult.retries+1 < sqlQueryResult.totalRetries && shouldRetry){
                            sqlQueryResult.retries++;
                            execSql(sqlQueryResult);
                            HexLog.e(TAG,"Retry: "+sqlQueryResult.retries);
                        }else {
                            handleResult(context, sqlQueryResult, null);
                        }

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // For HTTP 2xx, the body is read into a string before the response is
                        // closed, because a closed body cannot be read.
                        if (response.isSuccessful() ) {
                            String result = response.body().string();
                            response.close();

                            if (listener != null) {
                                HexLog.e(TAG,"Response Recieved");
                                HexLog.e(TAG,result);

                                // The JSON payload sits between the $#%$ and %#$% markers, and
                                // text outside them is dropped. If the markers are absent or the
                                // JSON is malformed, parsing fails and the catch below reports it.
                                String substring = StringUtils.substringBetween(String.valueOf(result) , "$#%$" ,"%#$%");
                                try {
                                    LinkedHashMap<String , ColumnWiseResultHashMap> results =JsonStringToResultsets(substring);
                                    // Success is marked before handleResult so the failsafe path
                                    // is not started; server-side SQL errors are detected later
                                    // from the SQLErrors set.
                                    sqlQueryResult.getErrorCode().set(0);
                                    handleResult(context,sqlQueryResult,results);
                                }catch (Exception e){
                                    e.printStackTrace();
                                    sqlQueryResult.setErrMsg(getStacktraceFromEcxeption(e));
                                    sqlQueryResult.getErrorCode().set(getResponseErrorcode());
                                    // -100 marks a reply that arrived but could not be parsed,
                                    // unlike the HTTP status stored in the non-2xx branch.
                                    sqlQueryResult.setSqlErrorCode(-100);
                                    handleResult(context,sqlQueryResult,null);
                                }
                            }
                        } else {

                            // For non-2xx replies, the body becomes the error message and the HTTP
                            // status is stored as both the SQL error code and httpResponseCode.
                            // The classification code still comes from the health check.
                            sqlQueryResult.setErrMsg(response.body().string());
                            sqlQueryResult.getErrorCode().set(getResponseErrorcode());
                            sqlQueryResult.setSqlErrorCode(response.code());
                            sqlQueryResult.httpResponseCode = response.code();
                            response.close();
                            handleResult(context,sqlQueryResult,null);
                        }
                    }
                };



                // execute blocks, and an IOException such as a timeout or refused connection is
                // routed to onFailure.
                try {
                    Response response = call.execute();
                    callback.onResponse(call,response);
                } catch (IOException e) {
                    callback.onFailure(call,e);
                }
                HexLog.e(TAG,"dbname:"+UserInformation.getOrgDB(context)+"\nquery:"+sqlQueryResult.query+"\nusertoken:"+userToken);
            }
        }).start();
    }

    public void execSql(final byte[] file, final String sqlString, final int request, final String cb, final String type, final boolean toast, final boolean fireOverride , final int connectionTimeout, final int statementTimeout){
        execSql(file, sqlString,request,cb,type,toast,fireOverride,connectionTimeout,statementTimeout,DEF_API_RETRY_COUNT,false);
    }

    /**
     * Builds a fresh SQLQueryResult with retries at 0, then hands it to execSql(SQLQueryResult),
     * which starts its own thread, so each call uses two threads in turn.
     */
    public void execSql(final byte[] file, final String sql, final int requestcode, final String LabelName , final String type,
                        final boolean toast, final boolean fireOverride, final int connectionTimeout, final int statementTimeout, final int totalRetries, final boolean failsafeMode){
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLQueryResult sqlQueryResult = new SQLQueryResult(null ,new AtomicInteger());
                // 3 is the placeholder code until the attempt is classified: success sets 0, and
                // each failure path replaces it.
                sqlQueryResult.getErrorCode().set(3);
                sqlQueryResult.connectionTimeout =connectionTimeout;
                sqlQueryResult.statementTimeout=statementTimeout;
                sqlQueryResult.requestCode=requestcode;
                sqlQueryResult.type = type;
                sqlQueryResult.query = sql;
                sqlQueryResult.labelName=LabelName;
                sqlQueryResult.fireOverride=fireOverride;
                sqlQueryResult.toast=toast;
                sqlQueryResult.retries=0;
                sqlQueryResult.totalRetries=totalRetries;
                sqlQueryResult.file=file;
                sqlQueryResult.failsafeMode = failsafeMode;
               execSql(sqlQueryResult);
            }
        }).start();
    }

    /**
     * Text-only form that uses no file, the default retry count and the normal API path.
     */
    public void execSql(final String sqlString, final int request, final String cb, final String type , final boolean toast, final boolean fireOverride , final int connectionTimeout, final int statementTimeout){
        execSql(null, sqlString,request,cb,type,toast,fireOverride,connectionTimeout,statementTimeout,DEF_API_RETRY_COUNT,false);
    }

    private void OnDBResult(ColumnWiseResultHashMap results,int requestcode ,SQLQueryResult sqlQueryResult,String labelName, String type ) {
        if (listener!=null)
        listener.OnDBResult(results , requestcode , sqlQueryResult,labelName, type);
    }

    private void onMultipleDBResult(LinkedHashMap<String , ColumnWiseResultHashMap> results,int requestcode, SQLQueryResult sqlQueryResult,String labelName, String type ){
        if (listener!=null)
        listener.onMultipleDBResult(results , requestcode , sqlQueryResult,labelName, type);
    }

    /**
     * Sends the APIPath_GetValue procedure with user, phone and device ids over the fallback path.
     * It uses short timeouts of 3 s connect and 10 s read, and the reply is handled by the
     * failsafe branch of handleResult.
     */
    public void runFailsafe(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                HexLog.e(TAG, "Gping into failsafe mode");
                String sql = SqlString.format("HRApp_Droid_Proc_User_APIPath_GetValue @UserID='%s',@PhoneNo='%s',@DeviceID='%s'" ,
                        UserInformation.getUserID(context),
                        UserInformation.getPhoneNumber(context),
                        UserInformation.getAndroidID(context));
                // With toast and fireOverride off, the listener and UI never see this request.
                // REQUEST_FIRE_FAILSAFE stops handleResult from starting another failsafe when
                // this one fails.
                execSql(null,sql,REQUEST_FIRE_FAILSAFE,"","",false,false,3,10,DEF_API_RETRY_COUNT,true);
            }
        }).start();
    }

    /**
     * Receives each finished attempt. Any non-zero code on a normal request first starts a
     * failsafe lookup. The reply is then checked in order: TokenAuth set, SQLErrors set, null
     * results with an error code, non-empty map, empty map.
     */
    public void handleResult(Context context , SQLQueryResult sqlQueryResult , LinkedHashMap<String,ColumnWiseResultHashMap> results){

        if(sqlQueryResult.getErrorCode().get()!=0 && sqlQueryResult.requestCode !=REQUEST_FIRE_FAILSAFE ){
            runFailsafe();
        }
        // Failsafe replies never reach the listener. A token rejection is handled as in the normal
        // path, and a non-empty reply without SQLErrors has its first set saved through
        // UserInformation.saveDataFromResult.
        if(sqlQueryResult.requestCode==REQUEST_FIRE_FAILSAFE){
            if(results!=null && results.get("TokenAuth")!=null){
                HexLog.e(TAG,"Token is Unauthorised");
                boolean OnToken = onTokenUnauthorised(results.get("TokenAuth"),sqlQueryResult);
                if(OnToken){
                    sqlQueryResult.getErrorCode().set(5);
                    onErrorOccured(sqlQueryResult);
                }
            }else if(results!=null && results.get("SQLErrors")==null && results.size() > 0){
                UserInformation.saveDataFromResult(context,results.get(new ArrayList<>(results.keySet()).get(0)));
            }
            return;
        }

        boolean isError = false;
        // A TokenAuth set means the server rejected usertoken. onTokenUnauthorised resyncs the
        // clock and resends, and code 5 is reported only after it stops resending.
        if(results!=null && results.get("TokenAuth")!=null){
            HexLog.e(TAG,"Token is Unauthorised");
            boolean OnToken = onTokenUnauthorised(results.get("TokenAuth"),sqlQueryResult);
            if(OnToken){
                sqlQueryResult.getErrorCode().set(5);
                onErrorOccured(sqlQueryResult);
            }
        }else {
            // Server SQL errors come as an SQLErrors set whose first row has message and code
            // columns; code is parsed as an integer and the classification code becomes 1.
            if (results != null && results.get("SQLErrors") != null) {
                ColumnWiseResultHashMap columnWiseResultHashMap = results.get("SQLErrors");
                sqlQueryResult.setErrMsg(columnWiseResultHashMap.getColumnValue("message", 0));
                sqlQueryResult.sqlErrorCode = Integer.parseInt(columnWiseResultHashMap.getColumnValue("code", 0));
                sqlQueryResult.getErrorCode().set(1);
                isError = true;
            } else if (sqlQueryResult.getErrorCode().get() != 0 && results == null) {
                isError = true;
            } else if (results.size() != 0) {
                // A PushNotification set triggers the push request. If it is one of exactly two
                // sets it is removed, so the other set takes the single-set path. For example,
                // keys Data and PushNotification become just Data, which is passed to both
                // listener methods.
                if (results.get("PushNotification") != null) {
                    fireUrl();
                    if (results.size() == 2) {
                        results.remove("PushNotification");
                    }
                }
                // A single set is delivered both on its own and inside the map, while several sets
                // go only through onMultipleDBResult; fireOverride false suppresses both.
                if (results.size() == 1) {
                    if (sqlQueryResult.fireOverride) {
                        OnDBResult(results.get(new ArrayList<>(results.keySet()).get(0)), sqlQueryResult.requestCode, sqlQueryResult, sqlQueryResult.labelName, sqlQueryResult.type);
                        onMultipleDBResult(results, sqlQueryResult.requestCode, sqlQueryResult, sqlQueryResult.labelName, sqlQueryResult.type);
                    }
                } else {
                    if (sqlQueryResult.fireOverride) {
                        onMultipleDBResult(results, sqlQueryResult.requestCode, sqlQueryResult, sqlQueryResult.labelName, sqlQueryResult.type);
                    }
                }
            } else {
                // An empty map, such as a payload of {}, counts as an error with the message Blank
                // Result.
                sqlQueryResult.setErrMsg("Blank Result");
                sqlQueryResult.getErrorCode().set(1);
                isError = true;
            }

            if (isError) {
                onErrorOccured(sqlQueryResult);
            }
        }
    }

    /**
     * Logs the error unless it came from the log request itself or has code 2. It passes null
     * results to the listener when fireOverride is set, and shows a toast on the UI thread when
     * this instance's context is an Activity and toast is set.
     */
    public void onErrorOccured(final SQLQueryResult sqlQueryResult){
        if(sqlQueryResult.requestCode!=REQUEST_SUBMIT_LOG && sqlQueryResult.getErrorCode().get()!=2) {
            LogError(sqlQueryResult);
        }
        if(sqlQueryResult.fireOverride) {
            OnDBResult(null, sqlQueryResult.requestCode, sqlQueryResult, sqlQueryResult.labelName, sqlQueryResult.type);
            onMultipleDBResult(null,sqlQueryResult.requestCode,sqlQueryResult,sqlQueryResult.labelName,sqlQueryResult.type);
        }if (context instanceof Activity && sqlQueryResult.toast) {
            ((Activity)(context)).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Code 2 means both the health check and DNS failed, and 6 means only the
                        // health check failed; every other code, such as 1 or 5, shows the generic
                        // message.
                        if(sqlQueryResult.getErrorCode().get()==2){
                            Toast.makeText(context, "No Internet Connection",Toast.LENGTH_SHORT).show();
                        }else if(sqlQueryResult.getErrorCode().get()==6){
                            Toast.makeText(context, "Unable to connect to server",Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(context, "Error Occured , Try Again", Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Stores the offset between the server's ServerUTCTime and device time, then resends while
     * authCount is at most 4, incrementing it each time. Example: a server clock 5 s ahead gives
     * 5000 ms, which execSql adds when building the next usertoken. It returns true once the limit
     * is passed, so the caller reports code 5.
     */
    public boolean onTokenUnauthorised(ColumnWiseResultHashMap columnWiseResultHashMap,SQLQueryResult sqlQueryResult){

        Date serverDate=UserInformation.getDateFromDateTime(columnWiseResultHashMap.getColumnValue("ServerUTCTime" ,0));
        long serverTimeStamp=serverDate.getTime();
        long newTimeGap= (serverTimeStamp - System.currentTimeMillis());
        HexLog.e("TimeGap","NewTimeGap = "+newTimeGap);
        UserInformation.setServerTimeGap(context,newTimeGap);
        if(sqlQueryResult.authCount<=4){
            sqlQueryResult.authCount++;
            execSql(sqlQueryResult);
            return false; // DONT Show Error Count
        }else{
            return true; // Show Error Count
        }

    }



    /**
     * Parses only the first top-level entry, as one result set whose keys are columns and whose
     * arrays are values. Object values contribute their date field as text; any other value is
     * taken with getString.
     */
    public static ColumnWiseResultHashMap JsonStringToColumnwisehashmap(String response) throws JSONException{
        ColumnWiseResultHashMap results = new ColumnWiseResultHashMap();
        JSONObject cc = new JSONObject(response);
        // The entry is re-parsed from its string form, which accepts either a nested object or a
        // JSON string holding one.
        JSONObject dd = new JSONObject("" + cc.get(cc.names().getString(0)));
        for (int i = 0;i<dd.length();i++){
            JSONArray valuesarray = dd.getJSONArray(dd.names().getString(i));
            ResultColumn resultColumn = new ResultColumn().setColumnID(dd.names().getString(i));
            for(int j = 0 ; j < valuesarray.length(); j++){
                try{
                    String s = "" + valuesarray.getJSONObject(j).get("date");
                    resultColumn.addValueToArray(s);
                }catch (Exception e){
                    resultColumn.addValueToArray(valuesarray.getString(j));
                }
            }
            results.addResultColumn(resultColumn);
        }
        return results;
    }

    /**
     * Parses the whole payload: each top-level key is a result set id mapped to an object of
     * column arrays. The LinkedHashMap keeps the sets in the order read, and handleResult depends
     * on that when it takes the first key.
     */
    public static LinkedHashMap<String,ColumnWiseResultHashMap> JsonStringToResultsets(String response) throws Exception{
        LinkedHashMap<String, ColumnWiseResultHashMap> columnWiseResultHashMapArrayList = new LinkedHashMap<>();
        JSONObject response_obj = new JSONObject(response);
        for (int k = 0 ; k < response_obj.length();k++) {
            String resultset_id = response_obj.names().getString(k);
            JSONObject resultset = new JSONObject("" + response_obj.get(resultset_id));
            ColumnWiseResultHashMap results = new ColumnWiseResultHashMap();
            for (int i = 0; i < resultset.length(); i++) {
                JSONArray valuesarray = resultset.getJSONArray(resultset.names().getString(i));
                ResultColumn resultColumn = new ResultColumn().setColumnID(resultset.names().getString(i));
                for (int j = 0; j < valuesarray.length(); j++) {
                    JSONObject jsonObject=null;
                    // Scalars fail getJSONObject and are stored directly: JSON null becomes a Java
                    // null, and anything else its string form.
                    try {
                        jsonObject = valuesarray.getJSONObject(j);
                    }catch (Exception e){
                        if (org.json.JSONObject.NULL.equals(valuesarray.get(j))){
                            resultColumn.addValueToArray(null);
                        }else {
                            resultColumn.addValueToArray(valuesarray.getString(j));
                        }
                        continue;
                    }
                    // An object with a date string keeps only the part before the first dot, so
                    // 10:20:30.500 becomes 10:20:30.
                    try {
                        String s = (String) jsonObject.get("date");
                        if (s.contains(".")) {
                            s = s.substring(0, s.indexOf("."));
                        }
                        resultColumn.addValueToArray(s);
                    } catch (Exception e) {
                        // Otherwise a data field is Base64-decoded and converted with
                        // TicketAttachment.bytesToString; an object with neither field stores -1.
                        try {
                            String s = "" + jsonObject.get("data");
                            byte[] data = Base64.decode(s,Base64.DEFAULT);
                            String text = TicketAttachment.bytesToString(data);
                            resultColumn.addValueToArray(text);
                        } catch (Exception ignored) {
                            try{
                                resultColumn.addValueToArray("-1");
                            }catch (Exception e2){
                                if (org.json.JSONObject.NULL.equals(valuesarray.get(j))){
                                    resultColumn.addValueToArray(null);
                                }else {
                                    resultColumn.addValueToArray(valuesarray.getString(j));
                                }
                            }

                        }
                    }
                }
                results.addResultColumn(resultColumn);
            }
            // The set id is the map key, so handleResult looks sets up by names such as TokenAuth,
            // SQLErrors and PushNotification.
            columnWiseResultHashMapArrayList.put(resultset_id, results);
        }
        return columnWiseResultHashMapArrayList;
    }

}
