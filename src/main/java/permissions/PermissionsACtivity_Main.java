/*
 * Hosts the permissions screens in R.id.frame: first an employee list, then a rights list for the
 * chosen employee. One SqlAPIServiceV2 is created in onCreate with this activity as its listener,
 * and the fragments send their queries through it. Single and multi-result callbacks are forwarded
 * to currFragment, which must implement the nested Listener interface. currFragment is updated
 * before each replace, so results go to the fragment just shown. Back from the rights list returns
 * to the employee list instead of closing the activity.
 */
package permissions;

import android.os.Bundle;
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

public class PermissionsACtivity_Main extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    ImageButton backbtn;
    SearchView searchView ;

    /**
     * Shared by the hosted fragments, which call execSql on it directly.
     */
    SqlAPIServiceV2 sqlService ;

    Fragment currFragment;
    //fragments
    Permissions_Employees_List permissions_employees_list;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener(view -> onBackPressed());
        searchView = findViewById(R.id.searchView);
        sqlService=  new SqlAPIServiceV2(this , this);
        setEmpListFragment();
    }

    public void setEmpListFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The employee list instance is reused, so its loaded rows and view survive a trip to the
        // rights list and back.
        if(permissions_employees_list==null){
             permissions_employees_list = new Permissions_Employees_List();
            currFragment=permissions_employees_list;
        }else{
            currFragment=permissions_employees_list;
        }
        // Clears and collapses the shared SearchView so a filter typed on one screen does not
        // carry into the next.
        searchView.setQuery("",false);
        if(!searchView.isIconified()){
            searchView.setIconified(true);
        }
        fragmentTransaction.replace(R.id.frame, currFragment);
        fragmentTransaction.commit();
    }

    public void onEmployeeSelected(int position , ColumnWiseResultHashMap list){
        searchView.setQuery("",false);
        if(!searchView.isIconified()){
            searchView.setIconified(true);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The rights fragment receives a result built by copyRowToBlank from the selected row, not
        // the whole employee list.
        Permissions_Rights_List permissions_rights_list = new Permissions_Rights_List(list.copyRowToBlank(position));
        currFragment = permissions_rights_list;
        fragmentTransaction.replace(R.id.frame, currFragment);
        fragmentTransaction.commit();
    }
    @Override
    protected void onPause() {
        HexLog.e("PermissionScreen" , "on Pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("PermissionScreen" , "on Resume");
        // Hands this activity to the service on each resume, before the superclass call.
        sqlService.onResume(this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        HexLog.e("PermissionScreen" , "on Stop");
        super.onStop();
    }

    @Override
    public void DBCheck(boolean isConnected) {

    }

    /**
     * Forwards the result unchanged; the receiving fragment decides by ScreenID whether it is
     * meant for it.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap list, int ScreenID, SQLQueryResult result, String Tag, String Tag2) {
        ((Listener)currFragment).OnDBResult(list, ScreenID, result, Tag, Tag2);
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> list, int ScreenID, SQLQueryResult result, String Tag, String Tag2) {
        ((Listener)currFragment).onMultipleDBResult(list, ScreenID, result, Tag, Tag2);
    }



    /**
     * Contract every fragment placed in R.id.frame must implement to receive query results.
     */
    public interface Listener{
        void OnDBResult(ColumnWiseResultHashMap list, int ScreenID, SQLQueryResult result, String Tag, String Tag2);
        void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> list, int ScreenID, SQLQueryResult result, String Tag, String Tag2);
    }

    @Override
    public void onBackPressed() {
        // Back on the rights list swaps the employee list in again, which also resets the search
        // field.
        if(currFragment instanceof Permissions_Rights_List){
            setEmpListFragment();
        }else{
            super.onBackPressed();
        }
    }
}
