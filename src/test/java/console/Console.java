package console;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import org.robolectric.shadows.ShadowDialog;

import start.AppDriver;
import start.Devices;

/** The admin's way into the console's screens, and what the console tests look for on them. */
public class Console {
    final AppDriver app;
    public MainActivity main;

    public Console(AppDriver app) {
        this.app = app;
    }

    /** Signs Asha in and opens the console from the drawer; ends when its tiles are shown. */
    public Console open() {
        main = app.signIn("9876543210");
        main.onScreenSelected(R.id.console);
        shown("Organisation Settings");
        return this;
    }

    /** Taps the console's tile and starts the screen it opens. */
    public Activity tile(String title) {
        tap(title);
        return app.awaitNext(10000);
    }

    static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view showing text (the dialog on top first), once it is shown. */
    public View shown(String text) {
        return app.waitFor("\"" + text + "\"", 20000, () -> {
            Devices.frames(50);
            Dialog d = ShadowDialog.getLatestDialog();
            View found = d != null && d.isShowing() ? withText(d.getWindow().getDecorView(), text) : null;
            return found != null ? found : withText(app.current.getWindow().getDecorView(), text);
        });
    }

    /** Taps the shown text where the screen listens for it: the text itself or the row holding it. */
    public void tap(String text) {
        app.tap(shown(text));
        app.idle(300);
    }

    /** The list row (of a ListView, GridView or RecyclerView) showing text. */
    public View row(String text) {
        View v = shown(text);
        while (!(v.getParent() instanceof android.widget.AdapterView || v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Long-presses the row showing text. */
    public void hold(String text) {
        View v = shown(text);
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        app.idle(300);
    }

    /** The call of the procedure the app made last, once it is made. */
    public String call(String procedure) {
        return app.waitFor(procedure, 10000, () -> {
            String last = null;
            for (String line : app.server.getLog()) if (line.contains(procedure + " ") || line.contains(procedure + "] ")) last = line;
            return last;
        });
    }

    /** The call of the procedure holding text, once it is made. */
    public String call(String procedure, String with) {
        return app.waitFor(procedure + " with " + with, 10000, () -> {
            for (String line : app.server.getLog()) if (line.contains(procedure) && line.contains(with)) return line;
            return null;
        });
    }

    public boolean called(String procedure) {
        return app.server.getLog().stream().anyMatch(l -> l.contains(procedure + " ") || l.contains(procedure + "] "));
    }

    /** The screen that finished hands its result back to the caller, which is current again. */
    public void back(Activity finished, Activity caller) {
        Devices.returnResult(finished, caller);
        app.current = caller;
        app.idle(300);
    }
}
