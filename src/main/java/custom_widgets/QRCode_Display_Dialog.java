/*
 * Shows the string from the "QRCode" intent extra as a QR code in a borderless activity with a
 * transparent background, which closes on a touch outside it.
 */
package custom_widgets;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

public class QRCode_Display_Dialog extends AppCompatActivity {
        ImageView qrcodeImg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_display_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.setFinishOnTouchOutside(true);

        String qrstr;
        qrcodeImg = findViewById(R.id.img);
        qrstr = getIntent().getStringExtra("QRCode");
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // The Base64 form of the extra is encoded rather than the raw text, at a requested
            // size of 512 by 512. The matrix dimensions are then read back instead of being
            // assumed.
            BitMatrix bitMatrix = writer.encode(UserInformation.encodeToBase64(qrstr), BarcodeFormat.QR_CODE, 512, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // Each matrix cell becomes one pixel, black when set and white otherwise; RGB_565 has
            // no alpha channel, and none is needed.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) == true ? Color.BLACK : Color.WHITE);
                }
            }
            qrcodeImg.setImageBitmap(bmp);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
}
