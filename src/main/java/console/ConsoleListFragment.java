/*
 * Shows the admin console as a grid of tiles, built from the signed-in user's rights. On first
 * view creation it asks MainActivity to run a rights query, and onDBResult turns the single result
 * row into tiles. One tile is made for each known column whose value is "1", followed by three
 * fixed tiles. Tapping a tile starts its intent, except that logout and switch-account first ask
 * for confirmation and send a logout call. When that call succeeds, stored user data is cleared
 * and the app restarts at the splash or registration screen. A retry from MainActivity re-runs the
 * rights query.
 */
package console;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import taltevia.Activity_AMUser_List;

import calendar.CalendarSettings;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.SplashScreen;
import com.valtavel.hr.UserInformation;

import console.CategoryMaster.Activity_CategoryMasterV2;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import edit_shift.EditShift_Main;

import zenvotia.Activity_Config_EmpList;

import group_settings.Activity_GroupMaster;

import jalrarex.Activity_Holiday_List;

import java.util.ArrayList;

import permissions.PermissionsACtivity_Main;

import lannolin.Activity_ShiftMaster;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

import user_registration.Registration_Main;

public class ConsoleListFragment extends Fragment implements MainActivity.MainActivityListener{


    Context context;

    MainActivity mainActivity;

    /**
     * The view is cached: onCreateView inflates and queries only while Fragview is null, so a
     * recreated view reuses the built grid without a new query.
     */
    View Fragview;

GridView grid;

ProgressBar prgress;
CustomProgressDialog progressDialog;


ImageButton employeesalarybtn;

