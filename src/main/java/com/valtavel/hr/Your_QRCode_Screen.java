/*
 * Shows the current user's name, photo and a QR code fetched from the server, and lets the user
 * save the drawn card as a JPEG and share it with an invite message. onCreate fills the header
 * from UserInformation and starts getQRCode, which shows a blocking progress dialog and runs the
 * stored-procedure query on a worker thread under a fresh request code. OnDBResult posts to the UI
 * thread, turns the returned QRCode value into a bitmap through setQRCode and reveals the share
 * button. It shares at once if the launching intent asks for that. A failed query reveals a retry
 * button, and pressing it runs getQRCode again.
 */
package com.valtavel.hr;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import helper_classes.HexLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class Your_QRCode_Screen extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    ImageView qrcode, empimg;
    ImageView logo;
    TextView empname;
    /**
     * Container whose drawing cache becomes the image that is saved and shared.
     */
    View qrview;
    ImageButton backbtn, retrybtn, shareBtn;
    SqlAPIServiceV2 sqlService;
    /**
     * Reassigned on each getQRCode call. OnDBResult ignores any result whose request code differs
     * from the value stored last.
     */
    int REQUEST_QRCODE = 0;
    CustomProgressDialog customProgressDialog;
    /**
     * One request code serves both the system permission request and the app-settings launch.
     */
    int REQUEST_STORAGE_PERMISSION = UserInformation.getUniqueID();
    /**
     * Kept so that a repeated permission prompt dismisses the earlier one instead of stacking on
     * top of it.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode__screen_v2);
        // Installs a VM policy built with no detections, which replaces whatever policy was set
        // before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        customProgressDialog = new CustomProgressDialog(this);
        qrcode = findViewById(R.id.qrcode);
        backbtn = findViewById(R.id.backbtn);
        retrybtn = findViewById(R.id.retrybtn);
        empimg = findViewById(R.id.empimg);
        logo = findViewById(R.id.logo);
        empname = findViewById(R.id.empname);
        qrview = findViewById(R.id.qrview);
        shareBtn = findViewById(R.id.shareBtn);
        // Sharing stays hidden until a QR code is available; OnDBResult reveals it.
        shareBtn.setVisibility(View.GONE);
        shareBtn.setOnClickListener(view -> downloadQRCode());
        // The overlay logo appears only after a result whose HideOverlay value isn't "1".
        logo.setVisibility(View.GONE);
        empimg.setVisibility(View.VISIBLE);
        empname.setText(UserInformation.getFirstName(getApplicationContext()) + " " + UserInformation.getLasttName(getApplicationContext()));
        UserInformation.setEmpPhotoToHolder(this, UserInformation.getUserID(getApplicationContext()), empimg, 200);
        retrybtn.setVisibility(View.GONE);
        backbtn.setOnClickListener(view -> onBackPressed());
        retrybtn.setOnClickListener(view -> getQRCode());
        sqlService = new SqlAPIServiceV2(this, this);
        // getQRCode already runs its query on its own thread and posts its UI work, so this outer
        // thread only calls it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                getQRCode();
            }
        });
        thread.start();
    }

    public void requestStoragePermission() {
        // Once a denial has been recorded, a dialog points the user to app settings instead of
        // raising the system prompt again.
        if (UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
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
                    UserInformation.openAppSettings(Your_QRCode_Screen.this, REQUEST_STORAGE_PERMISSION);
                }
            }).create();
            alertDialog.setMessage("To save this allow TrackHr access to your device's storage, Tap Settings > Permissions and turn Camera on and \"Files and media\" on.");
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            // Runtime permissions exist only from API 23; on older versions nothing is requested
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            }
        }
    }

    public void downloadQRCode() {
        // The check runs only on API 23 through 32. On API 33 and later these storage permissions
        // are not checked, and saving goes ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
                // Saving stops here, so the user must tap share again after granting the
                // permissions.
                return;
            }
        }

        // The name depends only on the user ID, so every save for the same user writes one file,
        // which FileOutputStream truncates first.
        String name = "TrackHR_QRCode_" + UserInformation.getUserID(getApplicationContext()) + ".jpeg";
        String extStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        // A subfolder of the shared Documents directory, created along with any missing parents on
        // first use.
        File myDir = new File(extStorageDirectory, "TrackHr");
        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        // The share button stays hidden while the image is written and is shown again afterwards,
        // whether the save succeeded or failed.
        shareBtn.setVisibility(View.GONE);
        File file = new File(myDir, name);

        // Takes a snapshot of qrview as it is currently drawn.
        qrview.setDrawingCacheEnabled(true);
        Bitmap bitmap = qrview.getDrawingCache();

        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Quality 100 is the highest JPEG setting. The try-with-resources closes the
                // stream before the file is shared.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            // The file URI only carries the path; shareImageUri turns it into a content URI.
            Uri finalFileUri = Uri.fromFile(file);
            shareImageUri(finalFileUri);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "An error occured!", Toast.LENGTH_SHORT).show();
        }
        shareBtn.setVisibility(View.VISIBLE);
    }

    private void shareImageUri(Uri fileUri) {
        String name = UserInformation.getFirstName(getApplicationContext()) + " " + UserInformation.getLasttName(getApplicationContext());
        // Invite text sent along with the image, naming the user and the organization from
        // UserInformation.
        String message = name + " has invited you to join " + UserInformation.getOrganization(getApplicationContext()) + " via TrackHR." + "\n\n" + "Download TrackHR app https://apps.example/download." + "\n\n" + "After downloading the app, scan the linked QRCode to join your Organization.";
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The authority must match the FileProvider declared for the app, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, "com.valtavel.hr.fileprovider", new File(fileUri.getPath()));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        // Lets the receiving app open the content URI, which it otherwise could not read.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.setType("image/jpeg");

        // If an app can handle the intent, a chooser is shown. Otherwise a direct start is tried,
        // and ActivityNotFoundException ends in a toast.
        if (shareIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(shareIntent, "Share qrcode"));
        } else {
            try {
                startActivity(shareIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "An error occured!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The listener interface requires this method; the connection status is not used here.
     */
    @Override
    public void DBCheck(boolean hasDBConnected) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String Identifier, String Type) {
        // A non-zero error code takes the else branch, which shows retry and cancels the progress
        // dialog.
        if (sqlQueryResult.getErrorCode().get() == 0) {
            // Only the response to the latest request code is handled. Any other response is
            // dropped without touching the UI.
            if (requestCode == REQUEST_QRCODE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The command flag separates success, which draws the code, from a refusal
                        // that shows the server's "Error" message.
                        if (columnWiseResultHashMap.getCommand()) {
                            try {
                                // Reads row 0. The overlay logo stays hidden only when HideOverlay
                                // equals "1", ignoring case.
                                if (!columnWiseResultHashMap.getColumnValue("HideOverlay", 0).equalsIgnoreCase("1"))
                                    logo.setVisibility(View.VISIBLE);
                                shareBtn.setVisibility(View.VISIBLE);
                                // The QRCode column value is passed through AESEncryption.encrypt,
                                // and that output is the text encoded in the image.
                                setQRCode(AESEncryption.encrypt(columnWiseResultHashMap.getColumnValue("QRCode", 0)));
                                // A caller can set the "Share" boolean extra to save and share as
                                // soon as the code is drawn; callOnClick runs downloadQRCode just
                                // as a tap would.
                                if (getIntent().getBooleanExtra("Share", false)){
                                    shareBtn.callOnClick();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Error Occured", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(Your_QRCode_Screen.this);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            final AlertDialog dialog = builder.create();
                            // The "Error" message is rendered as HTML. OK only dismisses the
                            // dialog, which leaves the screen without a code and with retry still
                            // hidden.
                            dialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Error")));
                            dialog.show();
                        }
                        // Runs after both branches, so the progress dialog closes on success and
                        // on a refused request.
                        customProgressDialog.cancel();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    retrybtn.setVisibility(View.VISIBLE);
                    customProgressDialog.cancel();
                }
            });
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int requestCode, SQLQueryResult sqlQueryResult, String Identifier, String Type) {

    }


    public void setQRCode(String qr) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // Asks for a 2000 by 2000 matrix. getWidth and getHeight report the size actually
            // produced, and the bitmap uses those values.
            BitMatrix bitMatrix = writer.encode(qr, BarcodeFormat.QR_CODE, 2000, 2000);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 uses 2 bytes per pixel, so a 2000 by 2000 image takes 8,000,000 bytes, half
            // of ARGB_8888; black and white needs no alpha channel.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Set modules become black and all other pixels white.
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            qrcode.setImageBitmap(bmp);
            // FIT_XY stretches the square bitmap to the view's bounds, so a view that isn't square
            // distorts it.
            qrcode.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (WriterException e) {
            // If encoding fails, whatever image the view already held stays in place.
            e.printStackTrace();
        }
    }

    public void getQRCode() {
        // The UI setup is posted because onCreate first calls getQRCode from a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                retrybtn.setVisibility(View.GONE);
                customProgressDialog.setMessage("Generating QRCode...");
                customProgressDialog.setCancelable(false);
                customProgressDialog.show();
            }
        });

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call stores a new code from getUniqueID, and OnDBResult handles only a
                // response that carries the value stored last.
                REQUEST_QRCODE = UserInformation.getUniqueID();
                String query = SqlString.format("HRApp_Droid_Proc_User_GetQR @EmpID='%s'", UserInformation.getUserID(getApplicationContext()));
                // Identifier "QRCode" and type "SPG" go to the service; OnDBResult here matches on
                // the request code alone.
                sqlService.execSql(query, REQUEST_QRCODE, "QRCode", "SPG");
            }
        });
        thread.start();
    }

    @Override
    protected void onPause() {
        // The lifecycle overrides only log under "QRCodeScreen".
        HexLog.e("QRCodeScreen", "on Pause");

        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("QRCodeScreen", "on Resume");

        super.onResume();
    }

    @Override
    protected void onStop() {
        HexLog.e("QRCodeScreen", "on Stop");

        super.onStop();
    }
}
