/*
 * Displays one selfie in a zoomable image view; the picture is fetched from the server by the ID
 * in the launching intent. getSelfie shows a spinner and runs the stored procedure through
 * SqlAPIServiceV2, and the reply arrives in OnDBResult. On success, the "Selfie" column is turned
 * into bytes by TicketAttachment.stringToBytes and loaded with Glide. On failure, a dialog that
 * cannot be cancelled offers Retry, which calls getSelfie again, or OK, which closes the activity.
 */
package drabetia;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.jsibbold.zoomage.ZoomageView;

import custom_widgets.CustomAlertDialog;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketAttachment;

public class SelfieViewer extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    ZoomageView zoomImageView;
    ImageButton backBtn;
    /**
     * A request code per instance, used in OnDBResult to pick out the reply to this activity's
     * query.
     */
    int REQUEST_SELFIE= UserInformation.getUniqueID();
    String selfieID;
    SqlAPIServiceV2 sqlService;
    TextView fileName;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie_viewer);

        backBtn = findViewById(R.id.backBtn);
        zoomImageView = findViewById(R.id.imageView);
        fileName = findViewById(R.id.filename);
        progressBar = findViewById(R.id.progress);

        getWindow().setStatusBarColor(getResources().getColor(R.color.Black));
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager
                .LayoutParams.FLAG_SECURE);
        // The intent supplies the "SelfieID" extra used in the query and the "Title" extra shown
        // as the file name.
        selfieID = getIntent().getStringExtra("SelfieID");

        fileName.setText(getIntent().getStringExtra("Title"));

        // The activity is both the context and the listener, so query replies come back to
        // OnDBResult and the other callbacks below.
        sqlService=new SqlAPIServiceV2(this,this);

        getSelfie();

        backBtn.setOnClickListener(view -> {
            onBackPressed();
        });
    }

    /**
     * Called on creation and again from the Retry button; each call shows the spinner and sends
     * the same query with the same request code.
     */
    public void getSelfie(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        String cmd= SqlString.format("HRApp_Droid_Proc_User_GetSelfie @UserID='%s',@SelfieID='%s'",
               UserInformation.getUserID(getApplicationContext()),
                selfieID);

        sqlService.execSql(cmd,REQUEST_SELFIE,"","");

    }


    @Override
    public void DBCheck(boolean sqlAPIRunning) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap resultSet, int reqCode, SQLQueryResult res,
                           String tag1, String tag2) {
        // Replies with other request codes are ignored. If the activity is already finishing, it
        // returns before touching any view.
        if(reqCode==REQUEST_SELFIE){
            if(isFinishing())return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The spinner is hidden whether the query succeeded or failed.
                    progressBar.setVisibility(View.GONE);
                }
            });

            if(res.getErrorCode().get()==0) {
                // The conversion runs on the thread that delivered the callback; only the Glide
                // load is posted to the UI thread.
                byte[] imageBytes =TicketAttachment
                        .stringToBytes(resultSet.getColumnValue("Selfie", 0));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(SelfieViewer.this).load(imageBytes).into(zoomImageView);
                            }
                        });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dlg = new CustomAlertDialog().getBuilder(SelfieViewer.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        getSelfie();
                                    }
                                }).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).create();
                        // The server's "Msg" text is rendered as HTML in the dialog.
                        dlg.setMessage(Html.fromHtml(resultSet.getMsg("Msg")));
                        // Without a cancel path, the user must pick Retry or OK, so the screen
                        // never stays open without an image and without a dialog.
                        dlg.setCancelable(false);
                        dlg.show();
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultSets,
                                   int reqCode, SQLQueryResult res, String tag1, String tag2) {

    }
}
