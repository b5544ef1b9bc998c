// Stand-in for Fotoapparat's FaceDetector (not served by the registry): finds faces in an NV21
// preview frame with Android's own android.media.FaceDetector (on a small, upright grey copy of
// the frame) and returns their boxes as fractions of the upright frame. Returns an empty list
// when it finds none.
package io.fotoapparat.facedetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {

    private static final int MAX_FACES = 3;
    private static final int WORK_WIDTH = 320;

    private FaceDetector() {
    }

    public static FaceDetector create(Context context) {
        return new FaceDetector();
    }

    /**
     * image: NV21 bytes of a width x height frame; rotation: clockwise degrees that turn it
     * upright.
     */
    public List<Rectangle> detectFaces(byte[] image, int width, int height, int rotation) {
        List<Rectangle> found = new ArrayList<>();
        if (image == null || width <= 0 || height <= 0 || image.length < width * height) {
            return found;
        }

        // Grey image from the Y plane, scaled down to about WORK_WIDTH across.
        int step = Math.max(1, Math.max(width, height) / WORK_WIDTH);
        int w = width / step;
        int h = height / step;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * step * width;
            for (int x = 0; x < w; x++) {
                int luma = image[row + x * step] & 0xFF;
                pixels[y * w + x] = 0xFF000000 | (luma << 16) | (luma << 8) | luma;
            }
        }
        Bitmap grey = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        int turn = ((rotation % 360) + 360) % 360;
        if (turn != 0) {
            Matrix m = new Matrix();
            m.postRotate(turn);
            grey = Bitmap.createBitmap(grey, 0, 0, w, h, m, false);
        }
        // android.media.FaceDetector wants RGB_565 and an even width.
        int bw = grey.getWidth() & ~1;
        int bh = grey.getHeight();
        if (bw <= 0 || bh <= 0) {
            return found;
        }
        Bitmap input = Bitmap.createBitmap(bw, bh, Bitmap.Config.RGB_565);
        new android.graphics.Canvas(input).drawBitmap(grey, 0, 0, null);

        android.media.FaceDetector.Face[] faces = new android.media.FaceDetector.Face[MAX_FACES];
        int count;
        try {
            count = new android.media.FaceDetector(bw, bh, MAX_FACES).findFaces(input, faces);
        } catch (RuntimeException e) {
            return found;
        }
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            android.media.FaceDetector.Face face = faces[i];
            if (face == null || face.confidence() < android.media.FaceDetector.Face.CONFIDENCE_THRESHOLD) {
                continue;
            }
            face.getMidPoint(mid);
            float eyes = face.eyesDistance();
            // A face is about two eye-distances wide and a bit taller, centred a little below the eyes.
            float fw = 2.0f * eyes;
            float fh = 2.4f * eyes;
            float left = clamp01((mid.x - fw / 2f) / bw);
            float top = clamp01((mid.y + 0.3f * eyes - fh / 2f) / bh);
            float right = clamp01((mid.x + fw / 2f) / bw);
            float bottom = clamp01((mid.y + 0.3f * eyes + fh / 2f) / bh);
            found.add(new Rectangle(left, top, right - left, bottom - top));
        }
        return found;
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
