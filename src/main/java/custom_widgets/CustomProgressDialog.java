/*
 * Wraps a Dialog that shows a progress layout with a changeable message. The constructor removes
 * the title, makes the background transparent, sets the width to four fifths of the screen, and
 * makes the dialog non-cancellable. show skips display when the owning activity is finishing, and
 * dismiss ignores any exception the dialog throws.
 */
package custom_widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valtavel.hr.R;

public class CustomProgressDialog {
    Dialog dialog;
    TextView message;
    Context context;

    public CustomProgressDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.custom_progress_dialog);

        int[] widthAndHeight = getDeviceWidthAndHeight(context);
        int height = widthAndHeight[1];
        height -= height / 4;
        int width = widthAndHeight[0];
        // Integer division removes a fifth of the screen width: on a 1080-pixel-wide screen the
        // padding is 216 and the dialog is 864 wide.
        int paddingWidth = width / 5;
        width -= paddingWidth;

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = width;
        dialog.getWindow().setAttributes(params);
        // Back presses and outside taps do not close the dialog unless setCancelable(true) is
        // called later.
        dialog.setCancelable(false);


        message = dialog.findViewById(R.id.message);
    }


    /**
     * Returns {width, height} of the default display in pixels; API 13 and later use
     * Display.getSize, and older versions use the older getWidth and getHeight.
     */
    public static int[] getDeviceWidthAndHeight(Context context) {
        int[] res = new int[2];
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            int w = size.x;
            int h = size.y;
            res[0] = w;
            res[1] = h;
        } else {
            Display d = wm.getDefaultDisplay();
            int w = d.getWidth();
            int h = d.getHeight();
            res[0] = w;
            res[1] = h;
        }
        return res;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Any exception from dismissing is caught and dropped, so callers can dismiss without first
     * checking isShowing.
     */
    public void dismiss() {
        try {
            dialog.dismiss();
        } catch (Exception e) {

        }
    }

    public void cancel() {
        try {
            dialog.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMessage(String msg) {
        message.setText(msg);
    }

    public void setCancelable(boolean status) {
        dialog.setCancelable(status);
    }

    public void show() {


        // When the context is an activity that is finishing, show does nothing; any other context
        // always shows the dialog.
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing())
                dialog.show();
        } else {
            dialog.show();
        }
    }


}
