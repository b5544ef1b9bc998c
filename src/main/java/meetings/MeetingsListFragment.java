/*
 * Shows the user's meetings in two tabs, pending and completed, using one RecyclerView and results
 * from MainActivity's query runner. getMeetingList builds a stored-procedure call on a background
 * thread and passes it to fireQuery, tagged with ScreenID, the tab mode as label and an animate
 * flag as extra data. onDBResult receives each result, caches the list for its tab and calls
 * showData on the UI thread. Tab switches reuse a cached list or fetch it, and onResume refreshes
 * the current tab. A scanned QR code either opens as a URL or runs a join query; when the join
 * succeeds, the other tab's cache is cleared and the current tab reloads.
 */
package meetings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.jem.fliptabs.FlipTab;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.QrScanActivity;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

public class MeetingsListFragment extends Fragment implements MainActivity.MainActivityListener {


    /**
     * Holds the inflated layout so that onCreateView builds the views and listeners only once and
     * returns the same view on later calls.
     */
    View Fragview;
    RecyclerView recycler;
    MainActivity mainActivity;
    ExtendedFloatingActionButton addbtn, quickJoin;
    TextView nodata;
    /**
     * One adapter per tab; showData replaces an adapter whenever it is null or an animated redraw
     * is asked for.
     */
    MeetingListAdapter pendingMeetingListAdapter, completedMeetingListAdapter;
    /**
     * One cached result per tab; null means that tab still has to be fetched, and both
     * onUpdateFired and onResume rely on that.
     */
    ColumnWiseResultHashMap pendingMeetingList, completedMeetingList;
    FlipTab flipTab;
    SearchView searchView;
    CustomProgressDialog progressDialog;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Cleared on every resume after the first; this class never sets it to true.
     */
    public static boolean updateFired;
    /**
     * Used both as the scanner's request code and as the label of the join query, so onDBResult
     * can tell a join result apart from list results labelled "0" or "1".
     */
    int REQUEST_QUICK_JOIN = UserInformation.getUniqueID();
    private int REQUEST_ADD_MEETING = 0, REQUEST_VIEW_MAIN = 1;
    /**
     * Callback for every query fired through MainActivity; filtering on ScreenID and then on the
     * label decides between the join path and the list path.
     */
    public void onDBResult(ColumnWiseResultHashMap map, int screenID, SQLQueryResult sqlQueryResult, String labelname, String ExtraData) {

        // Results for other screens skip all handling except the final spinner stop.
        if (screenID == ScreenID) {

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            });

