/*
 * Opens the user's QR screen from MainActivity and decodes the picture it draws, to check that it
 * carries the user's encrypted code. NATIVE graphics mode makes Robolectric draw real pixels into
 * bitmaps, which read() needs. read() copies the pixels into an RGB luminance source, binarizes
 * them and decodes with zxing, allowing only QR codes.
 */
package com.valtavel.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import start.AppDriver;

/** The user's own QR code, opened from the drawer header's QR button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Your_QRCode_ScreenTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** What a QR reader (zxing, as the app's scanner reads) finds in the picture. */
    public static String read(Bitmap picture) throws Exception {
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        // A stride equal to the width packs the rows one after another in the array.
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Allowing only QR_CODE keeps the reader from trying other barcode formats.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        // decode throws NotFoundException when no QR code can be found, and that fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels))), hints).getText();
    }

    @Test
    public void theUsersQrCodeShowsAndReadsBackAsTheirCode() throws Exception {
        MainActivity main = app.signIn("9876543210");
        main.findViewById(R.id.qrcode).performClick();
        Your_QRCode_Screen screen = (Your_QRCode_Screen) app.awaitNext(5000);
        ImageView qrcode = screen.findViewById(R.id.qrcode);
        // The wait asks for a BitmapDrawable specifically, because read() needs its bitmap.
        app.waitFor("the QR code", 10000, () -> qrcode.getDrawable() instanceof BitmapDrawable);

        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("HRApp_Droid_Proc_User_GetQR @EmpID=N'101'")));
        assertTrue(app.texts().contains("Asha Verma"));
        // The decoded text is decrypted with the app's AESEncryption, giving the employee code
        // "EMP101".
        assertEquals("EMP101", AESEncryption.decrypt(read(((BitmapDrawable) qrcode.getDrawable()).getBitmap())));
    }
}
