/*
 * Lets the user edit each employee's salary and mark employees as not applicable, then submits all
 * rows in one call. getList loads the rows on a background thread, and OnDBResult keeps them in
 * data and builds ReportListAdapter around that same object. Each tile's switch and text field
 * write straight back into that shared result map, so no separate copy of the edits exists.
 * onSubmit joins every row into parallel comma-separated ID and salary strings for a submit
 * procedure. A dialog then reports the outcome and closes the screen on success.
 */
package console;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import drabetia.UserInfo_Main_v3;

public class Activity_EmployeeSalary_Screen extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    SqlAPIServiceV2 sqlService;
    ProgressBar progress;
    RecyclerView recycler;
    ImageButton backbtn;
    Button submitbtn;
    CustomProgressDialog progressDialog;

    /**
     * These starting codes are replaced with values from UserInformation.getUniqueID before each
     * request is sent. OnDBResult compares against whatever the fields hold at that moment.
     */
    int REQUEST_SALARY_DATA = 1;
    int REQUEST_SUBMIT_DATA = 2;


    ColumnWiseResultHashMap data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_salary);
        progressDialog = new CustomProgressDialog(this);
        progress = findViewById(R.id.progress);
        recycler = findViewById(R.id.recycler);
        backbtn = findViewById(R.id.backbtn);
        submitbtn = findViewById(R.id.submitbtn);
        backbtn.setOnClickListener((View v) -> {
            onBackPressed();
        });
        submitbtn.setOnClickListener((view) -> {
            onSubmit();
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(linearLayoutManager);
        sqlService = new SqlAPIServiceV2(this, this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                getList();
            }
        }).start();
    }

    public void onSubmit() {
        // Nothing is loaded yet, so there is nothing to send.
        if (data == null) return;
        progressDialog.setMessage("Submitting data...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                REQUEST_SUBMIT_DATA = UserInformation.getUniqueID();

                String empIDs = "";
                String empSALs = "";
                // Builds two lists in the same row order. Example: rows (12, 5000, NotApplicable
                // 0) and (15, 4200, 1) give EmpIDs "12,15" and EmpSalaries "5000,-1". A
                // switched-off row keeps its typed salary in the map but sends -1.
                for (int i = 0; i < data.getRowCount(); i++) {
                    if (empIDs.length() != 0) {
                        empIDs += ",";
                        empSALs += ",";
                    }
                    empIDs += data.getColumnValue("EmpID", i);

                    // Employees marked not applicable are sent with salary -1
                    if (data.getColumnValue("NotApplicable", i).equalsIgnoreCase("0")) {
                        empSALs += data.getColumnValue("Salary", i);
                    } else empSALs += "-1";
                }
                // The code used for the request is the one stored here. A reply with any other
                // code is not treated as a submit result.
                REQUEST_SUBMIT_DATA = UserInformation.getUniqueID();
                String sql = SqlString.format("HRApp_Droid_Proc_User_EmployeeSalary_Submit " +
                                "@UserID='%s'," +
                                "@EmpIDs='%s'," +
                                "@EmpSalaries='%s'",
                        UserInformation.getUserID(getApplicationContext()),
                        empIDs,
                        empSALs
                );
                sqlService.execSql(sql, REQUEST_SUBMIT_DATA, "Data", "Data");
            }
        }).start();
    }

    public void getList() {
        // A fresh code is set before sending, so OnDBResult can tell this load apart from a
        // submit.
        REQUEST_SALARY_DATA = UserInformation.getUniqueID();
        String sql = SqlString.format("HRApp_Droid_Proc_User_EmployeeSalary_GetList " +
                        "@UserID='%s'",
                UserInformation.getUserID(getApplicationContext())
        );
        sqlService.execSql(sql, REQUEST_SALARY_DATA, "Data", "Data");
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap resultMap, int requestCode, SQLQueryResult result, String hmap, String exception) {
        // Every reply hides the initial progress bar and cancels the submit dialog, whichever
        // request it answers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }
        });
        // Replies with an unknown code, and failed replies, only get the cleanup above.
        if (requestCode == REQUEST_SALARY_DATA) {
            if (result.getErrorCode().get() == 0) {
                data = resultMap;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter holds data itself, so edits in the tiles are what onSubmit
                        // later reads.
                        ReportListAdapter listAdapter = new ReportListAdapter(data);
                        recycler.setAdapter(listAdapter);
                    }
                });
            }
        } else if (requestCode == REQUEST_SUBMIT_DATA) {
            if (result.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Activity_EmployeeSalary_Screen.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // OK closes the screen only when the submit result's
                                        // getCommand is true. Otherwise the user stays on the
                                        // screen with their edits.
                                        if (resultMap.getCommand()) {
                                            finish();
                                        }
                                    }
                                }).create();
                        // The shown message comes from resultMap.getMsg, given a success or error
                        // text depending on getCommand, and is rendered as HTML.
                        if (resultMap.getCommand()) {
                            alertDialog.setMessage(Html.fromHtml(resultMap.getMsg("Salaries Updated!")));
                        } else {
                            alertDialog.setMessage(Html.fromHtml(resultMap.getMsg("Error")));
                        }
                        alertDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Focus is requested first so the soft keyboard has a target. It is used when a row's switch
     * is turned on.
     */
    public void openKeyboard(View view) {
        view.requestFocus();
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> hmap, int requestCode, SQLQueryResult result, String values, String exception) {

    }

    @Override
    public void DBCheck(boolean b) {

    }


    /**
     * Binds one tile per row of the result map it was given. Tiles read and update that map by the
     * holder's current position.
     */
    public class ReportListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        boolean loading = false;
        public Context context;
        ColumnWiseResultHashMap resultMap;

        public ReportListAdapter(ColumnWiseResultHashMap resultMap) {
            this.resultMap = resultMap;
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            // All tiles share one layout, so there is a single view type.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.employee_salary_tile, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {
            return resultMap.getRowCount();
        }

        public void setLoading(boolean load) {
            this.loading = load;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView empname;
            EditText salary;
            Switch applicable;

            ImageView empImg;
            int position;
            TextWatcher salaryWatcher;

            public ItemViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;
                empname = itemView.findViewById(R.id.empname);
                salary = itemView.findViewById(R.id.salary);
                empImg = itemView.findViewById(R.id.empimg);
                applicable = itemView.findViewById(R.id.applicableswitch);
            }

            /**
             * The position is stored in the holder before setData. The switch and text listeners
             * read this field, so a recycled holder writes to its newly bound row.
             */
            public void populateView(int position) {
                this.position = position;
                setData();
                empImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Activity_EmployeeSalary_Screen.this, UserInfo_Main_v3.class);
                        // Opens the employee detail screen with a copy of just this row under
                        // "data".
                        intent.putExtra("data", resultMap.copyRowToBlank(position));
                        startActivity(intent);
                    }
                });
            }


            public void setData() {
                empname.setText(getData("EmpName"));
                // The previous watcher is still attached here, so this setText writes the same
                // Salary value back. It writes to the row now in position, which leaves the map
                // unchanged.
                salary.setText(getData("Salary"));
                // Detached so the setChecked calls below don't write to the map or open the
                // keyboard while binding.
                applicable.setOnCheckedChangeListener(null);
                UserInformation.setEmpPhotoToHolder(Activity_EmployeeSalary_Screen.this, getData("EmpID"),empImg,100);
                // "0" in NotApplicable means the employee is applicable. The switch is shown on
                // and the salary field is editable.
                if (getData("NotApplicable").equalsIgnoreCase("0")) {
                    applicable.setChecked(true);
                    salary.setEnabled(true);
                } else {
                    applicable.setChecked(false);
                    salary.setEnabled(false);
                }
                // A user toggle stores "0" or "1" in NotApplicable for this row. Turning the
                // switch on also opens the keyboard on the salary field.
                applicable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            salary.setEnabled(true);
                            resultMap.getColumn("NotApplicable").update(position, "0");
                            openKeyboard(salary);
                        } else {
                            salary.setEnabled(false);
                            resultMap.getColumn("NotApplicable").update(position, "1");
                        }
                    }
                });

                // Removes this holder's earlier watcher so recycled tiles never stack several
                // watchers on one field.
                salary.removeTextChangedListener(salaryWatcher);
                salaryWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Every keystroke stores the whole field text as this row's Salary.
                        // onSubmit sends that text unchanged.
                        resultMap.getColumn("Salary").update(position, charSequence.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                };
                salary.addTextChangedListener(salaryWatcher);
            }

            public String getData(String colname) {
                // Reads from the row at the holder's current position.
                return resultMap.getColumnValue(colname, position);
            }
        }
    }
}
