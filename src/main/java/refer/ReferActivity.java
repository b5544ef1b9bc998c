/*
 * Shows the current user's referral code and lets it be shared as plain text. onCreate binds the
 * views and calls getData, which shows the progress bar and runs one stored-procedure query tagged
 * with REQUEST_REFER_CODE. OnDBResult hides the progress bar. Then, on the UI thread, it either
 * stores the result in data and fills the views through setData, or shows a dialog whose Retry
 * button calls getData again.
 */
package refer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class ReferActivity extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    ImageButton backBtn;
    ProgressBar progressBar;
    TextView header;
    TextView description;
    TextView referCode;
    ImageButton shareBtn;

    /**
     * Result of the last successful query; setData and the share listener read row 0 of it.
     */
    ColumnWiseResultHashMap data;

    SqlAPIServiceV2 sqlService;

    /**
     * Taken from UserInformation.getUniqueID for each instance, so OnDBResult can ignore replies
     * that carry any other request code.
     */
    int REQUEST_REFER_CODE = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refer);

        backBtn = findViewById(R.id.backbtn);
        progressBar = findViewById(R.id.progress);
        header = findViewById(R.id.header);
        description = findViewById(R.id.description);
        referCode = findViewById(R.id.referCode);
        shareBtn = findViewById(R.id.shareBtn);

        sqlService = new SqlAPIServiceV2(this, this);


        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the default back handling, which finishes this activity.
                ReferActivity.super.onBackPressed();
            }
        });

        getData();
    }

    /**
     * Has to run on the UI thread after data is set; the header and description columns hold HTML,
     * while the code column is shown as plain text.
     */
    public void setData() {
        header.setText(Html.fromHtml(data.getColumnValue("header", 0)));
        description.setText(Html.fromHtml(data.getColumnValue("description", 0)));
        referCode.setText(data.getColumnValue("referalCode", 0));

        // The share listener is attached only here, so this class gives the button no action until
        // a result has arrived.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                // Line breaks in the message arrive as '<br>' tags; they become newlines because
                // the share is sent as plain text.
                String shareMsg = data.getColumnValue("shareMsg", 0).replaceAll("<br>", "\n");
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, "TrackHR Referral Code");
                i.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(Intent.createChooser(i, "Share Referral Code"));
            }
        });
    }

    public void getData() {
        progressBar.setVisibility(View.VISIBLE);
        String query = SqlString.format("HRApp_Droid_Proc_User_GetReferCode @UserID='%s'", UserInformation.getUserID(getApplicationContext()));
        // The count and extra arguments are empty; only the request code is needed to match the
        // reply.
        sqlService.execSql(query, REQUEST_REFER_CODE, "", "");
    }


    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult errorCode, String countValue, String testData) {
        if (requestCode == REQUEST_REFER_CODE) {
            // The callback may arrive off the UI thread, so every view change is posted through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
            if (errorCode.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Assigned on the UI thread just before setData, so the views and the
                        // share listener read the same result.
                        data = columnWiseResultHashMap;
                        setData();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(ReferActivity.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getData();
                            }
                        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
                        // Not cancelable, so the user has to choose either Retry, which queries
                        // again, or Close, which finishes the activity.
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An error occured\nPlease check internet connection and try again");
                        alertDialog.show();
                    }
                });

            }
        }
    }

    @Override
    public void DBCheck(boolean isSuccess) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int requestCode, SQLQueryResult errorCode, String countValue, String testData) {

    }
}
