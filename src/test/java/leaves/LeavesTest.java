/*
 * Covers leave applications and leave lists as a user reaches them: the FAB menu's leave form, the
 * drawer's leave list and a team member's list opened from her profile. openForm opens the form
 * and waits until its approver is filled, the sign that the signed-in user's form data has
 * arrived, so every form test starts from loaded data. fill then sets the type, both dates, the
 * reason and the substitute through the pickers, accepting the date-time the picker proposes. Each
 * test checks both the screen and the server log, where submitted text appears with single quotes
 * doubled.
 */
package leaves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import custom_widgets.Pickers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import start.AppDriver;

/** Applying for leave from the FAB menu, the user's and a team member's leave lists, and the rules of the form. */
@RunWith(RobolectricTestRunner.class)
public class LeavesTest {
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

    /** The FAB menu's leave button opens the form, loaded for the signed-in user. */
    AddLeaveScreen openForm() {
        ViewGroup menu = main.findViewById(R.id.add_menu);
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        main.findViewById(R.id.leave).performClick();
        AddLeaveScreen form = (AddLeaveScreen) app.awaitNext(5000);
        // An empty approver means the form data is still loading; a non-empty one shows the first
        // GetFormData answer was applied.
        app.waitFor("the form's data", 10000, () -> form.approverTxt.getValue().length() > 0);
        return form;
    }

