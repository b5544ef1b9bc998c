/*
 * Shows one employee's ticket list, inside a list fragment built with that employee's EmpID. The
 * employee comes from the "data" intent extra, else from the intent's data URI query parameters,
 * else from the signed-in user, and their first name becomes the screen title. The activity also
 * listens for SQL results: fireQuery runs a query on a new thread, and each result callback is
 * handed to the fragment once it exists.
 */
package tickets;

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

public class TicketsList_Activity extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    SqlAPIServiceV2 sqlService;
    ImageButton backbtn;
    SearchView searchView;

    TicketsListFragmentV2 ticketsListFragmentV2;

    ColumnWiseResultHashMap userDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets_list_);

        backbtn = findViewById(R.id.backbtn);
        searchView = findViewById(R.id.searchView);

        backbtn.setOnClickListener(v ->
                onBackPressed());


        TextView titleView = findViewById(R.id.title);

        // The extra is cast straight to the map type; when absent, the branches below build an
        // equivalent map with EmpID and FirstName columns holding one value each at row 0.
        userDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");


        // The activity registers itself as the listener, so this service's results arrive in the
        // callbacks at the bottom of the class.
        sqlService = new SqlAPIServiceV2(TicketsList_Activity.this, this);



        if (userDetails == null) {

            // Fall back to the intent's data URI, then to the signed-in user
            Uri data = getIntent().getData();
            if (data != null) {
                userDetails = new ColumnWiseResultHashMap();
                ResultColumn resultColumn = new ResultColumn();
                resultColumn.setColumnID("EmpID");
                // For example, a URI ending in ?empid=42&firstname=Ana stores 42 under EmpID and
                // Ana under FirstName.
                resultColumn.addValueToArray(data.getQueryParameter("empid"));
                userDetails.addResultColumn(resultColumn);

                ResultColumn resultColumn2 = new ResultColumn();
                resultColumn2.setColumnID("FirstName");
                resultColumn2.addValueToArray(data.getQueryParameter("firstname"));
                userDetails.addResultColumn(resultColumn2);

            } else {
                userDetails = new ColumnWiseResultHashMap();
                ResultColumn resultColumn = new ResultColumn("EmpID");
                resultColumn.addValueToArray(UserInformation.getUserID(getApplicationContext()));
                userDetails.addResultColumn(resultColumn);

                ResultColumn resultColumn2 = new ResultColumn("FirstName");
                resultColumn2.addValueToArray(UserInformation.getFirstName(getApplicationContext()));
                userDetails.addResultColumn(resultColumn2);
            }
        }


        // Each branch fills row 0 of FirstName, so a name of Ana gives the title "Ana's Tickets".
        titleView.setText(userDetails.getColumnValue("FirstName", 0) + "'s Tickets");


        FragmentManager fragmentManager = TicketsList_Activity.this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


        // Assigning the field inside the call keeps a reference to the fragment, which the result
        // callbacks need in order to forward to it.
        fragmentTransaction.replace(R.id.frame, ticketsListFragmentV2 = new TicketsListFragmentV2(
                userDetails.getColumnValue("EmpID", 0)));
        fragmentTransaction.commit();
    }

    /**
     * The success flag is ignored, so nothing changes after the connection check.
     */
    @Override
    public void DBCheck(boolean success) {
    }


    /**
     * Running execSql on a separate thread keeps the query off the calling thread; requestcode,
     * labelname and type are passed through unchanged.
     */
    public void fireQuery(String query, int requestcode, String labelname, String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sqlService.execSql(query, requestcode, labelname, type);
            }
        }).start();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap cwhm, int requestcode, SQLQueryResult status, String labelname, String type) {
        // Results that arrive while the field is still null are dropped rather than queued.
        if (ticketsListFragmentV2 != null) {
            ticketsListFragmentV2.onDBResult(cwhm, requestcode, status, labelname, type);
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> cwhm, int requestcode, SQLQueryResult status, String labelname, String type) {
        if (ticketsListFragmentV2 != null) {
            ticketsListFragmentV2.onMultipleDBResult(cwhm, requestcode, status, labelname, type);
        }
    }
}
