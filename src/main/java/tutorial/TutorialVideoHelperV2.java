/*
 * Opens a tutorial as a standalone activity over the dialog layout, taking the tutorial type from
 * the launching Intent's action. onCreate wires the close controls and sends the query. OnDBResult
 * passes a successful reply to showVideo, which branches on the row count. With several rows,
 * ListSelector lets the user pick one and onActivityResult receives the choice. The chosen or only
 * row's Url is opened with ACTION_VIEW, and the activity then closes. Every exit goes through the
 * overridden finish, so each one plays the same exit animation.
 */
package tutorial;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubePlayerView;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.ListSelector;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class TutorialVideoHelperV2 extends YouTubeBaseActivity implements SqlAPIServiceV2.Listener {

    /**
     * Two separate IDs: REQUEST_VIDEO matches the query reply in OnDBResult, and REQUEST_PICKER
     * matches the ListSelector result in onActivityResult.
     */
    int REQUEST_VIDEO = UserInformation.getUniqueID();
    YouTubePlayerView ytPlayer;
    ProgressBar progress;
    String apiKey = "YOUR_YOUTUBE_API_KEY";
    SqlAPIServiceV2 sqlAPIServiceV2;
    ImageButton cancelBtn;
    TextView description;
    int REQUEST_PICKER = UserInformation.getUniqueID();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
        setContentView(R.layout.tutroial_video_helper_dialog);
        sqlAPIServiceV2 = new SqlAPIServiceV2(this, this);
        ytPlayer = findViewById(R.id.ytPlayer);
        // The player view is hidden from the start. Tutorials are opened through ACTION_VIEW
        // intents rather than shown here.
        ytPlayer.setVisibility(View.GONE);
        progress = findViewById(R.id.progress);
        cancelBtn = findViewById(R.id.cancel);
        description = findViewById(R.id.description);
        // The cancel button and a tap on bg both close the activity.
        cancelBtn.setOnClickListener(clk-> finish());
        findViewById(R.id.bg).setOnClickListener(clk-> finish());
        // nc gets a no-op click handler, so a tap landing on it is handled there and does nothing.
        findViewById(R.id.nc).setOnClickListener(clk-> {});
        LinearLayout ll= findViewById(R.id.ll);
        // getLayoutTransition must be non-null, so ll needs a layout transition set in the layout.
        // Enabling CHANGING animates size changes of ll's children as well as adds and removals.
        ll.getLayoutTransition()
                .enableTransitionType(LayoutTransition.CHANGING);
        getVideo();
    }

    @Override
    public void finish() {
        // The transition is overridden right after super.finish. Every closing path, including
        // errors and empty results, therefore leaves with fadein and exit_to_bottom.
        super.finish();
        overridePendingTransition(R.anim.fadein,R.anim.exit_to_bottom);
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestID, SQLQueryResult sqlQueryResult, String queryID, String userData) {
        if (requestID == REQUEST_VIDEO) {
            // A non-zero error code closes the activity without a message.
            if (sqlQueryResult.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A false command flag only shows the returned message, and the activity
                        // stays open.
                        if (columnWiseResultHashMap.getCommand()) {
                            showVideo(columnWiseResultHashMap);
                        } else {
                            Toast.makeText(getApplicationContext(), columnWiseResultHashMap.getMsg(""), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> map, int requestID, SQLQueryResult sqlQueryResult, String queryID, String userData) {

    }

    @Override
    public void DBCheck(boolean connected) {

    }

    /**
     * getIntent().getAction() supplies the tutorial type, so the launching Intent must carry an
     * action. A null action makes toString throw.
     */
    public void getVideo() {
        progress.setVisibility(View.VISIBLE);
        String query = SqlString.format("HRApp_Droid_Proc_VideoTutorial_GetData @UserID='%s',@TutorialType='%s'",
                UserInformation.getUserID(getApplicationContext()), getIntent().getAction().toString());
        sqlAPIServiceV2.execSql(query, REQUEST_VIDEO, "", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK pick expects ListSelector to return the chosen row as a
        // ColumnWiseResultHashMap under "data", and its row 0 Url is opened. Any other result code
        // just closes the activity.
        if (requestCode== REQUEST_PICKER){
            if (resultCode== RESULT_OK){
                ColumnWiseResultHashMap selected= (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                Intent intent= new Intent(Intent.ACTION_VIEW,
                        Uri.parse(selected.getColumnValue("Url",0)));
                startActivity(intent);
                finish();
            }
            else{
                finish();
            }
        }
    }

    public void showVideo(ColumnWiseResultHashMap columnWiseResultHashMap) {
        // Branches on the row count. For example, 3 rows start ListSelector with the whole result,
        // listed by the Description column. 1 row opens its Url directly. 0 rows close the
        // activity.
        if (columnWiseResultHashMap.getRowCount() > 1) {
            Intent intent= new Intent(this, ListSelector.class);
            intent.putExtra("label","Select tutorial");
            intent.putExtra("data",columnWiseResultHashMap);
            intent.putExtra("ColumnID","Description");
            intent.putExtra("Title","Select tutorial");
            startActivityForResult(intent,REQUEST_PICKER);
        } else if (columnWiseResultHashMap.getRowCount() == 1) {
            Intent intent= new Intent(Intent.ACTION_VIEW,
                    Uri.parse(columnWiseResultHashMap.getColumnValue("Url",0)));
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }
}
