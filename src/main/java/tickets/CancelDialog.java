/*
 * Shows a confirmation screen for cancelling a ticket. The ticket row arrives as the "data" extra,
 * and the user types remarks. Pressing the OK button asks for confirmation before fireSubmit runs.
 * fireSubmit shows a blocking progress dialog and runs the cancel procedure through
 * SqlAPIServiceV2 on a background thread, tagged with REQUEST_SUBMIT. The service reports back
 * through OnDBResult, which hides the progress indicators and, when the error code is 0, shows the
 * server's message. Tapping OK there returns the response with result code -1 (RESULT_OK) and
 * closes the screen, but only if the response's command flag is true.
 */
package tickets;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.HRTextView;

import helper_classes.HexLog;

import java.util.LinkedHashMap;
import java.util.List;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class CancelDialog extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    // Initialize
    int REQUEST_SUBMIT = UserInformation.getUniqueID();
    int REQUEST_LIST =UserInformation.getUniqueID();

    ColumnWiseResultHashMap ticketDetails, allocatedTo;
    List<CoolChip> userChips;

    ProgressBar progress;
    Button submit;
    HRTextView remarks;

    SqlAPIServiceV2 sqlService;
    CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ticket_cancel_dislog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The screen relies on the caller passing at least one ticket row; fireSubmit reads
        // TicketID from row 0 of it.
        ticketDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");

        submit = findViewById(R.id.okbtn);
        progress = findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        remarks = findViewById(R.id.remarksTxt);

        progressDialog = new CustomProgressDialog(CancelDialog.this);
        // The activity is both the context and the listener, so query results come back to
        // OnDBResult below.
        sqlService = new SqlAPIServiceV2(this, this);


        // The ticket is not cancelled directly: a Yes/Cancel dialog sits in between, and only Yes
        // reaches fireSubmit.
        submit.setOnClickListener((View v) -> {
            AlertDialog dialog = new CustomAlertDialog().getBuilder(CancelDialog.this)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fireSubmit();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .create();
            dialog.setMessage("Are you sure you want to cancel this ticket?");
            dialog.show();

        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The progress dialog is shown through runOnUiThread so this can be called from any thread; it
     * is not cancellable, so the user waits until OnDBResult closes it.
     */
    public void fireSubmit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("Cancelling ticket...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
        // The query runs on a new thread so the network call does not block the UI; the
        // stored-procedure call is filled with TicketID from row 0, the current user's ID and the
        // typed remarks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String  sql = SqlString.format("HRApp_Droid_Proc_User_Ticket_Cancel_Submit @TicketID='%s',@UserID='%s',@Remarks='%s'",
                        ticketDetails.getColumnValue("TicketID", 0),
                        UserInformation.getUserID(getApplicationContext()),
                        remarks.getValue());

                // The result arrives later through OnDBResult with REQUEST_SUBMIT as requestCode.
                sqlService.execSql(sql, REQUEST_SUBMIT, "Submit", "Submit");
            }
        }).start();
    }

    @Override
    public void DBCheck(boolean b) {

    }

    @Override
    protected void onPause() {
        HexLog.e("activity_icon", "on Pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("activity_icon", "on Resume");
        super.onResume();
    }

    @Override
    protected void onStop() {
        HexLog.e("activity_icon", "on Stop");
        super.onStop();
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> response, int requestCode, SQLQueryResult result, String tag, String msg) {
    }


    /**
     * Called by the service when a query finishes, possibly off the UI thread, which is why each
     * UI change is wrapped in runOnUiThread.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap response, int requestCode, SQLQueryResult result, String tag, String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner, dialog and button are reset for every result, success or failure,
                // so the user is never left blocked behind the progress dialog.
                progress.setVisibility(View.GONE);
                progressDialog.cancel();
                submit.setEnabled(true);

            }
        });

        // A nonzero error code ends here with no message, leaving the user on the screen with the
        // button enabled again.
        if (result.getErrorCode().get() == 0) {
            if (requestCode == REQUEST_SUBMIT) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = new CustomAlertDialog().getBuilder(CancelDialog.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The message is always shown, but only a true command
                                        // flag returns the response and closes the screen;
                                        // otherwise OK just dismisses the dialog.
                                        if (response.getCommand()) {
                                            Intent intent = new Intent();
                                            intent.putExtra("data", response);
                                            setResult(-1, intent);
                                            finish();
                                        }
                                    }
                                })
                                .create();
                        // The Msg column is rendered as HTML, and the dialog is not cancellable,
                        // so the user must press OK to move on.
                        dialog.setMessage(Html.fromHtml(response.getMsg("Msg")));
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });

            }
        }
    }

}
