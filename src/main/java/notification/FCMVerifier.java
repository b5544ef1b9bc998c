/*
 * Keeps the server's copy of this device's Firebase Cloud Messaging token in step with the token
 * the device actually holds. checkFirebaseInfo reads a stored token from the first row of a query
 * result and passes it to checkToken. checkToken fetches the current token asynchronously and, on
 * a mismatch, submits the user ID and new token through the SQL service from a new thread. A
 * stored value of "#-1" also deletes the local token and starts NotificationService if it is not
 * running, before the same comparison. Query replies are not acted on, since every listener
 * callback is empty.
 */
package notification;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class FCMVerifier implements SqlAPIServiceV2.Listener {
    SqlAPIServiceV2 sqlService;
    /**
     * Request code that tags the token submit, drawn from UserInformation.getUniqueID when the
     * object is built.
     */
    int REQUEST_UPDATE_TOKENID= UserInformation.getUniqueID();
    Context context;
    public FCMVerifier( Context context) {
        // A null context leaves both context and sqlService unset, and checkToken later uses both.
        if(context==null) return;
        this.context=context;
        this.sqlService = new SqlAPIServiceV2(context, this);
    }
    public void checkFirebaseInfo(ColumnWiseResultHashMap objectResultset){
        try {
            // An absent or empty result returns without checking anything; any exception while
            // reading the Token column is swallowed below.
            if(objectResultset==null||objectResultset==null||objectResultset.getRowCount()==0)return;
            checkToken(objectResultset.getColumnValue("Token",0));
        }catch (Exception ignored){

        }
    }
    public void checkToken(String tokenID){
        // The "#-1" check ignores case and does not return, so the fetch-and-compare below runs in
        // both cases.
        if (tokenID.equalsIgnoreCase("#-1")) {
            //Reset the local token and make sure the notification service is running
            HexLog.e("RefreshToken", "Started");
            try {
                FirebaseMessaging.getInstance().deleteToken();
                HexLog.e("RefreshToken", "Instance Deleted");
            } catch (Exception e) {
                e.printStackTrace();
                HexLog.e("RefreshToken", "Instance Delete Error");
            }
            try {
                if(!UserInformation.isMyServiceRunning(context, NotificationService.class)){
                    Intent serviceIntent = new Intent(context, NotificationService.class);
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startService(serviceIntent);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        //Fetch Google has token and compare it if mismatch then update
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            HexLog.w("CheckTokenID", "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult();

                        HexLog.d("Token", token);
                        if (!token.equals(tokenID)) {
                            HexLog.e("NotificationService", "Token Mismatch Found");
                            // The submit runs on a fresh thread, and its reply arrives in
                            // OnDBResult, which does nothing with it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String query = SqlString.format("HRApp_Droid_Proc_User_FCM_Details_Submit @UserID='%s',@Token='%s'",UserInformation.getUserID(context),token);
                                    FCMVerifier.this.sqlService.execSql(query,REQUEST_UPDATE_TOKENID, "TokenID", "GetValue");
                                }
                            }).start();
                        } else {
                            HexLog.e("NotificationService", "Token Upto Date");
                        }
                    }
                });
    }
    @Override
    public void OnDBResult(ColumnWiseResultHashMap resultset, int requestCode, SQLQueryResult queryResult, String primaryColValue, String TAG) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultsets, int requestCode, SQLQueryResult queryResult, String primaryColValue, String TAG) {

    }

    @Override
    public void DBCheck(boolean isConnected) {

    }
}
