/*
 * Sends a ticket alert for an employee to the server, keeping a progress dialog up until the reply
 * arrives. raiseAlertForTicket builds a new SQL service whose anonymous listener captures the
 * activity, the dialog and the caller's Listener. On a zero error code it calls that Listener and
 * then shows the server's message. Any other code only closes the dialog.
 */
package drabetia;

import android.app.Activity;
import android.text.Html;

import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class UserAlertHelper
{
    /**
     * Call this on the UI thread, since it shows the dialog directly. The query also sends the
     * logged-in user's ID from UserInformation alongside TicketID and EmpId.
     */
    public static void raiseAlertForTicket(Activity activity,String EmpId,String TicketID,Listener listener)
    {
        CustomProgressDialog progressDialog = new CustomProgressDialog(activity);
        SqlAPIServiceV2 sqlAPIServiceV2 = new SqlAPIServiceV2(activity, new SqlAPIServiceV2.Listener() {
            @Override
            public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult result, String processColumn, String processRow) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
                // The dialog is already dismissed for every result. On a non-zero error code
                // nothing else happens: no message is shown and the listener is not called.
                if(result.getErrorCode().get()==0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(listener!=null)
                            listener.onUserAlerted();
                            // The server's "Message" text is rendered as HTML in an OK-only
                            // dialog.
                            new CustomAlertDialog().getBuilder(activity)
                                    .setPositiveButton("Ok",null)
                                    .setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Message")))
                                    .show();
                        }
                    });
                }
            }

            @Override
            public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> columnWiseResultHashMapHashMap, int requestCode, SQLQueryResult result, String processColumnValue, String processRowValue) {

            }

            @Override
            public void DBCheck(boolean dbCheck) {

            }
        });
        progressDialog.setMessage("Raising alert...");
        progressDialog.show();
        String sql = SqlString.format("HRApp_Droid_Proc_User_Ticket_Alert_Submit " +
                        "@TicketID='%s',@UserID='%s',@EmpID='%s'"
                ,TicketID, UserInformation.getUserID(activity),EmpId);
        // The fixed request code 1 is enough here, because this listener serves only this one
        // request.
        sqlAPIServiceV2.execSql(sql,1,"","");
    }
    /**
     * The callback runs on the UI thread after a successful submit, just before the message dialog
     * opens.
     */
    public interface Listener
    {
        public void onUserAlerted();
    }
}
