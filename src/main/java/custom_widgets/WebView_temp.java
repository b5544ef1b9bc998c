/*
 * Loads a web page from a "url" query parameter of its data URI, or from a "Url" extra, and
 * configures the web view and its clients itself. onCreate requires the data URI, sets the title,
 * calls loadUrl and then installs a WebViewClient. loadUrl applies the web settings, installs a
 * WebChromeClient and starts the load. Page start clears isError; a main-frame error sets it,
 * hides the view and shows a Retry/Cancel dialog; page finish shows the view only when no error
 * was seen.
 */
package custom_widgets;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;

public class WebView_temp extends AppCompatActivity {
    TrackHRWebView webView;
    ProgressBar progress;
    Uri uri;
    ImageButton backBtn;
    TextView titleTxt;
    boolean isError=false;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        progress=findViewById(R.id.progress);
        webView=findViewById(R.id.webview);
        backBtn=findViewById(R.id.backbtn);
        titleTxt=findViewById(R.id.title);
        uri=getIntent().getData();
        backBtn.setOnClickListener(x->onBackPressed());

        // Unlike the listener-based activity, a "Url" extra alone is not enough: without a data
        // URI it closes at once.
        if(uri==null)
        {
            finish();
            return;
        }
        if(getIntent().getStringExtra("Title")!=null)
        titleTxt.setText(getIntent().getStringExtra("Title"));
        // Applied after the extra, so the URI's "title" parameter takes precedence.
        if(uri!=null&&uri.getQueryParameter("title")!=null)
            titleTxt.setText(uri.getQueryParameter("title"));
        loadUrl();
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                isError=false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                if(isError==false)
                WebView_temp.this.webView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(
                    android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {

                // Subframe errors get only the default handling; any main-frame error,
                // ERROR_UNKNOWN included, brings up the dialog.
                if (!request.isForMainFrame()) {
                    super.onReceivedError(view, request, error);
                    return;
                }
                progress.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                // Set before the dialog appears, so onPageFinished for the failed load keeps the
                // view hidden.
                isError=true;
                AlertDialog dialog = new CustomAlertDialog().getBuilder(WebView_temp.this)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                loadUrl();

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                finish();

                            }
                        }).create();

                dialog.setMessage("Your internet connection may not be active\nKindly retry.");
                // Not cancelable: Retry reruns loadUrl and Cancel finishes the activity.
                dialog.setCancelable(false);
                dialog.show();
                super.onReceivedError(view, request, error);

            }
        });
    }

    /**
     * Every call, each Retry included, reapplies all settings and replaces the chrome client
     * before loading.
     */
    public void loadUrl() {

       WebSettings s= webView.getSettings();
        s.setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
       // With the cache off, every load and retry goes to the network.
       webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        s.setDomStorageEnabled(true);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        s.setUseWideViewPort(true);
        s.setSavePassword(true);
        s.setSaveFormData(true);
        // The transparent background lets the activity layout show through until the page draws.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        s.setEnableSmoothTransition(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Together with automatic window opening from JavaScript, this routes target=_blank links
        // and window.open calls to onCreateWindow below.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(android.webkit.WebView webView, boolean b, boolean b1, Message message) {

                try{
                // The URL is the one from the last hit test, the link the user touched; a missing
                // URL or no app to open it ends in the caught exception, and returning false
                // creates no new window.
                String url=webView.getHitTestResult().getExtra();
                webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));}
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void onCloseWindow(android.webkit.WebView window) {
                super.onCloseWindow(window);
                // Unlike the listener-based activity, no result code is set before finishing.
                finish();
            }
        });
        progress.setVisibility(View.VISIBLE);
        if(getIntent().getStringExtra("Url")==null)
        {
            String url= uri.getQueryParameter("url");
            if(url==null)
            {
                finish();
                return;
            }
            Uri.Builder url_built=Uri.parse(url).buildUpon();
            for(String x: uri.getQueryParameterNames())
                url_built.appendQueryParameter(x,uri.getQueryParameter(x));
            webView.loadUrl(url_built.build().toString());
        }
        else
            webView.loadUrl(getIntent().getStringExtra("Url"));


    }

    @Override
    public void onBackPressed() {


        super.onBackPressed();
    }
}
