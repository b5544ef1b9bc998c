package edit_shift;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import helper_classes.TimezoneHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * Adds a shift for an employee on a day, or edits one, from the shift management list. Extras:
 * "EmpDetails" (the employee's row: EmpID, FirstName, LastName), "ShiftDayID" (yyMMdd) and, when
 * editing, "ShiftID". An existing shift is read from the same day list EditShift_Shifts_List shows.
 * The manager sets check-in and checkout (in the shift's timezone), the check-in type and whether
 * it is overtime; saving finishes with RESULT_OK once the server accepts it.
 */
public class AddEmpShiftScreen extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    int REQUEST_SHIFT_DETAILS = UserInformation.getUniqueID();
    int REQUEST_SUBMIT_SHIFT = UserInformation.getUniqueID();

    SqlAPIServiceV2 sqlService;
    CustomProgressDialog progressDialog;
    ColumnWiseResultHashMap empDetails;
    String shiftID = "-1";
    String shiftDayID;
    /**
     * The structured timezone ("Asia/Kolkata (UTC +05:30)") the times are shown and picked in.
     */
    String timezone;
    TimeZone timeZone;
    Calendar openTime, checkoutTime;

    ImageButton backbtn;
    TextView title, empname, timezoneTxt, opendate, opentime, checkoutdate, checkouttime;
    ImageView empimg;
    RadioGroup checkintype;
    CheckBox overtime;
    Button savebtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_emp_shift_screen);

        backbtn = findViewById(R.id.backbtn);
        title = findViewById(R.id.title);
        empname = findViewById(R.id.empname);
        empimg = findViewById(R.id.empimg);
        timezoneTxt = findViewById(R.id.timezoneTxt);
        opendate = findViewById(R.id.opendate);
        opentime = findViewById(R.id.opentime);
        checkoutdate = findViewById(R.id.checkoutdate);
        checkouttime = findViewById(R.id.checkouttime);
        checkintype = findViewById(R.id.checkintype);
        overtime = findViewById(R.id.overtime);
        savebtn = findViewById(R.id.savebtn);

        sqlService = new SqlAPIServiceV2(this, this);
        progressDialog = new CustomProgressDialog(this);

        empDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("EmpDetails");
        shiftDayID = getIntent().getStringExtra("ShiftDayID");
        if (getIntent().getStringExtra("ShiftID") != null) {
            shiftID = getIntent().getStringExtra("ShiftID");
        }
        if (empDetails == null) {
            finish();
            return;
        }
        if (shiftDayID == null) {
            shiftDayID = UserInformation.getDateIDFromDate(new Date());
        }

        backbtn.setOnClickListener(v -> onBackPressed());
        title.setText(shiftID.equalsIgnoreCase("-1") ? "Add Shift" : "Edit Shift");
        empname.setText(getEmpData("FirstName") + " " + getEmpData("LastName"));
        UserInformation.setEmpPhotoToHolder(this, getEmpData("EmpID"), empimg, 100);

        setTimezone(UserInformation.getStructuredTimezone(getApplicationContext()));
        setDefaultTimes();
        checkintype.check(R.id.typeoffice);
        showTimes();

        opendate.setOnClickListener(v -> pickDate(openTime));
        opentime.setOnClickListener(v -> pickTime(openTime));
        checkoutdate.setOnClickListener(v -> pickDate(checkoutTime));
        checkouttime.setOnClickListener(v -> pickTime(checkoutTime));
        savebtn.setOnClickListener(v -> submit());

        if (!shiftID.equalsIgnoreCase("-1")) {
            getShiftDetails();
        }
    }

    String getEmpData(String column) {
        String value = empDetails.getColumnValue(column, 0);
        return value == null || value.equalsIgnoreCase("-1") ? "" : value;
    }

    void setTimezone(String structuredTimezone) {
        timezone = structuredTimezone;
        timeZone = TimezoneHelper.getTimezoneFromTimezoneString(structuredTimezone);
        timezoneTxt.setText(structuredTimezone);
    }

    /**
     * 09:00 to 18:00 on the shift day, in the shift's timezone.
     */
    void setDefaultTimes() {
        openTime = Calendar.getInstance(timeZone);
        try {
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
            dayFormat.setTimeZone(timeZone);
            openTime.setTime(dayFormat.parse(shiftDayID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        openTime.set(Calendar.HOUR_OF_DAY, 9);
        openTime.set(Calendar.MINUTE, 0);
        openTime.set(Calendar.SECOND, 0);
        openTime.set(Calendar.MILLISECOND, 0);
        checkoutTime = (Calendar) openTime.clone();
        checkoutTime.set(Calendar.HOUR_OF_DAY, 18);
    }

    void showTimes() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
        opendate.setText(dateFormat.format(openTime.getTime()));
        opentime.setText(timeFormat.format(openTime.getTime()).toUpperCase());
        checkoutdate.setText(dateFormat.format(checkoutTime.getTime()));
        checkouttime.setText(timeFormat.format(checkoutTime.getTime()).toUpperCase());
    }

    void pickDate(final Calendar calendar) {
        new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            showTimes();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    void pickTime(final Calendar calendar) {
        new TimePickerDialog(this, (view, hourOfDay, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            showTimes();
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
    }

    /**
     * Reads the day's shifts of the employee and takes the row of this ShiftID.
     */
    void getShiftDetails() {
        progressDialog.setMessage("Loading shift...");
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query = SqlString.format("HRApp_Droid_Proc_User_ShiftManagement_EmpShifts_GetList @UserID='%s',@EmpID='%s',@ShiftDayID = '%s'",
                        UserInformation.getUserID(getApplicationContext()), empDetails.getColumnValue("EmpID", 0), shiftDayID);
                sqlService.execSql(query, REQUEST_SHIFT_DETAILS, "", "");
            }
        }).start();
    }

    void showShift(ColumnWiseResultHashMap shifts, int row) {
        String shiftTimezone = shifts.getColumnValue("Timezone", row);
        if (shiftTimezone != null && !shiftTimezone.equalsIgnoreCase("-1")) {
            setTimezone(shiftTimezone);
        }
        openTime = Calendar.getInstance(timeZone);
        openTime.setTime(UserInformation.getDateFromDateTime(shifts.getColumnValue("OpenTime", row)));
        checkoutTime = Calendar.getInstance(timeZone);
        String checkout = shifts.getColumnValue("CheckoutTime", row);
        // A shift still checked in has no checkout; the default end of day is offered.
        if (checkout == null || checkout.equalsIgnoreCase("-1") || "1".equalsIgnoreCase(shifts.getColumnValue("ShiftStatus", row))) {
            checkoutTime.setTime(openTime.getTime());
            checkoutTime.add(Calendar.HOUR_OF_DAY, 9);
        } else {
            checkoutTime.setTime(UserInformation.getDateFromDateTime(checkout));
        }
        String type = shifts.getColumnValue("CheckinType", row);
        if ("1".equals(type)) {
            checkintype.check(R.id.typefield);
        } else if ("2".equals(type)) {
            checkintype.check(R.id.typewfh);
        } else {
            checkintype.check(R.id.typeoffice);
        }
        overtime.setChecked("1".equals(shifts.getColumnValue("ShiftDayType", row)));
        showTimes();
    }

    String getCheckinType() {
        int checked = checkintype.getCheckedRadioButtonId();
        if (checked == R.id.typefield) return "1";
        if (checked == R.id.typewfh) return "2";
        return "0";
    }

    /**
     * Sends the shift with ShiftID "-1" for a new one. Times go to the server as IST date-times,
     * like every other time the app sends.
     */
    void submit() {
        if (!checkoutTime.after(openTime)) {
            Toast.makeText(getApplicationContext(), "Checkout must be after check in", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.setMessage("Saving shift...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        final String query = SqlString.format("HRApp_Droid_Proc_AddEmpShift_Submit @UserID='%s',@EmpID='%s',@ShiftID='%s',@ShiftDayID='%s',@OpenTime='%s',@CheckoutTime='%s',@CheckinType='%s',@ShiftDayType='%s',@Timezone='%s'",
                UserInformation.getUserID(getApplicationContext()),
                empDetails.getColumnValue("EmpID", 0),
                shiftID,
                shiftDayID,
                UserInformation.getISTDateTimeFromDate(openTime.getTime()),
                UserInformation.getISTDateTimeFromDate(checkoutTime.getTime()),
                getCheckinType(),
                overtime.isChecked() ? "1" : "0",
                timezone);
        new Thread(new Runnable() {
            @Override
            public void run() {
                sqlService.execSql(query, REQUEST_SUBMIT_SHIFT, "", "");
            }
        }).start();
    }

    @Override
    protected void onResume() {
        sqlService.onResume(this);
        super.onResume();
    }

    @Override
    public void OnDBResult(final ColumnWiseResultHashMap result, int requestcode, final SQLQueryResult sqlQueryResult, String labelName, String type) {
        if (requestcode == REQUEST_SHIFT_DETAILS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    if (sqlQueryResult.getErrorCode().get() != 0 || result == null || result.getColumn("ShiftID") == null) {
                        return;
                    }
                    for (int i = 0; i < result.getRowCount(); i++) {
                        if (shiftID.equalsIgnoreCase(result.getColumnValue("ShiftID", i))) {
                            showShift(result, i);
                            return;
                        }
                    }
                }
            });
        } else if (requestcode == REQUEST_SUBMIT_SHIFT) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    if (sqlQueryResult.getErrorCode().get() != 0 || result == null) {
                        return;
                    }
                    AlertDialog alertDialog = new CustomAlertDialog().getBuilder(AddEmpShiftScreen.this)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (result.getCommand()) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            }).create();
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(Html.fromHtml(result.getMsg(result.getCommand() ? "Shift saved" : "Shift not saved")));
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type) {

    }

    @Override
    public void DBCheck(boolean isAvailable) {

    }
}
