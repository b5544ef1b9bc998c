/*
 * Signs in as user 101 and works through her team. It covers the drawer's subordinates list and a
 * member's UserInfo_Main_v3 screen with the list screens its tiles open. It also covers removing a
 * member after a confirmation, and her own screen compared with a member's. loaded() waits for a
 * person's details and tile adapter. clickAll() taps every clickable view under a row and collects
 * the intents it started, and empId() reads which person each intent carries. Together these let a
 * test check both which screens open and for whom.
 */
package drabetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pelrevia.ColumnWiseResultHashMap;
import start.AppDriver;

/** The team: the drawer's subordinates, a member's screen and its lists, and what a manager may do there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")   // a phone's screen: the person's screen shows her tiles below its header
public class TeamTest {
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

    /**
     * The subordinates item shows the team list inside MainActivity itself; the wait returns the
     * RecyclerView once findViewById finds it.
     */
    RecyclerView drawerTeam() {
        main.onScreenSelected(R.id.subordinates);
        return app.waitFor("the team list", 10000, () -> main.findViewById(R.id.recycler));
    }

    UserInfo_Main_v3 loaded(UserInfo_Main_v3 screen) {
        // The short idle after the data check gives the tiles time to bind before rows are read.
        app.waitFor("the person's details", 10000, () -> screen.data != null && screen.data.get("BasicInfo") != null && screen.recyclerAdapter != null);
        app.idle(300);
        return screen;
    }

    /**
     * Taps every shown view of the tree that reacts to clicks, photos aside (each opens that person's
     * own screen), and lists the screens the clicks started.
     */
    List<Intent> clickAll(View view) {
        List<Intent> started = new ArrayList<>();
        // isShown is false if the view or any of its ancestors is not visible, so a hidden subtree
        // is skipped as a whole.
        if (!view.isShown()) return started;
        // Photos are left out: a click on one opens that person's own screen and would add intents
        // that do not belong to the tile.
        if (view.hasOnClickListeners() && !(view instanceof android.widget.ImageView)) {
            app.tap(view);
            // Drains, in order, every intent the tap started on the current screen, so a view that
            // starts two screens adds two entries.
            for (Intent i; (i = shadowOf(app.current).getNextStartedActivity()) != null; ) started.add(i);
        }
        if (view instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) started.addAll(clickAll(((ViewGroup) view).getChildAt(c)));
        }
        return started;
    }

    static String empId(Intent i) {
        // Screens take the person under either "userdetails" or "data"; the EmpID of the first row
        // of whichever is present is returned.
        ColumnWiseResultHashMap person = (ColumnWiseResultHashMap) (i.hasExtra("userdetails") ? i.getSerializableExtra("userdetails") : i.getSerializableExtra("data"));
        return person.getColumnValue("EmpID", 0);
    }

    @Test
    public void aTeamMembersScreenShowsHerTilesAndEachOpensHerList() {
        Rows.named(app, drawerTeam(), "Priya Nair").performClick();
        UserInfo_Main_v3 priya = loaded((UserInfo_Main_v3) app.awaitNext(5000));
        // The details request pairs the signed-in UserID 101 with the member's EmpID 103.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("User_Information_GetValueV4 @UserID=N'101',@EmpID=N'103'")));
        assertTrue(app.texts().contains("Priya Nair (EMP103)"));

        TreeMap<String, String> opened = new TreeMap<>();
        for (int p = 0; p < priya.recyclerAdapter.getItemCount(); p++) {
            for (Intent i : clickAll(Rows.at(app, priya.list, p))) {
                // Removes a leading dot if the short class name has one. When a screen is opened
                // again, merge appends its EmpID after a comma, so "103,103" means two taps opened
                // that screen for her.
                opened.merge(i.getComponent().getShortClassName().replaceFirst("^\\.", ""), empId(i), (a, b) -> a + "," + b);
            }
        }
        // Both sides are TreeMaps, so the comparison does not depend on the order in which tiles
        // were clicked.
        TreeMap<String, String> expected = new TreeMap<>();
        expected.put("drabetia.SubordinatesListActivity", "103");
        expected.put("drabetia.WorkHistory_Main", "103");
        expected.put("expense.ExpenseListScreen", "103");
        expected.put("field_pass.FieldPassListScreen", "103");
        expected.put("flag.FlagsListActivity", "103");
        expected.put("kpi.KPIPendencyList_Activity", "103");
        expected.put("leaves.LeavesList_Activity", "103,103");      // the leave summary and her current leaves
        expected.put("location_tracker.LiveTrackerTimelineMap", "103");
        expected.put("tickets.TicketsList_Activity", "103");
        expected.put("todo.Activity_ToDoList", "103,103,103,103,103"); // its button and each of its four counts
        assertEquals(expected, opened);
    }

    @Test
    public void removingAMemberFromTheListAsksFirstThenReloadsTheTeam() {
        RecyclerView team = drawerTeam();
        Rows.named(app, team, "Karan Singh").performLongClick();
        Dialog menu = app.dialog();
        // The long-press menu shows the name of the member it acts on.
        assertEquals("Karan Singh", ((android.widget.TextView) menu.findViewById(R.id.username)).getText().toString());
        menu.findViewById(R.id.removeuser).performClick();
        assertTrue(app.texts().contains("Are you sure you want to remove Karan from this organization?\n\nAfter doing so this person will be unable to use this app."));
        // The log size is taken before Cancel; an unchanged size afterwards shows that Cancel sent
        // no request at all.
        int calls = app.server.getLog().size();
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.idle(300);
        assertEquals(calls, app.server.getLog().size());

        // Counted after the cancel, so the reload after the confirmed removal is the one extra
        // list request.
        long loads = app.server.getLog().stream().filter(l -> l.contains("Manager_Subordinates_GetList")).count();
        Rows.named(app, team, "Karan Singh").performLongClick();
        app.dialog().findViewById(R.id.removeuser).performClick();
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("the server's answer", 10000, () -> app.texts().contains("The employee has been removed from Demo Organisation."));
        // Karan's EmpID is 104, sent with the manager's UserID 101.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("Manager_RemoveUser @UserID=N'101',@EmpID=N'104'")));
        app.waitFor("the team reloaded", 10000, () -> app.server.getLog().stream().filter(l -> l.contains("Manager_Subordinates_GetList @EmpID=N'101'")).count() == loads + 1);
    }

    @Test
    public void yourOwnScreenOffersEditingAndYourListsAndYourTeamWhoseScreensOfferTheManagersActions() {
        main.onScreenSelected(R.id.profile);
        UserInfo_Main_v3 own = loaded((UserInfo_Main_v3) app.awaitNext(5000));
        // On her own screen she can edit but has no call button, and her menu hides the manager
        // change, removal and meeting entries.
        assertEquals(View.VISIBLE, own.editprofilebtn.getVisibility());
        assertEquals(View.GONE, own.callbtn.getVisibility());
        own.menu.performClick();
        assertEquals(View.GONE, own.menuView.findViewById(R.id.managerchangell).getVisibility());
        assertEquals(View.GONE, own.menuView.findViewById(R.id.removefromorgll).getVisibility());
        assertEquals(View.GONE, own.menuView.findViewById(R.id.callmeetingll).getVisibility());
        // The menu dialog is closed so that later clicks reach the screen.
        own.menuDialog.cancel();

        // her own expenses and field passes, as a member's screen offers hers
        View others = Rows.with(app, own.list, R.id.grid);
        // The grid row must show exactly these two tiles; the wait allows them to appear after the
        // row is bound.
        app.waitFor("her lists' tiles", 5000, () -> Rows.texts(others).equals(List.of("Expense", "Field Pass")));
        List<String> opened = new ArrayList<>();
        for (Intent i : clickAll(others)) opened.add(i.getComponent().getClassName() + " " + empId(i));
        // Both intents carry her own EmpID 101: the same list screens a member's tiles open, now
        // for herself.
        assertEquals(List.of("expense.ExpenseListScreen 101", "field_pass.FieldPassListScreen 101"), opened);

        own.subordinatesll.performClick();
        SubordinatesListActivity team = (SubordinatesListActivity) app.awaitNext(5000);
        assertTrue(app.texts().contains("Your Subordinates"));
        // Karan must appear in this list as well, even though only Priya is opened.
        Rows.named(app, team.recycler, "Karan Singh");
        Rows.named(app, team.recycler, "Priya Nair").performClick();
        UserInfo_Main_v3 priya = loaded((UserInfo_Main_v3) app.awaitNext(5000));
        // On a member's screen the controls swap: no edit button, a call button, and the removal
        // entry shown in the menu.
        assertEquals(View.GONE, priya.editprofilebtn.getVisibility());
        assertEquals(View.VISIBLE, priya.callbtn.getVisibility());
        priya.menu.performClick();
        assertEquals(View.VISIBLE, priya.menuView.findViewById(R.id.removefromorgll).getVisibility());
        priya.menuView.findViewById(R.id.managerchangell).performClick();
        assertTrue(app.texts().contains("Are you sure you want to change manager of Priya?\n\nAfter doing so this person will be unable to use this app until registered under new manager."));
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("the server's answer", 10000, () -> app.texts().contains("The employee has been released and can register under a new manager."));
        // The manager change is sent for the member's EmpID 103 under the manager's UserID 101.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("Manager_UserChangeManager @UserID=N'101',@EmpID=N'103'")));
    }
}
