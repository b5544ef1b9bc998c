/*
 * Runs a single SQL command taken from the launching intent's data URI, reports the outcome and
 * then closes itself. onCreate reads the "query" parameter, shows a non-cancellable progress
 * dialog and sends the command through SqlAPIServiceV2. When a "file" parameter is present, that
 * file's bytes are attached to the command. The service answers through onMultipleDBResult, which
 * moves to the UI thread to dismiss the progress dialog and then shows a success toast, shows the
 * returned message as an HTML dialog, or simply finishes. Missing parameters, or a failure while
 * showing the message, end in exitWithError.
 */
package milerex;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;

/**
 * The activity is the service's listener, so results arrive through the callbacks below; only
 * onMultipleDBResult acts on them.
 */
public class UrlQueryExecutor extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    SqlAPIServiceV2 sqlService;
    CustomProgressDialog progress;
    /**
     * Request code sent with the command and passed back to the callbacks; the callbacks never
     * compare it.
     */
    int REQUEST_EXEC_COMMAND = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uelqueryexec);
        progress = new CustomProgressDialog(this);
        sqlService = new SqlAPIServiceV2(this, this);
        Intent intent = getIntent();
        Uri data = intent.getData();
        // A URI without a "query" parameter has nothing to run, so the activity shows a toast and
        // closes without calling the service.
        if (data == null || data.getQueryParameter("query") == null) {

            exitWithError();

        } else {
            String sql = data.getQueryParameter("query");

            progress.setMessage("Please wait...");
            progress.setCancelable(false);

            // Shown before the request and dismissed only in the result callback, so the user
            // cannot interact until the service answers.
            progress.show();
            if (data.getQueryParameter("file") != null) {
                // The "file" parameter value goes to UserInformation.getByteArrayString, and the
                // resulting bytes are sent with the SQL.
                byte[] blobFile = UserInformation.getByteArrayString(UserInformation.activity, data.getQueryParameter("file"));
                sqlService.execSql(blobFile, sql, REQUEST_EXEC_COMMAND, "", "");
            } else {
                sqlService.execSql(sql, REQUEST_EXEC_COMMAND, "", "");
            }
        }
    }

    @Override
    public void onMultipleDBResult(final LinkedHashMap<String, ColumnWiseResultHashMap> result, int request_code, SQLQueryResult errorCode, String tag, String message) {
        try {
            if (errorCode.getErrorCode().get() == 0) {
                // Takes the first result set in insertion order and reads its message, using "-1"
                // as the fallback; an empty map throws here and is caught by the outer catch.
                final String msg = new ArrayList<ColumnWiseResultHashMap>(result.values()).get(0).getMsg("-1");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progress.dismiss();
                            // The "-1" fallback means no message came back, which counts as plain
                            // success: a short toast, then finish.
                            if (msg.equalsIgnoreCase("-1")) {
                                Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(UrlQueryExecutor.this);
                                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                // The message is parsed as HTML so that its formatting and links
                                // are rendered.
                                dialog.setMessage(Html.fromHtml(msg));

                                dialog.setCancelable(false);
                                dialog.show();
                                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                                ((TextView) dialog.findViewById(android.R.id.message)).setLinkTextColor(getResources().getColor(R.color.colorPrimary));
                            }

                        } catch (Exception ex) {
                            // Any failure while building or showing the dialog falls back to the
                            // generic "Invalid Command" toast and closes the activity.
                            exitWithError();
                        }
                    }
                });
            } else {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This single-result callback does nothing here; the service's answer is handled in
     * onMultipleDBResult.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int request_code, SQLQueryResult errorCode, String tag, String message) {


    }

    /**
     * Shared exit path for bad input and display failures: a toast, then finish.
     */
    public void exitWithError() {
        Toast.makeText(getApplicationContext(), "Invalid Command", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void DBCheck(boolean status) {

    }
}