            // A non-zero error code shows MainActivity's retry button instead of touching the
            // lists.
            if (sqlQueryResult.getErrorCode().get() == 0) {

                // The join query is labelled with REQUEST_QUICK_JOIN; on success it reloads
                // through onUpdateFired, and on failure it shows the server's "Error Msg" text as
                // HTML.
                if (labelname.equalsIgnoreCase(String.valueOf(REQUEST_QUICK_JOIN))) {
                    //on quick join execution complete
                    if (map.getCommand()) {
                        //command success
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onUpdateFired();
                            }
                        });

                    } else {
                        //command error
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog alertDialog = new CustomAlertDialog().getBuilder(mainActivity).setPositiveButton("OK", null).create();
                                alertDialog.setMessage(Html.fromHtml(map.getMsg("Error Msg")));
                                alertDialog.setCancelable(false);
                                alertDialog.show();
                            }
                        });

                    }
                } else {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            // Drops a result for the tab that is no longer selected; for example,
                            // a pending fetch (label "0") that returns after the user has flipped
                            // to completed is not stored, so that tab fetches again when chosen.
                            if (leftSelected && labelname.equals("1")) {
                                swipeRefreshLayout.setRefreshing(true);
                                return;
                            }
                            if (!leftSelected && labelname.equals("0")) {
                                swipeRefreshLayout.setRefreshing(true);
                                return;
                            }

                            if (map.getRowCount() == 0)
                                nodata.setVisibility(View.VISIBLE);
                            else
                                nodata.setVisibility(View.GONE);


                            //save data to their object, pending request list or completed request list
                            boolean animate = false;


                            // Label "0" is the pending list and anything else is the completed
                            // list, matching the mode string sent by getMeetingList.
                            if (labelname.equalsIgnoreCase("0")) {
                                pendingMeetingList = map;
                            } else
                                completedMeetingList = map;

                            // Extra data "1" comes from an animated fetch and makes showData
                            // rebuild the adapter with the layout animation; "0" only refreshes
                            // the existing adapter.
                            if (!ExtraData.equalsIgnoreCase("0")) {
                                animate = true;
                            }


                            //pending request
                            if (labelname.equalsIgnoreCase("0")) {
                                showData(true, animate);

                            } else
                                showData(false, animate);


                            // Unlocks the tabs, which the tab listener disables while a missing
                            // list is being fetched.
                            flipTab.setEnabled(true);

                        }
                    });
                }


            } else
                mainActivity.showRetryBtn();

        }
        // Runs for every callback, including those for other screens and error results, so any
        // result ends the pull-to-refresh spinner.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }


    /**
     * True while the left (pending) tab is selected; it sets the mode of the next fetch and which
     * tab showData draws.
     */
    boolean leftSelected = true;

    /**
     * Fetches the selected tab's list; delay waits 300 ms before querying, and animate shows the
     * spinner and is sent as ActionId, which later chooses an adapter rebuild over a plain
     * refresh.
     */
    public void getMeetingList(boolean delay, boolean animate) {
        if (getActivity() != null) {
            if (animate) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                        nodata.setVisibility(View.GONE);
                    }
                });
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (delay) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The fragment may have been detached during the sleep, and the user ID lookup
                    // needs the activity.
                    if (getActivity() == null)
                        return;


                    String mode;

                    // Mode "0" asks for pending meetings and "1" for completed; the same value is
                    // the label onDBResult uses to file the result.
                    if (leftSelected) {
                        mode = "0";
                    } else {
                        mode = "1";
                    }

                    String ActionId, execute;

                    if (animate) {
                        ActionId = "1";
                    } else {
                        ActionId = "0";
                    }

                    execute = SqlString.format("HRApp_Droid_Proc_User_Meeting_GetList @UserID='%s',@Mode='%s'", UserInformation.getUserID(getActivity()), mode);
                    mainActivity.fireQuery(execute, ScreenID, mode, ActionId);

                }
            }).start();
        }

    }

    /**
     * Tags this fragment's queries so that onDBResult ignores results meant for other screens.
     */
    int ScreenID = R.id.meetings;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds the view; later calls skip the setup so listeners are not
        // added twice and no extra initial fetch runs.
        if (Fragview == null) {
            mainActivity = ((MainActivity) getActivity());
            progressDialog = new CustomProgressDialog(mainActivity);
            searchView = mainActivity.searchView;
            Fragview = inflater.inflate(R.layout.meetings_list_fragment, container, false);
            addbtn = Fragview.findViewById(R.id.addbtn);
            quickJoin = Fragview.findViewById(R.id.quickjoin);
            flipTab = Fragview.findViewById(R.id.flipTab);

            recycler = Fragview.findViewById(R.id.recycler);

            nodata = Fragview.findViewById(R.id.nodata);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recycler.setLayoutManager(layoutManager);

            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recycler.getContext(), R.anim.layout_animation);
            recycler.setLayoutAnimation(controller);

            flipTab.setFlipAnimationDuration(500);
            nodata = Fragview.findViewById(R.id.nodata);
            swipeRefreshLayout = Fragview.findViewById(R.id.refresh);

            addbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), AddMeeting_Main.class);
                    startActivityForResult(intent, REQUEST_ADD_MEETING);

                }
            });
            quickJoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent1 = new Intent(getActivity(), QrScanActivity.class);
                    intent1.putExtra("caption", "Scan Meeting QRCode");
                    startActivityForResult(intent1, REQUEST_QUICK_JOIN);
                }
            });


            // Initial load of the pending tab, with the short delay and the spinner.
            getMeetingList(true, true);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getMeetingList(false, true);
                }
            });


            // Keeps leftSelected in step with the tab, fetches a tab whose list is still null, and
            // otherwise redraws the cached list with animation.
            flipTab.setTabSelectedListener(new FlipTab.TabSelectedListener() {
                @Override
                public void onTabSelected(boolean leftSelected, String tag) {
                    MeetingsListFragment.this.leftSelected = leftSelected;
                    nodata.setVisibility(View.GONE);

                    // Hides the list and locks the tabs until onDBResult shows the new data, so
                    // the other tab's rows are not left on screen.
                    if (MeetingsListFragment.this.leftSelected && pendingMeetingList == null) {
                        //0 = pending request tab
                        flipTab.setEnabled(false);
                        recycler.setVisibility(View.GONE);
                        getMeetingList(true, true);
                    } else if (!MeetingsListFragment.this.leftSelected && completedMeetingList == null) {
                        //1 = completed request tab
                        getMeetingList(true, true);
                        recycler.setVisibility(View.GONE);
                        flipTab.setEnabled(false);

                    } else {
                        showData(MeetingsListFragment.this.leftSelected, true);

                    }
                }

                @Override
                public void onTabReselected(boolean isLeft, String tag) {

                }
            });
        }


        return Fragview;

    }


    /**
     * Opens the detail screen for one meeting, passing that row's map as the "data" extra.
     */
    public void onMeetingClick(ColumnWiseResultHashMap map) {

        Intent intent = new Intent(getActivity(), MeetingView_Main.class);
        intent.putExtra("data", map);
        startActivityForResult(intent, REQUEST_VIEW_MAIN);
    }

    boolean onCreateFired = false;

    /**
     * Needs the chosen tab's list to be non-null, because its row count is read with no check;
     * callers reach here only once that list is cached.
     */
    public void showData(boolean leftSelected, boolean animate) {

        recycler.setVisibility(View.VISIBLE);

        if (leftSelected) {
            //pending request

            if (pendingMeetingListAdapter == null || animate) {
                // The layout animation is scheduled before the new adapter is built, so rows
                // animate in when the list is replaced.
                recycler.scheduleLayoutAnimation();
                pendingMeetingListAdapter = new MeetingListAdapter(getActivity(), this, pendingMeetingList);
            } else
                pendingMeetingListAdapter.notifyDataSetChanged(pendingMeetingList);


            if (pendingMeetingList.getRowCount() == 0)
                nodata.setVisibility(View.VISIBLE);
            else
                nodata.setVisibility(View.GONE);


        } else {
            //completed request


            if (completedMeetingListAdapter == null || animate) {
                recycler.scheduleLayoutAnimation();
                completedMeetingListAdapter = new MeetingListAdapter(getActivity(), this, completedMeetingList);


            } else
                completedMeetingListAdapter.notifyDataSetChanged(completedMeetingList);


            if (completedMeetingList.getRowCount() == 0)
                nodata.setVisibility(View.VISIBLE);
            else
                nodata.setVisibility(View.GONE);

        }

    }


    @Override
    public void onResume() {
        // The first resume only sets onCreateFired, since onCreateView has already started a load.
        // Later resumes fetch an uncached tab with the spinner, and in every case they also
        // refetch the current tab quietly, so an uncached tab sends two queries.
        if (onCreateFired && (leftSelected && pendingMeetingList == null))
            getMeetingList(false, true);
        else if (onCreateFired && (!leftSelected && completedMeetingList == null))
            getMeetingList(false, true);

        // Both branches make the same quiet refetch of whichever tab is selected.
        if (onCreateFired) {
            if (leftSelected) {
                getMeetingList(false, false);
            } else if (!leftSelected) {
                getMeetingList(false, false);
            }

            updateFired = false;
        }

        if (!onCreateFired)
            onCreateFired = true;


        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The add-meeting result needs no handling here; the refresh comes from onResume when this
        // fragment becomes visible again.
        if (requestCode == REQUEST_ADD_MEETING) {
            //add request result

        } else if (requestCode == REQUEST_QUICK_JOIN && resultCode == Activity.RESULT_OK) {
            //quick join request result
            String QRcode = data.getStringExtra("data");


            if (QRcode.toLowerCase().contains("http") || UserInformation.decodeBase64(QRcode).equalsIgnoreCase("-1") || !UserInformation.isBase64(QRcode)) {
                openUrl(QRcode);
            } else {
                // Base64 that decodes to text containing "://" is treated as an encoded link and
                // opened after decoding.
                if (UserInformation.decodeBase64(data.getStringExtra("data")).toLowerCase().contains("://")) {
                    openUrl(UserInformation.decodeBase64(data.getStringExtra("data")));
                } else {
                    // Any other decoded value is taken as a meeting QR; the progress dialog stays
                    // up until onDBResult dismisses it.
                    progressDialog.setMessage("Joining meeting...");
                    progressDialog.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String execute = SqlString.format("HRApp_Droid_Proc_User_Meeting_Join @UserID='%s',@MeetingQR='%s',@QuickJoin='1'",
                                    UserInformation.getUserID(mainActivity),
                                    UserInformation.decodeBase64(data.getStringExtra("data"))
                            );

                            // The REQUEST_QUICK_JOIN label routes the result to the join branch of
                            // onDBResult.
                            mainActivity.fireQuery(execute, ScreenID, "" + REQUEST_QUICK_JOIN, "ACtion");

                        }
                    }).start();
                }
            }


        }
    }

    /**
     * Any failure to start a viewer for the URI, for example when no app handles it, ends in a
     * short toast rather than a crash.
     */
    public void openUrl(String url) {

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Unable to process request!", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * After a successful join, clears the other tab's cache so that tab refetches when selected,
     * and reloads the current tab with animation; exceptions are ignored.
     */
    public void onUpdateFired() {
        try {
            if (leftSelected)
                completedMeetingList = null;
            else
                pendingMeetingList = null;

            getMeetingList(false, true);
        } catch (Exception e) {

        }

    }


    /**
     * Retries by reloading the current tab with the spinner shown.
     */
    @Override
    public void onRetryClicked() {
        getMeetingList(false, true);
    }
}
