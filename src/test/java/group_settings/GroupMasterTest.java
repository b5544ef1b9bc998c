/*
 * Tests the group master screen reached from the console. It covers creating a group with members
 * picked in a selector, editing a group where an empty name blocks the submit, and deleting a
 * group by long press. setUp builds the driver, opens the console and the Group Master tile, and
 * waits for an existing group to be listed, so every test starts on a loaded list. Submits are
 * read back from the server log through the console helper.
 */
package group_settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import console.Console;
import start.AppDriver;

/** The organisation's groups: a new one with its members, an existing one's name required, deleting one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class GroupMasterTest {
    AppDriver app;
    Console console;
    Activity_GroupMaster master;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        console = new Console(app).open();
        // The tile's screen is cast to the group master activity, whose add button the create test
        // uses.
        master = (Activity_GroupMaster) console.tile("Group Master");
        console.shown("Field Team");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Presses the positive button of the dialog on screen, then idles 300 so the press is handled
     * before the next check.
     */
    void ok() {
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(300);
    }

    @Test
    public void aGroupIsCreatedWithTheMembersPicked() {
        master.addBtn.performClick();
        Activity_AddGroup add = (Activity_AddGroup) app.awaitNext(5000);
        console.shown("Add Group");
        add.groupName.setText("Night Crew");
        // The member selector needs the employee list, so the test waits until it is loaded before
        // opening the members field.
        app.waitFor("the employees", 5000, () -> add.empList != null);
        add.members.valuetxt.performClick();
        Activity selector = app.awaitNext(5000);
        console.tap("Priya Nair");
        console.tap("Karan Singh");
        selector.findViewById(R.id.okbtn).performClick();
        // Returning from the selector to the form is what shows the picked names in the members
        // field.
        console.back(selector, add);
        console.shown("Priya Nair, Karan Singh");
        add.save.performClick();
        String submit = console.call("HRApp_Droid_Proc_AddGroup_Submit");
        // The two picked employees go out as one comma-separated ID list, together with the
        // signed-in user's ID.
        assertTrue(submit, submit.contains("@GroupName=N'Night Crew',@EmpIDs=N'103,104',@UserID=N'101'"));
        console.shown("Group Night Crew created.");
        ok();
        console.back(add, master);
        // The list call appears twice: once from setUp and once from the reload when the form is
        // left.
        app.waitFor("the reload", 5000, () -> app.server.getLog().stream().filter(l -> l.contains("Groups_GetList")).count() == 2);
    }

    @Test
    public void anEditedGroupKeepsItsMembersAndNeedsAName() {
        console.tap("Office Staff");
        Activity_AddGroup edit = (Activity_AddGroup) app.awaitNext(5000);
        // Tapping a row loads that group's form data by its ID before the edit screen fills.
        assertTrue(console.call("EditGroup_GetFormData").contains("@GroupID=N'1'"));
        console.shown("Edit Group");
        console.shown("Asha Verma, Priya Nair");
        edit.groupName.setText("");
        edit.save.performClick();
        // The idle gives a submit time to appear, and the next line proves that none was sent for
        // the empty name.
        app.idle(500);
        assertFalse(console.called("HRApp_Droid_Proc_EditGroup_Submit"));
        edit.groupName.setText("Head Office Staff");
        edit.save.performClick();
        // The existing members are sent back unchanged with the new name.
        assertTrue(console.call("HRApp_Droid_Proc_EditGroup_Submit").contains("@GroupID=N'1',@GroupName=N'Head Office Staff',@EmpIDs=N'101,103',@UserID=N'101'"));
    }

    @Test
    public void holdingAGroupDeletesIt() {
        // A long press only asks for confirmation, and the delete is sent after the dialog's OK.
        console.hold("Field Team");
        assertTrue(app.texts().contains("Are you sure you want to delete this group?"));
        ok();
        assertTrue(console.call("DeleteGroup_Submit").contains("@UserID=N'101',@GroupID=N'2'"));
        console.shown("Group deleted.");
    }
}
