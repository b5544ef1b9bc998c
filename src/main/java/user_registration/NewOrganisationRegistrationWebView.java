/*
 * Shows a web page in a full-screen WebView with a progress bar, a title and a back button. The
 * address comes from the "Url" extra or, failing that, the "url" query parameter of the launching
 * URI; if neither exists, the activity closes. The title is taken from the same two sources.
 * loadUrl configures the WebView and starts loading. The WebViewClient hides the progress bar when
 * a page finishes, hands links containing a fixed substring to another app through ACTION_VIEW,
 * and on a main-frame error hides the page and shows a Retry dialog that calls loadUrl again. The
 * isError flag is shared by these callbacks to keep a failed page hidden.
 */
package user_registration;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;

import custom_widgets.CustomAlertDialog;

import helper_classes.HexLog;

public class NewOrganisationRegistrationWebView extends AppCompatActivity {
    ProgressBar progress;
    WebView webView;
    ImageButton backBtn;
    String url;
    TextView titleTxt;
    /**
     * Set by a main-frame error and cleared when the next page starts, so onPageFinished knows
     * whether to reveal the WebView.
     */
    boolean isError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        progress = findViewById(R.id.progress);
        webView = findViewById(R.id.webview);
        backBtn = findViewById(R.id.backbtn);
        titleTxt = findViewById(R.id.title);
        Uri data = getIntent().getData();
        backBtn.setOnClickListener(v -> {
            onBackPressed();
        });
        // The "Url" extra takes priority; the URI is consulted only when the extra is absent.
        if (getIntent().getStringExtra("Url") == null) {
            if (data != null && data.getQueryParameter("url") != null) {
                url = data.getQueryParameter("url");
            } else {
                finish();
                // Returns at once, so no listeners are set and nothing is loaded after finish().
                return;
            }
        } else {
            url = getIntent().getStringExtra("Url");
        }
        if (getIntent().getStringExtra("Title") != null) {
            titleTxt.setText(getIntent().getStringExtra("Title"));
        }
        // Checked after the extra, so when both are present the URI "title" replaces the "Title"
        // extra.
        if (data != null && data.getQueryParameter("title") != null) {
            titleTxt.setText(data.getQueryParameter("title"));
        }

        // loadUrl is also the Retry action of the error dialog, which is why all WebView setup
        // lives inside it.
        loadUrl();


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                HexLog.e("WebView", request.getUrl() + " clicked");
                // Any requested URL containing this substring is opened as an ACTION_VIEW intent
                // and this screen closes; returning true stops the WebView from loading the URL
                // itself.
                if (request.getUrl().toString().contains("hextrackhr")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    startActivity(intent);
                    finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Clears the error flag so that a retried load can reveal the page again if it
                // succeeds.
                isError = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The flag keeps the WebView hidden after a failed main-frame load; the progress
                // bar is hidden in either case.
                if (!isError) {
                    webView.setVisibility(View.VISIBLE);

                }
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors for sub-resources go to the default handling and do not interrupt the
                // page.
                if (!request.isForMainFrame()) {
                    super.onReceivedError(view, request, error);
                    return;
                }


                progress.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                isError = true;
                // The dialog cannot be cancelled, so there are exactly two ways out: Retry reloads
                // through loadUrl and Cancel closes the activity.
                AlertDialog alertDialog = new CustomAlertDialog().getBuilder(NewOrganisationRegistrationWebView.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadUrl();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
                alertDialog.setMessage("Your internet connection may not be active\nKindly retry.");
                alertDialog.setCancelable(false);
                alertDialog.show();
                super.onReceivedError(view, request, error);
            }

        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadUrl() {
        // The progress bar appears again on every call, including retries; onPageFinished or
        // onReceivedError hides it.
        progress.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE sends each load, retries included, to the network instead of serving
        // cached copies.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setEnableSmoothTransition(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);

        webView.loadUrl(url);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
