/*
 * Shows a searchable list of employees, each with a switch that turns a live-location status on or
 * off, using stored procedures run through SqlAPIServiceV2. On create, a background thread
 * requests the list, and onMultipleDBResult keeps the "StatusList" result in data, builds the row
 * filter and attaches the adapter. The adapter shows only the rows whose indices are in
 * searchedIndex, which the search box rebuilds on every query change. Flipping a switch sends the
 * toggled status with the row index as label and the new status as msg, and OnDBResult uses those
 * two values to write the confirmed or reverted value back into data and rebind the list.
 */
package console;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Timer;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import drabetia.UserInfo_Main_v3;

public class Activity_LiveLocation_Settings extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    ReportListAdapter reportListAdapter;
    ProgressBar progress;
    RecyclerView recycler;
    ImageButton backbtn;
    SqlAPIServiceV2 sqlService;
    /**
     * Callback IDs: OnDBResult and onMultipleDBResult compare the id they receive with these to
     * tell a status update from the list load.
     */
    int REQUEST_UPDATE_STATUS = UserInformation.getUniqueID();
    int REQUEST_GET_DATA = UserInformation.getUniqueID();
    ColumnWiseResultHashMap data;
    SearchView searchView;
    /**
     * Row indices into data that pass the current search, in data order; the adapter maps every
     * list position through this list, so it must be set before the adapter is attached.
     */
    ArrayList<Integer> searchedIndex;
    CustomProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livelocation_settings);
        progressDialog=new CustomProgressDialog(this);
        progress = findViewById(R.id.progress);
        recycler = findViewById(R.id.recycler);
        backbtn = findViewById(R.id.backbtn);
        searchView = findViewById(R.id.searchView);
        backbtn.setOnClickListener(view -> {
            onBackPressed();
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        sqlService = new SqlAPIServiceV2(this, this);
        // The list request runs off the UI thread, and its result arrives through the listener
        // callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getList();
            }
        }).start();
        // Both submitting and each keystroke refilter the list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                onSearchCalled(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                onSearchCalled(s);
                return true;
            }
        });
    }

    private Timer timer = new Timer();
    private final long DELAY = 100;

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops any scheduled task from outliving the activity.
        timer.cancel();
        super.onDestroy();
    }

    public void searchFromData(String text) {
        // A new list replaces the old one, and the adapter reads this field on every call, so it
        // sees the new filter after notifyDataSetChanged.
        searchedIndex = new ArrayList<>();
        for (int i = 0; i < data.getRowCount(); i++) {
            String fullName =data.getColumnValue("FirstName",i) + " " + data.getColumnValue("LastName",i);
            // Matches in either direction, ignoring case: for the name "Anna Lee", the query "ann"
            // matches because the name contains it, and "anna lee smith" matches because the query
            // contains the name; an empty query matches every row.
            if (text.toLowerCase().contains(fullName.toLowerCase()) || fullName.toLowerCase().contains(text.toLowerCase())) {
                searchedIndex.add(i);
            }
        }
    }

    boolean searching = false;

    public void onSearchCalled(String text) {
        // Typing before the list has loaded does nothing, because neither data nor the adapter
        // exists yet.
        if (data == null || reportListAdapter == null)
            return;
        searchFromData(text);
        // Filtering runs on the caller's thread, and only the adapter refresh is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reportListAdapter.notifyDataSetChanged();
            }
        });
    }

    public void onCheckChange(int pos, ColumnWiseResultHashMap columnWiseResultHashMap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each toggle gets a fresh dialog, and OnDBResult cancels whichever dialog the
                // field holds when any result arrives.
                progressDialog=new CustomProgressDialog(Activity_LiveLocation_Settings.this);
                progressDialog.setMessage("Updating setting...");
                progressDialog.show();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The new value is the opposite of the stored one: a stored "1" sends "0", and any
                // other stored value sends "1". The stored value is not changed here; it changes
                // only when the result comes back.
                String status = columnWiseResultHashMap.getColumnValue("Status",pos).equalsIgnoreCase("1") ? "0" : "1";
                String sql = SqlString.format("HRApp_Droid_Proc_User_LiveLocation_StatusChange_Submit @UserID='%s',@EmpID='%s',@Status='%s'",
                        UserInformation.getUserID(getApplicationContext()),
                        columnWiseResultHashMap.getColumnValue("EmpID",pos),
                        status);
                // The row index goes out as the label and the new status as msg, so OnDBResult can
                // find the row and the value without other state.
                sqlService.execSql(sql, REQUEST_UPDATE_STATUS, pos + "", status);
            }
        }).start();
    }

    public void getList() {
        // Giving update requests a new ID means results of updates sent before this reload no
        // longer match in OnDBResult.
        REQUEST_UPDATE_STATUS = UserInformation.getUniqueID();
        String sql = SqlString.format("HRApp_Droid_Proc_User_LiveLocation_Status_GetList @UserID='%s'",
                UserInformation.getUserID(getApplicationContext()));
        sqlService.execSql(sql, REQUEST_GET_DATA, "Data", "Data");
    }

    @Override
    public void DBCheck(boolean b) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int id, SQLQueryResult sqlQueryResult, String label, String msg) {
        // Any result, from either request, hides the loading bar and cancels the update dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }
        });
        if (id == REQUEST_UPDATE_STATUS) {
            if (sqlQueryResult.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success, the sent value echoed back in msg is written into the row
                        // named by label; for example, label "4" with msg "0" sets the Status of
                        // row 4 to "0".
                        data.getColumn("Status").update(Integer.parseInt(label), msg);
                        reportListAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure, the inverse of the sent value is written, which restores a
                        // stored "0" or "1"; rebinding then moves the switch, already flipped by
                        // the user, back to match.
                        data.getColumn("Status")
                                .update(Integer.parseInt(label), msg.equalsIgnoreCase("1") ? "0" : "1");
                        reportListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> data, int id, SQLQueryResult sqlQueryResult, String label, String msg) {
        if (id == REQUEST_GET_DATA) {
            if (sqlQueryResult.getErrorCode().get() == 0) {
                this.data = data.get("StatusList");
                // getCommand decides whether to show the list or the error message carried in the
                // result.
                if (this.data.getCommand()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The filter is built with an empty query, which selects all rows,
                            // before the adapter exists, because getItemCount and onBindViewHolder
                            // read searchedIndex.
                            searchFromData("");
                            reportListAdapter = new ReportListAdapter(Activity_LiveLocation_Settings.this.data);
                            recycler.setAdapter(reportListAdapter);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Activity_LiveLocation_Settings.this)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The dialog can't be dismissed any other way, so the
                                            // screen closes once the error is acknowledged.
                                            finish();
                                        }
                                    })
                                    .create();
                            alertDialog.setMessage(Activity_LiveLocation_Settings.this.data.getMsg("Error"));
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                    });
                }
            }
        }
    }

    public void openKeyboard(View view) {
        // Focus is requested first so the soft keyboard has a focused view to serve.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows one tile for each entry of searchedIndex, reading names, photo and status from the
     * result set passed to the constructor.
     */
    public class ReportListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Context context;
        boolean loading = false;
        ColumnWiseResultHashMap columnWiseResultHashMap;

        public ReportListAdapter(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.livelocation_setting_employee_tile, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // List positions map to data rows: with searchedIndex [2, 5], position 1 shows row 5.
            int pos = searchedIndex.get(position);
            ((ItemViewHolder) holder).populateView(pos);
        }

        @Override
        public int getItemCount() {
            return searchedIndex.size();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView empname;
            View view;
            /**
             * Holds the data row index, not the adapter position, so getData and the toggle reach
             * the right row while a filter is active.
             */
            int position;
            ImageView empImg;
            Switch applicable;

            public ItemViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                empname = itemView.findViewById(R.id.empname);
                empImg = itemView.findViewById(R.id.empimg);
                applicable = itemView.findViewById(R.id.applicableswitch);
            }

            public void populateView(int pos) {
                position = pos;
                getData("FirstName");
                getData("LastName");
                setData();
                empImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Activity_LiveLocation_Settings.this, UserInfo_Main_v3.class);
                        // Clicking the photo opens UserInfo_Main_v3 with this row, taken from
                        // copyRowToBlank, as the "data" extra.
                        intent.putExtra("data", columnWiseResultHashMap.copyRowToBlank(pos));
                        startActivity(intent);
                    }
                });
            }

            public void setData() {
                empname.setText(getData("FirstName") + " " + getData("LastName"));
                // The listener is removed before setChecked, because otherwise a recycled holder
                // would report the rebinding as a user toggle and send an update.
                applicable.setOnCheckedChangeListener(null);
                UserInformation.setEmpPhotoToHolder(Activity_LiveLocation_Settings.this
                        , getData("EmpID"), empImg, 100);
                // Only "0" shows as off, and any other status shows as on, which matches the
                // toggle rule in onCheckChange.
                if (getData("Status").equalsIgnoreCase("0")) {
                    applicable.setChecked(false);
                } else {
                    applicable.setChecked(true);
                }
                applicable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // The checked value is ignored, because onCheckChange derives the new
                        // status from the stored one.
                        onCheckChange(position, Activity_LiveLocation_Settings.this.data);
                    }
                });
            }

            public String getData(String label) {

                // Reads the named column at this holder's data row.
                return columnWiseResultHashMap.getColumnValue(label, position);
            }
        }
    }
}
