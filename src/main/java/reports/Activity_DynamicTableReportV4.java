/*
 * Shows a server-rendered report inside a WebView and lets the user filter it, search it, and
 * export it to an .xlsx file. The report row (description and SQL template) comes from an intent
 * extra or a deep-link URI. getQuery turns the template into SQL by putting the current filter
 * string and user ID in place of placeholders. That SQL is pushed into the loaded page by script
 * and also posted to the download endpoint on export. getFilters asks SqlAPIServiceV2 for the
 * filter definitions, and onMultipleDBResult turns them into default filters (initFilters) and a
 * working copy (filters_2). FilterActivity edits that copy, and each change reloads the page.
 */
package reports;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.json.JSONObject;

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

import tickets.AddTicket_MainV3;

/**
 * Implements SqlAPIServiceV2.Listener so query results from sqlService come back here. The
 * callbacks wrap their UI work in runOnUiThread, so they do not assume they run on the main
 * thread.
 */
public class Activity_DynamicTableReportV4 extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    WebView webView, downloadView;
    ImageButton excelBtn, retryBtn, backbtn, searchBtn, nextSearchBtn, prevSearchBtn, cancelSearchBtn;
    ImageBadgeView filterBtn;
    ProgressBar progress;
    TextView title;
    /**
     * Each request code takes its value from UserInformation.getUniqueID(). onActivityResult and
     * onMultipleDBResult compare against these fields to tell results apart.
     */
    int REQUEST_REPORT_DATA = UserInformation.getUniqueID();
    int REQUEST_FILTERS = UserInformation.getUniqueID();
    int REQUEST_STORAGE_PERMISSION = UserInformation.getUniqueID();
    /**
     * reportDetails holds the report row, read at row 0. rawFilters is the server's Filters result
     * set. initFilters holds the defaults, built once from it. filters_2 is the editable working
     * set that FilterActivity changes and getFilterString encodes. metaData is the MetaData result
     * set, used for the export file name.
     */
    ColumnWiseResultHashMap reportDetails, rawFilters, initFilters, filters_2,metaData;
    LinearLayout searchView;
    EditText searchTxt;
    SqlAPIServiceV2 sqlService;
    CustomProgressDialog progressDialog;
    AlertDialog alertDialog;
    /**
     * Set to the current time at the start of each openWebView call. downloadFile stamps it into
     * the export file name, so the name reflects when the shown data was requested.
     */
    long fetchTime = -1;
    /**
     * Set by a main-frame load error and cleared when a page starts loading. While it is true,
     * onPageFinished leaves the failed page hidden behind the retry button.
     */
    boolean isError = false;
    /**
     * "-1" means no deep-link filter. Otherwise it holds a separator-joined filter string from the
     * URI. getQuery uses it until filters_2 exists, then onMultipleDBResult writes it into
     * filters_2 and resets it to "-1".
     */
    String defFilterString = "-1";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__dynamic_table_report_v4);



        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        progressDialog = new CustomProgressDialog(this);

        // The activity is both the context and the listener, so execSql results arrive in the
        // callbacks at the bottom of the class.
        sqlService = new SqlAPIServiceV2(this, this);
        // A serialized report row passed by the caller takes priority. The deep-link URI is only
        // consulted when no row was passed.
        reportDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        Uri data = getIntent().getData();
        if (reportDetails == null) {

            // All three query parameters must be present; a partial link is treated like a missing
            // report. The two values found are wrapped in a new ColumnWiseResultHashMap, so the
            // rest of the code reads them as it would a passed-in row.
            if (data != null && data.getQueryParameter("description") != null && data.getQueryParameter("sourcequery") != null && data.getQueryParameter("filter") != null) {
                reportDetails = new ColumnWiseResultHashMap();
                reportDetails.addResultColumn(new ResultColumn().setColumnID("description").addValueToArray(data.getQueryParameter("description")));
                reportDetails.addResultColumn(new ResultColumn().setColumnID("sourcequery").addValueToArray(data.getQueryParameter("sourcequery")));
                // Kept as a raw string because filter definitions are not loaded yet. getQuery
                // uses it directly until setFilterStringToFilter can apply it to real filter
                // objects.
                defFilterString = data.getQueryParameter("filter");
            } else {
                Toast.makeText(getApplicationContext(), "Error Occured", Toast.LENGTH_SHORT).show();
                finish();
                // Returning here keeps the code below from touching views or reportDetails when
                // there is no report to show.
                return;
            }
        }
        searchBtn = findViewById(R.id.searchBtn);
        searchView = findViewById(R.id.searchView);
        searchTxt = findViewById(R.id.searchTxt);
        nextSearchBtn = findViewById(R.id.nextSearchBtn);
        prevSearchBtn = findViewById(R.id.prevSearchBtn);
        cancelSearchBtn = findViewById(R.id.cancelSearchBtn);
        searchView.setVisibility(View.GONE);
        webView = findViewById(R.id.webview);
        downloadView = findViewById(R.id.downloadView);
        excelBtn = findViewById(R.id.excelExport);
        filterBtn = findViewById(R.id.filterbtn);
        title = findViewById(R.id.title);
        backbtn = findViewById(R.id.backbtn);
        progress = findViewById(R.id.progress);
        retryBtn = findViewById(R.id.retrybtn);
        retryBtn.setVisibility(View.GONE);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The title and both query builders read the report row at index 0.
        title.setText(reportDetails.getColumnValue("Description", 0));

        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry repeats the whole page load, including a new fetchTime and a fresh query
                // injection in onPageFinished.
                openWebView();

            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Links whose URL contains the marker text are handed to whatever app handles
                // ACTION_VIEW for that URI. Returning true stops the WebView from navigating there
                // itself. All other links follow the default WebViewClient behaviour.
                HexLog.e("WebView",request.getUrl()+" clicked");
                if (request.getUrl().toString().contains("hextrackhr")) {
                    // Create an intent with the ACTION_VIEW action and the URL as the data
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());

                    // Start the activity with the intent
                    startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Cleared for every load, so a retry that succeeds can show the WebView again.
                isError = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // A load that hit a main-frame error still calls onPageFinished, so this check
                // keeps the error state in place.
                if (!isError) {
                    webView.setVisibility(View.VISIBLE);
                }
                // The report page is loaded without the query. After it finishes, this script sets
                // the query and organisation DB on a page-level object named event and dispatches
                // it on window. JSONObject.quote escapes both values into valid JavaScript string
                // literals, so quotes or newlines in the SQL cannot break the script.
                webView.evaluateJavascript("(function() { event.query = " + JSONObject.quote(getQuery()) + "; event.db " +
                        "= " + JSONObject.quote(UserInformation.getOrgDB(getApplicationContext())) + ";window.dispatchEvent(event); })();", null);
                progress.setVisibility(View.GONE);
                retryBtn.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors for sub-resources such as images or scripts are passed to the default
                // handler without changing the screen. Only a main-frame failure switches to the
                // retry state.
                if (!request.isForMainFrame()) {
                    super.onReceivedError(view, request, error);
                    return;
                }
                progress.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                isError = true;
                retryBtn.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), "Error Occured", Toast.LENGTH_SHORT).show();
                super.onReceivedError(view, request, error);
            }
        });
        // The page load and the filter-definition request run at the same time. The page uses
        // defFilterString or "-1" until filters_2 has been built.
        openWebView();
        getFilters();
        excelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onExcelClick();
            }
        });


        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // filters_2 is only set once filter definitions have arrived, so search stays
                // unavailable until then, with a toast telling the user to wait.
                if (filters_2 == null) {
                    Toast.makeText(getApplicationContext(), "Please wait!", Toast.LENGTH_SHORT).show();
                } else {
                    searchView.setVisibility(View.VISIBLE);
                    // new Handler() binds to the main thread's looper here, so the keyboard call
                    // runs on the UI thread half a second after the search bar is shown.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AddTicket_MainV3.openKeyboard(searchTxt, Activity_DynamicTableReportV4.this);
                        }
                    }, 500);
                }
            }
        });
        nextSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves forward through the matches highlighted by the last findAll; the
                // prevSearchBtn handler passes false to move backward.
                webView.findNext(true);
            }
        });
        prevSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.findNext(false);
            }
        });
        cancelSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden only when some view holds focus, because it needs that
                // view's window token.
                View view2 = getCurrentFocus();
                if (view2 != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                }
                searchTxt.setText("");
                searchView.setVisibility(View.GONE);
            }
        });
        searchTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke repeats the page search with the full current text, not just the
                // changed characters.
                webView.findAll(searchTxt.getText().toString());
                try {
                    // setFindIsUp is looked up by reflection. If it is missing or the call throws,
                    // the exception is swallowed and the highlighted search still works.
                    Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
                    m.invoke(webView, true);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        filterBtn.setOnClickListener(view -> onFilterClick());
    }

    /**
     * Sends the working filter set to FilterActivity. The edited set, or a clear request, comes
     * back in onActivityResult under REQUEST_FILTERS.
     */
    public void onFilterClick() {

        if (filters_2 == null) {
            Toast.makeText(getApplicationContext(), "Please wait!", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, FilterActivity.class);
                intent.putExtra("filters", filters_2);
                startActivityForResult(intent, REQUEST_FILTERS);
        }
    }

    /**
     * Builds the default filters once, one ResultColumn per rawFilters row, named FilterName and
     * typed FilterType. Values depend on the type: a date range stores two epoch-millisecond
     * strings from the comma-split DefVal, for example "A,B" becomes [ms(A), ms(B)]. A date or
     * month-year stores one epoch-ms string, and a checkbox stores DefVal followed by Values. Any
     * other type is added with no values. Every later call only recopies the defaults.
     */
    public void initFilters() {
        if (initFilters == null) {
            initFilters = new ColumnWiseResultHashMap();
            for (int i = 0; i < rawFilters.getRowCount(); i++) {
                try {
                    ResultColumn resultColumn = new ResultColumn()
                            .setColumnID(rawFilters.getColumnValue("FilterName", i))
                            .setSecColumnID(rawFilters.getColumnValue("FilterType", i));
                    // Only date-range rows split DefVal on a comma, and the first and second parts
                    // become the values at index 0 and 1.
                    if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                        Date startDate = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i).split(",")[0]);
                        Date endDate = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i).split(",")[1]);

                        resultColumn.addValueToArray("" + startDate.getTime()).addValueToArray("" + endDate.getTime());
                    } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                        Date date = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i));
                        resultColumn.addValueToArray("" + date.getTime());
                    } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                        resultColumn.addValueToArray(rawFilters.getColumnValue("DefVal", i)).addValueToArray(rawFilters.getColumnValue("Values", i));
                    } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                        Date date = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i));
                        resultColumn.addValueToArray("" + date.getTime());
                    }
                    initFilters.addResultColumn(resultColumn);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Error in filter " + rawFilters.getColumnValue("FilterName", i), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // filters_2 is always a fresh copy, so user edits never change the defaults. That is why
        // calling this again after a clear-filter result resets the working set.
        filters_2 = initFilters.getCopy();
        FilterActivity.setBadgeCount(this,filterBtn,filters_2);
    }


    /**
     * If the user has refused storage access before, shows a non-cancelable dialog leading to app
     * settings. Otherwise it asks for read and write storage permission through the system, on API
     * 23 and above only.
     */
    public void requestStoragePermission() {
        if (UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
            // Any earlier dialog is dismissed first, so repeated export taps do not stack dialogs.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }

            alertDialog = new CustomAlertDialog().getBuilder(this).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Coming back from settings delivers REQUEST_STORAGE_PERMISSION to
                    // onActivityResult, which taps the export button again and so checks the
                    // permission once more.
                    UserInformation.openAppSettings(Activity_DynamicTableReportV4.this, REQUEST_STORAGE_PERMISSION);
                }
            }).create();

            alertDialog.setMessage("To save this allow TrackHr access to your device's storage, Tap Settings > Permissions and turn Camera on and \"Files and media\" on.");
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {
                        android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                requestPermissions(permissions, REQUEST_STORAGE_PERMISSION);
            }
        }
    }

    /**
     * Storage permission is checked only from API 23 up to, but not including, API 33 (TIRAMISU).
     * Below and above that range the export starts straight away.
     */
    public void onExcelClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestStoragePermission();
        } else {
            downloadFile();
        }
    }

    /**
     * Exports by posting the query from the hidden downloadView instead of OkHttp. The download
     * listener hands any file the page starts to the system DownloadManager.
     */
    public void downloadFileV2() {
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
                // Copying the WebView's cookies and user agent into the DownloadManager request
                // makes the download carry the same session as the page that started it.
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Downloading file...");
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file name is guessed from the URL, Content-Disposition and MIME type. The
                // file goes to the public Downloads directory, with a notification shown when it
                // completes.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                        Toast.LENGTH_LONG).show();
            }
        });

        try {
            // Form-url-encoded body with the same Db and query values the report page receives,
            // each UTF-8 percent-encoded.
            String postData = ("Db=" + URLEncoder.encode(UserInformation.getOrgDB(getApplicationContext()), "UTF-8") + "&" + "query=" + URLEncoder.encode(query, "UTF-8")); // data sent in the post request.
            downloadView.postUrl("WebReport/DownloadReportApi.php", postData.getBytes());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies everything readable from the URL into the file at p_FileName in a single channel
     * transfer, with a length cap of Long.MAX_VALUE. The try-with-resources closes the stream,
     * channel and file, and I/O errors reach the caller.
     */
    public void downloadFile(URL p_Url, String p_FileName) throws IOException {
        try (InputStream in = p_Url.openStream();
             ReadableByteChannel rbc = Channels.newChannel(in);
             FileOutputStream fos = new FileOutputStream(p_FileName)) {
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }
    }


    /**
     * The export path used by the excel button. It shows a blocking progress dialog, then does the
     * network call and file write on a new thread. It returns to the UI thread to show either an
     * open-file dialog or an error toast.
     */
    public void downloadFile(){
        progressDialog.setMessage("Downloading file...");
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = UserInformation.getApiPath(getApplicationContext()) + "WebReport/DownloadReportApi.php";
                boolean isSuccess = false;

                // Default name: the report description with spaces replaced by underscores, plus
                // the time of the last page load. For example, "Leave Summary" becomes
                // "Leave_Summary_yyyyMMdd_HHmm", with the pattern filled from fetchTime.
                String fileName = reportDetails.getColumnValue("Description", 0).replaceAll(" ", "_")  + new SimpleDateFormat("_yyyyMMdd_HHmm").format(new Date(fetchTime));
                // When the MetaData result set has a file-name column, its first-row value
                // replaces the generated name.
                if (metaData != null && metaData.getColumn("FileName") != null) {
                    fileName = metaData.getColumnValue("Filename", 0);
                }
                // The extension is added in both cases, so a MetaData name should not include it.
                fileName += ".xlsx";
                // Exports are written to a Reports subfolder inside the public Documents
                // directory, and mkdirs creates any missing parent folders.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
                File rootDirectory = new File(path,"TrackHr/Reports");
                if (!rootDirectory.exists()) {
                    rootDirectory.mkdirs();

                }
                final File file=new File(rootDirectory,fileName);
                try {
                    // A failure to create the file is only logged. The write below decides whether
                    // the export counts as a success.
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Multipart form with the organisation DB and the current filtered query, so
                    // the exported sheet matches what the WebView is showing.
                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("Db", UserInformation.getOrgDB(getApplicationContext()))
                            .addFormDataPart("query", getQuery())
                            .build();

                    Request request = new Request.Builder()
                            .url(url)
                            .post(formBody)
                            .build();
                    // A fresh client with a 20 s connect timeout and a 50 s read timeout. Retrying
                    // on connection failure is turned off, so a dropped connection fails the
                    // export instead of repeating the POST.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(20, TimeUnit.SECONDS);
                    builder.readTimeout(50, TimeUnit.SECONDS);
                    builder.retryOnConnectionFailure(false);
                    OkHttpClient client = builder.build();

                    try (Response response = client.newCall(request).execute()) {
                    // Any non-2xx status becomes an IOException. It lands in the catch below, so
                    // isSuccess stays false and the user sees the error toast.
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code());

                    ResponseBody responseBody = response.body();
                    long contentLength = responseBody.contentLength();
                    BufferedSource source = responseBody.source();

                    try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {

                    long bytesRead = 0;
                    long totalBytesRead = 0;
                    long bufferSize = 2048;

                    // Each read moves up to 2048 bytes from the response into the sink's buffer
                    // and adds them to the running total.
                    while ((bytesRead = source.read(sink.buffer(), bufferSize)) != -1) {
                        totalBytesRead += bytesRead;

                        long progress = (100 * totalBytesRead) / contentLength;
                    }

                    sink.writeAll(source);
                    sink.flush();
                    sink.close();
                    }
                    }
                    // Reached only when the request, the status check and the file write all
                    // completed without throwing.
                    isSuccess=true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into a final local so the Runnable below can read the result after the
                // thread has finished its work.
                final boolean progressSuccess = isSuccess;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (progressSuccess) {
                            AlertDialog dialog = new CustomAlertDialog().getBuilder(Activity_DynamicTableReportV4.this).setPositiveButton("Open File", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The saved file is offered to any app that handles the xlsx
                                    // MIME type. If no such app exists, ActivityNotFoundException
                                    // is caught and shown as a toast.
                                    Uri path = Uri.fromFile(file);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(path, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(Activity_DynamicTableReportV4.this, "No Application available to viewExcel", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setNegativeButton("OK",null).create();
                            // The message is HTML, so the saved path appears on its own line in
                            // bold.
                            dialog.setMessage(Html.fromHtml("Excel file has been exported in <br><b>" +file.getPath()+"</b>"));
                            dialog.show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Error Occured", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();

    }
    
    /**
     * Filter results: RESULT_OK replaces the working set with FilterActivity's edited copy.
     * RESULT_CLEAR_FILTER rebuilds it from the defaults. Both update the badge and reload the page
     * with the new query. Returning from app settings repeats the export tap.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILTERS) {
            if (resultCode == RESULT_OK) {
                // On RESULT_OK the returned intent is expected to carry the "filters" extra.
                filters_2 = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(this,filterBtn,filters_2);
                openWebView();
            } else if (resultCode == FilterActivity.RESULT_CLEAR_FILTER) {
                initFilters();
                openWebView();
            }
        } else if (requestCode == REQUEST_STORAGE_PERMISSION) {
            excelBtn.callOnClick();
        }

    }

    /**
     * Requests the filter definitions on a background thread, using the same template substitution
     * as getQuery. It ignores defFilterString, so the filter part is "-1" until filters_2 exists.
     * The reply arrives in onMultipleDBResult under REQUEST_REPORT_DATA.
     */
    public void getFilters() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filter = "-1";
                if (filters_2 != null) {
                    filter = getFilterString();
                }
                // The filter string can contain "$" (the separator is "$#12$$").
                // Matcher.quoteReplacement stops replaceAll from reading it as a group reference.
                // (?i) matches the placeholders in any letter case.
                String query = reportDetails.getColumnValue("SourceQuery", 0).replaceAll("(?i)<FILTERS>", Matcher.quoteReplacement(filter))
                        .replaceAll("(?i)<USERID>", UserInformation.getUserID(getApplicationContext()));
                // The query text is extended with an @OnlyFilterData='1' argument, used for this
                // filter-definition request only.
                query = query + ",@OnlyFilterData='1'";
                sqlService.execSql(query, REQUEST_REPORT_DATA, "", "");


            }
        }).start();
    }

    /**
     * Reverses getFilterString: it splits on the escaped separator and writes each part into
     * filters_2 in place, matched by position. A date range expects "start,end", and month-year
     * keeps only the part before any comma. A checkbox replaces only the selected value at index
     * 0, leaving its option list alone. Every filter uses up one part, whatever its type, so the
     * string needs at least as many parts as filters_2 has filters.
     */
    public void setFilterStringToFilter(String filter) {
        int i = 0;
        String[] filters = filter.split("\\$#12\\$\\$");
        for (ResultColumn resultColumn : filters_2.getValues()) {
            if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                Date startDate = UserInformation.getDateFromDateTime(filters[i].split(",")[0]);
                Date endDate = UserInformation.getDateFromDateTime(filters[i].split(",")[1]);

                resultColumn.getValues().set(0, "" + startDate.getTime());
                resultColumn.getValues().set(1, "" + endDate.getTime());

            } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                Date date = UserInformation.getDateFromDateTime(filters[i]);
                resultColumn.getValues().set(0, "" + date.getTime());

            } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                resultColumn.getValues().set(0, filters[i]);


            } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                Date date = UserInformation.getDateFromDateTime(filters[i].split(",")[0]);
                resultColumn.getValues().set(0, "" + date.getTime());
            }
            i++;
        }
    }

    /**
     * Encodes filters_2 as one string, in the same order as the filters, joined by the separator.
     * For example, a date range followed by a checkbox with value "5" gives "start,end$#12$$5",
     * with the dates formatted by getDateTimeFromDate. A filter of another type adds an empty
     * part, which keeps later positions aligned. An empty set gives "".
     */
    public String getFilterString() {
        String filterString = "";
        boolean first = true;
        for (ResultColumn resultColumn : filters_2.getValues()) {
            if (!first) {
                // The separator goes before every filter except the first, so there is never one
                // leading or trailing.
                filterString += "$#12$$";
            }
            first = false;
            if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                Date startDate = new Date(Long.parseLong(resultColumn.getValues().get(0)));
                Date endDate = new Date(Long.parseLong(resultColumn.getValues().get(1)));
                filterString += UserInformation.getDateTimeFromDate(startDate) + "," + UserInformation.getDateTimeFromDate(endDate);
            } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                Date date = new Date(Long.parseLong(resultColumn.getValues().get(0)));
                filterString += UserInformation.getDateTimeFromDate(date);
            } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                filterString += resultColumn.getValues().get(0);


            } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                Date date = new Date(Long.parseLong(resultColumn.getValues().get(0)));
                filterString += UserInformation.getDateTimeFromDate(date);
            }
        }
        return filterString;
    }

    /**
     * Chooses the filter text in this order: the encoded filters_2 once it exists, otherwise a
     * deep-link string, otherwise "-1". The result is placed into the SourceQuery template, and
     * the user ID replaces <USERID>.
     */
    public String getQuery() {
        String filter = "-1";

        if (filters_2 == null) {
            if (!defFilterString.equalsIgnoreCase("-1")) {
                filter = defFilterString;
            }
        } else {
            filter = getFilterString();
        }
        String query = reportDetails.getColumnValue("SourceQuery", 0).replaceAll("(?i)<FILTERS>", Matcher.quoteReplacement(filter))
                .replaceAll("(?i)<USERID>", UserInformation.getUserID(getApplicationContext()));
        return query;
    }

    /**
     * A client that returns true for every URL, so a WebView using it would never navigate by
     * itself.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }

    /**
     * Records the load time used in export file names, enables JavaScript, and loads the
     * WebReportV2 page from the API path. The query itself is delivered after loading, by the
     * script in onPageFinished.
     */
    public void openWebView() {
        fetchTime = System.currentTimeMillis();
        String query = getQuery();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                // Page console output goes to logcat under the "WebView" tag. Returning true marks
                // the message as handled.
                Log.d("WebView", consoleMessage.message());
                return true;
            }
        });

        String url = UserInformation.getApiPath(getApplicationContext()) + "WebReportV2";
        try {
            URLEncoder.encode(UserInformation.getOrgDB(getApplicationContext()), "UTF-8");
            URLEncoder.encode(query, "UTF-8");

            webView.loadUrl(url);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * No database-check behaviour is needed here.
     */
    @Override
    public void DBCheck(boolean exec) {

    }

    /**
     * This activity only acts on results delivered through onMultipleDBResult.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult queryResult, String callbackData, String conData) {

    }

    /**
     * On success (error code 0), stores MetaData for export naming. The first time a Filters
     * result set arrives, it shows the filter button and builds the defaults on the UI thread.
     * After that, any deep-link filter string is written into the working set once. On failure, a
     * non-cancelable dialog offers to retry the request or close the screen.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultMap, int requestCode, SQLQueryResult queryResult, String callbackData, String conData) {
        if (requestCode == REQUEST_REPORT_DATA) {
            if (queryResult.getErrorCode().get() == 0) {
                metaData=resultMap.get("MetaData");
                // Once the defaults exist, later replies, such as a retry, refresh only metaData
                // and leave the user's filters alone.
                if (initFilters == null) {
                    if (resultMap.get("Filters") != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                filterBtn.setVisibility(View.VISIBLE);
                                rawFilters = resultMap.get("Filters");
                                initFilters();
                                // The deep-link string is applied only after filters_2 exists,
                                // then reset to "-1" so getQuery reads filters_2 from now on.
                                if (!defFilterString.equalsIgnoreCase("-1")) {
                                    setFilterStringToFilter(defFilterString);
                                    defFilterString = "-1";
                                }
                            }
                        });
                    }
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Retry sends the filter-definition request again, and Close ends the
                        // activity. Because the dialog cannot be cancelled, the user must pick
                        // one.
                        new CustomAlertDialog().getBuilder(Activity_DynamicTableReportV4.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getFilters();
                            }
                        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).setCancelable(false).setMessage("An error occured,Please retry").create().show();
                    }
                });
            }
        }
    }
}
