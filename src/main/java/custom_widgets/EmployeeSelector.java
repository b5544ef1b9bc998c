/*
 * Runs a full-screen picker over employee rows passed in the "data" extra, and returns the same
 * map, with a "Checked" column holding "1" or "0" per row, in the result intent. Typing in the
 * search box rebinds the list, and getView hides rows whose shown name does not contain the text.
 * In multi mode, row checkboxes and a select-all box write into the "Checked" column, and
 * updateCount keeps the "N Selected" label and select-all state in step. In single mode, a row tap
 * marks that row and triggers the OK handler, which cuts the map down to that row. The adapter is
 * attached 200 ms after onCreate, so anything that refreshes the list must tolerate it being null
 * until then.
 */
package custom_widgets;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;

import tickets.AddTicket_MainV3;

public class EmployeeSelector extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    ImageButton backBtn, cancelSearchBtn;
    ListView listView;
    SqlAPIServiceV2 SqlAPIServiceV2;
    ColumnWiseResultHashMap empList;
    CustomProgressDialog customProgressDialog;
    EditText searchView;
    CompoundButton.OnCheckedChangeListener checkBoxCheckListener;
    ListAdapter listAdapter;
    Button okBtn;
    TextView selectedCount, title;
    LinearLayout selectll;
    /**
     * When true, each row is selected by a single tap and the OK button, counter and select-all
     * box are hidden.
     */
    boolean singleMode = false;
    CheckBox selectAll;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.employee_checklist_dialog);
        setFinishOnTouchOutside(false);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The caller must put a ColumnWiseResultHashMap under "data", because it is used without a
        // null check on the next line.
        empList = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        // Adds a "Checked" column only when the caller did not send one, with "0" for every row. A
        // caller-supplied column is kept, so in multi mode rows passed in as "1" start out ticked.
        if (empList.getColumn("Checked") == null) {
            int rowcount = empList.getRowCount();
            empList.addResultColumn("Checked");
            for (int i = 0; i < rowcount; i++) {
                empList.getColumn("Checked").addValueToArray("0");
            }
        }
        singleMode = getIntent().getBooleanExtra("SingleMode", false);
        backBtn = findViewById(R.id.backBtn);
        searchView = findViewById(R.id.searchView);
        cancelSearchBtn = findViewById(R.id.cancelSearchBtn);
        selectll = findViewById(R.id.selectll);
        cancelSearchBtn.setVisibility(View.GONE);
        cancelSearchBtn.setOnClickListener(v -> {
            searchView.setText("");
        });
        backBtn.setOnClickListener(v -> {
            onBackPressed();
        });
        AddTicket_MainV3.openKeyboard(searchView, this);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    cancelSearchBtn.setVisibility(View.VISIBLE);
                } else {
                    cancelSearchBtn.setVisibility(View.GONE);
                }
                // Rebinding every row is what applies the filter, since getView re-tests each name
                // against the current search text.
                notifyChange();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        SqlAPIServiceV2 = new SqlAPIServiceV2(this, this);
        customProgressDialog = new CustomProgressDialog(this);
        listView = findViewById(R.id.list);
        selectAll = findViewById(R.id.selectAll);
        selectedCount = findViewById(R.id.selectedCount);
        title = findViewById(R.id.title);
        okBtn = findViewById(R.id.okbtn);
        if (getIntent().getStringExtra("Title") != null) {
            title.setText(getIntent().getStringExtra("Title"));
        }
        if (singleMode) {
            selectedCount.setVisibility(View.GONE);
            okBtn.setVisibility(View.GONE);
            selectAll.setVisibility(View.GONE);
            int rowcount = empList.getRowCount();
            boolean add;
            if (empList.getColumn("Checked") == null) {
                empList.addResultColumn("Checked");
                add = true;
            } else {
                add = false;
            }
            // Resets every row to "0" so that, when OK runs, the only row marked "1" is the one
            // just tapped.
            for (int i = 0; i < rowcount; i++) {
                if (add) {
                    empList.getColumn("Checked").addValueToArray("0");
                } else {
                    empList.getColumn("Checked").update(i, "0");
                }
            }


        }
        // Select-all writes the new state into every row, including rows currently hidden by the
        // search filter, then redraws the list and recounts.
        checkBoxCheckListener = (buttonView, isChecked) -> {
            for (int i = 0; i < empList.getRowCount(); i++) {
                empList.getColumn("Checked").update(i, isChecked ? "1" : "0");
            }
            listAdapter.notifyDataSetChanged();
            updateCount();
        };
        // Runs before the adapter exists. It only reads empList, so it sets the counter and
        // select-all state from the incoming "Checked" values.
        updateCount();
        // The adapter is created 200 ms later, so listAdapter stays null until then and
        // notifyChange skips the refresh in that window.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listAdapter = new ListAdapter();
                listView.setAdapter(listAdapter);

            }
        }, 200);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                // In single mode the first row marked "1" is picked, and empList is replaced by
                // copyRowToBlank's result for it. That replacement is what goes back under "data".
                // If no row is marked, the full map is returned.
                if (singleMode) {
                    for (int i = 0; i < empList.getRowCount(); i++) {
                        if (empList.getColumnValue("Checked", i).equalsIgnoreCase("1")) {
                            empList = empList.copyRowToBlank(i);
                            break;
                        }
                    }
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtra("data", empList);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

    }

    /**
     * Called for every search keystroke. It does nothing until the delayed adapter has been set.
     */
    public void notifyChange() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void DBCheck(boolean isConnected) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap resultData, int ConfigID, SQLQueryResult dbResultInfo, String status, String CustomData) {

    }

    /**
     * Its only work is to close the progress dialog, and it posts this to the UI thread because
     * the callback may arrive on another thread.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int numberOfResults, SQLQueryResult dbResultInfo, String status, String CustomData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customProgressDialog.cancel();
            }
        });
    }


    /**
     * Rows map by position straight onto empList rows. getItem and getItemId are not used for
     * lookups, so they return fixed values.
     */
    public class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return empList.getRowCount();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = LayoutInflater.from(EmployeeSelector.this).inflate(R.layout.overtime_approval_employee_tile, parent, false);
            }
            TextView empname = v.findViewById(R.id.empname);
            ImageView empImg = v.findViewById(R.id.empImg);
            CheckBox checkbox = v.findViewById(R.id.checkbox);
            // Recycled views still carry the listener bound to their old position. Detaching it
            // first stops the setChecked below from writing that old row's "Checked" value.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(empList.getColumnValue("Checked", position).equalsIgnoreCase("1"));
            if (checkbox.isChecked()) {
                v.setBackgroundColor(getResources().getColor(R.color.colorPrimaryLight));
            } else {
                v.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            UserInformation.setEmpPhotoToHolder(EmployeeSelector.this, empList.getColumnValue("EmpID", position), empImg, 200, false);
            // Fall back to first and last name when there is no EmpName column
            if (empList.getColumn("EmpName") != null) {
                empname.setText(empList.getColumnValue("EmpName", position));
            } else {
                empname.setText(empList.getColumnValue("FirstName", position) + " " + empList.getColumnValue("LastName", position));
            }
            // The match is a case-insensitive substring test, so an empty search keeps every row.
            // For example, typing "AB" keeps a row shown as "xaby". A row that does not match is
            // hidden by setting its height to 1 and its visibility to GONE. The visibility check
            // avoids resetting layout params on views already in the right state.
            if (empname.getText().toString().toLowerCase().contains(searchView.getText().toString().toLowerCase())) {
                if (v.getVisibility() == View.GONE) {
                    v.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (v.getVisibility() == View.VISIBLE) {
                    v.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 1));
                    v.setVisibility(View.GONE);
                }
            }
            // In multi mode a tap anywhere on the row toggles the checkbox, which fires the
            // listener set below. In single mode this click listener is replaced further down.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkbox.toggle();
                }
            });
            if (singleMode) {
                checkbox.setVisibility(View.GONE);
            }
            // A copy is taken because v is reassigned above and cannot be captured by the
            // anonymous listener.
            View finalV = v;
            if (!singleMode) {
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // position is the one this view was bound for. The listener is rebuilt on
                        // each getView, so a recycled view always updates its current row.
                        empList.getColumn("Checked").update(position, isChecked ? "1" : "0");
                        if (isChecked) {
                            finalV.setBackgroundColor(getResources().getColor(R.color.colorPrimaryLight));
                        } else {
                            finalV.setBackgroundColor(getResources().getColor(R.color.transparent));

                        }
                        updateCount();
                    }
                });
            } else {
                // Marks the tapped row "1", then invokes the hidden OK button's click listener
                // directly, so the selection returns at once.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        empList.getColumn("Checked").update(position, "1");
                        okBtn.callOnClick();
                    }
                });
            }

            return v;
        }
    }

    /**
     * Counts rows marked "1" on a worker thread, then posts the label and select-all update to the
     * UI thread. The select-all listener is detached while its state is set, so that syncing it
     * does not tick or clear every row. For example, with 3 of 3 rows checked the box is ticked;
     * unchecking one gives "2 Selected" and clears only the box, not the other two rows. With zero
     * rows, 0 equals 0, so the box shows ticked.
     */
    public void updateCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (int i = 0; i < empList.getRowCount(); i++) {
                    if (empList.getColumnValue("Checked", i).equalsIgnoreCase("1")) {
                        count++;
                    }
                }
                int finalCount = count;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectedCount.setText(finalCount + " Selected");
                        selectAll.setOnCheckedChangeListener(null);
                        selectAll.setChecked(finalCount == empList.getRowCount());
                        selectAll.setOnCheckedChangeListener(checkBoxCheckListener);
                    }
                });
            }
        }).start();
    }
}
