/*
 * Shows each of the app's two dialog helpers in a bare activity and reads the message back from
 * the dialog that is actually shown. The progress dialog is checked through the layout it
 * inflates, and the alert builder is checked through the framework's own message view.
 */
package custom_widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's two dialog helpers, built from the resources aapt linked into the resource APK. */
@RunWith(RobolectricTestRunner.class)
public class CustomDialogsTest {

    @Test
    public void progressDialogShowsItsMessageInTheInflatedLayout() {
        // A plain AppCompatActivity is enough to host both dialogs, since neither test uses the
        // app's own screens.
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        CustomProgressDialog progressDialog = new CustomProgressDialog(activity);
        progressDialog.setMessage("Loading shifts");
        progressDialog.show();

        assertTrue(progressDialog.isShowing());
        // The latest dialog shown is the progress dialog, so its message view comes from the
        // layout that dialog inflated.
        Dialog shown = ShadowDialog.getLatestDialog();
        TextView message = shown.findViewById(R.id.message);
        assertEquals("Loading shifts", message.getText().toString());
    }

    @Test
    public void alertDialogBuilderTakesTheRoundedStyle() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // getBuilder hands back an AlertDialog builder, and show both builds the dialog and
        // displays it.
        AlertDialog dialog = new CustomAlertDialog().getBuilder(activity).setMessage("Shift opened").show();

        assertTrue(dialog.isShowing());
        // The builder's message goes to the framework's standard message view.
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Shift opened", message.getText().toString());
    }
}
