/*
 * Shows the holidays of one selected year as a searchable list grouped by month, and opens
 * Add_Holiday_Dialog to add or edit holidays when the Rights table allows it. getData settles the
 * year and then sends a stored-procedure call through SqlAPIServiceV2 on a worker thread. The
 * reply arrives in onMultipleDBResult, which stores the Holidays and Rights tables and builds the
 * ListAdapter. The adapter reads those shared tables directly and filters by hiding rows, so the
 * search box only triggers a redraw. The year buttons, pull-to-refresh and a successful return
 * from the dialog all re-run getData.
 */
package jalrarex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class Activity_Holiday_List extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    SwipeRefreshLayout refresh;
    TextView nodata;
    ListView listView;
    SqlAPIServiceV2 sqlService;
    CustomProgressDialog customProgressDialog;
    ColumnWiseResultHashMap rights, holidayList;
    ImageButton backbtn;
    ExtendedFloatingActionButton addbtn;
    ListAdapter listAdapter;
    SearchView searchView;
    /**
     * Each request code comes from UserInformation.getUniqueID, so a reply can be matched to its
     * call in onActivityResult or onMultipleDBResult.
     */
    int REQUEST_DELETE_CATEGORY = UserInformation.getUniqueID(), REQUEST_EDIT_SHIFT= UserInformation.getUniqueID()
            , REQUEST_ORG_DATA= UserInformation.getUniqueID();

    /**
     * "-1" means no year has been chosen yet; getData replaces it with the current year before the
     * first query, and from then on it holds a year number as text.
     */
    String yearID = "-1";
    TextView yearTxt;
    ImageView prevBtn, nextBtn;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holiday_list);

        refresh = findViewById(R.id.refresh);
        listView = findViewById(R.id.listview);
        searchView = findViewById(R.id.searchView);
        addbtn = findViewById(R.id.addbtn);
        yearTxt = findViewById(R.id.yearTxt);
        prevBtn = findViewById(R.id.prev);
        nextBtn = findViewById(R.id.next);

        nodata = findViewById(R.id.nodata);
        nodata.setVisibility(View.GONE);

        // The add button stays hidden until the Rights result has AllowAdd set to 1.
        addbtn.setVisibility(View.GONE);


        addbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adding and editing share REQUEST_EDIT_SHIFT, so either one reloads the list when
                // the dialog returns RESULT_OK.
                startActivityForResult(new Intent(Activity_Holiday_List.this, Add_Holiday_Dialog.class), REQUEST_EDIT_SHIFT);

            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Nothing is rebuilt here: getView re-checks each row against the current query
                // when the adapter redraws.
                if (listAdapter != null) {
                    // Filter the list based on the search query
                    listAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        customProgressDialog = new CustomProgressDialog(this);
        backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener((v) -> {
            onBackPressed();
        });
        sqlService = new SqlAPIServiceV2(this, this);

        // yearID is still "-1" at this point, so the first load uses the current year.
        getData();

        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = yearID;
                UserInformation.vibrate(getApplicationContext(), 50);
                try{
                    // A year of 2024 becomes 2023 and the list reloads for that year; if yearID is
                    // not a number, the exception is swallowed and nothing reloads.
                    int sID = Integer.parseInt(s);
                    yearID = String.valueOf((sID-1));

                    getData();
                }catch(Exception ex){

                }

            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = yearID;
                UserInformation.vibrate(getApplicationContext(), 50);
                try{
                    int sID = Integer.parseInt(s);
                    // This mirrors the previous-year button, so 2024 becomes 2025.
                    yearID = String.valueOf((sID+1));

                    getData();

                }catch(Exception ex){

                }

            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });

    }

    /**
     * The year is resolved and displayed on the UI thread, and the query then runs on a new
     * thread; its reply comes back through onMultipleDBResult tagged with REQUEST_ORG_DATA.
     */
    public void getData() {
        if(yearID.equalsIgnoreCase("-1")){
            //Get current year
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
            yearID = simpleDateFormat.format(new Date());
        }

        yearTxt.setText(yearID);


        refresh.setRefreshing(true);
        new Thread(new Runnable() {
            @Override
            public void run() {


                // This Runnable runs off the UI thread, so the spinner can only be touched through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(true);
                    }
                });

                // The procedure receives the logged-in user ID and the year, and its reply is read
                // as the named tables Holidays and Rights.
                String sql = SqlString.format("HRApp_Droid_Proc_Holiday_GetListV2 @UserID='%s',@Year='%s'",
                        UserInformation.getUserID(getApplicationContext()),
                        yearID);

                sqlService.execSql(sql, REQUEST_ORG_DATA, "DATA", "DATA");
            }
        }).start();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the add/edit dialog's result is handled, and a cancel or any other result code
        // leaves the list unchanged.
        if (requestCode == REQUEST_EDIT_SHIFT) {
                if(resultCode == RESULT_OK){
                    getData();
                }
            }
        }



    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int requestCode, SQLQueryResult sqlQueryResult, String successMsg, String failureMsg) {

        // The spinner is stopped for every reply, whatever its request code or error code.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(false);
            }
        });


        if (requestCode == REQUEST_ORG_DATA) {
            // The tables are read only when the error code is zero.
            if (sqlQueryResult.getErrorCode().get() == 0) {
                holidayList = result.get("Holidays");
                rights = result.get("Rights");

                // getCommand on the Holidays table decides between showing the list and showing
                // its Msg text in a dialog.
                if (holidayList.getCommand()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter = new ListAdapter();
                            listView.setAdapter(listAdapter);

                            // The add button is shown when row 0 of Rights has AllowAdd equal to
                            // "1" in any case; any other value hides it.
                            if (rights.getColumnValue("AllowAdd", 0).equalsIgnoreCase("1")) {
                                addbtn.setVisibility(View.VISIBLE);
                            } else {
                                addbtn.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog cannot be cancelled, and its OK button finishes the
                            // activity, so the user leaves this screen after reading the message.
                            AlertDialog dialog = new CustomAlertDialog().getBuilder(Activity_Holiday_List.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).create();
                            dialog.setCancelable(false);
                            dialog.setMessage(holidayList.getMsg("Msg"));
                            dialog.show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult sqlQueryResult, String successMsg, String failureMsg) {

    }

    @Override
    public void DBCheck(boolean result) {

    }

    /**
     * The adapter reads holidayList and rights directly, so it must be created only after
     * onMultipleDBResult has set both fields.
     */
    public class ListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // getCount also toggles the empty-state text on every refresh; rows hidden by the
            // search still count, so nodata stays hidden while the year has any holidays.
            if(holidayList.getRowCount() == 0){
                nodata.setVisibility(View.VISIBLE);
            }else{
                nodata.setVisibility(View.GONE);
            }
            return holidayList.getRowCount();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null) {
                view = LayoutInflater.from(Activity_Holiday_List.this).inflate(R.layout.holiday_list_tile, viewGroup, false);
            }

            // Description drives the search, compared case-insensitively in both directions: the
            // query "new" matches "New Year", and the query "new year day" matches "New Year" as
            // well.
            String text = holidayList.getColumnValue("Description", i);

            if (searchView.getQuery().length() == 0 || text.toLowerCase().contains(searchView.getQuery().toString().toLowerCase()) || searchView.getQuery().toString().toLowerCase().contains(text.toLowerCase())) {
                if (view.getVisibility() == View.GONE){
                    // A recycled view may have been collapsed by an earlier non-match, so its
                    // height and visibility are restored before reuse.
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    view.setVisibility(View.VISIBLE);
                }

                TextView date = view.findViewById(R.id.date);
                TextView month = view.findViewById(R.id.month);
                TextView desableButton = view.findViewById(R.id.description);
                LinearLayout monthLL = view.findViewById(R.id.monthll);
                TextView monthTxt = view.findViewById(R.id.monthTxt);

                // The month header compares this row's month name with row i-1's; for example,
                // rows dated 30 Jan and 2 Feb put a "February" header on the second. Rows
                // therefore need to arrive in date order for each month to get a single header.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM");
                // Show the month header on the first row and whenever the month changes
                if (i == 0 || !simpleDateFormat.format(UserInformation.getDateFromDateTime(holidayList.getColumnValue("Date", i))).equalsIgnoreCase(simpleDateFormat.format(UserInformation.getDateFromDateTime(holidayList.getColumnValue("Date", i - 1))))) {
                    monthLL.setVisibility(View.VISIBLE);
                    monthTxt.setText(simpleDateFormat.format(UserInformation.getDateFromDateTime(holidayList.getColumnValue("Date", i))));

                }else{
                    monthLL.setVisibility(View.GONE);
                }

                Date d = UserInformation.getDateFromDateTime(holidayList.getColumnValue("Date", i));
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd");
                // "dd" gives the two-digit day, such as 05, and "EEEE" gives the full weekday
                // name, which is shown in the month TextView.
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("EEEE");

                date.setText(simpleDateFormat2.format(d));
                month.setText(simpleDateFormat1.format(d));
                desableButton.setText(holidayList.getColumnValue("Description", i));

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Rights is checked again at click time, so a user without AllowAdd can
                        // see the list but tapping a row does nothing.
                        if (!rights.getColumnValue("AllowAdd", 0).equalsIgnoreCase("1")) {
                            return;
                        }
                        Intent intent = new Intent(Activity_Holiday_List.this, Add_Holiday_Dialog.class);
                        // Passing holidayid makes the dialog work on an existing holiday, whereas
                        // the add button starts it without this extra.
                        intent.putExtra("holidayid", holidayList.getColumnValue("HolidayID", i));
                        startActivityForResult(intent, REQUEST_EDIT_SHIFT);
                    }
                });
            }else{
                if (view.getVisibility() == View.VISIBLE){
                    // A non-matching row is collapsed to a height of 1 and hidden rather than
                    // removed, because the ListView still requests every position up to getCount.
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    view.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }
}
