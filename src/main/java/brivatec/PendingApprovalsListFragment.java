/*
 * Loads the subordinates waiting for the signed-in manager's approval and lets the manager approve
 * them one at a time. getSubordinateList sends a stored-procedure call through
 * MainActivity.fireQuery, tagged with this screen's ID. MainActivity then hands results back to
 * onDBResult, which acts only on that ID. It splits on the tag: "Subordinates" replaces the cached
 * list and rebinds the RecyclerView, and any other tag is read as the reply to an approval and
 * shown in a dialog. onItemClick asks for confirmation and approvaeSubordinate submits the
 * approval, both looking rows up by position in the cached list.
 */
package brivatec;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

public class PendingApprovalsListFragment extends Fragment implements MainActivity.MainActivityListener {
    Context context = getActivity();
    MainActivity mainActivity = (MainActivity)context;
    /**
     * Sent with every query and compared in onDBResult, so results for other screens sharing
     * MainActivity are ignored.
     */
    int ScreenID=R.id.approval;
    TextView nodata;
    RecyclerView recyclerView ;
    /**
     * Holds the last successful "Subordinates" result; approve and confirm read EmpID and Username
     * from it by row position, so it must match what the adapter shows.
     */
    ColumnWiseResultHashMap approvalsList;
    View Fragview ;
    SwipeRefreshLayout swipeRefreshLayout;
    public void getSubordinateList(){
        // onDBResult turns the spinner off at the end of every callback, whether or not the result
        // belongs to this screen.
        swipeRefreshLayout.setRefreshing(true);
        String command = SqlString.format(
                "HRApp_Droid_Proc_Manager_SubordinateApprovals_GetList @UserID='%s'",
                UserInformation.getUserID(context)
        );
        // The "Subordinates" tag routes the reply into the list branch of onDBResult; the second
        // tag is not read there.
        mainActivity.fireQuery(command, ScreenID,"Subordinates","GetList");
    }

    /**
     * Every view change is posted with runOnUiThread, so this callback does not touch views
     * directly on the thread that delivers it.
     */
    public void onDBResult(ColumnWiseResultHashMap list, int ScreenID, SQLQueryResult result, String Tag, String Tag2) {
        if(ScreenID==this.ScreenID) {
            // A nonzero error code shows MainActivity's retry button; onRetryClicked then reloads
            // the list.
            if (result.getErrorCode().get() == 0) {
                if(Tag.equalsIgnoreCase("Subordinates")) {
                    // Stored before the UI update is posted, so position lookups use the new rows
                    // as soon as the adapter shows them.
                    approvalsList=list;
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty result still gets an adapter below, so any old rows are
                            // cleared while the "nodata" text appears.
                            if (list.getRowCount() == 0) {
                                nodata.setVisibility(View.VISIBLE);

                            } else {

                                nodata.setVisibility(View.GONE);

                            }
                            // A fresh adapter is built for each load and is given this fragment
                            // along with the rows.
                            PendingApprovalsListAdapter pendingApprovalsListAdapter = new PendingApprovalsListAdapter(PendingApprovalsListFragment.this, list);
                            recyclerView.setAdapter(pendingApprovalsListAdapter);

                        }
                    });
                }else{
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getCommand() chooses between the success and failure messages; each
                            // is rendered as HTML.
                            if(list.getCommand()){
                                MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(context);

                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                       // After a successful approval, OK reloads the list so the
                                       // approved subordinate's row reflects the change.
                                       getSubordinateList();
                                    }
                                });
                                final AlertDialog dialog = builder.create();
                                dialog.setMessage(Html.fromHtml(list.getMsg("Approved")));
                                dialog.show();
                            }else{
                                MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(context);

                                // On failure the dialog only closes; the list is not reloaded.
                                builder.setPositiveButton("OK", null);
                                final AlertDialog dialog = builder.create();
                                dialog.setMessage(Html.fromHtml(list.getMsg("Not Approved")));
                                dialog.show();
                            }
                        }
                    });
                }
            } else {
                mainActivity.showRetryBtn();

            }
        }
        // Runs for every callback, including ones filtered out above, so a spinner started here is
        // always cleared.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Takes EmpID from the cached list at the tapped position; the "Approve" tag sends the reply
     * into the dialog branch of onDBResult.
     */
    public void approvaeSubordinate(int position){
        String command = SqlString.format(
                "HRApp_Droid_Proc_Manager_Subordinate_Approve @UserID='%s' , @SubordinateID='%s'",
                UserInformation.getUserID(context),
                approvalsList.getColumnValue("EmpID", position)
        );
        mainActivity.fireQuery(command,ScreenID,"Approve","Submit");
    }

    public void onItemClick(final int position){
        MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(context);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                approvaeSubordinate(position);
            }
        });
        builder.setNegativeButton("No", null);
        final AlertDialog dialog = builder.create();
        // Names the same row's Username so the prompt matches the employee whose EmpID will be
        // sent.
        dialog.setMessage(String.format("Are you sure you want to approve %s?", approvalsList.getColumnValue("Username", position)));
        dialog.show();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set here rather than relied on from the field initializers, so dialogs and queries use
        // the activity the fragment is attached to.
        context = getActivity();
        mainActivity = (MainActivity)context;
        // The view is inflated only once and kept in a field, so returning to this fragment reuses
        // the existing rows and does not repeat the first load.
        if(Fragview==null){
            Fragview=inflater.inflate(R.layout.pending_approval_list_fragment,container,false);
            recyclerView = Fragview.findViewById(R.id.recycler);
            nodata =Fragview.findViewById(R.id.nodata);
            swipeRefreshLayout=Fragview.findViewById(R.id.refresh);
            nodata.setVisibility(View.GONE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(linearLayoutManager);
            getSubordinateList();
        }
        // Attached on every view creation, so pull-to-refresh always reloads through
        // getSubordinateList.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getSubordinateList();
            }
        });

        return Fragview;
    }

    @Override
    public void onRetryClicked() {
        getSubordinateList();
    }
}
