/*
 * A WebView subclass that loads a page after filling user and organisation values into its URL,
 * and links that page to native location, file-picking and query-launching features. init must be
 * called before anything else: it stores the Activity, builds the progress dialog and location
 * service, registers WebAppInterface as "Android", sets up settings and clients, and then loads
 * the page. Page script calls the interface methods. Location results come back through
 * onLocationRecieved or through onWebActivityResult, which the host must forward to, and reach the
 * page as a dispatched window event. Navigation, window and file events go to the public listener,
 * which must be set first because no call checks it for null.
 */
package custom_widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.L;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import java.io.File;
import java.io.FileOutputStream;

import location_classes.HrLocation;
import location_classes.LocationPicker;
import location_classes.LocationServiceV2;

import org.json.JSONObject;

import milerex.UrlQueryExecutor;

public class TrackHRWebView extends WebView implements LocationServiceV2.Listener {
    /**
     * Request codes taken from UserInformation.getUniqueID when the view is constructed.
     * onWebActivityResult tells results apart by comparing against these codes, so they must
     * differ from each other and from the chooser codes further down.
     */
    int REQUEST_LOCATION_PICKER = UserInformation.getUniqueID();
    /**
     * Overwritten by the page in getCurrentLocation and openLocationPicker, then echoed back as
     * event.requestCode so the page can match each reply to the request it made.
     */
    int WEB_LOCATION_REQUESTCODE = UserInformation.getUniqueID();
    int REQUEST_CURRENT_LOCATION = UserInformation.getUniqueID();
    /*Listener*/
    public Listener listener;

    /**
     * Holds the last location dialog shown by onLocationRecieved, so the next one can cancel it
     * first and only one stays open.
     */
    AlertDialog alertDialog;
    /**
     * Null until init runs. Every callback and interface method uses it, so init must come first.
     */
    Activity activity;
    CustomProgressDialog progressDialog;
    /**
     * Created in init with this view as its listener, which is how its results reach
     * onLocationRecieved.
     */
    LocationServiceV2 locationServiceV2;


    public TrackHRWebView(Context context) {
        super(context);
    }

