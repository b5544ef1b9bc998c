/*
 * Reads the employee row from the "data" extra, picks a title from it, and puts LeavesListFragment
 * into R.id.frame with that EmpID. One SqlAPIServiceV2 is made in onCreate and shared: fireQuery
 * runs each query on a new thread. Answers return through OnDBResult, which passes single-result
 * answers to the fragment. The multi-set and database-check callbacks do nothing here.
 */
package leaves;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;

/**
 * Shows one employee's leaves outside MainActivity, e.g. a team member's from their profile. The
 * "data" extra is the employee's basic info ("EmpID", "FirstName"); without it the signed-in
 * user's leaves are shown. It hosts LeavesListFragment, runs the fragment's queries and hands the
 * results back to it, as MainActivity does.
 */
public class LeavesList_Activity extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    SqlAPIServiceV2 sqlService;
    LeavesListFragment leavesListFragment;
    ColumnWiseResultHashMap userDetails;
    ImageButton backbtn;
    TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaves_list);

        backbtn = findViewById(R.id.backbtn);
        title = findViewById(R.id.title);
        backbtn.setOnClickListener(v -> onBackPressed());

        sqlService = new SqlAPIServiceV2(this, this);

        userDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        String empID = getUserData("EmpID");
        String firstName = getUserData("FirstName");
        // A null EmpID, "-1", or the signed-in user's own EmpID all give "Your Leaves", so opening
        // your own profile reads the same as opening the screen without an extra.
        if (empID == null || empID.equalsIgnoreCase("-1") || empID.equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {
            title.setText("Your Leaves");
        } else if (firstName != null && !firstName.equalsIgnoreCase("-1")) {
            title.setText(firstName + "'s Leaves");
        } else {
            title.setText("Leaves");
        }

        // The service is created before the fragment, so it already exists when the fragment first
        // calls fireQuery.
        leavesListFragment = new LeavesListFragment();
        // "-1" makes the fragment show the signed-in user's leaves.
        leavesListFragment.empID = empID != null ? empID : "-1";
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame, leavesListFragment);
        fragmentTransaction.commit();
    }

    /**
     * Any failure reads as null, such as a null userDetails when no "data" extra was sent or a
     * missing column. Callers therefore only test for null and "-1".
     */
    String getUserData(String column) {
        try {
            return userDetails.getColumnValue(column, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called by LeavesListFragment; the result comes back through OnDBResult.
     */
    public void fireQuery(final String query, final int requestcode, final String labelname, final String type) {
        // The call does not return the rows. They arrive later in OnDBResult, and requestcode is
        // what tells concurrent answers apart.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sqlService.execSql(query, requestcode, labelname, type);
            }
        }).start();
    }

    @Override
    protected void onResume() {
        // Passes this activity back to the shared service each time the screen returns to the
        // foreground.
        sqlService.onResume(this);
        super.onResume();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type) {
        // Guards against an answer arriving while the fragment reference is still unset.
        if (leavesListFragment != null) {
            leavesListFragment.onDBResult(result, requestcode, sqlQueryResult, labelName, type);
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type) {

    }

    @Override
    public void DBCheck(boolean isAvailable) {

    }
}
