/*
 * Drives the signed-in app through two drawer entries: payroll, which hands off to a separate web
 * login activity, and payslips, whose first row's download button writes a PDF into the shared
 * Documents folder. setUp points Robolectric's external storage at a temporary folder before the
 * driver signs in, so the download lands where the test can open it and read its text with PDFBox.
 * The test then checks the server calls in the log, the file's text, the view intent offered
 * through the file provider, and last the app's own PDF screen. tearDown stops the driver after
 * each test.
 */
package payroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import start.AppDriver;

/** The drawer's payroll (the web login) and payslips: a month's slip downloaded as a PDF and opened. */
@RunWith(RobolectricTestRunner.class)
public class PayslipsTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so a payslip saved in
     * one run is never found by the next.
     */
    @Rule public TemporaryFolder sdcard = new TemporaryFolder();
    AppDriver app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // the device's shared storage, its public folders inside it as on a phone
        ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
        // Both roots are set before the driver signs in, so every path the app builds under the
        // public Documents folder resolves inside the temporary folder that the test reads from
        // later.
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.getRoot().toPath());
        app = new AppDriver();
        main = app.signIn("9876543210");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aMonthsPayslipIsDownloadedAsAPdfAndOpened() throws Exception {
        main.onScreenSelected(R.id.payroll);
        // The click only starts another activity, so the check reads the next started intent
        // rather than looking for a new screen.
        app.waitFor("the payroll screen", 5000, () -> main.<android.view.View>findViewById(R.id.login)).performClick();
        assertEquals("web_client.WebLogin_Screen", shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onScreenSelected(R.id.payslips);
        // The list counts as loaded once the recycler has exactly two rows, one for each month in
        // the server's answer; until then the lambda yields null.
        MyPayslipsListFragment payslips = app.waitFor("the payslips", 10000, () -> {
            MyPayslipsListFragment f = (MyPayslipsListFragment) main.currFragment;
            return f.recyclerView != null && f.recyclerView.getChildCount() == 2 ? f : null;
        });
        assertTrue(app.texts().containsAll(java.util.List.of("Mar 2025", "30 Days", "₹68,500.00", "Feb 2025", "27.5 Days", "₹62,791.67")));
        // The logged call shows that the list is requested for user 101, the ID behind the
        // signed-in account.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("HRPP_Web_Proc_MyPayslips_GetList @UserID=N'101'")));

        payslips.recyclerView.getChildAt(0).findViewById(R.id.downloadBtn).performClick();
        // The expected file sits in the app's folder under public Documents and is named after the
        // month and year of the first row.
        File slip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "TrackHr/Payslips/Payslip_March_2025.pdf");
        app.waitFor("the download", 15000, () -> app.texts().contains("Payslip PDF has been saved in \n" + slip.getPath()));
        // The download request carries the org database, the salary ID of that first row and the
        // user ID.
        assertTrue(app.server.getLog().contains("payslipapi.php {OrgDBName=demo_org, SalaryID=8803, UserID=101}"));
        // The file is opened only after the confirmation text appears, and try-with-resources
        // closes the document even when the assertion fails.
        try (PDDocument pdf = PDDocument.load(slip)) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text, text.contains("Employee: Asha Verma (EMP101)") && text.contains("Net Pay: 68500.00"));
        }

        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the dialog's click handler time to start the view intent before it is read.
        app.idle(300);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The content URI maps the file through the provider's external root and keeps its path
        // relative to shared storage.
        assertEquals("content://com.valtavel.hr.fileprovider/external/Documents/TrackHr/Payslips/Payslip_March_2025.pdf", view.getData().toString());

        // the app's own PDF screen shows the slip under its name (its renderer, pdfium, is native)
        app.start(new Intent().setClassName(app.context, "custom_widgets.PDFViewer").putExtra("data", slip.getPath()).putExtra("header", slip.getName()));
        app.idle(500);
        // Next to the file name, the screen shows the user's name with the ID in parentheses.
        assertTrue(app.texts().containsAll(java.util.List.of("Payslip_March_2025.pdf", "Asha Verma(101)")));
    }
}
