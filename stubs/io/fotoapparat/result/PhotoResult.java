// Stand-in for Fotoapparat's PhotoResult (not served by the registry): a taken photo, to be had as
// a Bitmap.
package io.fotoapparat.result;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class PhotoResult {

    private final byte[] nv21;
    private final int width;
    private final int height;
    private final int rotation;

    /** nv21 is the preview frame the photo is made of, or null when the camera gave none. */
    public PhotoResult(byte[] nv21, int width, int height, int rotation) {
        this.nv21 = nv21;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    public PendingResult<BitmapPhoto> toBitmap() {
        return new PendingResult<>(() -> {
            if (nv21 == null || width <= 0 || height <= 0) {
                // No camera picture: a plain black photo.
                Bitmap plain = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                plain.eraseColor(Color.BLACK);
                return new BitmapPhoto(plain, rotation);
            }
            YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            yuv.compressToJpeg(new Rect(0, 0, width, height), 95, jpeg);
            byte[] bytes = jpeg.toByteArray();
            return new BitmapPhoto(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), rotation);
        });
    }
}
