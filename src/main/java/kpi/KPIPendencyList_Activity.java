/*
 * Hosts KpiPendancyListFragment for one employee and runs SQL queries on its behalf. The employee
 * comes from the "data" extra; failing that, from the empid and firstname query parameters of the
 * launching URI; failing that, from the signed-in user. In the last two cases onCreate builds a
 * one-row table itself. fireQuery runs a query on a new thread, and this activity, as the service
 * listener, passes single and multiple results on to the fragment unchanged.
 */
package kpi;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;

public class KPIPendencyList_Activity extends AppCompatActivity implements SqlAPIServiceV2.Listener{

    KpiPendancyListFragment ticketsListFragmentV2;
    ImageButton backbtn;
    SearchView searchView;
    SqlAPIServiceV2 sqlService;
    ColumnWiseResultHashMap userDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets_list_);
        backbtn = findViewById(R.id.backbtn);
        searchView = findViewById(R.id.searchView);
        backbtn.setOnClickListener(v -> onBackPressed());
        TextView title  = findViewById(R.id.title);
        userDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        sqlService = new SqlAPIServiceV2(this,this);

        if (userDetails==null){
            Uri userData = getIntent().getData();
            if (userData!=null){
                userDetails = new ColumnWiseResultHashMap();
                // getQueryParameter returns null for a missing parameter, and that null is passed
                // on as the column value.
                userDetails.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(userData.getQueryParameter("empid")));
                userDetails.addResultColumn(new ResultColumn().setColumnID("FirstName").addValueToArray(userData.getQueryParameter("firstname")));
            }else {
                userDetails = new ColumnWiseResultHashMap();
                userDetails.addResultColumn(new ResultColumn("EmpID").addValueToArray(UserInformation.getUserID(getApplicationContext())));
                userDetails.addResultColumn(new ResultColumn("FirstName").addValueToArray(UserInformation.getFirstName(getApplicationContext())));
            }
        }

        title.setText(userDetails.getColumnValue("FirstName",0)+"'s KPIs");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment receives only row 0's EmpID; replace swaps whatever is in R.id.frame for
        // this new fragment.
        ticketsListFragmentV2 = new KpiPendancyListFragment(userDetails.getColumnValue("EmpID",0));
        ft.replace(R.id.frame, ticketsListFragmentV2);
        ft.commit();

    }

    /**
     * Runs execSql on a new thread so callers on the UI thread do not block; results come back
     * through the listener methods below, where callers match them by requestCode.
     */
    public void fireQuery(String query, int requestCode, String labelName, String typeOfDbOp){
        new Thread(new Runnable() {
            @Override
            public void run() {
                sqlService.execSql(query,requestCode,labelName,typeOfDbOp);
            }
        }).start();
    }

    @Override
    public void DBCheck(boolean b) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String s, String dbOpRequestType) {
        // Guards against a result that arrives before the fragment field is set.
        if (ticketsListFragmentV2 != null){
            ticketsListFragmentV2.onDBResult(columnWiseResultHashMap, requestCode, sqlQueryResult, s, dbOpRequestType);
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int requestCode, SQLQueryResult sqlQueryResult, String s, String dbOpRequestType) {
        if (ticketsListFragmentV2 != null){
            ticketsListFragmentV2.onMultipleDBResult(linkedHashMap, requestCode, sqlQueryResult, s, dbOpRequestType);
        }
    }
}
