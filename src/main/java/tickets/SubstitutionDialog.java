/*
 * Sets up the ticket text and fields, then starts loading the candidate list at once. Tapping the
 * substitute field opens EmployeeSelector with that list, and the pick comes back in
 * onActivityResult. Submit checks the choice and the remarks, asks for confirmation and then calls
 * fireSubmit. The list answer arrives in onMultipleDBResult and the submit answer in OnDBResult;
 * the request codes tell the calls apart. The shared fields employees and substituteEmpID carry
 * state between these steps.
 */
package tickets;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * Dialog-styled activity that hands a ticket (row 0 of the "data" extra) over to another
 * employee: the substitute becomes the allocated-to person. The candidates are the employees the
 * user may allocate tickets to. On success it finishes with RESULT_OK and the server's reply as
 * "data".
 */
public class SubstitutionDialog extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    /**
     * Each instance draws its own ids, so an answer or activity result is matched to the call that
     * asked for it.
     */
    int REQUEST_EMPLOYEES = UserInformation.getUniqueID();
    int REQUEST_SUBMIT = UserInformation.getUniqueID();
    int REQUEST_SUBSTITUTE = UserInformation.getUniqueID();

    /**
     * employees stays null until a list has loaded; the tap handler reads null as "load again"
     * rather than opening the selector.
     */
    ColumnWiseResultHashMap ticketDetails, employees;
    /**
     * "-1" means no substitute has been picked yet, and submit refuses while it holds.
     */
    String substituteEmpID = "-1";

    TextView description, currentAllocated;
    HRTextView substituteTxt, remarks;
    ProgressBar progress;
    Button submit;

    SqlAPIServiceV2 sqlService;
    CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature has to run before any content is added, so it comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ticket_substitution_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ticketDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");

        description = findViewById(R.id.description);
        currentAllocated = findViewById(R.id.currentAllocated);
        substituteTxt = findViewById(R.id.allocatedTo);
        remarks = findViewById(R.id.remarksTxt);
        progress = findViewById(R.id.progress);
        submit = findViewById(R.id.okbtn);

        progressDialog = new CustomProgressDialog(this);
        sqlService = new SqlAPIServiceV2(this, this);

        // getData gives "-1" for a missing column, so such a value shows as "-1" in the text.
        description.setText(Html.fromHtml("#" + getData("TicketID") + " " + getData("Description")));
        currentAllocated.setText("Currently allocated to " + getData("AllocatedToEmpName"));
        substituteTxt.setLabel("Substitute");
        remarks.setLabel("Remarks");
        remarks.setAllowBlank(true);

        // A tap opens the employee list instead of the keyboard.
        substituteTxt.valuetxt.setFocusable(false);
        substituteTxt.valuetxt.setOnClickListener(v -> {
            // While the list is still loading, or after a failed load, a tap starts another load
            // instead of opening the selector.
            if (employees == null) {
                loadEmployees();
                return;
            }
            Intent intent = new Intent(SubstitutionDialog.this, EmployeeSelector.class);
            intent.putExtra("data", employees);
            intent.putExtra("Title", "Select substitute");
            intent.putExtra("SingleMode", true);
            startActivityForResult(intent, REQUEST_SUBSTITUTE);
        });

        submit.setOnClickListener(v -> {
            // Checks run in order: a substitute must be picked, then the remarks must pass (blank
            // is allowed), and only the "Yes" of the confirmation sends.
            if (substituteEmpID.equalsIgnoreCase("-1")) {
                substituteTxt.setError();
                return;
            }
            substituteTxt.removeError();
            if (!remarks.checkValid())
                return;
            AlertDialog dialog = new CustomAlertDialog().getBuilder(SubstitutionDialog.this)
                    .setPositiveButton("Yes", (d, which) -> fireSubmit())
                    .setNegativeButton("Cancel", null)
                    .create();
            dialog.setMessage(Html.fromHtml("Are you sure you want to hand over this ticket to <b>" + substituteTxt.getValue() + "</b>?"));
            dialog.show();
        });

        loadEmployees();
    }

    /**
     * Reads row 0 only; the ticket extra holds one ticket.
     */
    public String getData(String columnID) {
        String value = ticketDetails.getColumnValue(columnID, 0);
        return value == null ? "-1" : value;
    }

    /**
     * The candidates are the AllocatedTo list of the add-ticket form, without the employee the
     * ticket is allocated to now.
     */
    public void loadEmployees() {
        // Submit stays disabled while the list loads; onMultipleDBResult enables it again after
        // success or failure.
        progress.setVisibility(View.VISIBLE);
        submit.setEnabled(false);
        String query = SqlString.format("HRApp_Droid_Proc_AddTicket_GetFormData @UserID='%s'",
                UserInformation.getUserID(getApplicationContext()));
        // The answer comes back as several result sets, so it goes to onMultipleDBResult under
        // REQUEST_EMPLOYEES.
        sqlService.execSql(query, REQUEST_EMPLOYEES, "Employees", "SPG");
    }

    public void fireSubmit() {
        progressDialog.setMessage("Substituting ticket...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Disabled so a second tap cannot send twice; OnDBResult enables it again.
        submit.setEnabled(false);
        String sql = SqlString.format("HRApp_Droid_Proc_User_Ticket_Substitute_Submit @TicketID='%s',@UserID='%s',@SubstituteEmpID='%s',@Remarks='%s'",
                getData("TicketID"),
                UserInformation.getUserID(getApplicationContext()),
                substituteEmpID,
                remarks.getValue());
        sqlService.execSql(sql, REQUEST_SUBMIT, "Submit", "Submit");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled selector or an empty pick leaves the previous choice in place.
        if (requestCode == REQUEST_SUBSTITUTE && resultCode == RESULT_OK && data != null) {
            ColumnWiseResultHashMap result = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
            if (result == null || result.getRowCount() == 0) return;
            substituteEmpID = result.getColumnValue("EmpID", 0);
            substituteTxt.setText(result.getColumnValue("FirstName", 0) + " " + result.getColumnValue("LastName", 0));
            substituteTxt.setEmpPhoto(substituteEmpID);
            substituteTxt.removeError();
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> response, int requestCode, SQLQueryResult result, String tag, String msg) {
        // Only the employee list is handled here; the submit answer goes to OnDBResult.
        if (requestCode != REQUEST_EMPLOYEES) return;
        // The set is taken before posting to the UI thread, and a null response is treated the
        // same as a missing set.
        ColumnWiseResultHashMap allocatedTo = response == null ? null : response.get("AllocatedTo");
        runOnUiThread(() -> {
            progress.setVisibility(View.GONE);
            submit.setEnabled(true);
            // On an error or a missing AllocatedTo set, a Retry dialog is shown and employees
            // keeps its old value, which is null after a first failure.
            if (result.getErrorCode().get() != 0 || allocatedTo == null) {
                new CustomAlertDialog().getBuilder(SubstitutionDialog.this)
                        .setPositiveButton("Retry", (d, which) -> loadEmployees())
                        .setNegativeButton("Close", null)
                        .setMessage("Unable to load employees, please check your internet connection")
                        .show();
                return;
            }
            // Rows are copied column by column, skipping the one whose EmpID matches the ticket's
            // AllocatedToEmpID, ignoring case. Example: EmpIDs 5, 7 and 9 with the ticket
            // allocated to 7 leave 5 and 9.
            employees = allocatedTo.getBlankCopy();
            for (int i = 0; i < allocatedTo.getRowCount(); i++) {
                if (!getData("AllocatedToEmpID").equalsIgnoreCase(allocatedTo.getColumnValue("EmpID", i))) {
                    for (ResultColumn column : allocatedTo.getValues())
                        employees.getColumn(column.getColumnID()).addValueToArray(column.getValues().get(i));
                }
            }
        });
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap response, int requestCode, SQLQueryResult result, String tag, String msg) {
        // Only the submit answer is handled here.
        if (requestCode != REQUEST_SUBMIT) return;
        runOnUiThread(() -> {
            progressDialog.dismiss();
            submit.setEnabled(true);
            // On an error or an empty reply, the progress dialog closes and submit is enabled
            // again with no message, so the user can just press it again.
            if (result.getErrorCode().get() != 0 || response == null)
                return;
            AlertDialog dialog = new CustomAlertDialog().getBuilder(SubstitutionDialog.this)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When getCommand is false, OK only closes the message and the user
                            // stays on the screen to try again.
                            if (response.getCommand()) {
                                Intent intent = new Intent();
                                intent.putExtra("data", response);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    })
                    .create();
            // The server's message is shown; the default text depends on whether getCommand
            // reports success.
            dialog.setMessage(Html.fromHtml(response.getMsg(response.getCommand() ? "Ticket substituted" : "Unable to substitute ticket")));
            // The dialog cannot be cancelled, so OK is the only way out, and on success it is the
            // only step that returns the result.
            dialog.setCancelable(false);
            dialog.show();
        });
    }

    @Override
    public void DBCheck(boolean b) {

    }
}
