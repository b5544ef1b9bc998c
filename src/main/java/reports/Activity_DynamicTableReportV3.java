/*
 * Shows a server-rendered report in a WebView and lets the user filter it and export it as an
 * Excel file. onCreate reads the report record passed in the intent and posts the database name
 * and a filled-in query to a report endpoint through openWebView. In parallel, getFilters runs the
 * same query with an only-filter-data flag through the SQL service. Its result returns metadata
 * and filter definitions, which become the defaults in initFilters and a working copy in filters.
 * FilterActivity edits that copy, and getFilterString turns it back into the query's filter
 * placeholder. Export checks storage permission, then downloadFile posts the query on a worker
 * thread, writes the workbook into a documents folder and offers to open it.
 */
package reports;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import filters.FilterActivity;

import helper_classes.HexLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;

public class Activity_DynamicTableReportV3 extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    SqlAPIServiceV2 sqlService;
    /**
     * Request codes come from UserInformation.getUniqueID when the activity is constructed.
     * onActivityResult and onMultipleDBResult compare incoming codes against these fields, so the
     * fields themselves must be used rather than new values.
     */
    int REQUEST_REPORT_DATA = UserInformation.getUniqueID();
    int REQUEST_FILTERS = UserInformation.getUniqueID();
    int REQUEST_STORAGE_PERMISSION = UserInformation.getUniqueID();


    WebView webView,downloadView;
    ImageButton excelBtn;
    ImageBadgeView filterBtn;
    /**
     * Single-row report record from the intent. Row 0's Description gives the title and the
     * default file name, and its SourceQuery is the query template with placeholders.
     */
    ColumnWiseResultHashMap reportDetails;
    TextView title;
    /**
     * rawFilters holds filter definitions as the server returned them. initFilters is the default
     * set built from them once. filters is the working set the user edits; it stays null until the
     * filter data has been processed, and getQuery then sends "-1".
     */
    ColumnWiseResultHashMap filters,initFilters,rawFilters;
    CustomProgressDialog progressDialog;
    ColumnWiseResultHashMap metaData;
    AlertDialog alertDialog;
    ProgressBar progress;
    ImageButton retryBtn;
    /**
     * Milliseconds of the latest openWebView call, or -1 before any load. downloadFile formats it
     * into the default file name, so the name reflects when the shown data was fetched.
     */
    long fetchTime=-1;
    ImageButton backbtn;
    /**
     * Set by a main-frame error and cleared in onPageStarted. onPageFinished still runs after a
     * failed load, and this flag keeps it from showing the error page.
     */
    boolean isError = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__dynamic_table_report_v3);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        progressDialog  = new CustomProgressDialog(this);

        sqlService = new SqlAPIServiceV2(this, this);
        // Without the report record there is no query template. The screen closes, and return
        // stops onCreate before any view is looked up.
        reportDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        if (reportDetails == null){
            Toast.makeText(getApplicationContext(),"Error Occured",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        webView = findViewById(R.id.webview);
        downloadView = findViewById(R.id.downloadView);
        excelBtn = findViewById(R.id.excelExport);
        filterBtn = findViewById(R.id.filterbtn);
        title = findViewById(R.id.title);
        backbtn = findViewById(R.id.backbtn);
        progress = findViewById(R.id.progress);
        retryBtn = findViewById(R.id.retrybtn);
        // Retry stays hidden until a main-frame load fails; onPageFinished hides it again after a
        // later load.
        retryBtn.setVisibility(View.GONE);


        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        title.setText(reportDetails.getColumnValue("Description",0));


        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView();
            }
        });


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                HexLog.e("WebView",request.getUrl() + " clicked");

                // URLs containing this marker are handed to another app through ACTION_VIEW, and
                // this screen finishes. Any other URL gets the default handling, which loads it
                // inside this WebView.
                if (request.getUrl().toString().contains("hextrackhr")){
                    Intent i = new Intent(Intent.ACTION_VIEW,request.getUrl());
                    startActivity(i);
                    finish();
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isError = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The page is revealed only if no main-frame error happened since onPageStarted;
                // the spinner and retry button are hidden either way.
                if (!isError)
                    webView.setVisibility(View.VISIBLE);


                progress.setVisibility(View.GONE);
                retryBtn.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of sub-resources such as images or scripts leave the page as it is.
                // Only a failure of the main document switches the screen to the retry state.
                if (!request.isForMainFrame()) {
                    super.onReceivedError(view, request, error);
                    return;
                }
                progress.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                isError = true;

                retryBtn.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(),"Error Occured",Toast.LENGTH_SHORT).show();
                super.onReceivedError(view, request, error);
            }
        });

        // The report page and the filter request start together. Because filters is still null
        // here, the first page load uses "-1" as its filter string.
        openWebView();

        getFilters();

        excelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExcelClick();
            }
        });


        filterBtn.setOnClickListener(v -> onFilterClick());
    }


    /**
     * filters is null until onMultipleDBResult has built the defaults, so an early tap only asks
     * the user to wait. Otherwise the working set goes to FilterActivity, and the edited result
     * returns under REQUEST_FILTERS.
     */
    public void onFilterClick(){
        if (filters == null)
            Toast.makeText(getApplicationContext(),"Please wait!",Toast.LENGTH_SHORT).show();
        else {
            Intent intent   = new Intent(this, FilterActivity.class);
            intent.putExtra("filters",filters);
            startActivityForResult(intent,REQUEST_FILTERS);
        }
    }

    /**
     * Builds the default filter set from rawFilters on the first call only. Each row becomes a
     * ResultColumn with the filter name as column ID and its type as secondary ID. Date values are
     * stored as epoch-millisecond strings. A row whose parsing throws is skipped, and a toast
     * names the filter. Every call, including the clear-filter path, then resets the working
     * filters from the defaults and refreshes the badge count.
     */
    public void initFilters(){

        if (initFilters == null) {
            initFilters = new ColumnWiseResultHashMap();

            for (int i = 0;i<rawFilters.getRowCount();i++) {
                try {
                    ResultColumn tempFilter = new ResultColumn()
                            .setColumnID(rawFilters.getColumnValue("FilterName", i))
                            .setSecColumnID(rawFilters.getColumnValue("FilterType", i));

                    if (tempFilter.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                        // A date-range default holds two comma-separated date-times, for example
                        // "from,to". Index [1] throws when the comma is missing, and the catch
                        // below then skips that filter.
                        Date fDate = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i).split(",")[0]);
                        Date tDate = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i).split(",")[1]);

                        tempFilter.addValueToArray(fDate.getTime() + "");
                        tempFilter.addValueToArray(tDate.getTime() + "");
                    } else if (tempFilter.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                        Date date = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i));
                        tempFilter.addValueToArray(date.getTime() + "");
                    } else if (tempFilter.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) ||
                            tempFilter.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)){
                        // Checkbox filters keep the selected default at index 0 and the option
                        // list from Values at index 1. getFilterString sends only index 0.
                        tempFilter.addValueToArray(rawFilters.getColumnValue("DefVal",i));
                        tempFilter.addValueToArray(rawFilters.getColumnValue("Values",i));
                    } else if (tempFilter.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)){
                        Date date = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i));
                        tempFilter.addValueToArray(date.getTime() + "");
                    }

                    // Types matched by no branch are still added, with no values. getFilterString
                    // writes nothing for them but still counts them when placing separators.
                    initFilters.addResultColumn(tempFilter);
                } catch (Exception e){
                    Toast.makeText(getApplicationContext(),"Error in filter " + rawFilters.getColumnValue("FilterName",i),Toast.LENGTH_SHORT).show();
                }
            }
        }

        filters = initFilters.getCopy();
        FilterActivity.setBadgeCount(this,filterBtn,filters);
    }


    /**
     * Once the user has denied storage access before, the system prompt may no longer appear. In
     * that case a dialog explains the need and opens app settings under
     * REQUEST_STORAGE_PERMISSION. Returning from settings reaches onActivityResult, which clicks
     * export again. Otherwise, on API 23 and up, both read and write permissions are requested at
     * runtime.
     */
    public void requestStoragePermission(){

        if (UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())){
            // Any earlier dialog is dismissed first, so repeated taps do not stack dialogs.
            if (alertDialog != null)
                alertDialog.dismiss();

            alertDialog = new CustomAlertDialog().getBuilder(Activity_DynamicTableReportV3.this)
                    .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserInformation.openAppSettings(Activity_DynamicTableReportV3.this,REQUEST_STORAGE_PERMISSION);
                        }
                    }).create();

            alertDialog.setMessage("To save this allow TrackHr access to your device's storage, Tap Settings > Permissions and turn Camera on and \"Files and media\" on.");
            alertDialog.setCancelable(false);
            alertDialog.show();

        } else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }

    }


    /**
     * On API 23 and up, export needs both read and write storage permission. If either is missing,
     * the method asks for it and returns without downloading. Below API 23, permissions are
     * granted at install, so the method goes straight to the download.
     */
    public void onExcelClick(){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                !=PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        !=PackageManager.PERMISSION_GRANTED))
        {
            requestStoragePermission();
            return;
        }

        downloadFile();
    }


    /**
     * Alternative export through the hidden downloadView. It posts the same Db and query form to
     * the download endpoint. When the server answers with a file, the download listener passes it
     * to DownloadManager. The file is saved in public Downloads under a name guessed from the URL,
     * Content-Disposition and MIME type.
     */
    public void downloadFileV2(){

        String query = getQuery();

        downloadView.getSettings().setJavaScriptEnabled(true);
        downloadView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        downloadView.getSettings().setDatabaseEnabled(true);
        downloadView.getSettings().setDomStorageEnabled(true);
        downloadView.getSettings().setUseWideViewPort(true);
        downloadView.getSettings().setLoadWithOverviewMode(true);
        downloadView.getSettings().setPluginState(WebSettings.PluginState.ON);


        downloadView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);

                // DownloadManager fetches the URL itself, outside the WebView. Copying the
                // WebView's cookies and user agent lets that request carry the same session.
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie",cookies);
                request.addRequestHeader("User-Agent",userAgent);
                request.setDescription("Downloading file...");
                request.setTitle(URLUtil.guessFileName(url,contentDisposition,mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,URLUtil.guessFileName(url,contentDisposition,mimetype));
                DownloadManager dm = (DownloadManager) Activity_DynamicTableReportV3.this.getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                        Toast.LENGTH_LONG).show();
            }
        });


        String path = UserInformation.getApiPath(getApplicationContext()) +  "WebReport/DownloadReportApi.php";
        String postData = null;

        try {
            // Both fields are URL-encoded as UTF-8, so characters such as & or = inside the query
            // cannot split the form body. UTF-8 is always supported, but the checked exception
            // must still be caught.
            postData = "Db=" + URLEncoder.encode(UserInformation.getOrgDB(getApplicationContext()),"UTF-8") +
                    "&" + "query=" + URLEncoder.encode(query,"UTF-8");
                 downloadView.postUrl(path,postData.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the stream of url into the named file through an NIO channel, asking transferFrom for
     * up to Long.MAX_VALUE bytes from position 0. Try-with-resources closes the stream, channel
     * and file on both success and failure. IOException propagates to the caller.
     */
    public void downloadFile(URL url, String outputFileName) throws IOException {
        try (InputStream in = url.openStream();
             ReadableByteChannel rbc = Channels.newChannel(in);
             FileOutputStream fos = new FileOutputStream(outputFileName)) {
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }
    }

    /**
     * Main export path. It shows the progress dialog, then on a worker thread builds the file name
     * and folder. It posts a multipart form with Db and query to the download endpoint and writes
     * the response body into the file. The outcome is reported back on the UI thread.
     */
    public void downloadFile(){


        progressDialog.setMessage("Downloading file...");
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                String path = UserInformation.getApiPath(getApplicationContext()) +  "WebReport/DownloadReportApi.php";
                // Spaces become underscores, and the fetch time is appended. For example,
                // Description "Leave Summary" with a fetchTime at 14:05 gives "Leave_Summary_"
                // plus the yyyyMMdd date, "_1405" and ".xlsx".
                String file = reportDetails.getColumnValue("Description",0).replaceAll(" ","_");

                Date date = new Date(fetchTime);
                file = file + new SimpleDateFormat("_yyyyMMdd_HHmm").format(date);

                if (metaData != null && metaData.getColumn("FileName") !=null)
                    file = metaData.getColumnValue("Filename",0);

                // The .xlsx extension is appended whether the name came from metadata or was
                // generated.
                file += ".xlsx";

                boolean isSuccess = false;

                String fileRoot =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();


                // Reports go to a subfolder of the public Documents directory; mkdirs also creates
                // missing parent directories.
                File sdCardDirectory = new File(fileRoot,"TrackHr/Reports");
                if (!sdCardDirectory.exists())
                    sdCardDirectory.mkdirs();

                final File mFile = new File(sdCardDirectory,file);
                try {
                    mFile.createNewFile();
                } catch (Exception e){
                    e.printStackTrace();
                }

                try {

                    RequestBody requestBody = new MultipartBody.Builder()
                                                    .setType(MultipartBody.FORM)
                                                    .addFormDataPart("Db",UserInformation.getOrgDB(getApplicationContext()))
                                                    .addFormDataPart("query",getQuery())
                                                    .build();

                    Request request = new Request.Builder()
                            .url(path)
                            .post(requestBody)
                            .build();

                    OkHttpClient.Builder httpB = new OkHttpClient.Builder();
                    // Connection times out after 20 seconds and reading after 50. With retries on
                    // connection failure turned off, a failed POST is not silently sent again.
                    httpB.connectTimeout(20, TimeUnit.SECONDS);
                    httpB.readTimeout(50, TimeUnit.SECONDS);
                    httpB.retryOnConnectionFailure(false);
                    Call call = httpB.build().newCall(request);

                    try (Response response    = call.execute()) {
                    // A non-2xx status becomes an IOException, so the catch is reached and
                    // isSuccess stays false.
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code());
                    ResponseBody body    = response.body();
                    long contentLength   = body.contentLength();
                    BufferedSource source = body.source();
                    try (BufferedSink sink = Okio.buffer(Okio.sink(mFile))) {
                    long totalBytesRead  = 0;
                    int bufferSize = 2*1024;

                    // Reads the body into the sink's buffer in chunks of up to 2 KB, keeping a
                    // running byte total and a percentage of contentLength. writeAll then drains
                    // whatever is left of the source into the file.
                    for (long bytesRead; (bytesRead = source.read(sink.buffer(), bufferSize)) != -1;) {
                        totalBytesRead = totalBytesRead + bytesRead;
                        long progress = (100 * totalBytesRead) / contentLength;
                    }
                    sink.writeAll(source);
                    sink.flush();
                    sink.close();
                    }
                    }
                    // Reached only after the response and the file sink have both closed without
                    // an exception.
                    isSuccess = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });

                } catch (Exception e){
                    e.printStackTrace();
                }

                // The anonymous Runnable needs an effectively final copy of the flag.
                boolean finalSuccess = isSuccess;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (finalSuccess) {

                            AlertDialog alert = new CustomAlertDialog().getBuilder(Activity_DynamicTableReportV3.this)
                                    .setPositiveButton("Open File", new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             Uri fileUri = Uri.fromFile(mFile);
                                             Intent intent = new Intent(Intent.ACTION_VIEW);
                                             intent.setDataAndType(fileUri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                                             intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                             intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                             try {
                                                 startActivity(intent);
                                             } catch (ActivityNotFoundException e) {
                                                 Toast.makeText(Activity_DynamicTableReportV3.this, "No Application available to viewExcel", Toast.LENGTH_SHORT).show();
                                             }
                                         }
                                     }
                                    ).setNegativeButton("OK", null).create();

                            // Html.fromHtml puts the saved path in bold on its own line.
                            alert.setMessage(Html.fromHtml("Excel file has been exported in <br><b>"+ mFile.getPath()+"</b>"));
                            alert.show();

                        } else {
                            Toast.makeText(getApplicationContext(),"Error Occured",Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }).start();


    }




    /**
     * When filters return with OK, the edited set is stored, the badge is updated and the page
     * reloads. RESULT_CLEAR_FILTER restores the defaults through initFilters and reloads.
     * Returning from settings with the storage code clicks export again, and onExcelClick then
     * rechecks the permissions.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_FILTERS){
            if (resultCode  ==  RESULT_OK){
                filters    = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(this,filterBtn,filters);
                openWebView();
            } else if (resultCode == FilterActivity.RESULT_CLEAR_FILTER){
                initFilters();
                openWebView();
            }
        } else if (requestCode == REQUEST_STORAGE_PERMISSION){
            excelBtn.callOnClick();
        }

    }


    public void getFilters(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filterStr = "";

                if (filters ==  null)
                    filterStr   = "-1";
                else
                    filterStr   = getFilterString();

                // The (?i) flag makes the placeholders match in any letter case. Every occurrence
                // of <FILTERS> and <USERID> is replaced.
                String query =  reportDetails.getColumnValue("SourceQuery",0).replaceAll("(?i)<FILTERS>",filterStr)
                        .replaceAll("(?i)<USERID>",UserInformation.getUserID(getApplicationContext()));

                query = query + ",@OnlyFilterData='1'";
                sqlService.execSql(query,REQUEST_REPORT_DATA,"","");
            }
        }).start();
    }


    /**
     * Joins each filter's value into one string, in the order of filters.getValues(). Date types
     * are stored as milliseconds and formatted back through getDateTimeFromDate; a date range
     * becomes "from,to". Checkbox filters send their selected value. The result is used as a
     * replaceAll replacement, not as literal text.
     */
    public String getFilterString(){
        String filterStr = "";
        boolean first = true;
        for (ResultColumn col:filters.getValues()){

            if (!first)
                filterStr   = filterStr+"\\$#12\\$\\$";
            first = false;

            if (col.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)){
                Date fDate = new Date(Long.parseLong(col.getValues().get(0)));
                Date tDate = new Date(Long.parseLong(col.getValues().get(1)));
                filterStr = filterStr+UserInformation.getDateTimeFromDate(fDate) +","+ UserInformation.getDateTimeFromDate(tDate);
            } else if (col.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)){
                Date date = new Date(Long.parseLong(col.getValues().get(0)));
                filterStr = filterStr+ UserInformation.getDateTimeFromDate(date);
            } else if (col.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) ||
                    col.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)){
                filterStr = filterStr +col.getValues().get(0);
            } else if (col.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)){
                Date date = new Date(Long.parseLong(col.getValues().get(0)));
                filterStr = filterStr + UserInformation.getDateTimeFromDate(date);
            }

        }

        return filterStr;
    }

    /**
     * Fills the same placeholders as getFilters but without the filter-data flag. The page load
     * and both export paths use it, so an export matches the filters shown.
     */
    public String getQuery(){
        String filterStr    = "";
        if (filters ==  null)
            filterStr   = "-1";
        else
            filterStr   = getFilterString();

        String query =  reportDetails.getColumnValue("SourceQuery",0).replaceAll("(?i)<FILTERS>",filterStr)
                                    .replaceAll("(?i)<USERID>",UserInformation.getUserID(getApplicationContext()));
        return query;
    }

    /**
     * Stamps fetchTime, then posts the URL-encoded Db and query to the report endpoint. Settings
     * are reapplied on each call. It runs at creation, on retry and after every filter change.
     */
    public void openWebView(){

        fetchTime = System.currentTimeMillis();

        String query = getQuery();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        String path = UserInformation.getApiPath(getApplicationContext()) +  "WebReport/WebReportApi.php";
        String postData = null;


        try {
            postData = "Db=" + URLEncoder.encode(UserInformation.getOrgDB(getApplicationContext()),"UTF-8") +
                                    "&" + "query=" + URLEncoder.encode(query,"UTF-8");
                webView.postUrl(path,postData.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Left empty; this screen's request is handled in onMultipleDBResult.
     */
    @Override
    public void DBCheck(boolean dbCheck) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap resultArray, int reqCode, SQLQueryResult queryResult, String recKey, String passBy) {

    }

    /**
     * Error code 0 means success. The MetaData set is kept for the export file name, and it may be
     * null if the server sent none. Defaults are built only while initFilters is null, so a
     * retried call does not rebuild them. On failure, a non-cancelable dialog lets the user call
     * getFilters again or close the screen. UI work is posted with runOnUiThread.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> results, int reqCode, SQLQueryResult queryResult, String recKey, String passBy) {
        if (reqCode == REQUEST_REPORT_DATA){
            if (queryResult.getErrorCode().get() == 0){
                metaData = results.get("MetaData");
                if (initFilters == null && results.get("Filters") !=null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            filterBtn.setVisibility(View.VISIBLE);
                            // rawFilters is assigned inside the same UI runnable that calls
                            // initFilters, so the builder sees it.
                            rawFilters = results.get("Filters");
                            initFilters();
                        }
                    });

                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                         new CustomAlertDialog().getBuilder(Activity_DynamicTableReportV3.this)
                                 .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         getFilters();
                                     }
                                 }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 finish();
                             }
                         }).setCancelable(false).setMessage("An error occured,Please retry").create().show();
                    }
                });
            }
        }
    }

    /**
     * Returns true for every URL, so a WebView using this client follows no links. The report
     * WebView uses its own anonymous client instead.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }

}
