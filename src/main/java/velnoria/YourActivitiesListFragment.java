/*
 * Shows the user's activities as a list plus a per-category stacked bar, loading them through the
 * host MainActivity's query mechanism. getActivityList starts the spinner and fires a
 * stored-procedure query tagged with this screen's ID. MainActivity later calls onDBResult or
 * onMultipleDBResult, which skip results for other screens. On success they store the rows in
 * activities, rebuild the chart in setStackData and create or refresh the adapter on the UI
 * thread. Tapping a row opens the activity view and the add button opens the add screen. The list
 * reloads after an OK result from either screen, a swipe refresh or a retry.
 */
package velnoria;

import obvero.ActivityViewMain;
import obvero.AddActivityScreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import categories.Categories;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CategoryStackedBar;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

public class YourActivitiesListFragment extends Fragment implements MainActivity.MainActivityListener {
    Context context;
    View Fragview;
    int ScreenID;
    RecyclerView recyclerView;
    TextView nodata;
    SwipeRefreshLayout swipeRefreshLayout;
    MainActivity mainActivity;
    YourActivitiesListAdapter yourActivitiesListAdapter;
    ColumnWiseResultHashMap activities;
    ExtendedFloatingActionButton addbtn;
    /**
     * One request code is shared by the view screen and the add screen.
     */
    int REQUEST_NEW_ACTIVITY_SCREEN;
    CategoryStackedBar stackedBar;

    public YourActivitiesListFragment() {
        this.ScreenID = R.id.activities;
        REQUEST_NEW_ACTIVITY_SCREEN= UserInformation.getUniqueID();
        context = getActivity();
        mainActivity = (MainActivity) context;
    }

    public void getActivityList() {
        // Posted to the UI thread so the spinner starts whatever the calling thread; the result
        // callbacks stop it.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        // The user ID fills both the @EmpID and the @UserID parameters, so both procedure
        // parameters name the same user.
        String query = SqlString.format("HRApp_Droid_Proc_User_Activity_GetListV2 @EmpID='%s' , @UserID='%s'", UserInformation.getUserID(context), UserInformation.getUserID(context));
        // ScreenID travels with the query, and the result callbacks compare the returned ScreenID
        // against this one to pick out their own results.
        mainActivity.fireQuery(query, ScreenID, "Activities", "GetList");

    }

