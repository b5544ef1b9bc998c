/*
 * Tests the field pass flow through an AppDriver that signs in first. Tests reach the add form
 * through the main screen's add menu, or start the pass list with an employee record. The form is
 * filled through the Pickers helpers and its date picker, and each test checks the shown texts and
 * the parameter strings recorded for each named server procedure. The list tests scroll the
 * RecyclerView so the row in question is bound, then read or tap its views. A delete is expected
 * to make the list fetch again.
 */
package field_pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import custom_widgets.Pickers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import start.AppDriver;

/** Asking for a field pass from the FAB menu, the field pass list, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class FieldPassesTest {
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
     * As in the expense form, the filled approver field marks the form's data as loaded; fields
     * read or submitted before that could still be empty.
     */
    AddFieldPassScreen openForm() {
        ViewGroup menu = main.findViewById(R.id.add_menu);
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        main.findViewById(R.id.field_pass).performClick();
        AddFieldPassScreen form = (AddFieldPassScreen) app.awaitNext(5000);
        app.waitFor("the form's data", 10000, () -> form.approver.getValue().length() > 0);
        return form;
    }

    /**
     * Uses EmpID 101, the signed-in user's own ID, so the list shows "Your" headings. The pass
     * text "Client meeting" marks the first fetch as shown.
     */
    FieldPassListScreen openList() {
        // as drabetia.UserScreen_List_Adapter opens it from the user's screen
        ColumnWiseResultHashMap basicInfo = new ColumnWiseResultHashMap()
                .addResultColumn(new ResultColumn("EmpID").addValueToArray("101"))
                .addResultColumn(new ResultColumn("FirstName").addValueToArray("Asha"));
        FieldPassListScreen list = (FieldPassListScreen) app.start(new Intent(main, FieldPassListScreen.class).putExtra("data", basicInfo));
        app.waitFor("the passes", 10000, () -> app.texts().contains("Client meeting"));
        return list;
    }

    @Test
    public void aFieldPassAskedFromTheFabMenuReachesTheServer() {
        AddFieldPassScreen form = openForm();
        assertEquals("Asha Verma", form.passfro.getValue());
        assertFalse(form.passfro.isEnabled());   // she is the only one she may ask for
        Pickers.open(app, form.passtype.valuetxt);
        Pickers.pickRow(app, form, "Field Out");
        Pickers.open(app, form.reson.valuetxt);
        Pickers.pickRow(app, form, "Site visit");
        // The date is chosen on the picker's DatePicker and confirmed with OK; tomorrow's Calendar
        // is reused for the expected texts.
        Pickers.open(app, form.shiftdate.valuetxt);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) app.current.findViewById(R.id.datePicker)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        Pickers.ok(app, form);
        form.remark.setText("Survey at the Noida plant");

        form.save.performClick();
        // yyMMdd is the day ID format; the answer text and @ShiftDayID both carry it.
        String day = new SimpleDateFormat("yyMMdd").format(tomorrow.getTime());
        app.waitFor("the answer", 10000, () -> app.texts().contains("Field pass for " + day + " sent to Rahul Mehta for approval."));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);

        assertTrue(form.isFinishing());
        String submit = app.calls("HRApp_Droid_Proc_AddFieldInOutPass_Submit").get(0);
        // Choosing the "Field Out" row sends PassType 2; the chosen reason is sent as its text.
        assertTrue(submit, submit.contains("@UserID=N'101', @EmpID=N'101', @ShiftDayID=N'" + day + "',@PassType=N'2', @Reason=N'Site visit',"
                + "@ApprovalEmpID=N'100',@Remarks=N'Survey at the Noida plant'"));
    }

    @Test
    public void theFieldPassListShowsTheMonthsPasses() {
        FieldPassListScreen list = openList();

        assertTrue(app.texts().contains("Your  Field Passes"));
        assertTrue(app.texts().contains("Un-Used"));
        assertTrue(app.texts().contains("Pending With Rahul Mehta"));
        RecyclerView recycler = list.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());   // the month's summary and two passes
        // Position 2 is the used pass; scrolling binds its holder so it is not null.
        recycler.scrollToPosition(2);
        app.idle(300);
        View used = recycler.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Used", ((android.widget.TextView) used.findViewById(R.id.statusTxt)).getText().toString());
        // textsOf returns whole view texts, so "Accepted by ... on " has to be one view's exact
        // text, with the date in another view.
        assertTrue(Pickers.textsOf(used).contains("Accepted by Rahul Mehta on "));
        assertTrue(app.calls("HRApp_Droid_Proc_User_FieldInOutPass_GetList").get(0).contains("@UserID=N'101',@EmpID=N'101',@Filter=N'-1'"));
    }

    @Test
    public void onlyAPassThatAllowsItCanBeDeleted() {
        FieldPassListScreen list = openList();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        recycler.scrollToPosition(2);
        app.idle(300);
        // The used pass at position 2 hides its delete button.
        assertEquals(View.GONE, recycler.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.deleteBtn).getVisibility());

        recycler.scrollToPosition(1);
        app.idle(300);
        recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.deleteBtn).performClick();
        // The first positive press confirms the delete; the second one below dismisses the answer
        // dialog.
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the answer", 10000, () -> app.texts().contains("Field pass deleted."));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);
        // Gives the list time to fetch again, which the count of two GetList calls depends on.
        app.idle(1000);

        assertTrue(app.calls("HRApp_Droid_Proc_DeleteFieldInOutPass_Submit").get(0).contains("@UserID=N'101',@FieldInOutID=N'8001'"));
        assertEquals(2, app.calls("HRApp_Droid_Proc_User_FieldInOutPass_GetList").size());   // the list is fetched again
    }

    @Test
    public void anEmptyFieldStopsTheSubmit() {
        AddFieldPassScreen form = openForm();
        Pickers.open(app, form.passtype.valuetxt);
        Pickers.pickRow(app, form, "Field In");
        form.remark.setText("Bank visit");

        form.save.performClick();   // no reason, no date
        app.idle(300);

        assertTrue(app.calls("HRApp_Droid_Proc_AddFieldInOutPass_Submit").isEmpty());
        // Each missing field's label turns red; reason and date were both left empty.
        assertEquals(form.getResources().getColor(R.color.Red), ((android.widget.TextView) form.reson.findViewById(R.id.label)).getCurrentTextColor());
        assertEquals(form.getResources().getColor(R.color.Red), ((android.widget.TextView) form.shiftdate.findViewById(R.id.label)).getCurrentTextColor());
    }
}
