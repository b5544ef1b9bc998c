/*
 * Shows one row per approver type for the current user and opens an editing dialog when a row is
 * tapped. getApprovalTypeGetFromData runs a stored procedure on a background thread under a
 * per-instance request code. onMultipleDBResult takes three named result sets from the reply:
 * approver types, all employees and notify employees. It then builds a fresh adapter that reads
 * those activity fields directly. A tapped row passes its own data plus both employee lists to
 * ApproversManagementDialog. When that dialog returns RESULT_OK, the list is reloaded.
 */
package console;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomProgressDialog;

import java.util.LinkedHashMap;

import brivatec.ApprovalsListFragment;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class Activity_ApproverManagementList extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    SqlAPIServiceV2 sqlService;
    ImageButton backbtn;
    /**
     * Guard against opening the dialog twice. A row tap clears it, and onResume sets it again once
     * this activity is back in front.
     */
    boolean multiclick = true;

    ColumnWiseResultHashMap approverType, empList, notifyEmpList;
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;

    CustomProgressDialog customProgressDialog;


    int REQUEST_FINSH = 1001;
    /**
     * Taken from UserInformation.getUniqueID when the instance is created, so a reply can be
     * matched to this list request in onMultipleDBResult.
     */
    int REQUEST_APPROVERTYPE_LIST_GETFROMDATA = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approvers_management);
        sqlService = new SqlAPIServiceV2(this, this);
        customProgressDialog = new CustomProgressDialog(this);
        recyclerView = findViewById(R.id.listview);
        refreshLayout = findViewById(R.id.refresh);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts the spinner before the first load. Every reply in onMultipleDBResult stops it,
        // whatever its request code or result.
        refreshLayout.setRefreshing(true);
        backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getApprovalTypeGetFromData();
            }
        });
        getApprovalTypeGetFromData();
    }

    public void getApprovalTypeGetFromData() {

        // The query runs off the UI thread. The reply is handled in onMultipleDBResult, and
        // OnDBResult is left empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String Sql = SqlString.format("HRApp_Droid_Proc_User_ApproverManagement_GetListV2 " +
                        "@UserID='%s'", UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(Sql, REQUEST_APPROVERTYPE_LIST_GETFROMDATA, "", "");
            }
        }).start();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap resultMap, int requestCode, SQLQueryResult error, String values, String msg) {

    }

    @Override
    public void DBCheck(boolean b) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> map, int requestCode, SQLQueryResult result, String tag, String msg) {
        // Posted to the UI thread because this callback touches views and is not assumed to run
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
        // Only a successful reply with this request code replaces the data. On failure the spinner
        // stops and any list already shown stays as it was.
        if (requestCode == REQUEST_APPROVERTYPE_LIST_GETFROMDATA && result.getErrorCode().get() == 0) {
            approverType = map.get("ApproverTypes");
            empList = map.get("EmpList");
            notifyEmpList = map.get("NotifyEmpList");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new adapter is built on each load. It reads approverType, empList and
                    // notifyEmpList at bind time, so those fields must be set before this runs.
                    RecyclerViewAdapter recyclerViewAdapter = new RecyclerViewAdapter();
                    recyclerView.setAdapter(recyclerViewAdapter);
                }
            });
        }
    }

    // Comma-separated names of the employees listed in the row's ApprovalEmpIDs
    public String getApproverEmpName(int row) {
        String empNames = "";
        // Walks empList rather than the ID list, so names come out in empList order. Each employee
        // appears at most once even if its ID repeats. IDs not found in empList are dropped.
        // Example: ApprovalEmpIDs "7,3" with empList rows 3 Ann, 5 Bo, 7 Cy gives "Ann,Cy".
        for (int i = 0; i < empList.getRowCount(); i++) {
            boolean has = false;
            for (int j = 0; j < approverType.getColumnValue("ApprovalEmpIDs", row).split(",").length; j++) {
                // IDs are compared case-insensitively but not trimmed, so " 3" does not match "3".
                if (empList.getColumnValue("EmpID", i).equalsIgnoreCase(approverType.getColumnValue("ApprovalEmpIDs", row).split(",")[j])) {
                    has = true;
                    break;
                }
            }
            if (has) {
                // A comma is added only once a name is already present, so the result has no
                // leading separator.
                if (!empNames.equalsIgnoreCase("")) {
                    empNames += ",";
                }
                empNames += empList.getColumnValue("EmpName", i);
            }
        }
        return empNames;

    }


    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(Activity_ApproverManagementList.this);
            View view = layoutInflater.inflate(R.layout.approver_list_tile, viewGroup, false);
            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
            myViewHolder.populate(i);
        }

        @Override
        public int getItemCount() {
            // One tile per approver-type row. This is only called after onMultipleDBResult has set
            // approverType.
            return approverType.getRowCount();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView lable, approvers;
            ImageView approverTypeIamge;
            LinearLayout ll, ll2;

            public MyViewHolder(View itemView) {
                super(itemView);
                lable = itemView.findViewById(R.id.groupName);
                approverTypeIamge = itemView.findViewById(R.id.approvalTypeImage);
                approvers = itemView.findViewById(R.id.creationDateTxt);
                ll = itemView.findViewById(R.id.ll);
            }

            /**
             * Binds the description, the joined approver names and an icon chosen from
             * ApprovalTypeID. It also attaches the tap handler for this row position.
             */
            public void populate(int position) {
                lable.setText(approverType.getColumnValue("ApprovalTypeDescription", position));
                approvers.setText(getApproverEmpName(position));
                approverTypeIamge.setImageResource(ApprovalsListFragment.getApprovalDrawableIcon(approverType.getColumnValue("ApprovalTypeID", position)));
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (multiclick) {
                            multiclick = false;
                            Intent i = new Intent(Activity_ApproverManagementList.this, ApproversManagementDialog.class);
                            // Passes a copy of just this row, plus the full employee and notify
                            // lists, to the dialog. The activity waits for the result under
                            // REQUEST_FINSH.
                            i.putExtra("approvertype", approverType.copyRowToBlank(position));
                            i.putExtra("empList", empList);
                            i.putExtra("notifyEmpList", notifyEmpList);
                            startActivityForResult(i, REQUEST_FINSH);
                        }
                    }
                });
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the dialog reports RESULT_OK. The spinner is shown here because the
        // reload does not start it itself.
        if (requestCode == REQUEST_FINSH && resultCode == RESULT_OK) {
            refreshLayout.setRefreshing(true);
            getApprovalTypeGetFromData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("mytag", "Stop");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("mytag", "Pause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("mytag", "RESUME");
        // Lets rows open the dialog again after returning from it.
        multiclick = true;
    }
}
