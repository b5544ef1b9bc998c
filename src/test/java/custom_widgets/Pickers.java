package custom_widgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valtavel.hr.R;

import start.AppDriver;

/**
 * A user's steps through the app's pickers in tests: tap a form field, choose in the picker the
 * field opens (ListSelector, EmployeeSelector, HashDatePicker, DurationSelector), and have its
 * result handed back to the form, as Android does when the picker finishes.
 */
public class Pickers {

    /** Taps the field (a view of the current screen) and starts the picker it opens; returns the form. */
    public static Activity open(AppDriver app, View field) {
        Activity form = app.current;
        field.performClick();
        app.awaitNext(5000);
        return form;
    }

    /** In the current ListSelector, taps the row showing text, then returns to the form. */
    public static void pickRow(AppDriver app, Activity form, String text) {
        ListView list = app.current.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                backTo(app, form);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + app.texts());
    }

    /** In the current EmployeeSelector, taps the rows of these people (then OK when several may be chosen), and returns to the form. */
    public static void pickPeople(AppDriver app, Activity form, String... names) {
        ListView list = app.waitFor("the people list", 3000, () -> {
            ListView l = app.current.findViewById(R.id.list);
            return l.getAdapter() != null ? l : null;
        });
        for (String name : names) {
            boolean found = false;
            for (int i = 0; i < list.getAdapter().getCount() && !found; i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (textsOf(row).contains(name)) {
                    row.performClick();
                    found = true;
                }
            }
            if (!found) throw new AssertionError("no one named " + name + " in " + app.texts());
        }
        if (!app.current.isFinishing()) app.current.findViewById(R.id.okbtn).performClick();
        backTo(app, form);
    }

    /** Presses OK in the current HashDatePicker or DurationSelector (on what it shows) and returns to the form. */
    public static void ok(AppDriver app, Activity form) {
        app.current.findViewById(R.id.okbtn).performClick();
        backTo(app, form);
    }

    /** Hands the finished picker's result back to the form, which becomes the current screen again. */
    public static void backTo(AppDriver app, Activity form) {
        Activity picker = app.current;
        if (!picker.isFinishing()) throw new AssertionError("the picker is still open: " + app.texts());
        shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        app.current = form;
        app.idle(300);
    }

    /** Presses the dialog's button (DialogInterface.BUTTON_...) showing on top. */
    public static void press(AppDriver app, int button) {
        Dialog d = app.dialog();
        if (d == null) throw new AssertionError("no dialog: " + app.texts());
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(button).performClick();
        else ((android.app.AlertDialog) d).getButton(button).performClick();
        app.idle(300);
    }

    /** The first view of type T under root. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts shown under root. */
    public static String textsOf(View root) {
        if (root instanceof android.widget.TextView) return ((android.widget.TextView) root).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(textsOf(((ViewGroup) root).getChildAt(i)));
        }
        return out.toString();
    }
}
