// Stand-in for Fotoapparat's BitmapPhoto (not served by the registry): a taken photo as a Bitmap
// (as the camera delivers it) and the clockwise rotation that turns it upright on screen.
package io.fotoapparat.result;

import android.graphics.Bitmap;

public class BitmapPhoto {

    public final Bitmap bitmap;
    public final int rotationDegrees;

    public BitmapPhoto(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }
}
