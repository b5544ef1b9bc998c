/*
 * Checks the console's tiles and the organisation settings screen. The main test opens the
 * settings, adds a location through a chain of screens (location list, location dialog, map
 * picker), and hands each result back up the chain in reverse order. Each hand-back with back
 * makes the receiving screen current again, so the next lookup runs on the right screen. The
 * submit call is then checked against the values shown and the selfie box ticked. A second test
 * shows that a blank name stops the save before any server call is made.
 */
package console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;


import location_classes.LocationPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import start.AppDriver;

/** The console's tiles and the organisation's settings with their locations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OrganisationSettingsTest {
    AppDriver app;
    Console console;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        console = new Console(app).open();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    void yes() {
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(300);
    }

    @Test
    public void organisationSettingsShowTheLocationsAndSaveANewOne() {
        // Each tile is awaited in turn, so the test fails naming the first tile that is missing.
        for (String tile : new String[]{"Rights Management", "Attendance Machine Settings", "Organisation Categories", "Live Location Settings",
                "Shift Master", "Employee Configuration", "Holidays", "Shift Management", "Group Master", "Approver Management", "Logout"}) {
            console.shown(tile);
        }
        Activity_Orginisation_SettingsV2 settings = (Activity_Orginisation_SettingsV2) console.tile("Organisation Settings");
        console.shown("Demo Organisation");
        console.shown("2 Location(s)");
        // The report time is shown as "07:00 Pm" and is submitted below as DailyReportTime 19.
        console.shown("07:00 Pm");
        settings.orglocation.valuetxt.performClick();
        OrgLocationListDialogV2 list = (OrgLocationListDialogV2) app.awaitNext(5000);
        console.shown("Head Office");
        console.shown("Noida Branch");
        list.addLocation.performClick();
        // The location dialog starts the picker itself, so both screens are awaited one after the
        // other.
        OrgLocationDialogV2 place = (OrgLocationDialogV2) app.awaitNext(5000);
        LocationPicker picker = (LocationPicker) app.awaitNext(5000);
        // The select button is enabled only once the map is ready, so pressing it earlier would do
        // nothing.
        app.waitFor("the map", 5000, () -> picker.findViewById(com.valtavel.hr.R.id.selectbtn).isEnabled());
        picker.findViewById(com.valtavel.hr.R.id.selectbtn).performClick();
        app.waitFor("the picked place", 5000, picker::isFinishing);
        // The results go back one level at a time: picker to place, then place to list, then list
        // to settings.
        console.back(picker, place);
        place.name.setText("Warehouse");
        // Ticks the group the new location applies to.
        console.tap("Field Team");
        place.okbtn.performClick();
        console.back(place, list);
        console.shown("Warehouse");
        list.okbtn.performClick();
        console.back(list, settings);
        // Adding Warehouse raises the count from 2 to 3.
        console.shown("3 Location(s)");
        settings.selfie.setChecked(true);
        settings.save.performClick();
        String submit = console.call("OrganisationSettings_SubmitV7");
        // The locations are sent as one encoded string, so the check matches fragments of it: the
        // existing Noida branch entry and the new Warehouse entry, together with AllSelfieOn set
        // to 1 by the ticked box.
        assertTrue(submit, submit.contains("@UserID=N'101',@OrganisationName=N'Demo Organisation',@CheckInGPSActive=N'1',")
                && submit.contains("28.5355,77.3910$#12$$150$#12$$2$#12$$Noida Branch$#12$$2%%$#%%")
                && submit.contains("$#12$$-1$#12$$Warehouse$#12$$2',@LimitCheckInTime=N'1',@LockShiftTimeFill=N'0',@DailyReportTime=N'19',@AllSelfieOn=N'1'"));
        console.shown("Settings of Demo Organisation saved.");
        yes();
        // Confirming the saved message closes the settings screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aBlankOrganisationNameIsNotSaved() {
        Activity_Orginisation_SettingsV2 settings = (Activity_Orginisation_SettingsV2) console.tile("Organisation Settings");
        console.shown("Demo Organisation");
        // A name of only a space counts as blank, so the name is trimmed before it is checked.
        settings.orgname.setText(" ");
        settings.save.performClick();
        app.idle(500);
        assertEquals("Cannot be blank", ShadowToast.getTextOfLatestToast());
        // called does not wait, so the idle before it gives a submit time to appear in the log.
        assertFalse(console.called("OrganisationSettings_SubmitV7"));
    }

}
