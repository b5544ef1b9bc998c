/*
 * Lists the current user's tickets so that content shared into the app can be attached to one of
 * them. onCreate wires the views and starts the first load; getData runs the ticket query off the
 * UI thread through SqlAPIServiceV2, and the result comes back to onMultipleDBResult, which stores
 * the "TicketList" table and builds a new ListAdapter. The adapter reads the shared tickets field
 * on each getView and filters rows by the search text. Tapping a row forwards the original share
 * intent's data to TicketView_Main and closes this screen.
 */
package send_handler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import categories.Categories;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomProgressDialog;

import java.util.LinkedHashMap;

import pelrevia.AsynchronousResultHandler;
import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketView_Main;

public class SendAttachmentActivity extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    SwipeRefreshLayout refresh;
    ListView listView;
    ListAdapter listAdapter;
    CustomProgressDialog customProgressDialog;
    SqlAPIServiceV2 sqlService;
    AsynchronousResultHandler asynchronousResultHandler;
    /**
     * Both codes come from UserInformation.getUniqueID so callbacks can tell them apart:
     * REQUEST_ORG_DATA tags the ticket query, and REQUEST_ADD_USER triggers a reload when an
     * activity started with it returns RESULT_OK.
     */
    int REQUEST_ADD_USER = UserInformation.getUniqueID(),
            REQUEST_ORG_DATA = UserInformation.getUniqueID();
    ImageButton backbtn;
    /**
     * Assigned on the UI thread just before the adapter is created, so the adapter never sees it
     * null.
     */
    ColumnWiseResultHashMap tickets;
    SearchView searchView;

    @Override
    public void DBCheck(boolean isConnected) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_attachment);

        // Created before any activity can return, because onActivityResult forwards every result
        // to it.
        asynchronousResultHandler = new AsynchronousResultHandler(this);

        refresh = findViewById(R.id.refresh);
        listView = findViewById(R.id.listview);

        searchView = findViewById(R.id.searchView);
        customProgressDialog = new CustomProgressDialog(this);
        backbtn = findViewById(R.id.backbtn);

        backbtn.setOnClickListener(view -> onBackPressed());

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering never rebuilds the data: notifying the adapter reruns getView for
                // visible rows, which show or collapse themselves by the query. The null check
                // covers typing before the first result arrives.
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
                return false;
            }
        });

        // Must exist before getData, since the background thread calls execSql on it.
        sqlService = new SqlAPIServiceV2(this, this);
        getData();

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
    }

    /**
     * Runs on a new thread, so the refresh spinner is started through runOnUiThread; the query
     * fills in the current user ID and fixed PageRecID and Mode arguments via SqlString.format.
     */
    public void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(true);
                    }
                });
                String proc = "HRApp_Droid_Proc_User_Ticket_GetListV2 ";
                String strParams = "@UserID='%s',@PageRecID='%s',@Mode='%s'";
                String query = SqlString.format(proc + strParams, UserInformation.getUserID(getApplicationContext()), "-1", "0");
                sqlService.execSql(query, REQUEST_ORG_DATA, "DATA", "DATA");
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded first, so the handler sees every result, not just REQUEST_ADD_USER ones.
        asynchronousResultHandler.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ADD_USER && resultCode == RESULT_OK) getData();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap resultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String action, String key) {
    }

    /**
     * The spinner and progress dialog are cleared for every result, including failed or
     * other-request ones; the list is replaced only when the request is the ticket query and its
     * error code is 0.
     */
    @Override
    public void onMultipleDBResult(final LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMaps, int requestCode, SQLQueryResult sqlQueryResult, String action, String key) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(false);
                customProgressDialog.dismiss();
            }
        });

        if (requestCode == REQUEST_ORG_DATA && sqlQueryResult.getErrorCode().get() == 0)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tickets = resultHashMaps.get("TicketList");
                    listAdapter = new ListAdapter();
                    listView.setAdapter(listAdapter);
                }
            });
    }

    public class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Safe to read tickets here because the adapter is only created after tickets is
            // assigned.
            return tickets.getRowCount();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(SendAttachmentActivity.this);
                convertView = inflater.inflate(R.layout.home_ticket_list_tile, viewGroup, false);
            }

            // A row matches when the query is empty or, ignoring case, the description contains
            // the query or the query contains the description; e.g. "print" matches "Printer
            // jammed", and "printer jammed today" also matches it.
            String descString = tickets.getColumnValue("Description", position);

            // Rows not matching the search query are collapsed instead of removed
            if (searchView.getQuery().length() == 0 ||
                    (descString.toLowerCase().contains(searchView.getQuery().toString().toLowerCase()) ||
                            searchView.getQuery().toString().toLowerCase().contains(descString.toLowerCase()))) {
                // A recycled view may have been collapsed for an earlier non-matching row, so its
                // full-width, wrap-content height and visibility are restored before binding.
                if (convertView.getVisibility() == View.GONE){
                    convertView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
                    convertView.setVisibility(View.VISIBLE);
                }

                TextView description = convertView.findViewById(R.id.ticketdescription), openedby = convertView.findViewById(R.id.openedby);
                ImageView cataegoryImg = convertView.findViewById(R.id.categoryImg);

                description.setText(tickets.getColumnValue("Description", position));
                // Shows opener, allocated-to and checked-by names joined by commas.
                openedby.setText(tickets.getColumnValue("OpenedByEmpname", position) + ", " + tickets.getColumnValue("AllocatedToEmpName", position) + ", " + tickets.getColumnValue("CheckedByEmpName", position));

                convertView.setBackgroundColor(SendAttachmentActivity.this.getResources().getColor(R.color.transparent));

                Categories.setCategoryImgToHolderFromName(getApplicationContext(), tickets.getColumnValue("Category", position), cataegoryImg);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(SendAttachmentActivity.this, TicketView_Main.class);
                        // Passes a copy of this row plus the launching intent's action, type,
                        // EXTRA_STREAM and EXTRA_TEXT, so the ticket screen receives the shared
                        // content; finish keeps back navigation from returning here.
                        i.putExtra("data",tickets.copyRowToBlank(position));
                        i.setAction(getIntent().getAction());
                        i.setType(getIntent().getType());
                        i.putExtra(Intent.EXTRA_STREAM, (Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                        i.putExtra(Intent.EXTRA_TEXT,getIntent().getStringExtra(Intent.EXTRA_TEXT));
                        startActivity(i);
                        finish();
                    }
                });
            } else {
                if (convertView.getVisibility() == View.VISIBLE) {
                    // Non-matching rows stay in the list at height 1 and GONE, so positions keep
                    // matching tickets rows.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(-1, 1));
                    convertView.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }
}
