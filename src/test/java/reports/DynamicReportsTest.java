/*
 * Checks two report screens that are built from a procedure and its filters. Each report first
 * asks the server only for its filter data. Then the Excel button exports it, and the saved
 * workbook is read back with Apache POI and compared row by row. Each test signs in through
 * AppDriver, opens the report via ReportSteps and may change the filters on the filter screen.
 * export() taps Excel, and its count must equal the number of exports so far in the test, because
 * download calls pile up in the server log. cells() flattens the first sheet into comparable
 * lines.
 */
package reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;

import com.valtavel.hr.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/**
 * The dynamic reports (a procedure and its filters named by the reports list), from the Reports
 * screen: their filters, and the Excel workbook they export through WebReport/DownloadReportApi.php.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DynamicReportsTest {
    /**
     * Procedure names. They are used both to pick calls out of the server log, where
     * ReportSteps.calls matches the name followed by a space, and to check the query text itself.
     */
    static final String ATTENDANCE = "HRApp_Droid_Proc_Report_Dynamic_Attendance";
    static final String OVERTIME = "HRApp_Droid_Proc_Report_Dynamic_Overtime";
    /**
     * Made fresh for each test in setUp and stopped in tearDown, so no server log or started
     * activity carries from one test to the next.
     */
    AppDriver app;
    File reports;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // The folder under the public Documents directory that the workbooks are read from after
        // each export.
        reports = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "TrackHr/Reports");
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys every activity the driver started, then stops the server.
        app.stop();
    }

    @Test
    public void monthlyAttendanceExportsTheRowsOfTheDepartmentChosen() throws Exception {
        Activity report = ReportSteps.openReport(app, "Monthly Attendance");
        // The first call of the procedure (index 0) sends the filter value -1 with
        // @OnlyFilterData='1', before any filter has been chosen.
        assertTrue(ReportSteps.awaitCall(app, ATTENDANCE, 0).endsWith("query=" + ATTENDANCE + " @ViewerID='101',@Filters='-1',@OnlyFilterData='1'"));
        WebView page = report.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/WebReportV2"));
        // The filter button turning visible shows that the filter-data answer has been handled.
        // waitFor keeps running the main looper until then, or fails after 5 s.
        app.waitFor("the filters", 5000, () -> report.findViewById(R.id.filterbtn).getVisibility() == View.VISIBLE);
        // The page is never really loaded here, so the client's onPageFinished is called by hand
        // with the last URL. The page's visibility and the evaluated script are checked only after
        // this call.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());   // the renderer's word
        assertEquals(View.VISIBLE, page.getVisibility());
        // Only the fixed prefix of the script is checked, up to the opening quote of @Filters; the
        // filter values after it vary.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript().startsWith(
                "(function() { event.query = \"" + ATTENDANCE + " @ViewerID='101',@Filters='"));

        // Today's date in the default time zone, which the default date filter is matched against.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String export = export(report, 1);
        // The regex expects today plus any time, a comma, today plus any time again, then $#12$$
        // and All. Each \\S+ leaves a time open, so only the two dates and the All value are
        // pinned.
        assertTrue(export, export.matches(".*@Filters='" + today + " \\S+," + today + " \\S+\\$#12\\$\\$All'"));
        // Each row is its cells joined by " | ": a header line followed by one line per employee,
        // in sheet order.
        assertEquals(List.of("Employee | Department | Days Present | Hours | Late Marks", "Priya Nair | Sales | 21 | 182 | 1",
                "Karan Singh | Operations | 19 | 160 | 3"), cells(new File(reports, "Monthly_Attendance.xlsx")));

        // Sets the filter to Sales on the filter screen and submits; filter() hands the result
        // back to the report.
        ReportSteps.filter(app, R.id.filterbtn, filters -> ChartReportsTest.check(app, filters, 1, "Sales"));
        // Count 2, because the first export's download call is still in the log.
        export = export(report, 2);
        assertTrue(export, export.endsWith("$#12$$Sales'"));
        // The file name is the same as before, so this second export replaces the workbook, which
        // now holds only the Sales row.
        assertEquals(List.of("Employee | Department | Days Present | Hours | Late Marks", "Priya Nair | Sales | 21 | 182 | 1"),
                cells(new File(reports, "Monthly_Attendance.xlsx")));
    }

    @Test
    public void overtimeRegisterAsksForTheEmployeesAndMonthChosen() throws Exception {
        Activity report = ReportSteps.openReport(app, "Overtime Register");
        // Same filter-data-only first call as the attendance report, checked here without the
        // procedure prefix.
        assertTrue(ReportSteps.awaitCall(app, OVERTIME, 0).endsWith(" @ViewerID='101',@Filters='-1',@OnlyFilterData='1'"));
        app.waitFor("the filters", 5000, () -> report.findViewById(R.id.filterbtn).getVisibility() == View.VISIBLE);

        // every employee, and the first of last March
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        // Filter 0 has every employee ticked through its select-all box. Filter 1's date picker is
        // set to 1 March of last year, which is the current year minus one.
        ReportSteps.filter(app, R.id.filterbtn, filters -> {
            ((CheckBox) ReportSteps.showFilter(app, filters, 0).getView().findViewById(R.id.selectAll)).performClick();
            ((DatePicker) ReportSteps.showFilter(app, filters, 1).getView().findViewById(R.id.calendarView)).updateDate(year, Calendar.MARCH, 1);
        });
        String export = export(report, 1);
        // Expected tail: the chosen employees joined by commas, $#12$$, then the picked month's
        // first day at midnight. For example, a last year ending in 05 gives ...05-03-01
        // 00:00:00'.
        assertTrue(export, export.endsWith("@Filters='Priya Nair,Karan Singh$#12$$" + year + "-03-01 00:00:00'"));
        // The file name carries a varying suffix after Overtime_Register_, so the folder is listed
        // by prefix and extension, and exactly one match must exist.
        File[] files = reports.listFiles((dir, name) -> name.startsWith("Overtime_Register_") && name.endsWith(".xlsx"));
        assertEquals(1, files.length);
        assertEquals(List.of("Employee | Overtime Days | Overtime Hours | Approved", "Priya Nair | 2 | 6.5 | Yes", "Karan Singh | 1 | 3 | Pending"),
                cells(files[0]));
    }

    /** Taps the report's Excel button, waits for its message and gives the query the download asked for. */
    String export(Activity report, int count) {
        // Each tap adds one download call to the server log; the message is awaited before the log
        // is read.
        report.findViewById(R.id.excelExport).performClick();
        // Waits up to 10 s for any shown text, on the screen or in a dialog, that starts with the
        // export message.
        app.waitFor("the export's message", 10000, () -> app.texts().stream().anyMatch(t -> t.startsWith("Excel file has been exported in")));
        // The message dialog is closed so that later taps reach the report screen.
        app.dialog().dismiss();
        List<String> downloads = ReportSteps.calls(app, "WebReport/DownloadReportApi.php");
        // The call count must equal the number of exports in this test, since earlier downloads
        // stay in the log; one missing or extra call fails here.
        assertEquals(count, downloads.size());
        // The latest download query, the one for the tap just made.
        return downloads.get(count - 1);
    }

    /** The first sheet of a workbook, a line of cells per row. */
    static List<String> cells(File file) throws Exception {
        List<String> rows = new ArrayList<>();
        // Try-with-resources closes the workbook once the sheet has been read.
        try (XSSFWorkbook workbook = new XSSFWorkbook(file)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Only rows present in the sheet are iterated, and only cells that exist, so a blank
            // cell would not leave a gap in the line.
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                // getStringCellValue throws on a numeric cell, so the expected sheets must store
                // their numbers as text.
                row.forEach(c -> cells.add(c.getStringCellValue()));
                rows.add(String.join(" | ", cells));
            }
        }
        return rows;
    }
}
