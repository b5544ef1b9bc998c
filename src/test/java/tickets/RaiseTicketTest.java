/*
 * Robolectric tests raise tickets through AddTicket_MainV3 using TicketScreens helpers. Each
 * starts on the tickets screen that setUp opened, fills the form through its child screens
 * (category list, employee selectors, date picker, stage editor), saves, and reads the submit call
 * the server recorded. The form opens the category list on its own as soon as it starts, so each
 * path deals with that second screen before using the form. The tests cover a single ticket with a
 * due date, the checks that block sending until category, description and both people are given,
 * and a two-stage ticket sent through the linked submit call instead.
 */
package tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tickets.TicketScreens.*;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.Switch;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import start.AppDriver;

/** Raising a ticket from the tickets screen: AddTicket_MainV3 with its pickers and stages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RaiseTicketTest {
    AppDriver app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // Every test begins with the tickets screen showing, since openForm and the list
        // assertions click and read it.
        main = openTicketsScreen(app);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Opens the form with the tickets screen's Add button and picks the category the form asks for first. */
    Activity openForm(String category) {
        main.findViewById(R.id.addbtn).performClick();
        // Two screens start in turn: first the form, then the category list the form opens by
        // itself.
        Activity form = app.awaitNext(5000);
        Activity categories = app.awaitNext(5000);
        // Lets the category list draw its rows so that tapRow can find the row by its text.
        settle(app, 300);
        tapRow(app, category, 0);
        // Waits for the category list to close and makes the form current again.
        back(app, form, categories);
        return form;
    }

    @Test
    public void raisesTicketWithCategoryAssigneeAndDueDate() {
        Activity form = openForm("IT");
        type(form, R.id.description, "Replace the cracked monitor screen");
        pickEmployee(app, form.findViewById(R.id.allocatedTo), "Karan Singh");
        pickEmployee(app, form.findViewById(R.id.checkedBy), "Asha Verma");
        ((Switch) form.findViewById(R.id.duedateswitch)).setChecked(true);
        Activity datePicker = app.awaitNext(5000);
        Calendar due = Calendar.getInstance();
        // Computed from today, so the date expected in the call is always three days ahead of when
        // the test runs.
        due.add(Calendar.DAY_OF_MONTH, 3);
        ((DatePicker) datePicker.findViewById(R.id.datePicker)).updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        datePicker.findViewById(R.id.okbtn).performClick();
        back(app, form, datePicker);

        form.findViewById(R.id.save).performClick();
        String call = awaitCall(app, "AddTicket_SubmitV4");
        assertTrue(call, call.contains("@Description=N'Replace the cracked monitor screen',@CategoryID=N'6',@UserID=N'101',@AllocatedTo=N'104',@CheckedBy=N'101'"));
        // The format pads month and day to two digits, giving year-mm-dd as the app sends it.
        assertTrue(call, call.contains(String.format("@DueDate=N'%1$tY-%1$tm-%1$td", due)));
        awaitText(app, "Ticket raised, it is now with its allocated person.");

        // The success dialog's yes button opens the new ticket.
        tapYes(app);   // Go To Ticket
        TicketView_Main ticket = (TicketView_Main) app.awaitNext(5000);
        awaitText(app, "You raised a ticket to Karan Singh");
        assertTrue(screen(app), shows(app, "Replace the cracked monitor screen"));
        ticket.finish();

        // The new ticket joined the tickets screen's list.
        app.current = main;
        awaitText(app, "Replace the cracked monitor screen");
        assertTrue(screen(app), shows(app, "4 Tickets"));
    }

    @Test
    public void nothingIsSentUntilCategoryDescriptionAndPeopleAreGiven() {
        main.findViewById(R.id.addbtn).performClick();
        Activity form = app.awaitNext(5000);
        Activity categories = app.awaitNext(5000);
        // The category list is closed without a choice, so the form has no category when save is
        // pressed.
        categories.finish();   // the user closes the category list without choosing
        back(app, form, categories);

        form.findViewById(R.id.save).performClick();
        settle(app, 300);
        assertEquals("Category not selected", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.categoryImg).performClick();
        categories = app.awaitNext(5000);
        settle(app, 300);
        tapRow(app, "Finance", 0);
        back(app, form, categories);
        // Pressed with a category but no description; the assertion below shows nothing was sent.
        form.findViewById(R.id.save).performClick();
        type(form, R.id.description, "Approve the team dinner bill");
        form.findViewById(R.id.save).performClick();
        pickEmployee(app, form.findViewById(R.id.allocatedTo), "Priya Nair");
        // Pressed with no checked-by person set, which still sends nothing.
        form.findViewById(R.id.save).performClick();
        settle(app, 500);
        // None of the four saves above sent the submit call.
        assertEquals(0, calls(app, "AddTicket_SubmitV4"));

        pickEmployee(app, form.findViewById(R.id.checkedBy), "Rahul Mehta");
        form.findViewById(R.id.save).performClick();
        String call = awaitCall(app, "AddTicket_SubmitV4");
        // The second pick of a category replaces the empty choice, and both people chosen later
        // are sent.
        assertTrue(call, call.contains("@CategoryID=N'4'") && call.contains("@AllocatedTo=N'103',@CheckedBy=N'100'"));
    }

    @Test
    public void aSecondStageGoesToItsOwnPeopleAndTheTicketIsRaisedInStages() {
        Activity form = openForm("Training");
        type(form, R.id.description, "Induction for the March batch");
        pickEmployee(app, form.findViewById(R.id.allocatedTo), "Karan Singh");
        pickEmployee(app, form.findViewById(R.id.checkedBy), "Asha Verma");
        // a due date picked and then switched off again is not sent
        ((Switch) form.findViewById(R.id.duedateswitch)).setChecked(true);
        Activity datePicker = app.awaitNext(5000);
        // The date picker's default date is accepted, and switching off right after must drop it.
        datePicker.findViewById(R.id.okbtn).performClick();
        back(app, form, datePicker);
        ((Switch) form.findViewById(R.id.duedateswitch)).setChecked(false);

        form.findViewById(R.id.addstage).performClick();
        Activity stage = app.awaitNext(5000);
        settle(app, 300);
        // The stage editor labels the new stage as the second of two.
        assertTrue(screen(app), shows(app, "Stage 2/2"));
        // Allocated to offers the people a ticket can go to, checked by those who may check it.
        ((custom_widgets.HRTextView) stage.findViewById(R.id.allocatedTo)).valuetxt.performClick();
        Activity selector = app.awaitNext(5000);
        settle(app, 300);
        // The selector shows only the people a ticket may be allocated to, so one listed as a
        // checker is absent here.
        assertTrue(screen(app), shows(app, "Priya Nair") && !shows(app, "Rahul Mehta"));
        tapRow(app, "Priya Nair", 0);
        back(app, stage, selector);
        pickEmployee(app, stage.findViewById(R.id.checkedBy), "Rahul Mehta");
        stage.findViewById(R.id.okbtn).performClick();
        back(app, form, stage);
        // Both stages are now listed on the form, and the single allocated-to field is hidden.
        assertTrue(screen(app), shows(app, "Stage 1 / 2") && shows(app, "Stage 2 / 2"));
        assertFalse(form.findViewById(R.id.allocatedTo).isShown());

        form.findViewById(R.id.save).performClick();
        String call = awaitCall(app, "AddTicket_Linked_SubmitV4");
        // Each stage's people are joined in stage order, stage one first, into one parameter for
        // each role.
        assertTrue(call, call.contains("@AllocatedToEmpIDs=N'104$1*2$$$103',@CheckedByEmpIDs=N'101$1*2$$$100'"));
        // Each stage sends -1 as its due date because the switch was turned off before saving.
        assertTrue(call, call.contains("@DueDates=N'-1$1*2$$$-1'"));
        awaitText(app, "Ticket raised in stages.");
        // A ticket with stages goes only through the linked submit call, never the single one.
        assertEquals(0, calls(app, "AddTicket_SubmitV4"));
    }
}
