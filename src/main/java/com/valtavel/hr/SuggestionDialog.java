/*
 * Lets the user type a suggestion or bug report and send it to the server through SqlAPIServiceV2,
 * in a window with a transparent background that closes on an outside tap. Tapping submit checks
 * the text, shows a blocking progress dialog and runs the stored-procedure call on a new thread.
 * The result comes back through OnDBResult, which clears the progress and shows the server's
 * message. A back press asks for confirmation before it drops any unsent text.
 */
package com.valtavel.hr;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import helper_classes.HexLog;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class SuggestionDialog extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    TextView description;
    Button submit;
    SqlAPIServiceV2 sqlService;
    ProgressBar progress;
    /**
     * Request code passed to execSql and compared in OnDBResult; this screen sends only one kind
     * of request.
     */
    int REQUEST_SUBMIT = 0;
    CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_dialog);
        // A transparent window background leaves only the area the layout draws visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        description = findViewById(R.id.description);
        submit = findViewById(R.id.submit);
        progress = findViewById(R.id.progress);
        progressDialog = new CustomProgressDialog(this);
        // The activity is both the context and the listener, so query results return to OnDBResult
        // below.
        sqlService = new SqlAPIServiceV2(this, this);
        submit.setOnClickListener(view -> fireSubmit());
        // Touching outside the window finishes the activity directly and skips the discard prompt
        // in onBackPressed.
        setFinishOnTouchOutside(true);
    }

    @Override
    public void onBackPressed() {
        // Any typed text, even one space, brings up the discard confirmation; an empty field
        // closes at once.
        if (description.getText().length() > 0) {
            // Yes finishes the activity. Cancel has no listener, so it only dismisses the prompt
            // and keeps the text.
            AlertDialog dialog = new CustomAlertDialog().getBuilder(this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }).setNegativeButton("Cancel", null).create();
            dialog.setMessage("Are you sure you want to discard this suggestion/bug ?");
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    public void fireSubmit() {

        // Only the raw length is checked, so input made only of spaces passes and is submitted.
        if (description.getText().length() != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears an earlier "Empty Field" error. The progress dialog is
                    // non-cancelable, so a back press can't dismiss it while the request runs.
                    description.setError(null);
                    progressDialog.setMessage("Submitting your suggestion...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            });
            // The query runs on a fresh thread so that execSql does not block the UI thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // SqlString.format fills the three %s slots in order with the user ID, the
                    // typed text and the app's Version string resource.
                    String query = SqlString.format("HRApp_Droid_Proc_User_Suggestion_SubmitV2 @UserID='%s',@Remarks='%s',@Version='%s'",
                            UserInformation.getUserID(getApplicationContext()),
                            description.getText().toString(),
                            getResources().getString(R.string.Version));
                    // Identifier and type are both "Submit"; OnDBResult here ignores them and
                    // matches on REQUEST_SUBMIT alone.
                    sqlService.execSql(query, REQUEST_SUBMIT, "Submit", "Submit");

                }
            });
            thread.start();

        } else {
            description.setError("Empty Field");
        }


    }


    /**
     * The listener interface requires this method; this screen does not use the connection status.
     */
    @Override
    public void DBCheck(boolean hasDBConnected) {

    }

    @Override
    protected void onPause() {
        // Each lifecycle override here only logs under the tag "activity_icon" and saves or
        // restores no state.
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
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String Identifier, String Type) {
        // Progress is cleared before the result is checked, so it goes away on failure as well as
        // on success.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
                progressDialog.cancel();
            }
        });
        // When the error code is non-zero, the progress is cleared and nothing else happens; the
        // text stays in place for another try.
        if (sqlQueryResult.getErrorCode().get() == 0) {
            if (requestCode == REQUEST_SUBMIT) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = new CustomAlertDialog().getBuilder(SuggestionDialog.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK closes the screen only when the server's command flag is
                                // true. Otherwise the dialog closes and the suggestion stays
                                // editable.
                                if (columnWiseResultHashMap.getCommand()) {
                                    finish();
                                }
                            }
                        }).create();
                        // The server's "Msg" value is rendered as HTML, so any markup in it is
                        // formatted rather than shown literally.
                        dialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Msg")));
                        // Because the dialog is non-cancelable, only the OK button, with its
                        // finish check, can close it.
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
            }
        }

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int i, SQLQueryResult sqlQueryResult, String s, String s1) {

    }
}
