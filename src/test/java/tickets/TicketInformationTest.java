/*
 * Works through a ticket's information screen, which setUp opens from the ticket. The tests cancel
 * a ticket with and then without a reason, hand it over to another team member, and edit its
 * description while the category stays locked. Each change runs in a child screen that, on
 * success, closes itself and then the information screen. assertTicketReloaded passes each result
 * back in turn, so the ticket screen fetches the ticket again.
 */
package tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tickets.TicketScreens.*;

import android.app.Activity;
import android.view.View;

import com.valtavel.hr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** A ticket's information screen (TicketView_Information): cancel, substitute and edit, as the ticket's rights allow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TicketInformationTest {
    AppDriver app;
    TicketView_Main ticket;
    /**
     * The information screen, parent of each test's child screen and itself a child of the ticket
     * screen.
     */
    Activity info;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        openTicketsScreen(app);
        ticket = openTicket(app, "Laptop battery drains");
        ticket.findViewById(R.id.information).performClick();
        info = app.awaitNext(5000);
        // This text appears once the ticket's information has loaded, so the buttons then reflect
        // what the ticket allows.
        awaitText(app, "Battery replacement is covered by the warranty.");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** After the change the information screen closes and the ticket screen loads the ticket again. */
    void assertTicketReloaded(Activity dialog) {
        // The child has to finish first; its result reaches info, which should then be finishing
        // as well.
        back(app, info, dialog);
        assertTrue(info.isFinishing());
        back(app, ticket, info);
        // Two loads are expected: the one made when the ticket opened, plus the reload after the
        // change.
        app.waitFor("the ticket loaded again", 5000, () -> calls(app, "Ticket_Information_GetValueV2 @TicketID=N'311'") == 2);
    }

    @Test
    public void cancellingNeedsAReasonThenCancelsTheTicket() {
        info.findViewById(R.id.deletebtn).performClick();
        Activity cancel = app.awaitNext(5000);
        cancel.findViewById(R.id.okbtn).performClick();
        tapYes(app);
        // A blank reason is still sent; the refusal arrives afterwards as the message below rather
        // than from a check on the device.
        assertTrue(awaitCall(app, "Ticket_Cancel_Submit").contains("@TicketID=N'311',@UserID=N'101',@Remarks=N''"));
        awaitText(app, "Please give a reason for cancelling the ticket.");
        tapYes(app);   // OK
        // After the refusal the cancel screen stays open so that a reason can be typed.
        assertFalse(cancel.isFinishing());

        type(cancel, R.id.remarksTxt, "Karan found a spare battery");
        cancel.findViewById(R.id.okbtn).performClick();
        tapYes(app);
        // Counting by the remarks text is needed, because awaitCall on the call's name would match
        // the first, refused call.
        app.waitFor("the second cancel", 5000, () -> calls(app, "@Remarks=N'Karan found a spare battery'") == 1);
        awaitText(app, "Ticket #311 cancelled.");
        tapYes(app);
        assertTicketReloaded(cancel);
    }

    @Test
    public void aTicketIsHandedOverToAnotherOfTheTeam() {
        info.findViewById(R.id.substituteBtn).performClick();
        Activity substitution = app.awaitNext(5000);
        awaitText(app, "Currently allocated to Karan Singh");
        awaitCall(app, "AddTicket_GetFormData");
        settle(app, 300);
        // With nobody chosen the OK button brings up no dialog, which the null check two steps
        // later confirms.
        substitution.findViewById(R.id.okbtn).performClick();   // nobody chosen yet
        settle(app, 200);
        assertEquals(null, app.dialog());

        custom_widgets.HRTextView substitute = substitution.findViewById(R.id.allocatedTo);
        substitute.valuetxt.performClick();
        Activity selector = app.awaitNext(5000);
        settle(app, 300);
        // The selector lists the team without the person the ticket is currently with.
        assertTrue(screen(app), shows(app, "Priya Nair") && !shows(app, "Karan Singh"));   // not the one it is with
        // A rowId of 0 makes tapRow climb to the list's direct child and tap it.
        tapRow(app, "Priya Nair", 0);
        back(app, substitution, selector);
        substitution.findViewById(R.id.okbtn).performClick();
        awaitText(app, "Are you sure you want to hand over this ticket to Priya Nair?");
        tapYes(app);
        assertTrue(awaitCall(app, "Ticket_Substitute_Submit").contains("@TicketID=N'311',@UserID=N'101',@SubstituteEmpID=N'103'"));
        awaitText(app, "Ticket #311 handed over.");
        tapYes(app);
        assertTicketReloaded(substitution);
    }

    @Test
    public void editingKeepsTheLockedCategoryAndUpdatesTheTicket() {
        info.findViewById(R.id.editbtn).performClick();
        Activity form = app.awaitNext(5000);
        awaitText(app, "Edit Ticket");
        assertTrue(awaitCall(app, "EditTicket_GetFormData").contains("@TicketID=N'311'"));
        awaitText(app, "Laptop battery drains within two hours");
        form.findViewById(R.id.categoryImg).performClick();
        awaitText(app, "Category cannot be changed!");
        tapYes(app);
        // The remarks field of the form is hidden when editing.
        assertEquals(View.GONE, form.findViewById(R.id.remarksTxt).getVisibility());

        type(form, R.id.description, "Laptop battery drains within an hour");
        form.findViewById(R.id.save).performClick();
        String call = awaitCall(app, "EditTicket_SubmitV4");
        // TAT is sent in minutes, so 1440 is 24 hours; the category stays the ticket's own id 6.
        assertTrue(call, call.contains("@Description=N'Laptop battery drains within an hour',@CategoryID=N'6',@UserID=N'101',@CheckedBy=N'101',@TAT=N'1440'"));
        assertTrue(call, call.contains("@TicketID=N'311',@ObserverEmpIds=N'100'"));
        awaitText(app, "Ticket #311 updated.");
        // The update message puts its OK on the negative button, so BUTTON_NEGATIVE is tapped
        // instead of tapYes.
        tapDialog(app, android.content.DialogInterface.BUTTON_NEGATIVE);   // OK
        assertTicketReloaded(form);
    }
}
