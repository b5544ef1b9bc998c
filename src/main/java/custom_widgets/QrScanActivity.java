/*
 * Runs a camera preview and a frame analyzer that read QR codes, and handles the camera permission
 * before any camera use. onCreate sets up the ZXing reader and a single background executor, then
 * initCamera either starts the permission flow or waits for the CameraX provider and binds a
 * preview and an analyzer to this activity's lifecycle. Each analyzed frame goes through decode on
 * the executor, and the first text found is handed to onScanned on the UI thread, which returns it
 * and finishes. Permission results and the return from the settings screen both lead back into
 * initCamera, and both use one request code.
 */
package custom_widgets;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scans a QR code with the back camera. The optional "caption" extra is shown above the preview.
 * Finishes with RESULT_OK and the code's text in the "data" extra as soon as one code is read;
 * back gives RESULT_CANCELED. Camera permission is asked the way ShiftSelfieCamera asks it.
 */
public class QrScanActivity extends AppCompatActivity {

    /**
     * Kept so that a new permission dialog can dismiss the previous one and a later grant can
     * close it.
     */
    AlertDialog alertDialog;
    PreviewView previewView;
    TextView caption;
    ImageButton backbtn;
    ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Single thread, so analyze calls never overlap and the shared reader serves one frame at a
     * time; it is shut down in onDestroy.
     */
    ExecutorService analysisExecutor;
    /**
     * Configured once in onCreate; decode resets it after every frame.
     */
    MultiFormatReader reader;
    /**
     * Set by the first frame that decodes, so only one result is returned.
     */
    final AtomicBoolean scanned = new AtomicBoolean(false);
    /**
     * Serves as the request code for both the runtime permission request and the app settings
     * screen, so onRequestPermissionsResult and onActivityResult each match on it.
     */
    int REQUEST_CAMERA_PERMISSION = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);

        previewView = findViewById(R.id.previewView);
        caption = findViewById(R.id.caption);
        backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener(v -> onBackPressed());

        String captionText = getIntent().getStringExtra("caption");
        caption.setText(captionText != null ? captionText : "Scan QRCode");

        reader = new MultiFormatReader();
        // Limiting the formats to QR_CODE keeps the reader from trying other barcode types, and
        // TRY_HARDER spends more time per frame for better detection.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        analysisExecutor = Executors.newSingleThreadExecutor();

        // Called last, so the views and the reader exist before any frame can arrive.
        initCamera();
    }

    /**
     * When the denial flag is set, shows a non-cancelable dialog whose buttons either finish the
     * activity or open the app settings for a result. Otherwise it asks the system directly, only
     * on API 23 and later, where runtime permissions exist.
     */
    public void requestCameraPermission() {
        if (UserInformation.getCamerPermissionDeniedOnce(getApplicationContext())) {
            if (alertDialog != null)
                alertDialog.dismiss();
            alertDialog = new CustomAlertDialog().getBuilder(this)
                    .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UserInformation.openAppSettings(QrScanActivity.this, REQUEST_CAMERA_PERMISSION);
                        }
                    })
                    .create();
            alertDialog.setMessage("To scan a QRCode, allow access to camera. Tap Settings > Permissions, and turn camera on");
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    public void initCamera() {
        // Below API 23 the permission is granted at install, so the check is skipped and the
        // camera starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return;
        }
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so bindCamera works with the views and lifecycle
        // on the UI thread. If getting the provider fails, the error is only printed and no camera
        // is bound.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    bindCamera(cameraProviderFuture.get());
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCamera(@NonNull ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // KEEP_ONLY_LATEST drops frames that arrive while one is being decoded, so slow decoding
        // never builds a backlog.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
        imageAnalysis.setAnalyzer(analysisExecutor, new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(@NonNull ImageProxy image) {
                try {
                    // The get check skips decoding once a result exists, and compareAndSet then
                    // lets only one decoded frame post onScanned.
                    if (!scanned.get()) {
                        String text = decode(image);
                        if (text != null && scanned.compareAndSet(false, true)) {
                            runOnUiThread(() -> onScanned(text));
                        }
                    }
                } finally {
                    // CameraX delivers the next frame only after this one is closed, so closing
                    // runs even when decode throws.
                    image.close();
                }
            }
        });

        try {
            // Unbinding first lets initCamera run again after a late permission grant without
            // leaving earlier use cases bound.
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis);
        } catch (Exception e) {
            // Binding throws when, for example, no back camera exists; the user then sees only a
            // toast and the activity stays open.
            Toast.makeText(this, "No camera found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the frame's luminance (Y) plane; a QR code is found in any orientation, so the frame
     * is not rotated. null when the frame holds no readable code.
     */
    String decode(ImageProxy image) {
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        // Rewinding starts the copy at the first byte, whatever the buffer position was.
        buffer.rewind();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        int rowStride = plane.getRowStride();
        int width = image.getWidth();
        int height = image.getHeight();
        // Rows may be padded past the image width, so the buffer holds rowStride bytes per row,
        // and the last row needs only width bytes. For 640 by 480 with a stride of 640, 640 * 479
        // + 640 = 307200 bytes are needed; a shorter buffer skips the frame.
        if (rowStride * (height - 1) + width > data.length) {
            return null;
        }
        // Passing rowStride as the data width and cropping to width keeps the padding bytes out of
        // the picture.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, rowStride, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            // reset clears the state kept by decodeWithState, so each frame starts fresh whether
            // or not decoding succeeded.
            reader.reset();
        }
    }

    void onScanned(String text) {
        UserInformation.vibrate(QrScanActivity.this, 100, 5);
        Intent data = new Intent();
        data.putExtra("data", text);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Only entries for CAMERA update the stored result; the loop relies on permissions and
            // grantResults sharing indexes.
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA))
                    UserInformation.setCameraPermissionResult(getApplicationContext(), grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            // When the stored flag now reports a denial, requestCameraPermission shows the
            // settings dialog; otherwise initCamera checks the permission again and starts the
            // camera.
            if (UserInformation.getCamerPermissionDeniedOnce(getApplicationContext())) {
                requestCameraPermission();
            } else {
                initCamera();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the app settings screen: try again if the camera is now allowed.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // The permission is checked afresh because the settings screen returns no answer of
            // its own; if it is still off, nothing happens here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                UserInformation.setCameraPermissionResult(getApplicationContext(), true);
                if (alertDialog != null)
                    alertDialog.dismiss();
                initCamera();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Setting the result before super puts it in place by the time the activity finishes.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the analysis thread once no more frames are wanted; tasks already queued still
        // run.
        analysisExecutor.shutdown();
    }
}
