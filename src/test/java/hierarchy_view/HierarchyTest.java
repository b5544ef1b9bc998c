/*
 * Checks the hierarchy screen opened from the main drawer. It covers the tree built from the
 * server's rows, which of the tree's nodes open a person's screen, and the list view with its
 * search and remembered choice. Each test signs in with a fresh driver, selects the screen and
 * waits until the tree's recycler has five children. Two static helpers read a graph node's name
 * and the ordered texts of recycler rows, and the assertions compare these texts in order.
 */
package hierarchy_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import dev.bandb.graphview.graph.Graph;
import dev.bandb.graphview.graph.Node;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelrevia.ColumnWiseResultHashMap;
import start.AppDriver;


/** The drawer's Hierarchy: the organisation's tree from the stand-in's rows, and its list with search. */
@RunWith(RobolectricTestRunner.class)
public class HierarchyTest {
    AppDriver app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = app.signIn("9876543210");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    static String name(Node node) {
        // A node's data is cast to UserInformation and its name read, so a node holding anything
        // else fails the test.
        return ((UserInformation) node.getData()).getName();
    }

    /** The shown texts of the list's rows (or the tree's nodes), in order. */
    static List<String> shown(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        // Only children containing a view with the given id add a text, so R.id.textView skips the
        // organisation node and R.id.orgname keeps only that node.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    @Test
    public void theTreeIsDrawnFromTheServersRowsAndOpensThoseTheUserMayView() {
        main.onScreenSelected(R.id.hierarchy);
        Hierarchy_View_Main_V2 screen = (Hierarchy_View_Main_V2) app.awaitNext(5000);
        // Five children: the organisation's node plus four people.
        app.waitFor("the tree", 10000, () -> screen.recycler.getChildCount() == 5);
        // The log line shows the tree was requested with the signed-in user's ID.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("Organisation_Heirarchy_GetListV2 @UserID=N'101'")));

        Graph graph = screen.graphAdapter.getGraph();
        List<String> edges = new ArrayList<>();
        // Edges are collected parent by parent in the graph's node order, so the assertion fixes
        // that order as well.
        for (Node parent : graph.getNodes()) {
            for (Node child : graph.getSuccessors(parent)) edges.add(name(parent) + " > " + name(child));
        }
        assertEquals(List.of("Demo Organisation > Rahul Mehta", "Rahul Mehta > Asha Verma", "Asha Verma > Priya Nair", "Asha Verma > Karan Singh"), edges);
        assertEquals(List.of("Rahul Mehta", "Asha Verma", "Priya Nair", "Karan Singh"), shown(screen.recycler, R.id.textView));
        assertEquals(List.of("Demo Organisation"), shown(screen.recycler, R.id.orgname));
        // Only the last child shows the on-leave mark, and the others keep it INVISIBLE rather
        // than GONE.
        assertEquals(View.VISIBLE, screen.recycler.getChildAt(4).findViewById(R.id.onLeaveImg).getVisibility());
        assertEquals(View.INVISIBLE, screen.recycler.getChildAt(3).findViewById(R.id.onLeaveImg).getVisibility());

        // the manager's node (ViewMode 0) opens nothing; a team member's opens her screen
        assertFalse(screen.recycler.getChildAt(1).hasOnClickListeners());
        // Clicking child 3 starts UserInfo_Main_v3 with the row passed as a serialized
        // ColumnWiseResultHashMap, whose EmpID at row 0 is the clicked person's ID.
        screen.recycler.getChildAt(3).performClick();
        Intent priya = shadowOf(screen).getNextStartedActivity();
        assertEquals("drabetia.UserInfo_Main_v3", priya.getComponent().getClassName());
        assertEquals("103", ((ColumnWiseResultHashMap) priya.getSerializableExtra("data")).getColumnValue("EmpID", 0));
    }

    @Test
    public void theListSearchesNamesAndRolesAndTheChoiceOfViewIsKept() {
        main.onScreenSelected(R.id.hierarchy);
        Hierarchy_View_Main_V2 screen = (Hierarchy_View_Main_V2) app.awaitNext(5000);
        app.waitFor("the tree", 10000, () -> screen.recycler.getChildCount() == 5);

        // The toggle switches to the list and hides the zoom control.
        screen.toggle.performClick();
        app.idle(300);
        assertEquals(View.GONE, screen.zoom.getVisibility());
        assertEquals(List.of("Rahul Mehta", "Asha Verma", "Priya Nair", "Karan Singh"), shown(screen.listRecycler, R.id.empname));
        // setQuery with submit false filters while typing, and each query is followed by an idle
        // so the adapter can refresh.
        screen.searchView.setQuery("exec", false);
        app.idle(300);
        assertEquals(List.of("Priya Nair", "Karan Singh"), shown(screen.listRecycler, R.id.empname));
        screen.searchView.setQuery("kar", false);
        app.idle(300);
        assertEquals(List.of("Karan Singh"), shown(screen.listRecycler, R.id.empname));

        // the next visit opens on the list
        screen.finish();
        // finish does not move the driver back, so current is set to main by hand before the
        // screen is selected again.
        app.current = main;
        main.onScreenSelected(R.id.hierarchy);
        Hierarchy_View_Main_V2 again = (Hierarchy_View_Main_V2) app.awaitNext(5000);
        // The second visit opens on the list, with four rows and the spinner at position 1.
        app.waitFor("the list", 10000, () -> again.listRecycler.getChildCount() == 4);
        assertEquals(1, again.spinner.getSelectedItemPosition());
    }
}
