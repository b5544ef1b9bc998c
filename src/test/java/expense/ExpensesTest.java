/*
 * Drives the expense screens end to end through an AppDriver that signs in before each test and is
 * stopped after it. Tests reach the add form through the main screen's add menu, or start the list
 * screen directly with an intent carrying an employee record. The form tests share three helpers:
 * one opens the form, one attaches a bill by answering the gallery request with a generated file,
 * and one fills the text fields. Each test then checks what the screen shows and the parameter
 * strings the driver records for each named server procedure. Recorded calls are looked up by
 * procedure name, so a test can read the first or second call or count them.
 */
package expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import custom_widgets.AttachmentViewerDialog;
import custom_widgets.Pickers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

/** Adding an expense with its bill from the FAB menu, the expense list, and the form's rules. */
@RunWith(RobolectricTestRunner.class)
public class ExpensesTest {
    /**
     * Rebuilt in every setUp; the helpers below all drive the app through this one instance.
     */
    AppDriver app;
    MainActivity main;

    /**
     * Signing in returns the main activity, and openForm needs it to find the add menu.
     */
    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = app.signIn("9876543210");
    }

    /**
     * JUnit runs this even after a failed assertion, so every driver started in setUp is stopped.
     */
    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Taps the add menu's last child and then the expense entry, in that order. The form counts as
     * ready only once the approver field is filled, because later assertions read fields that the
     * form's data loading fills in.
     */
    AddExpenseScreen openForm() {
        ViewGroup menu = main.findViewById(R.id.add_menu);
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        main.findViewById(R.id.expense).performClick();
        // The cast throws ClassCastException if the next activity is not the expense form.
        AddExpenseScreen form = (AddExpenseScreen) app.awaitNext(5000);
        // The approver value is the readiness signal; reading the employee or currency fields
        // before it could see them empty.
        app.waitFor("the form's data", 10000, () -> form.approverTxt.getValue().length() > 0);
        return form;
    }

    /** Taps the bill field, chooses the gallery and hands back the picker's photo of size bytes. */
    void attachBill(AddExpenseScreen form, int size) throws IOException {
        form.attachmentTxt.valuetxt.performClick();
        // Gives the bill dialog time to show before app.dialog() is read for its gallery button.
        app.idle(300);
        app.dialog().findViewById(R.id.gallerybtn).performClick();
        // Takes the intent the gallery button started for a result, so the reply below answers
        // that same request.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // The file holds exactly size zero bytes, which lets a test choose which side of the size
        // limit it lands on.
        File photo = new File(form.getCacheDir(), "Image.jpeg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[size]);
        }
        // The picked file's URI goes back as a string under the "data" extra, with RESULT_OK, as
        // the form's result handler receives it.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", Uri.fromFile(photo).toString()));
        app.idle(300);
    }

    /**
     * The amount may be empty, as the validation test needs. The description's apostrophe shows up
     * doubled in the submit string.
     */
    void fill(AddExpenseScreen form, String amount) {
        Pickers.open(app, form.expenseTypeTxt.valuetxt);
        Pickers.pickRow(app, form, "Travel");
        form.expenseAmountTxt.setText(amount);
        form.descriptionTxt.setText("Cab to the client's office");
        form.remarksTxt.setText("Client visit");
    }

    @Test
    public void anExpenseWithItsBillReachesTheServer() throws IOException {
        AddExpenseScreen form = openForm();
        assertEquals("Asha Verma", form.expenseFor.getValue());
        assertEquals("INR", form.currencyTxt.getValue());
        fill(form, "850");
        // The date is set on the picker's DatePicker and confirmed with OK; the same Calendar is
        // formatted later to check @ExpenseOn.
        Pickers.open(app, form.expenseOnTxt.valuetxt);   // yesterday's cab
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePicker) app.current.findViewById(R.id.datePicker)).updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        Pickers.ok(app, form);
        attachBill(form, 2048);
        // The condition yields the first upload call or null, and the wait ends once it is
        // non-null; the string is kept for the check after saving.
        String upload = app.waitFor("the bill's upload", 10000, () -> app.calls("HRApp_Droid_Proc_AddAttachment_Submit").stream().findFirst().orElse(null));
        // The bill's name carries the employee ID 101, the same ID the submit sends as @EmpID.
        app.waitFor("the bill's name", 5000, () -> form.attachmentTxt.getValue().startsWith("EA_101_"));

        // Saving only after the bill's name shows means the attachment ID read below is the one
        // the submit carried.
        form.save.performClick();
        app.waitFor("the answer", 10000, () -> app.texts().contains("Expense of 850 added and sent for approval."));
        // Dismissing the answer dialog with its positive button is what leads to the form
        // finishing.
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);

        assertTrue(form.isFinishing());
        // file=2048B at the end matches the 2048 bytes written by attachBill, and .jpeg comes from
        // the picked file's name.
        assertTrue(upload, upload.contains("@ActivityType=N'5',@Attachment=$%$File$%$,@Extension=N'.jpeg'") && upload.endsWith("file=2048B"));
        // The ID is read from the form's own data, so the check holds whatever ID the upload
        // produced.
        String attachmentId = form.getData("AttachmentID");
        String submit = app.calls("HRApp_Droid_Proc_AddExpense_Submit").get(0);
        // Only the yyyy-MM-dd part is compared, because the @ExpenseOn value continues after the
        // day.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime());
        // The apostrophe in client's appears as '' in the string, doubled the way SQL string
        // literals write it.
        assertTrue(submit, submit.contains("@EmpID = N'101',\n@ExpenseOn = N'" + day) && submit.contains("@ExpenseTypeID = N'1',\n"
                + "@Description = N'Cab to the client''s office',\n@Remarks = N'Client visit',\n@CurrencyID = N'1',\n@ExpenseAmount = N'850',\n"
                + "@AttachmentID = N'" + attachmentId + "',\n@ApprovalEmpID = N'100'"));
    }

    /**
     * Starts the list with a record whose EmpID, 101, is the signed-in user's own ID.
     */
    @Test
    public void theExpenseListShowsTheMonthsExpensesAndTheirBills() {
        // as drabetia.UserScreen_List_Adapter opens it from the user's screen
        ColumnWiseResultHashMap basicInfo = new ColumnWiseResultHashMap()
                .addResultColumn(new ResultColumn("EmpID").addValueToArray("101"))
                .addResultColumn(new ResultColumn("FirstName").addValueToArray("Asha"));
        ExpenseListScreen list = (ExpenseListScreen) app.start(new Intent(main, ExpenseListScreen.class).putExtra("data", basicInfo));
        app.waitFor("the expenses", 10000, () -> app.texts().contains("Cab to client office, Gurugram"));

        // The heading has two spaces; for the signed-in user it reads "Your", while another
        // employee's record gets a possessive first name, as the month-arrows test shows.
        assertTrue(app.texts().contains("Your  Expenses"));
        // The month header is this month's name and year in the default locale.
        assertTrue(app.texts().contains(new SimpleDateFormat("MMMM yyyy").format(new java.util.Date())));
        assertTrue(app.texts().contains("Claimed"));   // the summary tile
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Three adapter items are bound, including the summary tile checked above.
        assertEquals(3, recycler.getAdapter().getItemCount());
        // The first fetch sends Filter -1, not a date; only the arrows send a date.
        assertTrue(app.calls("HRApp_Droid_Proc_User_Expense_GetList").get(0).contains("@UserID=N'101',@EmpID=N'101',@Filter=N'-1'"));

        // The holder at position 1 must be laid out first, because
        // findViewHolderForAdapterPosition returns null for a position that is not bound.
        recycler.scrollToPosition(1);
        app.idle(300);
        recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.attachmentBtn).performClick();
        Activity viewer = app.awaitNext(5000);
        assertTrue(viewer instanceof AttachmentViewerDialog);
        app.waitFor("the bill", 10000, () -> app.texts().contains("cab_receipt.txt"));
        // 9001 is the bill's attachment ID that the row asked about.
        assertTrue(app.calls("HRApp_Droid_Proc_User_GetAttachmentInfo").get(0).contains("@AttachmentIds=N'9001'"));
    }

    @Test
    public void theMonthArrowsFetchTheOtherMonths() {
        ColumnWiseResultHashMap basicInfo = new ColumnWiseResultHashMap()
                .addResultColumn(new ResultColumn("EmpID").addValueToArray("103"))
                .addResultColumn(new ResultColumn("FirstName").addValueToArray("Priya"));
        // The prev tap below comes while the first fetch is still delayed, so one GetList call is
        // expected at first.
        app.server.latencyMs = 1500;   // an arrow tapped before the list has come does nothing
        ExpenseListScreen list = (ExpenseListScreen) app.start(new Intent(main, ExpenseListScreen.class).putExtra("data", basicInfo));
        list.findViewById(R.id.prev).performClick();
        app.waitFor("the expenses", 10000, () -> app.texts().contains("Cab to client office, Gurugram"));
        // With no delay, the second prev tap's fetch is answered immediately.
        app.server.latencyMs = 0;
        assertTrue(app.texts().contains("Priya's Expenses"));
        assertEquals(1, app.calls("HRApp_Droid_Proc_User_Expense_GetList").size());

        list.findViewById(R.id.prev).performClick();
        app.waitFor("last month's", 10000, () -> app.calls("HRApp_Droid_Proc_User_Expense_GetList").size() == 2);
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        // After one prev tap the header shows the previous month, for example March becomes
        // February.
        assertTrue(app.texts().contains(new SimpleDateFormat("MMMM yyyy").format(month.getTime())));
        // the month filter: the server's day (India time) a month back, sent in the phone's time
        Calendar sent = Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Calcutta"));
        // The time is set to midnight in India time (UTC+5:30) and moved back a month, then
        // formatted in the default zone. On a UTC phone that midnight reads as 18:30 of the day
        // before. Milliseconds are not cleared, but the pattern ignores them.
        sent.set(Calendar.HOUR_OF_DAY, 0);
        sent.set(Calendar.MINUTE, 0);
        sent.set(Calendar.SECOND, 0);
        sent.add(Calendar.MONTH, -1);
        String filter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sent.getTime());
        // Index 1 is the second fetch, the one the prev tap made.
        assertTrue(app.calls("HRApp_Droid_Proc_User_Expense_GetList").get(1).contains("@EmpID=N'103',@Filter=N'" + filter + "'"));
    }

    @Test
    public void anEmptyFieldStopsTheSubmitAndAnAmountOverTheLimitIsRefused() {
        AddExpenseScreen form = openForm();
        // An empty amount must be caught before any call is made.
        fill(form, "");
        form.save.performClick();
        app.idle(300);
        assertTrue(app.calls("HRApp_Droid_Proc_AddExpense_Submit").isEmpty());

        // 125000 passes the form's own check and reaches the server. The refusal text comes back
        // as the answer, which is why a submit call exists at the end.
        form.expenseAmountTxt.setText("125000");
        form.save.performClick();
        app.waitFor("the refusal", 10000, () -> app.texts().contains("The amount is over your expense limit of 99,999."));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);
        // After a refusal the form stays open so the amount can be changed.
        assertFalse(form.isFinishing());
        // With no bill attached the submit sends -1 as the attachment ID.
        assertTrue(app.calls("HRApp_Droid_Proc_AddExpense_Submit").get(0).contains("@AttachmentID = N'-1'"));
    }

    @Test
    public void aBillOver5MbIsNotSentAndAnAttachedBillCanBeRemoved() throws IOException {
        AddExpenseScreen form = openForm();
        // 5 * 1024 * 1024 + 1 = 5242881 bytes, one byte over 5 MB, so the upload is refused before
        // any call.
        attachBill(form, 5 * 1024 * 1024 + 1);
        assertTrue(app.texts().contains("Cannot send a file greater than 5MB"));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.calls("HRApp_Droid_Proc_AddAttachment_Submit").isEmpty());

        attachBill(form, 1000);
        app.waitFor("the bill's name", 10000, () -> form.attachmentTxt.getValue().startsWith("EA_101_"));
        // Tapping the field again once a bill is attached opens a dialog whose negative button
        // removes it.
        form.attachmentTxt.valuetxt.performClick();
        app.idle(300);
        Pickers.press(app, DialogInterface.BUTTON_NEGATIVE);   // Remove Attachment
        assertEquals("", form.attachmentTxt.getValue());
        // Removing the bill sets the ID back to -1, the same value sent when no bill was ever
        // attached.
        assertEquals("-1", form.getData("AttachmentID"));
    }
}
