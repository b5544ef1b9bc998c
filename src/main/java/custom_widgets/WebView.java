/*
 * Shows a web page inside the app, taking the address either from a "Url" intent extra or from a
 * "url" query parameter of the intent's data URI. onCreate reads the intent, sets the title and
 * calls loadUrl, which hands the address to TrackHRWebView.init. The activity registers itself as
 * that view's Listener and receives its page and window callbacks. The isError flag links those
 * callbacks: onPageStarted clears it, onReceivedError sets it and hides the view, and
 * onPageFinished shows the view only while it is clear. Phone, mail and payment links are handed
 * to other apps.
 */
package custom_widgets;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;

import helper_classes.HexLog;

public class WebView extends AppCompatActivity implements TrackHRWebView.Listener {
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
        // Registered before loadUrl runs, so the view already has its listener when the first page
        // is requested.
        webView.listener=this;
        backBtn=findViewById(R.id.backbtn);
        titleTxt=findViewById(R.id.title);
        uri=getIntent().getData();
        backBtn.setOnClickListener(x->onBackPressed());
        // With neither a data URI nor a "Url" extra there is nothing to load, and the return keeps
        // loadUrl from running on an activity that is already finishing.
        if(uri==null&&getIntent().getStringExtra("Url")==null)
        {
            finish();
            return;
        }

        if(getIntent().getStringExtra("Title")!=null)
        titleTxt.setText(getIntent().getStringExtra("Title"));
        // Runs after the extra is applied, so a "title" query parameter wins over the "Title"
        // extra when both are present.
        if(uri!=null&&uri.getQueryParameter("title")!=null)
            titleTxt.setText(uri.getQueryParameter("title"));
        loadUrl();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on to the web view unfiltered, whatever its request
        // code.
        webView.onWebActivityResult(requestCode,resultCode,data);
    }

    /**
     * Also called by the error dialog's Retry button, so it may run many times; each call shows
     * the spinner and starts the load again.
     */
    public void loadUrl() {

        progress.setVisibility(View.VISIBLE);
        // The "Url" extra takes priority, and the data URI is read only when the extra is absent;
        // it must then carry a "url" parameter, or the activity closes.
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
            webView.init(url_built.build().toString(),this);
        }
        else
            webView.init(getIntent().getStringExtra("Url"),this);


    }

    @Override
    public void onBackPressed() {


        super.onBackPressed();
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
        String url_is=request.getUrl().toString();
        String scheme=request.getUrl().getScheme();
        // Scheme checks ignore case, so HTTPS and https both count as web.
        boolean isWeb="http".equalsIgnoreCase(scheme)||"https".equalsIgnoreCase(scheme);
            if(url_is.startsWith("tel:"))
            {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url_is));
                startActivity(intent);
                return true;
            }
            else if(url_is.contains("mailto:")||(!isWeb&&(url_is.contains("pay")||url_is.contains("upi"))))
            {
                // A failure to start, such as no installed app for the scheme, is swallowed, and
                // true is still returned.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_is));
                    view.getContext().startActivity(intent);
                }
                catch (Exception ignored)
                {
                }
                    return true;
            }
            else
                return false;

    }


    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {

       // Cleared at each page start, so a load that succeeds after Retry makes the view visible
       // again in onPageFinished.
       isError=false;

    }

    @Override
    public void onPageFinished(android.webkit.WebView webView, String url) {
        // Skipped after an error, so the failed page stays hidden behind the dialog; the spinner
        // is hidden either way.
        if(isError==false)
            this.webView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedError(android.webkit.WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Only main-frame failures other than ERROR_UNKNOWN bring up the dialog; a failing image
        // or script, or an unknown error, leaves the page as it is.
        if(webResourceRequest.isForMainFrame()&&webResourceError.getErrorCode()!=WebViewClient.ERROR_UNKNOWN)
        {
                progress.setVisibility(View.GONE);
                this.webView.setVisibility(View.GONE);
                isError=true;
                AlertDialog dialog = new CustomAlertDialog().getBuilder(WebView.this)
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

                dialog.setMessage("Your internet connection may not be active.\nKindly retry.");
                // Not cancelable, so the user has to choose Retry, which reloads through loadUrl,
                // or Cancel, which closes the activity.
                dialog.setCancelable(false);
                dialog.show();
        }
    }



    /**
     * HTTP error statuses such as 404 or 500 get no dialog.
     */
    @Override
    public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

    }

    @Override
    public boolean onCreateWindow(android.webkit.WebView webView, boolean b, boolean b1, Message message) {
        try{
            // The URL comes from the last hit test, the link the user touched, not from the
            // message; a missing URL or an app that cannot open it ends in the caught exception.
            String url=webView.getHitTestResult().getExtra();
            HexLog.e("WevView",url);
            webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;


    }

        @Override
        public void onCloseWindow(android.webkit.WebView window) {



            // Closing the page's window reports RESULT_OK to the caller and ends the activity.
            setResult(RESULT_OK);
            finish();



        }

    /**
     * Location and file events need no action here.
     */
    @Override
    public void onLocationPickerOpened() {

    }

    @Override
    public void onLocationPicked() {

    }

    @Override
    public void onFileChooserOpened() {

    }

    @Override
    public void onFileSelected() {

    }
}
