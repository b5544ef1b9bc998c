// Stand-in for Fotoapparat's lens position selectors (not served by the registry): a selector
// picks, from the lens facings the device has (android.hardware.Camera.CameraInfo.CAMERA_FACING_*),
// the one to use, or null when none fits.
package io.fotoapparat.selector;

import android.hardware.Camera;

import kotlin.jvm.functions.Function1;

public final class LensPositionSelectorsKt {

    private LensPositionSelectorsKt() {
    }

    /** The front lens, if there is one. */
    public static Function1<Iterable<Integer>, Integer> front() {
        return facings -> {
            for (Integer f : facings) {
                if (f != null && f == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return f;
                }
            }
            return null;
        };
    }
}