    /** Picks a date and time in the form's date-time picker, as it proposes them. */
    void okDateTime(View field) {
        field.performClick();
        app.idle(300);
        // Pressing the positive button keeps the proposed value; the first test shows From
        // becoming tomorrow at 09:30 and To tomorrow at 18:30.
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);
    }

    void fill(AddLeaveScreen form, String leaveType, String reason) {
        Pickers.open(app, form.leaveTypeTxt.valuetxt);
        Pickers.pickRow(app, form, leaveType);
        okDateTime(form.fromDateTxt.valuetxt);
        okDateTime(form.toDateTxt.valuetxt);
        form.reasonTxt.setText(reason);
        Pickers.open(app, form.substituteTxt.valuetxt);
        Pickers.pickPeople(app, form, "Priya Nair");
    }

    @Test
    public void leaveAppliedFromTheFabMenuReachesTheServer() {
        AddLeaveScreen form = openForm();
        fill(form, "Casual Leave", "Sister's wedding");
        assertTrue(app.texts().toString().contains("Balance: 6 days. From"));  // the balance line

        form.save.performClick();
        app.waitFor("the answer", 10000, () -> app.dialog() != null && app.texts().toString().contains("pending approval"));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);

        assertTrue(form.isFinishing());
        // Tomorrow is now plus 24*3600*1000 = 86,400,000 ms, formatted as yyyy-MM-dd to match the
        // date part of @From and @To.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000));
        String submit = app.calls("HRApp_Droid_Proc_AddLeave_Submit").get(0);
        // @Reason holds Sister''s with the quote doubled, as the submitted text is logged; EmpID
        // and UserID are both the signed-in user's 101, and SubstituteEmpID 103 is the picked
        // Priya Nair.
        assertTrue(submit, submit.contains("@EmpID=N'101',@UserID=N'101',@ApprovalEmpID=N'100',@From=N'" + tomorrow + " 09:30:00',@To=N'"
                + tomorrow + " 18:30:00',@Reason=N'Sister''s wedding',@LeaveTypeID=N'1',@SubstituteEmpID=N'103'"));
    }

    @Test
    public void drawerLeavesListsTheUsersLeaves() {
        main.onScreenSelected(R.id.leaves);
        app.waitFor("the leaves", 10000, () -> app.texts().contains("Family function in Jaipur"));

        RecyclerView recycler = main.findViewById(R.id.recycler);
        // The count comes from the adapter, so it covers rows whether or not they are laid out on
        // screen.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertTrue(app.texts().contains("Pending With Rahul Mehta"));
        assertTrue(app.calls("HRApp_Droid_Proc_User_Leave_GetList").get(0).contains("@UserID=N'101',@EmpID=N'101',@PageRecID=N'-1'"));
    }

    @Test
    public void aTeamMembersLeavesOpenFromTheirProfile() {
        // as drabetia.UserScreen_List_Adapter opens them from a member's screen: her basic info
        ColumnWiseResultHashMap basicInfo = new ColumnWiseResultHashMap()
                .addResultColumn(new ResultColumn("EmpID").addValueToArray("103"))
                .addResultColumn(new ResultColumn("FirstName").addValueToArray("Priya"));
        // Her basic info goes under "data", and @EmpID 103 in the list call checked below shows
        // whose leaves were read.
        Activity list = app.start(new Intent(main, LeavesList_Activity.class).putExtra("data", basicInfo));
        app.waitFor("her leaves", 10000, () -> app.texts().contains("Moving house"));

        assertTrue(app.texts().contains("Priya's Leaves"));
        assertTrue(app.texts().contains("Pending With You"));
        assertEquals(View.GONE, list.findViewById(R.id.addbtn).getVisibility());   // one applies for her from the form
        assertTrue(app.calls("HRApp_Droid_Proc_User_Leave_GetList").get(0).contains("@EmpID=N'103'"));
    }

    @Test
    public void aLeaveTheServerRefusesShowsItsMessageAndKeepsTheForm() {
        AddLeaveScreen form = openForm();
        fill(form, "Earned Leave", "Trip home");
        // The balance line already shows zero days before saving, yet the form still sends the
        // request and leaves the refusal to the server.
        assertTrue(app.texts().contains("Earned Leave balance: 0 days"));

        form.save.performClick();
        app.waitFor("the refusal", 10000, () -> app.texts().contains("Not enough Earned Leave balance (0 days left)."));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);
        // After the refusal is dismissed the form stays open, unlike an accepted leave, which
        // finishes it.
        assertFalse(form.isFinishing());
        assertTrue(app.calls("HRApp_Droid_Proc_AddLeave_Submit").get(0).contains("@LeaveTypeID=N'3'"));
    }

    @Test
    public void theFormChecksItsDatesAndItsRequiredFields() {
        AddLeaveScreen form = openForm();
        form.toDateTxt.valuetxt.performClick();
        // Without a From date, the To field shows a toast instead of opening its picker.
        assertEquals("From Date not selected!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, app.dialog());

        okDateTime(form.fromDateTxt.valuetxt);   // tomorrow
        form.toDateTxt.valuetxt.performClick();
        app.idle(300);
        android.widget.DatePicker day = Pickers.find(app.dialog().getWindow().getDecorView(), android.widget.DatePicker.class);
        java.util.Calendar today = java.util.Calendar.getInstance();
        // The To picker is set to today, one day before the From date picked above, to trigger the
        // order check.
        day.updateDate(today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);
        assertEquals("To Date cannot be before from date", ShadowToast.getTextOfLatestToast());
        // The rejected date is not kept, so the To field stays empty.
        assertEquals("", form.toDateTxt.getValue());

        form.reasonTxt.setText("Trip home");
        form.save.performClick();   // no leave type, no To date, no substitute
        app.idle(300);
        assertTrue(app.calls("HRApp_Droid_Proc_AddLeave_Submit").isEmpty());
        int red = form.getResources().getColor(R.color.Red);
        // Missing required fields turn their labels red; the filled reason keeps a black label, so
        // only what is missing is marked.
        assertEquals(red, ((android.widget.TextView) form.toDateTxt.findViewById(R.id.label)).getCurrentTextColor());
        assertEquals(red, ((android.widget.TextView) form.leaveTypeTxt.findViewById(R.id.label)).getCurrentTextColor());
        assertEquals(form.getResources().getColor(R.color.black), ((android.widget.TextView) form.reasonTxt.findViewById(R.id.label)).getCurrentTextColor());
    }

    @Test
    public void aLeaveForATeamMemberReloadsTheFormForHer() {
        AddLeaveScreen form = openForm();
        Pickers.open(app, form.forPerson.valuetxt);
        Pickers.pickPeople(app, form, "Priya Nair");
        // Choosing her in the "leave for" field loads the form again, so a second GetFormData
        // call, with her @EmpID, is awaited.
        app.waitFor("her form", 10000, () -> app.calls("HRApp_Droid_Proc_AddLeave_GetFormData").size() == 2);
        app.idle(500);

        assertTrue(app.calls("HRApp_Droid_Proc_AddLeave_GetFormData").get(1).contains("@EmpID=N'103'"));
        assertEquals("Priya Nair", form.forPerson.getValue());
        assertEquals("", form.approverTxt.getValue());   // two approvers: her manager chooses
        assertEquals("Asha Verma", form.substituteTxt.getValue());   // her only substitute
        Pickers.open(app, form.approverTxt.valuetxt);
        Pickers.pickPeople(app, form, "Asha Verma");
        Pickers.open(app, form.leaveTypeTxt.valuetxt);
        Pickers.pickRow(app, form, "Sick Leave");
        okDateTime(form.fromDateTxt.valuetxt);
        okDateTime(form.toDateTxt.valuetxt);
        form.reasonTxt.setText("Fever");
        form.save.performClick();
        app.waitFor("the answer", 10000, () -> app.texts().toString().contains("pending approval"));
        // The submit names her as @EmpID while @UserID stays the signed-in user's 101.
        assertTrue(app.calls("HRApp_Droid_Proc_AddLeave_Submit").get(0).contains("@EmpID=N'103',@UserID=N'101',@ApprovalEmpID=N'101'"));
    }

    @Test
    public void onlyALeaveThatAllowsItCanBeDeleted() {
        main.onScreenSelected(R.id.leaves);
        app.waitFor("the leaves", 10000, () -> app.texts().contains("Family function in Jaipur"));
        RecyclerView recycler = main.findViewById(R.id.recycler);
        RecyclerView.ViewHolder approved = recycler.getAdapter().createViewHolder(recycler, 0);
        // A holder made and bound here shows how row 1, an approved leave, is drawn, apart from
        // which rows the recycler has laid out.
        recycler.getAdapter().bindViewHolder(approved, 1);
        assertEquals(View.GONE, approved.itemView.findViewById(R.id.deleteBtn).getVisibility());

        // Row 0 is a leave whose delete button is shown; deleting it needs a confirmation and then
        // dismissing the server's message.
        recycler.getChildAt(0).findViewById(R.id.deleteBtn).performClick();
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the answer", 10000, () -> app.texts().contains("Leave request deleted."));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);
        app.idle(1000);

        assertTrue(app.calls("HRApp_Droid_Proc_DeleletLeave_Submit").get(0).contains("@UserID=N'101',@EmpID=N'101',@LeaveID=N'5001'"));
        // Matching the full argument list counts only reloads of this same list; at least two
        // means it was fetched again after the delete.
        assertTrue(app.calls("HRApp_Droid_Proc_User_Leave_GetList @UserID=N'101',@EmpID=N'101',@PageRecID=N'-1'").size() >= 2);   // the list is fetched again
    }
}
