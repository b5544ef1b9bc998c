/*
 * Opens Organisation Categories from the console and walks the category tree, which shows the top
 * level until a folder is tapped. setUp waits for "General" so the top level has loaded before any
 * test reads the screen. The tests add a category inside the IT Support folder and check its
 * parent and group in the submit call, remove categories through the long-press menu with its
 * warning and the server's refusal, and check how a sub-category's menu names it.
 */
package console.CategoryMaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import console.Console;
import start.AppDriver;

/** The organisation's categories: browsing the tree, adding one under a folder, removing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CategoryMasterTest {
    AppDriver app;
    Console console;
    Activity_CategoryMasterV2 master;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        console = new Console(app).open();
        master = (Activity_CategoryMasterV2) console.tile("Organisation Categories");
        // shown waits, while texts() reads the screen at once, so this wait has to come before the
        // checks that use texts().
        console.shown("General");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aCategoryAddedInAFolderIsSentWithItsParentAndGroups() {
        console.shown("HR Queries");
        console.shown("2 Items");
        // An inactive category is left out of the list, though the active ones beside it are
        // drawn.
        assertFalse(app.texts().contains("Canteen"));   // inactive
        // Tapping a folder opens it, and then only its two children are listed.
        console.tap("IT Support");
        console.shown("Hardware");
        console.shown("Software");
        // The add button opens the category dialog for the folder that is open.
        master.addBtn.performClick();
        CategoryDialogV3 dialog = (CategoryDialogV3) app.awaitNext(5000);
        // The dialog's group list must have loaded before a group can be ticked.
        console.shown("Office Staff");
        dialog.categoryName.setText("Printers");
        console.tap("Office Staff");
        dialog.okbtn.performClick();
        String add = console.call("HRApp_Droid_Proc_Organisation_Category_AddValue");
        // The new category goes with the group ticked and, as ParentCategoryID, the ID of the
        // folder that was open.
        assertTrue(add, add.contains("@UserID=N'101',@Color=N'-1',@CategoryName=N'Printers',@CategoryID=N'-1',@ApplGroupIDs=N'1',@ParentCategoryID=N'11'"));
        // The dialog finishes once the save has gone through, and the toast names the category
        // saved.
        app.waitFor("the dialog to close", 5000, dialog::isFinishing);
        assertEquals("Category Printers saved.", ShadowToast.getTextOfLatestToast());
        console.back(dialog, master);
        // Handing the dialog's result back reloads the tree, so Category_GetListV3 is logged a
        // second time.
        app.waitFor("the reload", 5000, () -> app.server.getLog().stream().filter(l -> l.contains("Category_GetListV3")).count() == 2);

        // the path's home crumb leads back to the top level
        app.tap(master.directoryRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(com.valtavel.hr.R.id.home));
        // Position 0 of the path row is the home crumb, and tapping it returns the list to the top
        // level.
        console.shown("HR Queries");
    }

    @Test
    public void removingWarnsOfSubCategoriesAndShowsTheServersRefusal() {
        // hold climbs from the text to the nearest long-clickable view, which is the row.
        console.hold("IT Support");
        console.tap("Remove");
        // The warning counts the folder's children, here Hardware and Software.
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.contains("If this category is removed, 2 sub-categorie(s) will also be removed.")));
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button dismissed the first warning, so no delete was sent for that folder.
        console.hold("General");
        console.tap("Remove");
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming sends the delete with the held category's ID, and the server's refusal is
        // then shown.
        assertTrue(console.call("Organisation_Category_Delete").contains("@CategoryID=N'1'"));
        console.shown("A built-in category can't be deleted.");
    }

    /** Holding a sub-category names it with its path, drawn as text, not as markup. */
    @Test
    public void aSubCategorysMenuShowsItsPathWithoutMarkup() {
        console.tap("IT Support");
        console.hold("Hardware");
        assertTrue(app.texts().toString(), app.texts().contains("Remove"));
        // The menu must show the path as plain text; a literal "<small>" would mean the markup was
        // drawn as characters.
        assertFalse(app.texts().toString(), app.texts().toString().contains("<small>"));
    }
}
