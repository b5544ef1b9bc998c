package tickets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import custom_widgets.HRTextView;

import java.time.Duration;
import java.util.stream.Collectors;

import start.AppDriver;

/** How a user gets around the ticket screens, for the tickets tests (not a test itself). */
public class TicketScreens {

    /** Runs the main looper for about ms, letting worker threads answer and delayed posts run. */
    public static void settle(AppDriver app, long ms) {
        app.idle(60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        app.idle(60);
    }

    /** Waits until the server has been called with a query containing text. */
    public static String awaitCall(AppDriver app, String text) {
        return app.waitFor("a call with " + text, 10000, () -> app.server.getLog().stream().filter(l -> l.contains(text)).findFirst().orElse(null));
    }

    public static long calls(AppDriver app, String text) {
        return app.server.getLog().stream().filter(l -> l.contains(text)).count();
    }

    /** The shown view whose text contains text, or null. */
    public static TextView findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Waits until the current screen, or the dialog on top of it, shows text. */
    public static TextView awaitText(AppDriver app, String text) {
        return app.waitFor("\"" + text + "\"", 10000, () -> {
            TextView v = app.dialog() != null && app.dialog().getWindow() != null ? findText(app.dialog().getWindow().getDecorView(), text) : null;
            return v != null ? v : findText(app.current.getWindow().getDecorView(), text);
        });
    }

    public static boolean shows(AppDriver app, String text) {
        return app.texts().stream().anyMatch(t -> t.contains(text));
    }

    public static String screen(AppDriver app) {
        return app.texts().stream().collect(Collectors.joining(" | "));
    }

    /** Taps the row (of a list, or the view with id rowId) holding the text. */
    public static void tapRow(AppDriver app, String text, int rowId) {
        View v = awaitText(app, text);
        while (rowId != 0 ? v.getId() != rowId : !(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
        app.tap(v);
    }

    /** The user taps a button of the dialog on top. */
    public static void tapDialog(AppDriver app, int which) {
        AlertDialog d = (AlertDialog) app.waitFor("a dialog", 10000, app::dialog);
        d.getButton(which).performClick();
        settle(app, 200);
    }

    public static void tapYes(AppDriver app) {
        tapDialog(app, DialogInterface.BUTTON_POSITIVE);
    }

    /** The child screen finished: its result goes back to the screen that started it. */
    public static void back(AppDriver app, Activity parent, Activity child) {
        app.waitFor(child.getClass().getSimpleName() + " to finish", 10000, child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        app.current = parent;
        settle(app, 300);
    }

    /** A device screen (picker, camera, chooser) the current screen started answers with result. */
    public static void deviceAnswers(AppDriver app, int resultCode, Intent result) {
        Intent started = app.waitFor("the device screen", 10000, () -> shadowOf(app.current).getNextStartedActivity());
        shadowOf(app.current).receiveResult(started, resultCode, result);
        settle(app, 300);
    }

    /** Picks the employee named name in the EmployeeSelector a tap on field opens. */
    public static void pickEmployee(AppDriver app, HRTextView field, String name) {
        Activity parent = app.current;
        field.valuetxt.performClick();
        Activity selector = app.awaitNext(5000);
        settle(app, 300);
        tapRow(app, name, 0);
        back(app, parent, selector);
    }

    public static void type(Activity screen, int hrTextViewId, String text) {
        ((HRTextView) screen.findViewById(hrTextViewId)).valuetxt.setText(text);
    }

    /** Signs in and opens the drawer's tickets screen; waits for its list. */
    public static MainActivity openTicketsScreen(AppDriver app) {
        MainActivity main = app.signIn("9876543210");
        main.onScreenSelected(R.id.ticket);
        // A new user's screen asks twice (its first load, and again as nothing is stored yet); each
        // answer builds the list anew. Waits for the last one to be shown and done.
        app.waitFor("the second load", 10000, () -> calls(app, "Ticket_GetListV3 @UserID=N'101',@PageRecID=N'-1',@Mode=N'0'") == 2);
        app.idle(500);
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.recycler);
        app.waitFor("the tickets", 10000, () -> {
            TicketsListAdapterV3 shown = main.ticketsListFragment.pendingListAdapter;
            return shown != null && list.getAdapter() == shown && !shown.updating && !shown.searching
                    && ((TextView) main.findViewById(R.id.ticketcount)).getText().length() > 0;
        });
        settle(app, 300);
        return main;
    }

    /** Taps the ticket whose text is shown in the list; waits for its chat. */
    public static TicketView_Main openTicket(AppDriver app, String text) {
        tapRow(app, text, R.id.tile);
        TicketView_Main ticket = (TicketView_Main) app.awaitNext(5000);
        app.waitFor("the chat", 10000, () -> ticket.chatView.getVisibility() == View.VISIBLE || ticket.closedMsg.getVisibility() == View.VISIBLE);
        settle(app, 500);
        return ticket;
    }
}
