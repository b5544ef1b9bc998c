/*
 * Shows one server-defined report as a scrollable table, starting from a report definition passed
 * in the intent extra "data". getData fills the SourceQuery's <FILTERS> and <USERID> placeholders
 * and runs it through SqlAPIServiceV2 on a background thread. onMultipleDBResult then draws the
 * "ReportData" set with inflateTable and, on the first load that returns a "Filters" set, builds
 * default filters. FilterActivity edits a working filter set, and each change reruns the query.
 * Once a table is shown, the export button checks storage permission and writes the data to an
 * .xlsx file with Apache POI. The data and filter maps are kept in the saved instance state, so a
 * recreated activity redraws without querying again.
 */
package reports;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.evrencoskun.tableview.TableView;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import excel_exporter.HTMLtoExcel;

import filters.FilterActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;

public class Activity_DynamicTableReport extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    /**
     * Request code passed to execSql and checked in onMultipleDBResult, so that only this report
     * query's results are handled.
     */
    int REQUEST_REPORT_DATA = UserInformation.getUniqueID();
    SqlAPIServiceV2 sqlService;
    ImageButton backbtn, retrybtn, excelImport;
    ImageBadgeView filterBtn;
    ProgressBar progress;
    /**
     * reportDetails is the report definition, read from row 0. metaData may supply an export file
     * name. rawFilters holds the server's filter definitions, and initFilters the defaults built
     * from them once. filters_2 is the working set sent to FilterActivity and turned into the
     * query's filter string. data is the displayed "ReportData" set.
     */
    ColumnWiseResultHashMap reportDetails, metaData, rawFilters, initFilters, filters_2, data;
    TextView title;
    /**
     * Stays -1 until a table has been shown, then holds the time it was shown, which goes into the
     * generated export file name.
     */
    long fetchTime = -1;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these four maps are saved. reportDetails is read again from the intent, and
        // metaData is not kept, so an export after recreation uses the generated file name.
        outState.putSerializable("data", data);
        outState.putSerializable("filters", filters_2);
        outState.putSerializable("rawFilters", rawFilters);
        outState.putSerializable("initFilters", initFilters);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamictablereport);
        backbtn = findViewById(R.id.backbtn);
        progress = findViewById(R.id.progress);
        retrybtn = findViewById(R.id.retrybtn);
        filterBtn = findViewById(R.id.filterbtn);
        // Hidden until filter definitions have arrived or have been restored from saved state.
        filterBtn.setVisibility(View.GONE);
        excelImport = findViewById(R.id.excelExport);
        progressDialog = new CustomProgressDialog(this);;
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        backbtn.setOnClickListener(v -> onBackPressed());
        title = findViewById(R.id.title);
        sqlService = new SqlAPIServiceV2(Activity_DynamicTableReport.this, this);
        // Every later step reads this definition (Description, SourceQuery), so without it the
        // activity reports an error and closes at once.
        reportDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        if (reportDetails == null) {
            Toast.makeText(getApplicationContext(), "Error Occured", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        title.setText(reportDetails.getColumnValue("Description", 0));
        retrybtn.setOnClickListener(view -> getData());
        excelImport.setVisibility(View.GONE);
        // Restoring these before the data check below is what lets a rotation skip a new query.
        if(savedInstanceState != null){
            data = (ColumnWiseResultHashMap) savedInstanceState.getSerializable("data");
            initFilters = (ColumnWiseResultHashMap) savedInstanceState.getSerializable("initFilters");
            filters_2 = (ColumnWiseResultHashMap) savedInstanceState.getSerializable("filters");
            rawFilters = (ColumnWiseResultHashMap) savedInstanceState.getSerializable("rawFilters");
        }
        // With restored data, the table and filter badge are rebuilt locally; otherwise the first
        // fetch runs with filters_2 still null.
        if(data == null) getData();
        else{
            progress.setVisibility(View.GONE);
            retrybtn.setVisibility(View.GONE);
            filterBtn.setVisibility(View.VISIBLE);
            FilterActivity.setBadgeCount(Activity_DynamicTableReport.this,filterBtn,filters_2);
            inflateTable();
        }
        // These properties name the Aalto StAX factories for POI's XML writing; they are set here
        // so they are in place before any export creates an XSSFWorkbook.
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl");
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl");
        filterBtn.setOnClickListener(view -> onFilterClick());
    }

    /**
     * Hands the working filters to FilterActivity; the edited set comes back in onActivityResult
     * under the same "filters" key.
     */
    public void onFilterClick(){
        Intent intent = new Intent(Activity_DynamicTableReport.this, FilterActivity.class);
        intent.putExtra("filters",filters_2);
        startActivityForResult(intent,REQUEST_FILTERS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The filter screen can return edited filters (RESULT_OK) or a clear request; any other
        // result code leaves filters and data as they were.
        if(requestCode == REQUEST_FILTERS){
            if(resultCode == RESULT_OK){
                filters_2 = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(Activity_DynamicTableReport.this,filterBtn,filters_2);
                getData();
            }
            else if(resultCode == FilterActivity.RESULT_CLEAR_FILTER){
                initFilters();
                getData();
            }
        }
        else if(requestCode == REQUEST_STORAGE_PERMISSION){
            excelImport.callOnClick();
        }
    }

    /**
     * Runs on the background thread started by the export button, so dialog changes are posted to
     * the UI thread. Sheet row 0 holds the column IDs and sheet row j holds data row j-1: a result
     * with 3 rows fills sheet rows 0 to 3.
     */
    public void genrateExcelFile(final ColumnWiseResultHashMap hm) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("Generating excel file...");
                progressDialog.show();
            }
        });
        // Spaces become underscores and the fetch time is appended as _yyyyMMdd_HHmm, so the
        // default name has the form Description_date_time.
        String sheetName = reportDetails.getColumnValue("Description", 0).replaceAll(" ","_");
        Date time = new Date(fetchTime);
        String tempString = sheetName+new SimpleDateFormat("_yyyyMMdd_HHmm").format(time);
        // A metaData file name takes priority over the generated one; ".xlsx" is appended in
        // either case.
        String fileName = (metaData != null && metaData.getColumn("FileName") != null ? metaData.getColumnValue("Filename",0) : tempString)+".xlsx";
        Workbook wb = new XSSFWorkbook();
        // WorkbookUtil.createSafeSheetName trims the description to Excel's sheet-name limit and
        // replaces characters that sheet names may not contain.
        Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(reportDetails.getColumnValue("Description", 0)));
        Row row = sheet.createRow((short) 0);
        int i = 0;
        Font headingFont = wb.createFont();
        headingFont.setBold(true);
        CellStyle headingStyle = wb.createCellStyle();
        // cs points to the single headingStyle object, so all header cells share one bold, wrapped
        // style instead of each getting its own.
        for (ResultColumn r : hm.getValues()) {
            Cell cell = row.createCell(i++);
            String key = r.getColumnID();
            XSSFRichTextString ssv = new XSSFRichTextString(key);
            // Header text goes through HTMLtoExcel.fromHtmlToCellValue, so column IDs that contain
            // HTML markup become formatted cell values.
            cell.setCellValue(HTMLtoExcel.fromHtmlToCellValue(key,wb));
            CellStyle cs = headingStyle;
            cs.setFont(headingFont);
            cs.setWrapText(true);
            cell.setCellStyle(cs);
        }
        Font normalFOnt = wb.createFont();
        CellStyle normalStyle = wb.createCellStyle();
        // Starts at 1 because sheet row 0 holds the headers; values are read from result row j-1.
        for (int j = 1; j <= hm.getRowCount(); j++) {
            row = sheet.createRow((short) j);
            i = 0;
            for (ResultColumn r : hm.getValues()) {
                Cell cell = row.createCell(i++);
                // Values are looked up by column ID, so cells follow the same column order as the
                // header loop above.
                String key = hm.getColumnValue(r.getColumnID(),j-1);
                XSSFRichTextString ssv = new XSSFRichTextString(key);
                cell.setCellValue(HTMLtoExcel.fromHtmlToCellValue(key,wb));
                CellStyle cs = normalStyle;
                cs.setWrapText(true);
                cs.setFont(normalFOnt);
                cell.setCellStyle(cs);
            }
        }
        // The file goes to TrackHr/Reports under the external storage root, and mkdirs creates any
        // missing folders on that path.
        String root = Environment.getExternalStorageDirectory().toString();
        File dirSales = new File(root,"TrackHr/Reports");
        if(!dirSales.exists()){
            dirSales.mkdirs();
        }
        File file = new File(dirSales, fileName);
        // A failure here is only printed; the write below still decides whether the export counts
        // as a success.
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean success = false;
        // success becomes true only after the write and close both complete; any exception leaves
        // it false, and an error toast is shown instead of the dialog.
        try {
            FileOutputStream fileOut = new FileOutputStream(file);
            wb.write(fileOut);
            fileOut.close();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final boolean finalSuccess = success;
        Activity_DynamicTableReport.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                if(finalSuccess){
                    AlertDialog alert = new CustomAlertDialog().getBuilder(Activity_DynamicTableReport.this)
                            .setPositiveButton("Open File", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the saved file through a file Uri with the xlsx MIME
                                    // type; if no installed app can view it, a toast is shown.
                                    Uri path = Uri.fromFile(file);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(path, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(Activity_DynamicTableReport.this,
                                                "No Application available to viewExcel", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("OK",null)
                            .create();
                    alert.setMessage(Html.fromHtml("Excel file has been exported in <br><b>TrackHr/Reports/"+fileName+"</b>"));
                    alert.show();
                }
                else
                    Toast.makeText(getApplicationContext(), "Error Occured", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a view intent whose MIME type is looked up from the extension. On Android N and later
     * it uses a FileProvider content Uri with read permission granted; earlier versions get a
     * plain file Uri.
     */
    private void showFile(File file, String extension) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        String mimeType = myMime.getMimeTypeFromExtension(extension);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), "com.valtavel.hr.provider", file), mimeType);
        } else {
            newIntent.setDataAndType(Uri.fromFile(file), mimeType);
        }
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(newIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "No Application found to open this type of file.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Required by SqlAPIServiceV2.Listener; this screen does nothing here and takes its results
     * from onMultipleDBResult.
     */
    @Override
    public void DBCheck(boolean code) {
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int REQ_ID, SQLQueryResult sqlQueryResult, String response_message, String error_occured_in) {
    }

    /**
     * Shows the spinner and hides retry, then builds and runs the query on a new thread; the
     * answer comes back through onMultipleDBResult.
     */
    public void getData(){
        retrybtn.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Before any filters exist, <FILTERS> is replaced with "-1".
                String filterString = filters_2 == null ? "-1" : getFilterString();
                // Both placeholders match case-insensitively, so <filters> and <Filters> are
                // replaced as well.
                String query = reportDetails.getColumnValue("SourceQuery", 0).replaceAll("(?i)<FILTERS>", filterString).replaceAll("(?i)<USERID>", UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(query, REQUEST_REPORT_DATA, "", "");
            }
        }).start();
    }

    /**
     * Produces one segment per filter, in filter order. Dates stored as epoch-millisecond strings
     * are formatted with UserInformation.getDateTimeFromDate, a date range becomes start,end, and
     * a checkbox filter contributes its first stored value. For a date range followed by a
     * checkbox, the result is start,end then the separator then the selected value.
     */
    public String getFilterString(){
        String output = "";
        boolean first = true;
        for (ResultColumn r : filters_2.getValues()) {
            if (!first) {
                // The separator's dollar signs are escaped with backslashes because this string is
                // used as a replaceAll replacement, where a bare $ would be read as a group
                // reference.
                output = output + "\\$#12\\$\\$";
            }
            first = false;
            // A type matching none of these branches adds an empty segment, though the separator
            // before it is still written.
            if (r.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                Date d1 = new Date(Long.parseLong(r.getValues().get(0)));
                Date d2 = new Date(Long.parseLong(r.getValues().get(1)));
                output = output + UserInformation.getDateTimeFromDate(d1) + "," + UserInformation.getDateTimeFromDate(d2);
            } else if (r.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                Date d = new Date(Long.valueOf(r.getValues().get(0)));
                output = output + UserInformation.getDateTimeFromDate(d);
            } else if (r.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || r.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                output = output + r.getValues().get(0);
            } else if (r.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                output = output + UserInformation.getDateTimeFromDate(new Date(Long.parseLong(r.getValues().get(0))));
            }
        }
        return output;
    }

    @Override
    public void onMultipleDBResult(final LinkedHashMap<String, ColumnWiseResultHashMap> resultSets, int reqID, SQLQueryResult sqlQueryResult, String response_message, String error_occured_in) {
        // Results for any other request code are ignored here.
        if (reqID == REQUEST_REPORT_DATA) {
            Activity_DynamicTableReport.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
            // An error code of 0 means success. inflateTable is called from this callback's thread
            // and posts its own view changes to the UI thread.
            if (sqlQueryResult.getErrorCode().get() == 0) {
                data = resultSets.get("ReportData");
                metaData = resultSets.get("MetaData");
                inflateTable();
                // Filters are built only once, on the first result that carries a "Filters" set,
                // so later refetches keep the user's chosen filters.
                if(initFilters == null && resultSets.get("Filters") != null){
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           filterBtn.setVisibility(View.VISIBLE);
                           rawFilters = resultSets.get("Filters");
                           initFilters();
                       }
                   });
                }
            } else {
                // On failure the spinner is already hidden, and retry lets the user call getData
                // again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        retrybtn.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Builds the defaults only once, one entry per rawFilters row: FilterName becomes the column
     * ID, FilterType the secondary ID, and DefVal the parsed values. filters_2 is then reset from
     * initFilters on every call, which is also how clearing filters restores the defaults.
     */
    public void initFilters() {
        if (initFilters == null) {
            initFilters = new ColumnWiseResultHashMap();
            for (int i = 0; i < rawFilters.getRowCount(); i++) {
                try {
                    ResultColumn r = new ResultColumn().setColumnID(rawFilters.getColumnValue("FilterName", i)).setSecColumnID(rawFilters.getColumnValue("FilterType", i));
                    if (r.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                        // A date-range DefVal is split on the comma into start and end. A value
                        // with no comma throws here, and the catch below skips that filter with a
                        // toast.
                        Date d1 = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i).split(",")[0]);
                        Date d2 = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i).split(",")[1]);
                        r.addValueToArray(d1.getTime() + "");
                        r.addValueToArray(d2.getTime() + "");
                    } else if (r.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                        Date d = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i));
                        r.addValueToArray(d.getTime() + "");
                    } else if (r.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || r.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                        // Checkbox filters store the default first, which getFilterString later
                        // sends, and the option list from "Values" second.
                        r.addValueToArray(rawFilters.getColumnValue("DefVal", i));
                        r.addValueToArray(rawFilters.getColumnValue("Values", i));
                    } else if (r.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                        r.addValueToArray(UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i)).getTime() + "");
                    }
                    initFilters.addResultColumn(r);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),"Error in filter "+rawFilters.getColumnValue("FilterName", i),Toast.LENGTH_SHORT).show();
                }
            }
        }
        filters_2 = initFilters.getCopy();
        FilterActivity.setBadgeCount(this,filterBtn,filters_2);
    }

    /**
     * Builds the TableView lists from data. Column headers come from column IDs, row headers are
     * the 0-based row index, and each cell list takes row i from every column. For 2 columns and 3
     * rows, it produces 2 column headers, row headers "0" to "2", and 3 lists of 2 cells.
     */
    public void inflateTable() {
        List<MyTableViewAdapter.RowHeader> mRowHeaderList = new ArrayList<>();
        List<MyTableViewAdapter.ColumnHeader> mColumnHeaderList = new ArrayList<>();
        List<List<MyTableViewAdapter.Cell>> mCellList = new ArrayList<>();
        for (ResultColumn r : data.getValues()) {
            mColumnHeaderList.add(new MyTableViewAdapter.ColumnHeader(r.getColumnID()));
        }
        for (int i = 0; i < data.getRowCount(); i++) {
            mRowHeaderList.add(new MyTableViewAdapter.RowHeader("" + i));
            List<MyTableViewAdapter.Cell> tempList = new ArrayList<>();
            for(ResultColumn r: data.getValues()){
                tempList.add(new MyTableViewAdapter.Cell(r.getValues().get(i)));
            }
            mCellList.add(tempList);
        }
        TableView tableView = findViewById(R.id.content_container);
        MyTableViewAdapter adapter = new MyTableViewAdapter();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tableView.setAdapter(adapter);
                adapter.setAllItems(mColumnHeaderList, mRowHeaderList, mCellList);
                // The time is stamped when the table is displayed, and genrateExcelFile puts it
                // into the default file name.
                fetchTime = System.currentTimeMillis();
                excelImport.setVisibility(View.VISIBLE);
                // The export handler is attached only once a table exists. It works on a new
                // thread, so the file writing in genrateExcelFile stays off the UI thread.
                excelImport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // On Android M and later, export needs both read and write storage
                                // permission; if either is missing, the request flow runs on the
                                // UI thread instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (
                                        (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                )) {
                                    runOnUiThread(() -> requestStoragePermission());
                                } else {
                                    genrateExcelFile(data);
                                }
                            }
                        }).start();
                    }
                });
            }
        });
    }

    /**
     * Records each storage permission result through UserInformation.setStoragePermissionResult.
     * If the denied-once flag is then set, the settings dialog is shown; otherwise the export
     * click is repeated, and it checks the permissions again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) || permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    UserInformation.setStoragePermissionResult(getApplicationContext(), grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
            if (UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
                requestStoragePermission();
            } else {
                excelImport.callOnClick();
            }
        }
    }

    AlertDialog alertDialog;
    /**
     * After an earlier denial, shows a non-cancelable dialog that leads to app settings,
     * dismissing any previous dialog so only one is open. Otherwise it asks the system for both
     * storage permissions on Android M and later.
     */
    public void requestStoragePermission() {
        if (UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            alertDialog = new CustomAlertDialog().getBuilder(Activity_DynamicTableReport.this)
                    .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Settings opens with REQUEST_STORAGE_PERMISSION, so onActivityResult
                            // retries the export on return.
                            UserInformation.openAppSettings(Activity_DynamicTableReport.this, REQUEST_STORAGE_PERMISSION);
                        }
                    }).create();
            alertDialog.setMessage("To save this allow TrackHr access to your device's storage, Tap Settings > Permissions and turn Camera on and \"Files and media\" on.");
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            }
        }
    }

    /**
     * These fields are declared last but are still set when the object is constructed, before
     * onCreate and any click can use them.
     */
    CustomProgressDialog progressDialog;
    /**
     * Request codes for the filter screen and the storage permission flow.
     */
    int REQUEST_FILTERS = UserInformation.getUniqueID(); 
    int REQUEST_STORAGE_PERMISSION = UserInformation.getUniqueID();
}
