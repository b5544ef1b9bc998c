// Stand-in for Fotoapparat (not served by the registry): runs the device camera (the lens the
// selector picks) with android.hardware.Camera, shows its preview on a CameraView, hands each
// preview frame to the frame processor on a worker thread, and takes pictures from the latest
// preview frame. With no camera (or no matching lens) the view stays plain, no frames come, and a
// taken picture is a plain black bitmap.
package io.fotoapparat;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.view.CameraView;
import kotlin.jvm.functions.Function1;

@SuppressWarnings("deprecation")
public class Fotoapparat {

    private static final String TAG = "Fotoapparat";

    private final Context context;
    private final CameraView cameraView;
    private final FrameProcessor frameProcessor;
    private final Function1<Iterable<Integer>, Integer> lensSelector;

    // Touched on the camera thread only.
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private Camera camera;
    private SurfaceTexture surface;
    private boolean previewing;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    // The latest preview frame, for takePicture.
    private final Object frameLock = new Object();
    private byte[] lastFrame;
    private int lastWidth;
    private int lastHeight;
    private int lastRotation;

    private Fotoapparat(Builder builder) {
        context = builder.context;
        cameraView = builder.cameraView;
        frameProcessor = builder.frameProcessor;
        lensSelector = builder.lensSelector;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** Opens the camera and starts the preview (once the view's surface exists). */
    public void start() {
        if (cameraThread != null) {
            return;
        }
        cameraThread = new HandlerThread("fotoapparat-camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        final int displayDegrees = displayDegrees();
        cameraHandler.post(() -> openCamera(displayDegrees));

        if (cameraView != null) {
            TextureView tv = cameraView.getTextureView();
            final Handler handler = cameraHandler;
            tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                    handler.post(() -> attachSurface(st));
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                    // Released here once the camera has let go of it.
                    handler.post(() -> {
                        detachSurface();
                        st.release();
                    });
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture st) {
                }
            });
            if (tv.isAvailable()) {
                final SurfaceTexture st = tv.getSurfaceTexture();
                handler.post(() -> attachSurface(st));
            }
        }
    }

    /** Stops the preview and releases the camera. */
    public void stop() {
        if (cameraThread == null) {
            return;
        }
        if (cameraView != null) {
            cameraView.getTextureView().setSurfaceTextureListener(null);
        }
        cameraHandler.post(this::releaseCamera);
        cameraThread.quitSafely();
        cameraThread = null;
        cameraHandler = null;
    }

    /** A picture of what the preview shows now. */
    public PhotoResult takePicture() {
        // A picture here is only a copy of the latest preview frame, at preview size, and it is
        // empty before the first frame arrives; Fotoapparat itself takes a real still photo with
        // the camera.
        synchronized (frameLock) {
            byte[] copy = lastFrame == null ? null : lastFrame.clone();
            return new PhotoResult(copy, lastWidth, lastHeight, lastRotation);
        }
    }

    private int displayDegrees() {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    return 90;
                case Surface.ROTATION_180:
                    return 180;
                case Surface.ROTATION_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private void openCamera(int displayDegrees) {
        try {
            int count = Camera.getNumberOfCameras();
            List<Integer> facings = new ArrayList<>();
            Camera.CameraInfo[] infos = new Camera.CameraInfo[count];
            for (int i = 0; i < count; i++) {
                infos[i] = new Camera.CameraInfo();
                Camera.getCameraInfo(i, infos[i]);
                facings.add(infos[i].facing);
            }
            // With no selector, this stub takes the first camera the device lists, whichever way
            // it faces; Fotoapparat itself prefers the back lens by default.
            Integer wanted = lensSelector != null ? lensSelector.invoke(facings)
                    : (facings.isEmpty() ? null : facings.get(0));
            if (wanted == null) {
                Log.i(TAG, "No camera with the wanted lens");
                return;
            }
            int id = facings.indexOf(wanted);
            Camera.CameraInfo info = infos[id];
            camera = Camera.open(id);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            frameRotation = front ? (info.orientation + displayDegrees) % 360
                    : (info.orientation - displayDegrees + 360) % 360;
            camera.setDisplayOrientation(front ? (360 - frameRotation) % 360 : frameRotation);
            Camera.Parameters params = camera.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(params);
            Camera.Size size = camera.getParameters().getPreviewSize();
            frameWidth = size.width;
            frameHeight = size.height;
            startPreviewIfReady();
        } catch (Exception e) {
            Log.w(TAG, "Camera could not be opened", e);
            releaseCamera();
        }
    }

    private void attachSurface(SurfaceTexture st) {
        surface = st;
        startPreviewIfReady();
    }

    private void detachSurface() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
        surface = null;
    }

    private void startPreviewIfReady() {
        if (camera == null || surface == null || previewing) {
            return;
        }
        try {
            camera.setPreviewTexture(surface);
            int bufferSize = frameWidth * frameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.setPreviewCallbackWithBuffer((data, cam) -> {
                onFrame(data);
                // Hand the buffer back only now, so frames that come while busy are dropped.
                if (camera == cam) {
                    cam.addCallbackBuffer(data);
                }
            });
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            Log.w(TAG, "Preview could not start", e);
        }
    }

    private void onFrame(byte[] data) {
        if (data == null) {
            return;
        }
        synchronized (frameLock) {
            if (lastFrame == null || lastFrame.length != data.length) {
                lastFrame = new byte[data.length];
            }
            System.arraycopy(data, 0, lastFrame, 0, data.length);
            lastWidth = frameWidth;
            lastHeight = frameHeight;
            lastRotation = frameRotation;
        }
        if (frameProcessor != null) {
            try {
                frameProcessor.process(new Frame(new Resolution(frameWidth, frameHeight), data, frameRotation));
            } catch (RuntimeException e) {
                Log.w(TAG, "Frame processor failed", e);
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
            } catch (Exception ignored) {
            }
            camera.release();
            camera = null;
        }
        previewing = false;
        surface = null;
    }

    public static class Builder {
        private final Context context;
        private CameraView cameraView;
        private FrameProcessor frameProcessor;
        private Function1<Iterable<Integer>, Integer> lensSelector;

        Builder(Context context) {
            this.context = context;
        }

        /** Chooses the lens, e.g. LensPositionSelectorsKt.front(). */
        public Builder lensPosition(Function1<Iterable<Integer>, Integer> selector) {
            this.lensSelector = selector;
            return this;
        }

        public Builder into(CameraView view) {
            this.cameraView = view;
            return this;
        }

        public Builder frameProcessor(FrameProcessor processor) {
            this.frameProcessor = processor;
            return this;
        }

        public Fotoapparat build() {
            return new Fotoapparat(this);
        }
    }
}
