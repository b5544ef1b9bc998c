/*
 * Checks MainActivity after sign-in: every drawer entry and add-menu button (driven by the DRAWER
 * and ADD tables), the header's QR, web login, notification and ticket buttons, and the counts the
 * drawer shows once NotificationService has run. id() turns an entry's name into a resource id so
 * the tables can hold plain names. nextStarted() looks for a started activity on the given
 * activity and then on the application, which catches screens started from either. Each test signs
 * in on its own.
 */
package com.valtavel.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import notification.NotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppDriver;
import tickets.TicketsListFragmentV2;

/** MainActivity around home: the drawer's screens, the add menu, the header's buttons, the drawer's counts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Each drawer entry (res/menu/navigation_menu.xml) and the fragment it shows or the screen it starts. */
    static final String[][] DRAWER = {
            {"meetings", "meetings.MeetingsListFragment"}, {"ticket", "tickets.TicketsListFragmentV2"},
            {"activities", "velnoria.YourActivitiesListFragment"}, {"kpi", "kpi.KpiPendancyListFragment"},
            {"todo", "todo.Activity_ToDoList"}, {"approval", "brivatec.ApprovalsListFragment"},
            {"subordinates", "talsanex.SubordinatesListFragment"}, {"hierarchy", "hierarchy_view.Hierarchy_View_Main_V2"},
            {"leaves", "leaves.LeavesListFragment"}, {"broadcast", "broadcast.BroadcastsListFragment"},
            {"reports", "reports.ReportListFragmentV2"}, {"reconcile", "miderel.ActivityReconciliationListFragment"},
            {"history", "drabetia.WorkHistory_Main"}, {"payroll", "payroll.PayrollFragment"},
            {"payslips", "payroll.MyPayslipsListFragment"}, {"console", "console.ConsoleListFragment"},
            {"howto", "lantaro.HowToListFragment"}, {"help", "com.valtavel.hr.HelpActivity"},
            {"profile", "drabetia.UserInfo_Main_v3"}, {"referandearn", "refer.ReferActivity"},
            {"subscriptions", "custom_widgets.WebView"}, {"appinfo", "com.valtavel.hr.AppInfo"},
            {"home", "home.HomeFragment"}};

    /** The add menu's buttons and the add screen each starts. */
    static final String[][] ADD = {
            {"activity", "obvero.AddActivityScreen"}, {"kpi", "kpi.AddKPIScreen"}, {"leave", "leaves.AddLeaveScreen"},
            {"broadcast", "broadcast.AddBroadcastScreen"}, {"ticket", "tickets.AddTicket_MainV3"},
            {"meeting", "meetings.AddMeeting_Main"}, {"gpass", "gate_pass.AddGatePassScreen"},
            {"expense", "expense.AddExpenseScreen"}, {"field_pass", "field_pass.AddFieldPassScreen"}};

    int id(String name) {
        // getIdentifier returns 0 when no id has that name, so a mistyped table entry selects or
        // finds nothing instead of throwing here.
        return app.context.getResources().getIdentifier(name, "id", app.context.getPackageName());
    }

    Intent nextStarted(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Returns null only when neither the activity nor the application has started anything.
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void everyDrawerEntryAndAddButtonOpensItsScreen() {
        MainActivity main = app.signIn("9876543210");
        NavigationView drawer = main.findViewById(R.id.navigationlist);
        // The table needs exactly one row per menu item, so a drawer entry added without a row
        // fails here.
        assertEquals(DRAWER.length, drawer.getMenu().size());

        for (String[] entry : DRAWER) {
            // An entry either starts an activity, which nextStarted finds, or swaps MainActivity's
            // fragment, which is checked instead.
            main.onScreenSelected(id(entry[0]));
            app.idle(600);
            Intent started = nextStarted(main);
            if (started != null) {
                // The entry's name is the assertion message, so a failure says which entry went
                // wrong.
                assertEquals(entry[0], entry[1], started.getComponent().getClassName());
            } else {
                assertEquals(entry[0], entry[1], main.currFragment.getClass().getName());
                assertTrue(entry[0], main.currFragment.isAdded() && main.currFragment.getView() != null);
                // Only the first four characters of the drawer title and the bar title are
                // compared, so the two titles may differ after that.
                assertEquals(entry[0], drawer.getMenu().findItem(id(entry[0])).getTitle().toString().substring(0, 4),
                        main.screen.getText().toString().substring(0, 4));
            }
            if (entry[0].equals("ticket")) {
                // tickets have search and filter in the bar; the filter opens the tickets' filters
                assertEquals(View.VISIBLE, main.searchView.getVisibility());
                // The filter button is checked while the ticket list is on screen, because only
                // that screen shows search and filter in the bar.
                main.filterbtn.performClick();
                assertEquals("filters.FilterActivity", nextStarted(main).getComponent().getClassName());
            }
        }
        // DRAWER ends with home, so these check that the bar's search and filter are hidden again
        // once the ticket list is left.
        assertEquals(View.GONE, main.searchView.getVisibility());
        assertEquals(View.GONE, main.filterbtn.getVisibility());

        for (String[] add : ADD) {
            // The add menu is opened again before each button is clicked.
            main.findViewById(R.id.add_menu).performClick();
            main.findViewById(id(add[0])).performClick();
            app.idle(200);
            assertEquals(add[0], add[1], nextStarted(main).getComponent().getClassName());
        }
    }

    @Test
    public void theHeaderOpensYourQrCodeWebLoginNotificationsAndTickets() {
        MainActivity main = app.signIn("9876543210");
        View header = main.findViewById(R.id.nv);
        // The header shows the signed-in user's name.
        assertEquals("Asha Verma", ((TextView) header.findViewById(R.id.name)).getText().toString());

        header.findViewById(R.id.qrcode).performClick();
        Activity qr = app.awaitNext(5000);
        // The QR picture appears only after the server's answer, which the log line below
        // confirms.
        app.waitFor("the QR code", 10000, () -> ((ImageView) qr.findViewById(R.id.qrcode)).getDrawable() != null);
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("HRApp_Droid_Proc_User_GetQR @EmpID=N'101'")));

        // app.current is set back to main so that awaitNext looks for what the next header button
        // starts.
        app.current = main;
        header.findViewById(R.id.weblogin).performClick();
        app.awaitNext(5000);
        app.waitFor("the web code", 10000, () -> app.texts().contains("482913"));
        assertTrue(app.texts().contains("377120"));

        app.current = main;
        main.openNotificationbtn.performClick();
        assertEquals("notification.InAppNotification", nextStarted(main).getComponent().getClassName());
        // Unlike the notification button, the ticket button swaps in the ticket list fragment
        // instead of starting an activity.
        main.openticketbtn.performClick();
        app.idle(600);
        assertTrue(main.currFragment instanceof TicketsListFragmentV2);
        assertEquals("Your Tickets", main.screen.getText().toString());
    }

    @Test
    public void theServersCountsShowInTheDrawerAndWhatIsNewUntilTheScreenIsOpened() {
        MainActivity main = app.signIn("9876543210");
        // the user last opened Tickets when there were 5 of them
        UserInformation.saveString(app.context, "TotalTickets", "5");
        // MainActivity starts NotificationService 5 s after it shows, as nothing is cached yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Other services can be started earlier, so the queue is read until NotificationService
        // comes up; if it never does, the read returns null and the loop fails with a
        // NullPointerException.
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(NotificationService.class.getName()));
        // Robolectric does not run started services by itself, so the captured intent is run here:
        // create, then startCommand with flags 0 and start id 1.
        Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
        NavigationView drawer = main.findViewById(R.id.navigationlist);
        View tickets = drawer.getMenu().findItem(R.id.ticket).getActionView();
        View approvals = drawer.getMenu().findItem(R.id.approval).getActionView();
        // The counts arrive asynchronously and show once the ticket count has text.
        app.waitFor("the counts", 10000, () -> ((TextView) tickets.findViewById(R.id.msgCount)).getText().length() > 0);

        // The counts request names the organisation's database and the user's id.
        assertTrue(app.server.getLog().contains("updatenotifyV2.php {dbname=demo_org, userid=101}"));
        assertEquals("2", ((TextView) tickets.findViewById(R.id.msgCount)).getText().toString());
        // The button's badge shows the same 2 pending tickets as the drawer.
        assertEquals(2, main.openticketbtn.getBadgeValue());
        // 2 pending and 5 closed now, 5 when last opened
        assertEquals("2 new", ((TextView) tickets.findViewById(R.id.newcount)).getText().toString());
        // approvals are seen for the first time: their count is the starting point, nothing new
        assertEquals("3", ((TextView) approvals.findViewById(R.id.msgCount)).getText().toString());
        assertEquals(View.GONE, approvals.findViewById(R.id.newcount).getVisibility());

        main.onScreenSelected(R.id.ticket);
        app.idle(600);
        // Opening tickets hides the new count and stores 7 (2 pending plus 5 closed) as the total
        // that later counts are compared with.
        assertEquals(View.GONE, tickets.findViewById(R.id.newcount).getVisibility());
        assertEquals("7", UserInformation.getString(app.context, "TotalTickets"));
    }
}
