/*
 * Starts a video tutorial as soon as it is constructed. The constructor shows a bottom sheet and
 * queries SqlAPIServiceV2 for the current user and tutorialType. The reply comes back through
 * OnDBResult, which switches to the UI thread before touching views. On success, showVideo embeds
 * a YouTubePlayerFragment in the sheet and plays the first row's VideoID. A failed query cancels
 * the sheet, and a false command flag shows the returned message as a toast.
 */
package tutorial;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class TutorialVideoHelper implements SqlAPIServiceV2.Listener {

    /**
     * Tags the query sent by getVideo so that OnDBResult can tell its reply apart from replies to
     * other requests on the same listener.
     */
    int REQUEST_VIDEO = UserInformation.getUniqueID();
    Activity activity;
    BottomSheetDialog bottomSheetDialog;
    ProgressBar progress;
    /**
     * Passed to YouTubePlayerFragment.initialize in showVideo.
     */
    String apiKey = "YOUR_YOUTUBE_API_KEY";
    SqlAPIServiceV2 sqlAPIServiceV2;
    String tutorialType;

    public TutorialVideoHelper(Activity activity, String tutorialType) {
        this.activity = activity;
        this.tutorialType = tutorialType;
        sqlAPIServiceV2 = new SqlAPIServiceV2(activity, this);
        bottomSheetDialog = new BottomSheetDialog(activity);
        bottomSheetDialog.setContentView(R.layout.tutroial_video_helper_dialog);
        // progress must be looked up from the sheet's content view before getVideo runs, because
        // getVideo immediately makes it visible.
        progress = bottomSheetDialog.findViewById(R.id.progress);
        bottomSheetDialog.show();
        getVideo();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestID, SQLQueryResult sqlQueryResult, String queryID, String userData) {
        // Replies carrying any other request ID are ignored.
        if (requestID == REQUEST_VIDEO){
            // An error code of 0 means the query ran. Any other code only cancels the sheet,
            // without a message.
            if (sqlQueryResult.getErrorCode().get()==0){
                // Views are touched only inside runOnUiThread, which posts the block to the
                // activity's main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        // A false command flag leaves the sheet open with the progress bar hidden
                        // and shows the server's message.
                        if (columnWiseResultHashMap.getCommand()){
                            showVideo(columnWiseResultHashMap);
                        }
                        else{
                            Toast.makeText(activity.getApplicationContext(), columnWiseResultHashMap.getMsg(""), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else{
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetDialog.cancel();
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
     * The fragment is added with no container, and executePendingTransactions forces the commit to
     * run at once so that getView returns the created view. That view is then placed by hand into
     * the sheet's frame. Reading getView before the transaction has executed would not give this
     * view.
     */
    public void showVideo(ColumnWiseResultHashMap columnWiseResultHashMap) {
        YouTubePlayerFragment youtubeFragment = new YouTubePlayerFragment();

        FragmentTransaction transaction = activity.getFragmentManager()
                .beginTransaction();
        transaction.add(youtubeFragment, null);
        transaction.commit();
        activity.getFragmentManager().executePendingTransactions();
        ((ViewGroup) bottomSheetDialog.findViewById(R.id.frame)).addView(youtubeFragment.getView());

        youtubeFragment.initialize(apiKey, new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                YouTubePlayer youTubePlayer, boolean b) {
                // Only row 0's VideoID is played, even if more rows came back.
                youTubePlayer.loadVideo(columnWiseResultHashMap.getColumnValue("VideoID", 0));
                youTubePlayer.play();
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                YouTubeInitializationResult youTubeInitializationResult) {
                Toast.makeText(activity, "Video player Failed", Toast.LENGTH_SHORT).show();
                // On player failure the sheet is closed after the toast.
                bottomSheetDialog.cancel();
            }
        });
    }

    /**
     * Shows the progress bar and sends the stored-procedure call. The user ID and tutorialType are
     * put in through SqlString.format, and the reply arrives in OnDBResult under REQUEST_VIDEO.
     */
    public void getVideo(){
        progress.setVisibility(View.VISIBLE);
        String query = SqlString.format("HRApp_Droid_Proc_VideoTutorial_GetData @UserID='%s',@TutorialType='%s'",
                UserInformation.getUserID(activity),tutorialType.toString());
        sqlAPIServiceV2.execSql(query, REQUEST_VIDEO,"","");
    }

}
