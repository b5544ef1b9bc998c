/*
 * Drives the category picker and viewer the way a user reaches them. setUp signs in and then waits
 * until the stored organisation category version reads "3". open() starts CategorySelectorV2 for a
 * result from MainActivity and waits for its adapter. names() and row() read the rows straight
 * from that adapter. The first test checks which categories are listed, what a tap hands back and
 * that the last pick leads the list next time. The second checks search, the viewer reached from a
 * category icon, and a new fetch for an unknown id.
 */
package categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

/** The organisation's categories: fetched after sign-in, picked in CategorySelectorV2 (as the add screens open it), shown by CategoryViewer. */
@RunWith(RobolectricTestRunner.class)
public class CategorySelectorV2Test {
    AppDriver app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // The lists are static, so they are cleared before sign-in to keep one test from starting
        // with categories another test fetched.
        Categories.categoriesList = null;   // the app's copy, kept per app run
        Categories.nameToPos = null;
        main = app.signIn("9876543210");
        // Sign-in returning does not mean the category fetch has ended, so the test waits for the
        // stored version to match.
        app.waitFor("the categories", 10000, () -> Categories.getOrgCategoryVersion(app.context).equals("3"));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    CategorySelectorV2 open() {
        app.current = main;
        // The selector's result is read later from its shadow, so the request code itself is never
        // checked.
        main.startActivityForResult(new Intent(main, CategorySelectorV2.class), 1);
        CategorySelectorV2 selector = (CategorySelectorV2) app.awaitNext(5000);
        // listAdapter is null until the categories are bound; the short idle then lets posted work
        // settle before rows are read.
        app.waitFor("the list", 5000, () -> selector.listAdapter != null);
        app.idle(300);
        return selector;
    }

    /** The rows of the list, in order (also those scrolled out of sight). */
    static List<String> names(CategorySelectorV2 selector) {
        ListView list = selector.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        // Each row's name field holds the category name and, on a second line, the name of its
        // parent, as in "Office repairs\nFacilities".
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((TextView) row(selector, i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    static android.view.View row(CategorySelectorV2 selector, int position) {
        ListView list = selector.findViewById(R.id.list);
        // A null convertView makes the adapter build a new row for every call, so rows outside the
        // ListView's visible children can still be read.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void theActiveLeafCategoriesArePickedAndThePickedOneComesFirstNextTime() {
        // The logged call shows the list was fetched with the signed-in user's id, 101.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.endsWith("HRApp_Droid_Proc_User_Category_GetListV2 @UserID=N'101'")));
        CategorySelectorV2 selector = open();
        // Facilities holds two and is not picked itself; Old projects is no longer active
        assertEquals(List.of("Training", "Planning", "Marketing & Sales", "Finance", "HR", "IT", "Operations", "Logistics",
                "Miscellaneous", "Other", "Office repairs\nFacilities", "Travel desk\nFacilities"),
                names(selector));

        // Position 11 is the last of the 12 rows listed above: Travel desk under Facilities.
        row(selector, 11).performClick();
        assertTrue(selector.isFinishing());
        // The pick comes back as a Serializable extra named "category" on the selector's result
        // intent.
        Categories.Category picked = (Categories.Category) shadowOf(selector).getResultIntent().getSerializableExtra("category");
        assertEquals("13", picked.getId());
        assertEquals("Travel desk", picked.getName());
        assertEquals(-8825528, picked.getColor());

        selector = open();
        // A newly opened selector rebuilds its list, and the last pick now comes first.
        assertEquals("Travel desk\nFacilities", names(selector).get(0));
    }

    @Test
    public void theSearchMatchesNamesAndTheirParentsAndTheViewerShowsWhereACategorySits() {
        CategorySelectorV2 selector = open();
        // Passing false only filters, as typing would, without submitting; the idle lets the
        // filtered rows reach the adapter.
        selector.searchView.setQuery("facil", false);
        app.idle(500);
        // "facil" matches only the parent, so both of its children are kept while Facilities
        // itself never appears as a row.
        assertEquals(List.of("Office repairs\nFacilities", "Travel desk\nFacilities"), names(selector));
        selector.searchView.setQuery("desk", false);
        app.idle(500);
        assertEquals(List.of("Travel desk\nFacilities"), names(selector));

        // a ticket's category icon, as its screen sets it, opens the viewer
        app.current = main;
        ImageView icon = new ImageView(main);
        icon.setLayoutParams(new android.view.ViewGroup.LayoutParams(96, 96));
        // For id "12" the helper gives the icon a drawable and makes a click on it open
        // CategoryViewer.
        Categories.setCategoryImgToHolderFromID(main, "12", icon, true);
        assertTrue(icon.getDrawable() != null);
        icon.performClick();
        CategoryViewer viewer = (CategoryViewer) app.awaitNext(5000);
        assertEquals("Office repairs\nFacilities", viewer.name.getText().toString());
        assertTrue(((ImageView) viewer.findViewById(R.id.img)).getDrawable() != null);

        // a category the app has not heard of makes it fetch them again
        long fetches = app.server.getLog().stream().filter(l -> l.contains("Category_GetListV2")).count();
        // "15" is not among the fetched categories, which should make the app fetch the list
        // again.
        Categories.setCategoryImgToHolderFromID(main, "15", icon, true);
        // The count taken before the call is the baseline, so any later call to the list procedure
        // ends the wait.
        app.waitFor("a new fetch", 5000, () -> app.server.getLog().stream().filter(l -> l.contains("Category_GetListV2")).count() > fetches);
    }
}
