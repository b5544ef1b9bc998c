/*
 * Tests the KPI pendency screen selected from the main drawer. It covers entering progress and
 * seeing the list reloaded, opening a pendency's history and then its KPI, a close that the server
 * fails, and a rotation. setUp signs in, selects the screen and waits for a known pendency, so
 * each test starts on the loaded list.
 */
package kpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import start.AppDriver;

/** The KPIs due (drawer "kpi"): progress filled in, a pendency with its history, the KPI it belongs to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class KpiPendencyTest {
    AppDriver app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = app.signIn("9876543210");
        main.onScreenSelected(R.id.kpi);
        Ui.await(app, "Calls to new clients");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void progressIsFilledInAndThePendencyShowsItsHistoryAndKpi() {
        Ui.tap(app, "Update Progress", 0);
        Intent action = Ui.next(app);
        Ui.await(app, "Current : 25 calls");
        // The value entered is a change rather than a total: 5 is sent as ValueChange, while the
        // current value reads 25.
        Ui.type(app.current, R.id.valueTxt, "5");
        Ui.type(app.current, R.id.remarksTxt, "Two more leads");
        Ui.tap(app, "Update", 100);
        // The update is confirmed, and its screen must then be finishing.
        Ui.tap(app, "Yes", 1000);
        assertTrue(app.current.isFinishing());
        // The driver returns to main using the intent that started the update screen, then idles
        // for the list to reload.
        Ui.back(app, main, action);
        Ui.idle(app, 1000);

        String call = Ui.calls(app, "HRApp_Droid_Proc_AddKPIValue_Submit").get(0);
        assertTrue(call, call.contains("@KPIDetailsID=N'5101',@ValueChange=N'5',@Remarks=N'Two more leads'"));
        // Two list calls: the first load and the reload after the update.
        assertEquals(2, Ui.calls(app, "HRApp_Droid_Proc_User_KPIPendencies_GetList").size());   // the list is read again

        Ui.tap(app, "Calls to new clients", 0);
        Ui.next(app);
        Ui.await(app, "Trade fair leads");
        // The history shows an earlier change with a plus sign.
        assertTrue(app.texts().contains("+15"));
        Ui.tap(app, "KPI", 0);
        Ui.next(app);
        Ui.await(app, "History");
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.contains("Next Due On : 31 Dec'26") && t.contains("Done : Monthly")));
    }

    @Test
    public void aCloseTheServerRefusesTakesTheProgressAway() {
        // the server answers the close with an error
        ((JsonObject) ReflectionHelpers.getField(app.server, "data")).remove("HRApp_Droid_Proc_CloseKPIPendency_Submit");
        Ui.tap(app, "Close", 0);
        Ui.await(app, "Are you sure you want to close this KPI?");
        Ui.tap(app, "Yes", 1000);
        // The test passes once no dialog is showing, meaning the progress dialog was dismissed
        // after the error.
        Ui.waitFor(app, "the progress to go", 5000, () -> app.dialog() == null);
    }

    @Test
    public void turningTheDeviceListsTheKpisAgain() {
        // After the device turns and the screen is recreated, the list must be shown again.
        app.turn();
        Ui.await(app, "Calls to new clients");
    }
}
