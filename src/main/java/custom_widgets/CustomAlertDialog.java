/*
 * Hands out MaterialAlertDialogBuilder instances that use the app's rounded dialog style, so
 * dialogs built from it look alike.
 */
package custom_widgets;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valtavel.hr.R;

public class CustomAlertDialog {
    public MaterialAlertDialogBuilder getBuilder(Context context) {
        return new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialog_Rounded);

    }
}
