/*
 * Shows the result of a server-side overtime check-in validation and lets the user pick one
 * approver from a list before returning that approver's ID to the calling activity. onCreate wires
 * the views and starts validateOvertime, which runs a stored procedure on a background thread; the
 * answer arrives in onMultipleDBResult. That callback either fills the list from the "ApprovalIDs"
 * result set or shows a blocking alert and closes. The "Checked" column of approvalEmps is the
 * shared selection state: ListAdapter writes it when a checkbox changes, and onOpenShiftBtnClick
 * reads it to build the result.
 */
package obmelia;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.util.LinkedHashMap;

import location_classes.HrLocation;
import location_classes.LocationServiceV2;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class OvertimeDialogV2 extends AppCompatActivity implements SqlAPIServiceV2.Listener, LocationServiceV2.Listener {
    /**
     * Tags the validation query so onMultipleDBResult can match the result that belongs to it.
     */
    int REQUEST_VALIDATE_OVERTIME = UserInformation.getUniqueID();
    Button openShift;
    TextView msg;
    ColumnWiseResultHashMap validationInfo;
    SqlAPIServiceV2 SqlAPIServiceV2;
    CustomProgressDialog customProgressDialog;
    ListView listView;
    ColumnWiseResultHashMap approvalEmps;
    /**
     * "-1" is the sentinel that onOpenShiftBtnClick treats as "no approver chosen".
     */
    String approvalEmpID = "-1";
    ListAdapter listAdapter;
    AlertDialog alertDialog;
    int CHECKIN_MAP_PIN_LOCATION_REQUEST_CODE = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so these calls come first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overtime_dialog);
        msg = findViewById(R.id.msg);
        openShift = findViewById(R.id.openshift);
        // A transparent window background lets only the inflated layout show, so the activity
        // looks like a dialog over the previous screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        SqlAPIServiceV2 = new SqlAPIServiceV2(this, this);
        customProgressDialog = new CustomProgressDialog(this);
        listView = findViewById(R.id.list);
        openShift.setOnClickListener(view -> onOpenShiftBtnClick());
        // Validation starts right away, so approvalEmps stays null until the server answers.
        validateOvertime();

    }

    public void onOpenShiftBtnClick() {
        // Take the first approver marked as checked
        for (int i = 0; i < approvalEmps.getRowCount(); i++) {
            if (approvalEmps.getColumnValue("Checked", i).equalsIgnoreCase("1")) {
                approvalEmpID = approvalEmps.getColumnValue("EmpID", i);
                break;
            }
        }
        // If no row in "Checked" holds "1", approvalEmpID keeps its earlier value, which starts as
        // "-1".
        if (approvalEmpID.equalsIgnoreCase("-1")) {
            Toast.makeText(getApplicationContext(), "Approver not selected!", Toast.LENGTH_SHORT).show();
        } else {
            Intent returnIntent = new Intent();
            // The caller reads the chosen ID from the "approvalEmpID" extra when it gets
            // RESULT_OK.
            returnIntent.putExtra("approvalEmpID", approvalEmpID);
            setResult(RESULT_OK, returnIntent);
            finish();
        }

    }

    public void validateOvertime() {
        // A fresh non-cancelable progress dialog replaces the one made in onCreate, so the user
        // cannot dismiss it while the query runs.
        customProgressDialog = new CustomProgressDialog(this);
        customProgressDialog.setCancelable(false);
        customProgressDialog.setMessage("Validating Overtime...");
        customProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The current user's ID is put into the procedure call, and execSql is called off
                // the UI thread.
                String pm = SqlString.format("HRApp_Droid_Proc_User_ExtraShift_CheckIn_Validation @UserID='%s'", UserInformation.getUserID(getApplicationContext()));
                SqlAPIServiceV2.execSql(pm, REQUEST_VALIDATE_OVERTIME, "", "");
            }
        }).start();
    }

    @Override
    public void DBCheck(boolean connected) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap resultSet, int requestCode, SQLQueryResult response, String query, String preResponse) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultSets, int requestCode, SQLQueryResult response, String query, String preResponse) {
        // The progress dialog is dismissed on the UI thread for every request code and outcome,
        // before the result is checked.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customProgressDialog.cancel();
            }
        });
        if (requestCode == REQUEST_VALIDATE_OVERTIME) {
            // An error code of 0 means the query succeeded. Any other code finishes the activity
            // without setResult, so the caller gets RESULT_CANCELED.
            if (response.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Result sets are looked up by name. The view updates run inside
                        // runOnUiThread because this callback may not arrive on the main thread.
                        validationInfo = resultSets.get("ValidationInfo");
                        // getCommand decides whether overtime is allowed. If it is, the message
                        // and approver list are shown; if not, a dialog explains why and closes
                        // the screen.
                        if (validationInfo.getCommand()) {
                            msg.setText(validationInfo.getMsg("Message"));
                            approvalEmps = resultSets.get("ApprovalIDs");
                            // A single approver is preselected
                            if (approvalEmps.getRowCount() == 1)
                                approvalEmps.getColumn("Checked").update(0, "1");
                            listAdapter = new ListAdapter();
                            listView.setAdapter(listAdapter);
                        } else {
                            // The alert cannot be cancelled, so pressing OK, which finishes the
                            // activity, is the only way out.
                            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(OvertimeDialogV2.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).create();
                            alertDialog.setCancelable(false);
                            alertDialog.setMessage(validationInfo.getMsg("Not Allowed!"));
                            alertDialog.show();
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
    public void onLocationRecieved(int requestCode, HrLocation response) {
    }

    public boolean checkPermission(int CODE) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, CODE);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Binds each approver row to approvalEmps by position. getItem and getItemId return
     * placeholders, so the list relies only on positions.
     */
    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return approvalEmps.getRowCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row gets
            // its own checkbox and listeners.
            View view = LayoutInflater.from(OvertimeDialogV2.this).inflate(R.layout.overtime_approval_employee_tile, parent, false);
            TextView empname = view.findViewById(R.id.empname);
            ImageView empImg = view.findViewById(R.id.empImg);
            CheckBox checkBox = view.findViewById(R.id.checkbox);
            // The old listener is removed before the checked state is restored. Otherwise
            // setChecked would fire the change handler and rewrite the whole "Checked" column
            // during binding.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked((approvalEmps.getColumnValue("Checked", position).equalsIgnoreCase("1")));
            UserInformation.setEmpPhotoToHolder(OvertimeDialogV2.this, approvalEmps.getColumnValue("EmpID", position), empImg, 200, false);
            empname.setText(approvalEmps.getColumnValue("EmpName", position));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row checks its box. This fires the change listener
                    // only if the box was not already checked.
                    checkBox.setChecked(true);
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only one approver can be checked at a time
                            for (int i = 0; i < approvalEmps.getRowCount(); i++)
                                approvalEmps.getColumn("Checked").update(i, "0");
                            // Unchecking a box writes "0" here too, so no approver is left
                            // selected.
                            approvalEmps.getColumn("Checked").update(position, b ? "1" : "0");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list is refreshed after a 100 ms delay so the other rows
                                    // redraw from the updated column. For example, with rows 0 to
                                    // 2 and row 0 checked, tapping row 2 makes the column 0,0,1,
                                    // and the refresh unchecks row 0's box.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    }, 100);
                                }
                            });
                        }
                    });
                }
            });
            return view;
        }
    }
}
