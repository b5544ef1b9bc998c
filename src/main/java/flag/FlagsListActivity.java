/*
 * Shows one employee's flags for a chosen month and flag type in a searchable list, and lets the
 * user remove a flag, acknowledge it, or open the meeting, ticket or activity it was raised on.
 * onCreate works out whose flags to show, builds the default filters and calls getData, which
 * sends a stored-procedure call through SqlAPIServiceV2. Every database answer comes back through
 * OnDBResult, where the request code picks between filling the list and handling a remove or
 * acknowledge result. The shared `flags` map holds the last full server result, while the adapter
 * may hold a search-filtered copy of it; positions from the list always index the adapter's copy.
 * A remove or acknowledge that the server accepts makes OnDBResult call getData again to reload
 * the list.
 */
package flag;

import obvero.ActivityViewMain;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.HRTextView;

import filters.FilterActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import meetings.MeetingView_Main;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketView_Main;

import drabetia.UserInfo_Main_v3;

/**
 * Registers itself as the SqlAPIServiceV2 listener, so each query it sends ends up in OnDBResult
 * or onMultipleDBResult with the request code it was sent with.
 */
public class FlagsListActivity extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    /**
     * Request codes come from UserInformation.getUniqueID and are compared in OnDBResult and
     * onActivityResult to tell which call a result belongs to. Field initialisers run in
     * declaration order when the object is built, before onCreate, so the codes declared further
     * down are also set before any use.
     */
    int REQUEST_FLAGS = UserInformation.getUniqueID();
    int REQUEST_DELET_FLAG = UserInformation.getUniqueID();
    RecyclerView recycler;
    LinearLayoutManager linearLayoutManager;
    FlagsListAdapter flagsListAdapter;
    ImageButton bakbtn;
    SwipeRefreshLayout refreshLayout;
    TextView nodata;
    TextView title;
    ImageBadgeView filterbtn;
    TextView fromDate;
    /**
     * Whose flags are listed. Column EmpID (row 0) goes into the list query, and FirstName (row 0)
     * is used only for the title.
     */
    ColumnWiseResultHashMap userDetails;
    SqlAPIServiceV2 sqlService;
    /**
     * Last full result of the list query. Search always filters from this map, never from the
     * adapter's possibly filtered copy.
     */
    ColumnWiseResultHashMap flags;
    /**
     * Filter state: column Month holds epoch milliseconds as a string in row 0. Column Type holds
     * the chosen option in row 0 and the comma-separated choices in row 1.
     */
    ColumnWiseResultHashMap filters_2;
    CustomProgressDialog progressDialog;
    SearchView searchView;
    /**
     * Debounce timer for search. Each call to onSearchCallled cancels it and makes a new one,
     * because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer timer = new Timer();
    /**
     * Quiet time before a search runs. If "a" then "b" are typed 200 ms apart, the "a" task is
     * cancelled and only the "b" filter runs, 400 ms after the second key.
     */
    private final long DELAY = 400; // milliseconds
    /**
     * Columns that search compares the query against. A row matches if any one of them matches.
     */
    String[] checkParameters = new String[]{
            "RaisedByEmpName",
            "Remarks",
            "Keyword"
    };
    ImageView next, prev;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flag_list);
        // The employee comes from the "data" extra first. If it is absent or has EmpID "-1", the
        // "ID"/"Name" extras are tried, then the "empid" query parameter of the intent's URI.
        userDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        recycler = findViewById(R.id.recycler);
        bakbtn = findViewById(R.id.backbtn);
        title = findViewById(R.id.title);
        nodata = findViewById(R.id.nodata);
        refreshLayout = findViewById(R.id.refresh);
        nodata.setVisibility(View.GONE);
        nodata.setText("No Flags!");

        filterbtn = findViewById(R.id.filterbtn);
        fromDate = findViewById(R.id.fromdate);
        searchView = findViewById(R.id.searchView);
        sqlService = new SqlAPIServiceV2(this, this);
        progressDialog = new CustomProgressDialog(this);

        next = findViewById(R.id.next);
        prev = findViewById(R.id.prev);

        // getColumnValue is evaluated only when userDetails is non-null, because ||
        // short-circuits.
        if (userDetails == null || userDetails.getColumnValue("EmpID", 0).equalsIgnoreCase("-1")) {
            if (getIntent().getStringExtra("ID") != null) {
                userDetails = new ColumnWiseResultHashMap();
                userDetails.addResultColumn(
                        new ResultColumn()
                                .setColumnID("EmpID")
                                .addValueToArray(getIntent().getStringExtra("ID"))
                );

                userDetails.addResultColumn(
                        new ResultColumn()
                                .setColumnID("FirstName")
                                .addValueToArray(getIntent().getStringExtra("Name"))
                );
            } else {
                // Link-style launch: only EmpID is filled here, with no FirstName column.
                Uri data = getIntent().getData();
                if (data != null) {
                    userDetails = new ColumnWiseResultHashMap();
                    userDetails.addResultColumn(
                            new ResultColumn()
                                    .setColumnID("EmpID")
                                    .addValueToArray(data.getQueryParameter("empid"))

                    );
                } else {
                    // With no employee source at all the screen closes at once. The return stops
                    // the rest of onCreate from touching the null userDetails.
                    Toast.makeText(getApplicationContext(), "No Ticket ID", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
        }

        // Title choice: the signed-in user's own ID gives "Your Flags". A FirstName of "-1" gives
        // the plain "Flags". Otherwise the name is used, e.g. "Asha" gives "Asha's Flags".
        if (userDetails.getColumnValue("EmpID", 0).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {
            title.setText("Your Flags");
        } else if (userDetails.getColumnValue("FirstName", 0).equalsIgnoreCase("-1")) {
            title.setText("Flags");
        } else {
            title.setText(userDetails.getColumnValue("FirstName", 0) + "'s Flags");
        }

        bakbtn.setOnClickListener((v) -> {
            onBackPressed();
        });

        linearLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(linearLayoutManager);
        // Must run before getData below, which parses filters_2's Month. It must also run after
        // filterbtn is found, since the badge count is drawn on it.
        initFilters();

        filterbtn.setOnClickListener((v) -> onFilterClick());

        // First load. The adapter is only created when this result arrives in OnDBResult.
        getData(true);

        refreshLayout.setOnRefreshListener(() -> {
            getData(true);
        });

        // Both submit and every text change go through the debounced search. Returning false
        // leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onSearchCallled(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchCallled(newText);
                return false;
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The Month value is epoch milliseconds as a string. Calendar steps it by one
                // whole month and keeps the time of day; a day that does not exist in the target
                // month is clamped to that month's last day.
                calendar.setTime(new Date(Long.parseLong(filters_2.getColumnValue("Month", 0))));
                calendar.add(Calendar.MONTH, +1);
                // Writes the shifted month back into the filter, so the filter screen and later
                // reloads see the new month. The badge is then redrawn and the list reloaded.
                filters_2.getColumn("Month").update(0, calendar.getTime().getTime() + "");
                FilterActivity.setBadgeCount(FlagsListActivity.this, filterbtn, filters_2);
                getData(true);
                UserInformation.vibrate(getApplicationContext(), 50);
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(Long.parseLong(filters_2.getColumnValue("Month", 0))));
                calendar.add(Calendar.MONTH, -1);
                filters_2.getColumn("Month").update(0, calendar.getTime().getTime() + "");
                FilterActivity.setBadgeCount(FlagsListActivity.this, filterbtn, filters_2);
                getData(true);
                UserInformation.vibrate(getApplicationContext(), 50);
            }
        });

        // Closing the search puts the full unfiltered result back into the adapter.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (flagsListAdapter != null)
                    flagsListAdapter.notifyDataSetChanged(flags);

                return false;
            }
        });
    }

    /**
     * Debounced filter: after DELAY ms of no new text, a worker thread copies the matching rows of
     * `flags` into a new map and hands it to the adapter on the UI thread. Nothing happens before
     * the first list result has arrived.
     */
    public void onSearchCallled(String text) {
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (flags == null)
                            return;
                        // getBlankCopy is used here as a map with the same columns and no rows,
                        // which is then filled row by row. For example, with 3 rows where rows 0
                        // and 2 match, temp ends with 2 rows in that order.
                        ColumnWiseResultHashMap temp = flags.getBlankCopy();
                        for (int i = 0; i < flags.getRowCount(); i++) {
                            if (searchData(text, flags, i)) {
                                for (ResultColumn column : flags.getValues()) {
                                    temp.getColumn(column.getColumnID()).addValueToArray(column.getValues().get(i));
                                }
                            }

                        }
                        // The adapter may only be changed on the main thread, so the filtered map
                        // is posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (flagsListAdapter != null)
                                    flagsListAdapter.notifyDataSetChanged(temp);
                            }
                        });
                    }
                }).start();
            }
        }, DELAY);
    }

    /**
     * An empty query or "-1" matches every row, so clearing the box shows the whole list.
     * Otherwise the row matches as soon as UserInformation.checkContains accepts any one of the
     * checkParameters columns.
     */
    public boolean searchData(String text, ColumnWiseResultHashMap result, int position) {
        if (text.equalsIgnoreCase("-1") || text.equalsIgnoreCase(""))
            return true;
        for (int i = 0; i < checkParameters.length; i++) {
            if (UserInformation.checkContains(result.getColumnValue(checkParameters[i], position), text))
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened by a notification and is the only activity in its task, Back
        // opens the user-info screen for the same employee instead of leaving the app. In every
        // other case normal Back handling runs.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("FromNotification") && isTaskRoot()) {
            Intent intent = new Intent(this, UserInfo_Main_v3.class);
            intent.putExtra("data", userDetails);
            intent.setAction("FromNotification");
            startActivity(intent);
            finish();
        } else
            super.onBackPressed();
    }

    /**
     * Loads the list for the current filters. The flag only controls whether the pull-to-refresh
     * spinner is shown; OnDBResult always turns it off. The query itself runs on a new thread.
     */
    public void getData(boolean useSvcAccount) {
        if (useSvcAccount)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });

        // The header shows the filter month as a full month name and year, using the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
        fromDate.setText(sdf.format(new Date(Long.parseLong(filters_2.getColumnValue("Month", 0)))));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The month is sent as a four-digit yyMM string: two-digit year, then zero-padded
                // month.
                long millis = Long.parseLong(filters_2.getColumnValue("Month", 0));
                Date date = new Date(millis);
                SimpleDateFormat yymmformat = new SimpleDateFormat("yyMM", Locale.getDefault());
                String type = filters_2.getColumnValue("Type", 0);
                // Maps the Type filter to the procedure's FlagType code: Critical gives 1, Warning
                // 2, Appreciation 3. "All" or any other value leaves 0. For "Warning", only the
                // second line changes the value.
                String stage = "0";
                stage = (type.equalsIgnoreCase("Critical")) ? "1" : stage;
                stage = (type.equalsIgnoreCase("Warning")) ? "2" : stage;
                stage = (type.equalsIgnoreCase("Appreciation")) ? "3" : stage;

                // Parameters are the listed employee, the signed-in user, the type code and the
                // month. The result returns with REQUEST_FLAGS.
                String sql = SqlString.format("HRApp_Droid_Proc_User_Flag_GetList @EmpID='%s',@UserID='%s',@FlagType='%s',@MonthID='%s'",
                        userDetails.getColumnValue("EmpID", 0),
                        UserInformation.getUserID(getApplicationContext()),
                        stage,
                        yymmformat.format(date));
                sqlService.execSql(sql, REQUEST_FLAGS, "", "SPG");
            }
        }).start();

    }

    /**
     * Shows rows from the map it holds, which may be the full `flags` or a search-filtered copy.
     * It can add one trailing loading row, and it keeps the detail and acknowledge dialogs so
     * OnDBResult can close them.
     */
    public class FlagsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public Context context;
        public Dialog dialog;
        public Dialog ackDialog;
        /**
         * Rows currently shown. Every position passed back to the activity indexes this map.
         */
        ColumnWiseResultHashMap columnWiseResultHashMap;
        /**
         * When true, one extra loading row follows the data rows. Callers must call
         * notifyDataSetChanged for the change to show.
         */
        boolean loading = false;

        public FlagsListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        /**
         * Swaps in a new row map and redraws the whole list. Both search and reload use this, so
         * positions always refer to the map last passed here.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.flag_tile, viewGroup, false);
                return new ItemViewHolder(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.working_history_loading_tile, viewGroup, false);
                return new LoadingViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
                itemViewHolder.populateView(i);
            } else {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
                loadingViewHolder.populateView(i);
            }
        }

        @Override
        public int getItemCount() {
            // With 5 rows and loading on, there are 6 items, and position 5 is the loading tile.
            return loading ? columnWiseResultHashMap.getRowCount() + 1 : columnWiseResultHashMap.getRowCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position just past the last data row gets type 1, the loading tile. This
            // matches getItemCount, which adds that single position only while loading.
            return (position == columnWiseResultHashMap.getRowCount()) ? 1 : 0;
        }

        public void setLoading(boolean status) {
            loading = status;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            TextView remarks;
            TextView raised;
            ImageView img;
            ImageView activityType;
            View view;
            TextView statusTxt;
            ImageView flagType;
            int position;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                this.view = itemView;
                remarks = itemView.findViewById(R.id.username);
                raised = itemView.findViewById(R.id.raised);
                img = itemView.findViewById(R.id.img);
                activityType = itemView.findViewById(R.id.activityType);
                statusTxt = itemView.findViewById(R.id.statusTxt);
                flagType = itemView.findViewById(R.id.flagType);

            }

            /**
             * Holders are reused, so the position and both listeners are reset on every bind. A
             * tap opens the detail dialog and a long press asks to remove the flag.
             */
            public void populateView(int position) {
                this.position = position;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInfoDialog();
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ((FlagsListActivity) context).onItemHold(position);
                        return false;
                    }
                });
                setData();
            }

            /**
             * Builds a fresh untitled dialog with a transparent window background each time. It
             * fills the dialog from this row and stores it in the adapter's dialog field, so
             * OnDBResult can close it after an acknowledgement.
             */
            public void showInfoDialog(){
                dialog = new Dialog(FlagsListActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                View inflate = LayoutInflater.from(FlagsListActivity.this).inflate(R.layout.flag_info_dialog, null);
                dialog.setContentView(inflate);

                CardView card = dialog.findViewById(R.id.card);
                TextView removedTxt = dialog.findViewById(R.id.removedTxt);
                TextView msgTxt = dialog.findViewById(R.id.msg);
                ImageView flagTypeIcon = dialog.findViewById(R.id.flagTypeIcon);
                TextView flagTypeTxt = dialog.findViewById(R.id.flagTypeTxt);
                TextView reasonTxt = dialog.findViewById(R.id.reasonTxt);
                TextView ackTxt = dialog.findViewById(R.id.ackTxt);
                LinearLayout ackView = dialog.findViewById(R.id.ackView);
                LinearLayout ackActionView = dialog.findViewById(R.id.ackActionView);
                TextView ackActionTxt = dialog.findViewById(R.id.ackActionTxt);
                ImageView raisedByEmpImg = dialog.findViewById(R.id.raisedByEmpImg);
                Button button = dialog.findViewById(R.id.viewActivity);

                String stage = getData("FlagType");
                // FlagType 1 is critical and 2 is warning; any other value, including 3, is shown
                // as appreciation. The same three-way split picks the icon tint and label below.
                String type = stage.equalsIgnoreCase("1") ? "critical" : stage.equalsIgnoreCase("2") ? "warning" : "appreciation";
                String activityName;
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a, dd MMMM''yy");
                UserInformation.setEmpPhotoToHolder(context, getData("RaisedByEmpID"), raisedByEmpImg, 100);
                String activityType1 = getData("ActivityType");
                // ActivityType 2 is a meeting, 1 a ticket and 0 an activity. Any other value
                // counts as a profile flag and hides the "View" button.
                if (activityType1.equalsIgnoreCase("2")) {
                    activityName = "Meeting";
                } else if (activityType1.equalsIgnoreCase("1")) {
                    activityName = "Ticket";
                } else if (activityType1.equalsIgnoreCase("0")) {
                    activityName = "Activity";
                } else {
                    activityType.setVisibility(View.GONE);
                    button.setVisibility(View.GONE);
                    activityName = "Profile";
                }
                button.setText("View " + activityName);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((FlagsListActivity) context).onItemClick(position);
                    }
                });
                // The text is built as an HTML string, and the italic tag opened here is closed
                // only at the end of the method. Lines added below for acknowledgement or removal
                // therefore land inside it.
                msgTxt.setText(getData("RaisedByEmpName") + " raised " + type + " flag for " + getData("AllocatedToEmpName") + " on " + activityName + "<br><br><I>Raised On " + sdf.format(UserInformation.getDateFromDateTime(getData("OpenTime"))));
                flagTypeIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(stage.equalsIgnoreCase("1") ? R.color.RedFlag : stage.equalsIgnoreCase("2") ? R.color.WarningFlag : R.color.GreenFlag)));
                flagTypeTxt.setText(stage.equalsIgnoreCase("1") ? "Critical Flag" : stage.equalsIgnoreCase("2") ? "Warning Flag" : "Appreciation Flag");
                flagTypeTxt.setTextColor(stage.equalsIgnoreCase("1") ? getResources().getColor(R.color.RedFlag) : stage.equalsIgnoreCase("2") ? getResources().getColor(R.color.WarningFlag) : getResources().getColor(R.color.GreenFlag));
                reasonTxt.setText(getData("OpenRemarks"));
                // The acknowledgement block is shown only when the row has AckRemarks.
                if (getData("AckRemarks") != null) {
                    ackView.setVisibility(View.VISIBLE);
                    ackTxt.setText(getData("AckRemarks"));
                } else {
                    ackView.setVisibility(View.GONE);
                }

                // Stage 1 is a flag still waiting for acknowledgement. The acknowledge action is
                // offered only to the employee the flag is allocated to; others see the section
                // without its action text or click handler.
                if (getData("Stage").equalsIgnoreCase("1")) {
                    ackActionView.setVisibility(View.VISIBLE);

                    // Tapping opens a second dialog for remarks. Submit sends only if the remarks
                    // field passes checkValid, and the dialog stays open until OnDBResult closes
                    // it after a successful save.
                    if (UserInformation.getUserID(getApplicationContext()).equalsIgnoreCase(getData("AllocatedToEmpID"))) {
                        ackActionTxt.setVisibility(View.VISIBLE);
                        ackActionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ackDialog = new Dialog(FlagsListActivity.this);
                                ackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                ackDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                View inflate = LayoutInflater.from(FlagsListActivity.this).inflate(R.layout.flag_ack_dialog, null);
                                ackDialog.setContentView(inflate);
                                HRTextView remarks = ackDialog.findViewById(R.id.remarksTxt);
                                Button submit = ackDialog.findViewById(R.id.submit);
                                submit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (remarks.checkValid()) {
                                            ((FlagsListActivity) context).onAckSubmit(position, remarks.getValue());
                                        }
                                    }
                                });
                                ackDialog.show();
                            }
                        });
                    } else {
                        ackActionTxt.setVisibility(View.GONE);
                    }

                } else {
                    ackActionView.setVisibility(View.GONE);
                    // For a stage other than 1, the acknowledgement time is added when the row has
                    // one.
                    if(getData("AckTime")!=null)
                        msgTxt.setText(msgTxt.getText()+ "<br><br>Acknowledged On "+sdf.format(UserInformation.getDateFromDateTime(getData("AckTime"))));
                }

                // Stage -1 marks a removed flag: it shows the removed label, who removed it and
                // when, hides the acknowledge action and greys the card.
                if (getData("Stage").equalsIgnoreCase("-1")) {
                    removedTxt.setVisibility(View.VISIBLE);
                    if(getData("RemoveTime")!=null)
                        msgTxt.setText(msgTxt.getText()+ "<br><br>Removed by "+getData("RemovedByEmpname") +" On "+sdf.format(UserInformation.getDateFromDateTime(getData("RemoveTime"))));
                    ackActionView.setVisibility(View.GONE);
                    card.setForeground(getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                } else
                    removedTxt.setVisibility(View.GONE);

                // This must be the last change to the message. getText returns the raw tag text
                // until now; once parsed by Html.fromHtml, adding more text through string
                // concatenation would drop the formatting.
                msgTxt.setText(Html.fromHtml(msgTxt.getText()+"</I>"));
                dialog.show();
            }

            /**
             * Fills the tile from the row at `position`, which populateView must set first. The
             * photo, remarks and raiser name come from the row, then the stage picks the status
             * label and overlay, FlagType the flag colour, and ActivityType the small icon.
             */
            public void setData() {
                UserInformation.setEmpPhotoToHolder(context, getData("RaisedByEmpID"), img, 100);
                remarks.setText(
                        getData("OpenRemarks")
                );
                Date startdate = UserInformation.getDateFromDateTime(getData("LogTime"));
                final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, dd MMMM, yy");
                raised.setText("Raised by " + getData("RaisedByEmpName"));


                // Removed rows get a grey overlay: as foreground on API 23 and later, where View
                // foreground is available, and as background on older versions.
                if (getData("Stage").equalsIgnoreCase("-1")) {
                    statusTxt.setText("Removed");
                    statusTxt.setTextColor((getResources().getColor(R.color.Red)));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        view.setForeground(getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                    else
                        view.setBackground(getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                } else if (getData("Stage").equalsIgnoreCase("2")) {

                    // Recycled holders may still carry a removed row's overlay, so other stages
                    // clear both foreground and background.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        view.setForeground(null);

                    view.setBackgroundColor(Color.TRANSPARENT);
                    statusTxt.setText("Acknowledged");
                    statusTxt.setTextColor((getResources().getColor(R.color.GreenFlag)));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        view.setForeground(null);

                    view.setBackgroundColor(Color.TRANSPARENT);
                    statusTxt.setText("Acknowledgement Pending");
                    statusTxt.setTextColor((getResources().getColor(R.color.Red)));
                }

                // Same colour rule as the dialog: 1 red, 2 warning, anything else green.
                String stage = getData("FlagType");
                if (stage.equalsIgnoreCase("1"))
                    flagType.setImageTintList(
                            ColorStateList.valueOf(
                                    getResources().getColor(R.color.RedFlag)
                            )
                    );
                else if (stage.equalsIgnoreCase("2"))
                    flagType.setImageTintList(
                            ColorStateList.valueOf(
                                    getResources().getColor(R.color.WarningFlag)
                            )
                    );
                else
                    flagType.setImageTintList(
                            ColorStateList.valueOf(
                                    getResources().getColor(R.color.GreenFlag)
                            )
                    );
                String activityType1 = getData("ActivityType");
                if (activityType1.equalsIgnoreCase("2")) {
                    activityType.setVisibility(View.VISIBLE);
                    activityType.setImageResource(R.drawable.meeting_icon);
                    activityType.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.MeetingColor)));
                } else if (activityType1.equalsIgnoreCase("1")) {
                    activityType.setVisibility(View.VISIBLE);
                    activityType.setImageResource(R.drawable.ticket_icon);
                    activityType.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.TicketColor)));
                } else if (activityType1.equalsIgnoreCase("0")) {
                    activityType.setVisibility(View.VISIBLE);
                    activityType.setImageResource(R.drawable.activity_icon);
                    activityType.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.ActivityColor)));
                } else {
                    activityType.setVisibility(View.GONE);
                }

            }

            /**
             * Reads a column at this holder's position from the adapter's current map, so the
             * value follows any search filter in place.
             */
            public String getData(String name) {
                return columnWiseResultHashMap.getColumnValue(name, position);
            }
        }

        /**
         * Holder for the trailing loading row. It only shows a progress bar, and its bind does
         * nothing.
         */
        private class LoadingViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;

            public LoadingViewHolder(@NonNull View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                // Marks the tile view with the tag "#".
                itemView.setTag("#");
            }

            public void populateView(int i) {

            }
        }
    }

    /**
     * Opens the filter screen with the current filters. The edited copy comes back through
     * onActivityResult under REQUEST_FILTERS.
     */
    public void onFilterClick() {
        Intent intent = new Intent(this, FilterActivity.class);
        intent.putExtra("filters", filters_2);
        startActivityForResult(intent, REQUEST_FILTERS);
    }

    /**
     * Declared after the methods that use it, but set when the object is built, before any of them
     * run.
     */
    int REQUEST_FILTERS = UserInformation.getUniqueID();

    /**
     * Resets the filters to the current month and "All" types, replacing any edited filter map,
     * and redraws the badge. It runs at start-up and when the filter screen returns
     * RESULT_CLEAR_FILTER.
     */
    public void initFilters() {
        filters_2 = new ColumnWiseResultHashMap();
        // The current time stands for the whole month; getData keeps only its year and month.
        filters_2.addResultColumn(new ResultColumn()
                .setColumnID("Month")
                .setSecColumnID(FilterActivity.TYPE_MONTH_YEAR)
                .addValueToArray(System.currentTimeMillis() + ""));

        // Row 0 is the selected option and row 1 the comma-separated choices offered by the filter
        // screen.
        filters_2.addResultColumn(new ResultColumn()
                .setColumnID("Type")
                .setSecColumnID(FilterActivity.TYPE_CHECKBOX_SINGLE)
                .addValueToArray("All")
                .addValueToArray("All,Critical,Warning,Appreciation"));

        FilterActivity.setBadgeCount(this, filterbtn, filters_2);
    }

    @Override
    public void DBCheck(boolean isOk) {
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String extterr, String serviceAccName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });

        // The spinner and progress dialog are cleared before this check, so a failed call still
        // stops the loading indicators.
        if (sqlQueryResult.getErrorCode().get() != 0) {
            return;
        }

        if (requestCode == REQUEST_FLAGS) {
            flags = columnWiseResultHashMap;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (flags.getRowCount() == 0) {
                        nodata.setVisibility(View.VISIBLE);
                    } else
                        nodata.setVisibility(View.GONE);

                    if (flagsListAdapter == null) {
                        flagsListAdapter = new FlagsListAdapter(FlagsListActivity.this, columnWiseResultHashMap);
                        recycler.setAdapter(flagsListAdapter);
                    } else {
                        // On reload with text in the search box, the query is applied again to the
                        // new rows, so the shown list stays filtered. Otherwise the full result
                        // replaces the adapter's rows.
                        if (searchView.getQuery().length() > 0)
                            onSearchCallled(searchView.getQuery().toString());
                        else
                            flagsListAdapter.notifyDataSetChanged(flags);
                    }
                }
            });
        } else if (requestCode == REQUEST_DELET_FLAG || requestCode == SUBMIT_ACK) {
            // Removal and acknowledgement results both show the server's "Msg" text as HTML in an
            // alert that must be dismissed with OK.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new CustomAlertDialog().getBuilder(FlagsListActivity.this).setPositiveButton("OK", null).create();
                    alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Msg")));
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            });

            // The list is reloaded only when the result's command flag is set.
            if (columnWiseResultHashMap.getCommand())
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After an acknowledgement the detail and remarks dialogs are closed. Each
                        // dismiss is wrapped so a dialog that was never made, or is already
                        // closed, does not stop the reload.
                        if (requestCode == SUBMIT_ACK) {
                            try {
                                flagsListAdapter.dialog.dismiss();
                            } catch (Exception ignored) {
                            }
                            try {
                                flagsListAdapter.ackDialog.dismiss();
                            } catch (Exception ignored) {
                            }
                        }
                        getData(true);
                    }
                });
        }
    }


    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int requestCode, SQLQueryResult sqlQueryResult, String extterr, String serviceAccName) {

    }

    /**
     * Only the filter screen's result is handled. RESULT_OK takes the edited filters and reloads;
     * RESULT_CLEAR_FILTER restores the defaults and reloads. Any other result code leaves the
     * filters unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILTERS) {
            if (resultCode == RESULT_OK) {
                // The returned map replaces the filters whole, including the Month milliseconds
                // used by the arrows and getData.
                filters_2 = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(FlagsListActivity.this, filterbtn, filters_2);
                getData(true);
            } else if (resultCode == FilterActivity.RESULT_CLEAR_FILTER) {
                // Clearing rebuilds the defaults, so the month jumps back to the current one.
                initFilters();
                getData(true);
            }
        }
    }

    /**
     * Asks for confirmation before removal; only "Yes" calls removeFlag with the same position.
     */
    public void onItemHold(int position) {
        String flagtype = flags.getColumnValue("RaisedByEmpID", position);
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeFlag(position);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        alertDialog.setMessage("Are you sure you want to delete this flag?");
        alertDialog.show();
    }

    /**
     * Shows a progress dialog, which OnDBResult dismisses, then sends the removal under
     * REQUEST_DELET_FLAG.
     */
    public void removeFlag(int position) {
        progressDialog.setMessage("Deleting flag...");
        progressDialog.show();
        // The flag is identified by the RecID value at this position in the rows the adapter shows.
        String sql = SqlString.format("HRApp_Droid_Proc_User_Flag_Remove_Submit @UserID='%s',@FlagID='%s'", UserInformation.getUserID(getApplicationContext()), flagsListAdapter.columnWiseResultHashMap.getColumnValue("RecID", position));
        sqlService.execSql(sql, REQUEST_DELET_FLAG, "", "");
    }

    /**
     * Sends the remarks typed in the acknowledge dialog for the row's RecID under SUBMIT_ACK. On
     * success OnDBResult closes both dialogs and reloads.
     */
    public void onAckSubmit(int position, String remarks) {
        progressDialog.setMessage("Submitting acknowledgement...");
        progressDialog.show();
        String sql = SqlString.format("HRApp_Droid_Proc_User_Flag_Ack_Submit @FlagID='%s',@UserID='%s',@AckRemarks='%s'", flagsListAdapter.columnWiseResultHashMap.getColumnValue("RecID", position), UserInformation.getUserID(getApplicationContext()), remarks);
        sqlService.execSql(sql, SUBMIT_ACK, "", "");
    }

    /**
     * Set when the object is built, like the other request codes, before onAckSubmit can use it.
     */
    int SUBMIT_ACK = UserInformation.getUniqueID();

    /**
     * Opens the screen for the item the flag was raised on. ActivityType 0, 1 and 2 pick the
     * activity, ticket and meeting screens, and ActivityID is passed under that screen's own ID
     * column name.
     */
    public void onItemClick(int position) {
        String activityID = flagsListAdapter.columnWiseResultHashMap.getColumnValue("ActivityID", position);
        String activityType = flagsListAdapter.columnWiseResultHashMap.getColumnValue("ActivityType", position);
        ColumnWiseResultHashMap hashMap = null;
        Intent intent = null;
        // Each branch pairs a screen with the column name it reads, e.g. type 1 sends ActivityID
        // as TicketID. Any other type only shows a toast, and no screen starts because intent
        // stays null.
        if (activityType.equalsIgnoreCase("0")) {
            intent = new Intent(this, ActivityViewMain.class);
            hashMap = new ColumnWiseResultHashMap()
                    .addResultColumn(
                            new ResultColumn()
                                    .setColumnID("ActivityID")
                                    .addValueToArray(activityID)
                    );
        } else if (activityType.equalsIgnoreCase("1")) {
            intent = new Intent(this, TicketView_Main.class);
            hashMap = new ColumnWiseResultHashMap()
                    .addResultColumn(
                            new ResultColumn()
                                    .setColumnID("TicketID")
                                    .addValueToArray(activityID)
                    );
        } else if (activityType.equalsIgnoreCase("2")) {
            intent = new Intent(this, MeetingView_Main.class);
            hashMap = new ColumnWiseResultHashMap()
                    .addResultColumn(
                            new ResultColumn()
                                    .setColumnID("MeetingID")
                                    .addValueToArray(activityID)
                    );
        } else
            Toast.makeText(getApplicationContext(),"Flag raised on profile",Toast.LENGTH_SHORT).show();

        if (intent != null) {
            intent.putExtra("data", hashMap);
            startActivity(intent);
        }
    }
}