    /**
     * These IDs tell the three queries apart in the shared onDBResult callback.
     */
    int REQUEST_AUTHORIZE_REPORTS= UserInformation.getUniqueID(),
            REQUEST_SWITCH_ACCOUNT = UserInformation.getUniqueID(),
            REQUEST_LOGOUT = UserInformation.getUniqueID();


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState){

        context=getActivity();

        // The host must be a MainActivity, since the cast throws ClassCastException for any other
        // activity.
        mainActivity = (MainActivity) context;

        if (Fragview==null){
            Fragview = inflater.inflate(R.layout.fragment_reports_v2,container,false);
            grid=Fragview.findViewById(R.id.gridview);
            prgress=Fragview.findViewById(R.id.progress);
            progressDialog = new CustomProgressDialog(mainActivity);

           authenticate();

        }


        return Fragview;
    }


    /**
     * Queries the console rights for the current user through MainActivity. The reply reaches
     * onDBResult tagged with REQUEST_AUTHORIZE_REPORTS.
     */
    public void authenticate(){


        String user= UserInformation.getUserID(getActivity());

        String sql= SqlString.format("HRApp_Droid_Proc_Organisation_Console_Rights_GetValueV2 @UserID = '%s'",user);
       mainActivity.fireQuery(sql,REQUEST_AUTHORIZE_REPORTS,"Author","Author");

    }

    /**
     * Dispatches on requestID. A failed rights query shows MainActivity's retry button, which
     * leads back here through onRetryClicked. The progress bar at the end is hidden for every
     * request, whatever the ID or outcome.
     */
    public void onDBResult (ColumnWiseResultHashMap columnWiseResultHashMap,
                            int requestID, SQLQueryResult sqlQueryResult, String name, String Query) {

        if (requestID == REQUEST_AUTHORIZE_REPORTS) {
            if ( sqlQueryResult.getErrorCode().get() == 0) {
                setConsole(columnWiseResultHashMap);
            } else {
                mainActivity.showRetryBtn();
            }
        }else if (requestID == REQUEST_LOGOUT){

            // The dialog is cancelled through runOnUiThread because this callback is not assumed
            // to arrive on the UI thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    progressDialog.cancel();
                }
            });

            // User data is cleared only when the logout call succeeds. The splash screen then
            // opens with clear-task flags, so the back stack is dropped and the console cannot be
            // reached by going back. On failure the dialog closes and the user stays here.
            if (sqlQueryResult.getErrorCode().get()==0){

                UserInformation.clearData(getActivity());

                Intent intent = new Intent(getActivity(), SplashScreen.class);
                intent.setAction("logout");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }else if (requestID == REQUEST_SWITCH_ACCOUNT){

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    progressDialog.cancel();
                }
            });

            if (sqlQueryResult.getErrorCode().get()==0){

                // keep the phone number and country code across the account switch
                String number=UserInformation.getPhoneNumber(context);
                String code=UserInformation.getCountryCode(context);

                // The order matters: clearData wipes everything, so the number and code must be
                // read before it and written back after it.
                UserInformation.clearData(context);

                UserInformation.setPhoneNumber(context,number);
                UserInformation.setCountryCode(context,code);

                // Registration opens as a fresh task with action "SwitchAccount", replacing the
                // whole current stack.
                Intent intent = new Intent(getActivity(), Registration_Main.class);
                intent.setAction("SwitchAccount");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                prgress.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Each column of the rights row is one permission. Its ID is matched to a tile ignoring case,
     * and unknown IDs are skipped. Tiles follow column order, so ShiftMaster=1, HolidayMaster=0,
     * GroupMaster=1 gives Shift Master, Group Master, then the three fixed tiles. With zero rows
     * no adapter is set, so even the fixed tiles do not appear.
     */
    public void setConsole(ColumnWiseResultHashMap values){

        ArrayList<GridItem> gridItems = new ArrayList<>();

        if (values.getRowCount()>0) {

            for (ResultColumn col: values.getValues()){


                // Only row 0 is read, and a right is granted only when its value equals "1"
                // (ignoring case).
                if (col.getValues().get(0).equalsIgnoreCase("1")){

                    if (col.getColumnID().equalsIgnoreCase("OrganisationSettings")){
                        GridItem item = new GridItem();
                        item.setTitle("Organisation Settings");
                        item.setIcon(R.drawable.organization_setting_icon);
                        item.setIntent(new Intent(getActivity(), Activity_Orginisation_SettingsV2.class));
                        gridItems.add(item);
                    }else if (col.getColumnID().equalsIgnoreCase("RightsManagement")){
                        GridItem item = new GridItem();
                        item.setTitle("Rights Management");
                        item.setIcon(R.drawable.rights_management_icon);
                        item.setIntent(new Intent(getActivity(), PermissionsACtivity_Main.class));
                        gridItems.add(item);
                    }else if (col.getColumnID().equalsIgnoreCase("AttendanceSettings")){
                        GridItem item = new GridItem();
                        item.setTitle("Attendance Machine Settings");
                        item.setIcon(R.drawable.am_icon);
                        item.setIntent(new Intent(getActivity(), Activity_AMUser_List.class));
                        gridItems.add(item);
                    }else if (col.getColumnID().equalsIgnoreCase("CategoryMaster")){
                        GridItem item = new GridItem();
                        item.setTitle("Organisation Categories");
                        item.setIcon(R.drawable.categories_icon);
                        item.setIntent(new Intent(getActivity(), Activity_CategoryMasterV2.class));
                        gridItems.add(item);
                    }else if (col.getColumnID().equalsIgnoreCase("LiveLocationSettings")){
                        GridItem item = new GridItem();
                        item.setTitle("Live Location Settings");
                        item.setIcon(R.drawable.livelocation_icon);
                        item.setIntent(new Intent(getActivity(), Activity_LiveLocation_Settings.class));
                        gridItems.add(item);
                    }else if (col.getColumnID().equalsIgnoreCase("ShiftMaster")){
                        GridItem item = new GridItem();
                        item.setTitle("Shift Master");
                        item.setIcon(R.drawable.shift_master_icon);
                        item.setIntent(new Intent(getActivity(), Activity_ShiftMaster.class));
                        gridItems.add(item);
                    }else if (col.getColumnID().equalsIgnoreCase("UserConfiguration")){
                        GridItem item = new GridItem();
                        item.setTitle("Employee Configuration");
                        item.setIcon(R.drawable.employee_config_icon);
                        item.setIntent(new Intent(getActivity(), Activity_Config_EmpList.class));
                        gridItems.add(item);
                    }else if (col.getColumnID().equalsIgnoreCase("HolidayMaster")){
                        GridItem item = new GridItem();
                        item.setTitle("Holidays");
                        item.setIcon(R.drawable.jalrarex_icon);
                        item.setIntent(new Intent(getActivity(), Activity_Holiday_List.class));
                        gridItems.add(item);
                    }else if (col.getColumnID().equalsIgnoreCase("ShiftManagement")){
                        GridItem item = new GridItem();
                        item.setTitle("Shift Management");
                        item.setIcon(R.drawable.edit_shift_icon);
                        item.setIntent(new Intent(getActivity(), EditShift_Main.class));
                        gridItems.add(item);
                    }else if (col.getColumnID().equalsIgnoreCase("GroupMaster")){
                        GridItem item = new GridItem();
                        item.setTitle("Group Master");
                        item.setIcon(R.drawable.group_icon);
                        item.setIntent(new Intent(getActivity(), Activity_GroupMaster.class));
                        gridItems.add(item);
                    }else if (col.getColumnID().equalsIgnoreCase("ApproverManagement")){
                        GridItem item = new GridItem();
                        item.setTitle("Approver Management");
                        item.setIcon(R.drawable.approvals);
                        item.setIntent(new Intent(getActivity(), Activity_ApproverManagementList.class));
                        gridItems.add(item);
                    }
                }
            }

            // The fixed tiles are appended after the rights tiles for any user whose rights query
            // returned a row.
            GridItem item = new GridItem();
            item.setTitle("Google Calendar Settings");
            item.setIcon(R.drawable.google_calendar_mono_icon);
            item.setIntent(new Intent(getActivity(), CalendarSettings.class));
            gridItems.add(item);

            GridItem item_2 = new GridItem();
            item_2.setTitle("Switch Account");
            item_2.setIcon(R.drawable.switch_account_icon);
            // The tile click checks this intent's action string to send the tap to confirmation.
            // After the server responds, onSwitchLogout's result handling starts its own intents.
            Intent i = new Intent(getActivity(), SplashScreen.class);

            i.setAction("switch");
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            item_2.setIntent(i);
            gridItems.add(item_2);


            GridItem item_3 = new GridItem();
            item_3.setTitle("Logout");
            item_3.setIcon(R.drawable.logout_icon);
            // Reassigning i creates a new Intent object, so item_2 keeps its own switch intent.
            i = new Intent(getActivity(), SplashScreen.class);
            i.setAction("logout");
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            item_3.setIntent(i);
            gridItems.add(item_3);

            // The adapter is set on the UI thread because setConsole runs from the database
            // callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    GridAdapter adapter = new GridAdapter(gridItems);
                    grid.setAdapter(adapter);
                }
            });
        }
    }

    /**
     * Views are built only from the position index in getView. Each tile reads its title, icon and
     * intent from gridItems.
     */
    public class GridAdapter extends BaseAdapter {
       ArrayList<GridItem> gridItems;

        public GridAdapter(ArrayList<GridItem> gridItems) {
            this.gridItems = gridItems;
        }

        @Override
        public int getCount() {
            return gridItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * A fresh tile view is inflated for position i, and its icon is tinted with colorPrimary.
         * The click listener sits on the ConstraintLayout container, so the whole tile responds.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View grid = inflater.inflate(R.layout.grid_item, viewGroup, false);

            ImageButton img = grid.findViewById(R.id.btn);
            ConstraintLayout cl = grid.findViewById(R.id.cl);
            TextView title = grid.findViewById(R.id.title);

            img.setImageDrawable(getActivity().getResources().getDrawable(gridItems.get(i).getIcon()));
            img.setImageTintList(
                    ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

            title.setText(gridItems.get(i).getTitle());


            // logout and switch items ask for confirmation first
            cl.setOnClickListener(view1 -> {
                // The null check comes first because ordinary tiles' intents carry no action. Only
                // the "logout" and "switch" actions go to the confirmation dialog.
                if (gridItems.get(i).getIntent().getAction()!=null &&
                        (gridItems.get(i).getIntent().getAction().equalsIgnoreCase("logout") ||
                        gridItems.get(i).getIntent().getAction().equalsIgnoreCase("switch")))
                        onSwitchLogout(gridItems.get(i));
                else startActivity(gridItems.get(i).getIntent());
            });

            return grid;
        }
    }

    /**
     * Both choices send the same logout procedure call. Only the request ID differs, and it
     * decides which branch of onDBResult runs after success. "No" has a null listener, so it just
     * dismisses the dialog.
     */
    public void onSwitchLogout(GridItem item){

        AlertDialog dialog = new CustomAlertDialog().getBuilder(getActivity())
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {

                        String sql = SqlString.format("HRApp_Droid_Proc_User_Logout @UserID='%s',@PhoneNo='%s',@DeviceID='%s',@Appversion='%s',@DeviceDetails='%s'",
                                UserInformation.getUserID(context),
                                UserInformation.getPhoneNumber(context),
                                UserInformation.getAndroidID(context),
                                UserInformation.getAppVersion(context),
                                UserInformation.getDeviceInfo(getActivity())
                        );


                        // "logout" is checked explicitly, so any other action reaching here, in
                        // practice "switch", takes the switch-account path.
                        if (item.getIntent().getAction().equalsIgnoreCase("logout")){
                            mainActivity.fireQuery(sql,REQUEST_LOGOUT,"","");
                            progressDialog.setMessage("Logging out...");
                        }else {
                            mainActivity.fireQuery(sql,REQUEST_SWITCH_ACCOUNT,"","");
                            progressDialog.setMessage("Switching account...");
                        }

                        // The progress dialog is shown after the query is fired and is cancelled
                        // in the matching onDBResult branch.
                        progressDialog.show();

                    }
                }).setNegativeButton("No",null)
                .create();

        // The prompt text is set after create(), chosen by the same action test used for the Yes
        // handler.
        if (item.getIntent().getAction().equalsIgnoreCase("logout")){
            dialog.setMessage("Are you sure you want to logout?");
        }else {
            dialog.setMessage("Are you sure you want to switch account?");
        }

        dialog.show();

    }

    /**
     * Holds one tile: its display title, a drawable resource ID for the icon, and the intent the
     * tile triggers.
     */
    public class GridItem{
        String title;
        Intent intent;
        int icon;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Intent getIntent() {
            return intent;
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }
    }

    /**
     * MainActivity calls this after its retry button is pressed, and it re-runs the rights query
     * so onDBResult can rebuild the grid.
     */
    @Override
    public void onRetryClicked () {
        authenticate();
    }

}
