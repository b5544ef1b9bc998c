/*
 * Tests broadcasts in a signed-in app: composing one with an attached photo from the floating add
 * menu, listing the user's own and everyone's broadcasts, opening and downloading their files,
 * editing and deleting, and the checks that block a submit. openForm reaches the form through the
 * add menu's last child and the broadcast entry, then waits until the days-visible field holds 3,
 * the sign that the form's data has loaded. openList selects the broadcasts screen and waits for a
 * known message. Each test then checks the call text the server logged, taken per procedure from
 * app.calls.
 */
package broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import custom_widgets.AttachmentViewerDialog;
import custom_widgets.ImageViewer;
import custom_widgets.Pickers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

/** Sending a broadcast with a file from the FAB menu, the broadcasts list and its files, editing and the form's rules. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {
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

    AddBroadcastScreen openForm() {
        ViewGroup menu = main.findViewById(R.id.add_menu);
        // The add menu's last child is clicked before the broadcast entry; the form is the next
        // activity started.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        main.findViewById(R.id.broadcast).performClick();
        AddBroadcastScreen form = (AddBroadcastScreen) app.awaitNext(5000);
        app.waitFor("the form's data", 10000, () -> form.visibleDays.getValue().equals("3"));
        return form;
    }

    RecyclerView openList() {
        main.onScreenSelected(R.id.broadcast);
        app.waitFor("the broadcasts", 10000, () -> app.texts().contains("Quarterly targets are out; see the attached sheet."));
        return main.findViewById(R.id.recycler);
    }

    @Test
    public void aBroadcastWithAFileReachesTheChosenGroup() throws IOException {
        AddBroadcastScreen form = openForm();
        form.message.setText("Stock count on Saturday");
        // Recipients are picked in two steps: a type row first, then the group itself in the
        // activity that opens; the field then lists the group's members.
        Pickers.open(app, form.recipientstxt.valuetxt);
        Pickers.pickRow(app, form, "Group");
        app.awaitNext(5000);
        Pickers.pickRow(app, form, "Sales team");
        app.waitFor("the recipients", 5000, () -> form.recipientstxt.getValue().equals("Priya Nair, Karan Singh"));

        // Position 0 of the files grid holds the add tile until a file is added; after that the
        // grid holds two items and the file takes position 0.
        GridView files = form.findViewById(R.id.grid);
        files.getAdapter().getView(0, null, files).findViewById(R.id.addBtn).performClick();   // the "add a file" tile
        app.idle(300);
        // The chooser dialog's photo option starts a picker for a result, which is answered below
        // with a 1500-byte file in the cache.
        app.dialog().findViewById(R.id.photo).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        File photo = new File(form.getCacheDir(), "Image.jpeg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[1500]);
        }
        // The result carries the file's URI as a string under the data extra, not as the intent's
        // data.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", Uri.fromFile(photo).toString()));
        app.waitFor("the file's tile", 10000, () -> files.getAdapter().getCount() == 2);
        // The file tile shows the upper-cased extension and a name beginning BA_101_, the same 101
        // as the UserID sent with each call.
        assertTrue(Pickers.textsOf(files.getAdapter().getView(0, null, files)).startsWith(".JPEG\nBA_101_"));

        // Saving uploads the attachment first; the broadcast submit then names the AttachmentID
        // the form recorded for it, and the form finishes once the answer is dismissed.
        form.save.performClick();
        app.waitFor("the answer", 10000, () -> app.texts().contains("Broadcast sent."));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);

        assertTrue(form.isFinishing());
        assertTrue(app.calls("HRApp_Droid_Proc_AddAttachment_Submit").get(0).contains("@ActivityType=N'4',@Attachment=$%$File$%$,@Extension=N'.jpeg'"));
        String submit = app.calls("HRApp_Droid_Proc_AddBroadcast_SubmitV2").get(0);
        // SendToEmpIds holds the ids of the picked group's members, and DaysVisible the form's
        // default of 3.
        assertTrue(submit, submit.contains("@Message=N'Stock count on Saturday',@UserID=N'101',@SendToEmpIds=N'103,104',@DaysVisible=N'3',"
                + "@AttachmentIds = N'" + form.attachmets.getColumnValue("AttachmentID", 0) + "'"));
    }

    @Test
    public void theBroadcastsListShowsTheUsersAndEveryonesWithTheirFiles() {
        RecyclerView list = openList();
        // The user's own broadcasts load first, one here, shown under You with a 12-hour time and
        // a day-month date.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(app.texts().contains("You"));
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d [AP]M, \\d\\d [A-Z][a-z]{2}")));   // its time, with AM or PM
        ((ViewGroup) main.findViewById(R.id.flipTab)).getChildAt(1).performClick();   // everyone's
        app.waitFor("everyone's", 10000, () -> list.getAdapter().getItemCount() == 2);
        assertTrue(app.calls("HRApp_Droid_Proc_User_Broadcast_GetList").get(1).contains("@UserID=N'101',@Mode=N'1'"));

        // Tapping the attachments strip opens AttachmentViewerDialog, which looks up all of the
        // broadcast's attachment ids in one GetAttachmentInfo call.
        app.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.attachmentll));
        Activity viewer = app.awaitNext(5000);
        assertTrue(viewer instanceof AttachmentViewerDialog);
        app.waitFor("the files", 10000, () -> app.texts().contains("seating_plan.png"));
        assertTrue(app.texts().contains("townhall_agenda.txt"));
        assertTrue(app.calls("HRApp_Droid_Proc_User_GetAttachmentInfo").get(0).contains("@AttachmentIds=N'9101,9102'"));

        GridView files = viewer.findViewById(R.id.grid);
        // Position 1 is the seating plan; tapping it downloads the file through GetAttachment,
        // then starts ImageViewer with the file name as header.
        files.getAdapter().getView(1, null, files).findViewById(R.id.cl).performClick();   // the seating plan: downloaded, then shown
        Intent shown = app.waitFor("the picture", 10000, () -> shadowOf(viewer).getNextStartedActivity());
        assertEquals(ImageViewer.class.getName(), shown.getComponent().getClassName());
        assertEquals("seating_plan.png", shown.getStringExtra("header"));
        // The trailing space tells this procedure apart from GetAttachmentInfo, whose name begins
        // the same way.
        assertTrue(app.calls("HRApp_Droid_Proc_User_GetAttachment ").get(0).contains("@AttachmentID=N'9102',@UserID=N'101'"));
    }

    @Test
    public void aFileTheServerNoLongerHasOffersToTryAgain() {
        RecyclerView list = openList();
        ((ViewGroup) main.findViewById(R.id.flipTab)).getChildAt(1).performClick();   // everyone's
        app.waitFor("everyone's", 10000, () -> list.getAdapter().getItemCount() == 2);
        // The second broadcast may be off screen, so it is scrolled into view and its holder
        // awaited before the tap.
        list.scrollToPosition(1);
        app.tap(app.waitFor("Rahul's", 5000, () -> list.findViewHolderForAdapterPosition(1)).itemView.findViewById(R.id.attachmentll));   // his town hall
        Activity viewer = app.awaitNext(5000);
        app.waitFor("the file", 10000, () -> app.texts().contains("old_floor_plan.png"));

        GridView files = viewer.findViewById(R.id.grid);
        files.getAdapter().getView(0, null, files).findViewById(R.id.cl).performClick();
        // A failed download shows this error with a retry button, and pressing it sends the same
        // GetAttachment request again.
        app.waitFor("the error", 10000, () -> app.texts().contains("An error occured\nPlease check internet connection and try again"));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);   // Retry
        app.waitFor("the second try", 10000, () -> app.calls("HRApp_Droid_Proc_User_GetAttachment ").size() == 2);
        assertTrue(app.calls("HRApp_Droid_Proc_User_GetAttachment ").get(1).contains("@AttachmentID=N'9103'"));
    }

    @Test
    public void theSendersBroadcastCanBeEditedAndDeleted() {
        RecyclerView list = openList();
        View tile = list.findViewHolderForAdapterPosition(0).itemView;
        // Edit opens the same form, titled Edit Broadcast and filled from the broadcast, including
        // its days-visible value of 5.
        tile.findViewById(R.id.editBtn).performClick();
        AddBroadcastScreen form = (AddBroadcastScreen) app.awaitNext(5000);
        app.waitFor("the broadcast", 10000, () -> form.message.getValue().length() > 0);
        assertEquals("Edit Broadcast", form.title.getText().toString());
        app.waitFor("the recipients", 5000, () -> form.recipientstxt.getValue().equals("Priya Nair, Karan Singh"));
        assertEquals("5", form.visibleDays.getValue());
        form.visibleDays.setText("7");
        form.save.performClick();
        app.waitFor("the answer", 10000, () -> app.texts().contains("Broadcast updated."));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        // The edit sends BID 305 with the unchanged message, recipients and attachment and the new
        // DaysVisible of 7.
        assertTrue(app.calls("HRApp_Droid_Proc_EditBroadcast_SubmitV2").get(0).contains(
                "@BID=N'305',@Message=N'Quarterly targets are out; see the attached sheet.',@UserID=N'101',@SendToEmpIds=N'103,104',@DaysVisible=N'7',@AttachmentIds = N'9101'"));

        // The form has finished, so the driver's current screen is set back to main before
        // deleting from the list tile.
        app.current = main;
        tile.findViewById(R.id.deleteBtn).performClick();
        // Delete asks for confirmation first; DeleteBroadcast_Submit goes out only after its
        // positive button is pressed.
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the answer", 10000, () -> app.texts().contains("Broadcast deleted."));
        assertTrue(app.calls("HRApp_Droid_Proc_DeleteBroadcast_Submit").get(0).contains("@UserID=N'101',@BID=N'305'"));
    }

    @Test
    public void anEmptyMessageOrNoRecipientsStopsTheSubmit() {
        AddBroadcastScreen form = openForm();
        // The first save has a message but no recipients; the second has a recipient but a message
        // of a single space.
        form.message.setText("Office closed on Monday");
        form.save.performClick();
        app.idle(300);
        Pickers.open(app, form.recipientstxt.valuetxt);
        Pickers.pickRow(app, form, "Employees");
        app.awaitNext(5000);
        Pickers.pickPeople(app, form, "Rahul Mehta");
        app.waitFor("the recipient", 5000, () -> form.recipientstxt.getValue().equals("Rahul Mehta"));
        form.message.setText(" ");
        form.save.performClick();
        app.idle(300);

        // Neither save sent a submit, and the message label turns red to mark the missing message.
        assertTrue(app.calls("HRApp_Droid_Proc_AddBroadcast_SubmitV2").isEmpty());
        assertEquals(form.getResources().getColor(R.color.Red), ((android.widget.TextView) form.message.findViewById(R.id.label)).getCurrentTextColor());
    }
}
