/*
 * Shows the signed-in user's shift list loaded through SqlAPIServiceV2, filters it live by shift
 * name, and lets the user add or edit a shift or mark one as default. getData sends the list query
 * from a background thread. The reply comes back in onMultipleDBResult, which stores the rows in
 * shifts, builds searchedIndex and installs a ListAdapter. searchedIndex maps visible list
 * positions to rows of shifts, so it must be rebuilt whenever the query text or the data changes.
 * Setting a default goes through a confirmation dialog and returns in OnDBResult, which reloads
 * the list on success.
 */
package lannolin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class Activity_ShiftMaster extends AppCompatActivity implements  SqlAPIServiceV2.Listener{

    SwipeRefreshLayout refresh;
    ListView listView;
    /**
     * Rows from the last successful list load; null until then, which is what the search listener
     * checks before filtering.
     */
    ColumnWiseResultHashMap shifts;
    ExtendedFloatingActionButton addBtn;
    ListAdapter listAdapter;
    ImageButton backbtn;
    SearchView searchView;
    /**
     * Visible list positions mapped to row numbers in shifts; the adapter reads rows only through
     * this list.
     */
    ArrayList<Integer> searchedIndex;
    CustomProgressDialog customProgressDialog;
    SqlAPIServiceV2 sqlService;
    /**
     * Request codes that tell replies apart in the SqlAPIServiceV2 and activity-result callbacks;
     * each field gets its own getUniqueID call.
     */
    int REQUEST_CATEGORY_DIALOG=UserInformation.getUniqueID();
    int REQUES_SET_DEF=UserInformation.getUniqueID();
    int REQUEST_EDIT_SHIFT=UserInformation.getUniqueID();
    int REQUEST_ORG_DATA=UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_mater);
        refresh=findViewById(R.id.refresh);
        listView=findViewById(R.id.listview);
        addBtn=findViewById(R.id.addbtn);
        // Hidden until the first successful load; onMultipleDBResult makes it visible together
        // with the adapter.
        addBtn.setVisibility(View.GONE);
        searchView=findViewById(R.id.hrSearchView);
        customProgressDialog=new CustomProgressDialog(this);
        backbtn=findViewById(R.id.backbtn);
        backbtn.setOnClickListener(view -> onBackPressed());

        // This activity is both context and listener, so each query reply arrives in OnDBResult or
        // onMultipleDBResult below.
        sqlService=new SqlAPIServiceV2(this,this);

        getData();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // shifts and listAdapter are assigned in the same UI runnable after a load, so
                // checking shifts also keeps listAdapter from being null here.
                if(shifts!=null) {
                    searchFromData();
                    listAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });


        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the editor without a ShiftID extra, unlike a tile click; a RESULT_OK
                // return triggers a reload in onActivityResult.
                startActivityForResult(new Intent( Activity_ShiftMaster.this,Activity_AddShift.class),REQUEST_EDIT_SHIFT);
            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();

            }
        });


    }

    public void getData()
    {

        // The spinner is switched on here and again from the worker thread; it is switched off
        // only in onMultipleDBResult.
        refresh.setRefreshing(true);
        new Thread(new Runnable() {
            @Override
            public void run() {


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(true);

                    }
                });
                // SqlString.format doubles quotes in the user ID and sends it as an N'' literal;
                // the reply is matched by REQUEST_ORG_DATA.
                String sql= SqlString.format("HRApp_Droid_Proc_ShiftMaster_GetList @UserID='%s'", UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(sql,REQUEST_ORG_DATA,"DATA","DATA");

            }
        }).start();
    }

    //SEARCHING
    public void searchFromData()
    {
        // Matching ignores case and works both ways: a row matches if its ShiftName contains the
        // query or the query contains the ShiftName. Example: query "nig" matches "Night", and
        // query "Night Shift B" matches a row named "Night Shift".
        String pattern=searchView.getQuery().toString();

        // A fresh list is built each time, so callers must notify or replace the adapter
        // afterwards, as the search listener and onMultipleDBResult do.
        searchedIndex=new ArrayList<>();
        for (int i=0;i<shifts.getRowCount();i++)
        {
            if(pattern.toLowerCase().contains(shifts.getColumnValue("ShiftName",i).toLowerCase())||shifts.getColumnValue("ShiftName",i).toLowerCase().contains(pattern.toLowerCase()))
            {
                searchedIndex.add(i);
            }
        }
    }


    //LISTADAPTER CLASS
    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts only filtered rows, so searchedIndex must exist before this adapter is
            // attached.
            return searchedIndex.size();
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

            if(view==null)
            {
                view=LayoutInflater.from(Activity_ShiftMaster.this).inflate(R.layout.shifts_list_tile,viewGroup,false);
            }
            // Turns the list position into the real row of shifts; every lookup and click handler
            // below uses pos, not i.
            int pos=searchedIndex.get(i);

            TextView name=view.findViewById(R.id.name);
            TextView time=view.findViewById(R.id.time);
            TextView days=view.findViewById(R.id.days);

            name.setText(shifts.getColumnValue("ShiftName",pos));
            days.setText(shifts.getColumnValue("WorkingDays",pos) + " Days");
            // Remarks is parsed as HTML, so markup stored in that column shows formatted in the
            // time field.
            time.setText(Html.fromHtml(shifts.getColumnValue("Remarks",pos)));

            //Checking default
            if(shifts.getColumnValue("IsDefault",pos).equalsIgnoreCase("1")){
                view.findViewById(R.id.defaultTxt).setVisibility(View.VISIBLE);
            }
            else{
                // Needed because tiles are recycled and may still show the badge from a default
                // shift bound earlier.
                view.findViewById(R.id.defaultTxt).setVisibility(View.GONE);
            }

            // Listeners are reset on every bind so a recycled tile always acts on the row it
            // currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent=new Intent(Activity_ShiftMaster.this,Activity_AddShift.class);
                    // Unlike the add button, this passes the row's ShiftID; a RESULT_OK return
                    // reloads the list.
                    intent.putExtra("ShiftID",shifts.getColumnValue("ShiftID",pos));
                    startActivityForResult(intent,REQUEST_EDIT_SHIFT);


                }
            });

            //LONG CLICK TO SET DEFAULT SHIFT
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Passes the row number, not the ShiftID; setAsDefaultShift reads the ID from
                    // that row itself.
                    setAsDefaultShift(pos);


                    return true;
                }
            });





            return view;

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the editor reloads; any other result leaves the list as it
        // is.
        if(requestCode==REQUEST_EDIT_SHIFT&&resultCode==RESULT_OK)
        {
            getData();
        }
    }

    /**
     * shiftID receives a row number in shifts (getView passes pos), and both the ShiftID sent to
     * the server and the ShiftName in the prompt are read from that row. The update starts only
     * after the user taps Yes, runs on a background thread, and shows a non-cancelable progress
     * dialog that OnDBResult closes.
     */
    public void setAsDefaultShift(int shiftID)
    {
        AlertDialog.Builder ald=new CustomAlertDialog().getBuilder(this);
        ald.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {



                customProgressDialog.setMessage("Updating default shift...");
                customProgressDialog.setCancelable(false);
                customProgressDialog.show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        String sql=SqlString.format("[HRApp_Droid_Proc_ShiftMaster_SetDefault] " +
                                "@UserID='%s'," +
                                "@ShiftID='%s'"
                                ,UserInformation.getUserID(getApplicationContext())
                                ,shifts.getColumnValue("ShiftID",shiftID));

                        // The row number goes in as the label argument; the reply is matched in
                        // OnDBResult by REQUES_SET_DEF.
                        sqlService.execSql(sql,REQUES_SET_DEF,""+shiftID,"");

                    }
                }).start();


            }
        }).setNegativeButton("No",null);

        AlertDialog ad=ald.create();
        // Html.fromHtml renders the shift name in bold inside the question.
        ad.setMessage(Html.fromHtml("Are you sure you want to set <b>" + shifts.getColumnValue("ShiftName",shiftID) + "</b> as default shift?"));
        ad.show();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap rs, int requestCode, SQLQueryResult sqlQueryResult, String label, String type) {

        // Only set-default replies are handled; the progress dialog is closed first so it closes
        // on every such reply, failures included.
        if (requestCode == REQUES_SET_DEF)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customProgressDialog.cancel();
                }
            });

            // A non-zero error code does nothing beyond closing the dialog; with code zero,
            // getCommand() true reloads the list and false shows the result's Error message.
            if (sqlQueryResult.getErrorCode().get() == 0) {

                if (rs.getCommand()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            getData();

                        }
                    });


                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog ad=new CustomAlertDialog().getBuilder(Activity_ShiftMaster.this).setPositiveButton("OK",null).create();
                            ad.setMessage(rs.getMsg("Error"));
                            ad.show();
                        }
                    });
                }
            }


        } // for requestId set default

    }


    @Override
    public void DBCheck(boolean b) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> rs, int requestCode, SQLQueryResult sqlQueryResult, String label, String detail) {
        // The spinner stops for every reply, failures included, before any result is checked.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(false);
            }
        });

        // A reply with a non-zero error code leaves the current list untouched.
        if(requestCode==REQUEST_ORG_DATA&&sqlQueryResult.getErrorCode().get() == 0)
        {
            if(rs.get("ShiftData")!=null)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Assigning the data, rebuilding the index and setting a new adapter
                        // happen in one UI runnable, so the search listener never sees shifts
                        // without a matching searchedIndex.
                        shifts=rs.get("ShiftData");

                        searchFromData();
                        listAdapter=new ListAdapter();
                        listView.setAdapter(listAdapter);
                        addBtn.setVisibility(View.VISIBLE);



                    }
                });
            }
            else
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Without a ShiftData table, the Msg of the first returned table is shown
                        // in a non-cancelable dialog whose OK closes the activity.
                        AlertDialog ad=new CustomAlertDialog().getBuilder(Activity_ShiftMaster.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).create();
                        ad.setCancelable(false);
                        ad.setMessage(new ArrayList<>(rs.values()).get(0).getMsg("Msg"));
                        ad.show();

                    }
                });


            }

        }
    }
}
