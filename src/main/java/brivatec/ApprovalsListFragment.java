/*
 * Shows a grid of approval categories, one cell per row of the "MainInfo" result of a
 * stored-procedure query for the current user, sent through the hosting MainActivity. authenticate
 * sends the query. onMultipleDBResult builds the grid items and sets the adapter on the UI thread,
 * or shows the retry button on error, and onRetryClicked sends the query again. Tapping a cell
 * opens ApprovalsActivity with that row; an OK result from it runs the query again to refresh the
 * counts.
 */
package brivatec;

import android.app.Activity;
import android.content.Context;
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

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

public class ApprovalsListFragment extends Fragment implements MainActivity.MainActivityListener {

    MainActivity mainActivity;
    Context context;
    View Fragview;

    GridView grid;
    ProgressBar prgress;

    /**
     * Request codes used to match replies: the query's result against REQUEST_AUTHORIZE_REPORTS,
     * the ApprovalsActivity result against REQUEST_OPEN_APPROVAl_SCREEn.
     */
    int REQUEST_OPEN_APPROVAl_SCREEn=UserInformation.getUniqueID();
    int REQUEST_AUTHORIZE_REPORTS=UserInformation.getUniqueID();

    /**
     * Maps an ApprovalType string to its icon, with types 2 and 3 sharing one. Any other type
     * returns -1, which setReportsV2 uses to mark the cell as unsupported.
     */
    public static int getApprovalDrawableIcon(String ApprovalType){

        if(ApprovalType.equalsIgnoreCase("1"))
            return R.drawable.overtime;
        else if(ApprovalType.equalsIgnoreCase("4"))
            return R.drawable.leave_icon;
        else if(ApprovalType.equalsIgnoreCase("5"))
            return R.drawable.gpass_icon;
        else if(ApprovalType.equalsIgnoreCase("2")||ApprovalType.equalsIgnoreCase("3"))
            return R.drawable.subordinates;
        else if(ApprovalType.equalsIgnoreCase("6"))
            return R.drawable.expense_icon;
        else if(ApprovalType.equalsIgnoreCase("7"))
            return R.drawable.fieldpass_icon;
        else
            return -1;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context=getActivity();
        // The host must be a MainActivity, or this cast throws ClassCastException.
        mainActivity=(MainActivity) context;
        // The inflated view is kept, so the query runs once per fragment instance and later calls
        // return the same view with its grid.
        if(Fragview==null) {
            Fragview = inflater.inflate(R.layout.fragment_reports_v2, container, false);

            grid=Fragview.findViewById(R.id.gridview);

            prgress=Fragview.findViewById(R.id.progress);

            authenticate();

        }

        return Fragview;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Only an OK result from ApprovalsActivity reloads the grid; a cancelled one leaves the
        // counts as they are.
        if(requestCode==REQUEST_OPEN_APPROVAl_SCREEn && resultCode==Activity.RESULT_OK){

            authenticate();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void authenticate(){

        String procName="HRApp_Droid_Proc_User_Approvals_MainScreen_GetList";

        String query=SqlString.format(procName+" @UserID = '%s'", UserInformation.getUserID(getActivity()));

        // The request code comes back with the result, and onMultipleDBResult uses it to recognise
        // this query.
        mainActivity.fireQuery(query,REQUEST_AUTHORIZE_REPORTS,"Author","Author");

    }

    @Override
    public void onRetryClicked() {
        authenticate();
    }

    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int RequestID, SQLQueryResult errorCode, String points, String data) {

        if(RequestID==REQUEST_AUTHORIZE_REPORTS){

            // An error code of 0 counts as success; anything else offers a retry.
            if(errorCode.getErrorCode().get()==0) {
                setReportsV2(result);

            }
            else
                mainActivity.showRetryBtn();

        }

        // The progress bar is hidden for every result, including those with other request codes.
        // This is posted with runOnUiThread so the view is touched on the UI thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prgress.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Single-result callbacks are not used by this screen.
     */
    public void onDBResult(ColumnWiseResultHashMap data, int RequestID, SQLQueryResult errorCode, String points, String extra) {

    }


    public void setReportsV2(LinkedHashMap<String, ColumnWiseResultHashMap> result){

        ArrayList<GridItem> gridItems = new ArrayList<>();

        ColumnWiseResultHashMap mainInfo=result.get("MainInfo");

        // Without a MainInfo table the loop is skipped and an empty grid is shown.
        if(mainInfo != null )
            for(int i=0;i<mainInfo.getRowCount();i++) {

               GridItem gridItem=new GridItem();

                gridItem.setTitle(mainInfo.getColumnValue("Header", i));

                gridItem.setCount(Integer.parseInt(mainInfo.getColumnValue("TotalCount",i)));

                Intent intent=new Intent(getActivity(),ApprovalsActivity.class);
                // Row i, taken through copyRowToBlank, becomes the "data" extra that
                // ApprovalsActivity reads ApprovalType and ApprovalStage from.
                intent.putExtra("data",mainInfo.copyRowToBlank(i));
                gridItem.setIntent(intent);

                String approvalType=mainInfo.getColumnValue("ApprovalType", i);

                gridItem.setIcon(getApprovalDrawableIcon(approvalType));

                // An unknown type, such as "8", gets a placeholder icon and no intent, so tapping
                // the cell shows the update message instead.
                if(getApprovalDrawableIcon(approvalType)==-1){
                    gridItem.setIcon(R.drawable.unavailable_black);
                    gridItem.setIntent(null);
                }

                gridItems.add(gridItem);
            }


        // The adapter is set on the UI thread because the grid is a view.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                GridAdapter grid1Adapter = new GridAdapter(gridItems);
                grid.setAdapter(grid1Adapter);
            }
        });


    }



    /**
     * getItem and getItemId are not used: each cell reads its GridItem straight from the list by
     * position.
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

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            // A new view is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item, parent, false);

            ImageButton button = view.findViewById(R.id.btn);
            ConstraintLayout constraintLayout = view.findViewById(R.id.cl);
            TextView title = view.findViewById(R.id.title);

            TextView count=view.findViewById(R.id.count);

            button.setImageDrawable(getActivity().getResources().getDrawable(gridItems.get(i).getIcon()));
            button.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

            title.setText(gridItems.get(i).getTitle());

            // A count of 0 hides the badge, 1 to 99 is shown as is, and 100 or more shows "99+",
            // so 150 shows "99+".
            if(gridItems.get(i).getCount()!=0){
                count.setVisibility(View.VISIBLE);
                count.setText(gridItems.get(i).getCount()<100?""+gridItems.get(i).getCount():"99+");
            }
            else{
                count.setVisibility(View.GONE);
            }

            constraintLayout.setOnClickListener(view1 -> {

                // The request code is what makes onActivityResult reload the grid when
                // ApprovalsActivity returns OK.
                if(gridItems.get(i).getIntent()!=null)
                    startActivityForResult(gridItems.get(i).getIntent(),REQUEST_OPEN_APPROVAl_SCREEn);
                else{
                    new CustomAlertDialog().getBuilder(getActivity())
                            .setPositiveButton("OK",null).setMessage("Screen not available in this version."+
                            "Kindly update app to the latest version from play store.").create().show();

                }
            });

            return view;
        }
    }

    public class GridItem{
        String title;

        /**
         * Starts at 0, but setReportsV2 always sets either a mapped icon or the placeholder.
         */
        int icon=0;

        int count;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        Intent intent;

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

}
