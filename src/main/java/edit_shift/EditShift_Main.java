/*
 * Hosts two fragments in R.id.frame: a single kept employee list and a new shifts list for each
 * selected employee. It owns the SQL service and search box that the fragments use, and forwards
 * every query result to currFragment through Listener. Whichever fragment is showing when a result
 * arrives must therefore implement Listener. Back from the shifts list returns to the employee
 * list; otherwise the default back action runs.
 */
package edit_shift;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valtavel.hr.R;

import helper_classes.HexLog;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;

public class EditShift_Main extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    /**
     * The fragment last placed in the frame; query results and back presses are routed according
     * to it.
     */
    Fragment currFragment;
    SqlAPIServiceV2 sqlService;
    ImageButton backbtn;
    EditShift_Employees_List editShift_employees_list;
    SearchView searchView;

    //region :: ------ Lifecycle Methods ------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editshifts);

        backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener(v-> onBackPressed());
        searchView = findViewById(R.id.searchView);
        sqlService = new SqlAPIServiceV2(this, this);
        setEmpListFragment();
    }

    public void setEmpListFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The employee list is created only once, so its loaded rows and inflated view survive a
        // trip to the shifts list and back.
        if(editShift_employees_list==null){
            editShift_employees_list = new EditShift_Employees_List();
            currFragment = editShift_employees_list;
        }else{
            currFragment = editShift_employees_list;
        }

        // The search box is shown only while the employee list is in the frame.
        searchView.setVisibility(View.VISIBLE);
        fragmentTransaction.replace(R.id.frame, currFragment);
        fragmentTransaction.commit();
    }

    public void onEmployeeSelected(int currPos, ColumnWiseResultHashMap columnWiseResultHashMap){
        searchView.setVisibility(View.GONE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        //Recreated every time, unlike editShift_employees_list
        currFragment = (Fragment) new EditShift_Shifts_List();
        EditShift_Shifts_List shifts_list = (EditShift_Shifts_List) currFragment;
        // The row at currPos is passed through copyRowToBlank and the returned result is given to
        // the new fragment before the transaction attaches it.
        shifts_list.setData(columnWiseResultHashMap.copyRowToBlank(currPos));
        fragmentTransaction.replace(R.id.frame, currFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onPause() {
        HexLog.e("PermissionScreen", "on Pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("PermissionScreen", "on Resume");
        // The service is handed this activity again on each resume.
        sqlService.onResume(this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        HexLog.e("PermissionScreen", "on Stop");
        super.onStop();
    }
    //endregion

    //region :: ------ Get SQL Result and Handle ------
    @Override
    public void DBCheck(boolean success) {

    }
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int request_code, SQLQueryResult SQueryResult, String spCode, String oldQuery) {
        // The result goes to whichever fragment is current when it arrives, not necessarily the
        // one that sent the request; the cast fails if that fragment does not implement Listener.
        Listener listener = (Listener) currFragment;
        listener.OnDBResult(columnWiseResultHashMap, request_code, SQueryResult, spCode, oldQuery);
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> columnWiseResultHashMapLinkedHashMap, int request_code, SQLQueryResult SQueryResult, String spCode, String oldQuery) {
        Listener listener = (Listener) currFragment;
        listener.onMultipleDBResult(columnWiseResultHashMapLinkedHashMap, request_code, SQueryResult, spCode, oldQuery);
    }
    //endregion

    @Override
    public void onBackPressed() {
        // Only the shifts list has somewhere to go back to inside this activity; from the employee
        // list the activity handles back normally.
        if(currFragment instanceof EditShift_Shifts_List){
            setEmpListFragment();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Implemented by the hosted fragments to receive the query results that this activity
     * forwards.
     */
    public interface Listener{
        void OnDBResult(ColumnWiseResultHashMap dbResult, int request_code, SQLQueryResult SQueryResult, String spCode, String oldQuery);
        void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int request_code, SQLQueryResult SQueryResult, String spCode, String oldQuery);
    }
}
