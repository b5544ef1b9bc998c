/*
 * Loads a manager's reconciliation list of activities grouped by employee, and lets the manager
 * end the reconciliation. After onCreateView inflates the layout once, getActivityList sends a
 * stored-procedure query through MainActivity, which answers in onMultipleDBResult with the named
 * result sets "ActivityList" and "Reco". sortData then inserts an employee header row before each
 * employee's run of activities and installs a new adapter. The end button asks for confirmation,
 * and fireEndReconQuery submits every listed activity ID; onDBResult reloads the list on success
 * or shows the returned error. Request codes tell the callbacks apart, and view changes are posted
 * with runOnUiThread.
 */
package miderel;

import obvero.ActivityViewMain;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

public class ActivityReconciliationListFragment extends Fragment implements MainActivity.MainActivityListener {
    View Fragview;
    int ScreenID = R.id.activities;
    /**
     * rawlist keeps the rows as returned by the query, and sortedlist holds the adapter's rows
     * with header rows and a ViewType column added; adapter positions index sortedlist, not
     * rawlist.
     */
    ColumnWiseResultHashMap rawlist, sortedlist;
    Context context;
    /**
     * Each request code is a distinct ID taken when the fragment is built, and it is compared in
     * the result callbacks to tell which query is being answered.
     */
    int REQUEST_ACTIVITY_LIST = UserInformation.getUniqueID();
    MainActivity mainActivity;
    FloatingActionButton addbtn;
    TextView nodata;
    int REQUEST_END_RECO = UserInformation.getUniqueID();
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    Button endrecon;
    CustomProgressDialog customProgressDialog;


    /**
     * context and mainActivity are assigned again in onCreateView from getActivity().
     */
    public ActivityReconciliationListFragment() {
        context = getActivity();
        mainActivity = (MainActivity) context;
    }

