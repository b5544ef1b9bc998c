package custom_widgets;

import android.app.Activity;
import android.content.Intent;

import com.fxn.pix.Options;
import com.fxn.pix.Pix;

/**
 * The Pix camera/gallery picker, started without Pix's own permission check: ImagePickerV3 asks
 * for the permissions itself (including the Android 13 media permissions, which Pix does not
 * know). Results come back as from Pix, under Pix.IMAGE_RESULTS.
 */
public class CustomPix extends Pix {
    /** The extra Pix reads its Options from. */
    static final String OPTIONS = "options";

    public static void start(Activity context, Options options) {
        if (options == null) {
            throw new NullPointerException("Options is null");
        }
        Intent intent = new Intent(context, CustomPix.class);
        intent.putExtra(OPTIONS, options);
        context.startActivityForResult(intent, options.getRequestCode());
    }
}
