/*
 * Captures a front-camera photo and returns the path of a compressed copy to the activity that
 * started it. onCreate hides the shutter button and calls initCamera, which either asks for camera
 * permission or gets the camera provider. It then binds a preview and an ImageCapture to this
 * activity's lifecycle and shows the button. A tap writes temp.jpeg in the cache "Selfie" folder,
 * and compressAndSend shrinks it, deletes the original, and finishes with the path in the "data"
 * extra. After permission is granted, onRequestPermissionsResult or onStart runs initCamera again.
 */
package obmelia;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class ShiftSelfieCamera extends AppCompatActivity {

    AlertDialog alertDialog;
    ImageCapture imageCapture;

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private PreviewView previewView;
    CardView camera_btn;
    /**
     * Request code used both for the runtime permission request and for the trip to app settings.
     */
    int REQUEST_CAMERA_PERMISSION = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shift_selfie_camera);
        getWindow().setStatusBarColor(getResources().getColor(R.color.Black));

        camera_btn = findViewById(R.id.camera_btn);
        // The shutter stays hidden until bindImageAnalysis has created the capture use case.
        camera_btn.setVisibility(View.GONE);

        initCamera();


        camera_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that come before the camera is bound are ignored.
                if (imageCapture == null)
                    return;

                UserInformation.vibrate(ShiftSelfieCamera.this, 100, 5);

                // Every capture writes to the same temp.jpeg in this folder, overwriting the last
                // one.
                File dir = new File(getApplicationContext().getCacheDir().getAbsolutePath(), "/Selfie");
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                final File file = new File(dir, "temp.jpeg");
                ImageCapture.OutputFileOptions outputFileOptions =
                        new ImageCapture.OutputFileOptions.Builder(file).build();


                imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(ShiftSelfieCamera.this), new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        // The callback runs on the main executor, so compressAndSend runs on the
                        // main thread.
                        compressAndSend(file);
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        // On a capture error any leftover file at the same path is removed before
                        // it is passed on, so the result is "-1".
                        file.delete();
                        compressAndSend(file);
                    }
                });
            }
        });


    }

    //CAMERA STUFF BEGINS
    //AUTOMATIC PERMISSION ASKING STUFF AND CALLBACK
    public void requestCameraPermission() {

        // After an earlier denial, a dialog offers Settings, or "Not Now", which closes the
        // screen. Otherwise the system permission prompt is shown on Android M and newer.
        if (UserInformation.getCamerPermissionDeniedOnce(getApplicationContext())) {
            if (alertDialog != null)
                alertDialog.dismiss();
            alertDialog = new CustomAlertDialog().getBuilder(this)
                    //set no button
                    .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Opens the app's settings page through UserInformation, passing this
                            // screen's request code.
                            UserInformation.openAppSettings(ShiftSelfieCamera.this, REQUEST_CAMERA_PERMISSION);
                        }
                    })
                    .create();
            alertDialog.setMessage("To click photo, allow access to camera. Tap Settings > Permissions, and turn camera on");
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            // Below Android M, camera permission comes at install time, so there is nothing to ask
            // for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }

        }
    }

    public void initCamera() {
        // On Android M and newer without the permission, initialization stops here and resumes
        // only once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return;
        }
        previewView = findViewById(R.id.previewView);
        // Used to bind the lifecycle of cameras to the lifecycle owner
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // The listener runs on the main thread once the camera provider is ready, then binds the
        // use cases.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindImageAnalysis(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    // Handle any errors (including cancellation) here.
                    e.printStackTrace();
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindImageAnalysis(@NonNull ProcessCameraProvider cameraProvider) {
        // The shutter is shown and imageCapture is created here, before binding is tried.
        camera_btn.setVisibility(View.VISIBLE);
        Preview preview = new Preview.Builder().build();
        imageCapture = new ImageCapture.Builder().build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                .build();


        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        try {
            // Binding to this activity ties the camera to its lifecycle. Any exception, for
            // example when no front-facing camera exists, shows a "No camera found" toast.
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);

        } catch (Exception illegalStateException) {
            Toast.makeText(this, "No camera found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Stores the camera grant result, then either shows the Settings dialog if access has
            // been denied, or goes on to initialize the camera.
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA))
                    UserInformation.setCameraPermissionResult(getApplicationContext(), grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            if (UserInformation.getCamerPermissionDeniedOnce(getApplicationContext())) {
                requestCameraPermission();
            } else {
                initCamera();
            }
        }
    }
    //AUTOMATIC PERMISSION ASKING STUFF AND CALLBACK ENDS

    //CAMERA STUFF ENDS

    public void compressAndSend(File orig) {
        // "-1" is what the caller receives when compression fails or the capture left no file.
        String file_path = "-1";
        // A timestamp-based name, so each compressed copy gets its own file next to temp.jpeg.
        String allId = "S_" + System.currentTimeMillis();
        File dir = new File(getCacheDir().getAbsolutePath() + "/Selfie");

        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            // Scales the image to fit within 600 × 600 and writes it as a JPEG at quality 60 into
            // the same Selfie folder.
            Compressor cmp = new Compressor(this)
                    .setMaxWidth(600)
                    .setMaxHeight(600)
                    .setQuality(60)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setDestinationDirectoryPath(getCacheDir().getAbsolutePath() + "/Selfie");

            File com = cmp.compressToFile(orig, allId);
            file_path = com.getAbsolutePath();
            // The uncompressed capture is deleted only after compression succeeds.
            orig.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent result = new Intent();
        // RESULT_OK is always returned, so callers must check "data" for "-1".
        result.putExtra("data", file_path);
        setResult(RESULT_OK, result);
        finish();
    }

    
    @Override
    protected void onStart() {
        super.onStart();
        // Runs again on return, for example from app settings, but only if the provider was never
        // requested and the permission is now granted.
        if (cameraProviderFuture == null && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            initCamera();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }


}