    /** Fire Activity Query */
    public void getActivityList() {
        // The refresh spinner started here is stopped in the result callbacks, whatever the
        // outcome.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        String query = SqlString.format("HRApp_Droid_Proc_Manager_Reconciliation_GetListV2 " +
                        "@EmpID='%s'"
                ,UserInformation.getUserID(context));
        // The reply arrives in onMultipleDBResult tagged with REQUEST_ACTIVITY_LIST.
        mainActivity.fireQuery(query, REQUEST_ACTIVITY_LIST, "Activities", "GetList");
    }

    int REQUEST_NEW_ACTIVITY_SCREEN=0;
    /**
     * @param position Item Click
     */
    public void onItemClick(int position) {
        // Both extras carry copies of the same row of sortedlist at the tapped position, which may
        // be an activity row or a header row.
        Intent intent=new Intent(getActivity(),ActivityViewMain.class);
        intent.putExtra("data",sortedlist.copyRowToBlank(position));
        intent.putExtra("userdetails",sortedlist.copyRowToBlank(position));
        intent.putExtra("Editable",true);
        startActivity(intent);
    }

    /**
     * @param columnWiseResultHashMap Result
     * @param requestcode identifier for request
     * @param category       Category of DB
     * @param action         Action of category
     */

    public void onDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestcode, SQLQueryResult errorcode, String category, String action) {
        // An error code of 0 means the query ran; any other code shows MainActivity's retry
        // button, which calls onRetryClicked and reloads the list.
        if (errorcode.getErrorCode().get()==0) {

            if (requestcode==REQUEST_END_RECO) {
                // When the submit succeeds, the list is reloaded so the "Reco" result can show
                // completion; otherwise the "Error" message is shown in a dialog, rendered as
                // HTML.
                if (columnWiseResultHashMap.getCommand()) {
                    getActivityList();
                } else {
                    if (mainActivity!=null)
                    {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MaterialAlertDialogBuilder materialAlertDialogBuilder=new CustomAlertDialog().getBuilder(getActivity()).setPositiveButton("OK",null);
                                final AlertDialog alertDialog=materialAlertDialogBuilder.create();
                                final String msg=columnWiseResultHashMap.getMsg("Error");
                                alertDialog.setMessage(Html.fromHtml(msg));
                                alertDialog.show();
                            }
                        });
                    }

                }

            }


        } else {
            mainActivity.showRetryBtn();
        }
        // The progress dialog and refresh spinner are cleared on both success and failure.
        if (mainActivity!=null) {

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customProgressDialog.cancel();
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }

    }

    /**
     * @param hashMap      Multiple Results
     * @param request_code identifier for request
     * @param error_code      Result
     * @param category     Category of DB
     * @param action       Action of category
     */

    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> hashMap, int request_code, SQLQueryResult error_code, String category, String action) {

        // Only the list request is handled here; on a non-zero error code the list is left as it
        // was and only the spinners are cleared.
        if (request_code==REQUEST_ACTIVITY_LIST) {

            if (error_code.getErrorCode().get()==0) {
                // sortData rebuilds sortedlist and posts its own adapter change, so the no-data
                // label below reflects the raw row count.
                rawlist=hashMap.get("ActivityList");
                sortData();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (rawlist.getRowCount()==0) {
                            nodata.setVisibility(View.VISIBLE);
                        } else {
                            nodata.setVisibility(View.GONE);
                        }

                        // If the "Reco" set exists and its first row has RecoDone equal to "1",
                        // ignoring case, the completion text replaces the end button; otherwise
                        // the end button is shown.
                        ColumnWiseResultHashMap columnWiseResultHashMap=hashMap.get("Reco");
                        TextView recoDone=Fragview.findViewById(R.id.recoDone);
                        if (columnWiseResultHashMap!=null&&columnWiseResultHashMap.getColumnValue("RecoDone",0).equalsIgnoreCase("1")) {
                            recoDone.setVisibility(View.VISIBLE);
                            endrecon.setVisibility(View.GONE);
                            recoDone.setText(columnWiseResultHashMap.getMsg("Reconsiliation Completed!"));
                        }
                        else {
                            endrecon.setVisibility(View.VISIBLE);
                            recoDone.setVisibility(View.GONE);
                        }

                    }
                });
            }

            if (mainActivity!=null) {

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customProgressDialog.cancel();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }


        }

    }
    /**
     * Example: rawlist EmpIDs A, A, B give five sorted rows (header A, A1, A2, header B, B1) with
     * ViewType 1, 0, 0, 1, 0. Grouping compares only adjacent rows, ignoring case, so one
     * employee's rows that are not contiguous get a second header.
     */
    public void sortData() {
        sortedlist= rawlist.getBlankCopy();
        // The blank copy takes rawlist's columns, and ViewType is appended so each sorted row
        // carries its tile type.
        ResultColumn resultColumn=new ResultColumn().setColumnID("ViewType");
        sortedlist.addResultColumn(resultColumn);
        for(int row=0;row<rawlist.getRowCount();row++) {

            // Insert a user header row before the first activity of each employee
            if (row==0||!rawlist.getColumnValue("EmpID",row).equalsIgnoreCase(rawlist.getColumnValue("EmpID",row-1))) {

                // The header row copies every column of the employee's first activity row, so the
                // employee tile can read EmpID, names and WorkPercentage.
                for(ResultColumn resultColumnx:rawlist.getValues()) {
                    String temp=resultColumnx.getValues().get(row);
                    sortedlist.getColumn(resultColumnx.getColumnID()).addValueToArray(temp);
                }
                sortedlist.getColumn("ViewType").addValueToArray(String.valueOf(ActivityReconciliationListAdapter.TYPE_USER));
            }

            for(ResultColumn resultColumnx:rawlist.getValues()) {
                String temp=resultColumnx.getValues().get(row);
                sortedlist.getColumn(resultColumnx.getColumnID()).addValueToArray(temp);
            }
            sortedlist.getColumn("ViewType").addValueToArray(String.valueOf(ActivityReconciliationListAdapter.TYPE_ACTIVITY));

        }
        // A new adapter is made for each load so its per-row init array matches the new row count
        // and the bar animations play again.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityReconciliationListAdapter activityListAdapter=new ActivityReconciliationListAdapter(ActivityReconciliationListFragment.this, sortedlist);
                recyclerView.setAdapter(activityListAdapter);
            }
        });

    }


    @Override
    public void onRetryClicked() {
        getActivityList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A RESULT_OK returned for REQUEST_NEW_ACTIVITY_SCREEN triggers a reload of the list.
        if(requestCode==REQUEST_NEW_ACTIVITY_SCREEN&&resultCode==Activity.RESULT_OK)
        {
            getActivityList();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        mainActivity = (MainActivity) context;

        // Inflation, view lookup and the first load happen only once; later calls reuse Fragview,
        // so the list persists, while the listeners below are attached on every call.
        if (Fragview==null) {
            Fragview=inflater.inflate(R.layout.miderel_list_fragment,container,false);
            recyclerView=Fragview.findViewById(R.id.recycler);

            nodata=Fragview.findViewById(R.id.nodata);
            swipeRefreshLayout =Fragview.findViewById(R.id.refresh);

            nodata.setVisibility(View.GONE);

          LinearLayoutManager linearLayoutManager=new LinearLayoutManager(context);
            recyclerView.setLayoutManager(linearLayoutManager);
                addbtn=Fragview.findViewById(R.id.addbtn);
                endrecon=Fragview.findViewById(R.id.end);
                customProgressDialog=new CustomProgressDialog(getActivity());
                getActivityList();
            }

        // Ending happens only after the manager confirms with Yes in the dialog.
        endrecon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog alertDialog=new CustomAlertDialog().getBuilder(getActivity()).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fireEndReconQuery();
                    }
                }).setNegativeButton("No",null).create();
                String msg="Are you sure you want to end reconciliation?";
                alertDialog.setMessage(msg);
                alertDialog.show();

            }
        });



                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getActivityList();
                    }
                });


        return Fragview;
    }

    /**
     * The progress dialog cannot be cancelled by the user and stays until onDBResult cancels it.
     */
    public void fireEndReconQuery() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customProgressDialog.setMessage("Ending Reconciliation...");
                customProgressDialog.setCancelable(false);
                customProgressDialog.show();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Comma-separated list of all activity IDs
                String ActivityIDs="";
                // Reads rawlist, so header rows are excluded and each activity appears once; for
                // example IDs 5, 7, 9 give "5,7,9", and an empty list gives an empty string.
                for(int row=0;row<rawlist.getRowCount();row++) {
                    if (row!=rawlist.getRowCount()-1) {
                        ActivityIDs+=rawlist.getColumnValue("ActivityID",row)+",";
                    }
                    else
                    {
                        ActivityIDs+=rawlist.getColumnValue("ActivityID",row);
                    }
                }
              String query=SqlString.format("HRApp_Droid_Proc_Manager_Reconciliation_Submit " +
                      "@UserID='%s'," +
                      "@ActivityIDs='%s'"
                      ,UserInformation.getUserID(getActivity()),ActivityIDs);
              // The reply arrives in onDBResult tagged with REQUEST_END_RECO.
              mainActivity.fireQuery(query,REQUEST_END_RECO,"Recon","Submit");

            }
        }).start();
    }
}
