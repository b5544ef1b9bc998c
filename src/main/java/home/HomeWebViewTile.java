/*
 * Builds a card holding a TrackHRWebView and loads a URL from the first row of a result set, after
 * filling in user, employee and database placeholders. The card is hidden when there is no row or
 * when the main page fails to load. The tile registers itself as the web view's listener, so
 * picker, error, new-window and activity-launch callbacks all come back here. Picker events reach
 * an optional Listener as a flag saying whether the host should refresh on resume. Activity
 * results must be passed in through onActivityResult so the web view can handle them.
 */
package home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.regex.Matcher;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.TrackHRWebView;

import helper_classes.HexLog;

import pelrevia.ColumnWiseResultHashMap;

/**
 * Custom Tile for Displaying The WebContent
 */
public class HomeWebViewTile implements TrackHRWebView.Listener {
    Fragment fragment;
    Activity activity;
    TrackHRWebView webView;
    View view;
    public Listener listener;
    ColumnWiseResultHashMap data;
    CardView webCard;
    /**
     * Set only by a main-frame HTTP status of 400 or more in onReceivedHttpError.
     */
    boolean webError = false;

    /**
     * Inflates without a parent, so the caller must attach the view from getView. The tag lets
     * code holding only that view find this tile. Any exception is swallowed, so fields set after
     * the failing step stay null.
     */
    public HomeWebViewTile(Activity activity, Fragment fragment) {
        try {
            this.activity = activity;
            this.fragment = fragment;
            LayoutInflater inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.home_webview_tile, null);
            webView = view.findViewById(R.id.webView);
            webView.listener = this;
            webCard = view.findViewById(R.id.webCard);
            view.setTag(this);
        } catch (Exception e) {
        }
    }

    /**
     * Only row 0 is read. A null or empty result hides the card instead of loading anything.
     */
    public void initTile(ColumnWiseResultHashMap data) {
        if (activity == null)
            return;
        try {
            this.data = data;
            if (data != null && data.getRowCount() != 0) {
                String u = data.getColumnValue("Url", 0);

                String empID = data.getColumnValue("EmpID", 0);

                // With no EmpID column, the logged-in user ID fills <EmpID>. For example, a Url
                // ending in ?id=<EmpID> ends in ?id= followed by the current user ID.
                if (data.getColumn("EmpID") == null)
                    empID = UserInformation.getUserID(activity.getApplicationContext());

                // Placeholders match case-insensitively, so "<UserID>" and "<userid>" both work.
                // The values are quoted, so a '$' or '\' in them is inserted literally.
                String url = u.replaceAll("(?i)<userid>", Matcher.quoteReplacement(UserInformation.getUserID(activity.getApplicationContext())))
                        .replaceAll("(?i)<empid>", Matcher.quoteReplacement(empID))
                        .replaceAll("(?i)<dbname>", Matcher.quoteReplacement(UserInformation.getOrgDB(activity.getApplicationContext())));
                webView.init(url, activity);
            } else {
                webCard.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    public View getView() {
        return view;
    }

    /**
     * Package-private hook. The owning screen must forward results here or the web view never sees
     * what a picker returned.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        webView.onWebActivityResult(requestCode, resultCode, data);
    }

    public interface Listener {
        void setRefreshOnResume(boolean value);
    }

    /**
     * Opening a picker asks the host not to refresh on resume. The matching "selected" or "picked"
     * callback turns refreshing back on.
     */
    @Override
    public void onFileChooserOpened() {
        if (listener != null) {
            listener.setRefreshOnResume(false);
        }
    }

    @Override
    public void onFileSelected() {
        if (listener != null) {
            listener.setRefreshOnResume(true);
        }
    }

    /**
     * Same pairing as onFileSelected, for the location picker.
     */
    @Override
    public void onLocationPicked() {
        if (listener != null) {
            listener.setRefreshOnResume(true);
        }
    }

    @Override
    public void onLocationPickerOpened() {
        if (listener != null) {
            listener.setRefreshOnResume(false);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Statuses 400 and above for the page itself hide the card and set webError, which
        // nothing here clears. Any other status shows the card again.
        if (request.isForMainFrame() && errorResponse.getStatusCode() > 399) {
            webError = true;
            webCard.setVisibility(View.GONE);
        } else {
            webCard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Network-level failures on the main frame hide the card but do not set webError. No
        // branch of this method shows the card again.
        if (request.isForMainFrame())
            webCard.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    /**
     * Returning false lets the WebView load every navigation itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    @Override
    public void startActivity(Intent i) {
        activity.startActivity(i);
    }

    /**
     * Prefers the fragment, so the result arrives in that fragment's onActivityResult and can be
     * forwarded to onActivityResult here.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (fragment != null)
            fragment.startActivityForResult(intent, requestCode);
        else
            activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCloseWindow(WebView webView) {

    }

    /**
     * Opens the target in an external ACTION_VIEW activity instead of creating a new window. It
     * always returns false, so the WebView never gets a window. For an image inside a link, it
     * asks requestFocusNodeHref for the link's "url" and uses it when present. Otherwise it falls
     * back to the hit-test extra. Any exception is printed and swallowed.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        try {
            WebView newWebView = view;
            WebView.HitTestResult result = newWebView.getHitTestResult();
            String url = "";
            result.getExtra();
            if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                Message message = newWebView.getHandler().obtainMessage();
                newWebView.requestFocusNodeHref(message);
                Bundle bundle = message.getData();
                if (bundle != null) {
                    url = bundle.getString("url");
                    if (url != null && !url.isEmpty()) {
                        newWebView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return false;
                    }
                }
            }
            url = result.getExtra();
            HexLog.e("HomeWebView", url);
            newWebView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