    public TrackHRWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackHRWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TrackHRWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TrackHRWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    /**
     * Branches on the error code. 0 sends the coordinates and name to the page. 2 offers the
     * location settings screen. 1 runs checkLocationPermission. 5 offers developer settings with
     * the fake-location message. Any other code shows the accuracy dialog. Every branch cancels
     * the progress dialog shown by getCurrentLocation.
     */
    @Override
    public void onLocationRecieved(int requestCode, HrLocation hrLocation) {

        if (hrLocation.getErrorCode() == 0) {
            // evaluateJavascript, dialogs and Handler creation all need the UI thread, so each
            // branch posts its work to the UI thread rather than assuming the callback arrives
            // there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    // Values are quoted as JS string literals so that quotes in them cannot break the script
                    evaluateJavascript(
                            "(function() { " +
                                    "event.locationCoordinates = " + JSONObject.quote(String.valueOf(hrLocation.getCoordinates())) + ";" +
                                    " event.locationName = " + JSONObject.quote(String.valueOf(hrLocation.getLocationName())) + ";" +
                                    "event.requestCode = " + WEB_LOCATION_REQUESTCODE + ";" +
                                    "window.dispatchEvent(event); }" +
                                    ")();", null);

                    {
                        // The Handler is created inside the UI runnable, so it binds to the main
                        // looper. The listener hears of the pick one second after the script is
                        // queued.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLocationPicked();

                            }
                        }, 1000);
                    }

                }
            });
        } else if (hrLocation.getErrorCode() == 2) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    // A still-open earlier dialog is cancelled before its reference is replaced.
                    // Any exception from cancel is swallowed so the new dialog is still shown.
                    if (alertDialog != null) {
                        try {
                            alertDialog.cancel();
                        } catch (Exception e) {

                        }
                    }
                    alertDialog = new CustomAlertDialog().getBuilder(activity).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).create();
                    alertDialog.setTitle("GPS is disabled");
                    alertDialog.setMessage("Show location settings?");

                    alertDialog.show();
                }
            });

        } else if (hrLocation.getErrorCode() == 1) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                }
            });

            // Runs on the calling thread, outside runOnUiThread, and shows the disclosure dialog
            // when fine location is not granted. Its boolean result is not used here.
            checkLocationPermission();
        } else if (hrLocation.getErrorCode() == 5) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    if (alertDialog != null) {
                        try {
                            alertDialog.cancel();
                        } catch (Exception e) {

                        }
                    }
                    alertDialog = new CustomAlertDialog().getBuilder(activity).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                        }
                    }).create();
                    alertDialog.setTitle("Fake Location");
                    alertDialog.setMessage(getResources().getString(R.string.FakeLocationMessage));

                    alertDialog.show();
                }
            });

        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                    if (alertDialog != null) {
                        try {
                            alertDialog.cancel();
                        } catch (Exception e) {

                        }
                    }
                    alertDialog = new CustomAlertDialog().getBuilder(activity).setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).setNegativeButton("Cancel", null).create();
                    alertDialog.setTitle("GPS Location");
                    // Html.fromHtml turns the br and b tags into line breaks and bold text in the
                    // dialog message.
                    alertDialog.setMessage(Html.fromHtml("Unable to fetch your current location.<br>" +
                            "This can occur because of low location accuracy in device settings.<br><br>" +
                            "<b>Click Open Settings > Mode > Select High Accuracy</b>"));
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Below API 23 it returns true at once. On API 23 and above it returns true only when
     * ACCESS_FINE_LOCATION is granted. Otherwise it shows a disclosure dialog and returns false
     * straight away, before the user answers. The Grant Permission button calls requestPermissions
     * with a fresh id that nothing here keeps, so the grant result goes to the Activity's
     * onRequestPermissionsResult and the caller has to ask for the location again.
     */
    public boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                // This local variable shadows the alertDialog field, so onLocationRecieved's
                // cancel-before-replace step never closes this disclosure dialog.
                AlertDialog alertDialog = new CustomAlertDialog().getBuilder(activity).setPositiveButton("Grant Permission", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, UserInformation.getUniqueID()
                        );
                    }


                }).create();
                alertDialog.setTitle("Location Disclosure");
                alertDialog.setMessage("TrackHr needs your location when Checking In/Out as defined by your organization policy");
                alertDialog.setCancelable(true);
                alertDialog.show();
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Installs a WebViewClient that hands page start, finish and error events to the listener
     * before running the default behaviour. URL overriding is decided entirely by the listener.
     * The listener must therefore be set before the first load.
     */
    public void initWebViewClient() {

        this.setWebViewClient(new WebViewClient() {
            boolean error = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true means the host handled the URL; returning false lets the WebView
                // load it itself.
                return listener.shouldOverrideUrlLoading(view, request);
            }

            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }


            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(view, url, favicon);
                super.onPageStarted(view, url, favicon);

            }


            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(view, url);
                super.onPageFinished(view, url);

            }

            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                listener.onReceivedHttpError(view, request, errorResponse);
                super.onReceivedHttpError(view, request, errorResponse);
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                listener.onReceivedError(view, request, error);
                super.onReceivedError(view, request, error);
            }
        });
    }

    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;

        }

        @JavascriptInterface
        public void sendFile(byte[] b) {
            // Logs the array's default toString (its type and identity hash), not its bytes.
            HexLog.e("File", b.toString());


        }

        /**
         * The page's code is stored so the reply event carries it back. The location service is
         * then asked with the fixed REQUEST_CURRENT_LOCATION, and the answer arrives in
         * onLocationRecieved.
         */
        @JavascriptInterface
        public void getCurrentLocation(int requestCode) {
            WEB_LOCATION_REQUESTCODE = requestCode;
            progressDialog.setMessage("Locating you...");
            progressDialog.setCancelable(false);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });
            locationServiceV2.requestLocation(REQUEST_CURRENT_LOCATION);
        }

        @JavascriptInterface
        public void openLocationPicker(int requestCode) {
            listener.onLocationPickerOpened();
            WEB_LOCATION_REQUESTCODE = requestCode;
            Intent startIntent = new Intent(activity, LocationPicker.class);

            listener.startActivityForResult(startIntent, REQUEST_LOCATION_PICKER);
        }

        @JavascriptInterface
        public void execSqlWithFile(byte[] b, String query) {
            // File joins "/Temp" under the parent directory, giving <cache>/Temp rather than a
            // root path.
            File ds = new File(activity.getCacheDir().getAbsolutePath(), "/Temp");
            if (!ds.exists()) {
                ds.mkdirs();
            }
            File file = new File(ds, "temp");
            FileOutputStream fos = null;
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                fos = new FileOutputStream(file);
                fos.write(b);

                fos.close();
            } catch (Exception e) {
                HexLog.e("HomeWebTile", e.getMessage());
            }

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("hextrackhr")
                    .authority("www.portal.example")
                    .appendQueryParameter("query", query)
                    .appendQueryParameter("file", file.getPath());


            Intent startIntent = new Intent(activity, UrlQueryExecutor.class);
            startIntent.setData(builder.build());
            listener.startActivity(startIntent);
        }

        @JavascriptInterface
        public void execSql(String query) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("hextrackhr")
                    .authority("www.portal.example")
                    .appendQueryParameter("query", query);


            Intent startIntent = new Intent(activity, UrlQueryExecutor.class);
            startIntent.setData(builder.build());
            listener.startActivity(startIntent);
        }
    }

    /**
     * The order matters: activity is stored first because the progress dialog, location service
     * and interface all use it, and the interface is added before loadUrl so the page finds the
     * Android object when it loads.
     */
    public void init(final String url, final Activity activity) {
        this.activity = activity;

        progressDialog = new CustomProgressDialog(activity);


        locationServiceV2 = new LocationServiceV2(activity, this);

        this.addJavascriptInterface(new WebAppInterface(activity), "Android");

        final WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes every load fetch from the network instead of serving cached copies.
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setEnableSmoothTransition(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(false);
        this.getSettings().setPluginState(WebSettings.PluginState.ON);
        // With multiple windows supported and script allowed to open windows, window.open reaches
        // onCreateWindow below, and that call is decided by the listener.
        this.getSettings().setSupportMultipleWindows(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        this.getSettings().setAllowContentAccess(true);
        this.getSettings().setAllowFileAccess(true);


        initWebViewClient();


        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                L.d("onPermissionRequest");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri origin = request.getOrigin();
                    Uri start = Uri.parse(url);
                    if (origin != null && start.getHost() != null
                            && start.getHost().equalsIgnoreCase(origin.getHost())
                            && String.valueOf(start.getScheme()).equalsIgnoreCase(origin.getScheme())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                HexLog.d("TrackHRWebView", consoleMessage.message());
                // Returning true marks the console message as handled, so it is logged only
                // through HexLog.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return listener.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                listener.onCloseWindow(window);
            }

            // The openFileChooser methods carry no @Override and are not public WebChromeClient
            // methods. Each stores a single-Uri callback in mUploadMessage and picks with
            // REQUEST_CHOOSER_OLD.
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                listener.onFileChooserOpened();
                ImagePickerV3.selectPictureForWebview(activity, REQUEST_CHOOSER_OLD,listener);
            }

            // A pending callback is answered with null first, because WebView expects each
            // callback to be answered before it opens another chooser. Returning true promises
            // that onWebActivityResult will later answer uploadMessage.
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                ImagePickerV3.selectPictureForWebview(activity, REQUEST_CHOOSER_NEW,listener);

                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                listener.onFileChooserOpened();
                ImagePickerV3.selectPictureForWebview(activity, REQUEST_CHOOSER_OLD,listener);

            }

            // Unlike the other two overloads, this one does not call listener.onFileChooserOpened.
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Toast.makeText(activity, "Here1", Toast.LENGTH_LONG).show();
                mUploadMessage = uploadMsg;
                ImagePickerV3.selectPictureForWebview(activity, REQUEST_CHOOSER_OLD,listener);

            }
        });
        // Placeholders are replaced without regard to case. quoteReplacement makes any $ or \ in
        // the values literal. For example, "p?u=<UserID>&db=<DBNAME>" with user 42 and database
        // hr$1 becomes "p?u=42&db=hr$1".
        String searchItem = url.replaceAll("(?i)<userid>", java.util.regex.Matcher.quoteReplacement(UserInformation.getUserID(activity.getApplicationContext())));
        searchItem = searchItem.replaceAll("(?i)<dbname>", java.util.regex.Matcher.quoteReplacement(UserInformation.getOrgDB(activity.getApplicationContext())));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        } else {
            this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        // The substituted URL is loaded, but onPermissionRequest still compares against the raw
        // url captured from the parameter.
        this.loadUrl(searchItem);

    }

    /**
     * Pending chooser callbacks. mUploadMessage is set by the openFileChooser paths and
     * uploadMessage by onShowFileChooser. Each is set back to null once answered, so at most one
     * of each is pending.
     */
    private ValueCallback<Uri> mUploadMessage;
    private Uri mCapturedImageURI = null;
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * These codes tell onWebActivityResult which of the two pending callbacks to answer.
     */
    int REQUEST_CHOOSER_NEW = UserInformation.getUniqueID();
    int REQUEST_CHOOSER_OLD = UserInformation.getUniqueID();

    /**
     * The host Activity must forward its onActivityResult here. For the location picker, only
     * RESULT_OK dispatches the event to the page, and a cancelled pick sends nothing. For either
     * chooser code, listener.onFileSelected is always called first, and then the matching callback
     * is answered and cleared.
     */
    public void onWebActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOCATION_PICKER) {

            if (resultCode == Activity.RESULT_OK) {

                // Values are quoted as JS string literals so that quotes in them cannot break the script
                evaluateJavascript(
                        "(function() { " +
                                "event.locationCoordinates = " + JSONObject.quote(String.valueOf(data.getStringExtra(LocationPicker.GET_LOCATION_COORDINATES))) + ";" +
                                " event.locationName = " + JSONObject.quote(String.valueOf(data.getStringExtra(LocationPicker.GET_LOCATION_NAME))) + ";" +
                                "event.requestCode = " + WEB_LOCATION_REQUESTCODE + ";" +
                                "window.dispatchEvent(event); }" +
                                ")();", null);

                {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLocationPicked();

                        }
                    }, 1000);
                }

            }

        } else if (requestCode == REQUEST_CHOOSER_NEW) {
            listener.onFileSelected();
            // Returns when there is no pending callback to answer.
            if (null == uploadMessage) return;
            // With no "data" extra, the callback is answered with null. This tells the WebView the
            // pick was cancelled and frees it for the next chooser.
            if (data == null || data.getStringExtra("data") == null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
                return;
            }

            String selectedPath = ImagePickerV3.getRealPathFromURI(activity, Uri.parse(data.getStringExtra("data")));
            Uri imageUri = Uri.fromFile(new File(selectedPath));
            uploadMessage.onReceiveValue(new Uri[]{imageUri});
            uploadMessage = null;
        } else if (requestCode == REQUEST_CHOOSER_OLD) {
            listener.onFileSelected();
            if (null == mUploadMessage) return;
            if (data == null || data.getStringExtra("data") == null) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
                return;
            }
            String selectedPath = ImagePickerV3.getRealPathFromURI(activity, Uri.parse(data.getStringExtra("data")));
            Uri imageUri = Uri.fromFile(new File(selectedPath));
            mUploadMessage.onReceiveValue(imageUri);

            mUploadMessage = null;

        }
    }

    /**
     * Implemented by the host. It receives the client and chrome events and starts activities for
     * this view, so their results land in the host Activity and must be passed back to
     * onWebActivityResult.
     */
    public interface Listener {
        boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request);

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);

        void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse);

        void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);

        boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);

        void onLocationPicked();
        void onCloseWindow(WebView window);
        void onFileChooserOpened();
        void onFileSelected();
        void onLocationPickerOpened();

        /**
         * The requestCode must come back unchanged to onWebActivityResult, or the picker result
         * will not be recognised.
         */
        void startActivityForResult(Intent intent, int requestCode);

        void startActivity(Intent startIntent);
    }
}
