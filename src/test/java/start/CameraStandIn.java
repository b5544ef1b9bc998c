/*
 * Robolectric shadows replace three CameraX entry points: binding use cases returns no Camera,
 * setting an analyzer records its executor and analyzer in static fields, and taking a picture
 * writes a JPEG through Devices.cameraCapture and then reports success on the caller's executor.
 * show turns text into a QR code, builds a luminance-only frame from it and posts that frame to
 * the analyzer recorded last. A screen therefore has to call setAnalyzer before show runs.
 * Devices.scannerReads clears analyzer and waits for it to be set again.
 */
package start;

import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's camera as CameraX reaches it, under Robolectric (which has none): binding a screen's
 * use cases to "the" camera succeeds, a capture saves a plain picture (Devices.cameraCapture), and
 * the frames an analyzer gets are the ones a test shows it (show). Listed in robolectric.properties.
 */
public class CameraStandIn {
    /**
     * Written only by Frames.setAnalyzer and read by show. Because the fields are static, every
     * frame goes to the most recent analyzer until another replaces it.
     */
    static Executor analysisExecutor;
    static ImageAnalysis.Analyzer analyzer;

    @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider")
    public static class BoundCamera {
        @Implementation
        public final Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            // The bound use cases never receive real frames, so analysis input comes only from
            // show.
            return null;
        }
    }

    @Implements(ImageAnalysis.class)
    public static class Frames {
        @Implementation
        public void setAnalyzer(Executor executor, ImageAnalysis.Analyzer frames) {
            analysisExecutor = executor;
            analyzer = frames;
        }
    }

    @Implements(ImageCapture.class)
    public static class Capture {
        @Implementation
        public void takePicture(ImageCapture.OutputFileOptions options, Executor executor, ImageCapture.OnImageSavedCallback callback) throws IOException {
            // The JPEG is on disk before the callback is scheduled, so onImageSaved can read
            // options.getFile() at once.
            Devices.cameraCapture(options.getFile());
            // The callback runs through the executor the app passed in, not on the caller's stack.
            executor.execute(() -> callback.onImageSaved(new ImageCapture.OutputFileResults(android.net.Uri.fromFile(options.getFile()))));
        }
    }

    /** The camera sees a QR code of text: one frame of it goes to the screen's analyzer. */
    public static void show(String text) {
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        } catch (WriterException e) {
            // An encoding failure surfaces as an unchecked exception, so callers of show need no
            // throws clause.
            throw new IllegalArgumentException(e);
        }
        byte[] luminance = new byte[400 * 400];
        // Dark modules become 0 and light ones 255, stored row-major. For example, pixel (3, 2)
        // lands at index 2*400+3 = 803.
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                luminance[y * 400 + x] = (byte) (code.get(x, y) ? 0 : 255);
        Frame frame = new Frame(400, 400, luminance);
        // Posted on the analyzer's own executor. If analyzer is null here (nothing set since it
        // was cleared), the task throws NullPointerException when it runs.
        analysisExecutor.execute(() -> analyzer.analyze(frame));
    }

    /** A grey frame: its Y plane is all there is to read. */
    static class Frame implements ImageProxy {
        final int width, height;
        final ByteBuffer y;
        /**
         * Mutable so that analyzers calling setCropRect see their own rectangle back.
         */
        Rect crop;

        Frame(int width, int height, byte[] luminance) {
            this.width = width;
            this.height = height;
            this.y = ByteBuffer.wrap(luminance);
            // The crop starts as the whole frame, 0,0 to width,height.
            this.crop = new Rect(0, 0, width, height);
        }

        /**
         * Does nothing, so an analyzer that closes the frame has no effect on later frames.
         */
        @Override public void close() {}
        @Override public Rect getCropRect() { return crop; }
        @Override public void setCropRect(Rect rect) { crop = rect; }
        /**
         * Reports YUV_420_888 while getPlanes supplies only plane 0, the Y plane, which is all a
         * luminance reader uses.
         */
        @Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        /**
         * Analyzers that ask for rotation or timestamp through ImageInfo get null.
         */
        @Override public ImageInfo getImageInfo() { return null; }
        @Override public Image getImage() { return null; }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[] {new PlaneProxy() {
                // The buffer is tightly packed with one byte per pixel, so row stride equals width
                // and pixel stride is 1.
                @Override public int getRowStride() { return width; }
                @Override public int getPixelStride() { return 1; }
                // Every call returns the same ByteBuffer, so relative reads by one consumer move
                // the position that the next consumer sees.
                @Override public ByteBuffer getBuffer() { return y; }
            }};
        }
    }
}
