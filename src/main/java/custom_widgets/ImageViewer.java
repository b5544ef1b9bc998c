package custom_widgets;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.jsibbold.zoomage.ZoomageView;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.io.File;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketAttachment;

/**
 * Shows one local image, zoomable, under the user's name and ID as a watermark.
 * Extras: "data" the image's URI string, "header" the file name shown on top, "attachmentID" the
 * attachment shown, "watermark" false to leave the watermark off (e.g. profile photos).
 * For an attachment, download stays hidden and screenshots stay blocked until the rights query
 * (as in PDFViewer) returns and allows them.
 */
public class ImageViewer extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    ZoomageView imageView;
    TextView id;
    TextView fileName;
    ImageButton backBtn;
    ImageButton download;
    String uri;
    String attachmentID;
    SqlAPIServiceV2 sqlService;
    ColumnWiseResultHashMap rights;

    int REQUEST_RIGHT = UserInformation.getUniqueID();
    int REQUEST_STORAGE_PERMISSION = UserInformation.getUniqueID();

    /**
     * Draws a view (e.g. an inflated map marker layout) into a bitmap of its size. A view that
     * has not been laid out yet is measured at its wanted size first.
     */
    public static Bitmap createBitmapFromLayout(View view) {
        if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
        }
        if (view.getWidth() != view.getMeasuredWidth() || view.getHeight() != view.getMeasuredHeight()) {
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()),
                Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        getWindow().setStatusBarColor(getResources().getColor(R.color.Black));
        sqlService = new SqlAPIServiceV2(this, this);
        imageView = findViewById(R.id.imageView);
        id = findViewById(R.id.id);
        fileName = findViewById(R.id.filename);
        backBtn = findViewById(R.id.backBtn);
        download = findViewById(R.id.downloadBtn);
        download.setVisibility(View.GONE);
        backBtn.setOnClickListener((view) -> {
            onBackPressed();
        });

        uri = getIntent().getStringExtra("data");
        attachmentID = getIntent().getStringExtra("attachmentID");
        String header = getIntent().getStringExtra("header");
        fileName.setText(header == null ? "" : header);

        // Watermark text has the form "First Last(userID)", as in PDFViewer.
        String name = UserInformation.getFirstName(getApplicationContext()) + " " + UserInformation.getLasttName(getApplicationContext()) + "(" + UserInformation.getUserID(getApplicationContext()) + ")";
        id.setText(name);
        id.setShadowLayer(1.6f, 1.5f, 1.3f, getResources().getColor(R.color.WatermarkShadowColor));
        id.setVisibility(getIntent().getBooleanExtra("watermark", true) ? View.VISIBLE : View.GONE);

        if (uri != null) {
            Glide.with(this).load(Uri.parse(uri)).into(imageView);
        }
        if (attachmentID != null) {
            // Block screenshots of an attachment until the user's rights say otherwise
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
            getRights();
        }
    }

    public void getRights() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sql = SqlString.format("HRApp_Droid_Proc_User_GetAttachmentRight @UserID='%s'", UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(sql, REQUEST_RIGHT, "", "", false, true);
            }
        }).start();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String sql, String seqNo) {
        // On an error nothing changes: download stays hidden and screenshots stay blocked.
        if (requestCode == REQUEST_RIGHT && sqlQueryResult.getErrorCode().get() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rights = columnWiseResultHashMap;
                    download.setVisibility("1".equalsIgnoreCase(rights.getColumnValue("AllowDownload", 0)) ? View.VISIBLE : View.GONE);
                    if ("1".equalsIgnoreCase(rights.getColumnValue("AllowScreenshot", 0))) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                    if ("1".equalsIgnoreCase(rights.getColumnValue("DisableWatermark", 0))) {
                        id.setVisibility(View.GONE);
                    }
                    download.setOnClickListener((view) -> {
                        onDownloadClick();
                    });
                }
            });
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String sql, String seqNo) {

    }

    @Override
    public void DBCheck(boolean b) {

    }

    /**
     * On API 23 to 32 this first asks for storage permission and returns; the permission result
     * comes back here.
     */
    public void onDownloadClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            return;
        }
        if (rights != null && rights.getCommand()) {
            saveFile();
        } else {
            showMessage("You do not have the rights to download this.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            UserInformation.setStoragePermissionResult(getApplicationContext(), granted);
            if (granted) {
                onDownloadClick();
            } else {
                showMessage("To save this allow TrackHr access to your device's storage.");
            }
        }
    }

    /**
     * Reuses the public copy recorded for the attachment if it still exists; otherwise the image is
     * exported under the shown file name (or its own name). "-1" marks a failure.
     */
    public void saveFile() {
        String output = TicketAttachment.getPublicAttachmentFileName(getApplicationContext(), attachmentID);
        File f = TicketAttachment.getPublicAttachmentFile(getApplicationContext(), attachmentID);
        if (output.equalsIgnoreCase("-1") || f == null || !f.exists()) {
            Uri imageUri = Uri.parse(uri);
            String name = fileName.getText().length() > 0 ? fileName.getText().toString() : imageUri.getLastPathSegment();
            output = TicketAttachment.moveDocToPublic(this, imageUri.getPath(), name);
        }
        if (output.equalsIgnoreCase("-1")) {
            showMessage("An error occured");
            return;
        }
        // Records the public name so the next save for this attachment reuses it.
        TicketAttachment.setPublicAttachmentLink(getApplicationContext(), attachmentID, output);
        showMessage(Html.fromHtml("Image exported to <br><b>" + TicketAttachment.docDir + "/" + output + "</b>"));
    }

    private void showMessage(CharSequence message) {
        AlertDialog ad = new CustomAlertDialog().getBuilder(this).setPositiveButton("OK", null).create();
        ad.setMessage(message);
        ad.show();
    }
}