    public void onItemClick(int position) {
        Intent intent = new Intent(getActivity(), ActivityViewMain.class);
        // The detail screen receives the copy returned by copyRowToBlank for this row rather than
        // the full list, with Editable set to true.
        ColumnWiseResultHashMap copy = activities.copyRowToBlank(position);
        intent.putExtra("data", copy);
        intent.putExtra("Editable", true);
        startActivityForResult(intent, REQUEST_NEW_ACTIVITY_SCREEN);

    }

    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int ScreenID, SQLQueryResult sqlQueryResult, String Entity, String Action) {
        // Results tagged for other screens are skipped, but the spinner is still stopped at the
        // end of every call, on both the success and error paths.
        if (ScreenID == this.ScreenID) {
            // A non-zero error code leaves the current list and chart unchanged and asks
            // MainActivity to show its retry button; onRetryClicked reloads the list.
            if (sqlQueryResult.getErrorCode().get() == 0) {
                activities = result.get("ActivityList");
                ColumnWiseResultHashMap editMode = result.get("EditMode");
                // setStackData runs on the calling thread and posts its own chart update, so it is
                // called before the list update rather than inside it.
                setStackData();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserInformation.setUserActivities(getActivity() , activities);
                        if (activities.getRowCount() == 0) {
                            nodata.setVisibility(View.VISIBLE);
                        } else {
                            nodata.setVisibility(View.GONE);
                        }
                        if (yourActivitiesListAdapter == null) {
                            yourActivitiesListAdapter = new YourActivitiesListAdapter(YourActivitiesListFragment.this, context, activities);
                            recyclerView.setAdapter(yourActivitiesListAdapter);
                        } else {
                            yourActivitiesListAdapter.notifyDataSetChanged(activities);
                        }
                        // The add button shows only when the first row of the EditMode result
                        // holds "1", compared ignoring case; any other value hides it.
                        if (editMode.getColumnValue("EditMode", 0).equalsIgnoreCase("1")) {
                            addbtn.setVisibility(View.VISIBLE);
                        } else {
                            addbtn.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                mainActivity.showRetryBtn();
            }
        }
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }


    public void onDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int ScreenID, SQLQueryResult sqlQueryResult, String Entity, String Action) {
        if (ScreenID == this.ScreenID) {
            if (sqlQueryResult.getErrorCode().get() == 0) {
                // Same steps as onMultipleDBResult but without the EditMode check, so the add
                // button keeps its last visibility.
                activities = columnWiseResultHashMap;
                setStackData();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserInformation.setUserActivities(getActivity() , columnWiseResultHashMap);
                        if (columnWiseResultHashMap.getRowCount() == 0) {
                            nodata.setVisibility(View.VISIBLE);
                        } else {
                            nodata.setVisibility(View.GONE);
                        }
                        if (yourActivitiesListAdapter == null) {
                            yourActivitiesListAdapter = new YourActivitiesListAdapter(YourActivitiesListFragment.this, context, columnWiseResultHashMap);
                            recyclerView.setAdapter(yourActivitiesListAdapter);
                        } else {
                            yourActivitiesListAdapter.notifyDataSetChanged(columnWiseResultHashMap);
                        }
                    }
                });
            } else {
                mainActivity.showRetryBtn();
            }

        }
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void setStackData() {

        // Builds a one-row table with a column per category name, each starting at "0", then adds
        // each activity's Percentage to its category's column. For categories A and B and
        // activities (A, 20), (A, 30), (B, 50), the row ends as A = "50.0" and B = "50.0".
        ColumnWiseResultHashMap resultHashMap = new ColumnWiseResultHashMap();
        ColumnWiseResultHashMap categories = Categories.getCategories(getActivity().getApplicationContext());
        for (int i = 0; i < categories.getRowCount(); i++) {
            ResultColumn resultColumn = new ResultColumn().setColumnID(categories.getColumnValue("Name", i));
            resultColumn.addValueToArray("0");
            resultHashMap.addResultColumn(resultColumn);
        }
        for (int i = 0; i < activities.getRowCount(); i++) {

            String category = activities.getColumnValue("Category", i);
            // Both the running total and Percentage must parse as floats, otherwise
            // NumberFormatException stops the chart update.
            float value = Float.parseFloat(resultHashMap.getColumnValue(category, 0)) + Float.parseFloat(activities.getColumnValue("Percentage", i));
            resultHashMap.getColumn(category).update(0, String.valueOf(value));
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stackedBar.setChartData(resultHashMap);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Any other request code or result code skips the reload, and the call is still passed on
        // to the superclass.
        if (requestCode == REQUEST_NEW_ACTIVITY_SCREEN && resultCode == Activity.RESULT_OK) {
            getActivityList();
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // context and mainActivity are taken from the host here, before getActivityList runs,
        // because it calls through mainActivity.
        context = getActivity();
        mainActivity = (MainActivity) context;
        // The view is inflated, wired and first loaded only once per fragment instance. Later
        // calls return the cached view with its list and adapter intact.
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.your_activities_list_fragment, container, false);
            recyclerView = Fragview.findViewById(R.id.recycler);
            nodata = Fragview.findViewById(R.id.nodata);
            swipeRefreshLayout = Fragview.findViewById(R.id.refresh);
            nodata.setVisibility(View.GONE);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            addbtn = Fragview.findViewById(R.id.addbtn);
            stackedBar = Fragview.findViewById(R.id.stackedBar);
            addbtn.setVisibility(View.GONE);
            getActivityList();
        }

        // Listeners are set on every call, replacing the previous ones on the cached views.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getActivityList();
            }
        });

        addbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity , AddActivityScreen.class);
                // Uses the same request code as onItemClick, so a successful add also triggers a
                // reload in onActivityResult.
                startActivityForResult(intent , REQUEST_NEW_ACTIVITY_SCREEN);
            }
        });
        return Fragview;

    }

    @Override
    public void onRetryClicked() {
        getActivityList();
    }


}
