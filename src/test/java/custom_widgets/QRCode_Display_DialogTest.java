/*
 * Opens QRCode_Display_Dialog with a "QRCode" extra of "MEETING-42", decodes the bitmap in its
 * ImageView with Your_QRCode_ScreenTest.read, and checks that the decoded text equals
 * UserInformation.encodeToBase64 of the same string. The QR code therefore carries the Base64 form
 * of the extra, not the raw text.
 */
package custom_widgets;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.valtavel.hr.Your_QRCode_ScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The QR dialog (a meeting's QR code) shows its "QRCode" extra, Base64-encoded, as a QR code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCode_Display_DialogTest {

    @Test
    public void theCodeItShowsReadsBackAsTheBase64OfItsExtra() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCode_Display_Dialog.class).putExtra("QRCode", "MEETING-42");
        // setup() takes the activity through create, start and resume, so the image is already set
        // when the view is read.
        QRCode_Display_Dialog dialog = Robolectric.buildActivity(QRCode_Display_Dialog.class, intent).setup().get();
        ImageView img = dialog.findViewById(R.id.img);
        assertEquals(UserInformation.encodeToBase64("MEETING-42"), Your_QRCode_ScreenTest.read(((BitmapDrawable) img.getDrawable()).getBitmap()));
    }
}
