/*
 * Lists the users returned for the signed-in user, lets the list be filtered by name, and opens a
 * details dialog where RFID and fingerprint registrations can be requested or removed after
 * scanning a machine QR code. Each server call goes through sqlService.execSql with a request
 * code, and OnDBResult uses that code to pick the branch. The loaded result is kept in users, and
 * searchedIndex holds the row numbers of users that match the current query. ListAdapter shows
 * only those rows, and a tap on a row opens the details dialog for that row. Add and remove
 * requests send their own codes, and a successful removal closes the dialog and reloads the list.
 */
package taltevia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valtavel.hr.AESEncryption;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.QrScanActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import pelrevia.AsynchronousResultHandler;
import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class Activity_AMUser_List extends AppCompatActivity implements SqlAPIServiceV2.Listener {


    SwipeRefreshLayout refresh;
    ListView listView;
    ExtendedFloatingActionButton addBtn;
    ImageButton backbtn;

    /**
     * Rows from the last successful list load. It stays null until the first result arrives, and
     * the search listener and searchFromData check for that.
     */
    ColumnWiseResultHashMap users;
    SearchView searchView;
    /**
     * Row indexes into users that match the search text, in row order. ListAdapter maps each list
     * position through this list.
     */
    ArrayList<Integer> searchedIndex;

    /**
     * Each request code is taken from UserInformation.getUniqueID() when the activity is built,
     * and OnDBResult compares the incoming command against these fields.
     */
    int REQUEST_ADD_USER = UserInformation.getUniqueID();
    int REQUEST_QRCODE =UserInformation.getUniqueID();

    SqlAPIServiceV2 sqlService;
    int REQUEST_LINK = UserInformation.getUniqueID();
    int REQUEST_UNLINK = UserInformation.getUniqueID();
    int REQUEST_ORG_DATA = UserInformation.getUniqueID();

    CustomProgressDialog customProgressDialog;
    ListAdapter listAdapter;

    /**
     * Holds the most recently opened details dialog so that a successful removal result can close
     * it.
     */
    Dialog dialog;

    AsynchronousResultHandler asynchronousResultHandler;
    /**
     * The add button stays hidden until the first list load succeeds, so a new user can only be
     * added once users has data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amuser_list);
        asynchronousResultHandler = new AsynchronousResultHandler(this);
        refresh = findViewById(R.id.refresh);
        listView = findViewById(R.id.listview);
        addBtn = findViewById(R.id.addbtn);

        addBtn.setVisibility(View.GONE);

        searchView = findViewById(R.id.searchView);
        customProgressDialog = new CustomProgressDialog(this);

        backbtn = findViewById(R.id.backbtn);

        backbtn.setOnClickListener((v)->{
            onBackPressed();
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs only after data has loaded. listAdapter is created in the same
                // UI-thread step that sets users, so it is non-null here too.
                if(users!=null)
                {
                    searchFromData();
                    listAdapter.notifyDataSetChanged();
                }
                // Returning true tells the SearchView the change has been handled.
                return true;
            }
        });

        sqlService = new SqlAPIServiceV2(this,this);

        // get list data
        getData();

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(Activity_AMUser_List.this, Add_RFID_UserV2.class),REQUEST_ADD_USER);
            }
        });

    // handle pull to refresh
    refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            getData();
        }
    });

    }

    /**
     * Rebuilds searchedIndex from scratch. A row matches if "FirstName LastName" contains the
     * query or the query contains that name, ignoring case. For example, "ann" matches "Anna Lee",
     * and "anna lee smith" also matches it. An empty query is contained in every name, so it keeps
     * all rows.
     */
    public void searchFromData()
    {
        String searchText=searchView.getQuery().toString();
        if(users!=null) {
            searchedIndex = new ArrayList<>();
            for (int i = 0; i < users.getRowCount(); i++) {
                String name = users.getColumnValue("FirstName", i) + " " + users.getColumnValue("LastName", i);
                if (searchText.toLowerCase().contains(name.toLowerCase()) || name.toLowerCase().contains(searchText.toLowerCase())) {
                    searchedIndex.add(i);
                }
            }
        }
        else
        {
            Toast.makeText(this,"Please Wait",Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Shows the pull-to-refresh spinner on the UI thread, then sends the list query with
     * REQUEST_ORG_DATA from a worker thread. The spinner is turned off again in OnDBResult.
     */
    public void getData()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(true);
                    }
                });
                String sql= SqlString.format("HRApp_Droid_Proc_AMUser_GetList @UserID='%s'", UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(sql,REQUEST_ORG_DATA,"DATA", "DATA");
            }
        }).start();
    }


    /**
     * Called for each single-result query. The spinner and progress dialog are hidden first for
     * every command, whether it succeeded or not. Then the command code picks the branch, and on a
     * non-zero error code nothing else happens.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap resultHashMap, int command, SQLQueryResult result, String startupData, String msg)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(false);
                customProgressDialog.dismiss();
            }
        });
        if(command==REQUEST_ORG_DATA)
        {
            if(result.getErrorCode().get()==0)
            {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // users, searchedIndex and the adapter are replaced together on the UI
                        // thread, so the adapter never reads a row list that doesn't match the
                        // index list.
                        users=resultHashMap;
                        searchFromData();
                        listAdapter = new ListAdapter();
                        listView.setAdapter(listAdapter);
                        // This shows the add button that onCreate hid.
                        addBtn.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        else if(command==REQUEST_LINK||command==REQUEST_UNLINK)
        {
            if(result.getErrorCode().get()==0)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a successful link or unlink, the message the server sent back is
                        // shown as HTML in a dialog that can only be closed with OK.
                        AlertDialog.Builder alert = new CustomAlertDialog().getBuilder(Activity_AMUser_List.this);
                        alert.setPositiveButton("OK", null);
                        AlertDialog alertDialog = alert.create();
                        alertDialog.setMessage(Html.fromHtml(resultHashMap.getMsg("Msg")));
                        alertDialog.setCancelable(false);
                        alertDialog.show();

                        // after a successful removal close the details dialog and reload the list

                        if(command==REQUEST_UNLINK)
                        {

                            // The details dialog is closed and the list reloaded only when the
                            // result's getCommand() is true. Otherwise only the message is shown.
                            if(resultHashMap.getCommand())
                            {
                                // The exception is swallowed so that a dialog that is null or
                                // already gone does not stop the reload that follows.
                                try {
                                    dialog.dismiss();
                                }catch (Exception ignored){}
                                getData();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Results are handed to asynchronousResultHandler first, so that the listeners registered with
     * addIntentListener for QR scans receive their results. After that, a successful add-user
     * result reloads the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        asynchronousResultHandler.onActivityResult(requestCode, resultCode, data);
        // if data added successfully . getdata
        if(requestCode==REQUEST_ADD_USER && resultCode==RESULT_OK)
        {
        getData();
        }
    }

    /**
     * position is a row index into users, not a list position, because ListAdapter passes the
     * mapped index. The dialog is stored in the dialog field and filled from that row.
     */
    public void onUserClicked(int position)
    {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.amuser_details_dialog);
        dialog.setCancelable(true);
        dialog.show();

        TextView empName = dialog.findViewById(R.id.empname);
        TextView username = dialog.findViewById(R.id.username);
        TextView approvalStatus = dialog.findViewById(R.id.approvalstatus);
        TextView managerName = dialog.findViewById(R.id.managername);
        TextView rfidstatus = dialog.findViewById(R.id.rfidstatus);
        TextView facestatus = dialog.findViewById(R.id.facestatus);
        TextView fpstatus = dialog.findViewById(R.id.fingerprintstatus);


        ImageView  empImg= dialog.findViewById(R.id.empimg);
        ImageView  managerImg= dialog.findViewById(R.id.managerimg);
        ImageView  approvalImg= dialog.findViewById(R.id.approvalimg);

        Button addRFID= dialog.findViewById(R.id.addRFIDBtn);
        Button removeRFID= dialog.findViewById(R.id.removeRFIDBtn);
        Button addFP= dialog.findViewById(R.id.addFingerprintBtn);
        Button removeFP= dialog.findViewById(R.id.removeFingerprintBtn);


        TextView addFaceBtn = dialog.findViewById(R.id.addFaceBtn);

        // All of the dialog's fields, status texts and images are read from the same users row, so
        // the list must not be reloaded in between.
        empName.setText(users.getColumnValue("FirstName",position)+" "+users.getColumnValue("LastName",position));
        managerName.setText(users.getColumnValue("ParentName",position));
        username.setText(users.getColumnValue("Username",position));

        // load images

        UserInformation.setEmpPhotoToHolder(this, users.getColumnValue("EmPID", position), empImg, -1);
        UserInformation.setEmpPhotoToHolder(this, users.getColumnValue("ParentID", position),
                managerImg, -1);


        // A face counts as registered only when FRREgistered is exactly "1", ignoring case. Any
        // other value is shown in red as not registered.
        if(users.getColumnValue("FRREgistered",position).equalsIgnoreCase("1"))
        {
            facestatus.setText("Face Registered");
        }
        else
        {
            facestatus.setText("No Face Registered");
            facestatus.setTextColor(getResources().getColor(R.color.ScoreRed));

        }

        // When an RFID is active, the add button becomes "UPDATE RFID". Otherwise the remove
        // button is hidden, because there is nothing to remove.
        if(users.getColumnValue("RFActive",position).equalsIgnoreCase("1"))
        {
            rfidstatus.setText("RFID Registered");
            rfidstatus.setTextColor(getResources().getColor(R.color.ShiftOpen));
            addRFID.setText("UPDATE RFID");
        }
        else
        {
            rfidstatus.setText("No RFID Registered");
            rfidstatus.setTextColor(getResources().getColor(R.color.ScoreRed));

            removeRFID.setVisibility(View.GONE);
        }

        // FPActive is shown as a count. For example, "1" gives "1 Fingerprint Registered", "3"
        // gives "3 Fingerprints Registered", and "0" gives the red "none" text and hides the
        // remove button.
        if(!users.getColumnValue("FPActive",position).equalsIgnoreCase("0"))
        {
            fpstatus.setText(users.getColumnValue("FPActive",position)+" Fingerprint"+(users.getColumnValue("FPActive",position).equalsIgnoreCase("1")?"":"s")+" Registered");
            fpstatus.setTextColor(getResources().getColor(R.color.ShiftOpen));
        }
        else
        {
            fpstatus.setText("No Fingerprints Registered");
            fpstatus.setTextColor(getResources().getColor(R.color.ScoreRed));
            removeFP.setVisibility(View.GONE);
        }

        // RegistryStage "1" means approved and "0" means pending. Any other value is shown as
        // rejected.
        if(users.getColumnValue("RegistryStage",position).equalsIgnoreCase("1"))
        {
            approvalStatus.setText("Approved");
            approvalImg.setImageResource(R.drawable.tick_icon);
        }
        else if(users.getColumnValue("RegistryStage",position).equalsIgnoreCase("0"))
        {
            approvalStatus.setText("Approval Pending");
            approvalImg.setVisibility(View.GONE);

        }
        else
        {
            approvalStatus.setText("Rejected");
            approvalImg.setImageResource(R.drawable.cross_icon);
        }

        // Both add buttons open the scanner through this one intent, which carries the caption
        // shown on the scan screen.
        Intent intent = new Intent(Activity_AMUser_List.this, QrScanActivity.class);
        intent.putExtra("caption", "Scan Attendance Machine QRCode");


        // add fingerprint

        addFP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new request code is made on every tap, and the listener acts only when the
                // result matches it. This keeps the fingerprint and RFID scans apart.
                int req=UserInformation.getUniqueID();
                asynchronousResultHandler.addIntentListener(intent, req, new AsynchronousResultHandler.Listener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        if (requestCode == req && resultCode == RESULT_OK) {
                            // decrypt the scanned machine QR code
                            String qr;
                            // The scanned text is decrypted. If decryption throws, "-1" is sent as
                            // the QR code in its place, and the request still goes to the server.
                            try {
                                qr = AESEncryption.decrypt(data.getStringExtra("data"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                qr = "-1";
                            }

                            customProgressDialog.setMessage("Requesting add fingerprint...");
                            customProgressDialog.show();
                            // Mode "1" is used for fingerprint requests here, and addRFID sends
                            // "0" for the same procedure.
                            String sql= SqlString.format("HRApp_Droid_Proc_AMUser_LinkTag_RequestV2 @UserID='%s',@EmpID='%s',@AMQRCode='%s',@Mode='%s'", UserInformation.getUserID(getApplicationContext()),users.getColumnValue("EmpID",position),qr,"1");
                            // The row position goes as startup data. The last two arguments differ
                            // from the list load, which passes only four.
                            sqlService.execSql(sql,REQUEST_LINK,position+"","",false,true);
                        }
                    }
                });
            }
        });


        addRFID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int req=UserInformation.getUniqueID();
                asynchronousResultHandler.addIntentListener(intent, req, new AsynchronousResultHandler.Listener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        if (requestCode == req && resultCode == RESULT_OK) {
                            // decrypt the scanned machine QR code
                            String qr;
                            try {
                                qr = AESEncryption.decrypt(data.getStringExtra("data"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                qr = "-1";
                            }

                            customProgressDialog.setMessage("Requesting add RFID...");
                            customProgressDialog.show();
                            // This is the same request as the fingerprint add, but with Mode "0"
                            // for RFID.
                            String sql= SqlString.format("HRApp_Droid_Proc_AMUser_LinkTag_RequestV2 @UserID='%s',@EmpID='%s',@AMQRCode='%s',@Mode='%s'", UserInformation.getUserID(getApplicationContext()),users.getColumnValue("EmpID",position),qr,"0");
                            sqlService.execSql(sql,REQUEST_LINK,position+"","",false,true);
                        }
                    }
                });
            }
        });


        removeFP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Removal asks for confirmation first. Only "Yes" sends the request, with Mode "1"
                // for fingerprints.
                AlertDialog.Builder alert = new CustomAlertDialog().getBuilder(Activity_AMUser_List.this);
                alert.setMessage("Are you sure you want to remove all fingerprints of this user?");

                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, int whichButton) {
                        customProgressDialog.setMessage("Removing fingerprints...");
                        customProgressDialog.show();
                        // The reply comes back as REQUEST_UNLINK, so on success the details dialog
                        // closes and the list reloads.
                        String sql= SqlString.format("HRApp_Droid_Proc_AMUser_RemoveTag_RequestV2 @UserID='%s',@EmpID='%s',@Mode='%s'", UserInformation.getUserID(getApplicationContext()),users.getColumnValue("EmpID",position),"1");
                        sqlService.execSql(sql,REQUEST_UNLINK,position+"","",false,true);
                    }
                });

                alert.setNegativeButton("No", null);
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });

        // RFID removal mirrors fingerprint removal but sends Mode "0". It can only be reached when
        // RFActive is "1", because otherwise the button is hidden.
        removeRFID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                AlertDialog.Builder alert = new CustomAlertDialog().getBuilder(Activity_AMUser_List.this);
                alert.setMessage("Are you sure you want to remove RFID registered to this user?");

                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, int whichButton) {
                        customProgressDialog.setMessage("Removing RFID...");
                        customProgressDialog.show();
                        String sql= SqlString.format("HRApp_Droid_Proc_AMUser_RemoveTag_RequestV2 @UserID='%s',@EmpID='%s',@Mode='%s'", UserInformation.getUserID(getApplicationContext()),users.getColumnValue("EmpID",position),"0");
                        sqlService.execSql(sql,REQUEST_UNLINK,position+"","",false,true);
                    }
                });

                alert.setNegativeButton("No", null);
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });
    }
    /**
     * Shows only the filtered rows. The row count comes from searchedIndex, and each row is read
     * from users through the mapped index.
     */
    public class ListAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            // searchedIndex must be set before the adapter is attached. OnDBResult does this by
            // calling searchFromData before it creates the adapter.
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
        public View getView(int position, View view, ViewGroup viewGroup)
        {
            if (view == null) {
                view = LayoutInflater.from(Activity_AMUser_List.this).inflate(R.layout.amuser_list_tile, viewGroup, false);
            }

            // Turns the visible position into the row index in users. For example, with
            // searchedIndex [2, 5], position 1 shows row 5.
            int index=searchedIndex.get(position);

            TextView empname = view.findViewById(R.id.empName);
            TextView username = view.findViewById(R.id.username);

            ImageView empImg= view.findViewById(R.id.empImg);

            ImageView fpimg= view.findViewById(R.id.fpimg);
            ImageView tagimg= view.findViewById(R.id.rfimg);
            ImageView frimg= view.findViewById(R.id.sightimg);
            TextView fpno = view.findViewById(R.id.fpno);
            // The tile shows the raw FPActive count, and it tints the fingerprint icon gray only
            // for "0".
            fpno.setText(users.getColumnValue("FPActive",index));

            if(!users.getColumnValue("FPActive",index).equalsIgnoreCase("0"))
            {
                fpimg.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            }
            else
            {
                fpimg.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
            }

            // Tiles treat any FRREgistered value other than "0" as registered, while the details
            // dialog requires exactly "1".
            if(!users.getColumnValue("FRREgistered",index).equalsIgnoreCase("0"))
            {
                frimg.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            }
            else
            {
                frimg.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
            }

            if(!users.getColumnValue("RFActive",index).equalsIgnoreCase("0"))
            {
                tagimg.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            }
            else
            {
                tagimg.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
            }

            ImageView userTypeIcon = view.findViewById(R.id.userTypeIcon);

            // EmpType "-1" hides the type icon, "1" shows the app-user icon, and any other value
            // shows the other icon.
            if(users.getColumnValue("EmpType",index).equalsIgnoreCase("-1"))
            {
                userTypeIcon.setVisibility(View.GONE);

            }
            else
            {
                userTypeIcon.setVisibility(View.VISIBLE);

                if(users.getColumnValue("EmpType",index).equalsIgnoreCase("1"))
                {
                    userTypeIcon.setImageResource(R.drawable.app_user_icon);
                }
                else
                {
                    userTypeIcon.setImageResource(R.drawable.am_icon);
                }
            }

            empname.setText(users.getColumnValue("FirstName",index)+" "+users.getColumnValue("LastName",index));
            username.setText(users.getColumnValue("Username",index));

            UserInformation.setEmpPhotoToHolder(Activity_AMUser_List.this, users.getColumnValue("EmPID", index), empImg, -1);


            // The click listener is set again on every bind, so a recycled view opens the row it
            // currently shows.
            view.setOnClickListener((v)->{
                onUserClicked(index);
            });


            return view;
        }
    }
    /**
     * This listener callback for multi-result queries is empty here.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMaps, int command, SQLQueryResult result, String startupData, String msg) {

    }

    /**
     * This listener status callback is also empty here.
     */
    @Override
    public void DBCheck(boolean status) {

    }
}
