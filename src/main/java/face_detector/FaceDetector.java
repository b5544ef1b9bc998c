/*
 * Runs a front-camera face check and returns a selfie to the calling activity. The camera starts
 * on every resume, but only once camera permission is granted; otherwise a permission request or a
 * settings dialog is shown. Each preview frame goes through face detection. The face box is then
 * compared with the bounds of the face overlay outline, and a hint is shown to move closer or
 * farther away. When a face lies fully inside the outline and is at least half its width, one
 * photo is taken, rotated, saved and compressed in the cache, and its Uri is returned with
 * RESULT_OK. The bounds fields are shared between the frame callback and the UI, and scanStarted
 * allows only one capture.
 */
package face_detector;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.ImagePickerV3;

import id.zelory.compressor.Compressor;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.facedetector.Rectangle;
import io.fotoapparat.facedetector.view.RectanglesView;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class FaceDetector extends AppCompatActivity {

    /**
     * The request code comes from UserInformation.getUniqueID once, when the activity is
     * constructed. It is passed to both requestPermissions and openAppSettings, and
     * onRequestPermissionsResult matches against it.
     */
    int REQUEST_CAMERA_PERMISSION = UserInformation.getUniqueID();
    CameraView cameraView;
    RectanglesView rectanglesView;
    Fotoapparat fotoapparat;
    FaceOverlay faceOverlay;
    TextView message;
    TextView helptxt;
    LottieAnimationView captured;
    AlertDialog alertDialog;
    String pendingText = "";
    // set once the first capture has begun, so later frames do not start another one
    boolean scanStarted = false;
    /**
     * Created in initCamera and used by the frame processor for every preview frame.
     */
    io.fotoapparat.facedetector.FaceDetector faceDetector;

    // bounds of the detected face, in view pixels
    float fmnx;
    /**
     * fmnx and fmny are the left and top edges, and fmx and fmy the right and bottom edges. They
     * are int pixel values stored as floats.
     */
    float fmny;
    float fmx;
    float fmy;

    // bounds of the face overlay outline
    float omnx;
    /**
     * Copied from the faceOverlay fields of the same names on every frame, so the latest overlay
     * size is used.
     */
    float omny;
    float omx;
    float omy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below can find these views.
        setContentView(R.layout.activity_face_detector);

        // set to fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        rectanglesView =  (io.fotoapparat.facedetector.view.RectanglesView) findViewById(R.id.rectanglesView);
        cameraView =  (io.fotoapparat.view.CameraView) findViewById(R.id.cameraView);
        captured = findViewById(R.id.captured);
        faceOverlay = findViewById(R.id.faceoverlay);
        helptxt = findViewById(R.id.helptxt);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is rebuilt on each resume because onPause stops it. This also covers a return
        // from the settings screen.
        initCamera();
    }

    /**
     * Returns a new bitmap rotated by angle degrees, with filtering on. For 90 or -90 the width
     * and height swap, so 640x480 becomes 480x640.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public void requestCameraPermission() {
        // Once a denial has been recorded, the system prompt is skipped and a dialog offers the
        // app settings screen instead.
        if (UserInformation.getCamerPermissionDeniedOnce(getApplicationContext())) {
            // The old dialog is dismissed first, so repeated calls never stack dialogs.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            alertDialog = new CustomAlertDialog()
                    .getBuilder(FaceDetector.this)
                    .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Declining closes the activity without calling setResult, so the
                            // caller gets the default canceled result.
                            finish();
                        }
                    })
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                            int i) {
                            UserInformation.openAppSettings(FaceDetector.this, REQUEST_CAMERA_PERMISSION);
                        }
                    }).create();
            alertDialog.setMessage("To click photo, allow access to camera. Tap Settings > Permissions, and turn camera on");
            // Not cancelable, so the user must pick one of the two buttons.
            alertDialog.setCancelable(false);
            alertDialog.show();


        } else {
            // Runtime permission requests exist only from API 23. Below that, nothing is requested
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // permissions and grantResults share indices. Only the CAMERA entry is recorded.
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA)) {
                    UserInformation.setCameraPermissionResult(getApplicationContext(), grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
            // A recorded denial leads to the settings dialog; otherwise initCamera checks the
            // permission again before starting.
            if (UserInformation.getCamerPermissionDeniedOnce(getApplicationContext())) {
                requestCameraPermission();
            } else {
                initCamera();
            }
        }
    }

    public void initCamera(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // Returning here keeps the camera from starting without permission. initCamera runs
            // again from the permission result or the next resume.
            if(checkSelfPermission(Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
                return;
            }
        }
        setHeightMargin();

        faceDetector = io.fotoapparat.facedetector.FaceDetector.create(this);
        message =  findViewById(R.id.message);
        FrameProcessor frameProcessor = new CustomFrameProcessor();

        // Any earlier instance is stopped before a new one is built. Errors from stop are ignored.
        if (fotoapparat != null) {
            try {
                fotoapparat.stop();
            } catch (Exception ex) {}
        }

        // Uses the front lens, shows the preview in cameraView and sends each preview frame to
        // CustomFrameProcessor.
        fotoapparat = Fotoapparat.with(this)
                .lensPosition(LensPositionSelectorsKt.front())
                .into(cameraView)
                .frameProcessor(frameProcessor)
                .build();
        fotoapparat.start();
    }

    /**
     * Polls every 100 ms on a background thread, then sets the top margin of the captured
     * animation on the UI thread. The margin is the overlay top plus half the animation's layout
     * height: topvalue 200 and height 120 give a margin of 260.
     */
    void setHeightMargin(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // wait until the overlay has measured its top position
                while(faceOverlay.topvalue == -1){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConstraintLayout.LayoutParams marginParams = (ConstraintLayout.LayoutParams) captured.getLayoutParams();
                        marginParams.setMargins(marginParams.leftMargin, (int) (faceOverlay.topvalue + marginParams.height/2), marginParams.rightMargin, marginParams.bottomMargin);
                        captured.setLayoutParams(marginParams);
                    }
                });
            }
        }).start();
    }

    /**
     * Called for each preview frame. All view updates are posted with runOnUiThread.
     */
    public class CustomFrameProcessor implements FrameProcessor {
        @Override
        public void process(@NonNull final Frame frame) {
            // The rectangle coordinates are multiplied by the view size below, so they are used as
            // fractions of the view.
            final List<Rectangle> faces = faceDetector.detectFaces(
                    frame.getImage(),
                    frame.getSize().width,
                    frame.getSize().height,
                    frame.getRotation()
            );

            omnx = 1.0f * faceOverlay.omnx;
            omx = 1.0f * faceOverlay.omx;
            omy = 1.0f * faceOverlay.omy;
            omny = 1.0f * faceOverlay.omny;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The same list is drawn as boxes over the preview.
                    rectanglesView.setRectangles(faces);
                }
            });

            // With no faces, the hint text stays as it was and no capture starts.
            if(faces.size() != 0){
                for(int i=0; i<faces.size(); i++) {

                    try {
                        // Example: x 0.25, width 0.5 and a view 800 wide give x1 200 and x2 600.
                        int x1 = (int)(faces.get(i).getX() * rectanglesView.getWidth());
                        int y1 = (int)(faces.get(i).getY() * rectanglesView.getHeight());
                        int x2 = (int)(faces.get(i).getWidth() * rectanglesView.getWidth()) + x1;
                        int y2 = (int)(faces.get(i).getHeight() * rectanglesView.getHeight()) + y1;

                        fmnx = x1;
                        fmx = x2;
                        fmy = y2;
                        fmny = y1;

                        boolean canBreak = false;

                        // True only when the face box lies wholly inside the overlay bounds.
                        // Touching edges still count as inside.
                        if(fmnx >= omnx && fmny >= omny && fmx <= omx && fmy <= omy){
                            canBreak = true;
                        }

                        float fmw = (fmx - fmnx);
                        float fmh = (fmy - fmny);
                        float omw = (omx - omnx);
                        float omh = (omy - omny);

                        boolean canBreak_v2 = false;
                        // A face narrower than half the overlay blocks capture even if it lies
                        // inside. An overlay 400 wide and a face 180 wide give 0.45, so the
                        // "closer" hint shows.
                        if(((fmw / omw) < 0.5f)){
                            canBreak_v2 = true;
                        }

                        if(canBreak_v2 == true){
                            canBreak = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    helptxt.setText("Move camera closer to your face");
                                }
                            });
                        }else{
                            // The face is wide enough but crosses the outline. When the face is
                            // both inside and wide enough, the hint text is left unchanged.
                            if(canBreak == false) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        helptxt.setText("Move camera away from your face");
                                    }
                                });
                            }
                        }

                        // This may be posted on many frames. onFaceScanned returns early after the
                        // first call.
                        if(canBreak == true){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onFaceScanned();
                                }
                            });
                        }
                    }catch (Exception ex){
                        // An error for one face is logged, and the loop goes on with the next
                        // face.
                        Log.i("Error", ex.getMessage().toString());
                    }
                }
            }
        }
    }

    /**
     * Resolves the file path through ImagePickerV3. It then writes a JPEG of at most 600x600 at
     * quality 60 to the cache directory as CompressedFace.jpeg. If an IOException occurs, the
     * uncompressed source file is returned instead.
     */
    public File compressImage(Uri imageUri) {
        String filePath = ImagePickerV3.getRealPathFromURI(this, imageUri);
        File actualImage = new File(filePath);
        File compressedImage = actualImage;
        try {
            compressedImage = new Compressor(this)
                    .setMaxWidth(600)
                    .setMaxHeight(600)
                    .setQuality(60)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setDestinationDirectoryPath(getApplicationContext().getCacheDir().getAbsolutePath())
                    .compressToFile(actualImage, "CompressedFace.jpeg");
            // The source is deleted only after compressToFile has returned.
            actualImage.delete();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return compressedImage;
    }

    @Override
    protected void onPause() {
        // The catch also covers the case where no camera was built because permission was missing.
        try{
            fotoapparat.stop();

        }catch (Exception ex){}
        super.onPause();
    }

    void onFaceScanned(){
        // scanStarted is set only on the UI thread and never reset here, so each activity instance
        // captures at most one photo.
        if (scanStarted) {
            return;
        }
        scanStarted = true;
        captured.setVisibility(View.VISIBLE);
        captured.loop(false);
        faceOverlay.success();

        // The capture starts on a new thread. The photo is handled in whenDone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fotoapparat.takePicture().toBitmap().whenDone(new WhenDoneListener<BitmapPhoto>() {
                        @Override
                        public void whenDone(BitmapPhoto photo) {
                            Intent data = new Intent();
                            try {
                                // Turned by -90 degrees before saving.
                                Bitmap bitmap = RotateBitmap(photo.bitmap, -90);
                                // A Selfie folder in the cache is created if missing, and any
                                // earlier temp.jpg is replaced.
                                File file = new File(getCacheDir() + "/Selfie/");
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                File f = new File(file, "temp.jpg");
                                if (f.exists()) {
                                    f.delete();
                                }
                                FileOutputStream fos = new FileOutputStream(f);
                                // Saved at quality 50 first. compressImage then scales that file
                                // down, recompresses it and deletes temp.jpg.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                                fos.flush();
                                fos.close();
                                File out = compressImage(Uri.fromFile(f));
                                // The same Uri is returned both as the intent data and as the
                                // string extra "data".
                                data.setData(Uri.fromFile(out));
                                data.putExtra("data", Uri.fromFile(out).toString());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try{
                                fotoapparat.stop();
                            }catch (Exception ex){}
                            // RESULT_OK is set even when saving threw an error. In that case the
                            // intent carries no Uri.
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }).start();
    }
}
